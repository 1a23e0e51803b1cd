/*
 * Shows donors from a server search as map markers, with spinners to filter by blood group and
 * distance and a dialog to call a donor or send a contact request. onCreate wires the spinners and
 * buttons and builds the first search URL, and onMapReady installs the info-window handling and
 * runs the first search once the map exists. searchDonors fills users and adds one marker per
 * user, storing each marker id in markerList at the same index, so a marker's place in markerList
 * is the key into users for both the info window and the dialog. The invite path calls
 * getInviteStatus to set the shared status field, then the Invite button sets rUrl and name_
 * before sendInvite reads them.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.models.User;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.welvavik.bloodgroupfinder.views.CircularImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Set by getInviteStatus for the donor whose dialog is open; the Invite button sends a request
     * only when it is 0 and otherwise shows "Request is pending".
     */
    int status = 0;
    ImageView imv;
    public static FrameLayout layoutMapOverlay = null;
    public static View infoWindow = null;
    String name_;
    private GoogleMap mMap;
    ProgressDialog progress;
    /**
     * Holds the first word of the chosen distance label, so "20 Km" gives "20" and "ALL" gives
     * "ALL"; the default matches the first spinner entry.
     */
    String user_distance = "20";
    /**
     * The blood spinner's position is sent as the code itself, so 0 is "B Positive" and 8 is
     * "ALL".
     */
    int blood_group = 0;
    /**
     * Rebuilt in onCreate and on each Search click; searchDonors only reads it.
     */
    private String url;
    int width, height;
    /**
     * Set by the Invite button just before sendInvite, which reads it.
     */
    String rUrl;
    /**
     * The most recently added marker; Search uses its being non-null to tell that there are
     * markers to clear.
     */
    Marker marker;
    int pos;
    /**
     * Marker ids in the order markers were added, so index i here belongs to users.get(i).
     */
    public static ArrayList<String> markerList;

    /**
     * Donors from the last successful search, in response order, parallel to markerList.
     */
    ArrayList<User> users = new ArrayList<>();
    Spinner blood_spin, distance_spin;
    int zMarker;
    /**
     * Order matters because the selected index, not the label, goes into the search URL.
     */
    String[] BloodGroup = {"B Positive", "B Negative", "A Positive", "A Negative", "O Positive", "O Negative", "AB Positive", "AB Negative", "ALL"};
    /**
     * Each label is split on whitespace and its first word is sent as the distance.
     */
    String[] distance = {"20 Km", "40 Km", "100 Km", "150 Km", "200 Km", "500 Km", "1000 Km", "ALL"};
    String marker_id;
    LatLng pos1;
    LatLng infoWindowPos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // One dialog is shared by searchDonors and sendInvite; touches outside do not close it, so
        // it stays until a service callback dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage("Wait...");
        progress.setCanceledOnTouchOutside(false);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
        // onMapReady is called later; the first search waits for it because mMap is null until
        // then.
        mapFragment.getMapAsync(this);
        blood_spin = (Spinner) findViewById(R.id.sel_gr);
        distance_spin = (Spinner) findViewById(R.id.sel_dis);
        SharedPreferences prefs = Preferences.getSharedPreferences(this);
        final String userId = prefs.getString(Preferences.USER_ID, null);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt at click time so the current spinner choices and HomeActivity's current
                // coordinates are sent.
                url = CommonFunctions.services_url + "search?blood_group=" + blood_group + "&distance=" + user_distance + "&user_id=" + userId + "&lat=" + HomeActivity.latitude + "&lng=" + HomeActivity.longitude;
                // mMap.clear removes every marker, and markerList is emptied so new marker ids
                // start again at index 0, in step with users, which searchDonors empties before
                // refilling.
                if (marker != null) {
                    marker.remove();
                    mMap.clear();
                    markerList.clear();
                }
                searchDonors();
            }
        });
        // spinner_item2 styles the closed spinner and spinner_item the drop-down rows.
        ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_item2, BloodGroup);
        aa.setDropDownViewResource(R.layout.spinner_item);
        //Setting the ArrayAdapter data on the Spinner
        blood_spin.setAdapter(aa);
        ArrayAdapter ab = new ArrayAdapter(this, R.layout.spinner_item2, distance);
        ab.setDropDownViewResource(R.layout.spinner_item);
        //Setting the ArrayAdapter data on the Spinner
        distance_spin.setAdapter(ab);
        blood_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // The position becomes the blood group code directly; the URL is not rebuilt until
                // Search is clicked.
                blood_group = pos;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        distance_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // For "150 Km" the split gives ["150", "Km"] and user_distance becomes "150";
                // "ALL" has no space and stays "ALL".
                String dis = arg0.getItemAtPosition(pos).toString();
                String[] distnc = dis.split("\\s");
                Log.d("here is the distance", "this is distance" + dis);
                user_distance = distnc[0];
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Created here so it exists before onMapReady's first search adds marker ids to it.
        markerList = new ArrayList<>();
        // Uses the defaults, blood group 0 and distance "20", for the search that onMapReady
        // starts.
        url = CommonFunctions.services_url + "search?blood_group=" + blood_group + "&distance=" + user_distance + "&user_id=" + userId + "&lat=" + HomeActivity.latitude + "&lng=" + HomeActivity.longitude;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The my-location layer is turned on only if either location permission is already
        // granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
            // getInfoWindow returning null makes the map keep its default frame and call
            // getInfoContents for the inside.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(final Marker marker) {
                    View v = getLayoutInflater().inflate(R.layout.profile_info_window, null);
                    marker.getPosition();
                    TextView name_u = (TextView) v.findViewById(R.id.nameUser);
                    TextView mContact = (TextView) v.findViewById(R.id.mCont);
                    TextView lastSeenText= (TextView) v.findViewById(R.id.lastSeenText);
                    imv = (ImageView) v.findViewById(R.id.addedImg);
                    v.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    // Looks up the donor by the marker's index in markerList, which relies on
                    // markers having been added in the same order as users.
                    int pos = markerList.indexOf(marker.getId());
                    lastSeenText.setText("Last Seen : "+ users.get(pos).last_login);
                    name_u.setText(users.get(pos).name);
                    // In guest mode only the last two characters show, so a contact "9876543210"
                    // is shown as "********10".
                    mContact.setText(CommonFunctions.guestActivated ? "********" + users.get(pos).contact.substring(users.get(pos).contact.length() - 2) : users.get(pos).contact);
                    // Glide loads the picture after this view is returned, and an info window is
                    // drawn once as a still image, so a picture that arrives later does not appear
                    // by itself; the listener redraws the window.
                    Glide.with(MapsActivity.this).load(CommonFunctions.thumb_url + users.get(pos).thumb)
                            .asBitmap().placeholder(R.drawable.header_bc).centerCrop().listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Re-showing loads the picture again, now from the memory cache.
                            if (!isFromMemoryCache && marker != null && marker.isInfoWindowShown()) {
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            return false;
                        }
                    }).into(imv);
                    return v;
                }
            });
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Guests can view donor details but cannot call or invite.
                    if (CommonFunctions.guestActivated) {
                        Toast.makeText(MapsActivity.this, "You are not registered, Please register to perform this action", Toast.LENGTH_SHORT).show();
                    } else {
                        // The info window is closed before the dialog takes over.
                        marker.hideInfoWindow();
                        marker.getPosition();
                        final int pos = markerList.indexOf(marker.getId());
                        // Must run before the Invite button is tapped, since that button reads the
                        // status set here for this donor.
                        getInviteStatus(pos);
                        LayoutInflater li = getLayoutInflater();
                        //Inflating the Layout
                        View dialoglayout = li.inflate(R.layout.custom_alert, null);
                        final TextView tv1 = (TextView) dialoglayout.findViewById(R.id.name);
                        CircularImageView imv = (CircularImageView) dialoglayout.findViewById(R.id.icon);
                        final TextView view = (TextView) dialoglayout.findViewById(R.id.name);
                        tv1.setText("Hi " + users.get(pos).name + ". I'd like to add you as a contact");
                        Glide.with(MapsActivity.this).load(CommonFunctions.img_url + users.get(pos).image)
                                .asBitmap().placeholder(R.drawable.header_bc).centerCrop().into(imv);
                        // The layout's No and Yes buttons are relabelled Call and Invite after the
                        // dialog is shown.
                        final AlertDialog dialog = new AlertDialog.Builder(MapsActivity.this).setView(dialoglayout).create();
                        dialog.show();
                        ((TextView) dialoglayout.findViewById(R.id.No)).setText("Call");
                        ((TextView) dialoglayout.findViewById(R.id.yes)).setText("Invite");
                        dialoglayout.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // A contact of ten asterisks is shown as "DND!" and no call is
                                // offered.
                                if (users.get(pos).contact.equalsIgnoreCase("**********")) {
                                    Toast.makeText(MapsActivity.this, "DND!", Toast.LENGTH_SHORT).show();
                                } else {
                                    final String callUser = users.get(pos).contact;
                                    new AlertDialog.Builder(MapsActivity.this).setTitle("Call").setMessage("Call " + users.get(pos).name + "?").setPositiveButton("Yes", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                    callIntent.setData(Uri.parse("tel:" + callUser));
                                                    // CALL_PHONE is checked at the moment of the tap; if
                                                    // it is not granted, the permission is requested
                                                    // with code 0 and no call is placed by that tap.
                                                    if (ActivityCompat.checkSelfPermission(MapsActivity.this,
                                                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                        startActivity(callIntent);
                                                    } else {
                                                        ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                                                    }
                                                }
                                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).create().show();
                                }
                            }
                        });
                        dialoglayout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status 0 comes from a request_status of "2" or "3".
                                if (status == 0) {
                                    SharedPreferences prefs = Preferences.getSharedPreferences(MapsActivity.this);
                                    String senderid = prefs.getString(Preferences.USER_ID, "");
                                    String recevierId = users.get(pos).id;
                                    name_ = users.get(pos).name;
                                    // rUrl and name_ are fields because sendInvite and its
                                    // callbacks read them rather than taking arguments.
                                    rUrl = CommonFunctions.services_url + "sendRequest?user_id=" + senderid + "&receiver_id=" + recevierId;
                                    sendInvite();
                                    // Marking the donor "0" locally makes getInviteStatus give 1
                                    // next time, so reopening this donor shows "Request is
                                    // pending" without a new search.
                                    users.get(pos).request_status = "0";
                                } else {
                                    Toast.makeText(MapsActivity.this, "Request is pending", Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });

        // The first search runs once the map is there to take its markers.
        searchDonors();
    }

    /**
     * Sends rUrl and reports the result in a toast; on a parsed response it shows the server's
     * "message" followed by name_ in upper case.
     */
    private void sendInvite() {
        progress.show();
        new ExecuteServices().execute(rUrl, new ExecuteServices.OnServiceExecute() {
            @Override
            public void onServiceExecutedResponse(final String response) {
                // Toasts are posted with runOnUiThread so they show on the UI thread whichever
                // thread delivers the callback.
                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jb = null;
                        try {
                            jb = new JSONObject(response);
                            Toast.makeText(MapsActivity.this, jb.getString("message") + " " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that is not JSON, or has no "message" key, is reported as
                            // a failed request.
                            Toast.makeText(MapsActivity.this, "Request send failed " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Called after the runnable is posted, which may be before it has run.
                progress.dismiss();
            }

            @Override
            public void onServiceExecutedFailed() {
                progress.dismiss();
                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapsActivity.this, "Request send failed " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * Reads url, so url must be set first; each call adds markers without removing the old ones,
     * which is done by the Search click.
     */
    public void searchDonors() {
        progress.show();
        new ExecuteServices().execute(url, new ExecuteServices.OnServiceExecute() {
            @Override
            public void onServiceExecutedResponse(final String response) {
                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj1 = new JSONObject(response);
                            // users is emptied on every parsed response, so a status other than 1
                            // leaves it empty and adds no markers.
                            users.clear();
                            if (obj1.getInt("status") == 1) {
                                JSONArray array = obj1.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    // getString throws JSONException when any listed key is
                                    // missing, which ends the loop and shows "Error", keeping only
                                    // the donors parsed before it.
                                    users.add(new User(obj.getString("id"), obj.getString("contact"),
                                            obj.getString("name"), obj.getString("email"), obj.getString("dob"),
                                            obj.getString("gender"), obj.getString("blood_group"), obj.getString("latitude"),
                                            obj.getString("longitude"), obj.getString("image"), obj.getString("thumb"), obj.getString("last_donation"),
                                            obj.getString("donation_count"), obj.getString("distance"), obj.getString("request_status"),obj.getString("last_login")));
                                    // The anonymous Runnable needs an effectively final copy of
                                    // the loop index.
                                    final int finalI = i;
                                    // This already runs on the UI thread, where runOnUiThread runs
                                    // its Runnable at once, so each marker is added before the
                                    // next donor is parsed and markerList index i stays matched to
                                    // users index i.
                                    MapsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            double lati = Double.parseDouble(users.get(finalI).latitude);
                                            double longi = Double.parseDouble(users.get(finalI).longitude);
                                            pos1=new LatLng(lati, longi);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).draggable(true));
                                            markerList.add(marker.getId());
                                            // The camera moves to each marker in turn and ends on
                                            // the last donor; only when both spinners are on "ALL"
                                            // does it use the far-out zoom, otherwise zoom 10.
                                            if(user_distance.equalsIgnoreCase("All") && blood_group==8){
                                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, -7.0f));
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos1, -7.0f));
                                            }else{
                                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, 10));
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos1, 10));
                                            }

                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MapsActivity.this, "Error ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Dismisses the dialog once the response has been handed to the UI thread.
                progress.dismiss();
            }

            @Override
            public void onServiceExecutedFailed() {
                // On a failed call no users are changed and the existing markers stay.
                progress.dismiss();
                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapsActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * uid is an index into users, not a user id; request_status "2" or "3" gives 0, "0" gives 1,
     * and "4" or any other value gives 2, and the Invite button only tells 0 apart from the rest.
     */
    void getInviteStatus(int uid) {
        if (users.get(uid).request_status.equalsIgnoreCase("2") ||
                users.get(uid).request_status.equalsIgnoreCase("3")) {
            status = 0;
        } else if (users.get(uid).request_status.equalsIgnoreCase("0")) {
            status = 1;
        } else if (users.get(uid).request_status.equalsIgnoreCase("4")) {
            status =2;
        } else {
            status = 2;
        }
    }
}
