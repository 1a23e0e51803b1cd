/*
 * Holds one notification entry as eight public strings, among them a blood group and a request
 * status, copied unchanged from the constructor arguments.
 */
package com.welvavik.bloodgroupfinder.models;

public class Notification {
    public String id,  name, contact, gender, image, thumb, blood_group,request_status;


    /**
     * No value is checked or converted, so a null argument stays null in its field.
     */
    public Notification(String id, String name, String contact, String gender, String image, String thumb, String blood_group,String request_status) {
        this.id = id;
        this.name = name;
        this.contact = contact;
        this.gender = gender;
        this.image = image;
        this.thumb = thumb;
        this.blood_group = blood_group;
        this.request_status = request_status;
    }
}
