// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting): writes what it is given to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
