/*
 * Stand-in for Google Play services' PendingResult: the answer to a call, computed when the call
 * is made. await() returns it at once; setResultCallback delivers it in a post to the main looper,
 * as a service's answer arrives.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result>
{
    private final R m_Result;

    public PendingResult(R result)
    {
        m_Result = result;
    }

    /**
     * Never blocks, unlike the real await.
     */
    public R await()
    {
        return m_Result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(m_Result);
            }
        });
    }
}
