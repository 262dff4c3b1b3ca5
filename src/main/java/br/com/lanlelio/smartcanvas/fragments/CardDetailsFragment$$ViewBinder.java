/*
 * Binds CardDetailsFragment's list container for ButterKnife: bind first runs the BaseFragment
 * binder, then finds the required card_details_main_container view and casts it into
 * mMainContainer, while unbind lets the parent clear its fields before nulling this one.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

public class CardDetailsFragment$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment> extends br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.card_details_main_container, "field 'mMainContainer'");
    target.mMainContainer = finder.castView(view, R.id.card_details_main_container, "field 'mMainContainer'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mMainContainer = null;
  }
}
