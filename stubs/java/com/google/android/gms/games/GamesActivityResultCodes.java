/*
 * Stand-in for Google Play Games' GamesActivityResultCodes: result codes the games screens return.
 * All distinct and none equal to Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_LICENSE_FAILED = 10003;
    public static final int RESULT_APP_MISCONFIGURED = 10004;
    public static final int RESULT_LEFT_ROOM = 10005;
    public static final int RESULT_NETWORK_FAILURE = 10006;

    private GamesActivityResultCodes()
    {
    }
}
