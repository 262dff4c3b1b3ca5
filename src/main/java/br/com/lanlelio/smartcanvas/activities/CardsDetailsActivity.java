/*
 * Shows card details in a swipeable pager, one page per card of a Cards list that the launching
 * intent passes as shared-memory entries. onCreate reads those entries and the origin flags and
 * restores the page index, then loadCardsList fetches the list and showCards builds the adapter at
 * the chosen index. The index lives in mCurrentCardIndex: swipes update it through onPageSelected,
 * it is saved to both the bundle and the intent, and the detail fragments read it through
 * getCurrentPage, getCurrentCard and isCurrentCard. Opening from a notification clears the
 * new-card notification on start, and the flag is reset on stop.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.pagers.CardsDetailsPagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DepthPageTransformerUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import java.util.HashMap;

/**
 * Listens to its own pager, answers the detail fragments' questions about which card is current,
 * and supplies their blank empty and error views.
 */
public class CardsDetailsActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, CardDetailsFragment.CardDetailPagerCallback, BaseFragment.OnBlankStateCallback {

    /**
     * Origin flags, read as booleans defaulting to false; they only feed the open-tracking event
     * and, for notifications, the notification reset in onStart.
     */
    public static final String EXTRA_OPENED_FROM_NOTIFICATION = "opened_from_notification";
    public static final String EXTRA_OPENED_FROM_MATCHES = "opened_from_matches";
    public static final String EXTRA_OPENED_FROM_SEARCH = "opened_from_search";
    /**
     * The current page index is written under this key both into the saved bundle and back into
     * the intent.
     */
    private static final String PRIVATE_EXTRA_CURRENT_POSITION = "current_position";

    /**
     * The intent carries serializable entry handles under these keys; the list and the opened card
     * are then fetched through hasObjectInSharedMemory and getObjectFromSharedMemory.
     */
    public static final String EXTRA_CARDS_CACHED_KEY = "cards_cached_key";
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";

    @Bind(R.id.cards_details_view_pager)
    protected ViewPager mCardsViewPager;

    private CardsDetailsPagerAdapter mViewPagerAdapter;

    private SharedMemoryUtils.SharedMemoryEntry<Cards> mCardsCachedEntry;
    private SharedMemoryUtils.SharedMemoryEntry<Card> mCardCachedEntry;
    private boolean mOpenedFromNotification;
    private boolean mOpenedFromMatches;
    private boolean mOpenedFromSearch;

    /**
     * Integer.MIN_VALUE means no page has been chosen yet, and showCards then derives the index
     * from the opened card. Any other value outside the list's range makes showCards report the
     * card as unavailable.
     */
    private int mCurrentCardIndex;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Init Data
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_details);
        // A missing extra leaves the entry null, and hasCards and hasCard check for that before
        // anything reads through it.
        this.mCardsCachedEntry = (SharedMemoryUtils.SharedMemoryEntry<Cards>) this.getIntent().getSerializableExtra(EXTRA_CARDS_CACHED_KEY);
        this.mCardCachedEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) this.getIntent().getSerializableExtra(EXTRA_CARD_CACHED_KEY);
        this.mOpenedFromNotification = this.getIntent().getBooleanExtra(EXTRA_OPENED_FROM_NOTIFICATION, false);
        this.mOpenedFromMatches = this.getIntent().getBooleanExtra(EXTRA_OPENED_FROM_MATCHES, false);
        this.mOpenedFromSearch = this.getIntent().getBooleanExtra(EXTRA_OPENED_FROM_SEARCH, false);

        // Setup UI
        this.mCardsViewPager.setPageTransformer(true, new DepthPageTransformerUtils());
        this.mCardsViewPager.setOnPageChangeListener(this);
        // The pager stays empty until showCards has a valid list and index to build an adapter
        // for.
        this.mCardsViewPager.setAdapter(null);

        // Update Data
        this.mCurrentCardIndex = Integer.MIN_VALUE;
        // Each step falls back to the previous value, so the intent extra wins over the saved
        // bundle, which wins over the sentinel. A first launch without extras keeps MIN_VALUE,
        // while after onSaveInstanceState has written 3 into both places a recreation yields 3.
        this.mCurrentCardIndex = savedInstanceState == null ? this.mCurrentCardIndex : savedInstanceState.getInt(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex);
        this.mCurrentCardIndex = this.getIntent().getIntExtra(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex);


        // Load Cards
        this.loadCardsList();

        // The open event is sent only when the opened card is still in shared memory. The three
        // origin flags are added to the card's own properties as "true" or "false" strings.
        if (this.hasCard()) {
            final Card card = this.getCard();
            final HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
            properties.put("From push notification", String.valueOf(mOpenedFromNotification));
            properties.put("From search", String.valueOf(mOpenedFromSearch));
            properties.put("From matches", String.valueOf(mOpenedFromMatches));
            Tracker.getInstance().track("[TW16] Card Opened", properties);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start while the flag is set, so onStop clears the flag to stop later
        // starts from resetting the notification again.
        if (this.mOpenedFromNotification) {
            this.getConfigManager().setNewCardNotification(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mOpenedFromNotification = false;
        // The flag is also written back into the intent, because onCreate reads it from there if
        // the activity is recreated.
        this.getIntent().putExtra(EXTRA_OPENED_FROM_NOTIFICATION, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The intent copy matters because onCreate reads the intent extra last, after the bundle.
        outState.putInt(PRIVATE_EXTRA_CURRENT_POSITION, this.mCurrentCardIndex);
        this.getIntent().putExtra(PRIVATE_EXTRA_CURRENT_POSITION, this.mCurrentCardIndex);
        super.onSaveInstanceState(outState);
    }

    // Setups & ToolbarView --------------------------------------------------------------------------------------------

    @Override
    protected void configToolbar(final ActionBar actionBar, final ToolbarView toolbar) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(R.string.card_details_screen_name);
        // A tap scrolls the visible detail page to the top, and a long press also refreshes it.
        // When there is no adapter yet, or the current fragment is not a CardDetailsFragment, the
        // exception is caught and only printed.
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(final ToolbarView toolbar) {
                try {
                    final CardDetailsFragment fragment = (CardDetailsFragment) CardsDetailsActivity.this.mViewPagerAdapter.getCurrentFragment();
                    fragment.scrollListToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(final ToolbarView toolbar) {
                try {
                    final CardDetailsFragment fragment = (CardDetailsFragment) CardsDetailsActivity.this.mViewPagerAdapter.getCurrentFragment();
                    fragment.scrollListToTop(true);
                    fragment.onFragmentRefresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        this.expandToolbar(true);
        // Reloads from shared memory and builds a new adapter at the current index.
        this.loadCardsList();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Null until showCards has attached an adapter.
        return this.mViewPagerAdapter != null ? (CardDetailsFragment) this.mViewPagerAdapter.getCurrentFragment() : null;
    }

    // Menu ------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation and back both use the same slide-out animation.
                this.navigateUpToParent();
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Cards -----------------------------------------------------------------------------------------------------------

    private boolean hasCards() {
        // True only when the entry exists and its object is still present in shared memory.
        return this.mCardsCachedEntry != null && this.mCardsCachedEntry.hasObjectInSharedMemory();
    }

    private Cards getCards() {
        return this.mCardsCachedEntry.getObjectFromSharedMemory();
    }

    private boolean hasCard() {
        return this.mCardCachedEntry != null && this.mCardCachedEntry.hasObjectInSharedMemory();
    }

    private Card getCard() {
        return this.mCardCachedEntry.getObjectFromSharedMemory();
    }

    private void loadCardsList() {
        if (this.hasCards()) {
            // On a cache miss the pager stays without an adapter; the user sees a snackbar and the
            // event is logged to Crashlytics.
            Log.d(this.getClass().getSimpleName(), "Loading From Cache: " + this.mCardsCachedEntry.getKey());
            this.showCards(this.getCards());
        } else {
            Log.e(this.getClass().getSimpleName(), "Loading From Cache: EMPTY_CACHE");
            this.showSnackbar(this.getString(R.string.card_details_unavailable));
            AppHelper.logMessageInCrashlytics("CardsDetailsActivity.loadCardsList(): hasCards() is false.");
        }
    }

    private void showCards(final Cards cards) {
        // The index is derived only when neither the bundle nor the intent supplied one. If the
        // opened card is third in the list, the index becomes 2; without a list or an opened card
        // it starts at 0.
        if (this.mCurrentCardIndex == Integer.MIN_VALUE) {
            if (cards != null && this.hasCard()) {
                this.mCurrentCardIndex = cards.indexOf(this.getCard());
            } else {
                this.mCurrentCardIndex = 0;
            }
        }
        // A negative indexOf result, or a restored index beyond a shorter list, ends up in the
        // unavailable branch.
        if (cards != null && this.mCurrentCardIndex >= 0 && this.mCurrentCardIndex < cards.size()) {
            Log.d(this.getClass().getSimpleName(), "Showing Card: " + this.mCurrentCardIndex);
            // Each call builds a new adapter over the list. setCurrentItem with false jumps
            // straight to the page without a scroll animation.
            this.mViewPagerAdapter = new CardsDetailsPagerAdapter(this.getSupportFragmentManager(), cards);
            this.mCardsViewPager.setAdapter(this.mViewPagerAdapter);
            this.mCardsViewPager.setCurrentItem(this.mCurrentCardIndex, false);
            this.mViewPagerAdapter.notifyDataSetChanged();
        } else {
            Log.e(this.getClass().getSimpleName(), "Showing Card: NO_CARD");
            this.showSnackbar(this.getString(R.string.card_details_unavailable));
            AppHelper.logMessageInCrashlytics("CardsDetailsActivity.showCards(): received null or empty cards list.");
        }
    }

    @Override
    public int getCurrentPage() {
        // This can still be MIN_VALUE or out of range before showCards has accepted an index.
        return this.mCurrentCardIndex;
    }

    @Override
    public Card getCurrentCard() {
        final Cards cards = this.getCards();
        // Returns null whenever the index is outside the list, for example the MIN_VALUE sentinel
        // or a negative indexOf result.
        return (cards != null && this.mCurrentCardIndex >= 0 && this.mCurrentCardIndex < cards.size()) ? cards.get(this.mCurrentCardIndex) : null;
    }

    @Override
    public boolean isCurrentCard(final Card card) {
        final Card current = this.getCurrentCard();
        // False when either card is null or no current card exists; otherwise the result compares
        // the two getId() values.
        return (current != null && card != null && current.getId() == card.getId());
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Ignore ...
    }

    @Override
    public void onPageSelected(final int position) {
        // Keeping the index in step with swipes lets the saved state and the current-card queries
        // follow the visible page.
        this.mCurrentCardIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Ignore ...
    }

    // States ----------------------------------------------------------------------------------------------------------

    @Override
    public BlankStateView getEmptyState(final ViewGroup container) {
        // A container that already is a BlankStateView is reused; otherwise the view is inflated
        // without being attached to the container.
        final BlankStateView view = (container instanceof BlankStateView) ? (BlankStateView) container :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        view.setBlankState(R.drawable.ic_blank_empty_card, R.string.card_details_empty);
        return view;
    }

    @Override
    public BlankStateView getErrorState(final ViewGroup container) {
        final BlankStateView view = (container instanceof BlankStateView) ? (BlankStateView) container :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        // The error variant differs from the empty one by adding a retry label.
        view.setBlankState(R.drawable.ic_blank_error, R.string.card_details_unavailable, R.string.general_retry);
        return view;
    }
}
