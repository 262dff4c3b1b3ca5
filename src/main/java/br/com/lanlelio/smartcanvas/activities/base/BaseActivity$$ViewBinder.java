/*
 * Binds and releases the optional header views of BaseActivity. bind looks up each of the five ids
 * with findOptionalView, so a layout lacking an id leaves that field null instead of failing.
 * castView checks the found view's type and names the field in its error. unbind clears the same
 * five fields, so the activity no longer holds views from its layout.
 */
package br.com.lanlelio.smartcanvas.activities.base;

import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.views.TabbarView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.ButterKnife;

public class BaseActivity$$ViewBinder<T extends BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.app_bar_layout, null);
    // A null view from the lookup passes through as null, while a view of the wrong type makes
    // castView fail with a message naming mAppBar.
    target.mAppBar = finder.castView(view, R.id.app_bar_layout, "field 'mAppBar'");
    view = finder.findOptionalView(source, R.id.toolbar_container, null);
    target.mActionBar = finder.castView(view, R.id.toolbar_container, "field 'mActionBar'");
    view = finder.findOptionalView(source, R.id.tabs_layout, null);
    target.mTabsLayout = finder.castView(view, R.id.tabs_layout, "field 'mTabsLayout'");
    view = finder.findOptionalView(source, R.id.toolbar, null);
    target.mToolbarView = finder.castView(view, R.id.toolbar, "field 'mToolbarView'");
    view = finder.findOptionalView(source, R.id.main_loading, null);
    target.mMainLoading = finder.castView(view, R.id.main_loading, "field 'mMainLoading'");
  }

  @Override
  public void unbind(T target) {
    target.mAppBar = null;
    target.mActionBar = null;
    target.mTabsLayout = null;
    target.mToolbarView = null;
    target.mMainLoading = null;
  }
}
