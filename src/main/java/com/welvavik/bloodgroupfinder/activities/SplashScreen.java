/*
 * Entry screen that plays an opening animation, then routes the user. Launched with any extras, it
 * forwards at once to HomeActivity and passes "type" along. Otherwise it requests the missing
 * runtime permissions. Once those are settled, initApp checks Play services and, after five
 * seconds, opens HomeActivity if a stored name, id and password are all non-empty, or
 * LoginRegisterActivity if not. A Play services resolution dialog returns through
 * onActivityResult, which retries initApp. onDestroy drops the pending delayed post.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before initApp picks the next screen.
     */
    private static int SPLASH_TIME_OUT = 5000;
    /**
     * Set by GetRegistrationId to the stored id, which may be empty.
     */
    public static String regid;
    Controller aController;
    AsyncTask<Void, Void, Void> mRegisterTask;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Made while the activity is built on the main thread, so posts run there; one handler lets
     * onDestroy cancel the delayed launch.
     */
    final Handler handler = new Handler();

    /**
     * True only for ConnectionResult.SUCCESS. A user-fixable error opens Google's dialog with code
     * 9000, whose result comes back through onActivityResult; any other error just returns false.
     */
    private boolean checkPlayServices() {
        boolean available = true;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            available = false;
        }
        return available;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see the newest intent, not the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guest mode is cleared each time the splash starts.
        CommonFunctions.guestActivated=false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        // On Lollipop and later, the reveal waits for a layout pass, because width and height are
        // zero before then; older versions use the zoom animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            findViewById(R.id.root).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    show(findViewById(R.id.root));
                }
            });
        }else
        {
            zoomIn();
        }


        // Any extras at all skip the permission, Play services and login checks; CLEAR_TOP removes
        // activities above an existing HomeActivity.
        if (getIntent().getExtras()!=null) {
            Intent i = new Intent(this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(getIntent().hasExtra("type"))
            i.putExtra("type",getIntent().getStringExtra("type"));
            startActivity(i);
            finish();

        } else {
            implementPermissionModel();
        }
    }

    void initApp()
    {
        // If Play services is unavailable, nothing is scheduled and the screen stays until
        // onActivityResult calls initApp again.
        if (checkPlayServices()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final String name = Preferences.getSharedPreferences(SplashScreen.this).getString(Preferences.USER_NAME, null);
                    String id = Preferences.getSharedPreferences(SplashScreen.this).getString(Preferences.USER_ID, null);
                    String password = Preferences.getSharedPreferences(SplashScreen.this).getString(Preferences.USER_PASSWORD, null);
                    // TextUtils.isEmpty rejects both null and "", so all three stored values must
                    // have text to reach HomeActivity.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(password)) {
                        Intent mainIntent = new Intent(SplashScreen.this, HomeActivity.class);
                        SplashScreen.this.startActivity(mainIntent);
                        SplashScreen.this.finish();
                    } else {
                        Intent mainIntent = new Intent(SplashScreen.this, LoginRegisterActivity.class);
                        SplashScreen.this.startActivity(mainIntent);
                        SplashScreen.this.finish();
                    }

                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                // Runs whatever the resultCode, so the check repeats and may show the dialog
                // again.
                initApp();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Checks that the device and manifest support GCM, keeps the stored id in regid, and starts an
     * asynchronous registration with the configured sender only when that id is empty.
     */
    public void GetRegistrationId() {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        regid = regId;
        // Logs only whether an id exists, not its value.
        Log.d("the reg id is", "regId - " + (regId.equals("") ? "none" : "received"));
        if (regId.equals("")) {
            GCMRegistrar.register(this, Config.GOOGLE_SENDER_ID);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void zoomIn(){
        // Pre-Lollipop fallback: the zoomin2 animation attached to the root view.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.zoomin2);
        findViewById(R.id.root).setAnimation(animation);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void show(View view) {
        if(!performed) {
            performed=true;
            // The reveal grows from the view's centre.
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;

            // The end radius is max(width, height); for 1080x1920 that is 1920, more than the
            // half-diagonal of about 1101, so the whole view is covered.
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, Math.max(view.getWidth(), view.getHeight()));
            // The reveal lasts 1.5 seconds.
            anim.setDuration(1500);
            view.setVisibility(View.VISIBLE);
            anim.start();
        }
    }
    /**
     * The layout listener fires on every layout change; this flag keeps the reveal to one run.
     */
    boolean performed=false;

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and the catch ignores
        // it.
        if (isFinishing()) {
            if (mRegisterTask != null) {
                mRegisterTask.cancel(true);
            }
            try {
                unregisterReceiver(mHandleMessageReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending initApp runnable, so no screen starts after the splash is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * On each broadcast, briefly takes the wake lock through aController and releases it;
     * exceptions are ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            // Waking up mobile if it is sleeping
            try {
                aController.acquireWakeLock(getApplicationContext());
                // Releasing wake lock
                aController.releaseWakeLock();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 100;

    /**
     * Collects those of six permissions not yet granted. If none are missing, initApp runs at
     * once; otherwise one system request goes out and its answer arrives in
     * onRequestPermissionsResult.
     */
    void implementPermissionModel() {
        ArrayList<String> Permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.CALL_PHONE);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (Permissions.size() == 0) {
            // Permission has already been granted
            initApp();
        } else {
            ActivityCompat.requestPermissions(SplashScreen.this, Permissions.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request is handled; other codes only reach the superclass call.
        if (requestCode == PERMISSIONS_REQUEST) {
            ArrayList<String> Permissions = new ArrayList<>();
            boolean allPermit = true;
            // For example, CAMERA granted and CALL_PHONE denied with its rationale still shown:
            // CALL_PHONE alone is requested again.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermit = false;
                        // Permissions denied with "don't ask again" are not asked for again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SplashScreen.this, permissions[i]))
                            Permissions.add(permissions[i]);
                    }
                }
                // The app goes on when everything is granted, or when every denial is permanent
                // and asking again could not help.
                if (allPermit || Permissions.isEmpty()) {
                    initApp();
                } else {
                    ActivityCompat.requestPermissions(SplashScreen.this, Permissions.toArray(new String[0]), PERMISSIONS_REQUEST);
                    Toast.makeText(SplashScreen.this, "Please provide all permissions", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No results: the request was interrupted (one still open answers later), so it
                // is not asked again at once, which would only be interrupted again.
                Toast.makeText(SplashScreen.this, "Please provide all permissions", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
