/*
 * Shows one fact from its launch extras (title, upper-cased header word and body text); the up
 * arrow closes it.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;

/**
 * One fact: extras "txt", "pic" (its header word) and "title" ("tb1" for the last fact, which then
 * takes its header word as title).
 */
public class HomeDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String pic = getIntent().getStringExtra("pic"), title = getIntent().getStringExtra("title");
        // For example, title "tb1" with pic "Blood" gives the toolbar title "Blood"; any other
        // title is shown as it is, and pic must be non-null because it is upper-cased.
        getSupportActionBar().setTitle("tb1".equals(title) ? pic : title);
        ((TextView) findViewById(R.id.headerTxt)).setText(pic.toUpperCase());
        ((TextView) findViewById(R.id.desc)).setText(getIntent().getStringExtra("txt"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing returns to the screen that opened this one; the call still falls through to
        // super for the default handling.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
