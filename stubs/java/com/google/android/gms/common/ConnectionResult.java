// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): why a client could not connect.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * The stand-in has no account picker or consent screen, so no failure carries a resolution.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Without a resolution there is nothing to start, as in Play services.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + ", message=" + mErrorMessage + "}";
    }
}
