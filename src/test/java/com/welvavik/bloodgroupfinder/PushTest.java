/*
 * Feeds GCM broadcasts to the app and checks the notifications and broadcasts that
 * GCMIntentService produces from them. push sends a RECEIVE broadcast and then runStartedService
 * runs the service that the receiver started, calling onHandleIntent directly on the test thread.
 * The notification counters and chat map are static on GCMIntentService and carry over between
 * tests, so resetCounters puts them back before each test. Chats share notification id 1, requests
 * share id 0, and blood requests use id 3; text(id) reads the body of the notification with that
 * id.
 */
package com.welvavik.bloodgroupfinder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.welvavik.bloodgroupfinder.activities.SplashScreen;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: registration and pushes delivered by the GCM stand-in to GCMIntentService. */
public class PushTest extends AppTestCase {
    /**
     * The shadow of this manager records every posted notification by its id.
     */
    NotificationManager notifications;

    @Before
    public void resetCounters() {
        // Both counters restart at 1 and the chat map is emptied, so the summaries start counting
        // from nothing.
        GCMIntentService.notificationCount = GCMIntentService.notificationCountM = 1;
        GCMIntentService.chats.clear();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service the GCM receiver started, as Android would. */
    void runStartedService() {
        // The first idle lets the receiver start the service; the second lets anything the service
        // posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void push(String type, String from, String message) {
        // The intent is limited to the app's package and carries the package as its category, so
        // only the app's GCM receiver gets it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("type", type).putExtra("from", from).putExtra("message", message));
        runStartedService();
    }

    String text(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void registrationSetsTheIdAndBroadcasts() {
        // setRegID starts the registration service, which runStartedService then runs to
        // completion.
        Controller.setRegID();
        runStartedService();
        assertEquals(GCMRegistrar.getRegistrationId(app), Controller.regid);
        assertEquals(true, Controller.regid.length() > 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Registration ends with a DISPLAY_MESSAGE_ACTION broadcast as the latest one sent.
        assertEquals(Config.DISPLAY_MESSAGE_ACTION, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void chatsAreCountedUnderOneAndBloodRequestsPostUnderThree() throws Exception {
        // A logged-in user is needed, because while logged out nothing is posted (see the last
        // test).
        logIn(account("Receiver", 4, 71, 71));
        push("chat", "7", "Asha: hello");
        assertEquals("Asha: hello", text(1));
        push("chat", "8", "Ravi: hi");
        push("chat", "7", "Asha: again");
        // Three messages came from senders 7, 8 and 7, so there are 3 messages across 2 distinct
        // chats, all summarised under id 1.
        assertEquals("3 New Messages from 2 chats", text(1));
        push("request_blood", "", "Need O+ at City Hospital");
        assertEquals("Need O+ at City Hospital", text(3));
        // The blood request's tap intent opens SplashScreen and carries the push type along.
        Intent open = shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("request_blood", open.getStringExtra("type"));
        push("request", "9", "Ravi sent you a request");
        push("request", "9", "Mina sent you a request");
        // Two requests under id 0 collapse into a count rather than showing the last text.
        assertEquals("2 New Notifications", text(0));
    }

    /**
     * Returns the EXTRA_MESSAGE of the latest broadcast the app sent.
     */
    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra(Config.EXTRA_MESSAGE);
    }

    @Test
    public void deletedMessagesAndErrorsAreBroadcast() {
        // A "deleted_messages" push has no type or from; its total_deleted count ends up in the
        // broadcast text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));
        runStartedService();
        assertEquals("The server deleted 4 pending messages", lastBroadcast());
        // A registration error arrives on the REGISTRATION action, and its error code is
        // broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("error", "ACCOUNT_MISSING"));
        runStartedService();
        assertEquals("Notification registration error: ACCOUNT_MISSING", lastBroadcast());
    }

    @Test
    public void nothingIsPostedWhileLoggedOut() {
        // Without a logged-in user, the message is still broadcast but no notification is posted.
        push("chat", "7", "Asha: hello");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Asha: hello", lastBroadcast());
    }
}
