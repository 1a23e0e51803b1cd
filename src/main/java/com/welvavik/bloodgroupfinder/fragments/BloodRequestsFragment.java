/*
 * Lists nearby blood requests fetched from a web service and lets the user call the person behind
 * each one. On activity creation the fragment builds a request URL from the stored blood group,
 * latitude and longitude. It then shows a progress dialog and calls loadBloodRequests, whose
 * callback replaces listItems and reattaches the adapter, and a broadcast with
 * Config.DISPLAY_MESSAGE_ACTION repeats the same steps. listItems is the shared state: the inner
 * adapter reads rows from it and the call button looks up the phone number in it. onCreateView
 * must run first, because loading uses the RecyclerView it finds.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.bumptech.glide.Glide;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodRequestsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private String url;
    View root;
    /**
     * Rows currently shown. Each successful load replaces the whole list, and both the adapter and
     * the call button read it by row position.
     */
    ArrayList<BloodRequestPOJO> listItems=new ArrayList<>();
    ProgressDialog mdialog;
    RecyclerView mRecyclerView;
    /**
     * Static, so one adapter reference is shared by every instance of this fragment. Each load or
     * broadcast replaces it with a new adapter bound to the fragment that created it.
     */
    public static RecyclerView.Adapter mAdapterRecycler;
    RecyclerView.LayoutManager mlLayoutManager;

    /**
     * Reloads the list whenever a matching broadcast arrives while the receiver is registered. It
     * rebuilds url from the preferences first, so a changed blood group or location is picked up;
     * a missing preference gives an empty query value.
     */
    private final BroadcastReceiver mHandleMessageReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID,"");
            Log.d("Inside onReceive","Inside On Receive");
            url= CommonFunctions.services_url+"getBloodNotification?blood_group="+ Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_BLOOD_GROUP,"")+"&lat="+Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_LATITUDE,"")+"&lng="+Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_LONGITUDE,"");
            mAdapterRecycler = new AdapterNotificationsRecyclerGrid();
            viewProgressVisible();
            loadBloodRequests();
        }
    };

    public BloodRequestsFragment() {
    }

    /**
     * Stores the two strings as arguments, which onCreate copies into mParam1 and mParam2.
     */
    public static BloodRequestsFragment newInstance(String param1, String param2) {
        BloodRequestsFragment fragment = new BloodRequestsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is created here, before any load, because loadBloodRequests and both progress
        // helpers use it.
        mdialog = new ProgressDialog(getActivity());
        mdialog.setMessage("Please wait...");
        mdialog.setCancelable(true);
        //Register broadcast reciver
        getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
        Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID,"");
        //Dismiss notification
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any shown notification with id 3 when the list opens.
        notificationManager.cancel(3);
        //Creacte url
        url= CommonFunctions.services_url+"getBloodNotification?blood_group="+ Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_BLOOD_GROUP,"")+"&lat="+Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_LATITUDE,"")+"&lng="+Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_LONGITUDE,"");
        // url was just built from the stored preferences. For example, group B+ at lat 12.9, lng
        // 77.5 gives services_url followed by
        // getBloodNotification?blood_group=B+&lat=12.9&lng=77.5.
        mAdapterRecycler = new AdapterNotificationsRecyclerGrid();
        viewProgressVisible();
        loadBloodRequests();
    }


    /**
     * One request row: the message text, the requester's user id and name, an image path appended
     * to CommonFunctions.img_url, and the contact number used for dialing.
     */
    class BloodRequestPOJO{
        String msg;
        String usr_id;
        String name;
        String image;
        String contact;
        public BloodRequestPOJO(String msg, String Id, String name,String image,String contact){
            this.msg=msg;
            this.usr_id=Id;
            this.name=name;
            this.image=image;
            this.contact=contact;
        }
    }

    /**
     * Fetches url through ExecuteServices and handles the reply in callbacks. Only a reply whose
     * status is 1 changes the list, and its data array becomes the new rows. Any other status, or
     * a JSON error, dismisses the dialog and leaves the current rows in place; a failed request
     * shows an Error toast.
     */
    public void loadBloodRequests() {
        mdialog.show();
        new ExecuteServices().execute(url, new ExecuteServices.OnServiceExecute() {
            @Override
            public void onServiceExecutedResponse(String response) {
                try {

                    mdialog.dismiss();
                    JSONObject obj1 = new JSONObject(response);


                    // A missing status key throws JSONException, which the catch below swallows.
                    if(obj1.getInt("status")==1){
                        JSONArray array=obj1.getJSONArray("data");
                        // Replace the previous results instead of appending duplicates on reload
                        final ArrayList<BloodRequestPOJO> rows = new ArrayList<>();
                        for (int i=0;i<array.length();i++){
                            JSONObject obj=array.getJSONObject(i);
                            // Every row needs all five keys. One missing key throws, and the whole
                            // batch is dropped.
                            rows.add(new BloodRequestPOJO(obj.getString("msg"),obj.getString("user_id"),obj.getString("name"),obj.getString("image"),obj.getString("contact")));
                        }
                        // A detached fragment has no activity, so results that arrive after
                        // detaching are discarded.
                        if (getActivity()!=null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // listItems changes only here, on the UI thread, which reads
                                    // it. Setting the adapter again redraws every row from it.
                                    listItems.clear();
                                    listItems.addAll(rows);
                                    mRecyclerView.setAdapter(mAdapterRecycler);
                                }
                            });
                    }


                }catch (JSONException e){
                }
            }

            @Override
            public void onServiceExecutedFailed() {
                if (getActivity()!=null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mdialog.dismiss();
                            Toast.makeText(getActivity(),"Error",Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        });
    }

    /**
     * Second loader built on AsyncTask: doInBackground downloads and parses off the main thread,
     * and onPostExecute replaces listItems on it.
     */
    public class HttpAsyncTask extends AsyncTask<String, Void, ArrayList<BloodRequestPOJO>> {

        /**
         * Reads the whole response body with ISO-8859-1 decoding and adds a newline after each
         * line. It returns null if opening or reading fails.
         */
        public String connectionEstablished(URL getRequest){
            HttpURLConnection urlConnection = null;
            try{
                urlConnection = (HttpURLConnection) getRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                urlConnection.getResponseCode();
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = null;
                try
                {
                    // The reader's buffer holds 8 characters.
                    reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null)
                    {

                        sb.append(line + "\n");

                    }
                    is.close();
                   return sb.toString();

                }
                catch (IOException e)
                {

                }


            }catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                urlConnection.disconnect();
            }

            return null;

        }

        @Override
        protected ArrayList<BloodRequestPOJO> doInBackground(String... urls) {

            String Response;
            String result="";
            ArrayList<BloodRequestPOJO> listTemp=new ArrayList<>();

            try {

                URL url = new URL(urls[0]);
                Response = connectionEstablished(url);
                // Wraps the body in brackets and takes element 0 to get its object. A null body
                // becomes "[null]", whose first element is not an object, so parsing throws and an
                // empty list is returned.
                JSONArray jsonarray = new JSONArray("[" + Response + "]");
                JSONObject jsonobject = jsonarray.getJSONObject(0);
                result = jsonobject.getString("status");
                jsonobject.getString("message");



                // status is read as a string and compared ignoring case, so both a numeric 1 and
                // the string "1" pass.
                if (result.equalsIgnoreCase("1")){

                    System.out.println("ttt  vf sucess"+ jsonobject.getString("data"));
                    JSONArray array=jsonobject.getJSONArray("data");
                    for (int i=0;i<array.length();i++){
                        JSONObject obj=array.getJSONObject(i);
                        listTemp.add(new BloodRequestPOJO(obj.getString("msg"),obj.getString("user_id"),obj.getString("name"),obj.getString("image"),obj.getString("contact")));

                    }






                }





            }
            catch (Exception e){
                e.printStackTrace();

            }
            // Holds the rows parsed before any exception, or none.
            return listTemp;

        }

        @Override
        protected void onPostExecute(ArrayList<BloodRequestPOJO> result) {

            viewProgressGone();
            listItems.clear();
            listItems.addAll(result);
            mRecyclerView.setAdapter(mAdapterRecycler);
        }
    }

    /**
     * Unregisters the receiver registered in onActivityCreated. Any exception, such as when no
     * activity is attached, is ignored so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try{
            getActivity().unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(getActivity());
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView and its layout manager are set up here, before onActivityCreated starts
        // the first load that sets the adapter.
        root= inflater.inflate(R.layout.fragment_notification_friends, container, false);

        mlLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView=(RecyclerView)root.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mlLayoutManager);


        return root;
    }


    public void viewProgressGone() {
        mdialog.dismiss();
    }

    public void viewProgressVisible() {
        mdialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds rows of listItems. The count is read from the list each time, so it matches the rows
     * present at layout time.
     */
    public class AdapterNotificationsRecyclerGrid extends RecyclerView.Adapter<AdapterNotificationsRecyclerGrid.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView title;
            public TextView msg;
            ImageView avatar;

            public ViewHolder(View vv) {
                super(vv);

                title = (TextView)vv.findViewById(R.id.title);
                msg = (TextView)vv.findViewById(R.id.msg);
                avatar = (ImageView)vv.findViewById(R.id.profile_image);
                // Taps on the call button reach onClick below.
                vv.findViewById(R.id.call_).setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                if (v.getId()==R.id.root){

                }
                else if (v.getId()==R.id.call_){
                    // Dials the contact of the tapped row. The call starts only when CALL_PHONE is
                    // granted; otherwise the tap asks for it.
                    String callUser=listItems.get(getAdapterPosition()).contact;
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+callUser));
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        getActivity().startActivity(callIntent);
                    } else {
                        // Request code 0 identifies this request to the activity's permission
                        // result callback.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);
                    }


                }
            }
        }



        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blood_request, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Loads the image path appended to CommonFunctions.img_url as a center-cropped bitmap,
            // showing header_bc while it loads. Passing this fragment to Glide ties the load to
            // the fragment's lifecycle.
            Glide.with(BloodRequestsFragment.this).load(CommonFunctions.img_url+listItems.get(position).image).asBitmap().placeholder(R.drawable.header_bc)
                    .centerCrop().into(holder.avatar);
            // Splits on the two literal characters "/n", not on a newline. Example: "Need O+
            // urgently/n Donor" gives msg "Need O+ urgently" and title "Donor" once substring(1)
            // drops the leading space. The message must contain the separator followed by at least
            // one character.
            String []ms=listItems.get(position).msg.split("/n");
            holder.title.setText(ms[1].substring(1));
            holder.msg.setText(ms[0]);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Always the current size of listItems, so the row count follows each reload.
            return listItems.size();
        }

    }
}
