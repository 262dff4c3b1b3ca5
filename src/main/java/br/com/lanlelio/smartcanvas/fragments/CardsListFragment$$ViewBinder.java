/*
 * Binds and releases the two views of CardsListFragment for ButterKnife. bind lets the parent
 * binder fill its fields first, then finds the swipe container and the recycler view by id and
 * casts them into the fragment's fields. unbind clears both after the parent has done the same.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;

import butterknife.ButterKnife;

@SuppressWarnings("all")
public class CardsListFragment$$ViewBinder<T extends CardsListFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView reports the quoted field name when the layout lacks the id, so a missing
    // view shows up at bind time.
    view = finder.findRequiredView(source, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.cards_list_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = finder.castView(view, R.id.cards_list_container, "field 'mCardsRecyclerView'");
  }

  @Override public void unbind(final T target) {
    super.unbind(target);

    target.mSwipeLayout = null;
    target.mCardsRecyclerView = null;
  }
}
