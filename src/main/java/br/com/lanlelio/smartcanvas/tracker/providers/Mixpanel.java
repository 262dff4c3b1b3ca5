package br.com.lanlelio.smartcanvas.tracker.providers;

import android.content.Context;
import android.util.Log;

import br.com.lanlelio.smartcanvas.tracker.Tracker;

import java.util.HashMap;

/**
 * STAND-IN for the Mixpanel analytics service, whose SDK can't be had here: it only logs what it
 * is given (under the tag "Mixpanel").
 */
public class Mixpanel implements Tracker.TrackerProvider {

    private static final String TAG = Mixpanel.class.getSimpleName();

    private String mTrackId;

    public Mixpanel(Context context, String token) {
        Log.i(TAG, "init: token=" + token);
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
