/*
 * Finds the separator title view and the shadow view by id in a separator row and stores them in
 * the holder's fields; unbind clears both fields again.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

public class SectionedCardsListAdapter$SeparatorHolder$$ViewBinder<T extends SectionedCardsListAdapter.SeparatorHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the quoted field, when the layout lacks this id; castView
    // then checks that the view is a TextView.
    view = (View) finder.findRequiredView(source, R.id.separator_title, "field 'mSeparatorTitle'");
    target.mSeparatorTitle = (TextView) finder.castView(view, R.id.separator_title, "field 'mSeparatorTitle'");
    view = (View) finder.findRequiredView(source, R.id.separator_indicator_shadow, "field 'mSeparatorIndicatorShadow'");
    // No cast is needed here because the field's type is View.
    target.mSeparatorIndicatorShadow = view;
  }

  @Override public void unbind(final T target) {
    target.mSeparatorTitle = null;
    target.mSeparatorIndicatorShadow = null;
  }
}
