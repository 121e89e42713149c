/*
 * Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (e-mail,
 * profile, an ID token for a server client id). DEFAULT_SIGN_IN asks for none of them.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
    /**
     * No profile is requested here, unlike Play services, whose DEFAULT_SIGN_IN includes the basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    final boolean m_Email;
    final boolean m_Profile;
    final String m_ServerClientId;

    private GoogleSignInOptions(boolean email, boolean profile, String serverClientId)
    {
        m_Email = email;
        m_Profile = profile;
        m_ServerClientId = serverClientId;
    }

    public static final class Builder
    {
        private boolean m_Email;
        private boolean m_Profile;
        private String m_ServerClientId;

        public Builder(GoogleSignInOptions options)
        {
            m_Email = options.m_Email;
            m_Profile = options.m_Profile;
            m_ServerClientId = options.m_ServerClientId;
        }

        public Builder requestEmail()
        {
            m_Email = true;
            return this;
        }

        public Builder requestProfile()
        {
            m_Profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            // Unlike Play services, this accepts any id, even an empty one.
            m_ServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(m_Email, m_Profile, m_ServerClientId);
        }
    }
}
