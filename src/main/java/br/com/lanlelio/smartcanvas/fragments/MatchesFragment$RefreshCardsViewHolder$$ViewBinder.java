/*
 * Binds the refresh footer holder's reload button, found by id in the view passed as source, and
 * nulls it on unbind. The holder constructor calls ButterKnife.bind, which reaches this binder
 * before the click listeners are attached.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.widget.ImageButton;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

public class MatchesFragment$RefreshCardsViewHolder$$ViewBinder<T extends MatchesFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = finder.<ImageButton>castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(T target) {
    target.mRefreshContentButton = null;
  }
}
