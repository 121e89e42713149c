/*
 * Stand-in for Google Play services' Scope: names an OAuth scope (such as Games.SCOPE_GAMES) that
 * a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Scope
{
    private final String m_Uri;

    public Scope(String uri)
    {
        m_Uri = uri;
    }

    @Override
    public String toString()
    {
        return m_Uri;
    }
}
