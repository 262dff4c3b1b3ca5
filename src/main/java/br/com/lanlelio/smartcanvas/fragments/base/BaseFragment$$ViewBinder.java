package br.com.lanlelio.smartcanvas.fragments.base;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;

import butterknife.ButterKnife;

/**
 * Binds the optional main_loading of a fragment layout. findOptionalView returns null when the
 * layout lacks it, and the fragment then has no loading state. The fragments' own binders call
 * this first.
 */
public class BaseFragment$$ViewBinder<T extends BaseFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.main_loading, null);
    target.mMainLoading = finder.castView(view, R.id.main_loading, "field 'mMainLoading'");
  }

  @Override public void unbind(T target) {
    target.mMainLoading = null;
  }
}
