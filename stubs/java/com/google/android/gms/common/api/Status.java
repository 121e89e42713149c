/*
 * Stand-in for Google Play services' Status: a status code where 0 means success and 14 means the
 * call was interrupted (GamesStatusCodes.STATUS_OK and STATUS_INTERRUPTED use these values).
 */
package com.google.android.gms.common.api;

public final class Status implements Result
{
    private static final int SUCCESS = 0;
    private static final int INTERRUPTED = 14;

    private final int m_StatusCode;

    public Status(int statusCode)
    {
        m_StatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return m_StatusCode;
    }

    public boolean isSuccess()
    {
        // Only 0; real Status also accepts negative codes.
        return m_StatusCode == SUCCESS;
    }

    public boolean isInterrupted()
    {
        return m_StatusCode == INTERRUPTED;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + m_StatusCode + "}";
    }
}
