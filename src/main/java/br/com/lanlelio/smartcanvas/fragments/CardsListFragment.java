/*
 * Shows a list of cards grouped into buckets and lets the user act on each card; the cards come
 * either from a remote query through CardsManager or from a local category. loadCards resets the
 * adapters and the layout manager and starts a fresh fetch, and its callback rebuilds the adapter
 * chain through configBucketsListView. refreshCards instead updates the existing buckets and swaps
 * the card list in place. The shared state is mBuckets, the flat mCards list taken from them,
 * mCardsQuery and mLastCall, and the callbacks check the query or call against them before
 * touching the view. onStart enables card actions, triggers loading and registers for app-bar
 * offsets; onStop cancels the pending call, disables actions and unregisters.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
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
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.TimeZone;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CardsListFragment extends CategoryBaseFragment implements SwipeRefreshLayout.OnRefreshListener, CardView.CardActionCallback, CardsManager.BackgroundExecutor<Buckets>, SectionedCardsListAdapter.SeparatorsInterface, BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater {

    /**
     * Argument keys read in onCreate and onCreateView; a serialized footer interface under
     * EXTRA_FOOTER_VIEW_HOLDER takes precedence over EXTRA_SHOW_REFRESH_FOOTER.
     */
    public static final String EXTRA_FOOTER_VIEW_HOLDER = "footer_view_holder";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
    public static final String EXTRA_CARDS_QUERY = "cards_query";
    public static final String EXTRA_SHOW_STICKY_HEADERS = "show_sticky_headers";
    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";

    /**
     * Format of the Intent extra that holds a saved layout manager state for one query: the query
     * "design" gives the key "layout_manager_state_(design)", and a null query gives
     * "layout_manager_state_(null)".
     */
    private static final String PRIVATE_EXTRA_LAYOUT_MANAGER_STATE = "layout_manager_state_(%s)";

    /**
     * Filled by CardsListFragment$$ViewBinder, so both are null before the view is bound and after
     * unbind.
     */
    @Bind(R.id.cards_swipe_container) protected PullToRefreshLayout mSwipeLayout;
    @Bind(R.id.cards_list_container) protected MovableRecyclerView mCardsRecyclerView;

    /**
     * Innermost adapter that renders the cards; mSectionedCardsListAdapter wraps it to add bucket
     * separators, configBucketsListView rebuilds both together, and loadCards drops both together.
     */
    protected CardsListAdapter mCardsListAdapter;
    protected SectionedCardsListAdapter mSectionedCardsListAdapter;
    /**
     * At most one of these footers is used: configBucketsListView passes the first non-null of the
     * two to the cards adapter.
     */
    protected BaseRecyclerViewAdapter.FooterViewHolder mFooterViewHolder;
    protected RefreshCardsViewHolder mRefreshContentViewHolder;

    /**
     * The query whose results are on screen; load and refresh callbacks compare their query with
     * it, and loadLocalCards sets it to a fixed marker.
     */
    protected String mCardsQuery;
    /**
     * Flat list of every card in mBuckets; the adapters hold this same instance, which is why the
     * refresh callback replaces its contents instead of the reference.
     */
    protected Cards mCards;
    /**
     * Null means there is no data yet or the last load failed; onRefresh uses this to choose
     * between an in-place refresh and a full load.
     */
    protected Buckets mBuckets;
    /**
     * Optional outside handler that is offered the open, comments, like, dislike, pin and share
     * actions first; when it returns true, the fragment does nothing more.
     */
    protected CardView.CardActionCallback mCardsActionCallback;
    protected CardView.CardViewType mCardViewType;

    /**
     * Footer at the end of the list with a reload button: a tap clears all data and reloads with
     * force, and a long press runs the lighter onRefresh.
     */
    public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

        @Bind(R.id.reload_button) protected ImageButton mRefreshContentButton;

        public RefreshCardsViewHolder(View refreshContentView) {
            super(refreshContentView);
            ButterKnife.bind(this, refreshContentView);
            //Force Layout Parameters
            refreshContentView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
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
                    // The long press is reported as consumed only when it came from the button
                    // itself.
                    return mRefreshContentButton == v;
                }
            });
        }

        @Override
        public void configFooterHolder(final View view) {
            // Hides the footer whenever the list has no buckets or no cards, using the fragment's
            // viewSeparatorIsVisible.
            view.setVisibility(viewSeparatorIsVisible(view) ? View.VISIBLE : View.GONE);
        }
    }

    public interface BucketClickCallback {
        /**
         * Called when a bucket is clicked.
         *
         * @param bucket The Clicked Bucket
         * @return true if the callback consumed the click, false otherwise.
         */
        boolean openBucket(final Bucket bucket);
    }


    @CallSuper
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Trying to get Footer View Holder
        if (getArguments().containsKey(EXTRA_FOOTER_VIEW_HOLDER)) {
            // The footer interface arrives serialized in the arguments, and the fragment is passed
            // as the updater for the generic footer holder.
            final BaseRecyclerViewAdapter.GenericViewHolderInterface footerViewHolderInterface = (BaseRecyclerViewAdapter.GenericViewHolderInterface) getArguments().getSerializable(EXTRA_FOOTER_VIEW_HOLDER);
            mFooterViewHolder = new BaseRecyclerViewAdapter.GenericFooterHolder(getBaseActivity(), this, footerViewHolderInterface);
        } else if (getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false)) {
            // Inflated with attachToRoot false, so the view is not added to any parent; the holder
            // sets its own layout params.
            mRefreshContentViewHolder = new RefreshCardsViewHolder(LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false));
        } else {
            mRefreshContentViewHolder = null;
        }
    }

    @CallSuper
    @UiThread
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createView(R.layout.fragment_cards_list, inflater, container);

        //Config Swipe Behavior
        if (getCurrentTheme() != null) {
            // The fragment becomes the refresh listener only when a theme is available, so without
            // a theme a swipe never reaches onRefresh.
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setTheme(getCurrentTheme());
        }

        //Configure Cards Recycler View
        mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getDefaultCardsItemSeparator(getBaseActivity()));
        mCardsRecyclerView.setHasFixedSize(true);
        // Every item animation gets the same default duration, and the overshoot tension of 1.0
        // makes scaled-in cards pass their final size briefly before settling.
        final BaseItemAnimator itemAnimator = new ScaleInAnimator(new OvershootInterpolator(1.0f));
        itemAnimator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));
        mCardsRecyclerView.setItemAnimator(itemAnimator);
        // When the flag is set, the layout manager is built later inside loadCards, which passes
        // the flag as forceIfExists; otherwise it is built once here and loadCards keeps it.
        if (!ConstantsHelper.RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE) {
            configLayoutManager(mCardsRecyclerView, true);
        }

        //Configure Cards Category (if provided)
        mCategory = (Category) getArguments().getSerializable("cards_category");
        // Cards default to the FullCard view type, which also selects the vertical layouts in
        // getLayoutMap.
        mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE) : CardView.CardViewType.FullCard;
        // The query argument falls back to any query already held, so a recreated view keeps its
        // last query when no argument is given.
        mCardsQuery = getArguments().getString(EXTRA_CARDS_QUERY, mCardsQuery);
        return view;
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        // Card actions and swipe refresh are turned back on here after onStop turned them off.
        setCardActionsEnabled(true);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setRefreshing(false);
        //Config Adapter
        if (mCardsListAdapter != null) {
            // An existing adapter is given the current cards first, so the list shows data before
            // loadCards decides whether a reload is needed.
            updateCardsList(true);
        }
        //Load Cards
        loadCards(getDefaultQuery(), false);
        //Process all Cards and Buckets until now...
        mBuckets = processResult(mBuckets);
        //Register AppBarListener
        final AppBarLayout appBarLayout = getAppBarLayout();
        // Once registered, this fragment's onOffsetChanged follows the app bar and enables swipe
        // refresh only while the bar is fully expanded.
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here keeps a pending response from landing after the fragment has stopped;
        // the result of cancelCall replaces mLastCall.
        mLastCall = getCardsManager().cancelCall(mLastCall, null);
        setCardActionsEnabled(false);
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setRefreshing(false);
        //Unregister AppBarListener
        final AppBarLayout appBarLayout = getAppBarLayout();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The layout manager state is written to the host Intent under a key built from the current
     * query, not to outState, and configLayoutManager later reads it back from there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        //Save current layout manager state (to after comeback to this code)
        saveLayoutManagerState(mCardsQuery, getLayoutManager(mCardsRecyclerView));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns false so the selection is left for other handlers to process.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // super is called only while the fragment is attached to its activity.
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
        // Offset 0 means the app bar is fully expanded; any other offset, as when the bar is
        // partly or fully collapsed, disables swipe refresh.
        mSwipeLayout.setEnabled(offset == 0);
    }

    @Override
    public void onFragmentRefresh(final Boolean reload) {
        // A null flag does nothing; true forces a new fetch, and false fetches only when loadCards
        // finds the data missing, stale or for another query.
        if (reload != null) {
            loadCards(mCardsQuery, reload);
        }
    }

    @UiThread
    @Override
    public void onRefresh() {
        // Reached from the swipe gesture and from a long press on the refresh footer: existing
        // buckets are refreshed in place, otherwise a forced full load runs. Exceptions are logged
        // and do not reach the caller.
        try {
            scrollScreenToTop(false);
            if (mBuckets != null) {
                refreshCards();
            } else {
                loadCards(mCardsQuery, true);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            AppHelper.logExceptionInCrashlytics(e);
        }
    }

    /**
     * Full reset for the footer's reload button. The old collections are emptied before the
     * references are dropped, because adapters may still hold the same instances.
     * configBucketsListView then rebuilds the adapters with no cards, and a forced load fetches
     * the current query.
     */
    @UiThread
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
        loadCards(mCardsQuery, true);
    }

    public String getDefaultQuery() {
        // For a category whose href type is QUERY, the query is built from the category, the
        // authenticated user and the current sub-category; otherwise the argument query, or the
        // one already held, is used.
        return mCategory != null && mCategory.getHrefType() == Category.HrefType.QUERY ? mCategory.getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) : getArguments().getString(EXTRA_CARDS_QUERY, mCardsQuery);
    }

    @UiThread
    @Override
    public void configQuery() {
        mCardsQuery = getDefaultQuery();
    }

    @UiThread
    public synchronized void updateCardsList(final boolean updateAdapter) {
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

    @UiThread
    public Buckets getBuckets() {
        return mBuckets;
    }

    /**
     * Maps each block content category to its card layout for mCardViewType: FullCard uses
     * vertical layouts and MiniCard horizontal ones, both share the company layout, and any other
     * type gets an empty map.
     */
    public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {
        //Creates the Layout Map
        final HashMap<BlockContent.BlockContentCategory, Integer> layoutMap = new HashMap<>();
        switch (mCardViewType) {
            case FullCard:
                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_vertical_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_vertical_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_vertical_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_vertical_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_vertical_event));
                layoutMap.put(BlockContent.BlockContentCategory.Company, new Integer(R.layout.view_card_company));
                break;
            case MiniCard:
                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_horizontal_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_horizontal_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_horizontal_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_horizontal_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_horizontal_event));
                layoutMap.put(BlockContent.BlockContentCategory.Company, new Integer(R.layout.view_card_company));
                break;
            default:
                break;
        }
        return layoutMap;
    }

    public void setCardsActionCallback(final CardView.CardActionCallback cardActionCallback) {
        mCardsActionCallback = cardActionCallback;
    }

    /**
     * Inserts the card into its own bucket's list at the given position, skipping a card that is
     * already there, then refreshes the adapter. Any exception, such as from a card without a
     * bucket, is printed and dropped.
     */
    public void addCard(final Card card, final int position) {
        try {
            final Bucket bucket = card.getBucket();
            final Cards cards = bucket.getCards();
            if (!cards.contains(card)) {
                cards.add(position, card);
            }
            updateCardsList(true);
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Removes the card from its bucket's list if it is present and refreshes the adapter either
     * way; exceptions are printed and dropped.
     */
    public void removeCard(final Card card) {
        try {
            final Bucket bucket = card.getBucket();
            final Cards cards = bucket.getCards();
            if (cards.contains(card)) {
                cards.remove(card);
            }
            updateCardsList(true);
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public Card getCardById(final long cardId) {
        // Returns null when no cards are loaded yet.
        return mCards != null ? mCards.findById(cardId) : null;
    }

    /**
     * Callback for a full load; forceUpdate only decides which snackbar message follows a failure.
     */
    public CardsManager.BucketsListCallback getLoadCardsCallback(final boolean forceUpdate) {
        return new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final String query, final Buckets buckets) {
                // The results are stored as soon as they arrive, but the view is rebuilt only when
                // the fragment is attached and the query equals mCardsQuery ignoring case.
                mBuckets = buckets;
                mCards = mBuckets.getAllCards(true);
                if (isAdded() && query.equalsIgnoreCase(mCardsQuery)) {
                    setLoadingState(false);
                    // A fresh adapter chain is built around the new cards rather than updating the
                    // old one.
                    configBucketsListView(mBuckets, mCards);
                    //Tracking
                    final HashMap<String, String> properties = new HashMap<>();
                    // The event carries the search terms, their length and the result count: for
                    // the query "shoes" with 12 cards that is Terms=shoes, Term length=5, #
                    // Results=12.
                    properties.put("Terms", mCardsQuery);
                    properties.put("Term length", String.valueOf(mCardsQuery.length()));
                    properties.put("# Results", String.valueOf(mCards.size()));
                    Tracker.getInstance().track("[TW16] Search", properties);
                    //Update UI
                    if (mBuckets == null) {
                        showErrorState();
                    } else if (mBuckets.isVoid() || mCards.isEmpty()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                    // loadCards disabled swipe refresh when the load started, and it is turned
                    // back on here.
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setEnabled(true);
                }
                try {
                    // Logging has its own try block, so a failure while formatting the bucket date
                    // cannot break the callback.
                    Log.d(getClass().getSimpleName(), "Buckets Loaded! -> " + DateHelper.printSmartDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (final Exception ignored) {
                }
            }
            @Override
            public void onCancel(final HttpHelper.HttpCall httpCall) {
                // Only the call tracked in mLastCall is handled, and the view is rebuilt from
                // whatever data is still held; a cancel for an older call is only logged.
                if (httpCall == mLastCall && isAdded()) {
                    setLoadingState(false);
                    configBucketsListView(mBuckets, mCards);
                    //Update UI
                    if (mBuckets == null) {
                        showErrorState();
                    } else if (mBuckets.isVoid() || mCards.isEmpty()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                    setLoadingState(false);
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setEnabled(true);
                }
                try {
                    Log.w(getClass().getSimpleName(), "Loading Buckets Canceled...");
                } catch (final Exception ignored) {
                }
            }
            @Override
            public void onError(final HttpHelper.HttpCall httpCall, final Exception error) {
                // The data is cleared only for the current call, and the view is updated only if
                // the fragment is also attached.
                if (httpCall == mLastCall) {
                    mBuckets = null;
                    mCards = null;
                    if (isAdded()) {
                        setLoadingState(false);
                        configBucketsListView(mBuckets, mCards);
                        showErrorState();
                        mSwipeLayout.setRefreshing(false);
                        mSwipeLayout.setEnabled(true);
                        // A forced load with no blank state showing reports the list as
                        // unavailable; any other failure gets the generic load error.
                        showSnackbar(forceUpdate && !hasBlankState() ? (getString(R.string.cards_list_unavailable)) : (getString(R.string.snackbar_load_error)));
                    }
                }
                try {
                    Log.e(getClass().getSimpleName(), "Loading Buckets Failed...", error);
                } catch (final Exception ignored) {
                }
            }
        };
    }

    /**
     * Used by refreshCards, reached from onRefresh when buckets exist and also with no data yet
     * (NotificationsActivity after a failed load).
     */
    public CardsManager.BucketsListCallback getRefreshCardsCallback() {
        return new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final String query, final Buckets buckets) {
                mBuckets = buckets;
                // The card list is replaced in place, so the adapter keeps a valid reference to
                // the same Cards instance. With no list yet, the new one is taken.
                if (mCards != null) mCards.replaceAll(mBuckets.getAllCards(true));
                else mCards = mBuckets.getAllCards(true);
                // Unlike a full load, the existing adapters are kept and only given the updated
                // cards, so the adapter chain is not rebuilt.
                if (isAdded() && query.equalsIgnoreCase(mCardsQuery)) {
                    setLoadingState(false);
                    mSectionedCardsListAdapter.updateCards(mCards);
                    updateAppBarBehavior(mCardsRecyclerView);
                    //Update UI
                    if (mBuckets == null) {
                        showErrorState();
                    } else if (mBuckets.isVoid() || mCards.isEmpty()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                    // Swipe refresh is still enabled here, since refreshCards never disabled it.
                    mSwipeLayout.setRefreshing(false);
                }
                try {
                    Log.d(getClass().getSimpleName(), "Buckets Refreshed! -> " + DateHelper.printSmartDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (final Exception ignored) {
                }
            }
            @Override
            public void onCancel(final HttpHelper.HttpCall httpCall) {
                // A cancelled or failed refresh leaves mBuckets and mCards as they are and only
                // redraws them; missing or empty data counts as an error here, not as an empty
                // result.
                if (httpCall == mLastCall && isAdded()) {
                    setLoadingState(false);
                    mCardsListAdapter.notifyDataSetChanged();
                    updateAppBarBehavior(mCardsRecyclerView);
                    //Update UI
                    if (mBuckets == null || (mBuckets.isVoid() || mCards == null || mCards.isEmpty())) {
                        showErrorState();
                    } else {
                        hideBlankState();
                    }
                    mSwipeLayout.setRefreshing(false);
                }
                try {
                    Log.w(getClass().getSimpleName(), "Refreshing Buckets Canceled...");
                } catch (final Exception ignored) {
                }
            }
            @Override
            public void onError(final HttpHelper.HttpCall httpCall, final Exception error) {
                if (httpCall == mLastCall && isAdded()) {
                    setLoadingState(false);
                    mCardsListAdapter.notifyDataSetChanged();
                    updateAppBarBehavior(mCardsRecyclerView);
                    //Update UI
                    if (mBuckets == null || (mBuckets.isVoid() || mCards == null || mCards.isEmpty())) {
                        showErrorState();
                    } else {
                        hideBlankState();
                    }
                    mSwipeLayout.setRefreshing(false);
                    // The unavailable message is passed only when no blank state is visible.
                    showSnackbar(hasBlankState() ? "" : (getString(R.string.cards_list_unavailable)));
                }
                try {
                    Log.e(getClass().getSimpleName(), "Refreshing Buckets Failed...", error);
                } catch (final Exception ignored) {
                }
            }
        };
    }

    /**
     * Runs a full load only when forced, when contents are marked stale, when no buckets are held,
     * or when the query differs from mCardsQuery. For example, onStart with the same query and
     * buckets already loaded does nothing here.
     */
    @UiThread
    public void loadCards(final String query, final boolean forceUpdate) {
        if (isAdded()) {
            final CardsManager.BucketsListCallback loadCardsCallback = getLoadCardsCallback(forceUpdate);
            if (forceUpdate || mNeedUpdateContents || mBuckets == null || !StringUtils.equals(query, mCardsQuery)) {
                // A blank query leaves the loading state off, which in turn keeps the callback
                // from being passed to retrieveCards below.
                setLoadingState(!StringUtils.isBlank(query));
                mCardsQuery = query;
                hideBlankState();
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setEnabled(false);
                // All held data and both adapters are dropped before the fetch, so nothing from
                // the previous query stays on screen while the new one loads.
                mCards = null;
                mBuckets = null;
                //Drop Cards Adapter Cache
                if (mCardsListAdapter != null) {
                    mCardsListAdapter.clearCards(false);
                    mCardsListAdapter = null;
                }
                //Drop Sectioned Adapter Cache
                if (mSectionedCardsListAdapter != null) {
                    mSectionedCardsListAdapter.setBaseAdapterAndSeparatorsInterface(null, null);
                    mSectionedCardsListAdapter = null;
                }
                //Drop RecyclerView Cache and Reload Layout Manager and Adapter
                mCardsRecyclerView.invalidateItemDecorations();
                // Detaching the adapter and removing the child views clears what the RecyclerView
                // has cached before the layout manager is set up again.
                mCardsRecyclerView.setAdapter(null);
                mCardsRecyclerView.removeAllViews();
                // With the flag true, an existing layout manager is replaced and any state saved
                // for the new query is restored; with it false, an existing manager is kept.
                configLayoutManager(mCardsRecyclerView, ConstantsHelper.RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE);
                // Clearing the stale flag means a later non-forced call with the same query skips
                // the load.
                mNeedUpdateContents = false;
                //Load New Cards
                if (isLocalCards(mCategory)) {
                    // Local categories skip the network and read their buckets from the category
                    // itself.
                    loadLocalCards(getCategory(), loadCardsCallback);
                } else {
                    // The previous call is cancelled first, so its callbacks no longer match
                    // mLastCall.
                    mLastCall = getCardsManager().cancelCall(mLastCall, null);
                    // The callback is passed only while isLoading() holds, and that was set above
                    // from whether the query is blank.
                    mLastCall = getCardsManager().retrieveCards(mCardsQuery, ConstantsHelper.CARDS_LIST_LIMIT, (isLoading() ? loadCardsCallback : null), forceUpdate, this);
                }
            }
        }
    }

    /**
     * Incremental update of the current query. It is skipped while a load runs or for local
     * categories, and then only the spinner is stopped; without buckets, an empty Buckets is
     * passed as the base to update.
     */
    @UiThread
    public void refreshCards() {
        if (isAdded()) {
            final CardsManager.BucketsListCallback refreshCardsCallback = getRefreshCardsCallback();
            if (!isLoading() && !isLocalCards(mCategory)) {
                hideBlankState();
                mSwipeLayout.setRefreshing(true);
                mLastCall = getCardsManager().cancelCall(mLastCall, null);
                mLastCall = getCardsManager().updateCards(mCardsQuery, ConstantsHelper.CARDS_LIST_LIMIT, (mBuckets != null ? mBuckets : new Buckets()), refreshCardsCallback, this);
            } else {
                hideBlankState();
                mSwipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * A category whose isLocal throws is treated as remote.
     */
    public boolean isLocalCards(final Category category) {
        boolean isLocal = false;
        try {
            isLocal = category != null && category.isLocal();
        } catch (final Exception ignored) {
        }
        return isLocal;
    }

    /**
     * Reads the category objects on a background thread and delivers them on the main thread. When
     * the category yields null buckets, the cancel callback is made.
     */
    public void loadLocalCards(final Category category, final CardsManager.BucketsListCallback loadCardsCallback) {
        setLoadingState(true);
        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Buckets buckets = category != null ? category.getLocalObjects(Buckets.class) : null;
                    if (buckets != null) {
                        AppHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(false);
                                try {
                                    // The query is set to the same marker that is passed to the
                                    // callback, so the callback's check against mCardsQuery
                                    // passes.
                                    mCardsQuery = "###";
                                    loadCardsCallback.onBucketsRetrieved("###", buckets);
                                } catch (final Exception error) {
                                    // An exception thrown while handling the result is passed to
                                    // onError with no call.
                                    loadCardsCallback.onError(null, error);
                                }
                            }
                        });
                    } else {
                        AppHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(false);
                                // When the category yields no buckets, this is reported as a
                                // cancel for the current call, which redraws the list with the
                                // data still held.
                                loadCardsCallback.onCancel(mLastCall);
                            }
                        });
                    }
                } catch (final Exception error) {
                    AppHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingState(false);
                            loadCardsCallback.onError(null, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Filters and formats the buckets for the category's screen type, or for the card search
     * screen when there is no category, and passes null through unchanged. onStart calls it on the
     * held buckets, and the fragment is handed to CardsManager as its executor.
     */
    @Override
    public Buckets processResult(final Buckets buckets) {
        return buckets != null ? buckets.filterAndFormatBuckets(mCategory, mCategory != null ? mCategory.getScreenType() : Category.ScreenType.CARDS_SEARCH) : buckets;
    }

    /**
     * Failures, such as a missing layout manager, are printed and ignored.
     */
    @Override
    public void scrollScreenToTop(final boolean smoothScroll) {
        try {
            final RecyclerView.LayoutManager layoutManager = mCardsRecyclerView.getLayoutManager();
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

    /**
     * An existing manager is kept unless forceIfExists is true, in which case it is detached and
     * removed. The new manager's type comes from DEFAULT_LAYOUT_MANAGER_CLASS, and the two grid
     * types take their column count from WindowUtils for the category.
     */
    protected void configLayoutManager(final RecyclerView recyclerView, final boolean forceIfExists) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager(recyclerView);
        if (layoutManager != null) {
            if (forceIfExists) {
                layoutManager.onDetachedFromWindow(recyclerView);
                layoutManager = null;
                recyclerView.setLayoutManager(layoutManager);
            } else {
                return;
            }
        }
        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == LinearLayoutManager.class) {
            //Creates a Linear Layout Manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            layoutManager = linearLayoutManager;
        }
        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == GridLayoutManager.class) {
            //Creates a Grid Layout Manager
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getNumColumns(mCategory), GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSmoothScrollbarEnabled(true);
            layoutManager = gridLayoutManager;
        }
        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class) {
            //Creates a Staggered Grid Layout Manager
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getNumColumns(mCategory), StaggeredGridLayoutManager.VERTICAL);
            staggeredGridLayoutManager.setReverseLayout(false);
            layoutManager = staggeredGridLayoutManager;
        }
        // State saved for mCardsQuery is restored before the manager is attached and is then
        // removed, so it is applied only once; an exception while restoring is printed and
        // ignored.
        restoreLayoutManagerState(mCardsQuery, layoutManager);
        recyclerView.setLayoutManager(layoutManager);
        removeLayoutManagerState(mCardsQuery);
    }

    protected RecyclerView.LayoutManager getLayoutManager(final RecyclerView recyclerView) {
        return recyclerView != null ? recyclerView.getLayoutManager() : null;
    }

    /**
     * The state is stored in the host Intent's extras under a per-query key, so it can be found
     * again by query; a null manager throws, and that is only printed.
     */
    protected void saveLayoutManagerState(final String query, final RecyclerView.LayoutManager layoutManager) {
        final String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);
        try {
            getIntent().putExtra(tag, layoutManager.onSaveInstanceState());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected void restoreLayoutManagerState(final String query, final RecyclerView.LayoutManager layoutManager) {
        final String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);
        try {
            layoutManager.onRestoreInstanceState(getIntent().getParcelableExtra(tag));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected void removeLayoutManagerState(final String query) {
        final String tag = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);
        try {
            getIntent().removeExtra(tag);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The RecyclerView's enabled flag doubles as the lock for card actions, and with no view the
     * actions count as disabled.
     */
    private synchronized boolean isCardActionsEnabled() {
        return mCardsRecyclerView != null && mCardsRecyclerView.isEnabled();
    }

    private synchronized void setCardActionsEnabled(final boolean enabled) {
        setCardActionsEnabled(enabled, -1);
    }

    /**
     * A delay of zero or more schedules the same change on the main thread, so 500 re-enables
     * actions half a second later; a negative delay applies the change at once.
     */
    private synchronized void setCardActionsEnabled(final boolean enabled, final long delayMillis) {
        if (delayMillis >= 0) {
            AppHelper.runOnMainThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    setCardActionsEnabled(enabled);
                }
            }, delayMillis);
        } else if (mCardsRecyclerView != null) {
            mCardsRecyclerView.setEnabled(enabled);
        }
    }

    protected UserActionCallback getUserActionCallback(final CardView cardView) {
        return new UserActionCallback(cardView);
    }

    /**
     * Always reports the click as handled. The category may supply its own click action; otherwise
     * the details screen opens with the whole card list and the clicked card passed through shared
     * memory entries. Actions are re-enabled 500 ms later, so taps in that window are ignored.
     */
    @CallSuper
    @Override
    public boolean openCard(final CardView cardView, final Card card) {
        mSwipeLayout.setRefreshing(false);
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::openCard consumed event
        //if false, it means mCardsActionCallback::openCard didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCard(cardView, card))) {
            //Disable Actions
            setCardActionsEnabled(false);
            //Open Card
            final Runnable clickAction = mCategory != null ? mCategory.getClickAction(getBaseActivity(), card) : null;
            if (clickAction != null) {
                AppHelper.runOnMainThread(clickAction);
            } else {
                final Cards cards = mCards;
                final Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
                intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
                intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
                //Relay Notification Flag
                final Bundle args = getArguments();
                // Entry flags from the arguments are passed on and default to false.
                intent.putExtra("opened_from_notification", args.getBoolean("opened_from_notification", false));
                intent.putExtra("opened_from_matches", args.getBoolean("opened_from_matches", false));
                intent.putExtra("opened_from_search", args.getBoolean("opened_from_search", false));
                intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
                startActivity(intent);
                mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            //Reenable Actions
            setCardActionsEnabled(true, 500L);
        }
        return true;
    }

    /**
     * Uses the same gating as openCard, and opens the comments screen in create mode or view-last
     * mode as requested.
     */
    @CallSuper
    @Override
    public boolean openCardComments(final CardView cardView, final Card card, final boolean createCommentMode, final boolean viewLastComment) {
        mSwipeLayout.setRefreshing(false);
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::openCardComments consumed event
        //if false, it means mCardsActionCallback::openCardComments didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCardComments(cardView, card, createCommentMode, viewLastComment))) {
            //Disable Actions
            setCardActionsEnabled(false);
            final Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
            intent.putExtra("comment_create_mode", createCommentMode);
            intent.putExtra("comment_view_last_mode", viewLastComment);
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            //Reenable Actions
            setCardActionsEnabled(true, 500L);
        }
        return true;
    }

    /**
     * Adds or removes the like depending on the card's current state, and tracks only the add.
     * onUserActionRequested is evaluated as an argument, so the card view reacts before the job
     * starts. Actions are re-enabled at once rather than after a delay.
     */
    @CallSuper
    @Override
    public boolean toggleLikeCard(final CardView cardView, final Card card, final boolean showSnackbar) {
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::toggleLikeCard consumed event
        //if false, it means mCardsActionCallback::toggleLikeCard didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleLikeCard(cardView, card, showSnackbar))) {
            //Disable Actions
            setCardActionsEnabled(false);
            if (card.getUserActivity().isLike()) {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));
            } else {
                final HashMap<String,String> properties = TrackerHelper.getCardProperties(card);
                properties.put("Card State", "Closed");
                Tracker.getInstance().track("[TW16] Card Loved", properties);
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
            }
            //Enable Actions
            setCardActionsEnabled(true);
        }
        return true;
    }

    /**
     * Works like toggleLikeCard but for dislikes, and has no tracking.
     */
    @CallSuper
    @Override
    public boolean toggleDislikeCard(final CardView cardView, final Card card, final boolean showSnackbar) {
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::toggleDislikeCard consumed event
        //if false, it means mCardsActionCallback::toggleDislikeCard didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleDislikeCard(cardView, card, showSnackbar))) {
            //Disable Actions
            setCardActionsEnabled(false);
            if (card.getUserActivity().isDislike()) {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));
            } else {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
            }
            //Enable Actions
            setCardActionsEnabled(true);
        }
        return true;
    }

    /**
     * Pins or unpins depending on the card's current state; only pinning is tracked.
     */
    @CallSuper
    @Override
    public boolean togglePinCard(final CardView cardView, final Card card, final boolean showSnackbar) {
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::togglePinCard consumed event
        //if false, it means mCardsActionCallback::togglePinCard didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.togglePinCard(cardView, card, showSnackbar))) {
            //Disable Actions
            setCardActionsEnabled(false);
            if (card.getUserActivity().isPin()) {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.UNPIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));
            } else {
                final HashMap<String,String> properties = TrackerHelper.getCardProperties(card);
                properties.put("Card State", "Closed");
                Tracker.getInstance().track("[TW16] Card Bookmarked", properties);
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.PIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
            }
            //Enable Actions
            setCardActionsEnabled(true);
        }
        return true;
    }

    /**
     * The share is tracked before it happens, and the list is redrawn afterwards.
     */
    @CallSuper
    @Override
    public boolean shareCard(final CardView cardView, final Card card) {
        //Call external callback first (doing our "preparations" before open actual event)
        //If true, it means mCardsActionCallback::shareCard consumed event
        //if false, it means mCardsActionCallback::shareCard didn't consume event
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.shareCard(cardView, card))) {
            final HashMap<String,String> properties = TrackerHelper.getCardProperties(card);
            properties.put("Card State", "Closed");
            Tracker.getInstance().track("[TW16] Card Shared", properties);
            //Disable Actions
            setCardActionsEnabled(false);
            ShareUtils.share(getActivity(), card);
            mCardsListAdapter.notifyDataSetChanged();
            //Enable Actions
            setCardActionsEnabled(true);
        }
        return true;
    }

    /**
     * The phone and email actions bypass both the external callback and the action lock.
     */
    @Override
    public boolean dialPhone(final CardView cardView, final Card card) {
        PhoneUtils.dialPhone(getContext(), card);
        return true;
    }

    @Override
    public boolean sendEmail(final CardView cardView, final Card card) {
        EmailUtils.sendEmail(getContext(), card);
        return true;
    }

    /**
     * Opens the create screen filled in from the card; a photo is required when the card's
     * category names include "photos".
     */
    @Override
    public boolean editCard(final CardView cardView, final Card card) {
        final Category.PostCardConfiguration configuration = new Category.PostCardConfiguration();
        configuration.setActivityTitle(getString(R.string.create_card_title_edit));
        configuration.setHashtags(card.getCategoryNames());
        configuration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));

        final PostCardHelper postCard = new PostCardHelper(configuration, card.unloadCard());
        final Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
        intent.putExtra("create_card_configuration", configuration);
        intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(postCard));
        intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
        startActivity(intent);
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        return true;
    }

    @Override
    public boolean deleteCard(final CardView cardView, final Card card) {
        // Deletion goes straight to the jobs manager without the external callback, and
        // onUserActionRequested removes the card from the list at once.
        getJobsManager().deleteCard(card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
        return true;
    }

    /**
     * Follows one card action job for one card view. The card is captured when the callback is
     * created, and later job updates are matched against it with equals.
     */
    protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {

        protected final Card mCard;
        protected final CardView mCardView;
        /**
         * Set when the action's button is not visible on the card, in which case a successful job
         * is confirmed by a snackbar.
         */
        protected boolean mHasSnackbarFeedback;

        public UserActionCallback(final CardView cardView) {
            mCardView = cardView;
            mCard = cardView.getCard();
        }

        /**
         * Applies the immediate UI response: a delete removes the card from the sectioned adapter,
         * any other action redraws the list, and the action's button stays disabled until the job
         * persists. Returns this so the result can go straight to the jobs manager.
         */
        public UserActionCallback onUserActionRequested(final CardActivityJob.CardActivityAction cardAction) {
            //Keeps Card in "Placebo" Status
            Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());
            //Show Snackbar Feedback Message if Action is not Visible
            mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);
            //Fast Card Response Action
            if (isAdded()) {
                if (cardAction.equals(CardActivityJob.CardActivityAction.DELETE)) {
                    //Hide Deleted Card
                    mSectionedCardsListAdapter.removeCard(mCard);
                } else {
                    mCardsListAdapter.notifyDataSetChanged();
                }
                mCardView.setUserActionEnabled(cardAction, false);
            }
            return this;
        }

        @Override
        public void onJobStatusUpdated(final JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getException() : "NULL"));
            final CardActivityJob jobManager = jobIndicator.getJobManager();
            final Card card = jobManager.getCard();
            final CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();
            // Only the PERSISTED status for this same card re-enables the button;
            // updateCardsList(false) then rechecks the empty state without touching the adapter.
            if (isAdded() && jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED && mCard.equals(card)) {
                //Enable Card Response Action
                mCardView.setUserActionEnabled(cardAction, true);
                mCardView.updateActionButton(cardAction);
                //Update Sectioned Cards List
                updateCardsList(false);
            }
        }

        @Override
        public void onJobTerminated(final JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getException() : "NULL"));
            final CardActivityJob jobManager = jobIndicator.getJobManager();
            final Card card = jobManager.getCard();
            final CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();
            // On success, the matching snackbar appears only when mHasSnackbarFeedback is set; a
            // cancel prints the job's exception, and other statuses do nothing.
            switch (jobIndicator.getStatus()) {
                case SUCCESS:
                    if (isAdded() && mCard.equals(card)) {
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
                            default:
                                break;
                        }
                    }
                    break;
                case CANCELED:
                    final Exception exception = jobIndicator.getException();
                    exception.printStackTrace();
                    Log.e(getClass().getSimpleName(), "onException: " + mCard.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the adapter chain from scratch. The cards adapter renders the cards with the chosen
     * footer, and the sectioned adapter adds bucket separators, using this fragment for them
     * unless sticky headers are turned off in the arguments. The slide-in adapter animates the
     * result.
     */
    @UiThread
    public void configBucketsListView(final Buckets buckets, final Cards cards) {
        //Config Adapters (Re-attach new Multiple Adapters)
        if (mCardsListAdapter != null) {
            mCardsListAdapter = null;
            mCardsRecyclerView.setAdapter(null);
        }
        mCardsListAdapter = new CardsListAdapter(getBaseActivity(), null, ObjectUtils.firstNonNull(mFooterViewHolder, mRefreshContentViewHolder), getLayoutMap(), mCardViewType, cards, 2048, this);
        mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, (getArguments().getBoolean(EXTRA_SHOW_STICKY_HEADERS, true) ? this : null));
        final AnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
        // Items slide in over twice the default animation time, and only on their first
        // appearance.
        animationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        animationAdapter.setFirstOnly(true);
        mCardsRecyclerView.setAdapter(animationAdapter);
        mSectionedCardsListAdapter.notifyDataSetChanged();
        updateAppBarBehavior(mCardsRecyclerView);
    }

    /**
     * Separator ids group cards by bucket: the formatted name of a visible bucket is hashed and
     * masked to a non-negative int, so a hash of -5 gives 2147483643. A null card or hidden bucket
     * gives -1, and an exception gives Integer.MIN_VALUE.
     */
    @Override
    public int getSeparatorId(final Card card) {
        int separatorId = -1;
        try {
            final Bucket bucket = (card != null ? card.getBucket() : null);
            final int bucketHash = (bucket != null && bucket.isVisible() ? bucket.getFormattedName().hashCode() : 0);
            separatorId = (bucket != null && bucket.isVisible() ? bucketHash & Integer.MAX_VALUE : -1);
            //Zero is not used as an id: a zero hash maps to 1, a hash masked to zero maps to 2
            separatorId = (separatorId == 0 ? (bucketHash == 0 ? 1 : 2) : separatorId);
        } catch (final Exception e) {
            e.printStackTrace();
            separatorId = Integer.MIN_VALUE;
        }
        return separatorId;
    }

    /**
     * A null card or hidden bucket gets an empty title, and an exception leaves the title null.
     */
    @Override
    public String getSeparatorTitle(final Card card) {
        String title = null;
        try {
            final Bucket bucket = (card != null ? card.getBucket() : null);
            title = (bucket != null && bucket.isVisible() ? bucket.getFormattedName() : "");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Separator clicks are ignored.
     */
    @Override
    public void onSeparatorClicked(final SectionedCardsListAdapter.Section section) {
    }

    /**
     * Used by the refresh footer, which is visible only when buckets and cards both exist, the
     * buckets are not void and the cards are not empty.
     */
    @Override
    public boolean viewSeparatorIsVisible(final View separatorView) {
        return !(mBuckets == null || mBuckets.isVoid() || mCards == null || mCards.isEmpty());
    }
}
