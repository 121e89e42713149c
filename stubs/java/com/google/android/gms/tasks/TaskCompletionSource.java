/*
 * Stand-in for Google Play services' TaskCompletionSource: how the other stand-ins make a Task
 * and complete it, once, with a result or an exception.
 */
package com.google.android.gms.tasks;

public final class TaskCompletionSource<T>
{
    private final Task<T> m_Task = new Task<T>();

    public Task<T> getTask()
    {
        return m_Task;
    }

    public void setResult(T result)
    {
        m_Task.complete(result, null);
    }

    public void setException(Exception exception)
    {
        m_Task.complete(null, exception);
    }
}
