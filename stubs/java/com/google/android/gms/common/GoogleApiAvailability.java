/*
 * Stand-in for Google Play services' GoogleApiAvailability: Play services count as present.
 * Missing, outdated or disabled services are the user-resolvable errors. Error dialogs are plain
 * AlertDialogs: for a resolvable error the positive button opens Play services' store page (an
 * ACTION_VIEW intent) for result with the given request code; otherwise the only button cancels
 * the dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class GoogleApiAvailability
{
    private static final GoogleApiAvailability s_Instance = new GoogleApiAvailability();

    private GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return s_Instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        // Always SUCCESS here; the real check reports missing, disabled or outdated Play services.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING
            || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return buildErrorDialog(activity, errorCode, requestCode, null);
    }

    static Dialog buildErrorDialog(final Activity activity, int errorCode, final int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("Google Play services error: " + GooglePlayServicesUtil.getErrorString(errorCode))
            .setOnCancelListener(cancelListener);
        if (s_Instance.isUserResolvableError(errorCode))
        {
            builder.setPositiveButton("Resolve", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
        else
        {
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
        }
        return builder.create();
    }
}
