// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging in Play services): the scope of a GCM registration token.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
