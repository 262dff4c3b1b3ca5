// Stand-in for com.google.android.gms.plus.Account (Google+ API in Play services): the Google account behind a connected client.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Account {

    private static final String TAG = "Plus.AccountApi";

    Account() {
    }

    /**
     * The client's account: the first Google ("com.google") account in the device's
     * AccountManager. Throws IllegalStateException when the client is not connected, as Play
     * services does.
     */
    static android.accounts.Account of(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        android.accounts.Account[] accounts =
                AccountManager.get(client.getContext()).getAccountsByType("com.google");
        if (accounts.length == 0) {
            throw new IllegalStateException("No Google account on this device");
        }
        return accounts[0];
    }

    public String getAccountName(GoogleApiClient client) {
        return of(client).name;
    }

    /**
     * The stand-in has no account picker: the default account is always the device's first
     * Google account, so there is no choice to forget. Requires a connected client.
     */
    public void clearDefaultAccount(GoogleApiClient client) {
        Log.i(TAG, "clearDefaultAccount: " + of(client).name);
    }

    /**
     * Disconnects the client and reports success at once.
     */
    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        Log.i(TAG, "revokeAccessAndDisconnect: " + of(client).name);
        client.disconnect();
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }
}
