package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager that ThemedLayoutInflateUtils puts in place of every inflated ViewPager. A multi-touch
 * gesture can make the pager read a pointer index that is already gone, and the framework then
 * throws "pointerIndex out of range"; that touch is dropped here instead of crashing the screen.
 */
public class ViewPagerHack extends ViewPager {

    public ViewPagerHack(Context context, AttributeSet attrs) {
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
