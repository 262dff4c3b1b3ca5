package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;

import butterknife.ButterKnife;

/**
 * Binds the pager after the base binder's fields. BucketsPinnedPageFragment has no binder of its
 * own, so ButterKnife uses this one for it too.
 */
public class BucketsPageFragment$$ViewBinder<T extends BucketsPageFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.buckets_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.buckets_view_pager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mViewPager = null;
  }
}
