/*
 * Drives LoginRegisterActivity's register and login pages, both attached as fragments, and checks
 * what each flow leaves in SharedPreferences. A first tap on Register or Log in with no GCM id
 * only shows the token dialog and starts registration; gcmAnswersTheTokenDialog runs that service,
 * and a second tap then sends the form and opens HomeActivity. page starts the activity lazily and
 * keeps it in the activity field for the rest of the test. Validation failures stop the flow
 * before any GCM service is started.
 */
package com.welvavik.bloodgroupfinder;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.activities.About;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.fragments.LoginFragment;
import com.welvavik.bloodgroupfinder.fragments.RegisterFragment;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (Register) and 3 (Log in) on LoginRegisterActivity's two pages, and the form's rules. */
public class RegisterLoginTest extends AppTestCase {
    LoginRegisterActivity activity;

    /**
     * Starts the activity on first use, then returns the view of whichever attached fragment has
     * the given type.
     */
    private View page(Class<? extends Fragment> type) {
        if (activity == null)
            activity = start(LoginRegisterActivity.class, new Intent(app, LoginRegisterActivity.class));
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        // Fails the test when no fragment of that type is attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static CharSequence error(View form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getError();
    }

    /**
     * DatePickerDialog months count from 0, so (1990, 2, 5) is 5 March, shown as "1990-3-5 " with
     * a trailing space.
     */
    private void pickDate(View form) {
        form.findViewById(R.id.sel_dob).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date listener write the chosen date into the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tap with no GCM id shows the token dialog; GCM's answer closes it and nothing is sent yet. */
    private void gcmAnswersTheTokenDialog() {
        // Must be called right after a tap made with no GCM id, while the dialog is still up.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("Wait..Getting token", shadowOf(wait).getMessage().toString());
        // Idling makes sure the registration service has been requested before it is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gcm = shadowOf(app).getNextStartedService();
        // The service is run directly, as in PushTest, and its answer dismisses the dialog.
        Robolectric.buildService(GCMIntentService.class, gcm).create().get().onHandleIntent(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        // Getting the token alone starts nothing; the user has to tap again.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void completeFormGetsAGcmIdThenRegistersAndOpensHome() {
        // The fix's latitude is later expected in USER_LATITUDE as "30.25".
        setLocation(30.25, 40.5);
        View form = page(RegisterFragment.class);
        // The number is "77" followed by nanoTime modulo 10^8, so each run registers a new
        // contact; for example, 123456789012 gives "7756789012".
        String contact = "77" + System.nanoTime() % 100000000;
        type(form, R.id.input_name, "Nina Reg");
        type(form, R.id.input_password, "secret1");
        type(form, R.id.input_contact, contact);
        type(form, R.id.input_email, "nina@example.org");
        pickDate(form);
        form.findViewById(R.id.sel_blood).performClick();
        // ItemC in the blood list is A+, which is stored as "2".
        pick(R.id.ItemC);
        form.findViewById(R.id.sel_gender).performClick();
        // ItemB in the gender list is Female, which is stored as "1".
        pick(R.id.ItemB);
        form.findViewById(R.id.cb).performClick();
        assertEquals("1990-3-5 ", text(form, R.id.sel_dob));
        assertEquals("A+", text(form, R.id.sel_blood));
        assertEquals("Female", text(form, R.id.sel_gender));

        // The first tap only fetches the token.
        form.findViewById(R.id.btn_register).performClick();
        gcmAnswersTheTokenDialog();
        assertTrue(Controller.regid.startsWith("APA91"));

        // The second tap, now with a GCM id, sends the registration.
        form.findViewById(R.id.btn_register).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        next(activity, HomeActivity.class);
        // The login activity finishes once Home is opened.
        assertTrue(activity.isFinishing());
        SharedPreferences user = Preferences.getSharedPreferences(app);
        assertEquals("Nina Reg", user.getString(Preferences.USER_NAME, null));
        assertEquals(contact, user.getString(Preferences.USER_CONTACT, null));
        assertEquals("2", user.getString(Preferences.USER_BLOOD_GROUP, null));
        assertEquals("1", user.getString(Preferences.USER_GENDER, null));
        assertEquals("1990-3-5 ", user.getString(Preferences.USER_DOB, null));
        assertEquals("30.25", user.getString(Preferences.USER_LATITUDE, null));
        assertNotEquals("secret1", user.getString(Preferences.USER_PASSWORD, "secret1")); // not kept in plain text
        assertFalse(user.getString(Preferences.USER_PASSWORD, "").isEmpty());
        assertTrue(Integer.parseInt(user.getString(Preferences.USER_ID, "0")) > 0);
    }

    /** validate(): each tap flags only the first bad field, in the form's order; nothing is sent. */
    @Test
    public void validateFlagsTheFirstBadFieldInOrder() {
        // Each tap fixes the field flagged before and breaks the next one, so every rule is
        // reached in the form's order.
        setLocation(31, 41);
        View form = page(RegisterFragment.class);
        View register = form.findViewById(R.id.btn_register);
        type(form, R.id.input_name, "Al");
        // "Al" has 2 characters, below the minimum of 3.
        register.performClick();
        assertEquals("at least 3 characters", error(form, R.id.input_name_lay));

        type(form, R.id.input_name, "Alan");
        type(form, R.id.input_password, "abc");
        // "abc" has 3 characters, below the password minimum of 4; the name error is now cleared.
        register.performClick();
        assertNull(error(form, R.id.input_name_lay));
        assertEquals("between 4 and 10 alphanumeric characters", error(form, R.id.input_password_lay));

        type(form, R.id.input_password, "abcd");
        type(form, R.id.input_contact, "123");
        // A 3-digit contact is rejected, while the 4-digit one used next passes.
        register.performClick();
        assertNull(error(form, R.id.input_password_lay));
        assertEquals("Enter a valid mobile number", error(form, R.id.input_contact_lay));

        type(form, R.id.input_contact, "1234");
        type(form, R.id.input_email, "alan@");
        register.performClick();
        assertNull(error(form, R.id.input_contact_lay));
        assertEquals("enter a valid email address", error(form, R.id.input_email_lay));

        type(form, R.id.input_email, "alan@example.org");
        // With all text fields valid, the unticked terms box is the next thing refused.
        register.performClick();
        assertNull(error(form, R.id.input_email_lay));
        assertTrue(ShadowToast.showedToast("Please accept terms and conditions"));

        form.findViewById(R.id.cb).performClick();
        register.performClick();
        // A missing date of birth produces two toasts, the message and then "error".
        assertTrue(ShadowToast.showedToast("Please select Date of birth"));
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // No GCM id was set and no service was started, because every tap stopped at validation.
        assertNull(Controller.regid);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void termsLinkOpensAboutWithChoiceOne() {
        // The terms link opens About with choice 1.
        page(RegisterFragment.class).findViewById(R.id.link_policy).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(1, about.getIntExtra("choice", 0));
    }

    @Test
    public void registeredAccountGetsAGcmIdThenLogsInAndOpensHome() throws Exception {
        JSONObject account = account("Lena Login", 4, 35.0, 45.0);
        View form = page(LoginFragment.class);
        type(form, R.id.input_contact, account.getString("contact"));
        // "pass1" is the password the test expects account() to have registered.
        type(form, R.id.input_password, "pass1");
        form.findViewById(R.id.btn_login).performClick();
        gcmAnswersTheTokenDialog();

        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        next(activity, HomeActivity.class);
        SharedPreferences user = Preferences.getSharedPreferences(app);
        assertEquals(account.getString("id"), user.getString(Preferences.USER_ID, null));
        assertEquals("Lena Login", user.getString(Preferences.USER_NAME, null));
        assertNotEquals("pass1", user.getString(Preferences.USER_PASSWORD, "pass1"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        JSONObject account = account("Omar Login", 1, 36.0, 46.0);
        // A preset GCM id makes the first tap send the login straight away, with no token dialog.
        Controller.regid = "APA91-omar";
        View form = page(LoginFragment.class);
        type(form, R.id.input_contact, account.getString("contact"));
        type(form, R.id.input_password, "wrong1");
        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "Invalid contact or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A failed login stores no user id and opens no screen.
        assertNull(Preferences.getSharedPreferences(app).getString(Preferences.USER_ID, null));
    }
}
