package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;

import butterknife.ButterKnife;

/**
 * Binds the comments list after the base binder's fields. unbind clears it, so the moves to top
 * and bottom do nothing once the view is gone.
 */
public class CardCommentsFragment$$ViewBinder<T extends CardCommentsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.comments_list_container, "field 'mCommentsRecyclerView'");
    target.mCommentsRecyclerView = finder.castView(view, R.id.comments_list_container, "field 'mCommentsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCommentsRecyclerView = null;
  }
}
