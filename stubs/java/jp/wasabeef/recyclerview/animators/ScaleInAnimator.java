// Stand-in for jp.wasabeef.recyclerview.animators.ScaleInAnimator (recyclerview-animators): runs the support library's default item animations.
package jp.wasabeef.recyclerview.animators;

import android.view.animation.Interpolator;

public class ScaleInAnimator extends BaseItemAnimator {

    /**
     * The stand-in keeps the default add, remove, move and change animations, which use their own
     * timing, so the interpolator is not used.
     */
    public ScaleInAnimator(Interpolator interpolator) {
    }
}
