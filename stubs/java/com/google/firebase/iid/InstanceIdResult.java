/*
 * Stand-in for Firebase's InstanceIdResult: carries this app instance's push token.
 */
package com.google.firebase.iid;

public final class InstanceIdResult
{
    private final String m_Token;

    InstanceIdResult(String token)
    {
        m_Token = token;
    }

    public String getToken()
    {
        return m_Token;
    }
}
