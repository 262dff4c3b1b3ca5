/*
 * Holds one instance with the system clipboard service, fetched through the application context;
 * initInstance builds it.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * Singleton holding the system clipboard service.
 */
public class ClipboardUtils {

    private static ClipboardUtils sInstance;

    private final ClipboardManager mClipboardManager;

    private ClipboardUtils(Context context) {
        // The application context keeps no activity alive through this field.
        mClipboardManager = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Replaces any existing instance.
     */
    public static void initInstance(Context context) {
        sInstance = new ClipboardUtils(context);
    }
}
