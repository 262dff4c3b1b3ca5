package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one URL in an embedded WebView. A category whose href type is LINK takes priority;
 * otherwise the URL comes from the intent extras. A blank result closes the screen.
 */
public class UrlViewerActivity
        extends BaseActivity {

    /* Local Variables
    ---------------------------------------------------------------------------------------------*/

    public static final String EXTRA_BLOCK_CACHED_KEY = "block_cached_key";
    /**
     * Extra keys. EXTRA_URL wins over EXTRA_BLOCK_CACHED_KEY when both are present.
     */
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_URL = "url";
    private String mUrl;
    private Category mCategory;

    /**
     * Bound as optional, so this can be null when the layout lacks it; setLoadingVisibility checks
     * for that.
     */
    @Nullable
    @Bind(R.id.url_loading)
    protected ProgressBar mUrlLoading;

    @Bind(R.id.content_browser)
    protected WebView mWebView;

    @Bind(R.id.browser_container)
    protected NestedScrollView mWebViewContainer;

    /* Lifecycle Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_viewer);

        // get category from extra arguments
        mCategory = (Category) getIntent().getSerializableExtra(EXTRA_CATEGORY);

        // get url from category or extra
        if(mCategory != null && mCategory.getHrefType() == Category.HrefType.LINK) {
            // The category URL wins even if the intent also carries URL extras.
            mUrl = mCategory.getUrl();
        } else {
            mUrl = getUrl(getIntent());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // if category is set, use its title
        if(mCategory != null) {
            ToolbarView toolbar = getToolbarView();

            if(toolbar != null) {
                toolbar.setTitle(mCategory.getMenuTitle());
            }
        }

        // setup web view settings
        mWebView.getSettings()
                .setDisplayZoomControls(false);
        mWebView.getSettings()
                .setBuiltInZoomControls(true);
        mWebView.getSettings()
                .setJavaScriptEnabled(true);
        mWebView.getSettings()
                .setDomStorageEnabled(true);
        mWebView.getSettings()
                .setAppCacheEnabled(true);
        mWebView.getSettings()
                .setSaveFormData(true);
        mWebView.getSettings()
                .setSupportZoom(true);
        // New clients are set on every start. SmartWebViewClient keeps mUrl on the page last
        // navigated to, so the load below and refresh() reopen that page, not the initial one.
        mWebView.setWebViewClient(new SmartWebViewClient());
        mWebView.setWebChromeClient(new SmartWebChromeClient());

        // load url
        loadUrl(mUrl);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Loading halts while the screen is hidden; onStart reloads mUrl when it becomes visible
        // again.
        mWebView.stopLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(this.getClass().getSimpleName(), "onConfigurationChanged: " + newConfig.orientation);
    }

    /* Toolbar Setup
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        // enable the toolbar
        toolbar.setEnabled(true);

        // define action bar title and nav
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        // set up the back arrow for the back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void refresh() {
        expandToolbar(true);

        // refresh webview
        loadUrl(mUrl);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // since this activity has only a webview, just return null
        return null;
    }

    /* Navigation Methods
    ---------------------------------------------------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // if url is defined, set up the "open in browser" feature
        if(!StringUtils.isBlank(mUrl)) {
            // The menu exists only for a non-blank URL, checked when the menu is created, with
            // mUrl already set in onCreate.
            getMenuInflater().inflate(R.menu.menu_url_viewer, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true; only the default branch asks super whether the item was handled.
        boolean consumed = true;

        // handle the home and "open in browser" options
        switch (item.getItemId()) {
            case android.R.id.home:
                // respond to the action bar's Up/Home button
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.action_open_in_browser:
                // Opens the current page externally and keeps this screen open (finish is false).
                setLoadingVisibility(View.GONE);
                openInBrowser(mUrl, false);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // define back event when webview can go back
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // call super and set transition animation
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    protected void setupScreenOrientation() {
        // Any of the four orientations, chosen by the device sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /* URL Handling Methods
    ---------------------------------------------------------------------------------------------*/

    protected String getUrl(Intent intent) {
        // Any exception while reading the extras yields null (for example, a missing entry or a
        // block that is not an attachment). loadUrl then treats null as an invalid URL and
        // finishes.
        String url = null;

        try {
            // if intent has block cached key, get block content attachment url
            if(getIntent().hasExtra(EXTRA_BLOCK_CACHED_KEY)) {
                // get content attachment from intent extra
                SharedMemoryUtils.SharedMemoryEntry<BlockContent> blockSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry) getIntent()
                        .getSerializableExtra(EXTRA_BLOCK_CACHED_KEY);
                BlockContent blockContent = (BlockContent) blockSharedMemoryEntry.getObjectFromSharedMemory();
                BlockContentAttachment blockContentAttachment = (BlockContentAttachment) blockContent;

                // define attachment url from content
                url = blockContentAttachment.getUrlLink();
            }

            // get url from extra, if applied
            if(getIntent().hasExtra(EXTRA_URL)) {
                url = getIntent().getStringExtra(EXTRA_URL);
            }
        } catch (Exception e) {
            url = null;

            e.printStackTrace();
        }

        return url;
    }

    private void loadUrl(String url) {
        // if url was received, load it
        if(!StringUtils.isBlank(url)) {
            // display loading progress
            setLoadingVisibility(View.VISIBLE);

            // request url
            mWebView.loadUrl(mUrl);
        } else {
            // log message in crashlytics
            AppHelper.logMessageInCrashlytics("UrlViewerActivity.loadUrl() received null or blank url");

            // hide loading progress
            setLoadingVisibility(View.GONE);

            // display message and finish activity
            showSnackbar(getString(R.string.url_invalid_error));
            // Finishes straight after showing the snackbar, so a blank URL never leaves an empty
            // browser on screen.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * A null URL skips the external intent, but the finish flag still applies.
     */
    private void openInBrowser(String url, boolean finish) {
        // hide loading views
        setLoadingVisibility(View.GONE);

        // if url is set, use the viewer to open it
        if(url != null) {
            Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW);
            externalBrowserIntent.setData(Uri.parse(url));
            startActivity(externalBrowserIntent);
        }

        // if flag to finish default web view is set, finish it and set proper transition animation
        if(finish) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void setLoadingVisibility(int visibility) {
        if(mUrlLoading != null) {
            mUrlLoading.setVisibility(visibility);
        }
    }

    /**
     * Tracks redirects. A new URL requested before the previous page finished is treated as a
     * redirect. That page's finish callback then only clears mRedirect and leaves the progress bar
     * shown. Each callback also overwrites the activity's mUrl.
     */
    private class SmartWebViewClient extends WebViewClient {
        /* Local Variables
        -----------------------------------------------------------------------------------------*/

        boolean mLoadingFinished = true;
        boolean mRedirect = false;
        long mTimeLastPage;
        long mTimeNow;

        /* WebViewClient Methods
        -----------------------------------------------------------------------------------------*/

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // redefine url
            mUrl = urlNewString;

            // if the previous page has not finished loading, this is a redirect
            if (!mLoadingFinished) {
                mRedirect = true;
            }

            // set flag and load new url
            mLoadingFinished = false;
            view.loadUrl(urlNewString);

            // Returning true means the host handled the request. Loading it here keeps navigation
            // inside this WebView.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // redefine url and mark loading as started
            mUrl = url;
            mLoadingFinished = false;
            mTimeLastPage = System.nanoTime();

            // display loading progress and scroll to the top
            setLoadingVisibility(View.VISIBLE);
            // The WebView sits inside a NestedScrollView, so each new page starts with the
            // container scrolled to the top.
            UrlViewerActivity.this.mWebViewContainer.scrollTo(0, 0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // redefine url
            mUrl = url;

            // if not redirect, mark as loading finished
            if (!mRedirect) {
                mLoadingFinished = true;
            }

            // once the loading is finished, hide loading progress
            if (mLoadingFinished && !mRedirect) {
                mTimeNow = System.nanoTime();

                // Hidden 500 ms after the final finish, using INVISIBLE so the bar keeps its
                // layout space. The Handler posts to the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide loading progress bar
                        setLoadingVisibility(View.INVISIBLE);
                    }
                }, 500);
            } else {
                // Consumes the redirect mark, so the next finish callback completes the load.
                mRedirect = false;
            }
        }
    }

    /**
     * Feeds page progress (0 to 100) straight into the loading bar.
     */
    private class SmartWebChromeClient extends WebChromeClient {
        /* WebChromeClient Methods
        -----------------------------------------------------------------------------------------*/

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // update progress bar
            if(UrlViewerActivity.this.mUrlLoading != null) {
                UrlViewerActivity.this.mUrlLoading.setProgress(progress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(UrlViewerActivity.class.getSimpleName(), "TITLE: " + title);
        }
    }
}
