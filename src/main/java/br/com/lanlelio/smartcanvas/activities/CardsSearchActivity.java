/*
 * Hosts a card search screen: a CardsListFragment is placed in a container, tagged with the
 * activity's simple class name, and the query is typed into the toolbar search field. Text changes
 * arrive in onSearch, which debounces them through a main-thread Handler while the activity is
 * started and otherwise searches at once. doSearch then stores the query and asks the fragment to
 * load matching cards. The current query is first read from the intent, saved to both the bundle
 * and the intent, and used to rebuild the fragment on refresh.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import org.apache.commons.lang3.StringUtils;

public class CardsSearchActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback, ToolbarView.SearchFieldViewCallback {

    /**
     * Serves as the launch extra and also as the saved-state key. configToolbar reads it from the
     * intent to prefill the search field.
     */
    public static final String EXTRA_QUERY = "query";

    /**
     * Debounce state, present only between onStart and onStop. Typing stores the latest text in
     * mTemporaryQuery, and the runnable reads it when it fires. A search still pending at onStop
     * runs again after the next onStart.
     */
    private Handler mSearchDelayHandler;
    private Runnable mSearchRunnable;
    private volatile String mTemporaryQuery;
    private boolean mSearchPending;

    /**
     * doSearch stores null in place of a blank query, while the value taken from the intent in
     * onCreate is kept as it is.
     */
    private String mCurrentQuery;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Init Data
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cards_search);
        // Only the intent is read here, not savedInstanceState. onSaveInstanceState writes the
        // query back into the intent so a recreated activity still finds it.
        this.mCurrentQuery = this.getIntent().getStringExtra(EXTRA_QUERY);

        // Setup UI
        this.setupSearchScreen();
    }

    @Override
    protected void onStart() {
        // Init Handler
        super.onStart();
        this.mSearchDelayHandler = AppHelper.getMainThreadHandler();
        // A new runnable is made on each start. It clears the pending flag before searching, so a
        // search that has already run is not replayed after the next start.
        this.mSearchRunnable = new Runnable() {
            @Override
            public void run() {
                CardsSearchActivity.this.mSearchPending = false;
                CardsSearchActivity.this.doSearch(CardsSearchActivity.this.mTemporaryQuery);
            }
        };
        if (this.mSearchPending) {
            // A replayed search waits the full delay again, counted from this start.
            this.mSearchDelayHandler.postDelayed(this.mSearchRunnable, ConstantsHelper.DELAY_IN_MS_TO_PERFORM_SEARCH);
        }
    }

    @Override
    protected void onStop() {
        // Stop Handler
        super.onStop();
        // Callbacks are removed before the handler is dropped, so no search fires while the
        // activity is stopped. With the handler null, onSearch searches immediately until the next
        // onStart.
        this.mSearchDelayHandler.removeCallbacks(this.mSearchRunnable);
        this.mSearchDelayHandler = null;
        this.mSearchRunnable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(EXTRA_QUERY, this.mCurrentQuery);
        this.getIntent().putExtra(EXTRA_QUERY, this.mCurrentQuery);
        super.onSaveInstanceState(outState);
    }

    // Setups & ToolbarView --------------------------------------------------------------------------------------------

    @Override
    protected void configToolbar(final ActionBar actionBar, final ToolbarView toolbar) {
        // setPadding takes pixels, so this is 8 px of right padding.
        toolbar.setPadding(0, 0, 8, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(null);
        // The field is prefilled from the intent extra, and this activity receives its onSearch
        // callbacks.
        toolbar.configSearchView(this.getIntent().getStringExtra(EXTRA_QUERY), new SoftKeyboardUtils(this), this);
    }

    @Override
    public void refresh() {
        this.expandToolbar(true);
        // The list fragment is rebuilt with the current query, which is then put back into the
        // search field.
        this.setupSearchScreen();
        this.getToolbarView().setQuery(this.mCurrentQuery, true);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The tag matches the one given in setupSearchScreen. The lookup can return null until the
        // committed transaction has run.
        return (BaseFragment) fragmentManager.findFragmentByTag(this.getClass().getSimpleName());
    }

    // Fragments -------------------------------------------------------------------------------------------------------

    @Override
    public void onFragmentInflated(final BaseFragment fragment) {
        super.onFragmentInflated(fragment);
        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);

        final CardsListFragment fragmentSearchedCards = this.getCardsListFragment();
        // Only for the search list fragment: the field is filled with the current query, and it
        // gets focus only when that query is blank.
        if (fragment == fragmentSearchedCards) {
            this.getToolbarView().setQuery(this.mCurrentQuery, false);
            if (!StringUtils.isBlank(this.mCurrentQuery)) {
                this.unfocusSearchView();
            } else {
                this.focusSearchView();
            }
        }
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
                this.navigateUpToParent();
                // Focus is dropped from the search field on up navigation, which uses the same
                // fade as back.
                this.getToolbarView().setSearchFocus(false);
                this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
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
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // Core ------------------------------------------------------------------------------------------------------------

    private void setupSearchScreen() {
        // Every call builds a new list fragment for the current query and replaces whatever
        // fragment is in the container, so the previous results are discarded.
        final BaseFragment fragment = new CardsListFragment()
                .addArgument("cards_query", this.mCurrentQuery)
                .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                .addArgument("show_sticky_headers", true)
                .addArgument("show_refresh_footer", false)
                .addArgument("opened_from_search", true);
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fragmentTransaction.replace(R.id.fragment_searched_cards_container, fragment, this.getClass().getSimpleName());
        fragmentTransaction.commit();
        final CardsListFragment fragmentCardsList = (CardsListFragment) fragment;
        // All ten card actions do the same thing: they take focus away from the search field and
        // return false.
        fragmentCardsList.setCardsActionCallback(new CardView.CardActionCallback() {
            @Override
            public boolean openCard(final CardView cardView, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean openCardComments(final CardView cardView, final Card card, final boolean createComment, final boolean viewLast) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean toggleLikeCard(final CardView cardView, final Card card, final boolean showSnackbar) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean toggleDislikeCard(final CardView cardView, final Card card, final boolean showSnackbar) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean togglePinCard(final CardView cardView, final Card card, final boolean showSnackbar) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean shareCard(final CardView cardView, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean dialPhone(final CardView view, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean sendEmail(final CardView view, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean editCard(final CardView view, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }

            @Override
            public boolean deleteCard(final CardView view, final Card card) {
                CardsSearchActivity.this.unfocusSearchView();
                return false;
            }
        });
    }

    private CardsListFragment getCardsListFragment() {
        // Null when no fragment carries the tag yet.
        return (CardsListFragment) this.getCurrentFragment();
    }

    private void focusSearchView() {
        this.getToolbarView().setSearchFocus(true);
    }

    private void unfocusSearchView() {
        this.getToolbarView().setSearchFocus(false);
    }

    private void doSearch(final String query) {
        // A non-null query equal to the current one is skipped; any other query, including null,
        // triggers a load. With "abc" current, typing "abc" again does nothing, while "  " is
        // stored as null and the fragment loads with null.
        if (!(query != null && query.equals(this.mCurrentQuery))) {
            try {
                this.mCurrentQuery = StringUtils.isBlank(query) ? null : query;
                final CardsListFragment fragment = this.getCardsListFragment();
                if (fragment != null) {
                    fragment.loadCards(this.mCurrentQuery, false);
                }
            } catch (Exception e) {
                // Any exception from loading schedules another doSearch with the same query on the
                // main thread after 256 ms.
                AppHelper.runOnMainThreadWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        CardsSearchActivity.this.doSearch(query);
                    }
                }, 256L);
            }
        }
    }

    @Override
    public void onSearch(final EditText searchView, final String query) {
        // Each change stores the latest text and reposts the runnable, so only the last change
        // within the delay fires. Typing "a", "ab", "abc" quickly gives a single doSearch("abc").
        this.expandToolbar(true);
        if (this.mSearchDelayHandler != null) {
            this.mTemporaryQuery = query;
            this.mSearchPending = true;
            this.mSearchDelayHandler.removeCallbacks(this.mSearchRunnable);
            this.mSearchDelayHandler.postDelayed(this.mSearchRunnable, ConstantsHelper.DELAY_IN_MS_TO_PERFORM_SEARCH);
        } else {
            this.doSearch(query);
        }
    }

    // States ----------------------------------------------------------------------------------------------------------

    @Override
    public BlankStateView getEmptyState(final ViewGroup container) {
        // The view is reused or inflated as in getErrorState, but shows the empty-search picture
        // and message.
        final BlankStateView view = (container instanceof BlankStateView) ? (BlankStateView) container :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        view.setBlankState(R.drawable.ic_blank_empty_search, R.string.cards_search_empty);
        return view;
    }

    @Override
    public BlankStateView getErrorState(final ViewGroup container) {
        final BlankStateView view = (container instanceof BlankStateView) ? (BlankStateView) container :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        view.setBlankState(R.drawable.ic_blank_error, R.string.cards_search_unavailable, R.string.general_retry);
        return view;
    }
}
