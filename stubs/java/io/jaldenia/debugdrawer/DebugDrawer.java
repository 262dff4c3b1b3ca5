// Stand-in for io.jaldenia.debugdrawer.DebugDrawer (debug drawer library): holds the modules and passes the activity's start and stop on to them.
package io.jaldenia.debugdrawer;

import io.jaldenia.debugdrawer.base.DebugModule;

import java.util.Arrays;
import java.util.List;

public class DebugDrawer {

    private final List<DebugModule> mModules;

    public DebugDrawer(DebugModule... modules) {
        mModules = Arrays.asList(modules);
    }

    public void onStart() {
        for (DebugModule module : mModules) {
            module.onStart();
        }
    }

    public void onStop() {
        for (DebugModule module : mModules) {
            module.onStop();
        }
    }

    /**
     * Closes the drawer; each module hears onClosed.
     */
    public void closeDrawer() {
        for (DebugModule module : mModules) {
            module.onClosed();
        }
    }
}
