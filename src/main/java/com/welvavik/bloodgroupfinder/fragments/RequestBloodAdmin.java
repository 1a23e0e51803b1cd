/*
 * Builds and sends a blood request from an Android fragment. On start it gets the device position
 * from Controller, turns it into an address through a geocoding web request, and writes that
 * address into the location field. The user picks a group from a popup, which stores its index in
 * pos, and can edit the location. Submitting opens a dialog with an editable message and then
 * calls the generateBloodRequest service through ExecuteServices. The fields pos, address and
 * message are shared by the dialog, the request builders and the result toasts, and the progress
 * dialog mdialog is shown before a send and hidden in the callbacks.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.application.Controller;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;
import com.welvavik.bloodgroupfinder.utils.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBloodAdmin extends Fragment {
    /**
     * Root view returned by onCreateView; onActivityCreated finds all child views through it, so
     * it must be set before that runs.
     */
    View v;
    /**
     * A longitude of 0 is read as "no position yet" by checkLocation, which then asks Controller
     * for a fresh fix.
     */
    double latitude = 0, longitude = 0;
    EditText bloodGr;
    EditText location;
    /**
     * Index into CommonFunctions.bloodGroupsWithAll, set by setGroup. It defaults to 0, so a
     * request sent without picking a group uses index 0.
     */
    int pos = 0;
    boolean isGpsDialogShow = false;
    /**
     * Builder and dialog used only by showSettingsAlert; the Cancel listener reaches the dialog
     * through the dialogSettings field.
     */
    AlertDialog.Builder alertDialog;
    AlertDialog dialogSettings;
    /**
     * Prompt shown by checkLocation when GPS is off; onResume checks whether it is showing so it
     * does not start a second check on top of it.
     */
    android.support.v7.app.AlertDialog dialog;
    /**
     * Index last chosen in the group popup, which initiatePopupWindowGr returns.
     */
    int resGr = 0;
    /**
     * Holds the geocoded address until onSubmit overwrites it with the text in the location field;
     * it is both the location parameter of the request and part of the default message.
     */
    String address = null;
    /**
     * Single progress dialog reused for every send by viewProgressVisible and viewProgressGone.
     */
    ProgressDialog mdialog;
    TextInputLayout input_msg_lay;
    /**
     * Message text read from the confirm dialog when Yes is pressed; the request builders read it
     * from here.
     */
    String message;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        this.v = inflater.inflate(R.layout.fragment_request_admin, container, false);
        return this.v;
    }

    /**
     * Offers to open the system location settings screen from the host activity; Cancel dismisses
     * both through the stored field and through the callback's own dialog.
     */
    public void showSettingsAlert() {
        this.alertDialog = new android.app.AlertDialog.Builder(getActivity());
        this.alertDialog.setTitle("GPS is settings");
        this.alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        this.alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                RequestBloodAdmin.this.getActivity().startActivity(intent);
            }
        });
        this.alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RequestBloodAdmin.this.dialogSettings.dismiss();
                dialog.cancel();
            }
        });
        this.dialogSettings = this.alertDialog.create();
        this.dialogSettings.show();
    }

    /**
     * Runs checkLocation on every resume unless the enable-location prompt is on screen. Pressing
     * that prompt's Settings button closes the prompt, as AlertDialog buttons do, so returning
     * from the settings screen re-tests GPS and, if it is now on, fetches the position and
     * address.
     */
    public void onResume() {
        super.onResume();
        if (this.dialog == null) {
            checkLocation();
        } else if (!this.dialog.isShowing()) {
            checkLocation();
        }
    }

    /**
     * Only the longitude is tested against 0. While it is 0 and GPS is off, the prompt is shown
     * and the method returns without geocoding. Otherwise it copies Controller's coordinates and
     * starts getAddress. For example, on a first call with GPS off the prompt appears; once GPS is
     * on, the next resume reaches Controller.getLocation and then getAddress.
     */
    public void checkLocation() {
        if (this.longitude == 0.0d || this.longitude == 0.0d) {
            if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage("Please enable location services to get your current location")
                        .setTitle("Enable Location Service")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                RequestBloodAdmin.this.startActivity(intent);
                            }
                        }).create();
                this.dialog.show();
                return;
            }
            // The coordinates are read straight after the call, so whatever Controller holds at
            // that moment is what gets geocoded.
            Controller.getLocation();
            this.latitude = Controller.latitude;
            this.longitude = Controller.longitude;
        } else {
            this.latitude = Controller.latitude;
            this.longitude = Controller.longitude;
        }
        getAddress();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the views below are bound. The address callback writes into location later,
        // after the network round trip.
        checkLocation();

        // Set to cancelable so Back can hide the dialog; nothing cancels the request itself, and
        // its callback still runs.
        this.mdialog = new ProgressDialog(getActivity());
        this.mdialog.setMessage("Please wait...");
        this.mdialog.setCancelable(true);

        this.input_msg_lay = (TextInputLayout) v.findViewById(R.id.input_msg_lay);
        this.bloodGr = (EditText) v.findViewById(R.id.sel_gr);
        // The location field's errors are shown on input_msg_lay, not on the EditText itself.
        this.location = (EditText) v.findViewById(R.id.input_msg);
        // Tapping the group field opens the group popup anchored under that field.
        this.bloodGr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initiatePopupWindowGr(v, RequestBloodAdmin.this.getActivity());
            }
        });
        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        // The cast requires the host to be HomeActivity; any other host throws ClassCastException
        // here.
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((HomeActivity) RequestBloodAdmin.this.getActivity()).onBackPressed();
            }
        });
    }

    /**
     * The field text replaces the geocoded address, so manual edits are what get sent. If the text
     * is empty, the error is shown and no dialog opens.
     */
    void onSubmit() {

        address = location.getText().toString();
        if (TextUtils.isEmpty(address)) {
            input_msg_lay.setError("Please Enter a location");
            location.requestFocus();
        } else {

            setAlertMessage();
        }

    }

    // Encodes a query parameter value; falls back to the raw value if UTF-8 is unavailable
    private static String encodeParam(String value) {
        try {
            // For example, "12 Main St" becomes "12+Main+St" and "A+" becomes "A%2B", so spaces
            // and separators cannot break the query string.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Opens a confirm dialog whose message field is prefilled from the chosen group and the
     * address. No closes it, and Yes validates the text and sends the request.
     */
    void setAlertMessage() {
        View dialoglayout = getActivity().
                getLayoutInflater().inflate(R.layout.custom_alert_request_msg_admin, null);

        final TextInputLayout msgLay = (TextInputLayout) dialoglayout.findViewById(R.id.input_old_pass_lay);

        final EditText input_msg = (EditText) dialoglayout.findViewById(R.id.pass);
        input_msg.setText("I need " + CommonFunctions.bloodGroupsWithAll[pos] + " at " + address);

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).setView(dialoglayout).create();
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
                boolean valid = true;

                View focus = input_msg;
                message = input_msg.getText().toString();
                // Clears an earlier error first so a corrected message no longer shows it.
                msgLay.setError(null);
                if (message.isEmpty()) {
                    msgLay.setError("Please enter a valid message");
                    valid = false;
                }
                if (!valid) {
                    focus.requestFocus();
                } else {
                    // The progress dialog goes up before the call, and each callback hides it on
                    // the UI thread while the fragment is still attached.
                    viewProgressVisible();
                    dialog.dismiss();
                    // blood_group is sent as the numeric index, not the group name. The user id
                    // comes from shared preferences and is "" when none is stored. For example,
                    // pos 2, address "Park Road" and message "Need urgently" give
                    // "...&blood_group=2&location=Park+Road&msg=Need+urgently".
                    new ExecuteServices().execute(CommonFunctions.services_url +
                                    "generateBloodRequest?user_id=" + encodeParam(Preferences.getSharedPreferences(RequestBloodAdmin.this.getActivity()).getString(Preferences.USER_ID, "")) +
                                    "&blood_group=" + pos +
                                    "&location=" + encodeParam(address) +
                                    "&msg=" + encodeParam(message),
                            new ExecuteServices.OnServiceExecute() {
                                @Override
                                public void onServiceExecutedResponse(final String response) {

                                    // A one-element array lets the inner Runnable read the value.
                                    // It starts at "0", so a body that is not JSON or has no
                                    // status counts as a failure.
                                    final String[] result = {"0"};
                                    try {
                                        result[0] = new JSONObject(response).getString("status");
                                    } catch (JSONException e) {
                                    }
                                    // getActivity is null once the fragment is detached; then no
                                    // UI work is done.
                                    if (RequestBloodAdmin.this.getActivity() != null) {
                                        RequestBloodAdmin.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewProgressGone();
                                                // Only a status of "1" (any case) counts as success;
                                                // it shows a toast and goes back, closing this
                                                // screen.
                                                if (result[0].equalsIgnoreCase("1")) {
                                                    Toast.makeText(RequestBloodAdmin.this.getActivity(), "Request for blood group " + CommonFunctions.bloodGroupsWithAll[pos] + "send successfully", Toast.LENGTH_SHORT).show();
                                                    ((HomeActivity) RequestBloodAdmin.this.getActivity()).onBackPressed();
                                                } else {
                                                    Toast.makeText(RequestBloodAdmin.this.getActivity(), "Request for blood group " + CommonFunctions.bloodGroupsWithAll[pos] + " failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onServiceExecutedFailed() {
                                    if (RequestBloodAdmin.this.getActivity() != null) {
                                        RequestBloodAdmin.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewProgressGone();
                                                Toast.makeText(RequestBloodAdmin.this.getActivity(), "Request for blood group " + CommonFunctions.bloodGroupsWithAll[pos] + " failed", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * resGroup must be a valid index into CommonFunctions.bloodGroupsWithAll, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setGroup(int resGroup) {
        this.pos = resGroup;
        // The field shows the group's name while pos keeps the index that is sent.
        this.bloodGr.setText(CommonFunctions.bloodGroupsWithAll[resGroup]);
    }

    /**
     * Inflates the group list, shows it as a focusable popup under the anchor, and wires each item
     * to store its index through setGroup. The return value is resGr as it is before the user
     * taps, because the item listeners fire later. Any exception while building the popup is
     * printed and the current resGr is returned.
     */
    public int initiatePopupWindowGr(View v, Context ctx) {
        try {
            LayoutInflater inflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.row_group, null);
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            // ItemI is hidden, so only ItemA to ItemH, indices 0 to 7, can be tapped, even though
            // ItemI also gets a listener below.
            layout.findViewById(R.id.ItemI).setVisibility(View.GONE);
            // Reads the theme's selectableItemBackground drawable, then recycles the TypedArray at
            // once, as TypedArray requires.
            TypedArray ta = ctx.obtainStyledAttributes(attrs);
            final Drawable drawableFromTheme = ta.getDrawable(0);
            ta.recycle();
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The popup wraps its content and is focusable, so it takes key and touch focus while
            // open.
            final PopupWindow mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            Drawable background = ContextCompat.getDrawable(ctx, R.drawable.abc_popup_background_mtrl_mult);

            mDropdown.setBackgroundDrawable(background);
            // The negated CommonFunctions.dp results move the popup left and up from its default
            // place below the anchor's bottom-left corner.
            mDropdown.showAsDropDown(v, -CommonFunctions.dp(4), -CommonFunctions.dp(10));

            // ItemA stores index 0 and each following item stores the next index, up to ItemI with
            // 8. Each then resets the tapped row's background to the theme drawable and closes the
            // popup.
            layout.findViewById(R.id.ItemA).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 0;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    // setBackground exists from API 16 (JELLY_BEAN); older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemB).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 1;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemC).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 2;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemD).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 3;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 4;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemF).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 5;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemG).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 6;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemH).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 7;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
            layout.findViewById(R.id.ItemI).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RequestBloodAdmin.this.resGr = 8;
                    RequestBloodAdmin.this.setGroup(RequestBloodAdmin.this.resGr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.setBackground(drawableFromTheme);
                    } else {
                        v.setBackgroundDrawable(drawableFromTheme);
                    }
                    mDropdown.dismiss();
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return this.resGr;
    }

    /**
     * Shows a progress dialog that a touch outside cannot close, then requests a reverse geocode.
     * For example, latitude 12.5 and longitude 77.25 give "latlng=12.5,77.25". The returned value
     * is the address field at the moment the request starts; the new address only appears later,
     * through the callback.
     */
    public String getAddress() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Wait getting Address..");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        String s = "latlng=" + this.latitude + "," + this.longitude;
        new ExecuteServices().execute("http://maps.googleapis.com/maps/api/geocode/json?" + s,
                new ExecuteServices.OnServiceExecute() {
                    @Override
                    public void onServiceExecutedResponse(final String response) {

                        // The progress dialog is dismissed before the attached check, so it closes
                        // even if the fragment has gone.
                        pd.dismiss();

                        if (RequestBloodAdmin.this.getActivity() != null) {
                            RequestBloodAdmin.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = true;
                                    try {

                                        JSONObject jObject = new JSONObject(response);

                                        // The results array is read before the status check, so a
                                        // body without results fails as a JSONException even when
                                        // the status is not OK.
                                        JSONArray jArray = jObject.getJSONArray("results");

                                        // On "OK" the first result's formatted_address becomes
                                        // both the address field and the location text. An empty
                                        // results array makes get(0) throw, which is handled as a
                                        // failure.
                                        if (jObject.getString("status").equals("OK")) {

                                            JSONObject jAddress = (JSONObject) jArray.get(0);

                                            address = jAddress.getString("formatted_address");

                                            location.setText(address);
                                        } else {
                                            success = false;
                                        }
                                    } catch (JSONException e) {
                                        success = false;
                                        e.printStackTrace();

                                    }
                                    // Each failure path, whether a non-OK status or a parse error,
                                    // shows this toast with the raw response appended.
                                    if (!success) {
                                        Toast.makeText(RequestBloodAdmin.this.getActivity(), "Failed to load location!" + response, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onServiceExecutedFailed() {
                        // On a network failure the progress dialog is dismissed only when the
                        // fragment is still attached.
                        if (RequestBloodAdmin.this.getActivity() != null) {
                            RequestBloodAdmin.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        Toast.makeText(RequestBloodAdmin.this.getActivity(), "Failed to load location!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    }
                });
        return this.address;
    }

    /**
     * AsyncTask that sends the same request parameters to the URL passed to execute and reports
     * the outcome with the same toasts as the ExecuteServices path.
     */
    public class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Sends a GET and returns the body read as ISO-8859-1, with each line ending in "\n". A
         * malformed URL or an IO error is logged and the method returns null.
         */
        public String connectionEstablished(URL url) {

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // No output: with it the connection would send a POST.
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                System.out.println("ttt " + responseCode + " ");
                InputStream is = urlConnection.getInputStream();

                try {

                    // The reader's buffer is 8 characters; readLine drops line breaks, so they are
                    // added back on append.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                        System.out.println(line + "\n");
                    }
                    is.close();
                    System.out.println("ttt mm *" + sb.toString());
                    return sb.toString();
                } catch (IOException e) {
                    System.out.println("ttt io1 " + e.getLocalizedMessage());
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
            } catch (MalformedURLException e) {
                System.out.println("ttt mal " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("ttt IO " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            System.out.println("ttt end");
            return null;
        }

        /**
         * urls[0] must have no query of its own, because "?user_id=" is appended. The body is
         * wrapped in brackets and element 0 is taken, so a single JSON object body parses. A null
         * body gives "[null]", whose element is not an object, so getJSONObject throws and result
         * stays "0"; a null address or message also ends in the catch with "0".
         */
        protected String doInBackground(String... urls) {
            String result = "0";
            try {
                URL url = new URL(urls[0] +
                        "?user_id=" + URLEncoder.encode(Preferences.getSharedPreferences(RequestBloodAdmin.this.getActivity()).getString(Preferences.USER_ID, ""), "UTF-8") +
                        "&blood_group=" + URLEncoder.encode(String.valueOf(pos), "UTF-8") +
                        "&location=" + URLEncoder.encode(address, "UTF-8") +
                        "&msg=" + URLEncoder.encode(message, "UTF-8")
                );

                String Response = connectionEstablished(url);
                JSONObject jsonobject = new JSONArray("[" + Response + "]").getJSONObject(0);
                result = jsonobject.getString("status");
                jsonobject.getString("message");
                if (result.equalsIgnoreCase("1")) {

                    System.out.println("ttt  vf sucess");

                } else {
                    System.out.println("ttt  vf sucess");

                }

            } catch (Exception e) {
                System.out.println("ttt  vf " + e.getLocalizedMessage());
                e.printStackTrace();
            }


            return result;
        }

        /**
         * Runs on the UI thread after doInBackground. A status of "1" shows success and goes back;
         * anything else shows the failure toast.
         */
        protected void onPostExecute(final String result) {
            viewProgressGone();
            if (result.equalsIgnoreCase("1")) {

                Toast.makeText(RequestBloodAdmin.this.getActivity(), "Request for blood group " + CommonFunctions.bloodGroupsWithAll[pos] + "send successfully", Toast.LENGTH_SHORT).show();
                ((HomeActivity) getActivity()).onBackPressed();
            } else {
                Toast.makeText(RequestBloodAdmin.this.getActivity(), "Request for blood group " + CommonFunctions.bloodGroupsWithAll[pos] + " failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * mdialog is created in onActivityCreated, so these helpers must not be called before that.
     */
    public void viewProgressGone() {
        this.mdialog.dismiss();
    }

    public void viewProgressVisible() {
        this.mdialog.show();
    }
}
