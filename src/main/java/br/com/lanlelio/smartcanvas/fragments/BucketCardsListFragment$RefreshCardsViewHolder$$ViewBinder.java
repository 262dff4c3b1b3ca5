/*
 * Binds the refresh footer's reload button. bind looks up the required reload_button view in
 * source and stores it as an ImageButton in mRefreshContentButton, and unbind clears that field.
 * Unlike the fragment's binder, no parent binder takes part.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.widget.ImageButton;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

public class BucketCardsListFragment$RefreshCardsViewHolder$$ViewBinder<T extends BucketCardsListFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = (ImageButton) finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(T target) {
    target.mRefreshContentButton = null;
  }
}
