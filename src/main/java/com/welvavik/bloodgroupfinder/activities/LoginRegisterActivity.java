/*
 * Holds the login and register pages in a two-page ViewPager; LoginFragment's register link
 * switches pages through setPage. checkLocation makes sure Controller has a current fix. When GPS
 * is off it sends the user to the system location settings; otherwise it refreshes the fix at
 * once.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.pager_adapter.LoginPagerAdapter;

/**
 * Page 0 logs in, page 1 registers.
 */
public class LoginRegisterActivity extends AppCompatActivity {
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        pager = (ViewPager) findViewById(R.id.pager);
        // The page count 2 matches the two pages: 0 for login and 1 for register.
        pager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager(), 2, this));
    }

    /**
     * LoginFragment calls this with 1 when its register link is tapped.
     */
    public void setPage(int page) {
        pager.setCurrentItem(page);
    }

    /**
     * With GPS off, offers the location settings; otherwise takes the last fix.
     */
    public void checkLocation() {
        // Only the GPS provider is checked. In this branch no location is read, so Controller
        // keeps its earlier fix until a later call to checkLocation or getLocation.
        if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(this)
                    .setMessage("Please enable location services to get your current location")
                    .setTitle("Enable Location Service")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create().show();
        } else {
            // getLocation takes the newest last known fix of any enabled provider, not only GPS.
            Controller.getLocation();
        }
    }
}
