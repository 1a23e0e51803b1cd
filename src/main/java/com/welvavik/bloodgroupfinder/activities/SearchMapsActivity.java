/*
 * Shows one map marker for each user passed in the launching intent under "list", and lets the
 * viewer inspect, call or invite each one. onCreate copies the list and asks for the map
 * asynchronously. onMapReady adds the markers and records each marker id in markerList at the same
 * index as its user in users, so the info-window adapter and the click listener can map a marker
 * back to its user with indexOf. A click loads that user's request status into the shared status
 * field through getInviteStatus. The Invite button then fills rUrl and name_ before sendInvite
 * posts the request and shows the reply.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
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
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchMapsActivity extends FragmentActivity implements OnMapReadyCallback{

    private GoogleMap mMap;
    /**
     * Position of the marker added last; the camera ends the loop centred on it.
     */
    LatLng pos1;
    ProgressDialog progress;
    /**
     * Parallel to users: the id at index i belongs to the marker for users.get(i). It is rebuilt
     * on every onMapReady call.
     */
    public static ArrayList<String> markerList;

    /**
     * Filled from the intent; its order sets the marker order and the indexes used by every marker
     * lookup.
     */
    ArrayList<User> users = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        // Shown by sendInvite while a request is in flight; touches outside the dialog do not
        // close it.
        progress = new ProgressDialog(this);
        progress.setMessage("Wait...");
        progress.setCanceledOnTouchOutside(false);

        // The "list" extra must hold a serializable ArrayList of User; addAll throws
        // NullPointerException if the extra is absent.
        users.addAll((ArrayList<User>) getIntent().getSerializableExtra("list"));
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Markers can only appear after onMapReady runs, some time after onCreate returns.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is enabled only if either location permission was already granted;
        // nothing here requests it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
            markerList = new ArrayList<>();
            for(int i=0;i<users.size();i++)
            {
                // Coordinates arrive as strings, e.g. "12.97" parses to 12.97; a non-numeric value
                // throws NumberFormatException and stops adding markers.
                double lati = Double.parseDouble(users.get(i).latitude);
                double longi = Double.parseDouble(users.get(i).longitude);
                pos1 = new LatLng(lati, longi);
                marker = googleMap.addMarker(new MarkerOptions().title(users.get(i).name)
                        .position(pos1).draggable(true));

                // Added at index i, so indexOf on this id later returns i, the user's index.
                markerList.add(marker.getId());
                // The camera jumps to each marker at zoom 10 in turn, so the final view is the
                // last user's; with an empty list the camera stays where it was.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, 10));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos1, 10));
            }
            // getInfoWindow returns null, so the map keeps its default frame and takes the inner
            // view from getInfoContents.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    // A new view is inflated each time a window opens; the map draws it as a still
                    // image, so it only changes when the window is shown again.
                    View v = getLayoutInflater().inflate(R.layout.profile_info_window, null);
                    LatLng pos = marker.getPosition();
                    TextView name_u = (TextView) v.findViewById(R.id.nameUser);
                    TextView mContact = (TextView) v.findViewById(R.id.mCont);
                    TextView lastSeenText = (TextView) v.findViewById(R.id.lastSeenText);
                    imv = (ImageView)v.findViewById(R.id.addedImg);
                    View invite = v.findViewById(R.id.invite);
                    invite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // The marker's position in markerList equals its user's index in users; a
                    // marker not in the list gives -1 and get throws.
                    int pt = markerList.indexOf(marker.getId());
                    lastSeenText.setText("Last Seen : " + users.get(pt).last_login);
                    name_u.setText(users.get(pt).name);
                    // Guest mode shows eight asterisks plus the last two characters, e.g.
                    // "9876543210" becomes "********10"; substring needs at least two characters.
                    mContact.setText(CommonFunctions.guestActivated?"********"+users.get(pt).contact.substring(users.get(pt).contact.length()-2):users.get(pt).contact);
                    Glide.with(SearchMapsActivity.this).load(CommonFunctions.thumb_url+users.get(pt).thumb).asBitmap().placeholder(R.drawable.header_bc).centerCrop().listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide, so the placeholder
                            // stays.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Re-showing loads the picture again, now from the memory cache.
                            if (!isFromMemoryCache && marker != null
                                    && marker.isInfoWindowShown()) {
                                // Hiding and re-showing makes the map redraw the window with the
                                // loaded bitmap; the isFromMemoryCache check stops that redraw's
                                // own load from triggering another one.
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            // False lets Glide still put the bitmap into imv.
                            return false;
                        }
                    }).into(imv);
                    return v;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }
            });
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();
                    // Guests get only a toast; no dialog and no status lookup.
                    if(CommonFunctions.guestActivated)
                    {
                        Toast.makeText(SearchMapsActivity.this,"You are not registered, Please register to perform this action",
                                Toast.LENGTH_SHORT).show();
                    }else {
                        Projection projection = googleMap.getProjection();
                        projection.toScreenLocation(marker.getPosition());
                        final int pos = markerList.indexOf(marker.getId());
                        // Must run before the dialog's buttons can be pressed, because Invite
                        // reads the status it sets.
                        getInviteStatus(pos);
                        View dialoglayout = getLayoutInflater().inflate(R.layout.custom_alert, null);
                        TextView tv1 = (TextView) dialoglayout.findViewById(R.id.name);
                        // This local view is distinct from the imv field.
                        CircularImageView imv = (CircularImageView) dialoglayout.findViewById(R.id.icon);
                        TextView view = (TextView) dialoglayout.findViewById(R.id.name);
                        tv1.setText("Hi " + users.get(pos).name + ". I'd like to add you as a contact");
                        Glide.with(SearchMapsActivity.this).load(CommonFunctions.img_url + users.get(pos).image).asBitmap().placeholder(R.drawable.header_bc).centerCrop().into(imv);
                        final AlertDialog dialog = new AlertDialog.Builder(SearchMapsActivity.this).setView(dialoglayout).create();
                        dialog.show();
                        TextView no = (TextView) dialoglayout.findViewById(R.id.No);
                        TextView yes = (TextView) dialoglayout.findViewById(R.id.yes);
                        // The layout's No and yes views are relabelled, so No places a call and
                        // yes sends an invite.
                        no.setText("Call");
                        yes.setText("Invite");
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // A contact of exactly ten asterisks counts as withheld: the user
                                // sees a "DND!" toast and no call is offered.
                                if(users.get(pos).contact.equalsIgnoreCase("**********"))
                                {
                                    Toast.makeText(SearchMapsActivity.this,"DND!",Toast.LENGTH_SHORT).show();
                                }else {
                                    // Copied into a final local so the nested dialog listener can
                                    // use it.
                                    final String callUser = users.get(pos).contact;
                                    AlertDialog dialog = new AlertDialog.Builder(SearchMapsActivity.this)
                                            .setTitle("Call")
                                            .setMessage("Call " + users.get(pos).name + "?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                    callIntent.setData(Uri.parse("tel:" + callUser));
                                                    // CALL_PHONE is checked when Yes is tapped; if it is
                                                    // missing, the permission is requested with code 0
                                                    // and this tap places no call.
                                                    if (ActivityCompat.checkSelfPermission(SearchMapsActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                        startActivity(callIntent);
                                                    } else {
                                                        ActivityCompat.requestPermissions(SearchMapsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                                                    }
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .create();
                                    dialog.show();
                                }
                            }
                        });
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status 0 (request status "2" or "3") allows an invite; 1 and 2
                                // both show "Request is pending".
                                if (status == 0) {
                                    String senderid = Preferences.getSharedPreferences(SearchMapsActivity.this).getString(Preferences.USER_ID, "");
                                    String recevierId = users.get(pos).id;
                                    name_ = users.get(pos).name;
                                    // Gives e.g. services_url +
                                    // "sendRequest?&user_id=5&receiver_id=9"; the sender id comes
                                    // from stored preferences and is empty if none is stored.
                                    rUrl = CommonFunctions.services_url + "sendRequest?" + "&user_id=" + senderid + "&receiver_id=" + recevierId;
                                    // sendInvite reads rUrl and name_, so both must be set before
                                    // this call.
                                    sendInvite();
                                    // Marking the request pending locally makes the next click map
                                    // to status 1 without asking the server again.
                                    users.get(pos).request_status = "0";
                                } else {
                                    Toast.makeText(SearchMapsActivity.this, "Request is pending", Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });

    }
    /**
     * Written by getInviteStatus and read by the Invite button.
     */
    int status = 0;

    /**
     * Shows the progress dialog, then runs ExecuteServices on rUrl; both callbacks close the
     * dialog and post their toasts through runOnUiThread.
     */
    private void sendInvite() {

        progress.show();
        new ExecuteServices().execute(rUrl, new ExecuteServices.OnServiceExecute() {
            @Override
            public void onServiceExecutedResponse(final String response) {
                SearchMapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jb = new JSONObject(response);
                            // The server's "message" is followed by the upper-cased name, e.g.
                            // "Request sent" and "ravi" give "Request sent RAVI".
                            Toast.makeText(SearchMapsActivity.this, jb.getString("message") + " " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // A reply that is not JSON, or has no "message", reads as a failed
                            // send.
                            Toast.makeText(SearchMapsActivity.this, "Request send failed " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                progress.dismiss();
            }

            @Override
            public void onServiceExecutedFailed() {
                progress.dismiss();
                SearchMapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchMapsActivity.this, "Request send failed " + name_.toUpperCase(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Reassigned to the image view of each new info window.
     */
    ImageView imv;
    /**
     * Holds the marker added last in onMapReady.
     */
    Marker marker;


    /**
     * Maps request_status to status: "2" or "3" give 0, "0" gives 1, and any other value, "4"
     * included, gives 2; matching ignores case.
     */
    void getInviteStatus(int uid) {
        if (users.get(uid).request_status.equalsIgnoreCase("2") || users.get(uid).request_status.equalsIgnoreCase("3")) {
            status = 0;
        } else if (users.get(uid).request_status.equalsIgnoreCase("0")) {
            status = 1;
        } else if (users.get(uid).request_status.equalsIgnoreCase("4")) {
            status = 2;
        } else {
            status = 2;
        }
    }
    /**
     * Set by the Invite button just before sendInvite reads them.
     */
    String rUrl,name_;
}
