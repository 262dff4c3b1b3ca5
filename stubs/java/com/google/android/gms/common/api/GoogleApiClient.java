// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): connects at once when the device holds a Google account.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<>(builder.mConnectionFailedListeners);
    }

    /**
     * Connects on the spot and calls back before returning: onConnected when the device's
     * AccountManager holds a Google ("com.google") account, otherwise onConnectionFailed with
     * SIGN_IN_REQUIRED and no resolution (the stand-in has no account picker). Does nothing while
     * connected.
     */
    public void connect() {
        if (mConnected) {
            return;
        }
        if (AccountManager.get(mContext).getAccountsByType("com.google").length > 0) {
            mConnected = true;
            Log.i(TAG, "connected");
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    "No Google account on this device");
            Log.w(TAG, "connection failed: " + result);
            for (OnConnectionFailedListener listener : new ArrayList<>(mConnectionFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /**
     * Like Play services, disconnecting calls no callback.
     */
    public void disconnect() {
        mConnected = false;
        Log.i(TAG, "disconnected");
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Always false: connect() finishes before it returns.
     */
    public boolean isConnecting() {
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        /**
         * The stand-in serves every API without options, so the API and its options are not kept.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * Scopes are granted as asked; the stand-in's token does not depend on them.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
