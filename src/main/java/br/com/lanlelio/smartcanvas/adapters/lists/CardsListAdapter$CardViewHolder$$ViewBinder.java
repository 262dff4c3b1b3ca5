/*
 * Binds CardsListAdapter.CardViewHolder's mCardView: bind finds the required R.id.smart_card_view
 * view in the source and casts it into the field, and unbind clears that field.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.views.CardView;

import butterknife.ButterKnife;

public class CardsListAdapter$CardViewHolder$$ViewBinder<T extends CardsListAdapter.CardViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.smart_card_view, "field 'mCardView'");
    target.mCardView = finder.castView(view, R.id.smart_card_view, "field 'mCardView'");
  }

  /**
   * Dropping the reference lets the holder let go of the view.
   */
  @Override public void unbind(T target) {
    target.mCardView = null;
  }
}
