package com.welvavik.bloodgroupfinder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import appserver.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in, reached through the JVM's HTTP
 * proxy as the app's own URLs stay as written.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    static AppServer server;
    protected Application app;
    /** What SplashScreen asks for; granted before each test, as a user would at the first start. */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS};

    @Before
    public void setUpApp() {
        if (server == null) {
            server = AppServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        app = RuntimeEnvironment.getApplication();
        Preferences.prefs = null;
        CommonFunctions.guestActivated = false;
        Controller.regid = null;
        Controller.latitude = Controller.longitude = 0;
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** The device's GPS fix, as the host would give it. */
    protected void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list's rows, laid out as on screen once its adapter holds {@code count} items (the app
     * fills its lists from network threads, so layout waits for the count).
     */
    protected static RecyclerView rows(RecyclerView list, int count) {
        waitFor(() -> {
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != count)
                return false;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == count;
        });
        return list;
    }

    /** Records each insert the list's adapter announces, as "position of item count" at that moment. */
    protected static List<String> insertions(RecyclerView list) {
        List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int position, int count) {
                inserted.add(position + " of " + list.getAdapter().getItemCount());
            }
        });
        return inserted;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps an item of the popup window shown last (SelectMenus' and the gender picker's). */
    protected void pick(int item) {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        return controller.setup().get();
    }

    /** Starts the activity that the given one started last. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getSimpleName() + " but got " + intent);
        return start(expected, intent);
    }

    /** Registers another user on the server (as that user's own phone would) and returns it. */
    protected static JSONObject account(String name, int bloodGroup, double latitude, double longitude) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name).addFormDataPart("contact", "98" + (System.nanoTime() % 100000000))
                .addFormDataPart("password", "pass1").addFormDataPart("email", "x@y.org")
                .addFormDataPart("dob", "1990-1-1").addFormDataPart("gender", "0")
                .addFormDataPart("blood_group", "" + bloodGroup).addFormDataPart("lat", "" + latitude)
                .addFormDataPart("long", "" + longitude).addFormDataPart("reg_id", "r").build();
        return new JSONObject(call(new Request.Builder().url(CommonFunctions.services_url + "register").post(body).build()))
                .getJSONArray("data").getJSONObject(0);
    }

    /** A request that another user's phone sends to the server. */
    protected static JSONObject get(String path) throws Exception {
        return new JSONObject(call(new Request.Builder().url(CommonFunctions.services_url + path).build()));
    }

    private static String call(Request request) throws Exception {
        try (Response response = Controller.httpClient.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Stores the given server user as the logged-in one. */
    protected static void logIn(JSONObject user) throws Exception {
        Preferences.saveUser(user.getString("id"), user.getString("contact"), user.getString("name"),
                user.getString("email"), user.getString("dob"), user.getString("gender"),
                user.getString("blood_group"), user.getString("latitude"), user.getString("longitude"),
                user.getString("image"), user.getString("thumb"), user.getString("last_donation"),
                user.getString("donation_count"), user.getString("notification"),
                user.getString("number_status"), user.getString("available_status"), "pass1");
    }
}
