/*
 * Binds and releases the card list view of a BucketCardsListFragment. bind first lets the parent
 * binder bind its own views, then looks up the required view bucket_cards_list_container and
 * stores it, cast to MovableRecyclerView, in mCardsRecyclerView. unbind runs the parent unbind and
 * then clears that field.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.ButterKnife;

public class BucketCardsListFragment$$ViewBinder<T extends BucketCardsListFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.bucket_cards_list_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = (MovableRecyclerView) finder.castView(view, R.id.bucket_cards_list_container, "field 'mCardsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCardsRecyclerView = null;
  }
}
