/*
 * Keeps one process-wide instance that passes each track, identify, flush and logout call to every
 * provider in its list, in the order addProvider received them. All these methods lock the same
 * instance, so a list change and a dispatch never overlap. A provider only gets calls made after
 * it is added; earlier calls are not replayed to it.
 */
package br.com.lanlelio.smartcanvas.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands every tracking call on to each registered analytics provider, in the order they were
 * added.
 */
public class Tracker {

    private static Tracker sInstance;

    private final List<TrackerProvider> mProviders = new ArrayList<>();

    private Tracker() {
    }

    /**
     * Built on the first call; the lock keeps two threads from building two instances.
     */
    public static synchronized Tracker getInstance() {
        if (sInstance == null) {
            sInstance = new Tracker();
        }
        return sInstance;
    }

    public synchronized void addProvider(TrackerProvider provider) {
        // Duplicates are not checked, so a provider added twice gets every call twice.
        mProviders.add(provider);
    }

    /* ********************************************************************************************
     * Tracking
     * ***************************************************************************************** */

    public synchronized void track(String event, HashMap<String, String> properties) {
        // An exception from one provider leaves the loop, so later providers miss that call.
        for (TrackerProvider provider : mProviders) {
            provider.track(event, properties);
        }
    }

    /**
     * Names the signed-in user for the following events.
     */
    public synchronized void identify(String trackId, HashMap<String, String> properties) {
        for (TrackerProvider provider : mProviders) {
            provider.identify(trackId, properties);
        }
    }

    /**
     * Sends what the providers hold.
     */
    public synchronized void flush() {
        for (TrackerProvider provider : mProviders) {
            provider.flush();
        }
    }

    /**
     * Forgets the signed-in user.
     */
    public synchronized void logout() {
        for (TrackerProvider provider : mProviders) {
            provider.logout();
        }
    }

    /**
     * An analytics service.
     */
    public interface TrackerProvider {

        void track(String event, HashMap<String, String> properties);

        void identify(String trackId, HashMap<String, String> properties);

        void flush();

        void logout();
    }
}
