/*
 * Stores a user's profile in one private SharedPreferences file. getSharedPreferences opens that
 * file from the application context once and caches it in a static field. saveUser and
 * cleanAllPreferences reach it through Controller.ctx, so that context must be set before either
 * runs. saveUser writes seventeen keys in one editor, and cleanAllPreferences erases every key,
 * each committing synchronously.
 */
package com.welvavik.bloodgroupfinder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavik.bloodgroupfinder.application.Controller;

import okio.ByteString;

public class Preferences {

    /**
     * These are the file name and key strings; renaming any of them leaves values saved under the
     * old name unreachable.
     */
    static final String SHARED_PREFS_NAME = "blood_group_preferences";
    public static final String USER_ID = "preferences_user_id";
    public static final String USER_CONTACT = "preferences_user_contact";
    public static final String USER_NAME = "preferences_user_name";
    public static final String USER_MAIL = "preferences_user_mail";
    public static final String USER_DOB = "preferences_user_dob";
    public static final String USER_GENDER = "preferences_user_gender";
    public static final String USER_BLOOD_GROUP = "preferences_user_blood_group";
    public static final String USER_LATITUDE = "preferences_user_latitude";
    public static final String USER_LONGITUDE = "preferences_user_longitude";
    public static final String USER_IMAGE = "preferences_user_image";
    public static final String USER_THUMB = "preferences_user_thumb";
    public static final String USER_LAST_DONATION = "preferences_user_last_donation";
    public static final String USER_DONATION_COUNT = "preferences_user_donation_count";
    public static final String USER_NOTIFICATION = "preferences_user_notification";
    public static final String USER_NUMBER_STATUS = "preferences_user_number_status";
    public static final String USER_AVAILABLE_STATUS = "preferences_user_available_status";
    public static final String USER_PASSWORD = "preferences_user_password";
    /**
     * Filled by the first getSharedPreferences call and reused afterwards; null until then.
     */
    public static SharedPreferences prefs = null;

    public static SharedPreferences getSharedPreferences(Context context) {
        // Once the cache is set, later calls ignore their context argument.
        if (prefs != null) {
            return prefs;
        }
        // Uses the application context, so the cached instance does not keep an activity
        // reachable.
        prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Stores every argument as given except password, which becomes a digest;
     * ByteString.encodeUtf8 throws on a null password, so nothing is written in that case.
     */
    public static void saveUser(String id, String contact, String name, String email, String dob, String gender, String blood_group, String latitude, String longitude, String image, String thumb, String last_donation, String donation_count, String notification, String number_status, String available_status, String password) {
        SharedPreferences.Editor editor = getSharedPreferences(Controller.ctx).edit();
        // Chaining every put on one editor lets the whole profile land in a single commit. The
        // password is saved as the 64-character lowercase hex of a SHA-256 over its UTF-8 bytes.
        editor.putString(USER_ID, id)
                .putString(USER_CONTACT, contact)
                .putString(USER_NAME, name)
                .putString(USER_MAIL, email)
                .putString(USER_DOB, dob)
                .putString(USER_GENDER, gender)
                .putString(USER_BLOOD_GROUP, blood_group)
                .putString(USER_LATITUDE, latitude)
                .putString(USER_LONGITUDE, longitude)
                .putString(USER_IMAGE, image)
                .putString(USER_THUMB, thumb)
                .putString(USER_LAST_DONATION, last_donation)
                .putString(USER_DONATION_COUNT, donation_count)
                .putString(USER_NOTIFICATION, notification)
                .putString(USER_NUMBER_STATUS, number_status)
                .putString(USER_AVAILABLE_STATUS, available_status)
                // Only a digest of the password is kept; callers just check that one is stored.
                .putString(USER_PASSWORD, ByteString.encodeUtf8(password).sha256().hex());
        // commit blocks until the write finishes, unlike apply, which would defer it.
        editor.commit();
    }


    public static void cleanAllPreferences() {
        // clear removes every key in this file, the password digest included, and the commit makes
        // that take effect at once.
        SharedPreferences.Editor editor = getSharedPreferences(Controller.ctx).edit().clear()
        ;
        editor.commit();
        return;
    }
}
