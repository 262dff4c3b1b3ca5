package br.com.lanlelio.smartcanvas.helpers.behaviors;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

/**
 * Apply the correct scroll behavior in the screen toolbar according to it content.
 *
 */
public class ScrollingAppBarBehavior extends AppBarLayout.Behavior {

	/*
	 * ================================================================================================================
	 * ATTRIBUTES
	 * ================================================================================================================
	 */
	private transient Boolean mScrollEnabled = null;

	/**
	 * The list height and the measured child views both come from this layout manager. While it is
	 * null, heights read as -1 and the scroll status stays unknown.
	 */
	private RecyclerView.LayoutManager mLayoutManager;

	private ToolbarView mToolbarView;

	/**
	 * Only SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN consults the measured status. The other types
	 * ignore it.
	 */
	private ScrollType mScrollType = ConstantsHelper.DEFAULT_SCROLL_TYPE;

	/**
	 * ================================================================================================================
	 * CONSTRUCTORS
	 * ================================================================================================================
	 */
	public ScrollingAppBarBehavior() {
		super();
	}

	/**
	 * Constructor of the scroll behavior, receives the context for initialize it
	 *
	 * @param context - the current context
	 * @param attrs
	 */
	public ScrollingAppBarBehavior(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * ================================================================================================================
	 * GETTERS
	 * ================================================================================================================
	 */
	/**
	 * Get the scroll type.
	 *
	 * @return the scroll type
	 */
	public ScrollType getScrollType() {
		return mScrollType;
	}

	/*
	 * ================================================================================================================
	 * (BEHAVIOR OVERRIDE
	 * ================================================================================================================
	 */
	@Override
	public boolean onInterceptTouchEvent(final CoordinatorLayout parent, final AppBarLayout child, final MotionEvent ev) {
		// Check if scrolling is needed
		updateScrollStatus(false);

		// The status is computed lazily on the first touch. The list may not have been measured
		// when the screen was configured.
		return isScrollEnabled() && super.onInterceptTouchEvent(parent, child, ev);
	}

	@Override
	public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View directTargetChild,
								final View target, final int nestedScrollAxes) {
		boolean retorno = true;

		// then check if the scrolling are enabled
		if (retorno) {
			// Nested scrolling starts only when scrolling is enabled and the base behavior also
			// accepts the gesture. The super call is skipped otherwise.
			retorno = retorno && isScrollEnabled();
		}
		if (retorno) {
			retorno = retorno && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
		}
		return retorno;
	}

	@Override
	public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View target,
								final float velocityX, final float velocityY, final boolean consumed) {
		// When scrolling is disabled, flings are never passed to the base behavior, so the app bar
		// does not move.
		return isScrollEnabled() && super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
	}

	/*
	 * ================================================================================================================
	 * (PUBLIC METHODS
	 * ================================================================================================================
	 */
	/**
	 * Update the scrolling status, setting mScrollEnabled with the calculated value.
	 *
	 * @param forceUpdate - recalculate even if the status is already known
	 */
	public void updateScrollStatus(boolean forceUpdate) {
		// A null status means not yet known, so it is recalculated on the next check even without
		// forcing. The calculation can return null again while the layout is unmeasured.
		if (forceUpdate || this.mScrollEnabled == null) {
			this.mScrollEnabled = calculateIfListNeedScroll();
			Log.i(this.getClass().getSimpleName(), "SCROLL_ENABLED_UPDATED: " + isScrollEnabled());
		}
	}

	/**
	 * Method that receive the toolbar and recyclerview instances.
	 *
	 * @param toolbarView - the screen toolbar view
	 * @param layoutManager - the layout manager needs a recycler view with the correct height
	 * @throws Exception
	 */
	public void configScreen(ToolbarView toolbarView, RecyclerView.LayoutManager layoutManager) throws Exception {
		// The previous screen's result is discarded. The forced recalculation below stores null if
		// the new list has no height yet.
		this.mScrollEnabled = null;
		this.mToolbarView = toolbarView;
		this.mLayoutManager = layoutManager;

		updateScrollStatus(true);
	}

	/**
	 * Get if the scrolling is enabled for the toolbar based on the scroll type
	 *
	 * @return if is enabled or not
	 */
	public boolean isScrollEnabled() {
		boolean retorno = false;

		// A null scroll type disables scrolling.
		if (this.mScrollType != null) {
			switch (this.mScrollType) {
			case NEVER_SCROLL:
				retorno = false;
				break;

			case ALWAYS_SCROLL:
				retorno = true;
				break;

			case SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN:
			default:
				// An unknown (null) status counts as not scrolling.
				retorno = (this.mScrollEnabled != null && this.mScrollEnabled);
				break;
			}
		}

		return retorno;
	}

	/**
	 * Set the scroll type - Used for change if the behavior will always scroll, never scroll or scroll only when the contents don't fit in the screen
	 *
	 * @param scrollType - the new scroll type for use
	 */
	public void setScrollType(ScrollType scrollType) {
		this.mScrollType = scrollType;
		// The status is recalculated even for ALWAYS_SCROLL and NEVER_SCROLL, so switching back to
		// the content-based type finds a current value.
		updateScrollStatus(true);
	}

	/*
	 * ================================================================================================================
	 * (INTERNAL METHODS
	 * ================================================================================================================
	 */
	public Boolean calculateIfItemsFitInScreen() {
		// All items fit when every adapter item has an attached view. For example, 20 items with 8
		// children means some are off screen. The result is null while the list height is not
		// positive.
		return (getLayoutHeight() > 0) ? mLayoutManager.getItemCount() == mLayoutManager.getChildCount() : null;
	}

	public Boolean calculateIfListFitInScreen() {
		// The child heights plus the toolbar height are compared with the list height. For
		// example, 5 rows of 100 plus a 56 toolbar gives 556, which is below 600 and fits. An
		// exactly equal sum counts as not fitting.
		return (getLayoutHeight() > 0) ? getItensHeight() + getToolbarHeight() < getLayoutHeight() : null;
	}

	public Boolean calculateIfListNeedScroll() {
		Boolean retorno = null;

		Boolean itemsFitsInScreen = calculateIfItemsFitInScreen();
		Boolean contentsFitsInScreen = calculateIfListFitInScreen();

		// Unknown (null) while the layout has not been measured yet
		if (itemsFitsInScreen != null && contentsFitsInScreen != null) {
			// Scrolling is needed when either check fails.
			boolean needScroll = !itemsFitsInScreen || !contentsFitsInScreen;
			retorno = new Boolean(needScroll);
		}

		return retorno;
	}

	public int getLayoutHeight() {
		// -1 means no layout manager. Callers treat any non-positive height as unknown.
		return (mLayoutManager != null) ? mLayoutManager.getHeight() : -1;
	}

	public int getToolbarHeight() {
		return (mToolbarView != null) ? mToolbarView.getHeight() : -1;
	}

	public int getItensHeight() {
		int retorno = -1;
		if (mLayoutManager != null) {
			retorno = 0;
			// Slots with no view add nothing. Decorated heights include item decoration insets.
			for (int i = 0; i <= mLayoutManager.getChildCount(); i++) {
				View childAt = mLayoutManager.getChildAt(i);
				if (childAt != null) {
					retorno += mLayoutManager.getDecoratedMeasuredHeight(childAt);
				}
			}
		}

		return retorno;
	}

	/*
	 * ================================================================================================================
	 * ENUMS
	 * ================================================================================================================
	 */
	/**
	 * Enum with the scroll types valid for the Toolbar
	 *
	 */
	public enum ScrollType {
		ALWAYS_SCROLL,
		NEVER_SCROLL,
		SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN;
	}
}
