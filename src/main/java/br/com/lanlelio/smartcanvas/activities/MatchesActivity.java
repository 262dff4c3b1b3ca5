/*
 * Hosts a single MatchesFragment that is found again by a tag equal to this class's simple name.
 * setupMatchesScreen attaches the fragment, and getCurrentFragment and getMatchesFragment look it
 * up by that tag. Toolbar taps scroll the list, and a long press also refreshes it. Incoming
 * notifications reload the cards, and both they and onStop clear the new-match flag. The
 * blank-state callbacks supply the empty and error views for the matches list.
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
import br.com.lanlelio.smartcanvas.fragments.MatchesFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;

public class MatchesActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        setupMatchesScreen();
        // The event is tracked with an empty property map once per onCreate.
        Tracker.getInstance().track("[TW16] Matches Viewed", new HashMap<>());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen clears the new-match flag, so the matches count as seen.
        getConfigManager().setNewMatchNotification(false);
    }

    @Override
    protected void configToolbar(final ActionBar actionBar, ToolbarView toolbar) {
        toolbar.setPadding(0, 0, 8, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setTitle(R.string.matches_screen_name);
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
                // getMatchesFragment may return null before the fragment transaction has run, and
                // the resulting exception is only printed.
                try {
                    getMatchesFragment().scrollScreenToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    MatchesFragment matchesFragment = getMatchesFragment();
                    matchesFragment.scrollScreenToTop(true);
                    // The long press scrolls to the top first, then forces the fragment to
                    // refresh.
                    matchesFragment.onFragmentRefresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // The toolbar is expanded again before the fragment is re-attached.
        expandToolbar(true);
        setupMatchesScreen();
    }

    @Override
    public void onFragmentInflated(BaseFragment fragment) {
        super.onFragmentInflated(fragment);
        // The fragment is the screen's only content, so it is marked visible as soon as it is
        // inflated.
        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom transition is applied after super finishes the activity.
        overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled here and given the same transition as back, so it is consumed and
                // returns true.
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void notificationReceived(CardNotification cardNotification) {
        try {
            // The cards are reloaded and the flag cleared before super handles the notification;
            // super still runs if either step throws.
            getMatchesFragment().refreshCards();
            getConfigManager().setNewMatchNotification(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.notificationReceived(cardNotification);
    }

    private void setupMatchesScreen() {
        // Reuse the existing fragment if there is one, otherwise create a new one
        BaseFragment fragment = ObjectUtils.firstNonNull(getMatchesFragment(),
                new MatchesFragment()
                        .addArgument("cards_view_type", CardView.CardViewType.MiniCard)
                        .addArgument("show_sticky_headers", false)
                        .addArgument("show_refresh_footer", false)
                        .addArgument("opened_from_matches", true));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The same tag is reused so getCurrentFragment can find the fragment; commit only
        // schedules the transaction, so a lookup made straight after may still return null.
        ft.replace(R.id.fragment_matches_container, fragment, getClass().getSimpleName());
        ft.commit();
    }

    private MatchesFragment getMatchesFragment() {
        return ((MatchesFragment) getCurrentFragment());
    }

    @Override
    public BaseFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // This returns null until the first transaction has run, and the cast throws if another
        // fragment type holds the tag.
        Fragment match = fm.findFragmentByTag(getClass().getSimpleName());
        return ((BaseFragment) match);
    }

    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        BlankStateView blankStateView;

        // A container that is already a BlankStateView is reused; otherwise a new one is inflated
        // without being attached, and the caller attaches it.
        if (container instanceof BlankStateView) {
            blankStateView = (BlankStateView) container;
        } else {
            blankStateView = ((BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));
        }

        blankStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.matches_empty);

        return blankStateView;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        BlankStateView blankStateView;

        if (container instanceof BlankStateView) {
            blankStateView = (BlankStateView) container;
        } else {
            blankStateView = ((BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));
        }

        // The error state also gets a retry label, which the empty state lacks.
        blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.matches_unavailable, R.string.general_retry);

        return blankStateView;
    }

}
