/*
 * Stand-in for Google Play services' AppInviteInvitationResult: the status of an invitation check
 * and the intent the app was launched with.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class AppInviteInvitationResult implements Result
{
    private final Status m_Status;
    private final Intent m_Intent;

    AppInviteInvitationResult(Status status, Intent intent)
    {
        m_Status = status;
        m_Intent = intent;
    }

    @Override
    public Status getStatus()
    {
        return m_Status;
    }

    public Intent getInvitationIntent()
    {
        return m_Intent;
    }
}
