/*
 * Searches for users by blood group and distance around the location held in HomeActivity, and
 * lists them with actions to call, invite or open their profile. When the activity is created the
 * fragment sets up the list and runs a search with default values; performSearch runs it again
 * with the values it is given. getSearchData sends the request with OkHttp, and its callback posts
 * a clear and then one add per parsed user to the UI thread, so the adapter only sees changes
 * there. The adapter binds each User from the shared dataUser list. A confirmed invite sets that
 * row's status to "4", which hides its Invite button on the next bind.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.UserProfileActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.models.User;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.DividerItemDecoration;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.welvavik.bloodgroupfinder.views.CircularImageView;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the search list. It implements View.OnClickListener, but its own onClick has no body, so
 * every row action is handled in the ViewHolder.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {
    View v;
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapterRecycler;
    RecyclerView.LayoutManager mlLayoutManager;
    /**
     * This one list backs the adapter. getItemCount, every bind and every click read it by
     * position, and it is only changed inside runOnUiThread blocks.
     */
    public ArrayList<User> dataUser=new ArrayList<>();
    /**
     * pd covers a running search and progress covers a running invite request. They are separate,
     * so one action's dismiss does not close the other's dialog.
     */
    ProgressDialog pd,progress;
    String userId;
    /**
     * These are read only by the first search in onActivityCreated, which gives for example
     * blood_group=0&distance=20. Later searches pass their values through performSearch.
     */
    public String bloodGroup="0",uDistance="20";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // Keeps the inflated root in v, because onActivityCreated finds the RecyclerView through it.
      return v=inflater.inflate(R.layout.search_fragment,container,false);
     }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both dialogs need the host activity, which is why they are built here and not in a field
        // initializer.
        pd = new ProgressDialog(getActivity());
        progress=new ProgressDialog(getActivity());
        progress.setMessage("Wait...");
        progress.setCanceledOnTouchOutside(false);
        pd.setMessage("Searching...");
        pd.setCanceledOnTouchOutside(false);

        // Returning true turns on predictive item animations, which apply to the
        // notifyItemInserted calls made as each result arrives.
        mlLayoutManager = new LinearLayoutManager(getActivity()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        mRecyclerView =(RecyclerView)v.findViewById(R.id.my_recycler_view);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Fixed size tells RecyclerView that changes to the content do not resize the view itself,
        // so inserts don't trigger a full layout pass of the parent.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mlLayoutManager);
        // The adapter must be attached before the first search, because the callback notifies it
        // for every user it adds.
        mAdapterRecycler=new AdapterSearchRecyclerGrid();
        mRecyclerView.setAdapter(mAdapterRecycler);

        // If no user id is stored, the default is null, and string concatenation then puts the
        // text "null" into the URL.
        userId= Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID,null);
        // HomeActivity.latitude and longitude are read at this moment, so the search uses whatever
        // location those static fields hold when the activity is created.
        String url= CommonFunctions.services_url+"search?&blood_group="+bloodGroup+"&distance="+uDistance+"&user_id="+userId+"&lat="+HomeActivity.latitude+"&lng="+HomeActivity.longitude;
        try {
            getSearchData(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the searching dialog and queues the request asynchronously. The result comes back on
     * OkHttp's callback thread, not the UI thread, which is why every view or list change below is
     * wrapped in runOnUiThread.
     */
    void getSearchData(String url) throws IOException {
        pd.show();
        Request request = new Request.Builder()
                .url(url)
                .build();

        Controller.httpClient.newCall(request).enqueue(new Callback() {

            @Override

            public void onFailure(Call call, IOException throwable) {
                // UI work is posted only while the fragment is still attached, because
                // getActivity() returns null after it detaches.
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                    }
                });

            }

            @Override

            public void onResponse(Call call, final Response response) throws IOException {
                // Reads the whole body into one string before parsing, since JSONObject needs the
                // complete text.
                final String res= response.body().string();
                pd.dismiss();
                try {
                    final JSONObject root =new JSONObject(res);
                    // The list is cleared before the status is checked. A response whose status is
                    // not 1 leaves the list empty after the refresh. The list changes only on the
                    // UI thread, which reads it.
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dataUser.clear();
                                try {
                                    Toast.makeText(getActivity(),root.getString("message"),Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mAdapterRecycler.notifyDataSetChanged();
                                mRecyclerView.smoothScrollToPosition(0);

                            }
                        });

                    // Only status 1 leads to parsing users. A missing status or data field throws
                    // JSONException, which the catch below absorbs, so the list stays as cleared.
                    if(root.getInt("status")==1) {
                        JSONArray array=root.getJSONArray("data");
                        for(int i=0;i<array.length();i++){
                            // Every field is read with getString, so a missing key throws. The
                            // loop then stops, and users parsed before that point are still shown.
                            JSONObject obj=array.getJSONObject(i);
                            final User user = new User(
                                    obj.getString("id"),
                                    obj.getString("contact"),
                                    obj.getString("name"),
                                    obj.getString("email"),
                                    obj.getString("dob"),
                                    obj.getString("gender"),
                                    obj.getString("blood_group"),
                                    obj.getString("latitude"),
                                    obj.getString("longitude"),
                                    obj.getString("image"),
                                    obj.getString("thumb"),
                                    obj.getString("last_donation"),
                                    obj.getString("donation_count"),
                                    obj.getString("distance"),
                                    obj.getString("request_status"),
                                    obj.getString("last_login")
                            );

                            // Each user is posted as its own runnable after the clear runnable.
                            // Runnables posted to the UI thread run in the order they were posted,
                            // so the adds always land after the clear.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dataUser.add(user);
                                        // Notifying one inserted item at the new last index lets
                                        // each row animate in as it arrives, without rebinding the
                                        // rows already shown.
                                        mAdapterRecycler.notifyItemInserted(dataUser.size() - 1);
                                    }
                                });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @Override
    public void onClick(View v) {


    }
    /**
     * Runs a new search with the given blood group and distance in place of the defaults, and
     * builds the same URL as onActivityCreated. The fragment must be attached, since getActivity()
     * is used for the preferences.
     */
    public void performSearch(String bGroup,String dis_){
        userId= Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID,null);
        String url= CommonFunctions.services_url+"search?&blood_group="+bGroup+"&distance="+dis_+"&user_id="+userId+"&lat="+HomeActivity.latitude+"&lng="+HomeActivity.longitude;
        try {
            getSearchData(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds dataUser rows to search_item_grid. All state is read from the outer fragment's list
     * and dialogs.
     */
    public class AdapterSearchRecyclerGrid extends RecyclerView.Adapter<AdapterSearchRecyclerGrid.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView name,dis_,invite,bgroup;
            ImageView avatar,call;
            public ViewHolder(View itemView) {
                super(itemView);
                name=(TextView) itemView.findViewById(R.id.title);
                dis_=(TextView) itemView.findViewById(R.id._dis);
                invite=(TextView) itemView.findViewById(R.id.invite);
                bgroup=(TextView) itemView.findViewById(R.id.b_gr);
                avatar = (ImageView) itemView.findViewById(R.id.profile_image);
                call = (ImageView) itemView.findViewById(R.id.call_);
                // The same holder listens to the whole row, the call icon and the invite label,
                // and onClick tells them apart by view id.
                call.setOnClickListener(this);
                itemView.findViewById(R.id.root).setOnClickListener(this);
                invite.setOnClickListener(this);
                // Guest mode hides calling and inviting from the moment the holder is created.
                // Bind hides invite again for guests, and the click handlers also check for
                // guests.
                if(CommonFunctions.guestActivated)
                {
                    invite.setVisibility(View.GONE);
                    call.setVisibility(View.GONE);
                }
            }
            @Override
            public void onClick(View v) {
                if(v.getId()==R.id.root){
                    Intent intent=new Intent(getActivity(), UserProfileActivity.class);
                    // getAdapterPosition picks the user shown in this row at the time of the tap,
                    // not the one it was first bound to.
                    intent.putExtra("user",dataUser.get(getAdapterPosition()));
                    startActivity(intent);
                }else if(v.getId()==R.id.call_) {
                    final User user=dataUser.get(getAdapterPosition());
                    // Copied into a final local so that the dialog's button listener can use it
                    // after this method returns.
                    final String callUser=user.contact;
                    // A contact made only of asterisks marks a hidden number. It shows DND instead
                    // of dialing, which matches the distinct icon set in bind.
                    if (user.contact.equalsIgnoreCase("**********")) {
                        Toast.makeText(getActivity(), "DND!", Toast.LENGTH_SHORT).show();
                    } else if(CommonFunctions.guestActivated){
                        Toast.makeText(getActivity(), "You are not registered, Please register to call this user", Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Call")
                                .setMessage("Call " + user.name + "?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_CALL dials right away rather than opening the
                                        // dialer, which is why the permission check below is
                                        // needed.
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse("tel:" + callUser));
                                        // The call starts only if CALL_PHONE is already granted.
                                        // Otherwise pressing Yes asks for it.
                                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                                            getActivity().startActivity(callIntent);
                                        else
                                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);

                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    }
                }else if(v.getId()==R.id.invite){
                    // Only a label reading "Invite" sends a request, which bind sets for status 2
                    // or 3. A "Pending" label does nothing when tapped.
                    if(((TextView)v).getText().toString().equalsIgnoreCase("Invite"))
                        sendRequest(dataUser.get(getAdapterPosition()),getAdapterPosition());
                }
            }

        }
        /**
         * Guests only get a message. Other users get a custom dialog that shows the target's name
         * and picture. Yes builds the request URL and hands it to sendInvite with the row
         * position, and No only closes the dialog.
         */
        void sendRequest(final User user,final int pos){
            if(CommonFunctions.guestActivated)
            {
                Toast.makeText(getActivity(),"You are not registered, Please register to invite this user",Toast.LENGTH_LONG).show();
            }else {
                Integer.parseInt(user.request_status);
                View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
                TextView tv1 = (TextView) dialoglayout.findViewById(R.id.name);
                CircularImageView imv = (CircularImageView) dialoglayout.findViewById(R.id.icon);
                TextView v = (TextView) dialoglayout.findViewById(R.id.name);
                tv1.setText("Hi " + user.name + ". I'd like to add you as a contact");
                // The picture URL is img_url plus the user's image field, with a placeholder
                // drawable shown until it loads.
                Glide.with(getActivity()).load(CommonFunctions.img_url + user.image).asBitmap().placeholder(R.drawable.header_bc).
                        centerCrop().into(imv);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialoglayout).create();

                // The Yes and No listeners are found in the same inflated layout and are set after
                // show. They close over dialog, so each one can dismiss it.
                dialog.show();
                dialoglayout.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialoglayout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sender is the stored user id. The receiver is the id of the row's
                        // user, and both are passed as query parameters.
                        String senderid = Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID, null);
                        String recevierId = user.id;
                        String name = user.name;
                        String rUrl = CommonFunctions.services_url + "sendRequest?user_id=" + senderid + "&receiver_id=" + recevierId;

                        sendInvite(rUrl, user, pos);
                        dialog.dismiss();
                    }
                });
            }
        }

        /**
         * Shows the wait dialog and runs the request through ExecuteServices. Any response that
         * parses as JSON counts as sent: its message is shown with the user's name in upper case,
         * the row at pos gets status "4", and only that row is rebound, which hides its Invite
         * button. A reply that is not JSON, or a failure, shows a "Request send failed" message
         * instead.
         */
        private void sendInvite(String url,final User user,final int pos){
            progress.show();
            new ExecuteServices().execute(url, new ExecuteServices.OnServiceExecute() {
                @Override
                public void onServiceExecutedResponse(final String response) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jb = new JSONObject(response);
                                    Toast.makeText(getActivity(), jb.getString("message") + " " + user.name.toUpperCase(), Toast.LENGTH_SHORT).show();
                                    dataUser.get(pos).request_status = "4";
                                    // notifyItemChanged rebinds just this position, so the new
                                    // status shows up without reloading the list.
                                    mAdapterRecycler.notifyItemChanged(pos);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Request send failed " + user.name.toUpperCase(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    progress.dismiss();
                }

                @Override
                public void onServiceExecutedFailed() {
                    progress.dismiss();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Request send failed " + user.name.toUpperCase(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout comes from the parent's context. The holder that wraps it looks up
            // its child views once, at creation.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_grid, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.name.setText(dataUser.get(position).name);
            // Distance is shown as the server's text with " km away" added, for example "3.2 km
            // away".
            holder.dis_.setText(dataUser.get(position).distance+" km away");

            // The image request is bound to the fragment's lifecycle, so loads stop when the
            // fragment stops.
            Glide.with(SearchFragment.this).load(CommonFunctions.img_url+dataUser.get(position).image).asBitmap().placeholder(R.drawable.tst_profle)
                    .centerCrop().into(holder.avatar);
            // blood_group must parse to an int that is a valid index into
            // CommonFunctions.bloodGroupsWithAll. Otherwise binding throws.
            int i=Integer.parseInt(dataUser.get(position).blood_group);
            holder.bgroup.setText(CommonFunctions.bloodGroupsWithAll[i]);
            // Checked on every bind, because holders are reused and the icon has to be reset in
            // both cases.
            if(dataUser.get(position).contact.equalsIgnoreCase("**********"))
                holder.call.setImageResource(R.drawable.adam);
            else
                holder.call.setImageResource(R.drawable.call);
            // Status mapping: "2" or "3" shows Invite, "0" shows Pending, and "4" or any other
            // value hides the button. Guests never see it.
            holder.invite.setVisibility(CommonFunctions.guestActivated ? View.GONE : View.VISIBLE);
            if (dataUser.get(position).request_status.equalsIgnoreCase("2") || dataUser.get(position).request_status.equalsIgnoreCase("3")) {
                holder.invite.setText("Invite");
                holder.invite.setTextColor(Color.WHITE);
                holder.invite.setBackgroundResource(R.drawable.b1shape);
            } else if(dataUser.get(position).request_status.equalsIgnoreCase("0")) {
                holder.invite.setText("Pending");
                holder.invite.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                holder.invite.setBackgroundResource(0);
            } else if(dataUser.get(position).request_status.equalsIgnoreCase("4")) {
                holder.invite.setVisibility(View.GONE);
            }
            else
                holder.invite.setVisibility(View.GONE);

        }
        @Override
        public int getItemViewType(int position) {
            // Each position returns its own view type, so RecyclerView only reuses a holder for
            // the same position. After a new search that position can hold another user.
            return position;
        }
        @Override
        public int getItemCount() {
            // The count always matches the shared list, so each notify call above must follow the
            // list change it reports.
            return dataUser.size();
        }

    }
}
