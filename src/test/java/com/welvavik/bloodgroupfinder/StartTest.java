package com.welvavik.bloodgroupfinder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.activities.SplashScreen;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher screen. */
public class StartTest extends AppTestCase {

    @Test
    public void asksForPermissionsThenOpensLoginAfterTheSplashTime() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        shadowOf(splash).clearNextStartedActivities();
        shadowOf(app).grantPermissions(asked);
        splash.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next(splash, LoginRegisterActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** A permission denied for good is not asked for again, and the app goes on without it. */
    @Test
    public void deniedPermissionsAreAskedAgainUntilDeniedForGood() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(100, new String[0], new int[0]); // interrupted, as on turning the phone
        assertSame(first, shadowOf(splash).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(splash, camera, denied);
        PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals("Please provide all permissions", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false); // "don't ask again"
        answer(splash, camera, denied);
        assertSame(again, shadowOf(splash).getLastRequestedPermission());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        next(splash, LoginRegisterActivity.class);
    }

    /** The system's answer to the open permission request, which it closes first. */
    private static void answer(SplashScreen splash, String[] permissions, int[] results) {
        ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);
        splash.onRequestPermissionsResult(100, permissions, results);
    }

    /** Without usable Play services the splash waits; once the user has fixed them, it goes on. */
    @Test
    public void outdatedPlayServicesHoldTheSplashUntilFixed() {
        GoogleApiAvailability.status = 2;
        try {
            SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertNull(shadowOf(splash).peekNextStartedActivity());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            GoogleApiAvailability.status = ConnectionResult.SUCCESS;
            shadowOf(splash).callOnActivityResult(9000, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            next(splash, LoginRegisterActivity.class);
        } finally {
            GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        }
    }

    /** The drop above the app's name has to stand out from the splash's red. */
    @Test
    public void dropIconShowsOnTheSplashBackground() {
        SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
        TextView root = splash.findViewById(R.id.root);
        int background = app.getResources().getColor(R.color.colorPrimary);
        int drop = ((BitmapDrawable) root.getCompoundDrawables()[1]).getBitmap().getPixel(24, 30);
        assertNotEquals(Integer.toHexString(drop), background, drop);
    }

    @Test
    public void storedLoginOpensHome() throws Exception {
        logIn(account("Stored", 2, 12.9, 77.5));
        SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        next(splash, HomeActivity.class);
    }

    @Test
    public void notificationExtrasOpenHomeWithTheirType() {
        SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class).putExtra("type", "chat"));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("chat", home.getStringExtra("type"));
    }
}
