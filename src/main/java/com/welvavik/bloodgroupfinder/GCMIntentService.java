/*
 * Receives GCM push callbacks, passes each to the application's Controller for on-screen display
 * and server registration, and turns incoming messages into system notifications while a user is
 * logged in. onMessage stores the message type in CommonFunctions.typeNotify and, for chat
 * messages, the sender id in from and the chats map. The notification builders then read that
 * shared state to pick a notification id, to skip chats that ChatActivity already shows, and to
 * fold repeats into counts. Blood requests take their own path with a fixed id of 3. The static
 * counters and chats map are shared with ChatActivity, which removes a chat from the map when it
 * is opened.
 */
package com.welvavik.bloodgroupfinder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.welvavik.bloodgroupfinder.activities.ChatActivity;
import com.welvavik.bloodgroupfinder.activities.SplashScreen;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public static SharedPreferences prefs;

    public static String type;
    public static HashMap<String, String> chats = new HashMap<>();
    public static int notificationCountM = 1;
    public static int notificationCount = 1;
    private Controller aController = null;
    String from = "";
    public GCMIntentService() {
        // The sender id handed to the base class names the GCM sender whose messages this service
        // handles.
        super(Config.GOOGLE_SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {

        // Every callback repeats this lazy lookup because any of them may be the first to run on a
        // new service instance.
        if (aController == null)
            aController = (Controller) getApplicationContext();
        // The id is stored statically on Controller before register runs, so other code can read
        // it.
        Controller.regid = registrationId;
        aController.displayMessageOnScreen(context, "Your device registred with GCM");
        aController.register(context, registrationId);
    }
    /**
     * True only when the stored user name, id and password are all present; TextUtils.isEmpty
     * treats null and "" the same, so either counts as logged out.
     */
    boolean checkLogin()
    {
        String userName = Preferences.getSharedPreferences(getApplicationContext()).getString(Preferences.USER_NAME, null);
        String userId = Preferences.getSharedPreferences(getApplicationContext()).getString(Preferences.USER_ID, null);
        String password = Preferences.getSharedPreferences(getApplicationContext()).getString(Preferences.USER_PASSWORD, null);
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password);
    }
    /**
     * Method called on device unregistered
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (aController == null)
            aController = (Controller) getApplicationContext();
        aController.displayMessageOnScreen(context, getString(R.string.gcm_unregistered));
        aController.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message from GCM server
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        if (aController == null)
            aController = (Controller) getApplicationContext();
        Bundle extras = intent.getExtras();
        Log.i(TAG, "Received message" + extras.toString()+"  "+extras.getString("message"));

        // The message is displayed before the login check, so this happens even for a logged-out
        // user; only the notification is skipped.
        aController.displayMessageOnScreen(context, extras.getString("message"));

        if(!checkLogin())
            return ;
        // Stored statically because generateNotification and generateBloodRequestNotification read
        // the type from here rather than from a parameter.
        CommonFunctions.typeNotify= extras.getString("type");
        if(CommonFunctions.typeNotify.equalsIgnoreCase("request_blood"))
        {
            // Clears the sender id left in this instance field by any earlier chat message.
            from="";
            generateBloodRequestNotification(context, "" + extras.getString("message"));
        }
        else
        {if(CommonFunctions.typeNotify.equalsIgnoreCase("chat"))
        {
            // Kept in from so generateNotification can compare it with ChatActivity.currentChatId.
            from = extras.getString("from");
            // remember the sender name (text before ':') per chat
            chats.put(extras.getString("from"), extras.getString("message").substring(0, extras.getString("message").indexOf(":")));
        }

            // notifies user
            generateNotification(context, "" + extras.getString("message"));
        }
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        if (aController == null)
            aController = (Controller) getApplicationContext();
        Log.e(TAG, "Received deleted messages notification");
        // The string resource is formatted with the number of messages the server reports as
        // deleted.
        String message = getString(R.string.gcm_deleted, total);
        aController.displayMessageOnScreen(context, message);
        // notifies user
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        if (aController == null)
            aController = (Controller) getApplicationContext();
        Log.i(TAG, "Received error: " + errorId);
        aController.displayMessageOnScreen(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        if (aController == null)
            aController = (Controller) getApplicationContext();
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        aController.displayMessageOnScreen(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class's answer decides whether a retry follows.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private  void generateNotification(Context context, String message) {
        int icon = R.drawable.dropi;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        String title = context.getString(R.string.app_name);
        // Both conditions must hold. For example, with currentChatId "42", a chat message from
        // "42" cancels notification 1 and returns before any counter changes. Because this method
        // is also reached from onDeletedMessages, it then sees whatever type the last onMessage
        // stored.
        if(ChatActivity.currentChatId.equalsIgnoreCase(from)
        &&
        CommonFunctions.typeNotify.equalsIgnoreCase("chat"))
        {
            // the chat is already open, so drop the message notification
            notificationManager.cancel(1);
            return;
        }
        Intent notificationIntent;

        notificationIntent= new Intent(context,SplashScreen.class);
        // CLEAR_TOP lets SplashScreen reuse an existing task stack instead of piling a new copy on
        // top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // SplashScreen gets the type so it can tell which kind of notification was tapped.
                notificationIntent.putExtra("type", CommonFunctions.typeNotify);

        // Request code 0 for "request" and 1 for everything else. With FLAG_UPDATE_CURRENT, a
        // later notification of the same kind reuses the pending intent and replaces its extras.
        PendingIntent intent = PendingIntent.getActivity(context,
                CommonFunctions.typeNotify.equalsIgnoreCase("request")? 0:1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(icon)
                .setWhen(when)
                .setContentTitle(title);
        // The counters start at 1, so the first notification shows the raw message and later ones
        // show a count. Example: the second chat message sees notificationCountM 2 and reads "2
        // New Messages from N chats", where N is the number of senders still in chats. This file
        // only ever increments these counters.
        if(CommonFunctions.typeNotify.equalsIgnoreCase("request"))
        {
            if(notificationCount!=1)
                message=notificationCount+" New Notifications";
        }else{
            if(notificationCountM!=1)
                message=notificationCountM+" New Messages from "+( chats.size() )+" chats";
        }
        notification =  nb.setContentText(message).build();
        if(!CommonFunctions.typeNotify.equalsIgnoreCase("request"))
       {
        notificationCountM++;
       }
        else{
            notificationCount++;
        }
        // AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //set default sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        //set default vibrate
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Reusing the same id replaces the previous notification, so each kind keeps a single
        // entry that shows the running count.
        notificationManager.notify(CommonFunctions.typeNotify.equalsIgnoreCase("request")? 0:1, notification);
    }
    /**
     * Uses the fixed id 3 and request code 3, so a blood request never replaces the chat or
     * request notification. There is no counting here: each new request simply replaces the
     * previous one.
     */
    private static void generateBloodRequestNotification(Context context, String message) {
        int icon = R.drawable.dropi;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        String title = context.getString(R.string.app_name);

        Intent notificationIntent;

        notificationIntent= new Intent(context,SplashScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("type", CommonFunctions.typeNotify);

        PendingIntent intent = PendingIntent.getActivity(context,
                3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(icon)
                .setWhen(when)
                .setContentTitle(title);

        notification =  nb.setContentText(message).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //set default sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        //set default vibrate
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(3, notification);
    }
}
