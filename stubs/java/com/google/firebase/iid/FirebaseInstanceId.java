/*
 * Stand-in for Firebase's FirebaseInstanceId. The token is made once per process (a random UUID).
 * getInstanceId's task completes in a post to the main looper, as the service's answer arrives,
 * so listeners added right after the call run in that post.
 */
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class FirebaseInstanceId
{
    private static final FirebaseInstanceId s_Instance = new FirebaseInstanceId();
    /**
     * New each process; the real token persists across app restarts.
     */
    private static final String s_Token = UUID.randomUUID().toString();

    private FirebaseInstanceId()
    {
    }

    public static FirebaseInstanceId getInstance()
    {
        return s_Instance;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                source.setResult(new InstanceIdResult(s_Token));
            }
        });
        return source.getTask();
    }
}
