/*
 * Stand-in for Google Play services' GoogleAuthUtil. Tokens come from Google's token server,
 * which no machine here reaches, so getToken always fails as an unreachable server does.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil
{
    private GoogleAuthUtil()
    {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException
    {
        throw new IOException("Cannot reach Google's token server to get a " + scope + " token for " + accountName);
    }
}
