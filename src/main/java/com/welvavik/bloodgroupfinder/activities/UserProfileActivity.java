/*
 * Shows one user's profile from the parcelable "user" extra: name as title, picture, blood group
 * label and contact details. Guests see the contact number masked. The location button opens that
 * user's position in a MapFragment dialog.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.fragments.MapFragment;
import com.welvavik.bloodgroupfinder.models.User;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;

/**
 * Shows the "user" extra; its location opens in MapFragment.
 */
public class UserProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // The intent must carry a User under "user"; its fields are read below without null
        // checks.
        final User user = getIntent().getParcelableExtra("user");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(user.name);
        // The stored image path is appended to img_url; the placeholder is shown until Glide has
        // loaded and centre-cropped the picture.
        Glide.with(this).load(CommonFunctions.img_url + user.image).asBitmap().placeholder(R.drawable.tst_profle)
                .centerCrop().into((ImageView) findViewById(R.id.profile_image));
        ((TextView) findViewById(R.id.b_gr)).setText(CommonFunctions.bloodGroupsWithAll[Integer.parseInt(user.blood_group)]);
        // Guests see only the last two digits, as on the map screens.
        String contact = CommonFunctions.guestActivated ? "********" + user.contact.substring(user.contact.length() - 2) : user.contact;
        ((TextView) findViewById(R.id.details)).setText("Contact: " + contact + "\nEmail: " + user.email
                + "\nDistance: " + user.distance + " km away\nLast donation: " + user.last_donation
                + "\nDonations: " + user.donation_count);
        // user.id must be a decimal integer string, because it is parsed before MapFragment gets
        // it.
        findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment.newInstance(Integer.parseInt(user.id), user.name).show(getSupportFragmentManager(), "map");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; the item still goes to super afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
