// Stand-in for io.jaldenia.debugdrawer.base.DebugModule (debug drawer library): one section of the debug drawer.
package io.jaldenia.debugdrawer.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface DebugModule {

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    void onOpened();

    void onClosed();

    void onResume();

    void onPause();

    void onStart();

    void onStop();
}
