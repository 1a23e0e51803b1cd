/*
 * Shows a two-person chat loaded from a web service and lets the user send messages to the other
 * person. onCreateView sets up the list, reads the user id and the partner id, loads the history
 * and registers a broadcast receiver, which onDestroyView unregisters. A sent message is added to
 * the chats list at once and then posted to the server. When a Config.DISPLAY_MESSAGE_ACTION
 * broadcast arrives, the whole history is reloaded and notification 1 is cancelled.
 * ChatListAdapter is given this same chats list, so every change to it here needs a matching
 * notify call.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welvavik.bloodgroupfinder.GCMIntentService;
import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.ChatActivity;
import com.welvavik.bloodgroupfinder.models.Message;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

	private String url, receiver_id, userId;
	private ImageView send_btn;
	private EditText msg_edit;
	String msg;
	public static RecyclerView mRecyclerView;
	private String urlSend;
	public static ChatListAdapter mAdapterRecycler;
	public static LinearLayoutManager mlLayoutManager;
	View rootView;
	int chk = 0;
	SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
	SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
	public ArrayList<Message> chats = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.chat_screen_fragment, container,
				false);
		mlLayoutManager = new LinearLayoutManager(getActivity());
		// Stacking from the end keeps a short conversation at the bottom of the screen, next to
		// the input box.
		mlLayoutManager.setStackFromEnd(true);

		mRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(mlLayoutManager);

		msg_edit = (EditText) rootView.findViewById(R.id.msg_edit);

		mAdapterRecycler = new ChatListAdapter(getActivity(), chats);
		mRecyclerView.setAdapter(mAdapterRecycler);

		send_btn = (ImageView) rootView.findViewById(R.id.send_btn);

		userId = Preferences.getSharedPreferences(getActivity()).getString(
				Preferences.USER_ID, "");
		// The partner id comes from a static field of ChatActivity, so that field must be set
		// before this view is created.
		receiver_id = ChatActivity.currentChatId;
		// loadChat rebuilds this same URL itself, so this value is replaced straight away.
		url = CommonFunctions.services_url + "getChat?sender_id=" + encodeParam(userId)
				+ "&receiver_id=" + encodeParam(receiver_id);

		loadChat();

		send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Only an empty box is ignored; text made only of spaces is still sent.
				if (msg_edit.getText().length() > 0) {

					Date dt = new Date();
					msg = msg_edit.getText().toString();
					// The local copy is marked unread with "0", and its date and time come from
					// one Date, formatted as the full month name, day and year, and as 12-hour
					// time with AM or PM.
					Message model = new Message(userId, receiver_id, msg, "0",
							sdf.format(dt), stf.format(dt));
					chats.add(model);
					mAdapterRecycler.notifyItemInserted(chats.size() - 1);
					mRecyclerView.smoothScrollToPosition(chats.size());
					// Tells ChatListFriends to refresh its data the next time it checks the flag.
					ChatListFriends.refreshChanges = true;

					// sendMessage reads the msg field set above, so it has to run before the box
					// is cleared.
					sendMessage();
					msg_edit.setText("");
				}
			}
		});

		// The receiver is registered against the hosting activity and is removed in onDestroyView,
		// so each created view registers it once.
		getActivity().registerReceiver(mHandleMessageReceiver,
				new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onDestroyView();
	}

	protected void sendMessage() {

		// The call does not wait for a result and both callbacks are empty, so the local entry
		// stays on screen whatever the server replies, until a reload replaces it.
		new ExecuteServices().execute(CommonFunctions.services_url + "sendMessage?sender_id=" + encodeParam(userId)
				+ "&receiver_id=" + encodeParam(receiver_id) + "&message=" + encodeParam(msg),
				new ExecuteServices.OnServiceExecute() {

					@Override
					public void onServiceExecutedResponse(String response) {
					}

					@Override
					public void onServiceExecutedFailed() {

					}
				});

	}

	/**
	 * Null comes back as null, and string concatenation then writes "null" into the URL; otherwise
	 * the value is form-encoded as UTF-8, so "hi there" becomes "hi+there".
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public void loadChat() {

		url = CommonFunctions.services_url + "getChat?sender_id=" + encodeParam(userId)
				+ "&receiver_id=" + encodeParam(receiver_id);

		new ExecuteServices().execute(url,
				new ExecuteServices.OnServiceExecute() {

					@Override
					public void onServiceExecutedResponse(String response) {

						try {
							
							// This is a full reload. The list is emptied and refilled from the
							// response, so locally added entries are replaced by the server's
							// copy.
							// The list changes only on the UI thread, which reads it.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {

										chats.clear();
										mAdapterRecycler.notifyDataSetChanged();
									}
								});
							}
							
							JSONObject object = new JSONObject(response);
							// Any status other than 1 leaves the list empty after the clear above.
							if (object.getInt("status") == 1) {
								JSONArray array = object.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {

									JSONObject innerObj = array
											.getJSONObject(i);

									// The model is final so the Runnable below can capture it;
									// each row is posted on its own and queued after the clear,
									// which keeps the rows in response order.
									final Message model = new Message(innerObj.getString("sender_id"),
											innerObj.getString("receiver_id"), innerObj.getString("message"),
											innerObj.getString("is_read"), innerObj.getString("date"),
											innerObj.getString("time"));

									// If the fragment is no longer attached, the row is dropped.
									if (getActivity() != null)
									getActivity().runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													chats.add(model);
													mAdapterRecycler
															.notifyItemInserted(chats
																	.size() - 1);
													mRecyclerView
															.smoothScrollToPosition(chats
																	.size());
												}
											});

								}
							} 
						} catch (JSONException e) {
						}

					}

					@Override
					public void onServiceExecutedFailed() {
					}
				});

	}

	final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			loadChat();
			
			// A Handler made with no arguments uses the current thread's looper, which for a
			// receiver registered this way is the main thread; the cancel then runs 100 ms later.
			new Handler().postDelayed(
					new Runnable() {
						
						@Override
						public void run() {
							NotificationManager mNotifyManager;

							if (getActivity() != null) {
								mNotifyManager = (NotificationManager) getActivity()
										.getSystemService(Context.NOTIFICATION_SERVICE);
								// The notification counter is reset to 1 and notification id 1 is
								// cancelled together, because the conversation now on screen
								// already shows these messages.
								GCMIntentService.notificationCountM = 1;
								mNotifyManager
										.cancel(1);
							}
						}
					}, 100);
		}
	};
}
