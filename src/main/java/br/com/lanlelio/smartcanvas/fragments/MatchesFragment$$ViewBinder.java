/*
 * Binds MatchesFragment's pull-to-refresh layout and card RecyclerView to the views with the
 * matching ids, after the base fragment's own bindings. Clears both fields on unbind. A missing
 * view fails inside findRequiredView, with the quoted field description in the message.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;
import br.com.lanlelio.smartcanvas.views.PullToRefreshLayout;

import butterknife.ButterKnife;

public class MatchesFragment$$ViewBinder<T extends MatchesFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.<PullToRefreshLayout>castView(view, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.matches_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = finder.<MovableRecyclerView>castView(view, R.id.matches_container, "field 'mCardsRecyclerView'");
  }

  /**
   * The base unbind runs first, then both fields are nulled so the fragment drops its view
   * references.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSwipeLayout = null;
    target.mCardsRecyclerView = null;
  }
}
