package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view, a child of the screen's CoordinatorLayout, standing for the floating action
 * button or menu in use. The FAB library's views don't move out of a Snackbar's way, so this view
 * does it for them: when a Snackbar slides in, it shifts up by the Snackbar's height and shifts
 * the current FAB or FAM with it.
 */
@CoordinatorLayout.DefaultBehavior(FABPositionIndicatorViewHack.Behavior.class)
public class FABPositionIndicatorViewHack extends View {

    private View mFabOrFam;

    public FABPositionIndicatorViewHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The button or menu now in use takes the current shift; the one it replaces goes back to its
     * place.
     */
    public void setFabOrFam(View fabOrFam) {
        if (mFabOrFam != null && mFabOrFam != fabOrFam) {
            mFabOrFam.setTranslationY(0);
        }
        mFabOrFam = fabOrFam;
        setOffset(getTranslationY());
    }

    private void setOffset(float offset) {
        setTranslationY(offset);
        if (mFabOrFam != null) {
            mFabOrFam.setTranslationY(offset);
        }
    }

    /**
     * Follows the Snackbar: the shift is the part of the Snackbar that is on screen, so it grows
     * and shrinks with its slide animation.
     */
    public static class Behavior extends CoordinatorLayout.Behavior<FABPositionIndicatorViewHack> {

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FABPositionIndicatorViewHack child, View dependency) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, FABPositionIndicatorViewHack child, View dependency) {
            child.setOffset(Math.min(0f, dependency.getTranslationY() - dependency.getHeight()));
            return true;
        }

        @Override
        public void onDependentViewRemoved(CoordinatorLayout parent, FABPositionIndicatorViewHack child, View dependency) {
            child.setOffset(0f);
        }
    }
}
