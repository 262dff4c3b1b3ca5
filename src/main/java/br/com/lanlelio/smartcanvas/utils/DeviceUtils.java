package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Singleton describing this device, sent to the backend with the auth requests.
 */
public class DeviceUtils {

    private static DeviceUtils sInstance;

    private final Context mContext;

    private DeviceUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Replaces any existing instance.
     */
    public static void initInstance(Context context) {
        sInstance = new DeviceUtils(context);
    }

    /**
     * Null until initInstance has run.
     */
    public static DeviceUtils getInstance() {
        return sInstance;
    }

    /**
     * The ANDROID_ID of this device (per app signing key and user).
     */
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "Manufacturer Model", e.g. "Google Pixel".
     */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
