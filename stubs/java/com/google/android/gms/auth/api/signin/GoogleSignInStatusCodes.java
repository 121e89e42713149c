/*
 * Stand-in for Google Play services' GoogleSignInStatusCodes: the status a sign-in result carries
 * when the network failed.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes
{
    public static final int NETWORK_ERROR = 7;

    private GoogleSignInStatusCodes()
    {
    }
}
