package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * DrawerLayout that ThemedLayoutInflateUtils puts in place of every inflated DrawerLayout. Its drag
 * helper can read a pointer index that a multi-touch gesture has already released, which throws
 * "pointerIndex out of range"; that touch is dropped here instead of crashing the screen.
 */
public class DrawerLayoutHack extends DrawerLayout {

    public DrawerLayoutHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(getClass().getSimpleName(), "onInterceptTouchEvent: " + e.getMessage());
            return false;
        }
    }
}
