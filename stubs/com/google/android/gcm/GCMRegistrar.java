// Stand-in for the GCM client helper (gcm.jar): registration ids made up locally, as the push service would send them.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Keeps the id and on-server flag in private preferences; register and unregister only broadcast
 * to the app, so a change lands once GCMBaseIntentService handles the relayed intent.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("GCM needs API level 8, not " + Build.VERSION.SDK_INT);
        }
    }

    /** Throws IllegalStateException unless the manifest declares GCMBroadcastReceiver. */
    public static void checkManifest(Context context) {
        try {
            ActivityInfo[] receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo receiver : receivers) {
                    if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest");
    }

    /** The stored id, or "" before registration. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return !getRegistrationId(context).isEmpty();
    }

    /** Broadcasts a new id to the app's GCMBroadcastReceiver; GCMBaseIntentService stores it. */
    public static void register(Context context, String... senderIds) {
        // The sender ids go unused and the id is random, where the library asks the GCM service
        // for one.
        String id = "APA91" + UUID.randomUUID().toString().replace("-", "");
        context.sendBroadcast(registrationIntent(context).putExtra("registration_id", id));
    }

    /** Broadcasts the unregistration to the app's GCMBroadcastReceiver; GCMBaseIntentService clears the id. */
    public static void unregister(Context context) {
        context.sendBroadcast(registrationIntent(context).putExtra("unregistered", context.getPackageName()));
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    /** Nothing is held for the context. */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    private static Intent registrationIntent(Context context) {
        String pkg = context.getPackageName();
        return new Intent(ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
