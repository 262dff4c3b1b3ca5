/*
 * Shows a single card list of notifications inside the notifications container and keeps it in
 * step with incoming card notifications. The list fragment is stored under the class's simple name
 * as its tag. Every later lookup uses that tag, so the screen reuses the attached fragment rather
 * than stacking new ones. Starting the screen, or receiving a notification while it is open,
 * clears the new-card flag in the config manager. The activity also answers the fragment's
 * blank-state callback with its own empty and error views.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import org.apache.commons.lang3.ObjectUtils;

public class NotificationsActivity
        extends BaseActivity
        implements BaseFragment.OnBlankStateCallback {

    /* Lifecycle Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Must run after setContentView, because the fragment is placed into
        // fragment_notifications_container from that layout. firstNonNull keeps the tagged
        // fragment if there is one. Otherwise it uses a new one configured with the notifications
        // query, mini-card views, and no sticky headers or refresh footer.
        setupNotificationsScreen();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, not only on creation, so returning to the screen from
        // elsewhere also clears the new-card marker.
        getConfigManager().setNewCardNotification(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* Toolbar Setup
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        // set the toolbar padding (right side only)
        toolbar.setPadding(0, 0, 8, 0);

        // define action bar title and nav
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        // hide the up arrow, but keep the home button enabled
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The home button stays enabled while the arrow is hidden, so a tap on the close icon
        // still reaches onOptionsItemSelected as android.R.id.home.
        actionBar.setHomeButtonEnabled(true);

        // use the "close" icon for this action
        toolbar.setNavigationIcon(R.drawable.ic_action_close);

        // setup custom view with title
        toolbar.setTitle(R.string.notifications_screen_name);
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
                try {
                    // scroll to the top
                    CardsListFragment cardsListFragment = getCardsListFragment();
                    // The fragment can be null before it is attached, or of another type under the
                    // tag. The catch then swallows the NullPointerException or ClassCastException
                    // and the tap does nothing.
                    cardsListFragment.scrollScreenToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    // scroll to the top and refresh cards
                    CardsListFragment cardsListFragment = getCardsListFragment();
                    cardsListFragment.scrollScreenToTop(true);
                    // Scrolling happens first, so the refreshed cards appear starting from the top
                    // of the list.
                    cardsListFragment.onFragmentRefresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Because setupNotificationsScreen finds the existing fragment by tag, refreshing replaces
        // it with itself instead of building a new list.
        expandToolbar(true);

        // refresh screen content
        setupNotificationsScreen();
    }

    @Override
    public void onFragmentInflated(BaseFragment baseFragment) {
        super.onFragmentInflated(baseFragment);

        // The screen holds only this one fragment, so it is made visible as soon as it is
        // inflated.
        baseFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    /* Navigation Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    public void onBackPressed() {
        // call super
        super.onBackPressed();

        // Overriding the transition after super.onBackPressed applies these animations to the
        // closing of this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // respond to the action bar's Up/Home button
                navigateUpToParent();
                // This uses the same exit animation as the back button, so both ways of leaving
                // look alike.
                overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /* Notification Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    public void notificationReceived(CardNotification cardNotification) {
        // If fetching or refreshing the fragment throws, the flag is left set.
        // super.notificationReceived still runs afterwards in every case.
        try {
            // refresh the cards list fragment
            CardsListFragment cardsListFragment = getCardsListFragment();
            cardsListFragment.refreshCards();

            // clear the new card notification marker
            getConfigManager().setNewCardNotification(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // call super
        super.notificationReceived(cardNotification);
    }

    /* Notification View Setup
    ---------------------------------------------------------------------------------------------*/

    private void setupNotificationsScreen() {
        // retrieve the current cards list fragment and create a new one (if does not exists)
        BaseFragment notificationsFragment = ObjectUtils.firstNonNull(
                getCardsListFragment(),
                new CardsListFragment()
                        .addArgument("cards_query", getString(R.string.notifications_query))
                        .addArgument("cards_view_type", CardView.CardViewType.MiniCard)
                        .addArgument("show_sticky_headers", false)
                        .addArgument("show_refresh_footer", false)
                        .addArgument("opened_from_notification", true));

        // create the fragment transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // put the fragment into the container
        fragmentTransaction.replace(
                R.id.fragment_notifications_container,
                notificationsFragment,
                getClass().getSimpleName());

        // finally apply the transaction
        fragmentTransaction.commit();
    }

    /**
     * A null from getCurrentFragment passes through the cast unchanged, so callers must handle
     * null themselves.
     */
    private CardsListFragment getCardsListFragment() {
        return (CardsListFragment) getCurrentFragment();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag matches the one given to replace() in setupNotificationsScreen. The result is
        // null until that transaction has been applied.
        Fragment currentFragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        return (BaseFragment) currentFragment;
    }

    /* Callback Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        // check if container is blank state view
        BlankStateView emptyStateView = (BlankStateView) (container instanceof BlankStateView ?
                container :
                LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));

        // setup blank state view
        emptyStateView.setBlankState(
                R.drawable.ic_blank_empty_cards,
                R.string.notifications_empty);

        // The result is either the container itself, reconfigured, or a newly inflated view that
        // is not yet attached (attachToRoot false), which the caller has to add.
        return emptyStateView;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        // check if container is blank state view
        BlankStateView errorStateView = (BlankStateView) (container instanceof BlankStateView ?
                container :
                LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));

        // setup blank state view
        errorStateView.setBlankState(
                R.drawable.ic_blank_error,
                R.string.notifications_unavailable,
                R.string.general_retry);

        // This is the same reuse-or-inflate rule as the empty state, with an added retry label on
        // the view.
        return errorStateView;
    }
}
