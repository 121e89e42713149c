/*
 * Stand-in for Google Play services' Api: names an API (such as Games.API) that a GoogleApiClient
 * is built with.
 */
package com.google.android.gms.common.api;

public final class Api
{
    private final String m_Name;

    public Api(String name)
    {
        m_Name = name;
    }

    @Override
    public String toString()
    {
        return m_Name;
    }
}
