// Stand-in for Google Play services' availability check: services are present unless a test says otherwise.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The device's state: SUCCESS, or a test's missing (1), out of date (2) or disabled (3). */
    public static int status = ConnectionResult.SUCCESS;

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** Missing (1), out of date (2) and disabled (3) services are the ones a user can fix. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
