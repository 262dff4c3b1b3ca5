// Stand-in for io.fabric.sdk.android.Fabric (Fabric, the kit loader of Crashlytics): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public final class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        Log.i(TAG, "with " + context.getPackageName() + ": " + Arrays.toString(kits));
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
