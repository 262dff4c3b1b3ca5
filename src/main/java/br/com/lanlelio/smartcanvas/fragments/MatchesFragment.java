/*
 * Shows a pull-to-refresh list of cards grouped into buckets, loaded through the matches manager.
 * loadCards runs a full load: it tears down the adapters and clears the RecyclerView. Its callback
 * then stores the helper, the buckets and the flattened card list, and rebuilds the adapter chain
 * in configBucketsListView. refreshCards instead asks the manager to update the existing helper
 * and swaps the cards in place. Card actions arrive in the CardActionCallback methods, which share
 * an enabled flag kept on the RecyclerView and start jobs whose progress returns through
 * UserActionCallback.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardCommentsActivity;
import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchesCardsHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.ShareUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;
import br.com.lanlelio.smartcanvas.views.PullToRefreshLayout;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.TimeZone;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

public class MatchesFragment extends CategoryBaseFragment implements SwipeRefreshLayout.OnRefreshListener, CardView.CardActionCallback, CardsManager.BackgroundExecutor<Buckets>, SectionedCardsListAdapter.SeparatorsInterface {
	public interface BucketClickCallback {
		boolean openBucket(Bucket bucket);
	}

	/**
	 * Key pattern for layout manager state kept in the activity intent. Every caller here passes a
	 * null query, so String.format yields the single key layout_manager_state_(null).
	 */
	private static final String PRIVATE_EXTRA_LAYOUT_MANAGER_STATE = "layout_manager_state_(%s)";

	/**
	 * Argument keys. The view type defaults to FullCard, the refresh footer defaults to hidden and
	 * sticky headers default to shown.
	 */
	public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
	public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
	public static final String EXTRA_SHOW_STICKY_HEADERS = "show_sticky_headers";

	/**
	 * Inner and outer adapters of the chain built in configBucketsListView. Both are created
	 * together and nulled together in loadCards, so code that checks one of them may use the
	 * other.
	 */
	protected CardsListAdapter mCardsListAdapter;
	protected SectionedCardsListAdapter mSectionedCardsListAdapter;

	@Bind(R.id.cards_swipe_container)
	protected PullToRefreshLayout mSwipeLayout;

	@Bind(R.id.matches_container)
	protected MovableRecyclerView mCardsRecyclerView;

	/**
	 * mBuckets and mCards are assigned together by the load callback, with mCards being the
	 * flattened card list of mBuckets. onError, loadCards and onReload null both, and
	 * updateCardsList relies on this when it reads mCards after checking only mBuckets.
	 */
	protected Buckets mBuckets;
	protected Cards mCards;
	/**
	 * Result of the last successful load or refresh. Its presence makes onRefresh do an in-place
	 * refresh instead of a full load, and refreshCards hands it back to the manager.
	 */
	protected MatchesCardsHelper mMatchesCardsHelper;
	protected CardView.CardViewType mCardViewType;
	/**
	 * Optional outer handler tried first by the open, comments, like, dislike, pin and share
	 * actions. Returning true from it ends the action here.
	 */
	protected CardView.CardActionCallback mCardsActionCallback;

	/**
	 * Retain cached instances
	 */
	private RefreshCardsViewHolder mRefreshContentViewHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The footer holder is built once per fragment instance and passed to every
		// CardsListAdapter created in configBucketsListView. When the argument is absent or false,
		// it stays null.
		boolean showRefreshFooter = getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false);

		if (showRefreshFooter) {
			mRefreshContentViewHolder = new RefreshCardsViewHolder(LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false));
		} else {
			mRefreshContentViewHolder = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createView(R.layout.fragment_matches, inflater, container);

		// Without a theme the refresh listener is never set, so pulling the layout triggers
		// nothing here.
		if (getCurrentTheme() != null) {
			mSwipeLayout.setOnRefreshListener(this);
			mSwipeLayout.setTheme(getCurrentTheme());
		}

		// Adds item spacing, a fixed size and a scale-in animator with overshoot. The animator's
		// add, remove, move and change durations all use the default animation time.
		mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getDefaultCardsItemSeparator(getBaseActivity()));
		mCardsRecyclerView.setHasFixedSize(true);

		BaseItemAnimator itemAnimator = new ScaleInAnimator(new OvershootInterpolator(1f));
		itemAnimator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
		itemAnimator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
		itemAnimator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
		itemAnimator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));
		mCardsRecyclerView.setItemAnimator(itemAnimator);

		// With the reload flag off, the layout manager is created once here. The later
		// configLayoutManager call in loadCards passes false and returns early because a manager
		// already exists. With the flag on, loadCards replaces the manager on every full load.
		if (!ConstantsHelper.RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE) {
			configLayoutManager(mCardsRecyclerView, true);
		}

		// The category drives the toolbar title, bucket filtering in processResult and the column
		// count in configLayoutManager. If mCategory is still null when configLayoutManager runs
		// above, that method falls back to the CARDS_LIST screen type.
		mCategory = (Category) getArguments().getSerializable("cards_category");
		mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE) : CardView.CardViewType.FullCard;

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Actions are re-enabled on each start after onStop disabled them. An existing adapter is
		// refreshed from the current collections before loadCards, which starts a request only
		// when forced, flagged, or when no buckets are loaded and nothing is loading.
		setCardActionsEnabled(true);

		// Set screen title
		ToolbarView toolbar = mBaseActivity.getToolbarView();

		if (toolbar != null && mCategory != null) {
			toolbar.setTitle(mCategory.getMenuTitle());
		}

		// Setup loading and refresh states...
		mSwipeLayout.setEnabled(true);
		mSwipeLayout.setRefreshing(false);

		if (mCardsListAdapter != null) {
			updateCardsList(true);
		}

		loadCards(false);

		// Runs after loadCards, which nulls mBuckets whenever it starts a request.
		mBuckets = processResult(mBuckets);

		AppBarLayout appBar = getAppBarLayout();

		if (appBar != null) {
			// Registered here and removed in onStop, so the listener lives only while the fragment
			// is started.
			appBar.addOnOffsetChangedListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancel ongoing requests
		mLastCall = getCardsManager().cancelCall(mLastCall, null);

		// Move back to normal state
		setCardActionsEnabled(false);
		mSwipeLayout.setEnabled(false);
		mSwipeLayout.setRefreshing(false);

		// Remove scroll listener
		AppBarLayout appBar = getAppBarLayout();

		if (appBar != null) {
			appBar.removeOnOffsetChangedListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Layout manager state goes into the host activity's intent under the null-query key.
	 * configLayoutManager restores it from there once and then removes it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves RecyclerView state
		saveLayoutManagerState(null, getLayoutManager(mCardsRecyclerView));

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves menu item handling to the activity and other fragments.
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Menu preparation is skipped while the fragment is not attached.
		if (!isAdded()) return;

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
		// Pull-to-refresh works only while the app bar is fully expanded. Any nonzero offset, such
		// as -40 after collapsing by 40 pixels, disables the swipe layout.
		mSwipeLayout.setEnabled(offset == 0);
	}

	@Override
	public void onFragmentRefresh(Boolean reload) {
		// A null argument does nothing. True forces a full load, and false loads only if loadCards
		// finds it necessary.
		if (reload != null) {
			loadCards(reload);
		}
	}

	@Override
	public void onRefresh() {
		// Handles the pull gesture. It scrolls to the top, then refreshes in place when a previous
		// load left a helper, or else forces a full load. Any exception is printed and reported to
		// crash logging instead of propagating.
		try {
			scrollScreenToTop(false);

			if (mMatchesCardsHelper != null) {
				refreshCards();
			} else {
				loadCards(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.logExceptionInCrashlytics(e);
		}
	}

	/**
	 * Full reset used by the footer's reload button. It clears and drops both collections and
	 * installs an empty adapter chain so the old cards disappear at once. It then forces a new
	 * load.
	 */
	private void onReload() {
		scrollScreenToTop(false);

		if (mBuckets != null) {
			mBuckets.clear();
		}

		if (mCards != null) {
			mCards.clear();
		}

		mBuckets = null;
		mCards = null;

		configBucketsListView(null, null);
		loadCards(true);
	}

	@Override
	public void configQuery() {
	}

	/**
	 * Synchronized along with the card action enable methods. With no buckets, the blank state is
	 * left as it is. The adapter update swaps cards in the sectioned adapter and recomputes the
	 * app bar behaviour.
	 */
	public synchronized void updateCardsList(boolean updateAdapter) {
		// Show error message when appropriate
		if (mBuckets != null) {
			if (mBuckets.isVoid() || mCards.isEmpty()) {
				showEmptyState();
			} else {
				hideBlankState();
			}
		}

		if (updateAdapter && mCardsListAdapter != null) {
			mSectionedCardsListAdapter.updateCards(mCards);
			updateAppBarBehavior(mCardsRecyclerView);
		}
	}

	public Buckets getBuckets() {
		return mBuckets;
	}

	/**
	 * Installs a layout manager of the class named by DEFAULT_LAYOUT_MANAGER_CLASS. An existing
	 * manager is kept unless forceUpdate is true; in that case it is detached and removed first.
	 * The grid variants take their column count for the category's screen type from WindowUtils.
	 */
	protected void configLayoutManager(RecyclerView recyclerView, boolean forceUpdate) {
		// Set default layout as grid or linear layout
		RecyclerView.LayoutManager currentLayoutManager = getLayoutManager(recyclerView);

		Category.ScreenType screenType;

		if (mCategory != null) {
			screenType = mCategory.getScreenType();
		} else {
			screenType = Category.ScreenType.CARDS_LIST;
		}

		if (currentLayoutManager != null) {
			if (!forceUpdate) return;

			currentLayoutManager.onDetachedFromWindow(recyclerView);
			currentLayoutManager = null;

			recyclerView.setLayoutManager(currentLayoutManager);
		}

		// Setup new LayoutManager for RecyclerView
		RecyclerView.LayoutManager layoutManager = currentLayoutManager;

		// If DEFAULT_LAYOUT_MANAGER_CLASS matches none of the three classes, layoutManager stays
		// null and the RecyclerView ends up with no layout manager.
		if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == LinearLayoutManager.class) {
			LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);

			llm.setSmoothScrollbarEnabled(true);
			layoutManager = llm;
		}

		if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == GridLayoutManager.class) {
			GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getNumColumns(screenType), GridLayoutManager.VERTICAL, false);

			glm.setSmoothScrollbarEnabled(true);
			layoutManager = glm;
		}

		if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class) {
			StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getNumColumns(screenType), StaggeredGridLayoutManager.VERTICAL);

			sglm.setReverseLayout(false);
			layoutManager = sglm;
		}

		// Restore old state
		restoreLayoutManagerState(null, layoutManager);

		// Update to new LayoutManager
		recyclerView.setLayoutManager(layoutManager);
		// The saved state is consumed once. Later rebuilds start without restored state unless
		// onSaveInstanceState stores a new one.
		removeLayoutManagerState(null);
	}

	protected RecyclerView.LayoutManager getLayoutManager(RecyclerView recyclerView) {
		return recyclerView != null ? recyclerView.getLayoutManager() : null;
	}

	/**
	 * Any failure, such as a null layout manager, is printed and ignored, so saving is best
	 * effort.
	 */
	protected void saveLayoutManagerState(String query, RecyclerView.LayoutManager layoutManager) {
		String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		try {
			getIntent().putExtra(tag, layoutManager.onSaveInstanceState());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failures while reading the extra or restoring it are printed and ignored.
	 */
	protected void restoreLayoutManagerState(String query, RecyclerView.LayoutManager layoutManager) {
		String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		try {
			layoutManager.onRestoreInstanceState(getIntent().getParcelableExtra(tag));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void removeLayoutManagerState(String query) {
		String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		try {
			getIntent().removeExtra(tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Card actions count as enabled when the RecyclerView itself is enabled. With no RecyclerView
	 * they count as disabled.
	 */
	private synchronized boolean isCardActionsEnabled() {
		return mCardsRecyclerView != null ? mCardsRecyclerView.isEnabled() : false;
	}

	private synchronized void setCardActionsEnabled(final boolean enabled) {
		setCardActionsEnabled(enabled, -1);
	}

	/**
	 * A non-negative timeout schedules the change on the main thread after that delay, for example
	 * 500 after opening a card. A negative timeout, as used by the one-argument form, applies the
	 * change immediately.
	 */
	private synchronized void setCardActionsEnabled(final boolean enabled, long timeout) {
		if (timeout >= 0) {
			AppHelper.runOnMainThreadWithDelay(new Runnable() {
				@Override
				public void run() {
					setCardActionsEnabled(enabled);
				}
			}, timeout);
		} else {
			if (mCardsRecyclerView != null) {
				mCardsRecyclerView.setEnabled(enabled);
			}
		}
	}

	/**
	 * Builds a fresh map from block content category to card layout. FullCard gets vertical
	 * layouts, MiniCard gets horizontal ones, and any other view type gets an empty map. The map
	 * is passed to each new CardsListAdapter.
	 */
	public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {
		HashMap<BlockContent.BlockContentCategory, Integer> map = new HashMap<>();

		switch (mCardViewType) {
			case FullCard:
				map.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_vertical_person));
				map.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_vertical_image));
				map.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_vertical_attachment));
				map.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_vertical_text));
				map.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_vertical_event));
				break;
			case MiniCard:
				map.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_horizontal_person));
				map.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_horizontal_image));
				map.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_horizontal_attachment));
				map.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_horizontal_text));
				map.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_horizontal_event));
				break;
			default:
				break;
		}

		return map;
	}

	public void setCardsActionCallback(CardView.CardActionCallback cardsActionCallback) {
		mCardsActionCallback = cardsActionCallback;
	}

	/**
	 * Inserts into the card's own bucket list rather than into mCards, and skips a card that is
	 * already present. It then refreshes the adapter. Any exception, such as a card without a
	 * bucket, is printed and swallowed.
	 */
	public void addCard(Card card, int position) {
		try {
			Bucket bucket = card.getBucket();
			Cards cards = bucket.getCards();

			if (!cards.contains(card)) {
				cards.add(position, card);
			}

			updateCardsList(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes the card and applies the changes on collections and list views
	 *
	 * @param card
	 */
	public void removeCard(Card card) {
		// Removes the card from its bucket only if present, then refreshes the list. Failures are
		// printed and swallowed.
		try {
			Bucket bucket = card.getBucket();
			Cards cards = bucket.getCards();

			if (cards.contains(card)) {
				cards.remove(card);
			}

			updateCardsList(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the card up in the flattened list. Returns null before a load completes or after a
	 * reset.
	 */
	public Card getCardById(long id) {
		return mCards != null ? mCards.findById(id) : null;
	}

	// Callback method to retrieve sections/cards from server --------------------------------------------------------

	public MatchesManager.MatchesManagerCallback getLoadCardsCallback(final boolean forceUpdate) {
		// Full-load callback. On success it adopts the helper's buckets and flattens them into
		// mCards; on error it clears the helper and both collections. View work runs only while
		// the fragment is added, but the fields are updated either way.
		return new MatchesManager.MatchesManagerCallback() {
			@Override
			public void onSuccess(MatchesCardsHelper matchesHelper) {
				mMatchesCardsHelper = matchesHelper;
				mBuckets = mMatchesCardsHelper.getBuckets();
				mCards = mBuckets.getAllCards(true);

				if (isAdded()) {
					// Setup loading and refresh states...
					setLoadingState(false);
					// Rebuilds the whole adapter chain for the new collections, since loadCards
					// dropped the previous adapters.
					configBucketsListView(mBuckets, mCards);

					// Show error message when appropriate
					if (mBuckets == null) {
						showErrorState();
					} else if (mBuckets.isVoid() || mCards.isEmpty()) {
						showEmptyState();
					} else {
						hideBlankState();
					}

					// Disable refreshing when load is complete
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setEnabled(true);
				}

				// Logging failures are ignored so they cannot affect the load result.
				try {
					Log.d(getClass().getSimpleName(), "Matches Loaded! -> " + DateHelper.printSmartDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
				} catch (Exception e) {}
			}

			@Override
			public void onError(Exception cause) {
				mMatchesCardsHelper = null;
				mBuckets = null; // on error we clear older collections...
				mCards = null;

				if (isAdded()) {
					// Setup loading and refresh states...
					setLoadingState(false);
					// An empty adapter chain is still installed, so the list has an adapter while
					// the error state shows.
					configBucketsListView(mBuckets, mCards);
					showErrorState();

					// Disable refreshing when load is complete
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setEnabled(true);

					String message;

					// A forced load with a blank state showing gives the load error text. A forced
					// load without one gives the unavailable text. A non-forced load always gives
					// the load error text.
					if (forceUpdate) {
						if (hasBlankState()) {
							message = getString(R.string.snackbar_load_error);
						} else {
							message = getString(R.string.cards_list_unavailable);
						}
					} else {
						message = getString(R.string.snackbar_load_error);
					}

					showSnackbar(message);
				}

				try {
					Log.e(getClass().getSimpleName(), "Loading Matches Failed...", cause);
				} catch (Exception e) {}
			}
		};
	}

	/**
	 * Refresh callback. It keeps the existing adapters and swaps the card contents in place
	 * through replaceAll and updateCards, so mCards stays the same object the adapters were built
	 * with.
	 */
	public MatchesManager.MatchesManagerCallback getRefreshCardsCallback() {
		return new MatchesManager.MatchesManagerCallback() {
			@Override
			public void onSuccess(MatchesCardsHelper matchesHelper) {
				mMatchesCardsHelper = matchesHelper;
				mBuckets = mMatchesCardsHelper.getBuckets();
				mCards.replaceAll(mBuckets.getAllCards(true));

				if (isAdded()) {
					// Setup loading and refresh states...
					setLoadingState(false);
					mSectionedCardsListAdapter.updateCards(mCards);
					updateAppBarBehavior(mCardsRecyclerView);

					// Show error message when appropriate
					if (mBuckets == null) {
						showErrorState();
					} else if (mBuckets.isVoid() || mCards.isEmpty()) {
						showEmptyState();
					} else {
						hideBlankState();
					}

					// Hide refreshing progress
					mSwipeLayout.setRefreshing(false);
				}

				try {
					Log.d(getClass().getSimpleName(), "Matches Refreshed! -> " + DateHelper.printSmartDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
				} catch (Exception e) {}
			}

			@Override
			public void onError(Exception cause) {
				// On failure the fields are kept, so the previous cards stay on screen. The error
				// state is shown only when no buckets or cards remain.
				if (isAdded()) {
					// Notify changes...
					setLoadingState(false);
					mCardsListAdapter.notifyDataSetChanged();
					updateAppBarBehavior(mCardsRecyclerView);

					// Show error message when appropriate
					if (mBuckets == null || mBuckets.isVoid() || mCards == null || mCards.isEmpty()) {
						showErrorState();
					} else {
						hideBlankState();
					}

					// Hide refreshing progress
					mSwipeLayout.setRefreshing(false);

					String message;

					if (hasBlankState()) {
						message = "";
					} else {
						message = getString(R.string.cards_list_unavailable);
					}

					showSnackbar(message);
				}

				try {
					Log.e(getClass().getSimpleName(), "Refreshing Matches Failed...", cause);
				} catch (Exception e) {}
			}
		};
	}

	/**
	 * Starts a full load. Since && binds tighter than ||, the condition means: forced, or flagged
	 * by mNeedUpdateContents, or no buckets while nothing is loading. So a forced load proceeds
	 * even during another load, while a plain start with buckets already present does nothing.
	 */
	public void loadCards(boolean forceUpdate) {
		if (!isAdded()) return;

		MatchesManager.MatchesManagerCallback loadCallback = getLoadCardsCallback(forceUpdate);

		if (forceUpdate || mNeedUpdateContents || mBuckets == null && !isLoading()) {
			// Init loading progress screen
			setLoadingState(true);
			hideBlankState();

			// Disable refreshing when load is complete
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setEnabled(false);

			// Clear cards collection and adapter
			mBuckets = null;
			mCards = null;

			// Old adapters are emptied and detached before being dropped, and the RecyclerView is
			// cleared. No stale cards remain on screen while the request runs.
			if (mCardsListAdapter != null) {
				mCardsListAdapter.clearCards(false);
				mCardsListAdapter = null;
			}

			if (mSectionedCardsListAdapter != null) {
				mSectionedCardsListAdapter.setBaseAdapterAndSeparatorsInterface(null, null);
				mSectionedCardsListAdapter = null;
			}

			// Clear RecyclerView
			mCardsRecyclerView.invalidateItemDecorations();
			mCardsRecyclerView.setAdapter(null);
			mCardsRecyclerView.removeAllViews();
			// Rebuilds the layout manager only when RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE is true;
			// otherwise the existing one stays.
			configLayoutManager(mCardsRecyclerView, ConstantsHelper.RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE);

			// The pending request is cancelled before the new one is stored in mLastCall, so
			// mLastCall holds only the newest call for onStop to cancel.
			mNeedUpdateContents = false;

			// Call cards manager
			mLastCall = getMatchesManager().cancelCall(mLastCall, null);
			mLastCall = getMatchesManager().retrieveMatchesCards(loadCallback);
		}
	}

	/**
	 * Refresh in place. It is skipped while loading; otherwise it cancels the previous call and
	 * asks the manager to update the current helper. The helper comes from a previous load, which
	 * onRefresh checks before calling this.
	 */
	public void refreshCards() {
		if (!isAdded()) return;
		MatchesManager.MatchesManagerCallback refreshCallback = getRefreshCardsCallback();

		if (!isLoading()) {
			// Init loading progress screen
			hideBlankState();
			mSwipeLayout.setRefreshing(true);

			// Call cards manager
			mLastCall = getMatchesManager().cancelCall(mLastCall, null);
			mLastCall = getMatchesManager().updateMatchesCards(mMatchesCardsHelper, refreshCallback);
		}
	}

	@Override
	public Buckets processResult(Buckets buckets) {
		// Applies the category filter only when both buckets and category exist. Otherwise it
		// returns the argument unchanged, possibly null.
		return buckets != null && mCategory != null ? buckets.filterAndFormatBuckets(mCategory) : buckets;
	}

	/*
	 * Access CardsListAdapter and any related methods
	 */
	public void configBucketsListView(Buckets buckets, Cards cards) {
		//
		// Cards Adapter
		//
		if (mCardsListAdapter != null) {
			// The old adapter is detached from the RecyclerView in the same step that nulls the
			// field.
			mCardsRecyclerView.setAdapter(mCardsListAdapter = null);
		}

		// The adapter receives the shared refresh footer, the layout map, the view type, the card
		// list and this fragment.
		mCardsListAdapter = new CardsListAdapter(getBaseActivity(), null, mRefreshContentViewHolder, getLayoutMap(), mCardViewType, cards, 2048, this);
		// Sticky section headers use this fragment as the separators source unless
		// EXTRA_SHOW_STICKY_HEADERS is false, in which case null is passed.
		mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, getArguments().getBoolean(EXTRA_SHOW_STICKY_HEADERS, true) ? this : null);

		AnimationAdapter slider = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
		slider.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
		slider.setInterpolator(new DecelerateInterpolator());
		// The slide-in animation runs for twice the default time and only on a position's first
		// appearance, not on later rebinds.
		slider.setFirstOnly(true);

		mCardsRecyclerView.setAdapter(slider);
		mSectionedCardsListAdapter.notifyDataSetChanged();

		// Update app bar behaviour
		updateAppBarBehavior(mCardsRecyclerView);
	}

	/**
	 * Section id for a card. It is -1 when the card has no visible bucket and Integer.MIN_VALUE
	 * when anything throws. Otherwise it is a positive value derived from the bucket title's hash.
	 */
	@Override
	public int getSeparatorId(Card card) {
		int idx = Integer.MIN_VALUE;

		try {
			Bucket bucket = card != null ? card.getBucket() : null;

			if (bucket == null || !bucket.isVisible()) return -1;

			String title = bucket.getFormattedName();

			// Masking the sign bit makes the hash non-negative; a hash of -5 masks to 2147483643.
			// A masked zero becomes 1 when the hash was 0, and 2 when the hash was
			// Integer.MIN_VALUE, so a visible bucket never gets 0 or -1.
			idx = title.hashCode() & 0x7FFFFFFF;
			idx = idx != 0 ? idx : title.hashCode() == 0 ? 1 : 2;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return idx;
	}

	/**
	 * Returns an empty title for a card without a visible bucket, and null if an exception is
	 * thrown.
	 */
	@Override
	public String getSeparatorTitle(Card card) {
		String title = null;

		try	{
			Bucket bucket = card != null ? card.getBucket() : null;
			title = bucket != null && bucket.isVisible() ? bucket.getFormattedName() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return title;
	}

	@Override
	public void onSeparatorClicked(SectionedCardsListAdapter.Section section) {
	}

	@Override
	public void scrollScreenToTop(boolean smoothScroll) {
		try {
			RecyclerView.LayoutManager layoutManager = mCardsRecyclerView.getLayoutManager();

			// smoothScroll animates the scroll; otherwise it jumps to the top. Having no layout
			// manager yet is caught and ignored.
			if (smoothScroll) {
				layoutManager.smoothScrollToPosition(mCardsRecyclerView, null, 0);
			} else {
				layoutManager.scrollToPosition(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isToolbarScrollable() {
		return true;
	}

	// CardActionCallback implementation ----------------------------------------------------------------------------------------------

	protected UserActionCallback getUserActionCallback(CardView cardView) {
		return new UserActionCallback(cardView);
	}

	/**
	 * Ignores taps while actions are disabled and lets the outer callback take over first. It then
	 * opens details, passing the whole card list and the chosen card through shared memory
	 * entries. Actions are re-enabled only after a 500 delay, so a quick second tap cannot open
	 * another screen.
	 */
	@Override
	public boolean openCard(CardView cardView, Card card) {
		mSwipeLayout.setRefreshing(false);
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.openCard(cardView, card)) return true;

		setCardActionsEnabled(false);

		// Opens details page
		Cards cards = mCards;

		Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
		intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
		intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
		intent.putExtra("opened_from_matches", getArguments().getBoolean("opened_from_matches", true));
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setCardActionsEnabled(true, 500);
		return true;
	}

	/**
	 * Same guard sequence as openCard. The two flags are forwarded to the comments screen as
	 * extras.
	 */
	@Override
	public boolean openCardComments(CardView cardView, Card card, boolean enableCreateMode, boolean viewLastComment) {
		mSwipeLayout.setRefreshing(false);
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.openCardComments(cardView, card, enableCreateMode, viewLastComment)) return true;

		setCardActionsEnabled(false);

		// Opens comments page
		Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);

		intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
		intent.putExtra("comment_create_mode", enableCreateMode);
		intent.putExtra("comment_view_last_mode", viewLastComment);
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setCardActionsEnabled(true, 500);
		return true;
	}

	/**
	 * Chooses the removing or adding action from the card's current like state, and records a
	 * tracking event only when adding. The job gets a UserActionCallback that disables the button
	 * until the job persists. Actions are re-enabled right after submitting.
	 */
	@Override
	public boolean toggleLikeCard(CardView cardView, Card card, boolean showSnackbar) {
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.toggleLikeCard(cardView, card, showSnackbar)) return true;

		setCardActionsEnabled(false);

		if (card.getUserActivity().isLike()) {
			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));
		} else {
			HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
			properties.put("Card State", "Closed");
			Tracker.getInstance().track("[TW16] Card Loved", properties);

			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
		}

		setCardActionsEnabled(true);
		return true;
	}

	/**
	 * Mirrors toggleLikeCard for dislikes, without tracking.
	 */
	@Override
	public boolean toggleDislikeCard(CardView cardView, Card card, boolean showSnackbar) {
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.toggleDislikeCard(cardView, card, showSnackbar)) return true;

		setCardActionsEnabled(false);

		if (card.getUserActivity().isDislike()) {
			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));
		} else {
			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
		}

		setCardActionsEnabled(true);
		return true;
	}

	/**
	 * Pins or unpins from the current pin state; only pinning records a tracking event.
	 */
	@Override
	public boolean togglePinCard(CardView cardView, Card card, boolean showSnackbar) {
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.togglePinCard(cardView, card, showSnackbar)) return true;

		setCardActionsEnabled(false);

		if (card.getUserActivity().isPin()) {
			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.UNPIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));
		} else {
			HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
			properties.put("Card State", "Closed");
			Tracker.getInstance().track("[TW16] Card Bookmarked", properties);

			getJobsManager().performCardAction(CardActivityJob.CardActivityAction.PIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
		}

		setCardActionsEnabled(true);
		return true;
	}

	/**
	 * Tracks the share before disabling actions, then redraws the whole list after the share call.
	 */
	@Override
	public boolean shareCard(CardView cardView, Card card) {
		if (!isCardActionsEnabled()) return true;
		if (mCardsActionCallback != null && mCardsActionCallback.shareCard(cardView, card)) return true;

		HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
		properties.put("Card State", "Closed");
		Tracker.getInstance().track("[TW16] Card Shared", properties);

		setCardActionsEnabled(false);
		ShareUtils.share(getActivity(), card);
		mCardsListAdapter.notifyDataSetChanged();
		setCardActionsEnabled(true);
		return true;
	}

	/**
	 * These two actions have no enable guard or outer callback. They go straight to the phone and
	 * email helpers and always report the action as handled.
	 */
	@Override
	public boolean dialPhone(CardView cardView, Card card) {
		PhoneUtils.dialPhone(getContext(), card);
		return true;
	}

	@Override
	public boolean sendEmail(CardView cardView, Card card) {
		EmailUtils.sendEmail(getContext(), card);
		return true;
	}

	/**
	 * Opens the create screen in edit mode. The card's category names become the hashtags, and a
	 * photo is required when they include photos. The unloaded card goes into a PostCardHelper
	 * passed through a shared memory entry.
	 */
	@Override
	public boolean editCard(CardView cardView, Card card) {
		Category.PostCardConfiguration postCardConfiguration = new Category.PostCardConfiguration();

		postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
		postCardConfiguration.setHashtags(card.getCategoryNames());
		postCardConfiguration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));

		PostCardHelper postCard = new PostCardHelper(postCardConfiguration, card.unloadCard());

		Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
		intent.putExtra("create_card_configuration", postCardConfiguration);
		intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(postCard));
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		return true;
	}

	/**
	 * Starts the delete job without the enable guard. Its callback removes the card from the list
	 * immediately in onUserActionRequested.
	 */
	@Override
	public boolean deleteCard(CardView cardView, Card card) {
		getJobsManager().deleteCard(card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
		return true;
	}

	// Card Activity jobs callback -------------------------------------------------------------------------------------

	/**
	 * Custom user action callback that follows the card activity jobs started from this screen.
	 */
	protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {
		/**
		 * One instance per request. The card is read from the view at construction, so later job
		 * updates can be matched against the job's card.
		 */
		protected final CardView mCardView;
		protected final Card mCard;

		/**
		 * True when the card view does not show the button for the action, so the result is
		 * reported by snackbar instead.
		 */
		protected boolean mHasSnackbarFeedback;

		public UserActionCallback(CardView cardView) {
			mCardView = cardView;
			mCard = cardView.getCard();
		}

		/**
		 * This method has to be called whenever any interaction with a CardView is performed. It disables the action until the job is persisted (check onJobStatusUpdated method).
		 * @param cardAction
		 */
		public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction cardAction) {
			// Called while building the argument to performCardAction or deleteCard, so it runs
			// before the job is submitted.
			Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());

			mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);

			// A delete removes the card from the sectioned adapter at once; other actions just
			// redraw the list. In both cases the action stays disabled on the view until
			// onJobStatusUpdated sees the job persisted.
			if (isAdded()) {
				if (cardAction.equals(CardActivityJob.CardActivityAction.DELETE)) {
					mSectionedCardsListAdapter.removeCard(mCard);
				} else {
					mCardsListAdapter.notifyDataSetChanged();
				}

				mCardView.setUserActionEnabled(cardAction, false);
			}

			return this;
		}

		@Override
		public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator indicator) throws Exception {
			Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + indicator.getStatus() + " | ERROR -> " + (indicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? indicator.getException() : "NULL"));

			// Ignores updates unless the fragment is attached, the status is PERSISTED and the job
			// belongs to this callback's card. It then re-enables the action, redraws its button
			// and rechecks the empty state without touching the adapter.
			CardActivityJob jobManager = indicator.getJobManager();
			Card card = jobManager.getCard();
			CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();

			// Verifies if job is still running and callback should be terminated
			if (!isAdded() || indicator.getStatus() != JobsManager.JobStatusIndicator.JobStatus.PERSISTED || !mCard.equals(card)) return;
			mCardView.setUserActionEnabled(cardAction, true);
			mCardView.updateActionButton(cardAction);
			updateCardsList(false);
		}

		@Override
		public void onJobTerminated(JobsManager.CardActivityJobIndicator indicator) throws Exception {
			Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + indicator.getStatus() + " | ERROR -> " + (indicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? indicator.getException() : "NULL"));

			CardActivityJob jobManager = indicator.getJobManager();
			Card card = jobManager.getCard();
			final CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();

				// On SUCCESS for this callback's card while attached, shows the snackbar for the
				// action only when mHasSnackbarFeedback is set. CANCELED prints the job's
				// exception and logs the card. Other statuses do nothing.
				switch (indicator.getStatus()) {
				case SUCCESS:
					// Verifies if job is still running and callback should be terminated
					if (!isAdded() || !mCard.equals(card)) break;

					boolean isEvent = card.getMainCategory() == BlockContent.BlockContentCategory.Event;
					boolean isPin = cardAction == CardActivityJob.CardActivityAction.PIN;
					boolean isUnpin = cardAction == CardActivityJob.CardActivityAction.UNPIN;

					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (cardAction) {
								case ADD_LIKE:
								case REMOVE_LIKE:
									toggleLikeCard(mCardView, mCard, mHasSnackbarFeedback);
									break;
								case ADD_DISLIKE:
								case REMOVE_DISLIKE:
									toggleDislikeCard(mCardView, mCard, mHasSnackbarFeedback);
									break;
								case PIN:
								case UNPIN:
									togglePinCard(mCardView, mCard, mHasSnackbarFeedback);
									break;
							}
						}
					};

					switch (cardAction) {
						case ADD_LIKE:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_liked_message);
							}
							break;
						case REMOVE_LIKE:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_undo_liked_message);
							}
							break;
						case ADD_DISLIKE:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_disliked_message);
							}
							break;
						case REMOVE_DISLIKE:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_undo_disliked_message);
							}
							break;
						case PIN:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_added_to_bookmarks_message);
							}
							break;
						case UNPIN:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_removed_from_bookmarks_message);
							}
							break;
						case DELETE:
							if (mHasSnackbarFeedback) {
								showSnackbar(R.string.snackbar_deleted_message);
							}
							break;
					}

					break;
				case CANCELED:
					Exception exception = indicator.getException();
					exception.printStackTrace();

					Log.e(getClass().getSimpleName(), "onException: " + mCard.toString());
					break;
			}
		}
	}

	// RefreshContentFooter -------------------------------------------------------------------------------------------------------------------------

	public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {
		@Bind(R.id.reload_button)
		protected ImageButton mRefreshContentButton;

		/**
		 * Binds the button, makes the footer span the full width with its own height, then wires
		 * the listeners. A click runs onReload for a full reset and a long click runs onRefresh,
		 * both after expanding the toolbar. The long click is consumed only when it came from the
		 * button.
		 */
		public RefreshCardsViewHolder(View footerView) {
			super(footerView);

			ButterKnife.bind(this, footerView);
			footerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

			mRefreshContentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRefreshContentButton == v) {
						expandToolbar(true);
						onReload();
					}
				}
			});

			mRefreshContentButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mRefreshContentButton == v) {
						expandToolbar(true);
						onRefresh();
					}

					return mRefreshContentButton == v;
				}
			});

		}

		@Override
		public void configFooterHolder(View footer) {
			// Visible only when there are non-void buckets and at least one card; otherwise it is
			// removed from layout.
			footer.setVisibility(mBuckets != null && !mBuckets.isVoid() && mCards != null && !mCards.isEmpty() ? View.VISIBLE : View.GONE);
		}

	}
}
