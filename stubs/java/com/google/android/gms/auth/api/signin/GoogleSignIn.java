/*
 * Stand-in for Google Play services' GoogleSignIn: holds the last signed-in account for the
 * process (none at first) and makes sign-in clients.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn
{
    private static GoogleSignInAccount s_LastAccount = null;

    private GoogleSignIn()
    {
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return s_LastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account)
    {
        s_LastAccount = account;
    }
}
