/*
 * Binds CardContentViewHolder for ButterKnife: bind looks up the required
 * card_details_content_container view in the source and casts it into mContent, so a missing view
 * fails at bind time, and unbind sets mContent back to null.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

public class CardDetailsFragment$CardContentViewHolder$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment.CardContentViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_details_content_container, "field 'mContent'");
    target.mContent = finder.castView(view, R.id.card_details_content_container, "field 'mContent'");
  }

  @Override public void unbind(T target) {
    target.mContent = null;
  }
}
