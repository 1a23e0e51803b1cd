/*
 * Login page. It checks the contact and password lengths and makes sure a GCM registration id
 * exists. It then posts contact, password and id as a multipart form to the login service. On
 * status 1, the first data record is saved through RegisterFragment.saveUser and the app moves to
 * HomeActivity; any other status shows the server's message. The guest button sets the guest flag
 * and skips login. tokenReceiver is registered in onCreateView and unregistered in onDestroyView,
 * so these two must stay paired.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    View root;
    EditText input_contact, input_pass;
    TextInputLayout contact_lay, pass_lay;
    /**
     * pd covers the login request; token covers the wait for a GCM id after the first tap.
     */
    ProgressDialog pd, token;
    /** Closes the token dialog once GCM answers (see Controller.setRegID). */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on DISPLAY_MESSAGE_ACTION closes the dialog, whatever message it
            // carries.
            token.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_login, container, false);
        input_contact = (EditText) root.findViewById(R.id.input_contact);
        input_pass = (EditText) root.findViewById(R.id.input_password);
        contact_lay = (TextInputLayout) root.findViewById(R.id.input_contact_lay);
        pass_lay = (TextInputLayout) root.findViewById(R.id.input_password_lay);
        root.findViewById(R.id.btn_login).setOnClickListener(this);
        root.findViewById(R.id.link_register).setOnClickListener(this);
        root.findViewById(R.id.guest).setOnClickListener(this);
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Wait...");
        pd.setCanceledOnTouchOutside(false);
        token = new ProgressDialog(getActivity());
        token.setMessage("Wait..Getting token");
        token.setCanceledOnTouchOutside(false);
        // Registered with the host activity; if the view is recreated, onDestroyView has already
        // unregistered the earlier registration, so only one is active.
        getActivity().registerReceiver(tokenReceiver, new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Must balance the registration in onCreateView, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(tokenReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // On failure, the field's error text is already set and that field has focus, so
                // the tap does nothing else.
                if (!validate())
                    break;
                // With no GCM id yet, this tap only asks for one; the next tap sends it.
                if (TextUtils.isEmpty(Controller.regid)) {
                    token.show();
                    Controller.setRegID();
                } else
                    login(input_contact.getText().toString(), input_pass.getText().toString());
                break;
            case R.id.link_register:
                ((LoginRegisterActivity) getActivity()).setPage(1);
                break;
            case R.id.guest:
                // Other screens read this flag, for example to mask contact numbers; finishing
                // keeps Back from returning to the login page.
                CommonFunctions.guestActivated = true;
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
                break;
        }
    }

    /**
     * Old errors are cleared first so fixed fields lose their message. Contact is checked before
     * password, so only the first failing field is marked. For example, contact "123" fails for
     * being under 4 characters, and password "abcdefghijk" fails for being over 10. Only lengths
     * are checked.
     */
    boolean validate() {
        String contact = input_contact.getText().toString(), password = input_pass.getText().toString();
        contact_lay.setError(null);
        pass_lay.setError(null);
        if (contact.length() < 4) {
            contact_lay.setError("Enter a valid mobile number");
            input_contact.requestFocus();
            return false;
        }
        if (password.length() < 4 || password.length() > 10) {
            pass_lay.setError("between 4 and 10 alphanumeric characters");
            input_pass.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * password is final because the response callback passes it on to saveUser.
     */
    void login(String contact, final String password) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("contact", contact)
                .addFormDataPart("password", password)
                .addFormDataPart("reg_id", Controller.regid)
                .build();
        // The endpoint is services_url followed by "login".
        Request request = new Request.Builder().url(CommonFunctions.services_url + "login").post(requestBody).build();
        pd.show();
        Controller.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // These callbacks run on OkHttp's background thread; a network failure and an
                // unparseable body both end in the same "Failed to login" toast.
                pd.dismiss();
                toast("Failed to login");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                pd.dismiss();
                try {
                    JSONObject obj1 = new JSONObject(response.body().string());
                    // Any status other than 1 shows the server's "message" and leaves the user on
                    // this page.
                    if (obj1.getInt("status") != 1) {
                        toast(obj1.getString("message"));
                        return;
                    }
                    // The user record is saved before the fragment checks whether it is still
                    // attached, so a late response still stores the login.
                    RegisterFragment.saveUser(obj1.getJSONArray("data").getJSONObject(0), password);
                    // getActivity is null when the fragment has been detached before the response
                    // arrives; then the login is stored but no screen change happens.
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    toast("Failed to login");
                }
            }
        });
    }

    /**
     * Posts to the UI thread because callers are network callbacks; it shows nothing when the
     * fragment is detached.
     */
    void toast(final String message) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
    }
}
