package com.welvavik.bloodgroupfinder.utils;

import android.content.res.Resources;

import com.welvavik.bloodgroupfinder.activities.About;

public class CommonFunctions {

    /**
     * Type of the last push ("chat", "request", "request_blood"...), set by GCMIntentService.
     */
    public static String typeNotify = "";
    /**
     * True while the app is used as a guest: calls and invitations are refused.
     */
    public static boolean guestActivated = false;
    public static String img_url = About.img_url;
    public static String thumb_url = About.thumb_url;
    public static String services_url = About.services_url;
    /**
     * Blood groups in the order the server codes them 0..7.
     */
    public static String[] bloodGroups = {"B+", "B-", "A+", "A-", "O+", "O-", "AB+", "AB-"};
    /**
     * The same groups as labels; index 8 stands for all groups.
     */
    public static String[] bloodGroupsWithAll = {"B+", "B-", "A+", "A-", "O+", "O-", "AB+", "AB-", "ALL"};

    public static int dp(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
