/*
 * Shows one card's full contents as the header row of a RecyclerView whose other rows are that
 * card's related cards, and handles what the user can do with it. The Card arrives in the
 * arguments as a shared-memory entry; loadCardIfNeeded either reuses it when already loaded or
 * asks CardsManager to fetch it, and one callback then rebuilds the adapters, blank state, menu
 * and related-cards indicator. Like, dislike, pin and delete are queued on JobsManager with a
 * UserActionCallback that keeps the matching menu item disabled until the job persists. The
 * enabled flag of mMainContainer serves as the guard against repeated taps, and an AppBarLayout
 * listener moves the loading spinner while the fragment is started.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.view.menu.MenuItemImpl;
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
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardCommentsActivity;
import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsSearchActivity;
import br.com.lanlelio.smartcanvas.activities.ImageViewerActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.MapsIndoorsHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Location;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentCategory;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.MenuUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.ShareUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardContentsView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.HashMap;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements CardView.CardActionCallback so that taps on related-card views and options-menu picks
 * end in the same action handlers; menu picks pass a null view.
 */
public class CardDetailsFragment extends BaseFragment implements CardView.CardActionCallback {

    /**
     * Key of the SharedMemoryEntry that wraps a Card; getCardFromArguments reads it from the
     * arguments and openCard writes it into the intent for the next details screen.
     */
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";

    /**
     * Optionally implemented by the hosting activity; getCardDetailPagerCallback returns null
     * otherwise. The load callbacks call isCurrentCard to drop cancel and error results for a card
     * that is no longer the one shown.
     */
    public interface CardDetailPagerCallback {
        int getCurrentPage();

        Card getCurrentCard();

        boolean isCurrentCard(Card card);
    }

    // UI List Controls
    @Bind(R.id.card_details_main_container)
    protected MovableRecyclerView mMainContainer;
    /**
     * Created once by configAdapter; whether it is null decides if configAdapter builds the
     * adapter chain or only updates it.
     */
    protected CardsListAdapter mCardsListAdapter;
    /**
     * Wraps mCardsListAdapter and is itself wrapped by the animation adapters; later related-card
     * updates go through it.
     */
    protected SectionedCardsListAdapter mSectionedCardsListAdapter;
    /**
     * Built in onCreate, registered on the app bar only between onStart and onStop, and also
     * called directly by adjustLoadingPosition.
     */
    protected AppBarLayout.OnOffsetChangedListener mOnAppBarOffsetChangedListener;

    /**
     * Most recent card-update request: loadCard starts no new one while it is loading, onCancel
     * ignores cancellations of any other call, and onStop cancels it.
     */
    protected HttpHelper.HttpCall mLastCall;
    /**
     * Set when a request starts and cleared by each of the three load callbacks.
     */
    protected boolean isLoading;
    /**
     * Card on display; replaced on every successful load and read by the menu, the header and the
     * related-cards indicator.
     */
    protected Card mCard;
    /**
     * Single header holder, created in onCreate and reused across adapter rebuilds and updates.
     */
    private CardContentViewHolder mCardContentViewHolder;

    /**
     * Header row of the list: wraps a CardContentsView, registers itself for its media, action and
     * comment callbacks, and turns them into intents or into calls on the outer fragment's
     * handlers.
     */
    public class CardContentViewHolder extends BaseRecyclerViewAdapter.HeaderViewHolder implements
            CardContentsView.CardContentCallback,
            CardContentsView.CardContentActionsCallback,
            CardContentsView.CardCommentsCallback {

        @Bind(R.id.card_details_content_container) protected CardContentsView mContent;

        public CardContentViewHolder(View contentView) {
            super(contentView);

            // Must run before the callback setters below, because mContent is only assigned by
            // ButterKnife.
            ButterKnife.bind(this, contentView);

            mContent.setContentMediaCallback(this);
            mContent.setContentActionsCallback(this);
            mContent.setCardCommentsCallback(this);

            // The header's own spinner starts hidden; while fetching, the fragment-level loading
            // state is used instead.
            setLoadingVisibility(View.GONE);
        }

        /**
         * Rebinds the card, stretches the row to the full window width, and hides the whole row
         * with GONE while mCard is null or not loaded, so an empty header takes no space.
         */
        @Override
        public void configHeaderHolder(View contentView) {
            mContent.setCard(mCard);

            // Existing layout params are reused; otherwise the layout manager's defaults give an
            // object whose width and height can be set.
            ViewGroup.LayoutParams contentLayoutParams =
                    mContent.getLayoutParams() != null
                            ? mContent.getLayoutParams()
                            : mMainContainer.getLayoutManager().generateDefaultLayoutParams();
            contentLayoutParams.width = WindowUtils.getInstance().getWidth();
            contentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mContent.setLayoutParams(contentLayoutParams);

            itemView.setVisibility(mCard != null && mCard.isLoaded() ? View.VISIBLE : View.GONE);
        }

        /**
         * With forceUpdate true the whole card is rebound through setCard; with false only the
         * existing contents are refreshed. onStart passes true, while configAdapter's update path
         * passes false. An invalid or unloaded card shows the main spinner instead, and a missing
         * card shows the unavailable snackbar and is logged.
         */
        public void updateContents(boolean forceUpdate) {
            try {
                // The arguments are read only when mCard is still null; if they hold no card entry
                // the exception lands in the catch below and shows the same snackbar.
                mCard = ObjectUtils.firstNonNull(mCard, getCardFromArguments(getArguments()));

                // Any blank state is cleared first, so the branches below start from a clean
                // screen.
                hideBlankState();

                if (mCard != null) {
                    if (mCard.isValid() && mCard.isLoaded()) {
                        if (forceUpdate) {
                            mContent.setCard(mCard);

                        } else {
                            mContent.refreshAllContents();
                        }

                    } else {
                        // Card not ready: the fragment's spinner is shown and the current contents
                        // are left as they are.
                        mMainLoading.setVisibility(View.VISIBLE);
                    }
                } else {
                    showSnackbar(getString(R.string.card_details_unavailable));
                    AppHelper.logMessageInCrashlytics("CardsDetailsFragment.updateContents(boolean forceReload): mCard is invalid.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showSnackbar(getString(R.string.card_details_unavailable));
                AppHelper.logMessageInCrashlytics("CardsDetailsFragment.updateContents(boolean forceReload)!", ex);
            }
        }

        public void setLoadingVisibility(int visibility) {
            mContent.setLoadingVisibility(visibility);
        }

        public void setRelatedCardsIndicatorVisibility(int visibility) {
            mContent.setRelatedCardsIndicatorVisibility(visibility);
        }

        /**
         * Width and height of the header row; both are zero until the row has been laid out.
         */
        public int getWidth() {
            return itemView.getWidth();
        }

        public int getHeight() {
            return itemView.getHeight();
        }

        /**
         * Opens the tapped image in ImageViewerActivity, passing the block wrapped in a
         * shared-memory entry under block_cached_key, with a fade transition. Failures are only
         * printed, so the user stays on this screen.
         */
        @Override
        public void openCardImage(BlockContentImage image) {
            try {
                Intent intent = new Intent(getBaseActivity(), ImageViewerActivity.class);
                intent.putExtra("block_cached_key",
                        SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(image));
                intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
                startActivity(intent);
                mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Web-backed attachment types open their own URL with ACTION_VIEW, Location opens a
         * MapsIndoors bottom sheet for its location id, and any other type opens the owning card's
         * share URL.
         */
        @Override
        public void openCardAttachment(BlockContentAttachment attachment) {
            Intent intent = null;

            try {
                switch (attachment.getContentBlockType()) {
                    case Youtube:
                    case Vimeo:
                    case Drive:
                    case Tableau:
                    case Article:
                    case Iframe:
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(attachment.getUrlLink()));
                        break;

                    case Location:
                        String destinationLocationId = ((Location) attachment).getLocationId();

                        // Open the BottomSheet passing the destination as parameter
                        BottomSheet locationsMenu = MapsIndoorsHelper.getLocationsMenu(getBaseActivity(),
                                destinationLocationId);
                        // getLocationsMenu may return null, in which case nothing is shown.
                        if (locationsMenu != null) {
                            locationsMenu.show();

                        }
                        break;

                    default:
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(attachment.getCard().getShareUrl()));
                }

                // Only the Location branch leaves intent null, so it starts no activity.
                if (intent != null) {
                    // Records this activity's class name under the parent-activity extra before
                    // starting the viewer.
                    intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
                    startActivity(intent);
                    mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Text blocks have no URL of their own, so the card's share URL is opened.
         */
        @Override
        public void openCardText(BlockContentText text) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(text.getCard().getShareUrl()));
                intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
                startActivity(intent);
                mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Opens the existing comments without create mode; the caller decides whether the keyboard
         * opens.
         */
        @Override
        public void showMoreComments(Card card, boolean openSoftKeyboard) {
            openCardComments(null, card, false, openSoftKeyboard);
        }

        /**
         * Opens comments in create mode with the comment field focused.
         */
        @Override
        public void createComment(Card card) {
            openCardComments(null, card, true, true);
        }

        /**
         * Only the block's card goes to the fragment's dialPhone; the phone string from the
         * content view is not passed on. sendEmail below does the same with the address.
         */
        @Override
        public void dialPhone(BlockContent block, String phone) {
            CardDetailsFragment.this.dialPhone(null, block.getCard());
        }

        @Override
        public void sendEmail(BlockContent block, String address) {
            CardDetailsFragment.this.sendEmail(null, block.getCard());
        }

        /**
         * Starts CardsSearchActivity with the tapped hashtag name as its query extra.
         */
        @Override
        public void openHashtag(BlockContent hashtag, String hashtagName) {
            Intent intent = new Intent(getBaseActivity(), CardsSearchActivity.class);
            intent.putExtra("query", hashtagName);
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
        }
    }

    /**
     * Runs before any view exists: creates the header holder, reads mCard from the arguments and
     * builds the app bar listener. If the arguments hold no readable card, finish() is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot is false; the view only enters the list once the adapter places the holder
        // as its header.
        mCardContentViewHolder = new CardContentViewHolder(LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_card_contents,
                mMainContainer, false));

        try {
            mCard = getCardFromArguments(getArguments());

        } catch (Exception ex) {
            ex.printStackTrace();

            finish();
        }

        // Load AppBar user interaction listener
        mOnAppBarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {

            // Starts at -1 so the first real offset is applied; later calls repeating the last
            // offset are skipped.
            private int mLastVerticalOffset = -1;
            private ViewGroup.MarginLayoutParams mLayoutParams;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (appBarLayout != null && mLastVerticalOffset != verticalOffset) {
                    mLastVerticalOffset = verticalOffset;
                    updateLoadingMargins(mMainLoading,
                            getTopMargin(appBarLayout, verticalOffset),
                            getBottomMargin(appBarLayout, verticalOffset));
                }
            }

            // Caches the spinner's layout params from the first non-null spinner; later margin
            // changes mutate that same object in place.
            private ViewGroup.MarginLayoutParams getLoadingLayoutParams(ProgressBar mainLoading) {
                if (mLayoutParams == null && mainLoading != null) {
                    mLayoutParams = (ViewGroup.MarginLayoutParams) mainLoading.getLayoutParams();
                }

                return mLayoutParams;
            }

            private int getTopMargin(AppBarLayout appBarLayout, int verticalOffset) {
                return 0;
            }

            private int getBottomMargin(AppBarLayout appBarLayout, int verticalOffset) {
                return appBarLayout.getTotalScrollRange() + verticalOffset;
            }

            private void updateLoadingMargins(ProgressBar mainLoading, int topMargin, int bottomMargin) {
                ViewGroup.MarginLayoutParams layoutParams = getLoadingLayoutParams(mainLoading);
                if (layoutParams != null) {
                    layoutParams.topMargin = topMargin;
                    layoutParams.bottomMargin = bottomMargin;
                }

                // Redraw runs even when no layout params could be found.
                redraw(mainLoading);
            }

            // postInvalidate can be called off the UI thread; the margin change only takes effect
            // after requestLayout, which is skipped while a layout pass is running. isInLayout
            // exists only from KitKat, so older versions get just the invalidate.
            private void redraw(ProgressBar mainLoading) {
                if (mainLoading != null) {
                    mainLoading.postInvalidate();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        if (!mainLoading.isInLayout()) {
                            mainLoading.requestLayout();
                        }
                    }
                }
            }
        };
    }

    /**
     * Inflates the layout, adds the card spacing, installs the layout manager and, when a card is
     * already known, builds the adapters and starts loading it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = createView(R.layout.fragment_card_details, inflater, container);

        // Load Space Divider Cards
        mMainContainer.addItemDecoration(new SpaceDividerItemDecorationUtils(new SpaceDividerItemDecorationUtils.SpaceDividerProvider() {
            private final int sSpace = getResources().getDimensionPixelSize(R.dimen.card_space_separator);
            private final int sHalfSpace = getResources().getDimensionPixelSize(R.dimen.card_half_space_separator);

            @Override
            public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {
                // Card rows get half a space on every side, so two neighbouring cards end up a
                // full space apart; with a half space of 8 px, cards sit 16 px apart.
                if (view instanceof CardView) {
                    outRect.top = sHalfSpace;
                    outRect.bottom = sHalfSpace;
                    outRect.left = sHalfSpace;
                    outRect.right = sHalfSpace;

                } else {
                    // Other rows, such as the header, get zero vertical inset and a negative half
                    // space left and right, pulling them outward by the padding the cards get.
                    outRect.top = 0;
                    outRect.bottom = 0;
                    outRect.left = -sHalfSpace;
                    outRect.right = -sHalfSpace;
                }
            }
        }));
        // Adapter changes don't change the RecyclerView's own size, so it can skip remeasuring
        // itself.
        mMainContainer.setHasFixedSize(true);

        // Load Layout Manager
        configLayoutManager(mMainContainer, true);

        // Register a global layout listener that removes itself once the fragment is added
        mMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Does nothing but unregister itself, on the first layout after the fragment is
                // added; before that it stays registered.
                if (isAdded()) {
                    // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        // Load UI
        if (mCard != null) {
            // Adapters are built at once so the header can appear, then loadCardIfNeeded reuses an
            // already loaded card or fetches it without forcing.
            configAdapter(mCard);

            mCardsListAdapter.notifyDataSetChanged();

            loadCardIfNeeded(mCard, false);
        }

        return mainView;
    }

    /**
     * Starts following the app bar, refreshes the menu and indicator when a card is known, fully
     * rebinds the header, and re-enables the card actions that onStop disabled.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Start adjusting loading position
        startAdjustingLoadingPosition(getAppBarLayout());

        if (mCard != null) {
            // Load Menu
            configMenus();

            // Config related cards indicator
            configRelatedCardsIndicator();
        }

        if (mSectionedCardsListAdapter != null) {
            mSectionedCardsListAdapter.notifyDataSetChanged();
        }

        if (mCardContentViewHolder != null) {
            mCardContentViewHolder.updateContents(true);
        }

        setCardActionsEnabled(true);
    }

    /**
     * Stops following the app bar after one last adjustment, cancels the pending card request, and
     * disables card actions until the next onStart; the value cancelCall returns replaces
     * mLastCall.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Stop adjusting loading position
        stopAdjustingLoadingPosition(getAppBarLayout());

        // Cancel last request
        mLastCall = getCardsManager().cancelCall(mLastCall, null);

        // Disable button actions
        setCardActionsEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's items are inflated before the base class adds its own.
        inflater.inflate(R.menu.menu_card_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false without acting when there is no card or the item is disabled, so the event is
     * not consumed; unknown ids still return true. For like, dislike and pin, items outside the
     * action bar ask for snackbar feedback and action-bar icons don't.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (mCard != null && item.isEnabled()) {
            switch (item.getItemId()) {
                case R.id.action_like:
                    toggleLikeCard(null, mCard, !((MenuItemImpl) item).isActionButton());
                    break;
                case R.id.action_dislike:
                    toggleDislikeCard(null, mCard, !((MenuItemImpl) item).isActionButton());
                    break;
                case R.id.action_share:
                    shareCard(null, mCard);
                    break;
                case R.id.action_pin:
                    togglePinCard(null, mCard, !((MenuItemImpl) item).isActionButton());
                    break;
                case R.id.action_edit:
                    editCard(null, mCard);
                    break;
                case R.id.action_delete:
                    deleteCard(null, mCard);
                    break;
                default:
                    break;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Restyles every menu item each time the menu is invalidated, which configMenus triggers after
     * loads and job updates. Every item stays hidden until the card is loaded. Checked states get
     * the highlighted icon and the checked view type, other states the normal icon and default
     * type. When getMenuActionMode returns 2 the title is plain text, otherwise it is colorized
     * for the theme contrast.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);

            // Get Current Theme Variables
            CustomColor toolbarColor = getCurrentTheme().getToolbarColor();
            // Themes without a toolbar color fall back to the DARK contrast.
            CustomColor.Contrast themeContrast = (toolbarColor != null) ? toolbarColor.getContrast()
                    : CustomColor.Contrast.DARK;

            BlockContentCategory mainCategory = (mCard != null) ? mCard.getMainCategory() : null;
            UserActivity userActivity = (mCard != null) ? mCard.getUserActivity() : null;
            User user = getUser();

            // Fill the menu actions
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                final int menuActionMode = MenuUtils.getMenuActionMode(item);

                // Load menu visibility
                boolean isCardLoaded = (mCard != null) ? mCard.isLoaded() : false;
                item.setVisible(isCardLoaded);

                if (mCard != null && mCard.isLoaded()) {
                    item.setCheckable(false);

                    switch (item.getItemId()) {
                        case R.id.action_like:
                            // Icon and title follow the current like state only when the card has
                            // user activity; otherwise the item keeps its last styling.
                            if (userActivity != null) {
                                if (mCard.getUserActivity().isLike()) {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableHighlighted(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getCheckedViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_liked));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_liked),
                                                themeContrast,
                                                ToolbarView.getCheckedViewType(getToolbar())));
                                    }
                                    item.setChecked(true);

                                } else {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableNormal(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getDefaultViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_like));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_like),
                                                themeContrast,
                                                ToolbarView.getDefaultViewType(getToolbar())));
                                    }
                                    item.setChecked(false);
                                }
                            }
                            // Like is shown only when the card has user activity and its main
                            // category is not Person.
                            item.setVisible(userActivity != null && mainCategory != BlockContentCategory.Person);
                            break;

                        case R.id.action_dislike:
                            if (userActivity != null) {
                                if (mCard.getUserActivity().isDislike()) {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableHighlighted(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getCheckedViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_disliked));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_disliked),
                                                themeContrast,
                                                ToolbarView.getCheckedViewType(getToolbar())));
                                    }
                                    item.setChecked(true);

                                } else {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableNormal(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getDefaultViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_dislike));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_dislike),
                                                themeContrast,
                                                ToolbarView.getDefaultViewType(getToolbar())));
                                    }
                                    item.setChecked(false);
                                }
                            }
                            // Dislike is styled like the others but always ends hidden.
                            item.setVisible(false);
                            break;

                        case R.id.action_pin:
                            if (userActivity != null) {
                                if (mCard.getUserActivity().isPin()) {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableHighlighted(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getCheckedViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_remove_from_bookmarks));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_remove_from_bookmarks),
                                                themeContrast,
                                                ToolbarView.getCheckedViewType(getToolbar())));
                                    }
                                    item.setChecked(true);

                                } else {
                                    item.setIcon(DrawableUtils.applyColorFilter(
                                            DrawableUtils.getDrawableNormal(item.getIcon()),
                                            themeContrast,
                                            ToolbarView.getDefaultViewType(getToolbar())));
                                    if (menuActionMode == 2) {
                                        item.setTitle(getString(R.string.menu_add_to_bookmarks));

                                    } else {
                                        item.setTitle(DrawableUtils.getColorizedText(
                                                getString(R.string.menu_add_to_bookmarks),
                                                themeContrast,
                                                ToolbarView.getDefaultViewType(getToolbar())));
                                    }
                                    item.setChecked(false);
                                }
                            }
                            // Pin needs user activity and a non-anonymous user.
                            item.setVisible(userActivity != null && !getUserManager().isUserAnonymous());
                            break;

                        case R.id.action_edit:
                            item.setIcon(DrawableUtils.applyColorFilter(
                                    DrawableUtils.getDrawableNormal(item.getIcon()),
                                    themeContrast,
                                    ToolbarView.getDefaultViewType(getToolbar())));
                            if (menuActionMode == 2) {
                                item.setTitle(getString(R.string.menu_edit));

                            } else {
                                item.setTitle(DrawableUtils.getColorizedText(
                                        getString(R.string.menu_edit),
                                        themeContrast,
                                        ToolbarView.getDefaultViewType(getToolbar())));
                            }
                            item.setChecked(false);
                            // Edit and delete are shown only when the card allows them for the
                            // current user.
                            item.setVisible(mCard.isEditable(user));
                            break;

                        case R.id.action_delete:
                            item.setIcon(DrawableUtils.applyColorFilter(
                                    DrawableUtils.getDrawableNormal(item.getIcon()),
                                    themeContrast,
                                    ToolbarView.getDefaultViewType(getToolbar())));
                            if (menuActionMode == 2) {
                                item.setTitle(getString(R.string.menu_delete));

                            } else {
                                item.setTitle(DrawableUtils.getColorizedText(
                                        getString(R.string.menu_delete),
                                        themeContrast,
                                        ToolbarView.getDefaultViewType(getToolbar())));
                            }
                            item.setChecked(false);
                            item.setVisible(mCard.isDeletable(user));
                            break;

                        case R.id.action_share:
                            item.setIcon(DrawableUtils.applyColorFilter(
                                    DrawableUtils.getDrawableNormal(item.getIcon()),
                                    themeContrast,
                                    ToolbarView.getDefaultViewType(getToolbar())));
                            if (menuActionMode == 2) {
                                item.setTitle(getString(R.string.menu_share));

                            } else {
                                item.setTitle(DrawableUtils.getColorizedText(
                                        getString(R.string.menu_share),
                                        themeContrast,
                                        ToolbarView.getDefaultViewType(getToolbar())));
                            }
                            item.setChecked(false);

                            // Share is styled but always ends hidden; it can still be triggered
                            // only through shareCard callers.
                            item.setVisible(false);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Showing or hiding the page only realigns the spinner with the app bar's current offset.
     */
    @Override
    public void onFragmentShow() {
        Log.d(getClass().getSimpleName(), "onFragmentShow");

        // Adjust loading position
        adjustLoadingPosition(getAppBarLayout());
    }

    @Override
    public void onFragmentHide() {
        Log.d(getClass().getSimpleName(), "onFragmentHide");

        // Adjust loading position
        adjustLoadingPosition(getAppBarLayout());
    }

    /**
     * A null forceUpdate counts as false. After the load request the spinner is realigned and the
     * app bar behavior is updated for the list.
     */
    @Override
    public void onFragmentRefresh(Boolean forceUpdate) {
        loadCardIfNeeded(mCard, forceUpdate != null ? forceUpdate.booleanValue() : false);

        // Reset loading position
        adjustLoadingPosition(getAppBarLayout());

        // Update the app bar behavior
        updateAppBarBehavior(mMainContainer);
    }

    /**
     * Jumps to the top with scrollToPositionWithOffset(0, 0) or scrolls smoothly.
     * GridLayoutManager extends LinearLayoutManager and takes the first branch; with no layout
     * manager neither branch matches and nothing happens.
     */
    public void scrollListToTop(boolean smoothScroll) {
        try {
            RecyclerView.LayoutManager layoutManager = mMainContainer.getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                if (smoothScroll) {
                    llm.smoothScrollToPosition(mMainContainer, null, 0);
                } else {
                    llm.scrollToPositionWithOffset(0, 0);
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
                if (smoothScroll) {
                    sglm.smoothScrollToPosition(mMainContainer, null, 0);
                } else {
                    sglm.scrollToPositionWithOffset(0, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-forced load, so an already loaded card is applied without a request.
     */
    public void updateCard(Card card) {
        loadCardIfNeeded(card, false);
    }

    /**
     * Feeds the listener the behavior's current offset; because the listener skips an offset equal
     * to the last one, this only moves the spinner when the offset has changed.
     */
    private void adjustLoadingPosition(AppBarLayout appBarLayout) {
        if (appBarLayout != null) {
            mOnAppBarOffsetChangedListener.onOffsetChanged(appBarLayout, getAppBarBehavior().getTopAndBottomOffset());
        }
    }

    /**
     * Applies the current offset once, then keeps following the app bar.
     */
    private void startAdjustingLoadingPosition(AppBarLayout appBarLayout) {
        if (appBarLayout != null) {
            adjustLoadingPosition(appBarLayout);

            appBarLayout.addOnOffsetChangedListener(mOnAppBarOffsetChangedListener);
        }
    }

    /**
     * A final adjustment runs before the listener is removed.
     */
    private void stopAdjustingLoadingPosition(AppBarLayout appBarLayout) {
        if (appBarLayout != null) {
            adjustLoadingPosition(appBarLayout);

            appBarLayout.removeOnOffsetChangedListener(mOnAppBarOffsetChangedListener);
        }
    }

    /**
     * The first call builds the CardsListAdapter with the header holder, the layout map, MiniCard
     * rows, the card's related cards (null for a null card), the value 4 and this fragment as
     * action callback, then wraps it in sectioned, slide-in and alpha adapters. Later calls only
     * swap the related cards and refresh the header without a full rebind; both paths then update
     * the app bar behavior.
     */
    private void configAdapter(Card card) {
        if (mCardsListAdapter == null) {
            mCardsListAdapter = new CardsListAdapter(getBaseActivity(), mCardContentViewHolder, null, getLayoutMap(), CardView.CardViewType.MiniCard,
                    card != null ? card.getRelatedCards() : null,
                    4,
                    this);

            mSectionedCardsListAdapter =
                    new SectionedCardsListAdapter(mMainContainer, mCardsListAdapter, null);

            // Add slide-in and fade-in animations
            AnimationAdapter slideAnimationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
            // Slide-ins last twice the default animation time and decelerate, and
            // setFirstOnly(true) animates each row only the first time it appears.
            slideAnimationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
            slideAnimationAdapter.setInterpolator(new DecelerateInterpolator());
            slideAnimationAdapter.setStartPosition(1);
            slideAnimationAdapter.setFirstOnly(true);

            mMainContainer.setAdapter(new AlphaInAnimationAdapter(slideAnimationAdapter));

        } else {
            mSectionedCardsListAdapter.updateCards(card.getRelatedCards());
            mCardContentViewHolder.updateContents(false);
        }

        // Update the app bar behavior
        updateAppBarBehavior(mMainContainer);
    }

    /**
     * Returns null when the hosting activity doesn't implement the pager callback, which turns off
     * the current-card check in the load callbacks.
     */
    private CardDetailPagerCallback getCardDetailPagerCallback() {
        return mBaseActivity instanceof CardDetailPagerCallback
                ? (CardDetailPagerCallback) mBaseActivity : null;
    }

    /**
     * Maps main categories to their horizontal row layouts; a fresh map is built on each call and
     * categories not listed have no entry.
     */
    private HashMap<BlockContentCategory, Integer> getLayoutMap() {
        HashMap<BlockContentCategory, Integer> layoutMap =
                new HashMap<>();

        layoutMap.put(BlockContentCategory.Person,
                new Integer(R.layout.view_card_horizontal_person));
        layoutMap.put(BlockContentCategory.Image,
                new Integer(R.layout.view_card_horizontal_image));
        layoutMap.put(BlockContentCategory.Attachment,
                new Integer(R.layout.view_card_horizontal_attachment));
        layoutMap.put(BlockContentCategory.Text,
                new Integer(R.layout.view_card_horizontal_text));
        layoutMap.put(BlockContentCategory.Event,
                new Integer(R.layout.view_card_horizontal_event));

        return layoutMap;
    }

    /**
     * Invalidating makes the activity run onPrepareOptionsMenu again, which re-reads mCard and
     * restyles every item.
     */
    private void configMenus() {
        getBaseActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Disables the item that belongs to the action while its job is pending (done false) and
     * re-enables it once the job persists (done true); adding and removing share one item. DELETE
     * and other actions change no item but still invalidate the menu.
     */
    private void setMenuState(Menu menu, Card card, CardActivityJob.CardActivityAction action, boolean done) {
        switch (action) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                menu.findItem(R.id.action_like).setEnabled(done);
                break;

            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                menu.findItem(R.id.action_dislike).setEnabled(done);
                break;

            case PIN:
            case UNPIN:
                menu.findItem(R.id.action_pin).setEnabled(done);
                break;

            default:
                break;
        }

        configMenus();
    }

    /**
     * An empty related list makes the indicator INVISIBLE, keeping its space; a missing or
     * unloaded card makes it GONE.
     */
    private void configRelatedCardsIndicator() {
        if (mCard != null && mCard.isLoaded()) {
            mCardContentViewHolder.setRelatedCardsIndicatorVisibility(mCard.getRelatedCards().isEmpty()
                    ? View.INVISIBLE : View.VISIBLE);

        } else {
            mCardContentViewHolder.setRelatedCardsIndicatorVisibility(View.GONE);
        }
    }

    /**
     * Builds one CardCallback used by both paths. A forced update or an unloaded card goes through
     * loadCard; a loaded card is delivered to onCardLoaded right away, and an exception there goes
     * to onError with a null call. A null card does nothing.
     */
    private void loadCardIfNeeded(final Card card, boolean forceUpdate) {
        // Get the pager callback, if the activity provides one
        final CardDetailPagerCallback cardDetailsCallback = getCardDetailPagerCallback();

        // Define the loading callback
        final CardsManager.CardCallback loadCardCallback = new CardsManager.CardCallback() {
            @Override
            public void onCardLoaded(Card card) throws Exception {
                isLoading = false;
                mCard = card;

                if (CardDetailsFragment.this.isAdded()) {
                    configAdapter(card);

                    // Update the loading visibility immediately
                    mCardContentViewHolder.setLoadingVisibility(View.GONE);

                    // Update the blank state
                    if (card != null && card.isLoaded()) {
                        hideBlankState();

                    } else {
                        showEmptyState();
                    }

                    mMainContainer.setVisibility(View.VISIBLE);
                    setLoadingState(false);

                    configMenus();

                    configRelatedCardsIndicator();
                }

                // Logging sits in its own try so a failure there can't undo the UI work above.
                try {
                    Log.d(getClass().getSimpleName(), "Card Content Loaded!");
                } catch (Exception ex) {
                    // Logging failures are ignored
                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall httpCall) {
                if (httpCall == mLastCall) {
                    isLoading = false;

                    if (CardDetailsFragment.this.isAdded()) {
                        // Avoid updating a card that is not the one that is currently displayed
                        if (cardDetailsCallback != null && !cardDetailsCallback.isCurrentCard(card)) {
                            return;
                        }

                        configAdapter(card);

                        // Update the loading visibility immediately
                        mCardContentViewHolder.setLoadingVisibility(View.GONE);

                        // Update the blank state
                        if (mCard == null || !mCard.isLoaded()) {
                            showErrorState();

                        } else {
                            hideBlankState();
                        }

                        mMainContainer.setVisibility(View.VISIBLE);
                        setLoadingState(false);

                        configMenus();

                        configRelatedCardsIndicator();
                    }
                }

                try {
                    Log.w(getClass().getSimpleName(), "Loading Card Content Canceled...");
                } catch (Exception ex) {
                    // Logging failures are ignored
                }
            }

            @Override
            public void onError(HttpHelper.HttpCall httpCall, Exception e) {
                isLoading = false;

                if (CardDetailsFragment.this.isAdded()) {
                    // Avoid updating a card that is not the one that is currently displayed
                    if (cardDetailsCallback != null && !cardDetailsCallback.isCurrentCard(card)) {
                        return;
                    }

                    // Try to load the local card.
                    if (mCard.isLocal()) {
                        try {
                            onCardLoaded(mCard.loadCard());
                            return;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Set up the list
                    configAdapter(card);

                    // Update the loading visibility immediately
                    mCardContentViewHolder.setLoadingVisibility(View.GONE);

                    // Configure Empty and Error Message
                    showErrorState();

                    mMainContainer.setVisibility(View.VISIBLE);
                    setLoadingState(false);

                    // Text is passed only when hasBlankState is false, so the message isn't shown
                    // twice.
                    showSnackbar(!hasBlankState() ? getString(R.string.card_details_unavailable) : "");

                    configMenus();

                    configRelatedCardsIndicator();
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Card Content Error!", e);
                } catch (Exception ex) {
                    // Logging failures are ignored
                }
            }
        };

        if (card != null) {
            if (forceUpdate || !card.isLoaded()) {
                // Need to load the card.
                loadCard(card, forceUpdate, loadCardCallback);

            } else {
                // The card is already loaded
                try {
                    loadCardCallback.onCardLoaded(card);

                } catch (Exception ex) {
                    loadCardCallback.onError(null, ex);
                }
            }
        }
    }

    /**
     * Works only while the fragment is added. While the last call is still loading, no request
     * starts; a loaded card is then delivered at once and an unloaded one is dropped. Otherwise
     * the list is hidden, the loading state shown and CardsManager asked to update the card, with
     * mLastCall holding the new call.
     */
    private void loadCard(final Card card, boolean forceUpdate,
                          final CardsManager.CardCallback loadCallback) {
        Log.i(getClass().getSimpleName(), "Loading Card: " + (card != null ? card.getMnemonic() : "NULL"));

        if (isAdded()) {
            // A new request starts only when there was none or the previous one has finished.
            if (mLastCall == null || !mLastCall.isLoading()) {
                isLoading = true;

                // Refresh the menus and the related cards indicator
                configMenus();

                configRelatedCardsIndicator();

                // Set loading state
                mCardContentViewHolder.setLoadingVisibility(View.GONE);

                // Hide blank state and show loading indicator!
                hideBlankState();
                // The list is hidden for the request; each of the three callbacks makes it visible
                // again and clears the loading state.
                mMainContainer.setVisibility(View.GONE);
                setLoadingState(true);

                // Event cards ask for no related cards.
                int relatedCardsLimit = (card.getMainCategory() == BlockContentCategory.Event) ? 0 : ConstantsHelper.OPENED_CARD_RELATED_LIMIT;

                // Update the card!
                mLastCall = getCardsManager().updateCard(card, relatedCardsLimit, ConstantsHelper.OPENED_CARD_COMMENTS_LIMIT, loadCallback, forceUpdate, new CardsManager.BackgroundExecutor<Card>() {
                    @Override
                    public Card processResult(Card result) {
                        Card cardResult = null;

                        // Filter the card.
                        if (result != null) {
                            cardResult = result.filterAndFormatCard(null, Category.ScreenType.CARD_OPENED);
                        }

                        // Filter the related cards
                        if (cardResult != null) {
                            // Events don't keep related cards
                            if (card.getMainCategory() == BlockContentCategory.Event) {
                                cardResult.clearRelatedCards();

                            } else {
                                cardResult.filterAndFormatRelatedCards(null,
                                        Category.ScreenType.CARDS_RELATED);
                            }
                        }

                        return cardResult;
                    }
                });
            } else {
                if (card != null && card.isLoaded()) {
                    try {
                        loadCallback.onCardLoaded(card);

                    } catch (Exception ex) {
                        loadCallback.onError(null, ex);
                    }
                }
            }
        }
    }

    /**
     * Throws when the arguments are null or hold no entry under the key, and every caller catches
     * it; the unchecked casts assume the entry wraps a Card.
     */
    private Card getCardFromArguments(Bundle arguments) throws Exception {
        final SharedMemoryUtils.SharedMemoryEntry<Card> cardSharedMemoryEntry =
                (SharedMemoryUtils.SharedMemoryEntry<Card>) arguments.getSerializable(EXTRA_CARD_CACHED_KEY);

        return (Card) cardSharedMemoryEntry.getObjectFromSharedMemory();
    }

    protected void configLayoutManager(RecyclerView listContainer, boolean reset) {
        RecyclerView.LayoutManager layoutToUpdate = null;

        if (layoutToUpdate != null) {
            if (reset) {
                layoutToUpdate.onDetachedFromWindow(listContainer);
                layoutToUpdate = null;
                listContainer.setLayoutManager(layoutToUpdate);

            } else {
                return;
            }
        }

        // Picks the manager by comparing ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS to each
        // class by identity, so subclasses match no branch; if none matches, a null manager is
        // set. Grid variants take their column count for the opened-card screen.
        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == LinearLayoutManager.class) {
            LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(),
                    LinearLayoutManager.VERTICAL, false);
            llm.setSmoothScrollbarEnabled(true);
            layoutToUpdate = llm;
        }

        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == GridLayoutManager.class) {
            GridLayoutManager glm = new GridLayoutManager(getBaseActivity(),
                    WindowUtils.getInstance(getBaseActivity()).getNumColumns(Category.ScreenType.CARD_OPENED),
                    GridLayoutManager.VERTICAL, false);
            glm.setSmoothScrollbarEnabled(true);
            layoutToUpdate = glm;
        }

        if (ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class) {
            StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(
                    WindowUtils.getInstance(getBaseActivity()).getNumColumns(Category.ScreenType.CARD_OPENED),
                    StaggeredGridLayoutManager.VERTICAL);
            sglm.setReverseLayout(false);
            layoutToUpdate = sglm;
        }

        listContainer.setLayoutManager(layoutToUpdate);
    }

    /**
     * Tracks one queued like, dislike, pin or delete job for one card: it disables the matching
     * menu item when requested, re-enables it when the job persists, shows feedback or closes the
     * screen on success, and for a cancelled delete restores the list.
     */
    private class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {
        protected final Menu mMenu;
        protected final Card mCard;
        /**
         * False unless hasSnackbar sets it; deleteCard never sets it, and its success closes the
         * screen instead.
         */
        protected boolean mHasSnackbarFeedback;

        public UserActionCallback(Menu menu, Card card) {
            mMenu = menu;
            mCard = card;
        }

        /**
         * Returns this so the flag and onUserActionRequested can be chained in the expression
         * handed to JobsManager.
         */
        public UserActionCallback hasSnackbar(boolean has) {
            mHasSnackbarFeedback = has;
            return this;
        }

        /**
         * Disables the action's menu item; it runs inside the argument expression, before
         * JobsManager receives the callback.
         */
        public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction action) {
            setMenuState(mMenu, mCard, action, false);

            return this;
        }

        @Override
        public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " +
                    jobIndicator.getStatus() + " | ERROR -> " +
                    ((jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR)
                            ? jobIndicator.getException() : "NULL"));

            CardActivityJob jobManager = jobIndicator.getJobManager();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction action = jobManager.getCardActivityAction();

            if (CardDetailsFragment.this.isAdded() &&
                    jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED &&
                    mCard.equals(card)) {
                setMenuState(mMenu, card, action, true);

                if (action == CardActivityJob.CardActivityAction.DELETE) {
                    mCardContentViewHolder.setLoadingVisibility(View.INVISIBLE);
                    mMainContainer.setVisibility(View.INVISIBLE);
                    setLoadingState(true);
                }
            }
        }

        @Override
        public void onJobTerminated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " +
                    jobIndicator.getStatus() + " | ERROR -> " +
                    ((jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED)
                            ? jobIndicator.getException() : "NULL"));

            CardActivityJob jobManager = jobIndicator.getJobManager();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction action = jobManager.getCardActivityAction();

            switch (jobIndicator.getStatus()) {
                case CANCELED:
                    Exception ex = jobIndicator.getException();
                    ex.printStackTrace();
                    Log.e(UserActionCallback.class.getSimpleName(),
                            "onException: " + mCard.toString());

                    if (action == CardActivityJob.CardActivityAction.DELETE) {
                        mCardContentViewHolder.setLoadingVisibility(View.GONE);
                        mMainContainer.setVisibility(View.VISIBLE);
                        setLoadingState(false);
                    }
                    break;

                case SUCCESS:
                    if (CardDetailsFragment.this.isAdded() && mCard.equals(card)) {
                        if (card.getMainCategory() == BlockContentCategory.Event) {
                        }

                        switch (action) {
                            case ADD_LIKE:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_liked_message));
                                }
                                break;
                            case REMOVE_LIKE:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_undo_liked_message));
                                }
                                break;
                            case ADD_DISLIKE:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_disliked_message));
                                }
                                break;
                            case REMOVE_DISLIKE:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_undo_disliked_message));
                                }
                                break;
                            case PIN:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_added_to_bookmarks_message));
                                }
                                break;
                            case UNPIN:
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(getString(R.string.snackbar_removed_from_bookmarks_message));
                                }
                                break;
                            case DELETE:
                                // Close Details Activity
                                getBaseActivity().finish();
                                // No enter animation; the closing screen fades out.
                                getBaseActivity().overridePendingTransition(0, R.anim.fade_out);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean openCard(CardView view, Card card) {
        if (isCardActionsEnabled()) {
            setCardActionsEnabled(false);

            Cards originalCards = mCard.getRelatedCards().getCards();

            Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
            intent.putExtra("cards_cached_key",
                    SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(originalCards));
            intent.putExtra(CardDetailsFragment.EXTRA_CARD_CACHED_KEY,
                    SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
            intent.putExtra("android.support.PARENT_ACTIVITY",
                    getBaseActivity().getIntent().getStringExtra("android.support.PARENT_ACTIVITY"));
            startActivity(intent);

            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            setCardActionsEnabled(true, 500);
        }
        return true;
    }

    @Override
    public boolean openCardComments(CardView cardView, Card card, boolean createComment, boolean focusOnCommentField) {
        boolean result = true;

        try {
            setCardActionsEnabled(false);

            // Open Comments Screen
            Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
            intent.putExtra("comment_create_mode", createComment);
            intent.putExtra("comment_view_last_mode", focusOnCommentField);
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);

            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            setCardActionsEnabled(true, 500);

        } catch (Exception ex) {
            ex.printStackTrace();
            setCardActionsEnabled(true);

            result = false;
        }

        return result;
    }

    @Override
    public boolean toggleLikeCard(CardView view, Card card, boolean hasSnackbarFeedback) {
        try {
            boolean result = true;

            if (isCardActionsEnabled()) {
                setCardActionsEnabled(false);

                if (card.getUserActivity().isLike()) {
                    getJobsManager().removeLikeForCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));
                } else {
                    // Report the analytics.
                    HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
                    properties.put("Card State", "Opened");
                    Tracker.getInstance().track("[TW16] Card Loved", properties);

                    getJobsManager().addLikeForCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
                }

                setCardActionsEnabled(true);
            }

            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
            setCardActionsEnabled(true);
            return false;
        }
    }

    @Override
    public boolean toggleDislikeCard(CardView view, Card card, boolean hasSnackbarFeedback) {
        try {
            boolean result = true;

            if (isCardActionsEnabled()) {
                setCardActionsEnabled(false);

                if (card.getUserActivity().isDislike()) {
                    getJobsManager().removeDislikeForCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));
                } else {
                    getJobsManager().addDislikeForCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
                }

                setCardActionsEnabled(true);
            }

            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
            setCardActionsEnabled(true);
            return false;
        }
    }

    @Override
    public boolean togglePinCard(CardView view, Card card, boolean hasSnackbarFeedback) {
        try {
            boolean result = true;

            if (isCardActionsEnabled()) {
                setCardActionsEnabled(false);

                if (card.getUserActivity().isPin()) {
                    getJobsManager().unpinCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));
                } else {
                    // Report the analytics.
                    HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
                    properties.put("Card State", "Opened");
                    Tracker.getInstance().track("[TW16] Card Bookmarked", properties);

                    getJobsManager().pinCard(card,
                            new UserActionCallback(mMenu, card).hasSnackbar(hasSnackbarFeedback)
                                    .onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
                }

                setCardActionsEnabled(true);
            }

            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
            setCardActionsEnabled(true);
            return false;
        }
    }

    @Override
    public boolean shareCard(CardView view, Card card) {
        boolean result = true;

        try {
            if (isCardActionsEnabled()) {
                // Report the analytics.
                HashMap<String, String> properties = TrackerHelper.getCardProperties(card);
                properties.put("Card State", "Opened");
                Tracker.getInstance().track("[TW16] Card Shared", properties);

                setCardActionsEnabled(false);

                ShareUtils.share(getActivity(), card);

                setCardActionsEnabled(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            setCardActionsEnabled(true);

            result = false;
        }

        return result;
    }

    @Override
    public boolean dialPhone(CardView view, Card card) {
        boolean result;

        try {
            PhoneUtils.dialPhone(getContext(), card);

            result = true;

        } catch (Exception ex) {
            ex.printStackTrace();

            result = false;
        }

        return result;
    }

    @Override
    public boolean sendEmail(CardView view, Card card) {
        boolean result;

        try {
            EmailUtils.sendEmail(getContext(), card);

            result = true;

        } catch (Exception ex) {
            ex.printStackTrace();

            result = false;
        }

        return result;
    }

    @Override
    public boolean editCard(CardView view, Card card) {
        boolean result;

        try {
            // Build the post configuration for editing the card
            Category.PostCardConfiguration createConfiguration =
                    new Category.PostCardConfiguration();
            createConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
            createConfiguration.setHashtags(card.getCategoryNames());
            createConfiguration.setIsPhotoRequired(
                    card.getCategoryNames().contains("photos"));

            PostCardHelper postCardHelper = new PostCardHelper(createConfiguration, card);

            // Open the card editor
            Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
            intent.putExtra("create_card_configuration", createConfiguration);
            intent.putExtra("post_card_cached_key",
                    SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(postCardHelper));
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);

            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            result = true;

        } catch (Exception ex) {
            ex.printStackTrace();

            result = false;
        }

        return result;
    }

    @Override
    public boolean deleteCard(CardView view, final Card card) {
        boolean result;

        try {
            // Ask for confirmation before deleting the card
            DialogUtils.with(getContext())
                    .getYesOrNoAlertDialog(R.string.delete_card_dialog_title,
                            getResources().getString(R.string.delete_card_dialog_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        getJobsManager().deleteCard(card,
                                                new UserActionCallback(mMenu, card).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            })
                    .show();

            result = true;

        } catch (Exception ex) {
            ex.printStackTrace();

            result = false;
        }

        return result;
    }

    /**
     * Card actions count as enabled only when the list exists and is enabled, so they are off
     * before the view is bound.
     */
    private synchronized boolean isCardActionsEnabled() {
        return mMainContainer != null ? mMainContainer.isEnabled() : false;
    }

    /**
     * A delay of -1 applies the flag at once.
     */
    private synchronized void setCardActionsEnabled(boolean enabled) {
        setCardActionsEnabled(enabled, -1);
    }

    /**
     * A delay of zero or more posts a runnable to the main thread that later calls the immediate
     * overload. For example, (true, 500) re-enables the list 500 ms later; the lock covers only
     * the scheduling, and the delayed call takes it again.
     */
    private synchronized void setCardActionsEnabled(final boolean enabled, long delayMillis) {
        if (delayMillis >= 0) {
            AppHelper.runOnMainThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    setCardActionsEnabled(enabled);
                }
            }, delayMillis);

        } else {
            // Nothing to set until the list has been bound.
            if (mMainContainer != null) {
                mMainContainer.setEnabled(enabled);
            }
        }
    }
}
