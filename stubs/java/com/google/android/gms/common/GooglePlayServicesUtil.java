/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: Play services count as present, and
 * error codes are named after their ConnectionResult constants (unknown codes by number).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    public static int isGooglePlayServicesAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static String getErrorString(int errorCode)
    {
        switch (errorCode)
        {
        case ConnectionResult.SUCCESS: return "SUCCESS";
        case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
        case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
        case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
        }
        // Codes other than these five come back as a bare number here, while the library names
        // many more codes and marks unknown ones as such.
        return Integer.toString(errorCode);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        return GoogleApiAvailability.buildErrorDialog(activity, errorCode, requestCode, cancelListener);
    }
}
