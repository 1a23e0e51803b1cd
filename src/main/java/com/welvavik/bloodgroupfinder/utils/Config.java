/*
 * Shared string constants: a log tag, an extra key, an action name and a sender id.
 */
package com.welvavik.bloodgroupfinder.utils;

public interface Config {
    String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

     String TAG = "BloodGroup";

    String EXTRA_MESSAGE = "message";

    String DISPLAY_MESSAGE_ACTION = "com.welvavik.bloodgroupfinder.NotificationActivity";
}
