/*
 * Opens a conversation whose id, name and image arrive as intent extras. The name and image go
 * into a custom toolbar, and a ChatFragment fills the container. GCMIntentService reads the static
 * currentChatId to skip notifications for the chat on screen; it is set in onCreate and reset to
 * "0" when the activity finishes. Opening a chat also removes its entry from
 * GCMIntentService.chats, which lowers the chat count in grouped message notifications.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.GCMIntentService;
import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.fragments.ChatFragment;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.bumptech.glide.Glide;

public class ChatActivity extends AppCompatActivity {
    private FrameLayout container;
    /**
     * "0" means that no chat is open.
     */
    public static String currentChatId = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Bundle extras = getIntent().getExtras();
        container = (FrameLayout)findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setCustomView(R.layout.bar_conversation);
        View bar = getSupportActionBar().getCustomView();
        currentChatId = extras.getString("id");
        ((TextView)bar.findViewById(R.id.title)).setText(extras.getString("name"));
        bar.findViewById(R.id.back_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The avatar URL is CommonFunctions.img_url plus the "image" extra. The placeholder shows
        // until the bitmap arrives.
        Glide.with(this).load(CommonFunctions.img_url + extras.getString("image")).asBitmap().centerCrop().placeholder(R.drawable.header_bc).into((ImageView) bar.findViewById(R.id.avatarPreview));
        // Only the custom bar view is shown, replacing the default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, new ChatFragment());
        ft.commit();
        GCMIntentService.chats.remove(currentChatId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reset happens only when the activity finishes. A chat left in the background still
        // counts as open and keeps suppressing its notifications.
        if(isFinishing())
        {
            currentChatId = "0";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so the superclass never sees any menu selection.
        return true;
    }
}
