/*
 * Receives a loaded bitmap and the HTTP status of its request.
 */
package com.zendabex.util.uri;

import android.graphics.Bitmap;

public interface BitmapLoaderListener {
    void onResult(Bitmap icon, int status);
}
