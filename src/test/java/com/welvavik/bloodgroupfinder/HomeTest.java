/*
 * Checks HomeActivity's navigation and the login screen's ways in: page links, guest entry, log
 * out, the facts list and its detail screen, the first page chosen by the "type" extra, and every
 * menu item. home starts the activity with a type extra, and page runs pending fragment
 * transactions before reading the fragment in the container, so a check right after a menu click
 * sees the new page. Started activities are followed with next, which fails unless the expected
 * class was started.
 */
package com.welvavik.bloodgroupfinder;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.activities.About;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.HomeDetailActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.activities.MapsActivity;
import com.welvavik.bloodgroupfinder.fragments.BloodDietFragment;
import com.welvavik.bloodgroupfinder.fragments.BloodRequestsFragment;
import com.welvavik.bloodgroupfinder.fragments.ChatListFriends;
import com.welvavik.bloodgroupfinder.fragments.Hereditary;
import com.welvavik.bloodgroupfinder.fragments.HomeFragment;
import com.welvavik.bloodgroupfinder.fragments.RequestBloodAdmin;
import com.welvavik.bloodgroupfinder.fragments.SearchFragment;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (guest, pages), 4 (facts), 19 (log out) and Home reaching every screen. */
public class HomeTest extends AppTestCase {

    /**
     * A null type still opens a page holding the facts list, which aFactOpensItsDetail relies on.
     */
    HomeActivity home(String type) {
        return start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("type", type));
    }

    /**
     * Runs pending transactions first, so the fragment returned is the one a menu click just put
     * in the container.
     */
    Fragment page(HomeActivity home) {
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The register link moves the pager to page 1 and the login link back to 0; the waitFor idles
     * until link_login can be found before it is tapped.
     */
    @Test
    public void linksSwitchPagesAndGuestOpensHomeUntilLogOut() {
        LoginRegisterActivity login = start(LoginRegisterActivity.class, new Intent(app, LoginRegisterActivity.class));
        ViewPager pager = login.findViewById(R.id.pager);
        login.findViewById(R.id.link_register).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> login.findViewById(R.id.link_login) != null);
        login.findViewById(R.id.link_login).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Guest entry sets the static guestActivated flag and starts HomeActivity; logging out
        // clears the flag and starts the login screen again.
        login.findViewById(R.id.guest).performClick();
        assertTrue(CommonFunctions.guestActivated);
        HomeActivity home = next(login, HomeActivity.class);
        // A guest who logs out can log in as a user.
        shadowOf(home).clickMenuItem(R.id.logout);
        assertFalse(CommonFunctions.guestActivated);
        next(home, LoginRegisterActivity.class);
    }

    /**
     * The list holds one row per entry of facts_val; the first row opens HomeDetailActivity with
     * that fact's text and title, and the last row's started intent carries the title "tb1".
     */
    @Test
    public void aFactOpensItsDetail() {
        HomeActivity home = home(null);
        RecyclerView list = page(home).getView().findViewById(R.id.my_recycler_view);
        String[] titles = app.getResources().getStringArray(R.array.facts_title);
        String[] facts = app.getResources().getStringArray(R.array.facts_val);
        assertEquals(facts.length, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        HomeDetailActivity detail = next(home, HomeDetailActivity.class);
        assertEquals(facts[0], ((TextView) detail.findViewById(R.id.desc)).getText().toString());
        assertEquals(titles[0], detail.getSupportActionBar().getTitle());
        list.findViewHolderForAdapterPosition(facts.length - 1).itemView.performClick();
        assertEquals("tb1", shadowOf(home).getNextStartedActivity().getStringExtra("title"));
    }

    /**
     * Logging out must remove the stored user id and start the login screen.
     */
    @Test
    public void logOutClearsTheUserAndReturnsToLogin() throws Exception {
        logIn(account("Leaving", 0, 70, 70));
        HomeActivity home = home(null);
        shadowOf(home).clickMenuItem(R.id.logout);
        assertNull(Preferences.getSharedPreferences(app).getString(Preferences.USER_ID, null));
        next(home, LoginRegisterActivity.class);
    }

    /**
     * The "type" extra picks the first page: chat, request_blood and request each map to their own
     * fragment.
     */
    @Test
    public void typeChoosesTheFirstPage() {
        assertTrue(page(home("chat")) instanceof ChatListFriends);
        assertTrue(page(home("request_blood")) instanceof BloodRequestsFragment);
        assertTrue(page(home("request")) instanceof HomeFragment);
    }

    /**
     * Visits each fragment page in menu order, then checks back navigation, the three calculator
     * dialogs and the items that start activities.
     */
    @Test
    public void menuReachesEveryScreenAndBackReturns() throws Exception {
        logIn(account("Menu", 0, 70, 70));
        setLocation(70, 70);
        HomeActivity home = home(null);
        int[] items = {R.id.search_donors, R.id.contacts, R.id.blood_requests, R.id.request_blood, R.id.diet};
        Class<?>[] pages = {SearchFragment.class, ChatListFriends.class, BloodRequestsFragment.class, RequestBloodAdmin.class, BloodDietFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(pages[i], page(home).getClass());
        }
        // After the diet page the search bar is hidden, and back returns to the request page
        // opened just before it.
        assertEquals(android.view.View.GONE, home.findViewById(R.id.searchBar).getVisibility());
        home.onBackPressed();
        assertEquals(RequestBloodAdmin.class, page(home).getClass());
        shadowOf(home).clickMenuItem(R.id.facts);
        assertEquals(HomeFragment.class, page(home).getClass());
        // Each calculator item opens the tagged Hereditary dialog with its mode in the "num"
        // argument: 0 for children, 1 for donate to, 2 for receive from; each is dismissed before
        // the next is opened.
        int[] modes = {R.id.children, R.id.donate_to, R.id.receive_from};
        for (int mode = 0; mode < 3; mode++) {
            shadowOf(home).clickMenuItem(modes[mode]);
            home.getSupportFragmentManager().executePendingTransactions();
            Hereditary dialog = (Hereditary) home.getSupportFragmentManager().findFragmentByTag("hereditary");
            assertEquals(mode, dialog.getArguments().getInt("num"));
            dialog.dismiss();
        }
        // The map and about items start activities instead of switching pages; About must receive
        // choice 0, and the default of -1 shows whether the extra was set at all.
        shadowOf(home).clickMenuItem(R.id.map_search);
        assertEquals(MapsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.about);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(0, about.getIntExtra("choice", -1));
    }
}
