/*
 * Runs the app's launch flow on Robolectric. It starts SplashScreen with every permission in
 * PERMISSIONS denied, then grants the ones it requests and delivers the result. After letting
 * main-looper time pass it saves the splash screen, then starts the activity SplashScreen launched
 * and saves that too. Rendering is native at a fixed phone size, so the images are drawn at one
 * size on every run.
 */
package com.welvavik.bloodgroupfinder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvavik.bloodgroupfinder.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test): the server stand-in, then SplashScreen with Robolectric
 * doing the host's part only (granting the permissions it asks for, letting the splash time pass).
 * Saves a PNG of each screen it reaches in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Starting with everything denied makes SplashScreen request its permissions, so they can
        // be read back below.
        shadowOf(app).denyPermissions(PERMISSIONS);
        Activity screen = start(SplashScreen.class, new Intent(app, SplashScreen.class));
        // The request SplashScreen made while starting.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        System.out.println("SplashScreen asks for " + Arrays.toString(asked) + "; the user grants them");
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not deliver the permission result itself, so the callback is invoked
        // directly with every entry granted.
        screen.onRequestPermissionsResult(100, asked, granted);
        // Empties the queue of started activities, so the next lookup returns only what
        // SplashScreen starts after the grant.
        shadowOf(screen).clearNextStartedActivities();
        // Looper time advances 2 seconds before the first image and 3 more before the next
        // activity is read, 5 seconds in all.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(screen);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Builds the next activity from the class named in its intent and starts it with that same
        // intent, so its extras are kept.
        screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Reached " + screen.getClass().getSimpleName());
        save(screen);
    }

    static void save(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already have a non-zero size, because createBitmap rejects zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens when missing; files are named by the activity's simple name, so a
        // second save of the same activity replaces the first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
