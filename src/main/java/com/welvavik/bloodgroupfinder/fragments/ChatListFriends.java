/*
 * Shows the signed-in user's friends as a scrolling list, fetched from the "friends" service with
 * the user id from preferences, sorted with ExecuteServices.MsgList and swapped into the shared
 * data list on the UI thread. A broadcast receiver registered in setData reloads the list and
 * clears notification 1 whenever a message-display broadcast arrives, and onResume reloads when
 * the static refreshChanges flag is set. Tapping a row opens ChatActivity, a long press deletes
 * the friend through DeleteDisplay, and tapping an avatar runs a zoom animation into the fImage
 * view, which backPut arms to reverse. resetValues keeps a per-friend change count in
 * lastMessages. onCreateView must run before setData, which needs mRecyclerView, and setData must
 * run before loadFriends, whose callbacks notify mAdapterRecycler.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.GCMIntentService;
import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.ChatActivity;
import com.welvavik.bloodgroupfinder.models.FriendListObj;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.bumptech.glide.Glide;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFriends extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Read and reset only in onResume: when true, the next resume reloads the friend list once.
     * Being static, the flag is shared by every instance of this fragment.
     */
    public static boolean refreshChanges = false;
    private String mParam1, mParam2, url;
    ArrayList<String> aContact;
    ArrayList<String> aId;
    ArrayList<String> aImage;
    ArrayList<String> aLastLogin;
    ArrayList<String> aLastMessage;
    ArrayList<String> aName;
    ArrayList<String> aThumb;
    /**
     * Created in setData; the loadFriends runnables and DeleteDisplay call notifyDataSetChanged on
     * it, so setData has to run before either of them.
     */
    RecyclerView.Adapter mAdapterRecycler;
    /**
     * Backing list for the adapter; its indexes are the adapter positions that click handlers,
     * selPos and zoomImageFromThumb use to look up a friend.
     */
    ArrayList<FriendListObj> data = new ArrayList<>();
    View root;
    ProgressDialog pb;
    /**
     * Keyed by friend id; each entry is rebuilt on every resetValues pass and carries a change
     * count across reloads.
     */
    HashMap<String, LastMessage> lastMessages = new HashMap<>();
    /**
     * Row index captured when a delete is confirmed; DeleteDisplay removes exactly this index from
     * data on success.
     */
    int selPos = 0;
    public ImageView expandedImageView;
    public ImageView thumbView;
    /**
     * The zoom or un-zoom animation in flight, if any; each new animation cancels it first, and
     * listeners set it back to null on end or cancel.
     */
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;
    /**
     * startScale, startBounds and finalBounds are written by zoomImageFromThumb and read by
     * backPut to animate the image back to where it came from.
     */
    float startScale;
    Rect startBounds = new Rect();
    Rect finalBounds = new Rect();
    /**
     * Orders friends by String.compareTo on name, which is case-sensitive, so uppercase initials
     * sort before lowercase ones; a null name throws.
     */
    public static Comparator<FriendListObj> nameOrderComparator = new Comparator<FriendListObj>() {
        @Override
        public int compare(FriendListObj d1, FriendListObj d2) {
            return d1.name.compareTo(d2.name);
        }
    };
    /**
     * Reacts to every Config.DISPLAY_MESSAGE_ACTION broadcast while registered: it clears the chat
     * notification shortly afterwards and reloads the friend list at once.
     */
    final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Handler is bound to the thread running onReceive, and the runnable fires 100 ms
            // later; getActivity is rechecked because the fragment may detach within that delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        GCMIntentService.notificationCountM = 1;
                        notificationManager.cancel(1);
                    }
                }
            }, 100);
            // Any exception from building the URL or starting the reload, such as a detached
            // fragment with no activity, is printed and otherwise ignored.
            try {
                String userId = Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID, "");
                url = CommonFunctions.services_url + "friends?id=" + userId;
                loadFriends();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Packs the two strings into the arguments bundle so they survive re-creation of the fragment;
     * onCreate reads them back only when arguments exist.
     */
    public static ChatListFriends newInstance(String param1, String param2) {
        ChatListFriends fragment = new ChatListFriends();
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
        // One non-cancelable dialog per fragment, shown by DeleteDisplay.onPreExecute and
        // dismissed in its onPostExecute, so the user cannot act while a delete is pending.
        pb = new ProgressDialog(getActivity());
        pb.setMessage("Wait...");
        pb.setCancelable(false);
        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * fromRef holds the id of the friend whose chat was last opened; the next resetValues pass
     * forces that friend's count to zero and then clears it, and onResume clears it when no reload
     * is pending.
     */
    String sMessage, fromRef = null;

    /**
     * Does no network work: doInBackground simply hands back sMessage, and onPostExecute runs
     * resetValues only when that value is non-null.
     */
    public class RefreshList extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return sMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("result_edit", "" + result);
            if (result != null) {
                resetValues();
            }
        }
    }

    /**
     * Rebuilds the service URL from the stored user id and fetches it. Only a response whose
     * "status" is 1 replaces the list; any other status or a failed request leaves data as it was.
     */
    public void loadFriends() {
        String userId = Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID, "");
        url = CommonFunctions.services_url + "friends?id=" + userId;
        new ExecuteServices().execute(url, new ExecuteServices.OnServiceExecute() {
            @Override
            public void onServiceExecutedResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("status") == 1) {
                        // Every element must carry all seven string keys; one missing key throws
                        // JSONException, which is swallowed here after the clear has already been
                        // posted, so the list ends up empty.
                        JSONArray array = obj.getJSONArray("data");
                        if (getActivity() != null) {
                            // Both runnables go to the UI thread in the order posted, so the list
                            // is always cleared before the sorted rows are added, and data is only
                            // ever touched on that thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    data.clear();
                                    mAdapterRecycler.notifyDataSetChanged();
                                }
                            });
                        }

                        // Parsing and sorting happen in a private list so nothing the adapter
                        // reads changes until the single addAll on the UI thread.
                        final ArrayList<FriendListObj> tmp = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj1 = array.getJSONObject(i);
                            tmp.add(new FriendListObj(obj1.getString("id"), obj1.getString("contact"), obj1.getString("name"), obj1.getString("last_message"), obj1.getString("image"), obj1.getString("thumb"), obj1.getString("last_login")));
                        }
                        Collections.sort(tmp, new ExecuteServices.MsgList());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    data.addAll(tmp);
                                    mAdapterRecycler.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {

                }
                // Runs after every response that reaches this callback, whether parsing succeeded,
                // failed or the status was not 1.
                resetValues();
            }

            @Override
            public void onServiceExecutedFailed() {
                // A failed request only shows a toast; data, the adapter and lastMessages stay as
                // they were.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the message receiver, which onDestroyView unregisters, then installs a fresh
     * adapter. mRecyclerView comes from onCreateView, so this must not run before the view exists.
     */
    public void setData() {
        if (getActivity() != null) {
            getActivity().registerReceiver(mHandleMessageReceiver,
                    new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
        }
        mAdapterRecycler = new AdapterFriendsRecyclerGrid();
        mRecyclerView.setAdapter(mAdapterRecycler);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the shared notification counter, empties the cached chats and cancels
        // notification 1 before the list is shown, then calls setData before loadFriends so the
        // adapter exists when the load's callbacks notify it.
        GCMIntentService.notificationCountM = 1;
        GCMIntentService.chats.clear();
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        setData();
        loadFriends();
    }

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mlLayoutManager;
    ImageView imv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_chat_list_friends, container, false);
        // The same fImage view is later fetched again as expandedImageView and serves as the
        // target of the zoom animation.
        imv = (ImageView) root.findViewById(R.id.fImage);
        mlLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not force a re-layout of the list view itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mlLayoutManager);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Matches the registerReceiver call in setData; it runs before super so the activity is
        // still available.
        getActivity().unregisterReceiver(mHandleMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Cancels any running zoom, loads the friend's full image with fitCenter into the fImage view,
     * and animates that view from the thumbnail's on-screen rectangle to the container's. Example:
     * a 100x100 thumbnail and a 1080x1920 container give aspect 0.5625 against 1.0, so the
     * vertical branch runs with startScale 100/1080 ≈ 0.0926, startHeight ≈ 177.8 and deltaHeight
     * ≈ 38.9.
     */
    private void zoomImageFromThumb(final View thumbView, int imageResId, final int position) {
        // Load the high-resolution "zoomed-in" image.
        this.thumbView = (ImageView) thumbView;
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        expandedImageView = (ImageView) root.findViewById(R.id.fImage);
        Glide.with(this).load(CommonFunctions.img_url + data.get(position).image).asBitmap().placeholder(R.drawable.header_bc).fitCenter().into(expandedImageView);
        // Calculate the starting and ending bounds for the zoomed-in image. This step
        // involves lots of math.
        this.startBounds = new Rect();
        finalBounds = new Rect();
        final Point globalOffset = new Point();
        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbView.getGlobalVisibleRect(this.startBounds);
        root.findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted into the container's coordinate space because the x and y
        // properties being animated are measured from the container's origin.
        this.startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) this.startBounds.width() / this.startBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) this.startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - this.startBounds.width()) / 2;
            this.startBounds.left -= deltaWidth;
            this.startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) this.startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - this.startBounds.height()) / 2;
            this.startBounds.top -= deltaHeight;
            this.startBounds.bottom += deltaHeight;
        }
        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);
        // Set the pivot point for SCALE_X and SCALE_Y transformations to the top-left corner of
        // the zoomed-in view. The default is the center of the view.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);
        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        // Four animators run together: x and y move from the start to the final corner while both
        // scales grow from startScale to 1.
        set.play(ObjectAnimator.ofFloat(expandedImageView, "x", startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, "y", startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, "scaleX", startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, "scaleY", startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // Clearing mCurrentAnimator on end or cancel lets the next zoom or collapse know nothing
        // is running.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
        // Arms the collapse only after the bounds and startScale for this zoom have been computed.
        backPut();
    }

    /**
     * Captures the current startBounds and startScale in locals when armed. Each zoom assigns
     * fresh Rect objects, so a later zoom does not alter the rectangle an earlier listener
     * captured.
     */
    public void backPut() {
        // Upon clicking the zoomed-in image, it should zoom back down to the original bounds
        // and show the thumbnail instead of the expanded image.
        final Rect startBounds = this.startBounds;
        final float startScaleFinal = startScale;
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }
                // Animate the four positioning/sizing properties in parallel,
                // back to their original values.
                AnimatorSet set = new AnimatorSet();
                // ofFloat with one value animates from each property's current value, so a
                // collapse started mid-zoom still moves smoothly back to the thumbnail rectangle
                // and scale.
                set.play(ObjectAnimator.ofFloat(expandedImageView, "x", startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImageView, "y", startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImageView, "scaleX",
                                startScaleFinal))
                        .with(ObjectAnimator.ofFloat(expandedImageView, "scaleY",
                                startScaleFinal));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }

    /**
     * Reads the fragment's data list directly, so every change to data must be followed by a
     * notify call on this adapter.
     */
    public class AdapterFriendsRecyclerGrid extends RecyclerView.Adapter<AdapterFriendsRecyclerGrid.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView name, lastLogin, invite, lastMessage;
            ImageView avatar, call;

            public ViewHolder(View vv) {
                super(vv);
                name = (TextView) vv.findViewById(R.id.title);
                lastLogin = (TextView) vv.findViewById(R.id._dis);
                invite = (TextView) vv.findViewById(R.id.invite);
                lastMessage = (TextView) vv.findViewById(R.id.b_gr);
                avatar = (ImageView) vv.findViewById(R.id.profile_image);
                call = (ImageView) vv.findViewById(R.id.call_);
                // The call button is hidden on every row, though its click handler stays attached.
                call.setVisibility(View.GONE);
                call.setOnClickListener(this);
                avatar.setOnClickListener(this);
                vv.findViewById(R.id.root).setOnClickListener(this);
                vv.findViewById(R.id.root).setLongClickable(true);
                // The long press opens a confirmation dialog; the row position is read again when
                // Yes is pressed, so it reflects the row's position at that moment.
                vv.findViewById(R.id.root).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Friend")
                                .setMessage("Delete " + data.get(getAdapterPosition()).name + " from friend list?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The request names the current user and the friend's id;
                                        // selPos is stored before the task starts so onPostExecute
                                        // removes the same row.
                                        String URL_FEED = CommonFunctions.services_url + "deleteFriend?user_id=" + Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID, "") + "&receiver_id=" + data.get(getAdapterPosition()).id;
                                        selPos = getAdapterPosition();
                                        new DeleteDisplay().execute(URL_FEED, data.get(getAdapterPosition()).id);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .create()
                                .show();
                        // Returning true consumes the long press, so the row's normal click does
                        // not also open the chat.
                        return true;
                    }
                });
                invite.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Opening a chat stores the friend's id in fromRef so the next resetValues pass
                // zeroes that friend's count; id, image and name are passed to ChatActivity as
                // extras.
                if (v.getId() == R.id.root) {
                    fromRef = data.get(getAdapterPosition()).id;
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("id", data.get(getAdapterPosition()).id);
                    intent.putExtra("image", data.get(getAdapterPosition()).image);
                    intent.putExtra("name", data.get(getAdapterPosition()).name);
                    startActivity(intent);
                    notifyItemChanged(getAdapterPosition());
                } else if (v.getId() == R.id.call_) {
                    String callUser = data.get(getAdapterPosition()).contact;
                    // A contact equal to this fixed string shows a toast instead of dialing.
                    if (callUser.equalsIgnoreCase("**********")) {
                        Toast.makeText(getActivity(), "DND!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + callUser));
                        // Without CALL_PHONE permission this tap only requests it with code 0; the
                        // call is placed on a later tap once permission is granted.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            getActivity().startActivity(callIntent);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CALL_PHONE}, 0);
                        }
                    }
                } else if ((v.getId() == R.id.profile_image)) {
                    // Zooms only when the image value is non-empty and not "0"; other rows ignore
                    // avatar taps.
                    if (!TextUtils.isEmpty(data.get(getAdapterPosition()).image) && !data.get(getAdapterPosition()).image.equalsIgnoreCase("0")) {
                        zoomImageFromThumb(v, R.drawable.header_bc, getAdapterPosition());
                    }
                }
            }
        }

        @Override
        public AdapterFriendsRecyclerGrid.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                        int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_list_item_grid, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The invite label is hidden on every bind, so it never shows in this list.
            holder.invite.setVisibility(View.GONE);
            Glide.with(ChatListFriends.this).load(CommonFunctions.img_url + data.get(position).image).asBitmap().placeholder(R.drawable.header_bc).centerCrop().into(holder.avatar);
            holder.name.setText(data.get(position).name);
            holder.lastMessage.setText(data.get(position).last_message);
            holder.lastLogin.setText(data.get(position).last_login);
            // Each of these texts is hidden when empty; both fields must be non-null or isEmpty
            // throws during binding.
            holder.lastLogin.setVisibility(data.get(position).last_login.isEmpty() ? View.GONE : View.VISIBLE);
            holder.lastMessage.setVisibility(!data.get(position).last_message.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so RecyclerView never
            // reuses a holder for a different position and inflates one per distinct position.
            return position;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading so one request to refresh causes exactly one
        // reload.
        if (refreshChanges) {
            refreshChanges = false;
            String userId = Preferences.getSharedPreferences(getActivity()).getString(Preferences.USER_ID, "");
            url = CommonFunctions.services_url + "friends?id=" + userId;
            loadFriends();
        } else {
            // Without a pending refresh, any chat opened from this list no longer zeroes its
            // friend's count.
            fromRef = null;
        }
    }

    /**
     * Counts for each friend how many times last_message has changed since a baseline message.
     * Example: first seen with "hi" gives (0,"hi","hi"); a reload with "yo" has "yo" differ from
     * both msg and lastChecked, giving (1,"hi","yo"); another reload with "yo" matches lastChecked
     * and keeps the count at 1.
     */
    void resetValues() {
        for (int i = 0; i < data.size(); i++) {
            int c = 0;
            if (lastMessages.containsKey(data.get(i).id)) {
                c = lastMessages.get(data.get(i).id).count;
                String msg = lastMessages.get(data.get(i).id).msg;
                // Returning to the baseline message resets the count; a message equal to the one
                // seen last time leaves it unchanged.
                if (data.get(i).last_message.equals(lastMessages.get(data.get(i).id).msg)) {
                    c = 0;
                } else if (!data.get(i).last_message.equals(lastMessages.get(data.get(i).id).lastChecked)) {
                    c++;
                }
                // The friend whose chat was just opened is treated as caught up regardless of how
                // its message changed.
                if (fromRef != null)
                    if (fromRef.equalsIgnoreCase(data.get(i).id))
                        c = 0;
                // The baseline msg moves to the current message only when the count is zero;
                // otherwise the older baseline is kept so later changes keep counting.
                lastMessages.put(data.get(i).id, new LastMessage(c, msg = (c == 0 ? data.get(i).last_message : msg), data.get(i).last_message));
            } else {
                lastMessages.put(data.get(i).id, new LastMessage(c, data.get(i).last_message, data.get(i).last_message));
            }
        }
        // Cleared after every pass so opening a chat zeroes that friend's count only once.
        fromRef = null;
    }

    /**
     * count is the number of changes seen, msg the baseline message the count is measured from,
     * and lastChecked the last_message seen on the previous pass.
     */
    class LastMessage {
        int count = 0;
        String msg, lastChecked;

        LastMessage(int count, String msg, String lastChecked) {
            this.count = count;
            this.lastChecked = lastChecked;
            this.msg = msg;
        }
    }

    String mResults = null;

    /**
     * Calls the delete URL and returns the body text, or null when the request throws, which
     * includes a non-2xx response failing in getInputStream, or when the code is not 200. Only
     * urls[0] is read.
     */
    public class DeleteDisplay extends AsyncTask<String, String, String> {
        private BufferedReader br;
        /**
         * This field shadows the fragment's data list, which is why onPostExecute reaches it
         * through ChatListFriends.this.
         */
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
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                // Reads wait up to 10 s and connecting up to 15 s; a timeout throws, is swallowed,
                // and yields null.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                if (urlConnection.getResponseCode() == 200) {
                    br = new BufferedReader(new InputStreamReader(in));
                    StringBuffer sb = new StringBuffer("");
                    String l = "";
                    // Lines are appended without their line breaks, which is enough for a single
                    // JSON object.
                    while ((l = br.readLine()) != null) {
                        sb.append(l);
                    }
                    br.close();
                    this.data = sb.toString();
                    Log.i("response1", data);
                } else {
                    data = null;
                }
                urlConnection.disconnect();
            } catch (Exception e) {
            }
            return this.data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pb != null) {
                pb.dismiss();
            }
            Log.e("result_edit", "" + result);
            // A null result shows a failure toast and leaves the list unchanged.
            if (result == null) {
                Toast.makeText(getActivity(), "This is embarrassing for us\n\nPlease try again " + result, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject responseobject = new JSONObject(result);
                    String status = responseobject.getString("status");
                    String message = responseobject.getString("message");
                    // getString also accepts a numeric status, since 1 becomes "1"; on success the
                    // row at selPos is removed and the whole adapter is refreshed.
                    if (status.equalsIgnoreCase("1")) {
                        ChatListFriends.this.data.remove(selPos);
                        mAdapterRecycler.notifyDataSetChanged();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Failed!! PLease Try Again.....", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


}
