// Stand-in for com.google.android.gms.iid.InstanceID (Instance ID in Play services): hands out registration tokens for this app install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static final String PREFS_NAME = "standin-instance-id";
    private static final String KEY_ID = "id";

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All state lives in the app's preferences, so every instance of one app agrees.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * "standin-gcm:<authorizedEntity>:<scope>:<install id>", where the install id is a random UUID
     * made on first use and kept in the app's preferences, so the same sender and scope always get
     * the same token on one install. The options are not used.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        return "standin-gcm:" + authorizedEntity + ":" + scope + ":" + getId();
    }

    private synchronized String getId() {
        String id = mPreferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
