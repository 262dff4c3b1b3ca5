// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth): a token failure the user can fix through an intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * The screen that lets the user recover, to be started for a result.
     */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
