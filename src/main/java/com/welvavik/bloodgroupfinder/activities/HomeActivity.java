/*
 * Hosts the app's main pages in one container. onCreate copies Controller's last location fix into
 * static fields, wires the filter bar and picks the first page from the launch intent. Each menu
 * entry then does one of three things: it replaces the page through show, which adds a back-stack
 * entry; it opens another activity; or it shows a Hereditary dialog. A back-stack listener shows
 * the search bar only while the container holds a SearchFragment. The group and distance fields
 * carry the last filter choices into each new SearchFragment and into every re-search.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.fragments.BloodDietFragment;
import com.welvavik.bloodgroupfinder.fragments.BloodRequestsFragment;
import com.welvavik.bloodgroupfinder.fragments.ChatListFriends;
import com.welvavik.bloodgroupfinder.fragments.Hereditary;
import com.welvavik.bloodgroupfinder.fragments.HomeFragment;
import com.welvavik.bloodgroupfinder.fragments.RequestBloodAdmin;
import com.welvavik.bloodgroupfinder.fragments.SearchFragment;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.welvavik.bloodgroupfinder.utils.SelectMenus;

/**
 * The main screen: its menu reaches every part of the app, and its pages share one container
 * with a back stack. Extra "type" (from a notification) picks the first page.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Copied once in onCreate, so they keep that fix for the activity's life; they stay 0 while
     * Controller has had no fix.
     */
    public static double latitude, longitude;
    /**
     * Indexed by the distance menu position: positions 0 to 6 are kilometre values, and position 7
     * is "ALL", which the label shows as "Any distance".
     */
    static final String[] distances = {"20", "40", "100", "150", "200", "500", "1000", "ALL"};
    View searchBar;
    TextView filterGroup, filterDistance;
    /**
     * group is an index into CommonFunctions.bloodGroupsWithAll kept as a string, so "0" is B+ and
     * "8" is ALL; distance starts at "20", the same as distances[0].
     */
    String group = "0", distance = "20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Refreshes Controller's fix before the copy; if no provider has a last known location,
        // the copied values are whatever Controller held before.
        Controller.getLocation();
        latitude = Controller.latitude;
        longitude = Controller.longitude;
        searchBar = findViewById(R.id.searchBar);
        filterGroup = (TextView) findViewById(R.id.filter_group);
        filterDistance = (TextView) findViewById(R.id.filter_distance);
        filterGroup.setOnClickListener(this);
        filterDistance.setOnClickListener(this);
        findViewById(R.id.filter_map).setOnClickListener(this);
        // Runs only when the back stack changes; the first page below is committed without
        // addToBackStack, so this listener does not run for it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                searchBar.setVisibility(current() instanceof SearchFragment ? View.VISIBLE : View.GONE);
            }
        });
        // For example, "chat" opens ChatListFriends, "request_blood" opens BloodRequestsFragment,
        // and a missing or any other value opens HomeFragment; this page has no back-stack entry,
        // so Back from it leaves the activity.
        String type = getIntent().getStringExtra("type");
        Fragment first = "chat".equals(type) ? new ChatListFriends()
                : "request_blood".equals(type) ? new BloodRequestsFragment() : new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, first).commit();
    }

    /**
     * May return any page type, or null before the first commit has run; callers that need a
     * SearchFragment cast it themselves.
     */
    Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * addToBackStack(null) lets Back return to the previous page, and each call fires the
     * back-stack listener that sets the search bar.
     */
    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.facts:
                show(new HomeFragment());
                break;
            case R.id.search_donors:
                // The new search page starts with the filters last chosen in the bar, so its
                // results match the bar's labels.
                SearchFragment search = new SearchFragment();
                search.bloodGroup = group;
                search.uDistance = distance;
                show(search);
                break;
            case R.id.map_search:
                startActivity(new Intent(this, MapsActivity.class));
                break;
            case R.id.contacts:
                show(new ChatListFriends());
                break;
            case R.id.blood_requests:
                show(new BloodRequestsFragment());
                break;
            case R.id.request_blood:
                show(new RequestBloodAdmin());
                break;
            case R.id.diet:
                show(new BloodDietFragment());
                break;
            case R.id.children:
                // Dialogs are shown over the current page rather than in the container, so they
                // add no back-stack entry and leave the search bar as it is; each menu entry
                // passes its own index 0, 1 or 2.
                Hereditary.newInstance(0).show(getSupportFragmentManager(), "hereditary");
                break;
            case R.id.donate_to:
                Hereditary.newInstance(1).show(getSupportFragmentManager(), "hereditary");
                break;
            case R.id.receive_from:
                Hereditary.newInstance(2).show(getSupportFragmentManager(), "hereditary");
                break;
            case R.id.about:
                startActivity(new Intent(this, About.class).putExtra("choice", 0));
                break;
            // Clears the stored preferences and the guest flag, then finishes so Back cannot
            // return to the signed-in screen.
            case R.id.logout:
                Preferences.cleanAllPreferences();
                CommonFunctions.guestActivated = false;
                startActivity(new Intent(this, LoginRegisterActivity.class));
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The search page's filter bar: group and distance re-search, the map shows the results.
     */
    @Override
    public void onClick(View v) {
        // The cast relies on the bar being clickable only while the back-stack listener has made
        // it visible, which it does only for a SearchFragment.
        final SearchFragment search = (SearchFragment) current();
        SelectMenus menus = new SelectMenus();
        switch (v.getId()) {
            case R.id.filter_group:
                menus.setOnSelectBloodGroup(new SelectMenus.OnSelectBloodGroup() {
                    @Override
                    public void onBloodGroupSelected(int position) {
                        // For example, position 2 stores group "2", labels the bar "Group: A+" and
                        // searches again with the current distance.
                        group = position + "";
                        filterGroup.setText("Group: " + CommonFunctions.bloodGroupsWithAll[position]);
                        search.performSearch(group, distance);
                    }
                });
                menus.selectBloodGroup(v, false);
                break;
            case R.id.filter_distance:
                menus.setOnSelectDistance(new SelectMenus.OnSelectDistance() {
                    @Override
                    public void OnDistanceSelected(int position) {
                        distance = distances[position];
                        // Position 7 stores "ALL" and shows "Any distance"; position 2 stores
                        // "100" and shows "Within 100 Km".
                        filterDistance.setText(position == 7 ? "Any distance" : "Within " + distance + " Km");
                        search.performSearch(group, distance);
                    }
                });
                menus.selectDistance(v);
                break;
            case R.id.filter_map:
                // Hands the search page's current result list to the map screen, so the map shows
                // exactly the users that are listed.
                startActivity(new Intent(this, SearchMapsActivity.class).putParcelableArrayListExtra("list", search.dataUser));
                break;
        }
    }
}
