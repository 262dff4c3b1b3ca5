/*
 * Shows a swipeable stack of person cards for a category and reacts to like and dislike decisions
 * on them. Cards arrive from the matches manager through two callbacks: the first load replaces
 * the adapter contents, while follow-up pages are merged in once eight or fewer cards remain. Each
 * like or dislike is handed to the jobs manager together with a MatchAttendeeFeedback, whose
 * completion either fades in a full-screen match overlay or posts a notification. The overlay is
 * inflated once in onCreate, attached to the activity content in onCreateView and detached in
 * onDestroyView, while mMatchesCardsHelper is the shared state that decides whether onStart
 * fetches again.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.stacks.CardsStackAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.StackedCardsHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.OverlayMatchView;
import br.com.lanlelio.smartcanvas.views.StackCardsView;

import butterknife.Bind;

import com.github.clans.fab.FloatingActionButton;

import java.util.HashMap;

public class MakeConnectionsFragment extends CategoryBaseFragment implements StackCardsView.OnCardEventListener,
        View.OnClickListener, OverlayMatchView.OverlayCallback {

    /**
     * Argument key read by getDefaultQuery when the category does not supply a query of its own.
     */
    public static final String EXTRA_CARDS_QUERY = "cards_query";
    protected @Bind(R.id.make_connections_container)
    StackCardsView mCardsStackView;
    protected @Bind(R.id.actions_container)
    ViewGroup mActionsContainer;
    protected @Bind(R.id.action_dislike)
    FloatingActionButton mDislikeButton;
    protected @Bind(R.id.action_like)
    FloatingActionButton mLikeButton;
    /**
     * Created in onCreateView; configCardsStack clears and refills it, while updateCardsStack
     * merges new cards into it.
     */
    protected CardsStackAdapter mViewStackAdapter;
    protected JobsManager mJobsManager;
    /**
     * Last result from the matches manager; null means nothing is loaded, so loadCards(false)
     * fetches, and it is reset to null on refresh, first-load failure and depletion.
     */
    protected StackedCardsHelper mMatchesCardsHelper;
    /**
     * Inflated in onCreate, so the same instance survives view recreation; it is added to the
     * activity's content, not to this fragment's layout.
     */
    protected OverlayMatchView mMatchOverlayIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJobsManager = JobsManager.getInstance();
        // Inflated with attachToRoot false so the root only supplies layout params; the view is
        // attached later in onCreateView.
        mMatchOverlayIndicator = (OverlayMatchView) LayoutInflater.from(getBaseActivity()).inflate(R.layout.overlay_match, getBaseActivity().getRootView(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = createView(R.layout.fragment_make_connections, inflater, container);

        // Eight visible cards, the same count loadNextCards uses as its refill threshold.
        mCardsStackView.setMaxVisibleCards(8);
        mCardsStackView.setOnCardEventListener(this);
        // Sizes the action-button bar to fill the space between the bottom of the top card and the
        // bottom of the window.
        mCardsStackView.setOnLayoutListener(new StackCardsView.OnLayoutListener() {

            private int[] mLocation = new int[2];
            private int[] mSize = new int[2];
            // Once a height has been applied, later measures only change it when the new height is
            // smaller.
            private boolean mAlreadySetted = false;
            private int mWindowHeight = WindowUtils.getInstance(getContext()).getHeight();

            @Override
            public void onMeasure(StackCardsView parent) {
                View topCard = parent.getChildAt(0);
                calculatePosition(topCard);
                // Shrinking is forced, growing only happens before the first successful set.
                // Example: window 1920, card top 200, card height 1400 gives 320; a later 280 is
                // applied, a later 360 is not.
                adjustButtonsContainerHeight(getNewHeight() < getCurrentHeight());
            }

            @Override
            public void onLayout(StackCardsView parent, Rect contentRect) {
            }

            // Fills mLocation with the card's on-screen position and mSize with its width and
            // height, or -1 in all four slots when there is no top card.
            private void calculatePosition(View child) {
                if (child != null) {
                    child.getLocationOnScreen(mLocation);
                    mSize[0] = child.getWidth();
                    mSize[1] = child.getHeight();
                } else {
                    mLocation[0] = -1;
                    mLocation[1] = -1;
                    mSize[0] = -1;
                    mSize[1] = -1;
                }
            }

            private void adjustButtonsContainerHeight(boolean forceSetter) {
                if ((forceSetter || !mAlreadySetted)) {
                    int currentHeight = getCurrentHeight();
                    int newHeight = getNewHeight();
                    // A non-positive result, where the card reaches the window bottom, or an
                    // unchanged value leaves the layout params as they are.
                    if ((newHeight > 0) && (newHeight != currentHeight)) {
                        Log.i(MakeConnectionsFragment.class.getSimpleName(), "SETTING HEIGHT: " + newHeight);
                        mActionsContainer.getLayoutParams().height = newHeight;
                        mAlreadySetted = true;
                    }
                }
            }

            private int getNewHeight() {
                return mWindowHeight - mLocation[1] - mSize[1];
            }

            private int getCurrentHeight() {
                return mActionsContainer.getLayoutParams().height;
            }
        });

        // Both buttons report to onClick, which tells them apart by reference.
        mDislikeButton.setImageDrawable(DrawableUtils.applyColorFilter(getResources().getDrawable(R.drawable.ic_action_dismiss), getResources().getColor(R.color.google_red_light)));
        mDislikeButton.setColorNormalResId(R.color.google_white_light);
        mDislikeButton.setColorPressedResId(R.color.google_white_dark);
        mDislikeButton.setOnClickListener(this);

        mLikeButton.setImageDrawable(DrawableUtils.applyColorFilter(getResources().getDrawable(R.drawable.ic_action_done), getResources().getColor(R.color.google_white_light)));
        mLikeButton.setColorNormalResId(R.color.google_green_light);
        mLikeButton.setColorPressedResId(R.color.google_green_dark);
        mLikeButton.setOnClickListener(this);

        // The adapter is only filled later, by configCardsStack or updateCardsStack.
        mViewStackAdapter = new CardsStackAdapter(getContext(), R.layout.view_attendee, CardView.CardViewType.FullCard, null);

        // Adding the overlay to the activity content lets it cover the whole window; it has to be
        // removed in onDestroyView before the next onCreateView adds it again, since a view that
        // already has a parent cannot be added twice.
        getBaseActivity().addContentView(mMatchOverlayIndicator, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMatchOverlayIndicator.setOverlayCallback(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without force this only fetches when no helper is held, so coming back to the screen
        // keeps the current stack.
        loadCards(false);

        // The flag is set to true only when the dialog's button is pressed, so cancelling shows
        // the instructions again on the next start.
        if (!getMatchesManager().isConnectionsInstructionsAlreadyPresented())
            showFirstTimeInstructions();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay outlives this fragment's view; detaching it here stops it covering other
        // screens and lets onCreateView add it again.
        ViewGroup overlayParent = (ViewGroup) mMatchOverlayIndicator.getParent();
        if (overlayParent != null)
            overlayParent.removeView(mMatchOverlayIndicator);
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
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    @Override
    public void onFragmentRefresh(Boolean reload) {
        // A null argument is ignored; any non-null value drops the current helper, so even reload
        // false leads loadCards to fetch afresh.
        if (reload != null) {
            mMatchesCardsHelper = null;
            loadCards(reload);
        }
    }

    @Override
    public boolean isLoading() {
        return super.isLoading();
    }

    @Override
    public void setLoadingState(boolean flag) {
        super.setLoadingState(flag);

        // INVISIBLE keeps both views' layout space reserved while loading.
        mCardsStackView.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
        mActionsContainer.setVisibility((!flag) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showEmptyState() {
        super.showEmptyState();
        // With no cards shown, the like and dislike buttons are hidden as well.
        mActionsContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showErrorState() {
        super.showErrorState();
        mActionsContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideBlankState() {
        super.hideBlankState();
    }

    @Override
    public boolean onBackPressed() {
        boolean blockEvent = false;

        // Consumes the back press only to fade out a visible match overlay; otherwise false is
        // returned and normal back handling goes on.
        if (isMatchOverlayVisible()) {
            hideMatchOverlay(true);
            blockEvent = true;
        }

        return blockEvent;
    }

    /**
     * Generate the query based on the category
     */
    public String getDefaultQuery() {
        // Query-type categories build their query from the user and sub-category; any other case,
        // a null category included, falls back to the EXTRA_CARDS_QUERY argument or null.
        String attendeesQuery = (mCategory != null && mCategory.getHrefType() == Category.HrefType.QUERY) ?
                mCategory.getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) :
                getArguments().getString(EXTRA_CARDS_QUERY, null);
        return attendeesQuery;
    }

    @Override
    public void configQuery() {
        String attendeesQuery = getDefaultQuery();
        // The query is only logged; loadCards requests cards with mCategory.getQuery() instead.
        Log.d(getClass().getSimpleName(), String.format("Query %s Not Used!", attendeesQuery));
    }

    /**
     * Cards manager callback
     */
    public MatchesManager.ConnectionsManagerCallback getLoadCardsCallback() {
        return new MatchesManager.ConnectionsManagerCallback() {

            @Override
            public void onSuccess(StackedCardsHelper connectionsHelper) {
                // Stored even when the fragment is detached, so a later loadCards(false) reuses
                // this result instead of fetching.
                mMatchesCardsHelper = connectionsHelper;

                if (isAdded()) {
                    setLoadingState(false);
                    // Replaces all adapter contents, then picks the blank state: a null helper is
                    // an error, no cards is empty, otherwise the stack is shown.
                    configCardsStack(mMatchesCardsHelper);

                    if (mMatchesCardsHelper == null)
                        showErrorState();
                    else if (mMatchesCardsHelper.isEmpty())
                        showEmptyState();
                    else
                        hideBlankState();
                }

                try {
                    Log.d(getClass().getSimpleName(), "Cards Loaded!");
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception e) {
                mMatchesCardsHelper = null;

                if (isAdded()) {
                    setLoadingState(false);
                    configCardsStack(mMatchesCardsHelper);
                    showErrorState();
                    // Chooses between two messages depending on hasBlankState().
                    showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Cards Failed...", e);
                } catch (Exception ex) {
                }
            }
        };
    }

    /**
     * Cards manager callback
     */
    public MatchesManager.ConnectionsManagerCallback getLoadNextCardsCallback() {
        return new MatchesManager.ConnectionsManagerCallback() {

            @Override
            public void onSuccess(StackedCardsHelper matchesCardsHelper) {
                // Unlike the first-load callback, this merges into the existing adapter and never
                // touches the loading state.
                mMatchesCardsHelper = matchesCardsHelper;

                if (isAdded()) {
                    updateCardsStack(mMatchesCardsHelper);
                    if (mMatchesCardsHelper == null)
                        showErrorState();
                    else if (mMatchesCardsHelper.isEmpty())
                        showEmptyState();
                    else
                        hideBlankState();
                }

                try {
                    Log.d(getClass().getSimpleName(), "Cards Loaded!");
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception e) {
                // The helper from before the request is kept; the error state appears only if it
                // holds no cards, so a failed page leaves the visible stack in place.
                if (isAdded()) {
                    updateCardsStack(mMatchesCardsHelper);
                    if (mMatchesCardsHelper == null || mMatchesCardsHelper.isEmpty()) {
                        showErrorState();
                        showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));
                    }
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Cards Failed...", e);
                } catch (Exception ex) {
                }
            }
        };
    }

    /**
     * Load Cards from server
     */
    public void loadCards(boolean forceUpdate) {
        if (isAdded()) {
            MatchesManager.ConnectionsManagerCallback callback = getLoadCardsCallback();

            // Any match overlay is hidden without animation before reloading.
            hideMatchOverlay(false);
            hideBlankState();

            // Fetches only when forced or when nothing is loaded; otherwise nothing is requested.
            if (forceUpdate || mMatchesCardsHelper == null) {
                Log.i(getClass().getSimpleName(), "Loading Cards...");
                setLoadingState(true);
                mMatchesCardsHelper = null;
                // Empties the stack before the request so old cards do not show once loading ends.
                configCardsStack(null);
                // The pending request is passed to cancelCall first, and mLastCall then tracks
                // only the new retrieval.
                mLastCall = getMatchesManager().cancelCall(mLastCall, null);
                mLastCall = getMatchesManager().retrieveCards(mCategory.getQuery(), 16, callback);
            }
        }
    }

    /**
     * Load more Cards from server
     */
    public void loadNextCards(boolean forceUpdate) {
        if (isAdded()) {
            MatchesManager.ConnectionsManagerCallback callback = getLoadNextCardsCallback();

            hideBlankState();

            // Unforced, a page is fetched only when more exist, none is in flight and 8 or fewer
            // cards remain: with 9 left a swipe requests nothing, with 8 left it requests the next
            // page.
            if (forceUpdate || (mMatchesCardsHelper != null && mMatchesCardsHelper.hasMoreAvailable() && !mMatchesCardsHelper.isLoading() && mCardsStackView.getCardsRemaining() <= 8)) {
                Log.i(getClass().getSimpleName(), "Loading More Cards...");
                mLastCall = getMatchesManager().cancelCall(mLastCall, null);
                mLastCall = getMatchesManager().retrieveNextCards(mMatchesCardsHelper, 16, callback);
            }
        }
    }

    /**
     * Show attendees data...
     */
    public void configCardsStack(StackedCardsHelper matchesCardsHelper) {
        // A null helper or null card list leaves the adapter empty; the adapter is handed to the
        // stack view again either way.
        Cards cards = matchesCardsHelper != null ? matchesCardsHelper.getCards() : null;

        Log.d(getClass().getSimpleName(), "configCardsStack: " + (cards != null ? cards.size() : "NULL"));
        mViewStackAdapter.clear();
        if (cards != null)
            mViewStackAdapter.addAll(cards);
        mCardsStackView.setAdapter(mViewStackAdapter);
    }

    /**
     * Update attendees data...
     */
    public void updateCardsStack(StackedCardsHelper matchesCardsHelper) {
        Cards cards = matchesCardsHelper != null ? matchesCardsHelper.getCards() : null;

        Log.d(getClass().getSimpleName(), "updateCardsStack: " + (cards != null ? cards.size() : "NULL"));
        // A null list leaves the current cards untouched.
        if (cards != null)
            mViewStackAdapter.update(cards, false);
    }

    @Override
    public void scrollScreenToTop(boolean smoothScroll) {
    }

    @Override
    public boolean isToolbarScrollable() {
        return false;
    }

    @Override
    public void OnTouchListener(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "OnTouchListener: " + stackedCardHelper.getCardStr());
    }

    @Override
    public void OnClickListener(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "OnClickListener: " + stackedCardHelper.getCardStr());

        // mMatchesCardsHelper must be non-null here; the overlay's openCard variant wraps the same
        // call in a catch.
        Cards cards = mMatchesCardsHelper.getCards();
        Card card = stackedCardHelper.getCard();
        openCard(cards, card);
    }

    @Override
    public void onLike(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onLike: " + stackedCardHelper.getCardStr() + " | REMAINING: " + mCardsStackView.getCardsRemaining());
        // Each decision gets its own MatchAttendeeFeedback bound to that card, then a page refill
        // is checked.
        mJobsManager.likePerson(stackedCardHelper, new MatchAttendeeFeedback(stackedCardHelper));
        loadNextCards(false);
    }

    @Override
    public void onDislike(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onDislike: " + stackedCardHelper.getCardStr() + " | REMAINING: " + mCardsStackView.getCardsRemaining());
        mJobsManager.dislikePerson(stackedCardHelper, new MatchAttendeeFeedback(stackedCardHelper));
        loadNextCards(false);
    }

    @Override
    public void onDepleted() {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onDepleted | REMAINING: " + mCardsStackView.getCardsRemaining());

        // Clears the stack, drops the helper so the next onStart fetches again, and cancels any
        // pending request through the cards manager.
        setLoadingState(false);
        mViewStackAdapter.clear();
        showEmptyState();

        mMatchesCardsHelper = null;
        mLastCall = getCardsManager().cancelCall(mLastCall, null);
    }

    @Override
    public void closeOverlay() {
        // Clears the overlay's card and fades it out.
        configMatchOverlay(null, false, true);
    }

    @Override
    public void openCard(MatchCardHelper stackedCardHelper) {
        // Failures are caught and sent to the crash log instead of being thrown back into the
        // overlay.
        try {
            Cards cards = mMatchesCardsHelper.getCards();
            Card card = stackedCardHelper.getCard();
            openCard(cards, card);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logMessageInCrashlytics("Unable to open card!", e);
        }
    }

    @Override
    public void sendMail(MatchCardHelper stackedCardHelper) {
        try {
            EmailUtils.sendEmail(getContext(), stackedCardHelper.getCard());
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logMessageInCrashlytics("Unable to open card!", e);
        }
    }

    @Override
    public void callPhone(MatchCardHelper stackedCardHelper) {
        try {
            PhoneUtils.dialPhone(getContext(), stackedCardHelper.getCard());
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logMessageInCrashlytics("Unable to open card!", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Each press asks the stack view to like or dislike.
        if (v == mDislikeButton)
            mCardsStackView.dislike();

        if (v == mLikeButton)
            mCardsStackView.like();
    }

    private void openCard(Cards cards, Card card) {
        Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
        // The list and the card travel as shared-memory entries under these keys rather than as
        // serialised extras.
        intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
        intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
        intent.putExtra("opened_from_matches", true);
        // Records this activity's class name as the detail screen's parent for up navigation.
        intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
        // overridePendingTransition has to follow startActivity directly to replace the default
        // animation with a slide.
        startActivity(intent);
        // Custom animation...
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showFirstTimeInstructions() {
        DialogUtils.with(getBaseActivity()).getDialog(R.string.make_connections_screen_presentation_title, R.layout.dialog_make_connections_instructions, R.string.general_got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming marks the instructions as presented; cancelling resets the flag so
                // they return on the next onStart.
                getMatchesManager().setConnectionsInstructionsAlreadyPresented(true);
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                getMatchesManager().setConnectionsInstructionsAlreadyPresented(false);
            }
        }).show();
    }

    private void configMatchOverlay(MatchCardHelper stackedCardHelper) {
        mMatchOverlayIndicator.setStackedCardHelper(stackedCardHelper, true);
    }

    private void configMatchOverlay(MatchCardHelper stackedCardHelper, boolean overlayVisibility, boolean animated) {
        // The overlay's card is set before visibility changes so it is filled in when it appears.
        mMatchOverlayIndicator.setStackedCardHelper(stackedCardHelper, true);
        setMatchOverlayVisibility(overlayVisibility, animated);
    }

    private void setMatchOverlayVisibility(boolean overlayVisibility, boolean animated) {
        if (overlayVisibility)
            showMatchOverlay(animated);
        else
            hideMatchOverlay(animated);
    }

    private synchronized void showMatchOverlay(boolean animated) {
        // Only an INVISIBLE overlay is shown and only a VISIBLE one is hidden, so a GONE overlay
        // is left alone by both methods.
        if (isMatchOverlayInvisible()) {
            if (animated) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                // The overlay turns VISIBLE only when the fade-in ends.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mMatchOverlayIndicator.startAnimation(animation);
            } else {
                mMatchOverlayIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    private synchronized void hideMatchOverlay(boolean animated) {
        if (isMatchOverlayVisible()) {
            if (animated) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                // It stays VISIBLE during the fade-out and becomes INVISIBLE at the end, so
                // isMatchOverlayVisible reports true until then.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mMatchOverlayIndicator.startAnimation(animation);
            } else {
                mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private OverlayMatchView getMatchOverlay() {
        return mMatchOverlayIndicator;
    }

    private boolean isMatchOverlayVisible() {
        return mMatchOverlayIndicator.getVisibility() == View.VISIBLE;
    }

    private boolean isMatchOverlayInvisible() {
        return mMatchOverlayIndicator.getVisibility() == View.INVISIBLE;
    }

    /**
     * This is the callback action for Attendee card like/dislike action
     */
    public class MatchAttendeeFeedback implements JobsManager.CardsJobsCallback<JobsManager.MatchesJobIndicator> {

        /**
         * Taken from the enclosing fragment when the feedback object is created.
         */
        private final MatchesManager mMatchesManager = getMatchesManager();
        private final MatchCardHelper mStackedCardHelper;

        public MatchAttendeeFeedback(MatchCardHelper stackedCardHelper) {
            mStackedCardHelper = stackedCardHelper;
        }

        public MatchCardHelper getStackedCardHelper() {
            return mStackedCardHelper;
        }

        public Card getCard() {
            return mStackedCardHelper != null ? mStackedCardHelper.getCard() : null;
        }

        private BaseActivity getCurrentActivity() {
            BaseActivity activity = null;
            // Any exception from the lookup is treated as having no current activity.
            try {
                activity = AppHelper.getCurrentActivity();
            } catch (Exception e) {
            }

            return activity;
        }

        private BaseFragment getCurrentFragment() {
            BaseFragment fragment = null;
            try {
                // A missing activity throws here and is treated as having no fragment.
                fragment = AppHelper.getCurrentActivity().getCurrentFragment();
            } catch (Exception e) {
            }

            return fragment;
        }

        /**
         * Defines if the execution time took more than 2 seconds, in which case the overlay shouldn't be displayed anymore
         */
        private boolean isNotTooLate(MatchCardHelper stackedCardsHelper) {
            // Also false for a null helper; 2000 passes, 2001 does not.
            return stackedCardsHelper != null && stackedCardsHelper.getExecutionTime() <= 2000L;
        }

        private boolean isSameScreen() {
            return isSameScreen(getCurrentActivity(), getCurrentFragment());
        }

        private boolean isSameScreen(BaseActivity baseActivity, BaseFragment baseFragment) {
            // True whenever the foreground fragment is any MakeConnectionsFragment, not
            // necessarily this instance; a null from either lookup gives false.
            return baseActivity != null && baseFragment != null && baseFragment instanceof MakeConnectionsFragment;
        }

        private void showFeedback(JobsManager.MatchesJobIndicator jobIndicator) {
            Log.i(getClass().getSimpleName(), "showFeedback: " + jobIndicator.getMatchAction().name());
            // The helper comes from the finished job, not from mStackedCardHelper.
            MatchCardHelper stackedCardHelper = jobIndicator.getJobManager().getCardHelper();
            if (stackedCardHelper.getIsMatch())
                showMatchFeedback(stackedCardHelper);
            else
                showNotMatchFeedback(stackedCardHelper);
        }

        private void showMatchFeedback(MatchCardHelper stackedCardHelper) {
            Log.i(getClass().getSimpleName(), "showMatchFeedback: " + stackedCardHelper.getCardStr());
            // Each match is presented at most once: the card is recorded before anything is shown,
            // so later completions for it show nothing.
            if (!mMatchesManager.isMatchAlreadyPresented(stackedCardHelper)) {
                mMatchesManager.addMatchPresented(stackedCardHelper);
                if (isSameScreen() && isNotTooLate(stackedCardHelper))
                    // Show the overlay custom dialog
                    showMatchOverlayFeedback(stackedCardHelper);
                else
                    // No matter if app isn't in foreground or going to another screen, let's show the notification...
                    showMatchNotificationFeedback(stackedCardHelper);
            }
        }

        private void showMatchOverlayFeedback(MatchCardHelper stackedCardsHelper) {
            Log.d(getClass().getSimpleName(), "showMatchOverlayFeedback: " + stackedCardsHelper.getCardStr());
            configMatchOverlay(stackedCardsHelper, true, true);
        }

        private void showMatchNotificationFeedback(MatchCardHelper stackedCardHelper) {
            Log.d(getClass().getSimpleName(), "showMatchNotificationFeedback: " + stackedCardHelper.getCardStr());
            // Posted through the application rather than this fragment's activity, so it does not
            // need the fragment to be attached.
            NotificationUtils.getNewInstace(AppHelper.getApplication()).showMatchAttendeeNotification(stackedCardHelper);
        }

        private void showNotMatchFeedback(MatchCardHelper stackedCardHelper) {
            Log.i(getClass().getSimpleName(), "showNotMatchFeedback: " + stackedCardHelper.getCardStr());
            // Undoes addMatchPresented for this card in the matches manager.
            mMatchesManager.removeMatchPresented(stackedCardHelper);
        }

        private void showErrorFeedback(Exception e) {
            // The same fixed message is shown whatever the exception.
            showSnackbar(R.string.make_connections_error);
        }

        @Override
        public void onJobStatusUpdated(JobsManager.MatchesJobIndicator jobIndicator) throws Exception {
            // Progress updates are only logged.
            Log.i(getClass().getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getException() : "NULL"));
        }

        @Override
        public void onJobTerminated(JobsManager.MatchesJobIndicator jobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getException() : "NULL") + " | TIME: " + jobIndicator.getJobManager().getExecutionTime());
            // Only SUCCESS is tracked and gets match feedback; CANCELED shows the error snackbar;
            // every other status, ERROR included, is ignored here.
            switch (jobIndicator.getStatus()) {
                case SUCCESS:
                    // Track success only
                    trackConnectionAction(jobIndicator.getJobManager().getCardHelper());
                    showFeedback(jobIndicator);
                    break;
                case CANCELED:
                    showErrorFeedback(jobIndicator.getException());
                    break;
                default:
                    break;
            }
        }

        private void trackConnectionAction(MatchCardHelper stackedCardHelper) {
            try {
                // Any failure while building the event, such as a missing person, goes to the
                // crash log instead of escaping, so showFeedback still runs.
                HashMap<String, String> params = new HashMap<>();
                params.put("Type", stackedCardHelper.getMatchAction().name());
                params.put("Person Email", stackedCardHelper.getPerson().getEmail());
                params.put("Has Match?", stackedCardHelper.getIsMatch().toString());
                Tracker.getInstance().track("[TW16] Match Action", params);
            } catch (Exception e) {
                AppHelper.logExceptionInCrashlytics(e);
            }
        }
    }
}
