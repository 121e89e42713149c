/*
 * Stand-in for Google Play services' GoogleSignInAccount: a signed-in Google account, known by
 * its e-mail (shown by toString).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
    private final String m_Email;

    GoogleSignInAccount(String email)
    {
        m_Email = email;
    }

    @Override
    public String toString()
    {
        return "GoogleSignInAccount{" + m_Email + "}";
    }
}
