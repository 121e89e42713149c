/*
 * Stand-in for Google Play services' GoogleSignInApi (reached as Auth.GoogleSignInApi): reads the
 * result intent the account picker returns. One carrying the String extra "authAccount" (the
 * account's e-mail) is a successful sign-in with that account, which becomes the last signed-in
 * account. Any other is a failure with the status in its int extra "status" (a generic error, 13,
 * when absent or 0); a null intent is that generic failure too.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi
{
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;

    public GoogleSignInResult getSignInResultFromIntent(Intent data)
    {
        if (data == null)
        {
            return new GoogleSignInResult(null, new Status(ERROR));
        }
        String email = data.getStringExtra("authAccount");
        if (email == null)
        {
            int statusCode = data.getIntExtra("status", ERROR);
            return new GoogleSignInResult(null, new Status(statusCode != SUCCESS ? statusCode : ERROR));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email);
        GoogleSignIn.setLastSignedInAccount(account);
        return new GoogleSignInResult(account, new Status(SUCCESS));
    }
}
