/*
 * Fills the pager field of the card-details activity from its layout after the base class has
 * bound its own views, and sets that field back to null on unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

@SuppressWarnings("ResourceType")
public class CardsDetailsActivity$$ViewBinder<T extends br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity> extends BaseActivity$$ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView looks the pager up by its id; the quoted field name only labels the failure
    // when the view is missing.
    view = finder.findRequiredView(source, br.com.lanlelio.smartcanvas.R.id.cards_details_view_pager, "field 'mCardsViewPager'");
    target.mCardsViewPager = finder.castView(view, br.com.lanlelio.smartcanvas.R.id.cards_details_view_pager, "field 'mCardsViewPager'");
  }

  @Override public void unbind(final T target) {
    super.unbind(target);

    target.mCardsViewPager = null;
  }
}
