/*
 * Binds UrlViewerActivity's views for ButterKnife. After the base binder runs, it finds each view
 * in source by id, casts it and stores it in the target field. Unbinding nulls those fields after
 * the base fields are cleared.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

public class UrlViewerActivity$$ViewBinder<T extends UrlViewerActivity> extends BaseActivity$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.browser_container, "field 'mWebViewContainer'");
        target.mWebViewContainer = (NestedScrollView) finder.castView(view, R.id.browser_container, "field 'mWebViewContainer'");
        view = finder.findRequiredView(source, R.id.content_browser, "field 'mWebView'");
        target.mWebView = (WebView) finder.castView(view, R.id.content_browser, "field 'mWebView'");
        // url_loading is optional, so a layout without it leaves mUrlLoading null instead of
        // failing. The activity therefore null-checks it before each use.
        view = finder.findOptionalView(source, R.id.url_loading, null);
        target.mUrlLoading = (ProgressBar) finder.castView(view, R.id.url_loading, "field 'mUrlLoading'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mWebViewContainer = null;
        target.mWebView = null;
        target.mUrlLoading = null;
    }
}
