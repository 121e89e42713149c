/*
 * Stand-in for Google Play services' AppInviteApi (reached as AppInvite.AppInviteApi).
 * getInvitation answers with the activity's launch intent, with success status when it carries a
 * referral (see AppInviteReferral) and a generic error (13) otherwise; with autoLaunchDeepLink it
 * also starts an ACTION_VIEW activity for the referral's deep link. convertInvitation succeeds for
 * a non-empty invitation id.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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
        String deepLink = hasReferral ? AppInviteReferral.getDeepLink(intent) : null;
        if (autoLaunchDeepLink && deepLink != null)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        }
        return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult(new Status(hasReferral ? SUCCESS : ERROR), intent));
    }

    public PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId)
    {
        boolean known = invitationId != null && !invitationId.isEmpty();
        return new PendingResult<Status>(new Status(known ? SUCCESS : ERROR));
    }
}
