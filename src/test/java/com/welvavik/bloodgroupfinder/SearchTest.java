/*
 * Opens Search from Home's menu, as a logged-in user or as a guest, at a given GPS fix, then
 * drives the donor rows: distances, the filter bar, the profile and its map pin, calling, and
 * inviting. openSearch sets the home and search fields, and awaitRows waits for both the server's
 * answer and the laid-out rows, so row() and text() can be used straight after. Accounts are
 * created before openSearch so that the first search returns them in distance order. The invite
 * button's text and visibility follow each donor's request_status from the searcher's side.
 */
package com.welvavik.bloodgroupfinder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.UserProfileActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.fragments.MapFragment;
import com.welvavik.bloodgroupfinder.fragments.SearchFragment;
import com.welvavik.bloodgroupfinder.models.User;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 8: the donor search list, a donor's profile and location, calling and inviting. */
public class SearchTest extends AppTestCase {
    HomeActivity home;
    SearchFragment search;

    /** Logs in the user (null: a guest) with a GPS fix there, opens Search from Home's menu, waits for the rows. */
    private void openSearch(JSONObject user, double lat, double lng, String... rows) throws Exception {
        // A guest is marked by the static flag instead of a login.
        if (user == null) CommonFunctions.guestActivated = true;
        else logIn(user);
        setLocation(lat, lng);
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.search_donors);
        // Idling commits the fragment transaction, so the container holds the SearchFragment.
        shadowOf(Looper.getMainLooper()).idle();
        search = (SearchFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        awaitRows(rows);
    }

    /** Waits until the answer has come and filled the list with these names, and lays the rows out. */
    private void awaitRows(String... names) {
        // The names must match in order, so a list that is right but ordered differently keeps
        // waiting.
        waitFor(() -> Controller.httpClient.dispatcher().runningCallsCount() == 0 && names().equals(Arrays.asList(names)));
        // Rows are only read once the adapter count matches and at least one child view is laid
        // out.
        waitFor(() -> list().getAdapter().getItemCount() == names.length && list().getChildCount() > 0);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (User u : search.dataUser) names.add(u.name);
        return names;
    }

    private RecyclerView list() {
        return search.getView().findViewById(R.id.my_recycler_view);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /** The row at that position, scrolled into view. */
    private View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition only finds rows that are laid out, hence the scroll and
        // idle first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsNearbyDonorsAndTheFiltersReSearch() throws Exception {
        // From Sam at (10, 10), 0.01° of latitude is about 1.1 km: Ben is at 1.1 km, Bea at 5.6
        // km, Abe (group 2) at 2.2 km and Fay at 55.6 km.
        account("Ben Bplus", 0, 10.01, 10);
        account("Bea Bplus", 0, 10.05, 10);
        account("Abe Aplus", 2, 10.02, 10);
        account("Fay Far", 0, 10.5, 10);
        // The default search shows group 0 within a range that includes Bea's 5.6 km but not Fay's
        // 55.6 km.
        openSearch(account("Sam Searcher", 0, 10, 10), 10, 10, "Ben Bplus", "Bea Bplus");
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchBar).getVisibility());
        assertEquals("B+", text(0, R.id.b_gr));
        assertEquals("1.1 km away", text(0, R.id._dis));
        assertEquals("5.6 km away", text(1, R.id._dis));

        // The adapter's insertions are recorded while the next search fills the list.
        List<String> inserted = insertions(list());
        home.findViewById(R.id.filter_distance).performClick();
        // ItemC in the distance list is 100 Km, which brings Fay in.
        pick(R.id.ItemC);
        awaitRows("Ben Bplus", "Bea Bplus", "Fay Far");
        assertEquals("[0 of 1, 1 of 2, 2 of 3]", inserted.toString()); // each row as it is added
        assertEquals("Within 100 Km", ((TextView) home.findViewById(R.id.filter_distance)).getText().toString());
        assertEquals("55.6 km away", text(2, R.id._dis));

        home.findViewById(R.id.filter_group).performClick();
        // ItemC in the group list is A+, so only Abe remains.
        pick(R.id.ItemC);
        awaitRows("Abe Aplus");
        assertEquals("Group: A+", ((TextView) home.findViewById(R.id.filter_group)).getText().toString());
        assertEquals("Abe Aplus", text(0, R.id.title));
        assertEquals("A+", text(0, R.id.b_gr));
        assertEquals("2.2 km away", text(0, R.id._dis));

        // Search opened again from the menu keeps the bar's filters.
        shadowOf(home).clickMenuItem(R.id.facts);
        shadowOf(home).clickMenuItem(R.id.search_donors);
        shadowOf(Looper.getMainLooper()).idle();
        search = (SearchFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The reopened fragment must search with the group and distance still shown in the bar.
        awaitRows("Abe Aplus");
    }

    @Test
    public void rowOpensTheProfileWhoseLocationIsPinnedOnTheMap() throws Exception {
        // Pia is about 3.3 km south and 4.4 km east of the searcher, close enough for the default
        // search.
        JSONObject donor = account("Pia Profile", 0, -10.03, 10.04);
        openSearch(account("Sam Searcher", 0, -10, 10), -10, 10, "Pia Profile");
        row(0).performClick();
        UserProfileActivity profile = next(home, UserProfileActivity.class);
        User user = profile.getIntent().getParcelableExtra("user");
        assertEquals(donor.getString("id"), user.id);
        assertEquals("Pia Profile", profile.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) profile.findViewById(R.id.details)).getText().toString()
                .contains("Contact: " + donor.getString("contact")));

        profile.findViewById(R.id.location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The location button shows a MapFragment dialog tagged "map", which holds the map
        // fragment with id maap.
        MapFragment dialog = (MapFragment) profile.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue(dialog.getDialog().isShowing());
        SupportMapFragment mapView = (SupportMapFragment) profile.getSupportFragmentManager().findFragmentById(R.id.maap);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // The wait covers both the map being ready and the donor's pin being placed.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        Marker pin = map[0].getMarkers().get(0);
        assertEquals("Pia Profile", pin.getTitle());
        assertEquals(-10.03, pin.getPosition().latitude, 1e-9);
        assertEquals(10.04, pin.getPosition().longitude, 1e-9);
        profile.recreate(); // the phone turned with the map open
        // The test only needs the recreation and the idle that follows to finish without an
        // exception.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callIconConfirmsThenCallsTheDonor() throws Exception {
        JSONObject donor = account("Cal Callee", 0, 10.01, -10);
        openSearch(account("Sam Searcher", 0, 10, -10), 10, -10, "Cal Callee");
        // The call icon asks for confirmation before any call.
        row(0).findViewById(R.id.call_).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call Cal Callee?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Confirming dials the donor's own contact number.
        assertEquals(Uri.parse("tel:" + donor.getString("contact")), call.getData());
    }

    @Test
    public void guestIsRefusedTheCall() throws Exception {
        account("Gus Donor", 0, -10.01, -10);
        openSearch(null, -10, -10, "Gus Donor");
        View call = row(0).findViewById(R.id.call_);
        // For a guest, both buttons are hidden, yet a tap on the call icon is still refused with a
        // toast.
        assertEquals(View.GONE, call.getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.invite).getVisibility());
        call.performClick();
        assertEquals("You are not registered, Please register to call this user", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // No call activity is started for a guest.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Invites the donor in row 0 through the confirmation dialog and checks that the button then
     * disappears.
     */
    private void invite(String name) {
        row(0).findViewById(R.id.invite).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Hi " + name + ". I'd like to add you as a contact",
                ((TextView) confirm.findViewById(R.id.name)).getText().toString());
        confirm.findViewById(R.id.yes).performClick();
        // The toast shows the name in upper case.
        waitFor(() -> ("Request sent to " + name.toUpperCase()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(0).findViewById(R.id.invite).getVisibility());
    }

    /** After a re-search, a row whose button was hidden shows it again for its new donor. */
    @Test
    public void inviteConfirmsSendsTheRequestAndStopsOffering() throws Exception {
        // Ivy (group 0) is 1.1 km away and Ada (group 2) 0.55 km away, so when both groups are
        // listed, Ada comes first.
        JSONObject donor = account("Ivy Invitee", 0, 20.01, -20);
        account("Ada Aplus", 2, 20.005, -20);
        JSONObject me = account("Sam Searcher", 0, 20, -20);
        openSearch(me, 20, -20, "Ivy Invitee");
        invite("Ivy Invitee");
        home.findViewById(R.id.filter_group).performClick();
        pick(R.id.ItemI);
        awaitRows("Ada Aplus", "Ivy Invitee");
        // Row 0 now holds Ada and shows Invite again, even though that position's button was
        // hidden for Ivy.
        assertEquals("Invite", text(0, R.id.invite));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.invite).getVisibility());
        invite("Ada Aplus");
        home.findViewById(R.id.filter_group).performClick();
        pick(R.id.ItemA);
        awaitRows("Ivy Invitee");
        // Ivy, already invited, is shown as Pending and stays visible.
        assertEquals("Pending", text(0, R.id.invite));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.invite).getVisibility());
        // The invitee's phone now sees the invitation from the searcher.
        JSONObject seen = get("search?blood_group=0&distance=20&user_id=" + donor.getString("id") + "&lat=20.01&lng=-20")
                .getJSONArray("data").getJSONObject(0);
        assertEquals(me.getString("id"), seen.getString("id"));
        assertEquals("2", seen.getString("request_status"));
    }

    /** request_status from the searcher's side: 3 (nothing) and 2 (invited me) offer Invite, 0 is Pending, 1 (contacts) none. */
    @Test
    public void requestStatusDecidesTheInviteButton() throws Exception {
        // The four donors are 0.01° apart in a line, so the rows keep this order.
        JSONObject me = account("Sam Searcher", 0, -20, 20);
        account("Nat None", 0, -20.01, 20);
        String invitedMe = account("Ian InvitedMe", 0, -20.02, 20).getString("id");
        String pending = account("Pat Pending", 0, -20.03, 20).getString("id");
        String contact = account("Cora Contact", 0, -20.04, 20).getString("id");
        String id = me.getString("id");
        get("sendRequest?user_id=" + invitedMe + "&receiver_id=" + id);
        get("sendRequest?user_id=" + id + "&receiver_id=" + pending);
        get("sendRequest?user_id=" + id + "&receiver_id=" + contact);
        get("sendRequest?user_id=" + contact + "&receiver_id=" + id);
        openSearch(me, -20, 20, "Nat None", "Ian InvitedMe", "Pat Pending", "Cora Contact");
        assertEquals("Invite", text(0, R.id.invite));
        assertEquals("Invite", text(1, R.id.invite));
        assertEquals("Pending", text(2, R.id.invite));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.invite).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.invite).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        row(2).findViewById(R.id.invite).performClick();
        // Tapping Pending opens no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
