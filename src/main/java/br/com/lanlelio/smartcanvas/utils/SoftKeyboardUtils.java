/*
 * Tracks whether the soft keyboard is showing over an activity's root layout, lets callers open or
 * close it, and lets them subscribe to changes. The constructor registers a global layout listener
 * on the root. On every layout pass it compares the visible window frame with the root view
 * height. On each flip between shown and hidden it updates mIsKeyboardShow, clears
 * mIsKeyboardAnimating and notifies the registered callbacks. openSoftKeyboard and
 * closeSoftKeyboard share those two flags: they act only when the state differs from the wanted
 * one, set the animating flag before toggling, and retry on the main thread handler while the flag
 * is set.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to deal with soft keyboard.
 */
public class SoftKeyboardUtils {

    private final Context mContext;
    private ViewGroup mLayout;
    private List<EditText> mEditTextList;
    private InputMethodManager mInputMethodManager;
    private SoftKeyboardChangesListener mSoftKeyboardChangesListener;
    private Rect mVisibleDisplayFrame;
    private int[] mCoords;
    /**
     * Kept current by the layout listener; open and close read it to decide whether a toggle is
     * needed at all.
     */
    private boolean mIsKeyboardShow;
    /**
     * Set by open or close just before toggling and cleared either by the listener when the state
     * flips or by the delayed check 256 ms later; while it is true, further open or close requests
     * are postponed.
     */
    private boolean mIsKeyboardAnimating;

    public SoftKeyboardUtils(BaseActivity baseActivity) {
        this.mContext = baseActivity.getBaseContext();
        // mLayout must be assigned before the two helper calls below, because both read it.
        this.mLayout = baseActivity.getRootView();
        this.mVisibleDisplayFrame = new Rect();

        keyboardHideByDefault();
        initEditTexts(mLayout);

        this.mInputMethodManager = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.mCoords = new int[2];
        this.mIsKeyboardShow = false;
        this.mIsKeyboardAnimating = false;

        mSoftKeyboardChangesListener = new SoftKeyboardChangesListener();
        // From here on every global layout of the root re-evaluates the keyboard state, so
        // mIsKeyboardShow starts false and becomes true on the first pass where the keyboard
        // covers more than 15% of the height.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardChangesListener);
    }

    public void openSoftKeyboard() {
        if (!mIsKeyboardShow) {
            // The layout listener clears mIsKeyboardAnimating when it sees the keyboard state flip,
            // or it is cleared 256 ms after a toggle that did not show the keyboard. Until then the
            // call is retried every 256 ms on the main thread.
            if (mIsKeyboardAnimating) {
                // Retry later, while the keyboard is still animating
                AppHelper.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSoftKeyboard();
                    }
                }, 256);
            } else {
                // Set before toggling so that a second call arriving during the animation is
                // deferred instead of toggling again.
                mIsKeyboardAnimating = true;
                mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                AppHelper.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the keyboard appeared within 256 ms, the listener has already cleared
                        // the flag; otherwise it is cleared here so later calls are not deferred
                        // indefinitely.
                        if (!mIsKeyboardShow) {
                            mIsKeyboardAnimating = false;
                        }
                    }
                }, 256);
            }
        }
    }

    /**
     * Mirrors openSoftKeyboard: acts only while the keyboard is showing and defers while a toggle
     * is in progress. Otherwise it toggles, then clears the animating flag after 256 ms if the
     * keyboard is still shown.
     */
    public void closeSoftKeyboard() {
        if (mIsKeyboardShow) {
            if (mIsKeyboardAnimating) {
                // Retry later, while the keyboard is still animating
                AppHelper.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeSoftKeyboard();
                    }
                }, 256);
            } else {
                mIsKeyboardAnimating = true;
                mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                AppHelper.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsKeyboardShow) {
                            mIsKeyboardAnimating = false;
                        }
                    }
                }, 256);
            }
        }
    }

    /**
     * Callbacks are kept in a list, so adding the same one twice makes it fire twice per change,
     * and one removal drops only one occurrence.
     */
    public void addSoftKeyboardCallback(SoftKeyboardChanged mCallback) {
        mSoftKeyboardChangesListener.addCallback(mCallback);
    }

    public void removeSoftKeyboardCallback(SoftKeyboardChanged mCallback) {
        mSoftKeyboardChangesListener.removeCallback(mCallback);
    }

    public void removeAllSoftKeyboardCallbacks() {
        mSoftKeyboardChangesListener.removeAllCallbacks();
    }


    public interface SoftKeyboardChanged {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    /**
     * Returns the screen y of the root layout's bottom edge, its on-screen top plus its height;
     * for example, a top of 75 and a height of 1000 give 1075.
     */
    private int getLayoutCoordinates() {
        mLayout.getLocationOnScreen(mCoords);
        return mCoords[1] + mLayout.getHeight();
    }

    /**
     * Lets the root layout take focus, including in touch mode.
     */
    private void keyboardHideByDefault() {
        mLayout.setFocusable(true);
        mLayout.setFocusableInTouchMode(true);
    }

    /**
     * Walks the view tree depth first, descending into each child group before checking the next
     * sibling. It collects every EditText at any depth and turns its cursor on; the list is
     * created on the first call and shared by the recursive calls.
     */
    private void initEditTexts(ViewGroup viewgroup) {

        if (mEditTextList == null) {
            mEditTextList = new ArrayList<EditText>();
        }

        int childCount = viewgroup.getChildCount();

        for (int i = 0; i <= childCount - 1; i++) {
            View v = viewgroup.getChildAt(i);

            if (v instanceof ViewGroup) {
                initEditTexts((ViewGroup) v);
            }

            if (v instanceof EditText) {
                EditText et = (EditText) v;
                et.setCursorVisible(true);
                mEditTextList.add(et);
            }

        }
    }

    private class SoftKeyboardChangesListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final float THRESHOLD = 0.15f;
        private List<SoftKeyboardChanged> mCallbacks;

        public SoftKeyboardChangesListener() {
            super();
            mCallbacks = new ArrayList<SoftKeyboardChanged>();
        }

        @Override
        public void onGlobalLayout() {

            mLayout.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);
            int screenHeight = mLayout.getRootView().getHeight();
            // Whatever part of the root view lies below the visible frame is taken as the keyboard
            // height. For a 1920 px root whose visible frame ends at 1100, that is 820 px, above
            // the 288 px threshold, so the keyboard counts as shown.
            int keypadHeight = screenHeight - mVisibleDisplayFrame.bottom;
            Log.d(getClass().getSimpleName(), "KeypadHeight = " + keypadHeight);

            if (keypadHeight > screenHeight * THRESHOLD) { // 0.15 ratio is perhaps enough to determine keypad height.
                // Callbacks fire only on a transition, so repeated layout passes with the keyboard
                // still open notify nobody.
                if (!mIsKeyboardShow) {
                    callSoftKeyboardShow();
                }
                mIsKeyboardShow = true;

            } else {
                if (mIsKeyboardShow) {
                    callSoftKeyboardHide();
                }
                mIsKeyboardShow = false;
            }
        }

        public void addCallback(SoftKeyboardChanged mCallback) {
            this.mCallbacks.add(mCallback);
        }

        public void removeCallback(SoftKeyboardChanged mCallback) {
            this.mCallbacks.remove(mCallback);
        }

        public void removeAllCallbacks() {
            this.mCallbacks.clear();
        }

        /**
         * Clears the animating flag before notifying, so an open or close call made from inside a
         * callback is not deferred.
         */
        private void callSoftKeyboardHide() {
            Log.i(getClass().getSimpleName(), "callSoftKeyboardHide");
            mIsKeyboardAnimating = false;
            for (SoftKeyboardChanged mCallback : this.mCallbacks) {
                mCallback.onSoftKeyboardHide();
            }
        }

        private void callSoftKeyboardShow() {
            Log.i(getClass().getSimpleName(), "callSoftKeyboardShow");
            mIsKeyboardAnimating = false;
            for (SoftKeyboardChanged mCallback : this.mCallbacks) {
                mCallback.onSoftKeyboardShow();
            }
        }
    }


}
