package com.welvavik.bloodgroupfinder.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.welvavik.bloodgroupfinder.utils.Config;
import com.google.android.gcm.GCMRegistrar;

import okhttp3.OkHttpClient;

/**
 * Holds the app-wide state: the context, the GCM registration id, the HTTP client and the last
 * location fix (0, 0 while there is none).
 */
public class Controller extends Application {

    public static Context ctx;
    public static String regid;
    public static OkHttpClient httpClient = new OkHttpClient();
    public static double latitude, longitude;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
    }

    /**
     * Copies the newest last known fix of any provider into latitude and longitude.
     */
    @SuppressLint("MissingPermission")
    public static void getLocation() {
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
        }
    }

    /**
     * Takes the stored registration id, or asks GCM for one; either way ends in the broadcast that
     * the screens waiting for an id listen to (for a new id, GCMIntentService.onRegistered sends
     * it).
     */
    public static void setRegID() {
        regid = GCMRegistrar.getRegistrationId(ctx);
        if (TextUtils.isEmpty(regid))
            GCMRegistrar.register(ctx, Config.GOOGLE_SENDER_ID);
        else
            displayMessageOnScreen(ctx, "Your device registred with GCM");
    }

    public static void displayMessageOnScreen(Context context, String message) {
        Intent intent = new Intent(Config.DISPLAY_MESSAGE_ACTION);
        intent.putExtra(Config.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public void register(Context context, String regId) {
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    public void unregister(Context context, String regId) {
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    public void acquireWakeLock(Context context) {
        if (wakeLock != null)
            wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "bloodgroupfinder:wakelock");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null)
            wakeLock.release();
        wakeLock = null;
    }
}
