/*
 * Covers the contacts list and the chat screen against the test server. Friendships and messages
 * are made on the server through befriend and say, and picture writes straight into the server
 * object's private users map while holding its lock. contacts logs the user in, resets
 * ChatListFriends' static refresh flag and opens the contacts page. Each test then checks rows,
 * started intents, dialogs, toasts and the server's own answers. The last test counts receivers
 * registered for the push action to show that both screens unregister once gone.
 */
package com.welvavik.bloodgroupfinder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvavik.bloodgroupfinder.activities.ChatActivity;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.fragments.ChatListFriends;
import com.welvavik.bloodgroupfinder.utils.Config;

import org.json.JSONObject;

import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: contacts and chat. */
public class ContactsChatTest extends AppTestCase {

    /**
     * Sends a friend request in each direction, so the pair is set up from both sides before
     * either user's contacts are loaded.
     */
    private static void befriend(JSONObject a, JSONObject b) throws Exception {
        get("sendRequest?user_id=" + a.getString("id") + "&receiver_id=" + b.getString("id"));
        get("sendRequest?user_id=" + b.getString("id") + "&receiver_id=" + a.getString("id"));
    }

    /**
     * Sends a chat message as the first user's phone would; the text is URL-encoded for the query
     * string.
     */
    private static void say(JSONObject from, JSONObject to, String text) throws Exception {
        get("sendMessage?sender_id=" + from.getString("id") + "&receiver_id=" + to.getString("id")
                + "&message=" + java.net.URLEncoder.encode(text, "UTF-8"));
    }

    /**
     * The user's picture as the server holds it once uploaded (the app has no upload and the
     * stand-in registers everyone with image "0"), set in the stand-in's state.
     */
    @SuppressWarnings("unchecked")
    private static void picture(JSONObject user, String file) throws Exception {
        // Reflection reaches the server's private users field; the put happens while holding the
        // server's monitor, so it does not interleave with other code that locks the same object.
        java.lang.reflect.Field users = appserver.AppServer.class.getDeclaredField("users");
        users.setAccessible(true);
        synchronized (server) {
            ((java.util.Map<String, java.util.Map<String, String>>) users.get(server)).get(user.getString("id")).put("image", file);
        }
    }

    /**
     * Logs in, opens HomeActivity and switches to the contacts page; the looper idle lets the
     * page's transaction run.
     */
    private HomeActivity contacts(JSONObject me) throws Exception {
        logIn(me);
        ChatListFriends.refreshChanges = false; // a static a previous test's chat may have set
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.contacts);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Carol befriends Amy and Zak, and only Zak sends a message; the list must put Zak first and
     * show his last message in the b_gr view.
     */
    @Test
    public void contactsListOpensChatsAndDeletesOnLongPress() throws Exception {
        JSONObject me = account("Carol", 0, 1, 1), amy = account("Amy", 1, 1, 1), zak = account("Zak", 2, 1, 1);
        befriend(me, amy);
        befriend(zak, me);
        say(zak, me, "Hi Carol");
        HomeActivity home = contacts(me);
        RecyclerView list = rows(home.findViewById(R.id.my_recycler_view), 2);
        assertEquals("Zak", text(list.getChildAt(0), R.id.title)); // with a last message first
        assertEquals("Hi Carol", text(list.getChildAt(0), R.id.b_gr));
        assertEquals("Amy", text(list.getChildAt(1), R.id.title));

        // Tapping a row must start ChatActivity with the contact's id and name as extras.
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(zak.getString("id"), chat.getStringExtra("id"));
        assertEquals("Zak", chat.getStringExtra("name"));

        // A long press asks for confirmation; confirming removes the row, shows a toast and leaves
        // one friend on the server.
        list.getChildAt(1).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Amy from friend list?", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rows keeps idling and laying out until one row is left.
        rows(list, 1);
        assertEquals("Zak", text(list.getChildAt(0), R.id.title));
        assertEquals("Contact removed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, get("friends?id=" + me.getString("id")).getJSONArray("data").length());
    }

    /**
     * Ray's image is set to a file name so his row has a picture; tapping it must make the fImage
     * view, hidden at first, visible.
     */
    @Test
    public void tappingAContactsPictureZoomsIt() throws Exception {
        JSONObject me = account("Pia", 0, 1, 1), ray = account("Ray", 0, 1, 1);
        befriend(me, ray);
        picture(ray, "ray.jpg");
        HomeActivity home = contacts(me);
        RecyclerView list = rows(home.findViewById(R.id.my_recycler_view), 1);
        View expanded = home.findViewById(R.id.fImage);
        assertEquals(View.GONE, expanded.getVisibility());
        list.getChildAt(0).findViewById(R.id.profile_image).performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
    }

    /**
     * Dan's message is on the server before the chat opens, so the first load shows exactly one
     * row.
     */
    @Test
    public void chatShowsHistorySendsAndReloadsOnPush() throws Exception {
        JSONObject me = account("Meg", 0, 1, 1), dan = account("Dan", 0, 1, 1);
        logIn(me);
        say(dan, me, "Hello from Dan");
        ChatActivity chat = start(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", dan.getString("id")).putExtra("name", "Dan").putExtra("image", "0"));
        RecyclerView list = rows(chat.findViewById(R.id.my_recycler_view), 1);
        assertEquals("Hello from Dan", text(list.getChildAt(0), R.id.label_message));

        EditText input = chat.findViewById(R.id.msg_edit);
        View send = chat.findViewById(R.id.send_btn);
        send.performClick(); // empty: ignored
        assertEquals(1, list.getAdapter().getItemCount());
        input.setText("Hi Dan");
        send.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount()); // at once, before the server answers
        assertEquals("Hi Dan", text(rows(list, 2).getChildAt(1), R.id.label_message));
        assertEquals(Gravity.LEFT, gravity(list.getChildAt(0))); // incoming on the left
        assertEquals(Gravity.RIGHT, gravity(list.getChildAt(1))); // one's own on the right
        // Polls the server until both messages are stored, so the later reload cannot race with
        // the send still in flight.
        waitFor(() -> {
            try {
                return get("getChat?sender_id=" + dan.getString("id") + "&receiver_id=" + me.getString("id"))
                        .getJSONArray("data").length() == 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Registered before the push so every insert of the reload is caught; "0 of 1" as the
        // first entry shows the reload starts from an empty adapter.
        List<String> inserted = insertions(list);
        say(dan, me, "See you");
        // Imitates the push that announces Dan's new message.
        app.sendBroadcast(new Intent(Config.DISPLAY_MESSAGE_ACTION).putExtra(Config.EXTRA_MESSAGE, "See you"));
        assertEquals("See you", text(rows(list, 3).getChildAt(2), R.id.label_message));
        assertEquals("[0 of 1, 1 of 2, 2 of 3]", inserted.toString()); // the reload adds each message in turn
    }

    /** Contacts and chat stop listening for pushes once their screens are gone. */
    @Test
    public void closedContactsAndChatStopListeningForPushes() throws Exception {
        // Opens contacts and a chat at once, giving two receivers for the push action; leaving
        // contacts for search and destroying the chat must bring the count to zero.
        JSONObject me = account("Lou", 0, 1, 1), kim = account("Kim", 0, 1, 1);
        HomeActivity home = contacts(me);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", kim.getString("id")).putExtra("name", "Kim").putExtra("image", "0")).setup();
        assertEquals(2, pushReceivers());
        shadowOf(home).clickMenuItem(R.id.search_donors);
        chat.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pushReceivers());
    }

    /**
     * Counts the receivers registered on the application whose filter includes
     * Config.DISPLAY_MESSAGE_ACTION.
     */
    private long pushReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(Config.DISPLAY_MESSAGE_ACTION)).count();
    }

    /**
     * Reads the gravity of the message's container, which places a row on the left or the right.
     */
    private static int gravity(View row) {
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.container_message).getLayoutParams()).gravity;
    }
}
