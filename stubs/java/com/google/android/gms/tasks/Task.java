/*
 * Stand-in for Google Play services' Task: an answer that completes once, with a result or an
 * exception, through its TaskCompletionSource. Listeners run on the completing thread; one added
 * after completion runs at once.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public final class Task<T>
{
    private final List<OnCompleteListener<T>> m_Listeners = new ArrayList<OnCompleteListener<T>>();
    private boolean m_Complete = false;
    private T m_Result = null;
    private Exception m_Exception = null;

    Task()
    {
    }

    public synchronized boolean isSuccessful()
    {
        return m_Complete && m_Exception == null;
    }

    public synchronized T getResult()
    {
        if (!m_Complete)
        {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (m_Exception != null)
        {
            // The library throws RuntimeExecutionException here, but this stub wraps the failure
            // in a plain RuntimeException, so a catch for the former misses it.
            throw new RuntimeException("Task failed", m_Exception);
        }
        return m_Result;
    }

    public synchronized Exception getException()
    {
        return m_Exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
    {
        synchronized (this)
        {
            if (!m_Complete)
            {
                m_Listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    void complete(T result, Exception exception)
    {
        List<OnCompleteListener<T>> listeners;
        synchronized (this)
        {
            if (m_Complete)
            {
                throw new IllegalStateException("Task is already complete");
            }
            m_Complete = true;
            m_Result = result;
            m_Exception = exception;
            listeners = new ArrayList<OnCompleteListener<T>>(m_Listeners);
            m_Listeners.clear();
        }
        for (OnCompleteListener<T> listener : listeners)
        {
            listener.onComplete(this);
        }
    }
}
