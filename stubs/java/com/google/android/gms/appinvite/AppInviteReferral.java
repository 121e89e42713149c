/*
 * Stand-in for Google Play services' AppInviteReferral: reads an invitation from the intent an app
 * was launched with. The extras are String "invitationId", String "deepLink" and boolean
 * "openedFromPlayStore"; the intent carries a referral when it has an invitation id or a deep link.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral
{
    private AppInviteReferral()
    {
    }

    public static boolean hasReferral(Intent intent)
    {
        return intent != null && (intent.getStringExtra("invitationId") != null || intent.getStringExtra("deepLink") != null);
    }

    public static String getDeepLink(Intent intent)
    {
        return intent.getStringExtra("deepLink");
    }

    public static String getInvitationId(Intent intent)
    {
        return intent.getStringExtra("invitationId");
    }

    public static boolean isOpenedFromPlayStore(Intent intent)
    {
        return intent.getBooleanExtra("openedFromPlayStore", false);
    }
}
