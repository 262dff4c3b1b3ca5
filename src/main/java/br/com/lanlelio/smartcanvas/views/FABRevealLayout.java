package br.com.lanlelio.smartcanvas.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import br.com.lanlelio.smartcanvas.R;

/**
 * Circular reveal played from a floating action button before the card creation screen opens: a
 * circle grows from the button until it covers the whole layout, its color going from the start
 * color (the button's) to the end color (the next screen's background). Contracting plays it
 * backwards and hides the layout. The layout is drawn over the screen and takes its touches while
 * visible.
 */
public class FABRevealLayout extends FrameLayout {

    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private View mButton;
    private int mStartColor;
    private int mEndColor;
    private OnFabAnimationEndListener mFabAnimationEndListener;

    private ValueAnimator mAnimator;
    /**
     * 0 is the circle the size of the button, 1 the layout fully covered.
     */
    private float mProgress;
    private float mCenterX;
    private float mCenterY;
    private float mStartRadius;
    private float mEndRadius;

    public FABRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setWillNotDraw(false);
        setVisibility(INVISIBLE);
    }

    public void setStartColor(int startColor) {
        mStartColor = startColor;
    }

    public void setEndColor(int endColor) {
        mEndColor = endColor;
    }

    /**
     * The view the circle grows from and shrinks back to.
     */
    public void setButton(View button) {
        mButton = button;
    }

    /**
     * Called once the circle covers the layout; contracting doesn't call it.
     */
    public void setFabAnimationEndListener(OnFabAnimationEndListener fabAnimationEndListener) {
        mFabAnimationEndListener = fabAnimationEndListener;
    }

    /**
     * With immediately true the layout is covered at once, without the animation.
     */
    public void expandFab(boolean immediately) {
        animateReveal(true, immediately);
    }

    /**
     * With immediately true the layout is hidden at once, without the animation.
     */
    public void contractFab(boolean immediately) {
        animateReveal(false, immediately);
    }

    private void animateReveal(final boolean expand, boolean immediately) {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        // Nothing to contract when the layout isn't shown.
        if (!expand && getVisibility() != VISIBLE) {
            return;
        }

        configGeometry();
        setVisibility(VISIBLE);

        if (immediately) {
            onRevealEnd(expand);
            return;
        }

        mAnimator = ValueAnimator.ofFloat(mProgress, expand ? 1f : 0f);
        mAnimator.setDuration(getResources().getInteger(R.integer.animation_time_default));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                onRevealEnd(expand);
            }
        });
        mAnimator.start();
    }

    private void onRevealEnd(boolean expand) {
        mProgress = expand ? 1f : 0f;
        invalidate();
        if (expand) {
            if (mFabAnimationEndListener != null) {
                mFabAnimationEndListener.onFabAnimationEnd();
            }
        } else {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * The circle is centred on the bottom-right square of the button, which for a FAB is the
     * button itself and for a menu is its main button. It ends at the farthest corner.
     */
    private void configGeometry() {
        float width = getWidth();
        float height = getHeight();
        if (mButton != null) {
            int[] layoutLocation = new int[2];
            int[] buttonLocation = new int[2];
            getLocationInWindow(layoutLocation);
            mButton.getLocationInWindow(buttonLocation);
            float side = Math.min(mButton.getWidth(), mButton.getHeight());
            mCenterX = buttonLocation[0] - layoutLocation[0] + mButton.getWidth() - side / 2f;
            mCenterY = buttonLocation[1] - layoutLocation[1] + mButton.getHeight() - side / 2f;
            mStartRadius = side / 2f;
        } else {
            mCenterX = width;
            mCenterY = height;
            mStartRadius = 0f;
        }
        float dx = Math.max(mCenterX, width - mCenterX);
        float dy = Math.max(mCenterY, height - mCenterY);
        mEndRadius = (float) Math.hypot(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor((Integer) mArgbEvaluator.evaluate(mProgress, mStartColor, mEndColor));
        canvas.drawCircle(mCenterX, mCenterY, mStartRadius + (mEndRadius - mStartRadius) * mProgress, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shown means covering the screen: no touch goes through to the views below.
        return getVisibility() == VISIBLE || super.onTouchEvent(event);
    }
}
