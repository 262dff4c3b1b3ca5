package br.com.lanlelio.smartcanvas.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer: the page moving left slides out as usual; the page coming from the right
 * fades in and grows from {@link #MIN_SCALE} while it stays in place underneath.
 */
public class DepthPageTransformerUtils implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left: default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page coming from the right: counter the slide and fade/scale with the offset.
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
