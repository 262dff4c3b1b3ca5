/*
 * Interpolates linearly from the marker's position at call time, timed by uptime so slow frames
 * don't slow the move.
 */
package com.zendabex.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a marker in a straight line to a new position over a given time, on the main thread.
 */
public class GeoAnimator {
    /**
     * About 60 frames a second.
     */
    private static final int FRAME_MS = 16;

    public static void doAnimation(final Marker marker, final LatLng target, final int durationMs) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final LatLng start = marker.getPosition();
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Elapsed fraction capped at 1: 250 ms into 1000 ms gives 0.25; a zero or negative
                // duration jumps straight to the target.
                float t = durationMs <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) durationMs);
                marker.setPosition(new LatLng(start.latitude + (target.latitude - start.latitude) * t,
                        start.longitude + (target.longitude - start.longitude) * t));
                // Stops reposting once the target is reached exactly.
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        });
    }
}
