/*
 * Stand-in for Google Play services' GoogleSignInClient. Its tasks complete at once. silentSignIn
 * restores the last signed-in account or fails; signOut and revokeAccess forget it and succeed.
 * getSignInIntent is the account picker: action "com.google.android.gms.auth.GOOGLE_SIGN_IN" with
 * the options as extras (boolean "requestEmail", boolean "requestProfile", String
 * "serverClientId" when an ID token is asked for). The host returns the picker's result intent
 * to Auth.GoogleSignInApi.getSignInResultFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignInClient
{
    private final GoogleSignInOptions m_Options;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        m_Options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<GoogleSignInAccount>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account != null)
        {
            source.setResult(account);
        }
        else
        {
            // Fails with a plain Exception, whereas Play services fails with an ApiException whose
            // status is SIGN_IN_REQUIRED.
            source.setException(new Exception("Sign-in required: no account has signed in"));
        }
        return source.getTask();
    }

    public Intent getSignInIntent()
    {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.putExtra("requestEmail", m_Options.m_Email);
        intent.putExtra("requestProfile", m_Options.m_Profile);
        if (m_Options.m_ServerClientId != null)
        {
            intent.putExtra("serverClientId", m_Options.m_ServerClientId);
        }
        return intent;
    }

    public Task<Void> signOut()
    {
        return forgetAccount();
    }

    public Task<Void> revokeAccess()
    {
        return forgetAccount();
    }

    private Task<Void> forgetAccount()
    {
        GoogleSignIn.setLastSignedInAccount(null);
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        source.setResult(null);
        return source.getTask();
    }
}
