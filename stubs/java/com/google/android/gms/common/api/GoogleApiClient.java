/*
 * Stand-in for Google Play services' GoogleApiClient. Connecting always succeeds: connect() makes
 * the client connecting and posts to the main looper, where it becomes connected and calls
 * onConnected(null) on every ConnectionCallbacks. disconnect() drops both states (a pending
 * connect then does nothing); reconnect() is disconnect() followed by connect(). Connection
 * failures are never reported by the client itself. getAccountName() gives the Games stand-in the
 * account set through the builder.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final List<ConnectionCallbacks> m_Callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> m_FailedListeners = new ArrayList<OnConnectionFailedListener>();
        private String m_AccountName = null;

        public Builder(Context context)
        {
        }

        /**
         * The API is ignored, as are scopes below, so the client behaves the same whatever it was
         * built with.
         */
        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            m_Callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            m_FailedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName)
        {
            m_AccountName = accountName;
            return this;
        }

        /**
         * The library refuses to build a client with no API added, but this stub builds one
         * regardless.
         */
        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> m_Callbacks;
    private final List<OnConnectionFailedListener> m_FailedListeners;
    private final String m_AccountName;
    private boolean m_Connected = false;
    private boolean m_Connecting = false;

    private GoogleApiClient(Builder builder)
    {
        m_Callbacks = new ArrayList<ConnectionCallbacks>(builder.m_Callbacks);
        m_FailedListeners = new ArrayList<OnConnectionFailedListener>(builder.m_FailedListeners);
        m_AccountName = builder.m_AccountName;
    }

    public String getAccountName()
    {
        return m_AccountName;
    }

    public synchronized boolean isConnected()
    {
        return m_Connected;
    }

    public synchronized boolean isConnecting()
    {
        return m_Connecting;
    }

    public synchronized void connect()
    {
        if (m_Connected || m_Connecting)
        {
            return;
        }
        m_Connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                finishConnect();
            }
        });
    }

    public synchronized void disconnect()
    {
        m_Connected = false;
        m_Connecting = false;
    }

    public synchronized void reconnect()
    {
        disconnect();
        connect();
    }

    public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
    {
        m_FailedListeners.remove(listener);
    }

    private void finishConnect()
    {
        List<ConnectionCallbacks> callbacks;
        synchronized (this)
        {
            if (!m_Connecting)
            {
                return;
            }
            m_Connecting = false;
            m_Connected = true;
            callbacks = new ArrayList<ConnectionCallbacks>(m_Callbacks);
        }
        for (ConnectionCallbacks callback : callbacks)
        {
            callback.onConnected(null);
        }
    }
}
