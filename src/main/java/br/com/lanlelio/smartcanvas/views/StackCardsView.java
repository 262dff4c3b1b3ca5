package br.com.lanlelio.smartcanvas.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;

/**
 * A stack of cards taken from an adapter whose items are MatchCardHelpers. The top card can be
 * dragged: dropped far enough right it is liked, left it is disliked, otherwise it goes back. like()
 * and dislike() throw the top card out the same way. Each card thrown out reveals the next one;
 * after the last, the listener hears onDepleted.
 * <p>
 * Child 0 is the top card (drawn last); the next cards lie under it in adapter order. A top card
 * that is a TopCardDislocationListener hears how far it is dragged.
 */
public class StackCardsView extends ViewGroup {

    /**
     * Share of the view's width the top card must be dragged to be thrown out.
     */
    private static final float SWIPE_OUT_FRACTION = 1f / 3f;
    private static final float MAX_ROTATION = 15f;
    /**
     * The cards under the top one are drawn lower and smaller, up to this depth.
     */
    private static final int MAX_STACK_DEPTH = 2;
    private static final float STACK_SCALE_STEP = 0.04f;
    private static final float STACK_OFFSET_DP = 8f;

    public interface OnCardEventListener {
        void OnTouchListener(MatchCardHelper stackedCardHelper);

        void OnClickListener(MatchCardHelper stackedCardHelper);

        void onLike(MatchCardHelper stackedCardHelper);

        void onDislike(MatchCardHelper stackedCardHelper);

        void onDepleted();
    }

    public interface OnLayoutListener {
        void onMeasure(StackCardsView parent);

        /**
         * contentRect holds the bounds of the top card, or the padded area when there is none.
         */
        void onLayout(StackCardsView parent, Rect contentRect);
    }

    /**
     * dislocation runs from -100 (dragged left to the throw-out point) through 0 (in place) to 100
     * (dragged right to the throw-out point).
     */
    public interface TopCardDislocationListener {
        void onCardDislocated(int dislocation);
    }

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildCards();
        }

        @Override
        public void onInvalidated() {
            rebuildCards();
        }
    };

    private BaseAdapter mAdapter;
    private int mMaxVisibleCards = 3;
    /**
     * Adapter position of the top card.
     */
    private int mTopPosition;
    private OnCardEventListener mOnCardEventListener;
    private OnLayoutListener mOnLayoutListener;
    private final Rect mContentRect = new Rect();

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private boolean mThrowingOut;

    public StackCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setChildrenDrawingOrderEnabled(true);
    }

    // region Public API

    public void setMaxVisibleCards(int maxVisibleCards) {
        mMaxVisibleCards = Math.max(1, maxVisibleCards);
        rebuildCards();
    }

    public void setOnCardEventListener(OnCardEventListener onCardEventListener) {
        mOnCardEventListener = onCardEventListener;
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        mOnLayoutListener = onLayoutListener;
    }

    /**
     * Starts the stack over from the adapter's first card.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mTopPosition = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        rebuildCards();
    }

    /**
     * Cards not yet thrown out, the top one included.
     */
    public int getCardsRemaining() {
        return mAdapter != null ? Math.max(0, mAdapter.getCount() - mTopPosition) : 0;
    }

    public void like() {
        throwOutTopCard(true);
    }

    public void dislike() {
        throwOutTopCard(false);
    }

    // endregion

    // region Cards

    /**
     * Rebuilds the visible cards from the top position, after any change of the adapter's data.
     */
    private void rebuildCards() {
        if (mThrowingOut) {
            // The cards are rebuilt when the card being thrown out is gone.
            return;
        }
        removeAllViews();
        if (mAdapter != null) {
            mTopPosition = Math.min(mTopPosition, mAdapter.getCount());
            int visibleCards = Math.min(mMaxVisibleCards, getCardsRemaining());
            for (int i = 0; i < visibleCards; i++) {
                addView(mAdapter.getView(mTopPosition + i, null, this));
            }
        }
        configStack();
    }

    /**
     * Puts the top card in place and lays the others under it.
     */
    private void configStack() {
        float offset = STACK_OFFSET_DP * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            int depth = Math.min(i, MAX_STACK_DEPTH);
            card.setTranslationX(0f);
            card.setTranslationY(depth * offset);
            card.setRotation(0f);
            card.setScaleX(1f - depth * STACK_SCALE_STEP);
            card.setScaleY(1f - depth * STACK_SCALE_STEP);
        }
        notifyDislocation(0f);
    }

    private View getTopCard() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private MatchCardHelper getTopCardHelper() {
        Object item = (mAdapter != null && getCardsRemaining() > 0) ? mAdapter.getItem(mTopPosition) : null;
        return item instanceof MatchCardHelper ? (MatchCardHelper) item : null;
    }

    private void notifyDislocation(float translationX) {
        View topCard = getTopCard();
        if (topCard instanceof TopCardDislocationListener) {
            float threshold = Math.max(1f, getWidth() * SWIPE_OUT_FRACTION);
            int dislocation = Math.round(Math.max(-100f, Math.min(100f, 100f * translationX / threshold)));
            ((TopCardDislocationListener) topCard).onCardDislocated(dislocation);
        }
    }

    private void throwOutTopCard(final boolean like) {
        final View topCard = getTopCard();
        if (topCard == null || mThrowingOut) {
            return;
        }
        final MatchCardHelper stackedCardHelper = getTopCardHelper();
        mThrowingOut = true;
        float direction = like ? 1f : -1f;
        topCard.animate()
                .translationX(direction * (getWidth() + topCard.getWidth()))
                .rotation(direction * MAX_ROTATION)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        topCard.animate().setListener(null);
                        onCardThrownOut(stackedCardHelper, like);
                    }
                })
                .start();
    }

    /**
     * The next card moves up first, so the listener already sees the remaining count without the
     * card thrown out.
     */
    private void onCardThrownOut(MatchCardHelper stackedCardHelper, boolean like) {
        mThrowingOut = false;
        mTopPosition++;
        rebuildCards();
        if (mOnCardEventListener != null) {
            if (like) {
                mOnCardEventListener.onLike(stackedCardHelper);
            } else {
                mOnCardEventListener.onDislike(stackedCardHelper);
            }
            if (getCardsRemaining() == 0) {
                mOnCardEventListener.onDepleted();
            }
        }
    }

    private void returnTopCard() {
        View topCard = getTopCard();
        if (topCard != null) {
            topCard.animate()
                    .translationX(0f)
                    .translationY(0f)
                    .rotation(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .start();
        }
        notifyDislocation(0f);
    }

    // endregion

    // region Touch

    /**
     * A touch on the top card belongs to the stack, which tells a tap from a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnTopCard(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View topCard = getTopCard();
        if (topCard == null || mThrowingOut) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!isOnTopCard(event)) {
                    return false;
                }
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                if (mOnCardEventListener != null) {
                    mOnCardEventListener.OnTouchListener(getTopCardHelper());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    topCard.setTranslationX(dx);
                    topCard.setTranslationY(dy);
                    topCard.setRotation(MAX_ROTATION * dx / Math.max(1, getWidth()));
                    notifyDislocation(dx);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mDragging) {
                    float dx = event.getX() - mDownX;
                    if (Math.abs(dx) > getWidth() * SWIPE_OUT_FRACTION) {
                        throwOutTopCard(dx > 0);
                    } else {
                        returnTopCard();
                    }
                } else if (mOnCardEventListener != null) {
                    mOnCardEventListener.OnClickListener(getTopCardHelper());
                }
                mDragging = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                mDragging = false;
                returnTopCard();
                return true;
            }
        }
        return true;
    }

    private boolean isOnTopCard(MotionEvent event) {
        View topCard = getTopCard();
        if (topCard == null) {
            return false;
        }
        Rect hitRect = new Rect();
        topCard.getHitRect(hitRect);
        return hitRect.contains((int) event.getX(), (int) event.getY());
    }

    // endregion

    // region Layout

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return childCount - 1 - i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            measureChildWithMargins(card, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) card.getLayoutParams();
            maxWidth = Math.max(maxWidth, card.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxHeight = Math.max(maxHeight, card.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

        if (mOnLayoutListener != null) {
            mOnLayoutListener.onMeasure(this);
        }
    }

    /**
     * Cards are centred horizontally and aligned to the top.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) card.getLayoutParams();
            int width = card.getMeasuredWidth();
            int left = getPaddingLeft() + lp.leftMargin
                    + (contentWidth - lp.leftMargin - lp.rightMargin - width) / 2;
            int top = getPaddingTop() + lp.topMargin;
            card.layout(left, top, left + width, top + card.getMeasuredHeight());
        }

        View topCard = getTopCard();
        if (topCard != null) {
            mContentRect.set(topCard.getLeft(), topCard.getTop(), topCard.getRight(), topCard.getBottom());
        } else {
            mContentRect.set(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayout(this, mContentRect);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    // endregion
}
