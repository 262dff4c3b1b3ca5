/*
 * Shows the cards of one bucket, taken from a shared Buckets collection, in a RecyclerView with an
 * optional footer and optional date separators for event cards. onCreate reads the arguments,
 * onCreateView configures the recycler and the card view type, and onStart then builds the adapter
 * chain through showCardsList. Card actions (open, comments, like, dislike, pin, share, edit,
 * delete) either start activities or queue jobs through JobsManager. Most of them first offer the
 * action to an outer callback and are gated by the recycler's enabled flag. A UserActionCallback
 * changes the list as soon as an action is requested and shows snackbars when its job finishes.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.Intent;
import android.os.Bundle;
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
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Event;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements CardView.CardActionCallback so each card view in the list reports its actions back
 * here, and the footer updater interface so footers can ask whether they should be visible.
 */
public class BucketCardsListFragment extends BaseFragment implements CardView.CardActionCallback,
        BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater {

    /**
     * Custom footer built from the serialized footer interface argument; when it is set it wins
     * over the refresh footer, because configCardsListView takes the first non-null of the two.
     */
    private BaseRecyclerViewAdapter.GenericFooterHolder mFooterViewHolder;
    /**
     * Refresh footer, created only when there is no custom footer argument and
     * EXTRA_SHOW_REFRESH_FOOTER is true.
     */
    private RefreshCardsViewHolder mRefreshContentViewHolder;

    /**
     * Inner (non-static) holder, so its listeners can call the fragment's expandToolbar, onReload
     * and onRefresh directly.
     */
    public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

        @Bind(R.id.reload_button)
        protected ImageButton mRefreshContentButton;

        public RefreshCardsViewHolder(View refreshContentView) {
            super(refreshContentView);
            ButterKnife.bind(this, refreshContentView);
            // Full width and content height, so the footer spans the list like a card row.
            refreshContentView.setLayoutParams(
                new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Listening when click event occurs.
            mRefreshContentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A short tap reloads and a long press (below) refreshes; both first expand
                    // the toolbar.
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
                    // The long press counts as consumed only for the button, so Android does not
                    // also deliver a click for it.
                    return mRefreshContentButton == v;
                }

            });
        }

        @Override
        public void configFooterHolder(View view) {
            // Hides the footer while the list is null or empty, as decided by
            // viewSeparatorIsVisible.
            view.setVisibility(viewSeparatorIsVisible(view)? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Argument keys; all are read from getArguments() in onCreate except EXTRA_CARDS_VIEW_TYPE,
     * which is read in onCreateView.
     */
    public static final String EXTRA_CARDS_CATEGORY = "cards_category";
    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
    public static final String EXTRA_BUCKET_INDEX = "bucket_index";
    public static final String EXTRA_BUCKETS_CACHED_KEY = "buckets_cached_key";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
    public static final String EXTRA_FOOTER_VIEW_HOLDER = "footer_view_holder";
    public static final String EXTRA_SHOW_SEPARATORS = "show_separators";

    /**
     * Card actions use this view's enabled flag as an on/off gate, so it is the state shared by
     * setCardActionsEnabled, isCardActionsEnabled and every gated action.
     */
    @Bind(R.id.bucket_cards_list_container)
    protected MovableRecyclerView mCardsRecyclerView;

    /**
     * Supplied by the host through setCardsListCallback; onRefresh and onReload need it to be set
     * before they run.
     */
    protected CardsListCallback mCardsListCallback;
    /**
     * Optional outer handler: each gated action asks it first and runs its own behavior only when
     * it is null or returns false.
     */
    protected CardView.CardActionCallback mCardsActionCallback;
    /**
     * Null unless EXTRA_SHOW_SEPARATORS is true; handed to the sectioned adapter to group event
     * cards under date headers.
     */
    protected SectionedCardsListAdapter.SeparatorsInterface mSeparatorsInterface;

    /**
     * Both adapters are created together in configCardsListView; the recycler itself holds an
     * animation wrapper around the sectioned adapter, which in turn wraps this one.
     */
    protected CardsListAdapter mCardsListAdapter;
    protected SectionedCardsListAdapter mSectionedCardsListAdapter;

    /**
     * Only the bucket at mBucketIndex is shown; an index of -1, used when the argument is missing,
     * makes getBucket return null.
     */
    protected Buckets mBuckets;
    protected int mBucketIndex;
    protected Category mCategory;
    protected CardView.CardViewType mCardViewType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Footer choice: a serialized custom footer interface first, then the refresh footer,
        // otherwise none.
        if (getArguments().containsKey(EXTRA_FOOTER_VIEW_HOLDER)) {
            BaseRecyclerViewAdapter.GenericViewHolderInterface footerViewHolderInterface =
                    (BaseRecyclerViewAdapter.GenericViewHolderInterface) getArguments()
                            .getSerializable(EXTRA_FOOTER_VIEW_HOLDER);

            mFooterViewHolder = new BaseRecyclerViewAdapter.GenericFooterHolder(
                    getBaseActivity(), this, footerViewHolderInterface);
        }
        else if (getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false)) {
            // Inflated with attachToRoot false, so the view is not added to a parent here; the
            // adapter places it as the footer later.
            mRefreshContentViewHolder = new RefreshCardsViewHolder(LayoutInflater
                    .from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false));
        }
        else {
            mRefreshContentViewHolder = null;
        }

        mBucketIndex = getArguments().getInt(EXTRA_BUCKET_INDEX, -1);

        // The cached-key argument is required: it is dereferenced without a check to fetch the
        // Buckets from shared memory.
        SharedMemoryUtils.SharedMemoryEntry<Buckets> bucketSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry) 
                getArguments().getSerializable(EXTRA_BUCKETS_CACHED_KEY);
        mBuckets = (Buckets) bucketSharedMemoryEntry.getObjectFromSharedMemory();

        mCategory = (Category) getArguments().getSerializable(EXTRA_CARDS_CATEGORY);

        // The separator logic only acts on event cards; any other card gets id -1 and a null
        // title.
        if (getArguments().getBoolean(EXTRA_SHOW_SEPARATORS, false)) {
            mSeparatorsInterface = new SectionedCardsListAdapter.SeparatorsInterface() {

                /**
                 * System Default Pacific Standard Time ABBREVIATION.
                 */
                private final String sPSTAbbreviationStr = getResources().getString(R.string.general_pacific_standard_time_abbreviation);

                @Override
                public void onSeparatorClicked(SectionedCardsListAdapter.Section section) {
                }

                @Override
                public int getSeparatorId(Card card) {
                    // -1 marks a null or non-event card, and an exception gives Integer.MIN_VALUE;
                    // both are negative, so they never clash with the ids of at least 1 produced
                    // below.
                    int valueId = -1;
                    try {
                        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                            Event event = card.getBlock(Event.class, 0);
                            // Cards whose formatted start time is the same string get the same
                            // separator id and so fall under one section.
                            String journalDateUTCStr =  DateHelper.printSmartTime(event.getEventStartDate(), 3, event.getEventTimeZone());
                            int journalDateUTCHashCode =  journalDateUTCStr.hashCode();

                            // Generates positive values
                            valueId = journalDateUTCHashCode & Integer.MAX_VALUE;
                            // Clearing the sign bit leaves 0 only for a hash of 0 or
                            // Integer.MIN_VALUE, and these become 1 and 2 so that ids stay above
                            // zero. Example: a hash of -5 becomes 2147483643, and a hash of 0
                            // becomes 1.
                            if( valueId == 0 ) valueId = journalDateUTCHashCode == 0? 1 : 2;
                        }

                    }
                    catch (Exception e) {
                        valueId = Integer.MIN_VALUE;
                        e.printStackTrace();
                    }

                    return valueId;
                }

                @Override
                public String getSeparatorTitle(Card card) {
                    String separatorTitleStr = null;
                    try {

                        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                            Event event = card.getBlock(Event.class, 0);
                            String timeStr =  DateHelper.printSmartTime(event.getEventStartDate(), 3, event.getEventTimeZone());
                            // The title is the same formatted time that was used for the id,
                            // followed by the abbreviation string from resources; it stays null
                            // for non-event cards or on failure.
                            separatorTitleStr = timeStr +  sPSTAbbreviationStr;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    return separatorTitleStr;
                }

            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView must leave mCardsRecyclerView bound, since the next lines use it.
        View rootView = createView(R.layout.fragment_bucket_cards_list, inflater, container);

        // Configures recycler view.
        mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getDefaultCardsItemSeparator(getBaseActivity()));
        // Tells the recycler that adapter changes do not change its own size, so it can skip
        // measuring itself again.
        mCardsRecyclerView.setHasFixedSize(true);

        // Set animations for add, remove, change and move.
        BaseItemAnimator itemAnimator = new ScaleInAnimator(new OvershootInterpolator(1f));
        itemAnimator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
        itemAnimator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));
        mCardsRecyclerView.setItemAnimator(itemAnimator);

        // Forced, so any manager left from an earlier view is detached and replaced.
        configLayoutManager(mCardsRecyclerView, true);

        // Set Card View Type
        mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? CardView.CardViewType.class.cast(getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE)) : CardView.CardViewType.FullCard;

        // The view type is now set, defaulting to FullCard when the argument is missing.
        // getLayoutMap switches on it, so the adapters can only be built after this method has
        // run, which happens in onStart's showCardsList.
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reopens the action gate that onStop closed.
        setCardActionsEnabled(true);

        // Runs only when returning to the fragment; on the first start no adapter exists yet, and
        // showCardsList builds it.
        if (mCardsListAdapter != null)
            updateCardsList(true);

        showCardsList();
    }

    @Override
    public void onStop() {
        super.onStop();

        // With the gate closed, every gated card action does nothing while the fragment is
        // stopped.
        setCardActionsEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Forces prepares option menu, but check the state of fragment before.
        if (isAdded()) super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onFragmentShow() {
        Log.d(getClass().getSimpleName(), "onFragmentShow");
    }

    @Override
    public void onFragmentHide() {
        Log.d(getClass().getSimpleName(), "onFragmentHide");
    }

    @Override
    public void onFragmentRefresh(Boolean reload) {
        // true reloads, false refreshes, and null only redisplays the current cards.
        if (reload != null) {
            if (reload) onReload();
            else onRefresh();

        } else showCardsList();
    }

    public void onRefresh() {
        // Both refresh paths jump to the top without animation, then ask the host for new data for
        // the current bucket, which may be null.
        scrollListToTop(false);
        mCardsListCallback.refreshCardsList(getBucket());
    }

    public void onReload() {
        scrollListToTop(false);
        mCardsListCallback.reloadCardsList(getBucket());
        // Shows the loading state if the host reports that a load is in progress right after the
        // request.
        setLoadingState(mCardsListCallback != null? mCardsListCallback.isLoading() : false);
    }

    public Bucket getBucket() {
        // Bounds-checked: with 3 buckets, indexes 0 to 2 return a bucket, while -1 or 3 return
        // null, which later leads to the error state.
        return mBuckets != null && mBucketIndex >= 0 && mBucketIndex < mBuckets.size()? mBuckets.get(mBucketIndex) : null;
    }

    public Cards getCards() {
        Bucket bucket = getBucket();
        return bucket != null? bucket.getCards() : null;
    }

    public void showCardsList() {
        try {
            Cards cards = getCards();
            // Builds the adapter chain on first use, or when the recycler has no adapter, such as
            // a recreated view whose new recycler lacks the old adapter; otherwise it only hands
            // the current cards to the sectioned adapter.
            if (mCardsListAdapter == null || mCardsRecyclerView.getAdapter() == null) {
                configCardsListView(cards);

            } else {
                mSectionedCardsListAdapter.updateCards(cards);
            }

            // App bar and blank-state handling run here only while the fragment is visible;
            // updateCardsList updates the blank states without this check.
            if (isFragmentVisible()) {
                // Updates scroll behavior of the app bar.
                updateAppBarBehavior(mCardsRecyclerView);

                // Expands app bar when scrolling depends on contents fitting in screen
                if( ConstantsHelper.DEFAULT_SCROLL_TYPE == ScrollingAppBarBehavior.ScrollType.SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN )
                    expandToolbar(true);

                // Null cards, meaning there is no bucket, show the error state, and an empty list
                // shows the empty state.
                if (cards == null) showErrorState();
                else if (cards.isEmpty()) showEmptyState();
                else hideBlankState();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception schedules the whole method again 256 ms later on the main thread, and
            // again after each further failure, but only while the fragment is added.
            AppHelper.runOnMainThreadWithDelay(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) showCardsList();
                }

            }, 256L);
        }
    }

    /**
     * Synchronized on the fragment, like the action-gate methods. Passing false only refreshes the
     * blank state; the job callback uses this once the adapter has already been changed in
     * onUserActionRequested.
     */
    public synchronized void updateCardsList(boolean updateAdapter) {
        Cards cards = getCards();
        if (cards != null) {
            if (cards.isEmpty()) showEmptyState();
            else hideBlankState();

            // Skipped until configCardsListView has built the adapters.
            if (updateAdapter && mCardsListAdapter != null) {
                mSectionedCardsListAdapter.updateCards(cards);
                updateAppBarBehavior(mCardsRecyclerView);
            }

        } else showErrorState();
    }

    public Buckets getBuckets() {
        return mBuckets;
    }

    public void scrollListToTop(boolean smoothScrollToTop) {
        try {
            // Any failure, such as there being no layout manager yet, is printed and ignored.
            RecyclerView.LayoutManager layoutManager = mCardsRecyclerView.getLayoutManager();

            if (smoothScrollToTop) {
                layoutManager.smoothScrollToPosition(mCardsRecyclerView, null, 0);
            } else {
                layoutManager.scrollToPosition(0);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps each of five content categories to a layout: vertical layouts for FullCard, horizontal
     * ones for MiniCard, and an empty map for any other view type.
     */
    public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {
        HashMap<BlockContent.BlockContentCategory, Integer> layoutMap = new HashMap<BlockContent.BlockContentCategory, Integer>();
        switch (mCardViewType){
            case FullCard:
                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_vertical_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_vertical_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_vertical_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_vertical_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_vertical_event));
                break;

            case MiniCard:
                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_horizontal_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_horizontal_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_horizontal_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_horizontal_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_horizontal_event));
                break;

            default:
                break;
        }
        return layoutMap;
    }

    public void setCardsListCallback(CardsListCallback callback) {
        mCardsListCallback = callback;
    }

    public void setCardActionCallback(CardView.CardActionCallback callback) {
        mCardsActionCallback = callback;
    }

    /**
     * Inserts into the card's own bucket, which may not be the one shown. A card already in the
     * list stays where it is. Any failure, such as a null bucket, is printed, and the list update
     * is then skipped.
     */
    public void addCard(Card card, int index) {
        try {
            Bucket bucket = card.getBucket();
            Cards cards = bucket.getCards();
            if( !cards.contains(card) ) cards.add(index, card);
            updateCardsList(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like addCard but removes; for a card that is not in the list it only refreshes the
     * list.
     */
    public void removeCard(Card card) {
        try {
            Bucket bucket = card.getBucket();
            Cards cards = bucket.getCards();
            if( cards.contains(card) ) cards.remove(card);
            updateCardsList(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when there is no current bucket; otherwise whatever Cards.findById returns.
     */
    public Card getCardById(long cardId) {
        Cards cards = getCards();
        return cards != null? cards.findById(cardId) : null;
    }

    /**
     * Reuses the recycler's current manager unless forceUpdate is set. A new manager is built from
     * ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS, and if that matches none of the three classes
     * the recycler is given a null manager.
     */
    protected void configLayoutManager(RecyclerView recyclerView, boolean forceUpdate) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager(recyclerView);
        if (forceUpdate && layoutManager != null) {
            // The old manager is detached and cleared from the recycler before its replacement is
            // built.
            layoutManager.onDetachedFromWindow(recyclerView);
            recyclerView.setLayoutManager(layoutManager = null);
        }

        if( layoutManager == null ) {
            if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == LinearLayoutManager.class) {
                LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
                llm.setSmoothScrollbarEnabled(true);
                layoutManager = llm;
            }

            if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == GridLayoutManager.class) {
                // The grid's column count comes from WindowUtils for the current category.
                GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getNumColumns(mCategory), GridLayoutManager.VERTICAL, false);
                glm.setSmoothScrollbarEnabled(true);
                layoutManager = glm;
            }

            if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class) {
                StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getNumColumns(mCategory), StaggeredGridLayoutManager.VERTICAL);
                sglm.setReverseLayout(false);
                layoutManager = sglm;
            }
        }

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Overridable hook; by default it returns the manager the recycler already has.
     */
    protected RecyclerView.LayoutManager getLayoutManager(RecyclerView recyclerView) {
        return recyclerView.getLayoutManager();
    }

    private synchronized boolean isCardActionsEnabled() {
        // False before the view is bound, so actions are blocked until then.
        return mCardsRecyclerView != null ? mCardsRecyclerView.isEnabled() : false;
    }

    private synchronized void setCardActionsEnabled(boolean enabled) {
        setCardActionsEnabled(enabled, -1);
    }

    /**
     * A delay of zero or more posts a call back to the immediate form after that many
     * milliseconds, and a negative delay applies at once. Example: openCardComments passes 512, so
     * the gate reopens 512 ms after the activity starts. With no recycler, the immediate form does
     * nothing.
     */
    private synchronized void setCardActionsEnabled(final boolean enabled, long delay) {
        if (delay >= 0) {
            AppHelper.runOnMainThreadWithDelay(new Runnable() {

                @Override
                public void run() {
                    setCardActionsEnabled(enabled);
                }

            }, delay);

        } else if (mCardsRecyclerView != null) {
            mCardsRecyclerView.setEnabled(enabled);
        }
    }

    /**
     * A new callback for each action, tied to one card view and to the card it showed when the
     * action began.
     */
    protected UserActionCallback getUserActionCallback(CardView cardView) {
        return new UserActionCallback(cardView);
    }

    @Override
    public boolean openCard(CardView cardView, Card card) {
        // Pattern shared by the gated actions: act only when the gate is open and the outer
        // callback is absent or declined, and return true in every case. The gate is closed while
        // the intent is built and reopened right after.
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCard(cardView, card))) {
            setCardActionsEnabled(false);

            // cards
            Cards cards = getCards();

            // intent
            Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);

            // The card list and the card are passed to the details screen as shared-memory entries
            // under these keys.
            intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));

            // Forwards the flags telling where the list was opened from
            Bundle bundle = getArguments();
            // Each flag defaults to false when it is absent from the fragment arguments.
            intent.putExtra("opened_from_notification", bundle.getBoolean("opened_from_notification", false));
            intent.putExtra("opened_from_matches", bundle.getBoolean("opened_from_matches", false));
            intent.putExtra("opened_from_search", bundle.getBoolean("opened_from_search", false));

            // Up Navigation Hierarchy support
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean openCardComments(CardView cardView, Card card, boolean createComment, boolean viewLast) {
        if( isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCardComments(cardView, card, createComment, viewLast))) {
            setCardActionsEnabled(false);

            // Intent
            Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
            intent.putExtra("comment_create_mode", createComment);
            intent.putExtra("comment_view_last_mode", viewLast);

            // Up Navigation Hierarchy support
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Unlike openCard, the gate reopens only after 512 ms.
            setCardActionsEnabled(true, 512);
        }
        return true;
    }

    @Override
    public boolean toggleLikeCard(CardView cardView, Card card, boolean showSnackbar) {
        if( isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleLikeCard(cardView, card, showSnackbar))) {
            setCardActionsEnabled(false);

            // The card's current user activity picks the direction; a tracking event is sent only
            // when a like is added.
            if (card.getUserActivity().isLike()) {
                // onUserActionRequested runs first, updating the list and disabling the card's
                // button, because it is evaluated as an argument before performCardAction is
                // called.
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));

            } else {
                HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
                properties.put("Card State", "Closed");
                Tracker.getInstance().track("[TW16] Card Loved", properties);
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
            }

            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean toggleDislikeCard(CardView cardView, Card card, boolean showSnackbar) {
        if( isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleDislikeCard(cardView, card, showSnackbar))) {
            setCardActionsEnabled(false);
            // Same flow as toggleLikeCard, with no tracking in either direction.
            if( card.getUserActivity().isDislike() ) {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));


            } else {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
            }
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean togglePinCard(CardView cardView, Card card, boolean showSnackbar) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.togglePinCard(cardView, card, showSnackbar))) {
            setCardActionsEnabled(false);

            // Same flow for bookmarks; on the pinned list, onUserActionRequested hides or shows
            // the card at once.
            if (card.getUserActivity().isPin()) {
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.UNPIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));

            } else {
                HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
                properties.put("Card State", "Closed");
                Tracker.getInstance().track("[TW16] Card Bookmarked", properties);
                getJobsManager().performCardAction(CardActivityJob.CardActivityAction.PIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
            }

            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean shareCard(CardView cardView, Card card) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.shareCard(cardView, card))) {
            HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
            properties.put("Card State", "Closed");
            Tracker.getInstance().track("[TW16] Card Shared", properties);
            setCardActionsEnabled(false);
            // All rows are redrawn after sharing.
            ShareUtils.share(getActivity(), card);
            mSectionedCardsListAdapter.notifyDataSetChanged();
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean dialPhone(CardView view, Card card) {
        // Neither gated nor offered to the outer callback, like sendEmail below.
        PhoneUtils.dialPhone(getContext(), card);
        return true;
    }

    @Override
    public boolean sendEmail(CardView view, Card card) {
        EmailUtils.sendEmail(getContext(), card);
        return true;
    }

    @Override
    public boolean editCard(CardView view, Card card){
        // Post card configuration
        Category.PostCardConfiguration postCardConfiguration = new Category.PostCardConfiguration();
        postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
        // Hashtags are pre-filled from the card's categories, and a photo is marked as required
        // when those categories include photos.
        postCardConfiguration.setHashtags(card.getCategoryNames());
        postCardConfiguration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));

        // Post card helper
        PostCardHelper postCard = new PostCardHelper(postCardConfiguration, card.unloadCard());

        // Intent
        Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
        intent.putExtra("create_card_configuration", postCardConfiguration);
        intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(postCard));

        // Up Navigation Hierarchy support
        intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
        // The editor receives the configuration directly and the helper, built from
        // card.unloadCard(), through shared memory.
        startActivity(intent);
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        return true;
    }

    @Override
    public boolean deleteCard(CardView view, Card card){
        // Not gated; onUserActionRequested removes the card from the adapter at once, before the
        // delete job is queued.
        getJobsManager().deleteCard(card, getUserActionCallback(view).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
        return true;
    }

    public void configCardsListView(Cards cards) {
        // Not forced, so the manager set in onCreateView is kept.
        configLayoutManager(mCardsRecyclerView, false);

        // The footer is the custom holder if one exists, else the refresh holder, else null.
        mCardsListAdapter = new CardsListAdapter(getBaseActivity(),
                null,
                ObjectUtils.firstNonNull(new BaseRecyclerViewAdapter.FooterViewHolder[]{mFooterViewHolder, mRefreshContentViewHolder}),
                getLayoutMap(),
                mCardViewType,
                cards,
                2048,
                this);

        // The sectioned adapter wraps the card adapter and receives the separator interface, which
        // is null unless separators were requested.
        mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, mSeparatorsInterface);

        AnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
        animationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        // Items slide in only the first time each position appears, at twice the default animation
        // time.
        animationAdapter.setFirstOnly(true);
        mCardsRecyclerView.setAdapter(animationAdapter);
    }

    @Override
    public boolean viewSeparatorIsVisible(View view) {
        // separators are set only when list is not empty
        Cards cards = getCards();
        // Also decides the refresh footer's visibility; this fragment is likewise given to
        // GenericFooterHolder as its updater.
        return cards != null && !cards.isEmpty();
    }

    /**
     * One instance per requested action: onUserActionRequested applies the change to the list
     * right away, and the job later reports back through onJobStatusUpdated and onJobTerminated.
     */
    protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {

        protected final CardView mCardView;
        protected final Card mCard;
        /**
         * True when the card view does not show this action, so a snackbar is the only feedback;
         * the undo listener reuses it.
         */
        protected boolean mHasSnackbarFeedback;

        public UserActionCallback(CardView cardView) {
            mCardView = cardView;
            mCard = cardView.getCard();
        }

        @SuppressWarnings("WeakerAccess")
        public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction cardAction) {
            Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());
            // Decided separately for each action.
            mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);

            // List and button changes happen only while the fragment is added; the callback is
            // returned either way, so it can be passed to the job.
            if( isAdded() ) {
                if( cardAction.equals(CardActivityJob.CardActivityAction.DELETE) ){
                    mSectionedCardsListAdapter.removeCard(mCard);

                } else {
                    // On the bookmark list, unpinning hides the card and pinning shows it
                    // immediately; other actions, and other lists, just redraw. The position
                    // looked up here is only logged.
                    if( mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST) {
                        Integer position = mSectionedCardsListAdapter.getItemLastPosition(mCard);
                        if( cardAction.equals(CardActivityJob.CardActivityAction.UNPIN) ) {
                            mSectionedCardsListAdapter.hideCard(mCard);

                        } else if( cardAction.equals(CardActivityJob.CardActivityAction.PIN) ){
                            mSectionedCardsListAdapter.showCard(mCard);

                        } else {
                            mSectionedCardsListAdapter.notifyDataSetChanged();
                        }

                        Log.i(UserActionCallback.class.getSimpleName(), "CHANGE_IN_POSITION: " + (position != null? position.toString() : "NULL"));

                    } else {
                        mSectionedCardsListAdapter.notifyDataSetChanged();
                    }
                }

                // The button stays disabled until the job reports PERSISTED for this card.
                mCardView.setUserActionEnabled(cardAction, false);
            }

            return this;
        }

        @SuppressWarnings("all")
        @Override
        public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getException() : "NULL"));
            CardActivityJob jobManager = jobIndicator.getJobManager();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();

            // Other statuses and jobs for other cards are ignored. On PERSISTED the button is
            // re-enabled and updated, and only the blank states are refreshed, without touching
            // the adapter.
            if( isAdded() && jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED && mCard.equals(card) ) {
                // Enables user action
                mCardView.setUserActionEnabled(cardAction, true);

                // Updates action button state
                mCardView.updateActionButton(cardAction);

                // Updates cards list.
                updateCardsList(false);
            }
        }

        @SuppressWarnings("all")
        @Override
        public void onJobTerminated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getException() : "NULL"));
            CardActivityJob jobManager = jobIndicator.getJobManager();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction cardAction = jobManager.getCardActivityAction();
            // SUCCESS shows feedback, CANCELED logs the job's exception, and any other status does
            // nothing.
            switch (jobIndicator.getStatus()) {
                case SUCCESS:
                    if( isAdded() && mCard.equals(card) ) {
                        if( cardAction == CardActivityJob.CardActivityAction.PIN ) {

                        } else if( cardAction == CardActivityJob.CardActivityAction.UNPIN ) {

                        }

                        final CardActivityJob.CardActivityAction _cardAction = cardAction;
                        // Undo calls the same toggle again; since the card's state now reflects
                        // the finished action, this flips it back. It passes through the gate, so
                        // it does nothing while actions are disabled.
                        View.OnClickListener undoListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (_cardAction) {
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

                                    default:
                                        break;
                                }
                            }
                        };

                        // Like, dislike and delete messages show only when the card view lacks the
                        // action. On the pinned list, pin and unpin messages always show, and only
                        // unpin offers undo.
                        switch (cardAction) {
                            case ADD_LIKE:
                                if (mHasSnackbarFeedback)
                                    showSnackbar(R.string.snackbar_liked_message);
                                break;

                            case REMOVE_LIKE:
                                if (mHasSnackbarFeedback)
                                    showSnackbar(R.string.snackbar_undo_liked_message);
                                break;

                            case ADD_DISLIKE:
                                if (mHasSnackbarFeedback)
                                    showSnackbar(R.string.snackbar_disliked_message);
                                break;

                            case REMOVE_DISLIKE:
                                if (mHasSnackbarFeedback)
                                    showSnackbar(R.string.snackbar_undo_disliked_message);
                                break;

                            case PIN:
                                if( mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST ) {
                                    showSnackbar(R.string.snackbar_added_to_bookmarks_message);

                                } else {
                                    if( mHasSnackbarFeedback )
                                        showSnackbar(R.string.snackbar_added_to_bookmarks_message);
                                }
                                break;

                            case UNPIN:
                                if( mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST ) {
                                    showSnackbar(R.string.snackbar_removed_from_bookmarks_message, R.string.general_undo, undoListener);

                                } else {
                                    if( mHasSnackbarFeedback )
                                        showSnackbar(R.string.snackbar_removed_from_bookmarks_message);
                                }
                                break;

                            case DELETE:
                                if( mHasSnackbarFeedback )
                                    showSnackbar(R.string.snackbar_deleted_message);
                                break;

                            default:
                                break;
                        }

                    }
                    break;

                case CANCELED:
                    Exception exception = jobIndicator.getException();
                    // getException is dereferenced here, so a CANCELED indicator needs an
                    // exception.
                    exception.printStackTrace();

                    Log.e(UserActionCallback.class.getSimpleName(), "onException: " + mCard.toString());
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Host-side data source for the bucket: the footer and onFragmentRefresh trigger refresh and
     * reload, and isLoading sets the loading state after a reload.
     */
    public interface CardsListCallback {

        void refreshCardsList(Bucket bucket);

        void reloadCardsList(Bucket bucket);

        boolean isLoading();

        Category getCategory();
    }

}
