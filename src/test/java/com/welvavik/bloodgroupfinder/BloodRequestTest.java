/*
 * Drives the blood-request screens of HomeActivity against the test server. Other users are
 * registered and their requests posted straight to the server through the inherited helpers. The
 * logged-in user's screen is then opened from the menu, and its rows, dialogs, toasts and started
 * intents are checked. Sender and receiver share one blood group number, so the request reaches
 * the receiver's list. The request-blood test also reads back, through getBloodNotification, what
 * the app posted, to check the stored message and sender.
 */
package com.welvavik.bloodgroupfinder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.fragments.HomeFragment;
import com.welvavik.bloodgroupfinder.utils.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: blood requests received and sent. */
public class BloodRequestTest extends AppTestCase {

    /**
     * Starts HomeActivity fresh and switches it to the page behind the given menu item; idling the
     * paused main looper lets the fragment transaction and any posted work run before the caller
     * looks for views.
     */
    private HomeActivity open(int menuItem) {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Posts a request to the server as the given user's phone would, for the given blood group
     * number; the message is URL-encoded so spaces, commas and a "+" as in "Two units, AB+"
     * survive the query string.
     */
    private static void request(JSONObject from, int group, String msg) throws Exception {
        get("generateBloodRequest?user_id=" + from.getString("id") + "&blood_group=" + group
                + "&location=City&msg=" + URLEncoder.encode(msg, "UTF-8"));
    }


    /**
     * Receiver and sender share group 3, so the request is listed for the receiver; rows waits
     * until the adapter holds that one request before the title, message and call button are
     * checked.
     */
    @Test
    public void requestsOfMyGroupShowTheirTextAndSenderAndCallTheSender() throws Exception {
        logIn(account("Ida", 3, 5, 5));
        JSONObject eve = account("Eve", 3, 5, 5);
        request(eve, 3, "Need A- blood at City Hospital");
        HomeActivity home = open(R.id.blood_requests);
        View row = rows(home.findViewById(R.id.my_recycler_view), 1).getChildAt(0);
        assertEquals("Eve", text(row, R.id.title));
        assertEquals("Need A- blood at City Hospital", text(row, R.id.msg));
        // The call button must start an ACTION_CALL intent whose tel: URI is built from the
        // sender's registered contact number.
        row.findViewById(R.id.call_).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + eve.getString("contact"), call.getDataString());
    }

    /** Each row: the body before "/n", the sender after it; a push reloads, newest first. */
    @Test
    public void pushReloadsRequestsNewestFirstEachSplitAtSlashN() throws Exception {
        logIn(account("Uma", 6, 5, 5));
        JSONObject hal = account("Hal", 6, 5, 5), joy = account("Joy", 6, 5, 5);
        request(hal, 6, "AB+ for surgery");
        HomeActivity home = open(R.id.blood_requests);
        // Waits for the first load, so the reload after the push can be told apart by the count
        // rising from 1 to 2.
        rows(home.findViewById(R.id.my_recycler_view), 1);
        request(joy, 6, "Two units, AB+");
        // Imitates an incoming push: the broadcast carries "request_blood" on
        // Config.DISPLAY_MESSAGE_ACTION, and the open list must load again.
        app.sendBroadcast(new Intent(Config.DISPLAY_MESSAGE_ACTION).putExtra(Config.EXTRA_MESSAGE, "request_blood"));
        RecyclerView list = rows(home.findViewById(R.id.my_recycler_view), 2);
        // Joy's request was posted after Hal's, so it must be the first row of the reloaded list.
        assertEquals("Joy", text(list.getChildAt(0), R.id.title));
        assertEquals("Two units, AB+", text(list.getChildAt(0), R.id.msg));
        assertEquals("Hal", text(list.getChildAt(1), R.id.title));
        assertEquals("AB+ for surgery", text(list.getChildAt(1), R.id.msg));
    }

    /**
     * Registers the user at the same point the simulated GPS fix reports, then checks the address
     * fill-in, the group picker, both validation errors, the message dialog's prefilled text and
     * what finally reaches the server.
     */
    @Test
    public void requestBloodFromTheGpsAddressWithAPickedGroupAndMessage() throws Exception {
        JSONObject me = account("Ola", 0, 30.5, 90.25);
        logIn(me);
        // Set before the page opens, so the fix is already there when the form looks up the
        // address.
        setLocation(30.5, 90.25);
        HomeActivity home = open(R.id.request_blood);
        EditText location = home.findViewById(R.id.input_msg);
        // both address look-ups (onActivityCreated and onResume) done, before the field is edited
        waitFor(() -> location.getText().toString().equals("Near 30.5000, 90.2500")
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // A short real sleep and one more idle let any answer still in flight on another thread
        // post back and run, so it cannot overwrite the field after the test edits it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // Opens the group picker and taps its ItemE entry, which the next check shows to be O+.
        home.findViewById(R.id.sel_gr).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ItemE).performClick();
        assertEquals("O+", ((EditText) home.findViewById(R.id.sel_gr)).getText().toString());

        // An empty location must be refused with the layout's error before any message dialog
        // opens.
        location.setText("");
        home.findViewById(R.id.submit).performClick();
        assertEquals("Please Enter a location", ((TextInputLayout) home.findViewById(R.id.input_msg_lay)).getError());
        location.setText("City Hospital, Ward 4");
        home.findViewById(R.id.submit).performClick();

        // The confirm dialog prefills the message from the picked group and the typed location; an
        // empty message is then refused with the dialog's own error.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText message = dialog.findViewById(R.id.pass);
        assertEquals("I need O+ at City Hospital, Ward 4", message.getText().toString());
        message.setText("");
        dialog.findViewById(R.id.yes).performClick();
        assertEquals("Please enter a valid message", ((TextInputLayout) dialog.findViewById(R.id.input_old_pass_lay)).getError());
        message.setText("Need O+ today & tomorrow");
        dialog.findViewById(R.id.yes).performClick();

        // The success toast joins the group and "send successfully" with no space between them;
        // after it the page must be back on HomeFragment.
        waitFor(() -> "Request for blood group O+send successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // The request picked as O+ is stored under blood group 4, and the server keeps the message
        // with "/n " and the sender's name appended, the form that the received list splits on.
        JSONArray sent = get("getBloodNotification?blood_group=4").getJSONArray("data");
        assertEquals("Need O+ today & tomorrow/n Ola", sent.getJSONObject(0).getString("msg"));
        assertEquals(me.getString("id"), sent.getJSONObject(0).getString("user_id"));
    }

    /**
     * With the GPS provider off, the request page shows a dialog instead of looking up an address;
     * its positive button must open the system location settings.
     */
    @Test
    public void withoutGpsRequestBloodOffersTheLocationSettings() throws Exception {
        logIn(account("Noa", 0, 1, 1));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = open(R.id.request_blood);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please enable location services to get your current location",
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handling before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
