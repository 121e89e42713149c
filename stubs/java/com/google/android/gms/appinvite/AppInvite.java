/*
 * Stand-in for Google Play services' AppInvite entry point: the API to build a client with and
 * the invitation calls.
 */
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite
{
    public static final Api API = new Api("AppInvite.API");
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite()
    {
    }
}
