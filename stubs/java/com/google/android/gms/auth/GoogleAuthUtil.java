// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth): issues a token naming a Google account the device holds.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    /**
     * Every token starts with this, followed by the account name: "standin-google:ana@company.example".
     */
    private static final String TOKEN_PREFIX = "standin-google:";

    /**
     * The account must be a Google ("com.google") account held by the device's AccountManager,
     * otherwise this throws GoogleAuthException("BadUsername"), as Play services does. The scope
     * does not change the token.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + account.name;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
