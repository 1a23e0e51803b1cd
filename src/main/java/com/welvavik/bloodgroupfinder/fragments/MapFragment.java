/*
 * Shows where one user is on a map inside a frameless dialog. onCreate requests the location for
 * the id in the "num" argument through ExecuteServices. On success it stores lat and longi and
 * asks the fragment with id maap for its map, with this class as the callback, and onMapReady then
 * places a marker titled with the "name" argument and zooms in. If both coordinates are still 0.0,
 * no location was found and only a toast is shown. GetLocationDisplay performs the same request
 * with HttpURLConnection behind a progress dialog and feeds the same map path, and onDestroyView
 * removes the map fragment again.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends DialogFragment implements OnMapReadyCallback {
    private GoogleMap mMap;
    ProgressDialog pb;
    int uid;
    /**
     * Written by the response handlers and read by onMapReady. The pair 0.0, 0.0 doubles as the
     * "no location" value, so a real location at exactly that point would be reported as a
     * failure.
     */
    Double lat = 0.0, longi = 0.0;
    Marker myMarker;
    String Name;

    public static MapFragment newInstance(int num, String name) {
        MapFragment f = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("name", name);
        f.setArguments(args);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments().getInt("num");
        Name = getArguments().getString("name");
        // Built here, but shown and dismissed only by GetLocationDisplay.
        pb = new ProgressDialog(getActivity());
        pb.setMessage("Wait...");
        pb.setCancelable(false);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBarD);
        // For example, uid 42 gives services_url followed by "getLocation?id=42".
        final String URL_FEED = CommonFunctions.services_url + "getLocation?id=" + uid;
        new ExecuteServices().execute(URL_FEED
                , new ExecuteServices.OnServiceExecute() {
                    @Override
                    public void onServiceExecutedResponse(String response) {
                        try {
                            JSONObject responseobject = new JSONObject(response);
                            String status = responseobject.getString("status");
                            // The message value is not kept, but getString throws JSONException
                            // when it is missing, and that skips reading the coordinates.
                            responseobject.getString("message");
                            // Only a status of "1" reads coordinates, taken from the first entry
                            // of the data array. Any other status leaves lat and longi at their
                            // current values, which are 0.0 on first load, so the failure toast
                            // appears.
                            if (status.equalsIgnoreCase("1")) {
                                lat = responseobject.getJSONArray("data").getJSONObject(0).getDouble("lat");
                                longi = responseobject.getJSONArray("data").getJSONObject(0).getDouble("long");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The fragment may be detached when the reply arrives, so getActivity() is
                        // checked before the toast or map request is posted to the UI thread.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lat == 0.0 && longi == 0.0)
                                        Toast.makeText(getContext(), "Failed to get Location", Toast.LENGTH_SHORT).show();
                                    else {
                                        // The map fragment is looked up in the activity's fragment
                                        // manager, not in this dialog's child manager.
                                        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.maap);
                                        mapFragment.getMapAsync(MapFragment.this);
                                    }
                                }
                            });
                    }

                    @Override
                    public void onServiceExecutedFailed() {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "Error! check connection!", Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                });
    }

    int selection1 = 0, selection2 = 0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the maap fragment through the activity's manager so that it does not stay behind
        // once this dialog's view is gone.
        Fragment fragment = (getFragmentManager().findFragmentById(R.id.maap));
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        // The view also goes when the activity is recreated, after its state was saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_maps, container, false);


        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng location = new LatLng(lat, longi);
        // The marker takes the name passed to newInstance as its title and can be dragged.
        myMarker = googleMap.addMarker(new MarkerOptions().position(location).title(Name).draggable(true));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        // moveCamera centres the map at once, and the zoom to level 18 is then animated.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(18.0f));
    }

    /**
     * Run with execute(url): onPreExecute shows the progress dialog, doInBackground fetches the
     * body on a worker thread, and onPostExecute parses it on the UI thread.
     */
    public class GetLocationDisplay extends AsyncTask<String, String, String> {
        private BufferedReader br;
        private String data;
        OutputStream out;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.show();


        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                System.out.println("tttttmm " + urls[0]);
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();

                // No output: with it the connection would send a POST.
                urlConnection.setDoOutput(false);
                // The read timeout is 10 seconds and the connect timeout 15 seconds, both given in
                // milliseconds.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // getInputStream throws for an error status such as 404, so that case lands in the
                // catch. data then keeps its earlier value, which is null on first use.
                InputStream in = urlConnection.getInputStream();

                // The server has returned the response here
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(in));

                    String l = "";

                    StringBuffer sb = new StringBuffer("");
                    // readLine drops line breaks, so the body is joined into one line; JSON
                    // parsing does not depend on them.
                    while ((l = br.readLine()) != null) {
                        sb.append(l);

                    }
                    br.close();
                    data = sb.toString();

                } else {
                    data = null;
                }
                urlConnection.disconnect();

            } catch (Exception e) {

            }
            // Null means a non-200 reply or an exception thrown before data was set.
            return data;


        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pb != null)
                pb.dismiss();

            // A null body produces a toast and leaves the dialog open.
            if (result == null) {
                Toast.makeText(getActivity(),
                        "This is embarrassing for us" + "\n\n" + "Please try again",
                        Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject responseobject = new JSONObject(result);
                    String status = responseobject.getString("status");
                    responseobject.getString("message");
                    // Status "1" stores the first data entry's coordinates and requests the map,
                    // as in onCreate. Any other status shows a toast and closes the dialog, while
                    // a JSON error is only printed.
                    if (status.equalsIgnoreCase("1")) {
                        lat = responseobject.getJSONArray("data").getJSONObject(0).getDouble("lat");
                        longi = responseobject.getJSONArray("data").getJSONObject(0).getDouble("long");
                        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.maap);
                        mapFragment.getMapAsync(MapFragment.this);
                    } else {
                        Toast.makeText(getActivity(),
                                "Failed!! PLease Try Again.....",
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }
}
