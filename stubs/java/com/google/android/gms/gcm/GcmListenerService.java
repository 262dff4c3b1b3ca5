// Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Cloud Messaging in Play services): hands a push given by a run to the app's listener service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    /**
     * The action the app's listener service declares in its intent filter, as for Play services.
     */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivers one push, as the GCM connection would: finds the app's service that declares the
     * ACTION_RECEIVE intent filter, creates it on the context, calls onMessageReceived(from, data)
     * on the calling thread, then destroys it. Returns false when the app declares no such
     * service.
     */
    public static boolean deliver(Context context, String from, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service in " + context.getPackageName() + " handles " + ACTION_RECEIVE);
            return false;
        }
        String className = services.get(0).serviceInfo.name;
        GcmListenerService service;
        try {
            service = (GcmListenerService) Class.forName(className, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
        Log.i(TAG, "deliver from " + from + " to " + className + ": " + data);
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        try {
            service.onMessageReceived(from, new Bundle(data));
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
