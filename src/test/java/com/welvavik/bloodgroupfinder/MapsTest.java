/*
 * Exercises the two map screens: MapsActivity, opened from Home's menu, runs its own searches from
 * a group spinner and a distance spinner, and SearchMapsActivity pins the donor list handed to it
 * in its intent. The helpers chain together. openMapSearch sets the fix and opens the screen, map
 * waits for the GoogleMap, infoWindow shows a marker's window and returns it, and search sets both
 * spinners and taps Search. Each test builds its server accounts with account and logIn before any
 * screen opens, so the first search already sees those donors. Tests then tap the info window to
 * reach the Call/Invite dialog and check the call intent, the toast, or the server's
 * request_status via relation.
 */
package com.welvavik.bloodgroupfinder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.MapsActivity;
import com.welvavik.bloodgroupfinder.activities.SearchMapsActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.fragments.SearchFragment;
import com.welvavik.bloodgroupfinder.models.User;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: donors on the map, their info window and the Call/Invite dialog. */
public class MapsTest extends AppTestCase {

    /** Home at the device's fix, then its menu item that opens MapsActivity. */
    private MapsActivity openMapSearch(double lat, double lng) {
        // The fix is set before any activity starts, so it is in place when MapsActivity runs its
        // first search.
        setLocation(lat, lng);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.map_search);
        // Builds the MapsActivity from the intent that Home started on the menu tap.
        return next(home, MapsActivity.class);
    }

    /**
     * Blocks until the activity's SupportMapFragment hands over its GoogleMap; every test calls it
     * before reading markers.
     */
    private static GoogleMap map(FragmentActivity activity) {
        // A one-element array carries the map out of the callback, because a lambda may only
        // capture effectively final locals; waitFor polls until the callback has filled it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Shows the marker's info window and returns it (the view the map put on top). */
    private static View infoWindow(FragmentActivity activity, Marker marker) {
        // The window is shown first so that its view exists; the map's last child view is then
        // taken to be that window.
        marker.showInfoWindow();
        ViewGroup mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return mapView.getChildAt(mapView.getChildCount() - 1);
    }

    /**
     * Spinner indices follow the spinners' entries: group index 0 is B+, 1 is B-, 2 is A+ and 8 is
     * all groups; distance index 0 is 20 km, 1 is 40 km and 7 is any distance.
     */
    private static void search(MapsActivity maps, int group, int distance) {
        ((Spinner) maps.findViewById(R.id.sel_gr)).setSelection(group);
        ((Spinner) maps.findViewById(R.id.sel_dis)).setSelection(distance);
        // Draining the main looper lets any selection callbacks run before Search is tapped, so
        // the click searches with the new selections.
        shadowOf(Looper.getMainLooper()).idle();
        maps.findViewById(R.id.search).performClick();
    }

    @Test
    public void mapSearchShowsDonorsOfThePickedGroupAndCallsFromTheDialog() throws Exception {
        // Mapper and Bea are group 0 (B+), and Ann and Ali are group 2, all within a few km; the
        // searcher is not expected among the pins.
        logIn(account("Mapper", 0, 20.0, 80.0));
        account("Bea", 0, 20.01, 80.01);
        JSONObject ann = account("Ann", 2, 20.02, 80.0);
        account("Ali", 2, 20.0, 80.03);
        MapsActivity maps = openMapSearch(20.0, 80.0);
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1); // first search: B+ within 20 km
        // Group 2 with the 20 km entry should replace Bea's pin with pins for Ann and Ali.
        search(maps, 2, 0);
        waitFor(() -> map.getMarkers().size() == 2);
        // Marker 0 is expected to be Ann, who is the only one at latitude 20.02.
        assertEquals(20.02, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        View window = infoWindow(maps, map.getMarkers().get(0));
        assertEquals("Ann", text(window, R.id.nameUser));
        assertEquals(ann.getString("contact"), text(window, R.id.mCont));
        // Tapping the info window opens the contact dialog, whose yes button reads Invite and
        // whose No button reads Call.
        window.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hi Ann. I'd like to add you as a contact", text(dialog.getWindow().getDecorView(), R.id.name));
        assertEquals("Invite", text(dialog.getWindow().getDecorView(), R.id.yes));
        dialog.findViewById(R.id.No).performClick(); // "Call"
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call Ann?", text(confirm.getWindow().getDecorView(), android.R.id.message));
        // The positive button of the "Call Ann?" confirmation leads to an ACTION_CALL intent for
        // the donor's number.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything posted by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ann.getString("contact"), call.getDataString());
    }

    @Test
    public void searchResultsOnTheMapInviteTheDonor() throws Exception {
        // Cara is 0.01° away in both directions and Cody 0.05°, both in group 0, so the default
        // search lists both of them.
        JSONObject me = account("Lister", 0, 25.0, 85.0);
        logIn(me);
        JSONObject cara = account("Cara", 0, 25.01, 85.01);
        account("Cody", 0, 25.05, 85.05);
        setLocation(25.0, 85.0);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.search_donors);
        // The wait covers both the fragment being in the container and its list holding two
        // donors, so the map button hands over the full list.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment
                && ((SearchFragment) home.getSupportFragmentManager().findFragmentById(R.id.container)).dataUser.size() == 2);
        home.findViewById(R.id.filter_map).performClick();
        SearchMapsActivity maps = next(home, SearchMapsActivity.class);
        GoogleMap map = map(maps);
        // This is asserted without waiting, since these pins come from the list passed in the
        // intent and not from a new search.
        assertEquals(2, map.getMarkers().size());

        View window = infoWindow(maps, map.getMarkers().get(0));
        assertEquals("Cara", text(window, R.id.nameUser));
        assertEquals(cara.getString("contact"), text(window, R.id.mCont));
        window.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call", text(dialog.getWindow().getDecorView(), R.id.No));
        dialog.findViewById(R.id.yes).performClick(); // "Invite"
        // The toast shows the donor's name in upper case: "Cara" becomes "CARA".
        waitFor(() -> "Request sent to CARA".equals(ShadowToast.getTextOfLatestToast()));
        // Seen from Cara's side, "2" means the other user invited her.
        assertEquals("2", relation(cara, me));
    }

    /** request_status of {@code other} in {@code user}'s search, as the server keeps it. */
    private static String relation(JSONObject user, JSONObject other) throws Exception {
        // Group 8 (all) and distance ALL make the server return every user, so the lookup does not
        // depend on where anyone is.
        JSONArray found = get("search?blood_group=8&distance=ALL&user_id=" + user.getString("id")).getJSONArray("data");
        for (int i = 0; i < found.length(); i++)
            if (found.getJSONObject(i).getString("id").equals(other.getString("id")))
                return found.getJSONObject(i).getString("request_status");
        // Returns null when the other user is not in the results.
        return null;
    }

    /** Spinner entries as search parameters: group index (8 = ALL groups), the label's Km (ALL = any). */
    @Test
    public void spinnersSetGroupAndDistanceOfTheSearch() throws Exception {
        // Mid is 0.3° north (0.3 × 111 ≈ 33 km) in group 1 (B-); Far is on the other side of the
        // globe.
        logIn(account("Wide", 0, 40.0, 70.0));
        account("Mid", 1, 40.3, 70.0); // about 33 km away
        account("Far", 5, -30.0, 150.0);
        MapsActivity maps = openMapSearch(40.0, 70.0);
        GoogleMap map = map(maps);
        // With B- and 40 km, Mid's 33 km qualifies and Far is excluded.
        search(maps, 1, 1); // B-, 40 Km
        waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 40.3);
        // All groups with any distance should add Far; anyMatch is used because Mid's pin may also
        // be there, in any order.
        search(maps, 8, 7); // ALL, ALL
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == -30.0));
    }

    /** Invite status from request_status: someone already invited is "pending", nothing is sent. */
    @Test
    public void invitingAnAlreadyInvitedDonorSaysPending() throws Exception {
        // The invitation is sent straight to the server before the map opens, so Dee's result
        // already carries a pending status.
        JSONObject me = account("Asker", 0, 45.0, 60.0);
        logIn(me);
        JSONObject dee = account("Dee", 0, 45.01, 60.0);
        get("sendRequest?user_id=" + me.getString("id") + "&receiver_id=" + dee.getString("id"));
        MapsActivity maps = openMapSearch(45.0, 60.0);
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1);
        infoWindow(maps, map.getMarkers().get(0)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The toast is checked at once with no wait, because the pending status comes from the
        // search result rather than from a new request.
        assertEquals("Request is pending", ShadowToast.getTextOfLatestToast());
        // "0" from the inviter's side is the pending state, left unchanged by the tap.
        assertEquals("0", relation(me, dee));
    }

    /** Donors found before the map is ready, without the location permission, still get pins and info windows. */
    @Test
    public void answerBeforeTheMapIsReadyStillPinsDonors() throws Exception {
        // The activity is built by hand so its search can finish after create() and before the map
        // view is attached to a window.
        logIn(account("Early", 0, 55.0, 20.0));
        account("Sue", 0, 55.01, 20.0);
        setLocation(55.0, 20.0);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.map_search);
        // The permission is denied after the menu tap but before MapsActivity is created, so the
        // screen runs without it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, shadowOf(home).getNextStartedActivity()).create();
        waitFor(() -> Controller.httpClient.dispatcher().runningCallsCount() == 0); // the map's view is not in a window yet
        // Only after the search has answered does the rest of the lifecycle run; the map must
        // still place Sue's pin once it is ready.
        MapsActivity maps = controller.start().resume().visible().get();
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Sue", text(infoWindow(maps, map.getMarkers().get(0)), R.id.nameUser));
    }

    @Test
    public void searchMapPinsDonorsWithoutLocationPermission() {
        // No server account is involved: the single donor arrives in the "list" extra, and only
        // its name is checked.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ArrayList<User> found = new ArrayList<>();
        found.add(new User("7", "9800000007", "Uma", "u@x.org", "1990-1-1", "1", "0", "30.0", "40.0", "0", "0", "", "0", "1.0", "2", "today"));
        SearchMapsActivity maps = start(SearchMapsActivity.class, new Intent(app, SearchMapsActivity.class).putExtra("list", found));
        GoogleMap map = map(maps);
        // There is no wait here, because the pin comes from the intent's list.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Uma", text(infoWindow(maps, map.getMarkers().get(0)), R.id.nameUser));
    }

    /** Guests see masked contacts in the info window and are refused the dialog. */
    @Test
    public void guestsSeeMaskedContactsAndCannotCallOrInvite() throws Exception {
        // No one is logged in; the static guest flag alone makes the map screen act for a guest.
        JSONObject gil = account("Gil", 0, 50.0, 10.0);
        CommonFunctions.guestActivated = true;
        MapsActivity maps = openMapSearch(50.0, 10.01);
        GoogleMap map = map(maps);
        waitFor(() -> map.getMarkers().size() == 1);
        View window = infoWindow(maps, map.getMarkers().get(0));
        String contact = gil.getString("contact");
        // The mask is eight asterisks followed by the contact's last two digits; for example,
        // "9812345678" shows as "********78".
        assertEquals("********" + contact.substring(contact.length() - 2), text(window, R.id.mCont));
        // Clearing the recorded dialogs lets the final null check prove that the tap opened no
        // dialog.
        ShadowDialog.reset();
        window.performClick();
        assertEquals("You are not registered, Please register to perform this action", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }
}
