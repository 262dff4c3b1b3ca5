package br.com.lanlelio.smartcanvas.tracker.providers;

import android.content.Context;
import android.util.Log;

import br.com.lanlelio.smartcanvas.tracker.Tracker;

import java.util.HashMap;

/**
 * STAND-IN for the Google Analytics service, whose SDK can't be had here: it only logs what it
 * is given (under the tag "GoogleAnalytics").
 */
public class GoogleAnalytics implements Tracker.TrackerProvider {

    private static final String TAG = GoogleAnalytics.class.getSimpleName();

    private String mTrackId;

    public GoogleAnalytics(Context context, String trackingId) {
        Log.i(TAG, "init: trackingId=" + trackingId);
    }

    @Override
    public void track(String event, HashMap<String, String> properties) {
        Log.i(TAG, "track: " + event + " " + properties + " (user " + mTrackId + ")");
    }

    @Override
    public void identify(String trackId, HashMap<String, String> properties) {
        mTrackId = trackId;
        Log.i(TAG, "identify: " + trackId + " " + properties);
    }

    @Override
    public void flush() {
        Log.i(TAG, "flush");
    }

    @Override
    public void logout() {
        Log.i(TAG, "logout: " + mTrackId);
        mTrackId = null;
    }
}
