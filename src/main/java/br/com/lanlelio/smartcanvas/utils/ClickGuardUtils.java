package br.com.lanlelio.smartcanvas.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Guards click listeners against repeated taps.
 */
public class ClickGuardUtils {

    /**
     * Clicks within this many milliseconds of a handled click are ignored.
     */
    private static final long GUARD_INTERVAL_MS = 1000;

    /**
     * A click listener that ignores clicks arriving within {@link #GUARD_INTERVAL_MS} of the last
     * handled one. A click counts as handled when {@link #onClicked()} returns true; a false return
     * leaves the next click free.
     */
    public static abstract class GuardedOnClickListener implements View.OnClickListener {

        private long mLastHandledClick = -GUARD_INTERVAL_MS;

        @Override
        public final void onClick(View view) {
            long now = SystemClock.elapsedRealtime();
            if (now - mLastHandledClick < GUARD_INTERVAL_MS) {
                return;
            }
            if (onClicked()) {
                mLastHandledClick = now;
            }
        }

        public abstract boolean onClicked();
    }
}
