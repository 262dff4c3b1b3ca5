// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
