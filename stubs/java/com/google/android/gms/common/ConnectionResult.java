/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a connection attempt,
 * carrying its error code. Only SIGN_IN_REQUIRED has a resolution (the sign-in screen); starting
 * it launches an intent with action "com.google.android.gms.common.RESOLVE_CONNECTION" and the
 * int extra "errorCode".
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int m_ErrorCode;

    public ConnectionResult(int errorCode)
    {
        m_ErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_ErrorCode;
    }

    /**
     * The real ConnectionResult has a resolution only when built with a PendingIntent, but here
     * the code SIGN_IN_REQUIRED alone gives one.
     */
    public boolean hasResolution()
    {
        return m_ErrorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (!hasResolution())
        {
            throw new IntentSender.SendIntentException("No resolution for " + getErrorMessage());
        }
        Intent intent = new Intent("com.google.android.gms.common.RESOLVE_CONNECTION");
        intent.putExtra("errorCode", m_ErrorCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public String getErrorMessage()
    {
        return GooglePlayServicesUtil.getErrorString(m_ErrorCode);
    }
}
