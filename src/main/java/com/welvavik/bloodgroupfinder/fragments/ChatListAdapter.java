/*
 * Turns each Message in the list into a chat bubble. A message sent to the current user is drawn
 * on the left with the incoming background, and one sent by the user is drawn on the right with
 * the outgoing background. The user id is read once, when the adapter is built. The list is the
 * same one the fragment passes in, so its changes show up here after the fragment calls notify.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.models.Message;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    Context ctx;
    ArrayList<Message> chats = new ArrayList<>();

    String userId;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView labelMessage, labelTime, labelUsername;
        View containerMessage;

        public ViewHolder(View itemView) {
            super(itemView);

            labelMessage = (TextView) itemView.findViewById(R.id.label_message);
            labelTime = (TextView) itemView.findViewById(R.id.label_date);
            containerMessage = itemView.findViewById(R.id.container_message);

        }

    }

    public ChatListAdapter(Context ctx, ArrayList<Message> chats) {

        this.ctx = ctx;
        this.chats = chats;

        // An empty string is the default when no user id is stored, and then neither id check in
        // onBindViewHolder can match a real id.
        userId = Preferences.getSharedPreferences(ctx).getString(Preferences.USER_ID, "");

    }

    @Override
    public ChatListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // set gravity of whole container
        LinearLayout.LayoutParams messageParams =
                (LinearLayout.LayoutParams)holder.containerMessage.getLayoutParams();

        // The receiver test runs first, so a message the user sent to themselves shows as
        // incoming. Ids are compared ignoring case. If neither id matches, the gravity and
        // background stay as the recycled view left them.
        if (chats.get(position).receiverId.equalsIgnoreCase(userId)) {

            messageParams.gravity = Gravity.LEFT;
            holder.containerMessage.setBackgroundResource(R.drawable.conv_bubble_in);
        }
        else if (chats.get(position).senderId.equalsIgnoreCase(userId)) {

            messageParams.gravity = Gravity.RIGHT;
            holder.containerMessage.setBackgroundResource(R.drawable.conv_bubble_out);
        }

        // The time string is shown just as it is stored: the server's value for loaded rows, or
        // the "hh:mm a" form for rows added locally.
        holder.labelTime.setText(chats.get(position).time);
        holder.labelMessage.setText(chats.get(position).message);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }
}
