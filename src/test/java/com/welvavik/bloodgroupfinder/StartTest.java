package com.welvavik.bloodgroupfinder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
