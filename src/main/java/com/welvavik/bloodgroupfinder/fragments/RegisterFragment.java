/*
 * Runs the sign-up screen, which collects the user's details, requires device coordinates and a
 * messaging registration id, then posts a multipart form to the server's "register" endpoint.
 * Picker callbacks store birth_date, bGroup and gender, and validate() fills name, email, password
 * and contact_; postRegistration reads all of these fields. When no registration id exists yet, a
 * register tap only shows pd and calls Controller.setRegID(), and mHandleMessageReceiver later
 * dismisses pd, so the user must tap again to post. pd is built in onActivityCreated, after
 * onCreateView has registered the receiver, and onDestroy unregisters it. On a reply with status
 * 1, the user is saved to Preferences and HomeActivity replaces the current activity.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.About;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.activities.LoginRegisterActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.Config;
import com.welvavik.bloodgroupfinder.utils.Preferences;
import com.welvavik.bloodgroupfinder.utils.SelectMenus;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    View root;
    boolean show_password = false;
    EditText input_phone, input_name, input_pass, input_contact, input_bday, input_email, input_gender, input_bGroup;
    String[] gender_ = {"Male", "Female", "Other"};
    TextView login_link;
    TextInputLayout name_lay, pass_lay, mail_lay, contact_lay;
    AppCompatButton register_btn;
    /**
     * Listens for Config.DISPLAY_MESSAGE_ACTION broadcasts, which end the token wait started by a
     * register tap. It dismisses pd and retries Controller.setRegID() while Controller.regid is
     * still empty, swallowing any exception. It never calls postRegistration itself, so the form
     * is sent only on a later tap.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    intent.getExtras().getString("message");
                    pd.dismiss();
                    try {
                        if (TextUtils.isEmpty(Controller.regid))
                            Controller.setRegID();
                    } catch (Exception e) {
                    }
                }
            };
    ProgressDialog pd;
    String name, email, password, contact_;
    /**
     * An empty birth_date means no date was picked, and validate() rejects that. bGroup and gender
     * start at "0", so that index is sent if the user never opens a picker; gender "0" matches
     * gender_[0], "Male".
     */
    String birth_date = "", bGroup = "0", gender = "0";
    CheckBox cb;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the reply to the GET_ACCOUNTS request.
     */
    static final int PERMISSIONS_REQUEST_ACCOUNT = 101;

    public RegisterFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_register, container, false);
        initViews();
        setListeners();
        // Registered for the view's lifetime; the matching unregisterReceiver call sits in
        // onDestroy.
        getActivity().registerReceiver(mHandleMessageReceiver,
                new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
        return root;
    }

    /**
     * Asks for GET_ACCOUNTS only when it is not already granted, so no system dialog appears on
     * later visits once the user allows it.
     */
    void implementPermissionModel() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_ACCOUNT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCOUNT:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                break;
        }
    }

    void initViews() {
        input_email = (EditText) root.findViewById(R.id.input_email);
        input_pass = (EditText) root.findViewById(R.id.input_password);
        input_name = (EditText) root.findViewById(R.id.input_name);
        input_bday = (EditText) root.findViewById(R.id.sel_dob);
        input_bGroup = (EditText) root.findViewById(R.id.sel_blood);
        cb = (CheckBox) root.findViewById(R.id.cb);
        input_gender = (EditText) root.findViewById(R.id.sel_gender);
        input_contact = (EditText) root.findViewById(R.id.input_contact);
        login_link = (TextView) root.findViewById(R.id.link_login);
        name_lay = (TextInputLayout) root.findViewById(R.id.input_name_lay);
        pass_lay = (TextInputLayout) root.findViewById(R.id.input_password_lay);
        mail_lay = (TextInputLayout) root.findViewById(R.id.input_email_lay);
        contact_lay = (TextInputLayout) root.findViewById(R.id.input_contact_lay);
        register_btn = (AppCompatButton) root.findViewById(R.id.btn_register);
        // A single empty state set matches every view state, so the button is tinted colorPrimary
        // whether it is pressed, focused or disabled.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        ContextCompat.getColor(getActivity(), R.color.colorPrimary)
                }
        );
        register_btn.setSupportBackgroundTintList(csl);
    }

    void setListeners() {
        // Every clickable view sends its clicks to this fragment's onClick, which chooses the
        // action by view id.
        root.findViewById(R.id.link_policy).setOnClickListener(this);
        register_btn.setOnClickListener(this);
        root.findViewById(R.id.link_login).setOnClickListener(this);
        root.findViewById(R.id.sel_dob).setOnClickListener(this);
        root.findViewById(R.id.sel_blood).setOnClickListener(this);
        root.findViewById(R.id.sel_gender).setOnClickListener(this);
    }

    /**
     * Shows the three gender choices in a popup anchored to the tapped field. Each row writes its
     * index as a string into gender and passes that same index to setGender, which writes the
     * label and closes the popup. Any failure while inflating or showing the popup is only
     * printed.
     */
    public void initiatePopupWindowGender(View v, Context ctx) {
        try {
            LayoutInflater inflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.row_gender, null);

            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The final true makes the window focusable, so it takes input while open. Together
            // with the background set below, a touch outside it closes it.
            final PopupWindow mDropdown = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

            Drawable background = ContextCompat.getDrawable(ctx, R.drawable.abc_popup_background_mtrl_mult);

            mDropdown.setBackgroundDrawable(background);
            mDropdown.showAsDropDown(v, -CommonFunctions.dp(4), -CommonFunctions.dp(10));

            layout.findViewById(R.id.ItemA).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This code string and the index given to setGender must stay equal, so the
                    // label shown matches what the server gets. For example, row B sends "1" and
                    // displays gender_[1], "Female".
                    gender = "0";
                    setGender(mDropdown, 0);
                }
            });

            layout.findViewById(R.id.ItemB).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gender = "1";
                    setGender(mDropdown, 1);
                }
            });

            layout.findViewById(R.id.ItemC).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gender = "2";
                    setGender(mDropdown, 2);
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();

        }
    }

    /**
     * pos must be 0, 1 or 2, because gender_ holds exactly three labels.
     */
    void setGender(PopupWindow dropdown, int pos) {
        input_gender.setText(gender_[pos]);
        dropdown.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The dialog opens on today's month and day eighteen years back, so adult birth dates need
     * little scrolling.
     */
    void selectDate() {
        Calendar cl = Calendar.getInstance();
        DatePickerDialog dd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1, and no parts are zero-padded.
                // Picking the fifth day of the first month gives year + "-1-5 ", trailing space
                // included, and that exact text is what the server receives as dob.
                birth_date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " ";
                input_bday.setText(birth_date);
            }
        }, cl.get(Calendar.YEAR) - 18, cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        dd.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sel_dob:
                selectDate();
                break;
            case R.id.sel_blood:
                SelectMenus sel = new SelectMenus();
                sel.setOnSelectBloodGroup(new SelectMenus.OnSelectBloodGroup() {
                    @Override
                    public void onBloodGroupSelected(int pos) {
                        // The server receives the list index as a string, not the label from
                        // bloodGroupsWithAll.
                        bGroup = pos + "";
                        input_bGroup.setText(CommonFunctions.bloodGroupsWithAll[pos]);
                    }
                });
                sel.selectBloodGroup(v, true);
                break;
            case R.id.sel_gender:
                initiatePopupWindowGender(v, getActivity());
                break;
            case R.id.link_policy:
                Intent intent = new Intent(getActivity(), About.class);
                intent.putExtra("choice", 1);
                startActivity(intent);
                break;
            case R.id.btn_register:
                // An exact 0.0 in either coordinate counts as "no location yet". If the GPS
                // provider is off, the activity's checkLocation() is asked to handle it; otherwise
                // Controller.getLocation() is called.
                if (Controller.latitude == 0d || Controller.longitude == 0d) {
                    LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!enabled) {
                        ((LoginRegisterActivity) getActivity()).checkLocation();
                    } else {
                        Controller.getLocation();
                    }
                }
                // The coordinates are read again after the calls above. If either is still zero,
                // the tap ends without validating and without any message.
                if (Controller.latitude != 0d && Controller.longitude != 0d) {
                    if (validate()) {
                        String url = CommonFunctions.services_url + "register";
                        // Without a registration id, the form is not sent. The tap shows pd and
                        // requests an id, and the receiver dismisses pd once the broadcast
                        // arrives.
                        if (TextUtils.isEmpty(Controller.regid)) {
                            pd.show();
                            Controller.setRegID();
                        } else {
                            try {
                                postRegistration(url, Controller.regid, contact_, password);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Shown in addition to the specific field error or toast that validate()
                        // has already produced.
                        Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.link_login:
                ((LoginRegisterActivity) getActivity()).setPage(0);
                break;
        }
    }

    //for validating inputs
    public boolean validate() {
        // Copies the four text inputs into the shared fields that postRegistration reads, and
        // clears old errors. It then checks rules in a fixed order and stops at the first failure,
        // so at most one error shows per tap. The rules are: name at least 3 characters, password
        // 4 to 10 characters, contact at least 4 characters, email matching
        // Patterns.EMAIL_ADDRESS, terms box ticked and a date picked. For example, name "abc" with
        // password "abc" passes the name check and fails on the password.
        boolean valid = true;
        View focusView = input_name;
        name = input_name.getText().toString();
        email = input_email.getText().toString();
        password = input_pass.getText().toString();
        contact_ = input_contact.getText().toString();
        name_lay.setError(null);
        mail_lay.setError(null);
        pass_lay.setError(null);
        contact_lay.setError(null);

        if (name.isEmpty() || name.length() < 3) {
            focusView = input_name;
            name_lay.setError("at least 3 characters");
            valid = false;
        } else if (password.isEmpty()
                || password.length() < 4 || password.length() > 10) {
            focusView = input_pass;
            pass_lay.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else if (contact_.isEmpty() || contact_.length() < 4) {
            focusView = input_contact;
            contact_lay.setError("Enter a valid mobile number");
            valid = false;
        } else if (email.isEmpty()
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            focusView = input_email;
            mail_lay.setError("enter a valid email address");
            valid = false;
        } else if (!cb.isChecked()) {
            focusView = cb;
            valid = false;
            Toast.makeText(getActivity(), "Please accept terms and conditions", Toast.LENGTH_LONG).show();
        } else if (birth_date.isEmpty() || birth_date.length() == 0) {
            valid = false;
            Toast.makeText(getActivity(), "Please select Date of birth", Toast.LENGTH_LONG).show();
        }
        if (!valid) {
            focusView.requestFocus();
        }
        return valid;
    }

    /**
     * Sends every form field as one multipart POST through Controller.httpClient's asynchronous
     * enqueue, so this method returns before the reply arrives. lat and long go as the text form
     * of the doubles. A reply whose status is not 1 only dismisses pd, with no message shown.
     */
    void postRegistration(final String url, final String regId, final String contact, final String password) throws IOException {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dob", birth_date)
                .addFormDataPart("name", name)
                .addFormDataPart("email", email)
                .addFormDataPart("blood_group", bGroup)
                .addFormDataPart("gender", gender)
                .addFormDataPart("lat", Controller.latitude + "")
                .addFormDataPart("long", Controller.longitude + "")
                .addFormDataPart("contact", contact)
                .addFormDataPart("password", password)
                .addFormDataPart("reg_id", regId)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        pd.show();
        // OkHttp runs these callbacks on a background thread. That is why the failure toast is
        // posted through runOnUiThread.
        Controller.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                pd.dismiss();
                // getActivity() is null once the fragment has been detached before the reply
                // arrives. Returning here avoids building a toast with no context.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Failed to register", Toast.LENGTH_SHORT).show();
                        System.out.println("ppppp " + e.getLocalizedMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                pd.dismiss();
                // string() reads and closes the body, so the body can be read only once in this
                // method.
                final String res = response.body().string();
                System.out.println("ppppp res" + res);
                try {
                    JSONObject obj1 = new JSONObject(res);
                    if (obj1.getInt("status") == 1) {
                        // Only the first element of the "data" array is stored, together with the
                        // password the user typed, not any value returned by the server.
                        saveUser(obj1.getJSONArray("data").getJSONObject(0), password);
                        if (getActivity() != null) {
                            getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
                            getActivity().finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Stores the server's user with the typed password (LoginFragment stores its user the same way).
     */
    static void saveUser(JSONObject obj, String password) throws JSONException {
        // getString throws JSONException for any missing key. One absent field therefore stops the
        // whole save, and the catch in onResponse then skips the move to HomeActivity.
        Preferences.saveUser(obj.getString("id"), obj.getString("contact"),
                obj.getString("name"), obj.getString("email"),
                obj.getString("dob"), obj.getString("gender"), obj.getString("blood_group"),
                obj.getString("latitude"), obj.getString("longitude"), obj.getString("image"),
                obj.getString("thumb"), obj.getString("last_donation"),
                obj.getString("donation_count"), obj.getString("notification"),
                obj.getString("number_status"), obj.getString("available_status"), password);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreateView and calls GCMRegistrar.onDestroy.
        // Exceptions are swallowed, including the IllegalArgumentException that unregisterReceiver
        // throws for a receiver that is not registered.
        try {
            getActivity().unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(getActivity());
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The permission request is made here rather than in onCreateView, once the host activity
        // exists.
        implementPermissionModel();
        // pd is created only here, after onCreateView, and is shared by the register tap, the
        // receiver and both network callbacks.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Wait..Getting token");
        // Outside touches do not close the dialog, so it stays up until the receiver or a network
        // callback dismisses it.
        pd.setCanceledOnTouchOutside(false);
    }
}
