/*
 * Fills the view fields of CardsListActivity and later clears them. bind runs the base binder
 * first, then looks up each required view in source by its resource id and casts it into the
 * matching target field. The quoted field name is the description the finder uses when it reports
 * a missing or mistyped view. unbind runs the base unbind, then nulls the same six fields.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

public class CardsListActivity$$ViewBinder<T extends CardsListActivity> extends BaseActivity$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        // One local is reused for every lookup, since each view is stored in its field right away.
        View view;
        view = finder.findRequiredView(source, R.id.cards_list_layout, "field 'mDrawerMenuLayout'");
        target.mDrawerMenuLayout = finder.castView(view, R.id.cards_list_layout, "field 'mDrawerMenuLayout'");
        view = finder.findRequiredView(source, R.id.menu_drawer, "field 'mDrawerMenuNavigationView'");
        target.mDrawerMenuNavigationView = finder.castView(view, R.id.menu_drawer, "field 'mDrawerMenuNavigationView'");
        view = finder.findRequiredView(source, R.id.floating_action_button, "field 'mFloatingActionButton'");
        target.mFloatingActionButton = finder.castView(view, R.id.floating_action_button, "field 'mFloatingActionButton'");
        view = finder.findRequiredView(source, R.id.floating_action_menu, "field 'mFloatingActionMenu'");
        target.mFloatingActionMenu = finder.castView(view, R.id.floating_action_menu, "field 'mFloatingActionMenu'");
        // The activity later points this indicator at either the single button or the menu, in
        // configSingleFAB and configMultipleFAB.
        view = finder.findRequiredView(source, R.id.hack_fab_or_fam_representation, "field 'mFabOrFamHack'");
        target.mFabOrFamHack = finder.castView(view, R.id.hack_fab_or_fam_representation, "field 'mFabOrFamHack'");
        view = finder.findRequiredView(source, R.id.fab_circular_reveal_animation, "field 'mFABCircularRevealAnimation'");
        target.mFABCircularRevealAnimation = finder.castView(view, R.id.fab_circular_reveal_animation, "field 'mFABCircularRevealAnimation'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        // Clearing these references keeps the target from holding detached views after unbinding.
        target.mDrawerMenuLayout = null;
        target.mDrawerMenuNavigationView = null;
        target.mFloatingActionButton = null;
        target.mFloatingActionMenu = null;
        target.mFabOrFamHack = null;
        target.mFABCircularRevealAnimation = null;
    }
}
