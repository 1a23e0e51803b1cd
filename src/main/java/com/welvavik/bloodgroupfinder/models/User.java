/*
 * Describes a user as sixteen public strings and implements Parcelable so it can be written to and
 * rebuilt from an Android Parcel. writeToParcel packs every field into one string array in a fixed
 * order. The Parcel constructor, reached through CREATOR, reads a sixteen-slot array back in that
 * same order.
 */
package com.welvavik.bloodgroupfinder.models;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
    public String id, name, contact, email, dob, gender, blood_group, latitude, longitude, image, thumb, last_donation, donation_count, distance, request_status, last_login;
    /**
     * Takes contact before name, unlike the field and parcel order, so callers must pass arguments
     * in this constructor's order.
     */
    public User(String id, String contact, String name, String email, String dob, String gender, String blood_group, String latitude, String longitude, String image, String thumb, String last_donation, String donation_count, String distance, String request_status, String last_login) {
        this.id = id;
        this.name = name;
        this.contact = contact;
        this.email = email;
        this.dob = dob;
        this.gender = gender;
        this.blood_group = blood_group;
        this.latitude = latitude;
        this.longitude = longitude;
        this.image = image;
        this.thumb = thumb;
        this.last_donation = last_donation;
        this.donation_count = donation_count;
        this.distance = distance;
        this.request_status = request_status;
        this.last_login = last_login;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This array order fixes slots 0 to 15, which the Parcel constructor reads back; adding a
        // field means changing both places and the size of 16.
        dest.writeStringArray(new String[]{this.id, this.name, this.contact, this.email, this.dob, this.gender, this.blood_group, this.latitude, this.longitude, this.image, this.thumb, this.last_donation, this.donation_count, this.distance, this.request_status, this.last_login});
    }

    public User(Parcel in) {
        // Sized to match the sixteen values written, because readStringArray only fills an array
        // whose length equals the written length.
        String[] data = new String[16];
        in.readStringArray(data);
        // Order of reading must be same as we have written
        this.id = data[0];
        this.name = data[1];
        this.contact = data[2];
        this.email = data[3];
        this.dob = data[4];
        this.gender = data[5];
        this.blood_group = data[6];
        this.latitude = data[7];
        this.longitude = data[8];
        this.image = data[9];
        this.thumb = data[10];
        this.last_donation = data[11];
        this.donation_count = data[12];
        this.distance = data[13];
        this.request_status = data[14];
        this.last_login = data[15];

    }

    /**
     * The Parcelable contract requires this static field; Android uses it to rebuild single User
     * objects and User arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public User createFromParcel(Parcel source) {
            return new
                    User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
