/*
 * Binds the reload button of the refresh footer holder into its field by id and clears that field
 * on unbind; unlike the fragment binder, it has no parent binder to call first.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

@SuppressWarnings("all")
public class CardsListFragment$RefreshCardsViewHolder$$ViewBinder<T extends CardsListFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(final T target) {

    target.mRefreshContentButton = null;
  }
}
