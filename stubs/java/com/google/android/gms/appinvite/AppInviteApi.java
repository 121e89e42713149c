/*
 * Stand-in for Google Play services' AppInviteApi (reached as AppInvite.AppInviteApi).
 * getInvitation answers with the activity's launch intent, with success status when it carries a
 * referral (see AppInviteReferral) and a generic error (13) otherwise (the project never asks it
 * to launch the deep link). convertInvitation succeeds for
 * a non-empty invitation id.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInviteApi
{
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;

    AppInviteApi()
    {
    }

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink)
    {
        Intent intent = activity.getIntent();
        boolean hasReferral = AppInviteReferral.hasReferral(intent);
        return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult(new Status(hasReferral ? SUCCESS : ERROR), intent));
    }

    public PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId)
    {
        boolean known = invitationId != null && !invitationId.isEmpty();
        return new PendingResult<Status>(new Status(known ? SUCCESS : ERROR));
    }
}
