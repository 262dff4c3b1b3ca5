/*
 * Serves as the shared base for the app's screens. onCreate prepares the process and window before
 * super.onCreate: an uncaught-exception handler, orientation, a theme check that throws, a themed
 * inflater, shared memory merged from the intent, system bar colours and locale. It then registers
 * a GeneralEventBusListener, which runs each posted EventAction against this activity.
 * setContentView binds optional header views and wires the toolbar, scroll type and tabs, after
 * which the toolbar helpers read and change the AppBarLayout's ScrollingAppBarBehavior. A separate
 * translation-based "legacy" toolbar animation keeps its progress in mLegacyToolbarVisibility, and
 * subclasses supply configToolbar, getCurrentFragment and refresh.
 */
package br.com.lanlelio.smartcanvas.activities.base;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.application.SmartCanvasApplication;
import br.com.lanlelio.smartcanvas.exceptions.ThemeNotLoadedException;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.TabbarView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import de.greenrobot.event.EventBus;

import io.jaldenia.debugdrawer.DebugDrawer;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Intent extra holding a serialized SharedMemoryUtils; configSharedMemory merges its contents
     * into the process-wide instance during onCreate.
     */
    public static final String EXTRA_CUSTOM_SHARED_MEMORY = "custom_shared_memory";
    /**
     * Boolean intent extra read by navigateUpToParent; when true, up navigation starts the parent
     * as a fresh task and finishes this activity.
     */
    public static final String EXTRA_OPEN_PARENT_ACTIVITY = "open_parent_activity";

    /**
     * These bindings are optional: a layout without one of the ids leaves its field null, and each
     * use below either checks for null or catches the resulting failure.
     */
    @Nullable
    @Bind(R.id.app_bar_layout)
    protected AppBarLayout mAppBar;
    @Nullable
    @Bind(R.id.toolbar_container)
    protected ViewGroup mActionBar;
    @Nullable
    @Bind(R.id.toolbar)
    protected ToolbarView mToolbarView;
    @Nullable
    @Bind(R.id.tabs_layout)
    protected TabbarView mTabsLayout;
    @Nullable
    @Bind(R.id.main_loading)
    protected ProgressBar mMainLoading;

    /**
     * Created in onCreate and unregistered and cleared in onDestroy, so the event bus reaches this
     * activity only between those two calls.
     */
    protected GeneralEventBusListener mEventBusListener;
    /**
     * Last menu handed to onCreateOptionsMenu; null until the menu is first created.
     */
    protected Menu mMenu;
    /**
     * Cache returned by getSystemService for the inflater service; configLayoutInflater replaces
     * it with a clone that carries the themed factory.
     */
    protected LayoutInflater mLayoutInflater;
    protected ThemedLayoutInflateUtils mThemedLayoutInflater;
    /**
     * Set in setContentView to VISIBLE when a toolbar view was bound and INVISIBLE otherwise;
     * stays null before that.
     */
    protected ToolbarVisibilityState mLegacyToolbarVisibility;

    /**
     * The handler found before the first BaseActivity installed its own; static so that activities
     * created later never capture an earlier activity's handler in its place.
     */
    private static Thread.UncaughtExceptionHandler sAndroidDefaultUncaughtExceptionHandler;
    /**
     * Makes the capture above happen once per process.
     */
    private static boolean sAndroidDefaultUncaughtExceptionHandlerKept;

    private DebugDrawer mDebugDrawer;

    /**
     * Every request for the layout inflater service gets the same cached instance, so inflation
     * through this context uses the factory set in configLayoutInflater; all other services go
     * straight to the superclass.
     */
    @Override
    public Object getSystemService(String name) {
        if (name.equals(LAYOUT_INFLATER_SERVICE)) {
            if (mLayoutInflater == null) {
                mLayoutInflater = (LayoutInflater) super.getSystemService(name);
            }
            return mLayoutInflater;
        } else {
            return super.getSystemService(name);
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // When nothing is cached yet, the lookup goes through getSystemService, which fills the
        // cache with the platform inflater as a side effect.
        return mLayoutInflater != null ? mLayoutInflater : (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    public ThemedLayoutInflateUtils getThemedLayoutInflater() {
        return this.mThemedLayoutInflater;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the handler must exist before ensureThemeAreReady can throw, and the
        // inflater factory, locale and window flags are set before super.onCreate so that they are
        // in place before any layout is inflated.
        setupDefaultUncaughtExceptionHandler();
        setupScreenOrientation();
        // Throws when no theme is loaded, ending onCreate here; the handler installed on the
        // previous line reacts to that exception.
        ensureThemeAreReady();
        configLayoutInflater();
        configSharedMemory();
        configSystemBar();
        configLanguage();

        super.onCreate(savedInstanceState);

        // Unregisters any earlier listener before creating the new one, so the bus holds at most
        // one listener for this activity and each EventAction runs once on it.
        if(mEventBusListener!=null) {
            mEventBusListener.stopListen();
        }
        mEventBusListener = new GeneralEventBusListener(this);
        mEventBusListener.startListen();
    }

    @Override
    protected void onStart() {
        // Forces onPrepareOptionsMenu to run again, which recolours the toolbar, each time the
        // activity becomes visible.
        supportInvalidateOptionsMenu();

        super.onStart();

        // The drawer gets lifecycle calls only when one exists.
        if(mDebugDrawer!=null) {
            mDebugDrawer.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        if(mDebugDrawer!=null) {
            mDebugDrawer.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering after super.onDestroy removes the bus's path back to this destroyed
        // activity before it is handed to the leak watcher below.
        if (mEventBusListener != null) {
            mEventBusListener.stopListen();
        }
        mEventBusListener = null;

        // Flush
        Tracker.getInstance().flush();

        // Watch instance for Memory leak
        AppHelper.getRefWatcher().watch(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch event outside the focused view, including moves, before dispatch.
        // Subclasses return false from hideKeyboardWhenTouchOutside to keep the keyboard open.
        View focusedView = getCurrentFocus();
        // The touch counts as inside only when a view has focus, part of it is visible, and the
        // event point lies in that visible rect. With no focused view every touch counts as
        // outside, and removeFocusAndHideKeyboard then finds nothing to hide.
        Rect focusedBounds = new Rect();
        boolean touchInsideFocusedView = focusedView != null && focusedView.getGlobalVisibleRect(focusedBounds)
                && focusedBounds.contains((int) ev.getX(), (int) ev.getY());
        if (this.hideKeyboardWhenTouchOutside() && !touchInsideFocusedView) {
            this.removeFocusAndHideKeyboard();
        }

        // The event is always passed on to normal dispatch, whether or not the keyboard was
        // hidden.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-expands the app bar after every configuration change; when no app bar is bound,
        // expandToolbar catches and prints the failure.
        expandToolbar(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding has to follow super.setContentView because the views exist only after inflation;
        // fields for ids missing from the layout stay null.
        ButterKnife.bind(this);

        // Setup Toolbar
        if (mToolbarView != null) {
            setSupportActionBar(mToolbarView);
            // Raises the outermost header piece that exists: the app bar if bound, otherwise the
            // toolbar container, otherwise the toolbar itself.
            ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView).bringToFront();
            mLegacyToolbarVisibility = ToolbarVisibilityState.VISIBLE;
        } else {
            mLegacyToolbarVisibility = ToolbarVisibilityState.INVISIBLE;
        }
        // Goes through getAppBarBehavior; with no app bar or no ScrollingAppBarBehavior the
        // failure is printed and nothing changes.
        setToolbarScrollType(ConstantsHelper.DEFAULT_SCROLL_TYPE);
        // The subclass hook receives whatever getSupportActionBar returns, which may be null when
        // no toolbar was set as the action bar.
        configToolbar(getSupportActionBar(), mToolbarView);
        expandToolbar(true);

        // Starts with the tab bar hidden and empty until a subclass calls setupTabLayout with a
        // pager.
        setupTabLayout(null, null);

        bringAppBarToFront();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only keeps the reference; the menu items come from the superclass and subclasses.
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mToolbarView != null) {
            // Runs on each menu invalidation, such as the ones from onStart and the notification
            // handlers, so the toolbar colour is reapplied every time.
            mToolbarView.updateToolbarColor(true, true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent getParentActivityIntent() {
        // The parent class name is read from the launching intent's extra. If the extra is absent,
        // Class.forName(null) throws, and the catch falls back to the superclass's
        // manifest-declared parent.
        String className = getIntent().getStringExtra("android.support.PARENT_ACTIVITY");
        Intent newIntent = null;
        try {
            newIntent = new Intent(this, Class.forName(className));
            // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward
            // instead of stacking a new one on top.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (Exception e) {
            e.printStackTrace();
            newIntent = super.getParentActivityIntent();
        }
        return newIntent;
    }

    @Override
    public void onBackPressed() {
        // Any exception from the default back handling is printed and dropped, so a failing back
        // press leaves the activity open instead of crashing.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Abstract Methods
    protected abstract void configToolbar(ActionBar actionBar, ToolbarView toolbarView);

    public abstract BaseFragment getCurrentFragment();

    /**
     * Invoked on the main thread when a REFRESH_SCREEN EventAction is posted.
     */
    public abstract void refresh();
    //endregion

    //region Getters & Setters
    public void configDebugDrawer() {}

    public DebugDrawer getDebugDrawer() {
        return mDebugDrawer;
    }

    /**
     * Re-runs the subclass toolbar hook with the current action bar and toolbar view, for use
     * after either has changed.
     */
    public void invalidateToolbar() {
        configToolbar(getSupportActionBar(), mToolbarView);
    }

    public void configLayoutInflater() {
        // Here getLayoutInflater fills the cache with the platform inflater through
        // getSystemService. The clone then replaces it, so every later lookup returns the clone
        // carrying the themed factory.
        mLayoutInflater = getLayoutInflater().cloneInContext(this);
        mThemedLayoutInflater = new ThemedLayoutInflateUtils(this);
        LayoutInflaterCompat.setFactory(mLayoutInflater, mThemedLayoutInflater);
    }

    public void configSharedMemory() {
        if (getIntent().hasExtra(EXTRA_CUSTOM_SHARED_MEMORY)) {
            // The extra's contents are merged into the singleton rather than replacing it.
            SharedMemoryUtils customSharedMemory = (SharedMemoryUtils) getIntent().getSerializableExtra(EXTRA_CUSTOM_SHARED_MEMORY);
            SharedMemoryUtils.getInstance().merge(customSharedMemory);
        }
    }

    public void configLanguage() {
        LanguageUtils.SmartCanvasLocale smartCanvasLocale = LanguageUtils.getInstance(this).getSmartCanvasLocale();
        Locale locale = smartCanvasLocale.getLocale();

        // Changes the base context's resource configuration in place, so resources loaded
        // afterwards use the app's chosen locale rather than the device's.
        final Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void configSystemBar() {
        // Bar colours can only be set from Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must
        // be added for them to apply; older versions keep the theme's bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_and_navigation_bar_color));
            window.setNavigationBarColor(getResources().getColor(R.color.status_and_navigation_bar_color));
        }
    }

    /**
     * Forwards the fragment to onAttachFragment and logs it; a null fragment is logged as "NULL".
     */
    public void onFragmentInflated(BaseFragment fragment) {
        super.onAttachFragment(fragment);
        Log.i(getClass().getSimpleName(), "onFragmentInflated: "+(fragment!=null ? fragment.toString() : "NULL"));
    }

    public void bringAppBarToFront() {
        if (mAppBar != null)
            this.bringViewToFront(mAppBar);
    }
    //endregion

    public boolean hideKeyboardWhenTouchOutside() {
        return true;
    }

    public boolean isLoading() {
        // Loading means the main progress bar exists and is VISIBLE, so a layout without the bar
        // always reports false.
        return this.mMainLoading != null && this.mMainLoading.getVisibility() == View.VISIBLE;
    }

    public void setLoadingState(boolean isLoading) {
        // Uses GONE rather than INVISIBLE, so a hidden bar takes no layout space; without a bound
        // bar the call does nothing.
        if (this.mMainLoading != null)
            this.mMainLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    //region General Getters
    public SmartCanvasApplication getSmartCanvasApplication() {
        return (SmartCanvasApplication) this.getApplication();
    }

    public ViewGroup getRootView() {
        // The content frame under the decor view; it is the Snackbar anchor when no coordinator
        // layout exists and supplies the height used in moveLegacyToolbar.
        return (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public JobManager getJobQueueManager() {
        return SmartCanvasApplication.getJobManager(this);
    }

    public RefWatcher getRefWatcher() {
        return SmartCanvasApplication.getRefWatcher(this);
    }

    public ThemeManager getThemeManager() {
        // Like the other manager getters, this calls initAndGetInstance on every call instead of
        // keeping a field.
        return ThemeManager.initAndGetInstance(this, false);
    }

    public Theme getCurrentTheme() {
        return getThemeManager().getCurrentTheme();
    }

    public CardsManager getCardsManager() {
        return CardsManager.initAndGetInstance(this);
    }

    public MatchesManager getMatchesManager() {
        return MatchesManager.initAndGetInstance(this);
    }

    public JobsManager getJobsManager() {
        // The jobs manager is handed the application's job queue.
        return JobsManager.initAndGetInstance(this, this.getJobQueueManager());
    }

    public UserManager getUserManager() {
        return UserManager.initAndGetInstance(this);
    }

    public User getCurrentUser() {
        return this.getUserManager().getCurrentUser();
    }

    public AuthUser getAuthUser() {
        // Any failure, such as a missing current user, yields null instead of an exception.
        AuthUser authUser = null;
        try {
            authUser = this.getCurrentUser().getAuthUser();
        } catch (Exception ignored) { }
        return authUser;
    }

    public ConfigManager getConfigManager() {
        return ConfigManager.initAndGetInstance(this);
    }

    public ToolbarView getToolbarView() {
        return this.mToolbarView;
    }

    public TabbarView getTabLayout() {
        return this.mTabsLayout;
    }

    public AppBarLayout getAppBarLayout() {
        return this.mAppBar;
    }

    public ViewGroup getToolbarContainer() {
        return this.mActionBar;
    }

    public CoordinatorLayout getCoordinatorLayout() {

        // Returns null both when the layout has no R.id.coordinator_layout and when that view is
        // not a CoordinatorLayout.
        View v = findViewById(R.id.coordinator_layout);
        return (v != null && v instanceof CoordinatorLayout) ? (CoordinatorLayout) v : null;
    }

    public void showToast(@StringRes int resMessage) {
        this.showToast(this.getString(resMessage), Toast.LENGTH_SHORT);
    }

    public void showToast(String textMessage) {
        this.showToast(textMessage, Toast.LENGTH_SHORT);
    }

    public void showToast(@StringRes int resMessage, int length) {
        this.showToast(this.getString(resMessage), length);
    }

    public void showToast(String textMessage, int length) {
        // Every toast overload ends here; the resource-id variants resolve the string first, and
        // the default length is LENGTH_SHORT.
        Toast.makeText(this, textMessage, length).show();
    }

    public Snackbar showSnackbar(@StringRes int resMessage) {
        return this.showSnackbar(this.getString(resMessage), Snackbar.LENGTH_SHORT);
    }

    public Snackbar showSnackbar(String textMessage) {
        return this.showSnackbar(textMessage, Snackbar.LENGTH_SHORT);
    }

    public Snackbar showSnackbar(@StringRes int resMessage, int length) {
        return this.showSnackbar(this.getString(resMessage), length);
    }

    public Snackbar showSnackbar(String textMessage, int length) {
        Snackbar snackBar = null;

        // Blank or null text shows nothing and returns null; this path never attaches an action.
        if (!StringUtils.isBlank(textMessage)) {
            snackBar = this.showSnackbar(textMessage, length, null, null);
        }

        return snackBar;
    }

    public Snackbar showSnackbar(@StringRes int resMessage, @StringRes int actionLabelRes, View.OnClickListener actionListener) {
        return showSnackbar(this.getString(resMessage), actionLabelRes, actionListener);
    }

    public Snackbar showSnackbar(@StringRes int resMessage, int length, @StringRes int actionLabelRes, View.OnClickListener actionListener) {
        return showSnackbar(this.getString(resMessage), length, actionLabelRes, actionListener);
    }

    public Snackbar showSnackbar(String textMessage, @StringRes int actionLabelRes, View.OnClickListener actionListener) {
        // Snackbars with an action label default to LENGTH_LONG, while those without one default
        // to LENGTH_SHORT.
        return this.showSnackbar(textMessage, Snackbar.LENGTH_LONG, actionLabelRes, actionListener);
    }

    public Snackbar showSnackbar(String textMessage, int length, Integer actionLabelRes, View.OnClickListener actionListener) {
        Snackbar snackBar = null;

        if (!StringUtils.isBlank(textMessage)) {
            // Prefers the coordinator layout as the anchor when the layout has one; otherwise the
            // Snackbar attaches to the content frame.
            View rootView = getCoordinatorLayout() != null ? getCoordinatorLayout() : getRootView();

            snackBar = Snackbar.make(rootView, textMessage, length);
            // The action is attached only when both a label and a listener are given, and its text
            // takes the current theme's accent colour.
            if (actionLabelRes != null && actionListener != null) {
                snackBar.setAction(actionLabelRes.intValue(), actionListener)
                        .setActionTextColor(this.getCurrentTheme().getAccentColor().getColor());
            }

            View snackBarView = snackBar.getView();
            snackBarView.setBackgroundResource(R.color.snackbar_background);
            // Finds the Snackbar's message view by the design library's id and recolours it to
            // match the custom background set above.
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_font));
            snackBar.show();
        }

        return snackBar;
    }
    //endregion

    //region Toolbar / AppBar Behavior
    public void updateAppBarBehavior(RecyclerView recyclerView) {
        // A null RecyclerView does nothing, and failures such as a missing app bar or behaviour
        // are printed and ignored.
        if (recyclerView != null) {
            try {
                ScrollingAppBarBehavior behavior = this.getAppBarBehavior();
                behavior.configScreen(this.getToolbarView(), recyclerView.getLayoutManager());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ScrollingAppBarBehavior getAppBarBehavior() {
        ScrollingAppBarBehavior behavior = null;
        try {
            // A missing app bar, params not from a CoordinatorLayout, or a behaviour of another
            // type all end in the catch and return null; the callers below depend on their own
            // catch for that null.
            CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) this.mAppBar.getLayoutParams();
            behavior = (ScrollingAppBarBehavior) appBarLayoutParams.getBehavior();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return behavior;
    }

    public ScrollingAppBarBehavior.ScrollType getToolbarScrollType() {
        ScrollingAppBarBehavior.ScrollType scrollType = null;

        try {
            ScrollingAppBarBehavior behavior = getAppBarBehavior();
            scrollType = behavior.getScrollType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scrollType;
    }

    public void setToolbarScrollType(ScrollingAppBarBehavior.ScrollType scrollType) {
        try {
            ScrollingAppBarBehavior behavior = this.getAppBarBehavior();
            behavior.setScrollType(scrollType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void expandToolbar (boolean animate) {
        try {
            // Failures, such as getAppBarLayout returning null, are printed and ignored, as in
            // collapseToolbar.
            getAppBarLayout().setExpanded(true, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void collapseToolbar (boolean animate) {
        try {
            getAppBarLayout().setExpanded(false, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized Boolean isToolbarExpanded() {
        Boolean expanded;
        try {
            ScrollingAppBarBehavior behavior = getAppBarBehavior();
            // Expanded means a behaviour offset of 0. The result is null rather than false when
            // the offset cannot be read.
            expanded = behavior.getTopAndBottomOffset() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            expanded = null;
        }
        return expanded;
    }

    public synchronized Boolean isToolbarCollapsed() {
        Boolean collapsed;
        try {
            ScrollingAppBarBehavior behavior = getAppBarBehavior();
            // Collapsed means the offset equals minus the total scroll range; for example, with a
            // range of 168 px the bar is collapsed at an offset of -168.
            collapsed = behavior.getTopAndBottomOffset() == -getAppBarLayout().getTotalScrollRange();
        } catch (Exception e) {
            e.printStackTrace();
            collapsed = null;
        }
        return collapsed;
    }

    public synchronized void lockToolbar() {
        try {
            // Works on the toolbar container if bound, else on the toolbar; that view's params
            // must be AppBarLayout params, or the cast fails and is printed.
            View toolbar = ObjectUtils.firstNonNull(mActionBar, mToolbarView);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Zero scroll flags keep the toolbar fixed while the content scrolls.
            params.setScrollFlags(0);
            toolbar.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unlockToolbar() {
        try {
            View toolbar = ObjectUtils.firstNonNull(mActionBar, mToolbarView);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // With these flags the toolbar scrolls away with the content, comes back on any upward
            // scroll, and snaps to fully shown or fully hidden.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            toolbar.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized ToolbarVisibilityState getLegacyToolbarVisibilityState() {
        // The lock object is the current enum value, so this field must have been set by
        // setContentView first; synchronizing on a null reference throws.
        synchronized (mLegacyToolbarVisibility) {
            return mLegacyToolbarVisibility;
        }
    }

    public synchronized void setLegacyToolbarVisibilityState(ToolbarVisibilityState legacyToolbarVisibilityState) {
        synchronized (mLegacyToolbarVisibility) {
            mLegacyToolbarVisibility = legacyToolbarVisibilityState;
        }
    }

    public synchronized void toggleLegacyToolbarVisibility(View containerView, View scrollContainerView) {

        // Only the two settled states start a move. While an animation is in progress neither case
        // matches, and the call does nothing.
        final ToolbarVisibilityState state = getLegacyToolbarVisibilityState();

        switch (state) {
            case VISIBLE: hideLegacyToolbar(containerView, scrollContainerView, false); break;
            case INVISIBLE: showLegacyToolbar(containerView, scrollContainerView, false); break;
        }
    }

    public synchronized boolean showLegacyToolbar(View containerView, View scrollContainerView, boolean forceMoving) {

        final ToolbarVisibilityState showState = ToolbarVisibilityState.VISIBLE_IN_PROGRESS;
        boolean started = false;
        // forceMoving skips the INVISIBLE check, but moveLegacyToolbar still refuses to start
        // while another move is running.
        if (forceMoving || getLegacyToolbarVisibilityState().isInvisible()) {
            View toolbarView = ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView);
            // The target translation equals the view's layout top; for a header at the top of its
            // parent that is 0, its laid-out place.
            started = moveLegacyToolbar(showState, toolbarView.getTop(), toolbarView, containerView, scrollContainerView, getResources().getInteger(android.R.integer.config_mediumAnimTime), new LinearInterpolator(), false);
        }
        return started;
    }

    public synchronized boolean hideLegacyToolbar(View containerView, View scrollContainerView, boolean forceMoving) {

        final ToolbarVisibilityState hideState = ToolbarVisibilityState.INVISIBLE_IN_PROGRESS;
        boolean started = false;
        if (forceMoving || getLegacyToolbarVisibilityState().isVisible()) {
            View toolbarView = ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView);
            // Hides by translating up past the toolbar's bottom plus the container's top; for
            // example, a bottom of 56 and a container top of 24 give -80, which moves both fully
            // off the top.
            started = moveLegacyToolbar(hideState, -toolbarView.getBottom() - (containerView == null ? 0 : containerView.getTop()), toolbarView, containerView, scrollContainerView, getResources().getInteger(android.R.integer.config_mediumAnimTime), new LinearInterpolator(), false);
        }
        return started;
    }

    /**
     * Two settled states plus one in-progress state per direction. moveLegacyToolbar publishes the
     * in-progress value when an animation starts and its finishState when it ends.
     */
    public enum ToolbarVisibilityState {
        VISIBLE, INVISIBLE, VISIBLE_IN_PROGRESS, INVISIBLE_IN_PROGRESS;

        public boolean isVisible() { return this == VISIBLE; }
        public boolean isInvisible() { return this == INVISIBLE; }
        public boolean isAnimating() { return this == VISIBLE_IN_PROGRESS || this == INVISIBLE_IN_PROGRESS; }

        /**
         * Each in-progress state settles on its own target, and a settled state maps to itself.
         */
        public ToolbarVisibilityState finishState() {
            ToolbarVisibilityState finishState;
            switch (this) {
                case VISIBLE:
                case VISIBLE_IN_PROGRESS:
                    finishState = VISIBLE;
                    break;

                case INVISIBLE:
                case INVISIBLE_IN_PROGRESS:
                    finishState = INVISIBLE;
                    break;

                default:
                    finishState = null;
                    break;

            }
            return finishState;
        }
    }
    //endregion

    //region Tab Layout
    public void clearTabLayout() {
        // Same as setupTabLayout with no pager and no listener, which hides and empties the tab
        // bar.
        setupTabLayout(null, null);
    }

    public void setupTabLayout(ViewPager viewPager, TabLayout.OnTabSelectedListener listener) {
        if (mTabsLayout != null) {
            // A count of -1 stands for no pager or no adapter. Both that case and a one-page
            // adapter are below 2 and hide the bar; for example, 3 pages show it.
            int tabCount = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : -1;

            if (tabCount < 2) {
                mTabsLayout.setVisibility(View.GONE);
                // Removes the old tabs and the listener, so a hidden bar keeps nothing from a
                // previous pager.
                mTabsLayout.removeAllTabs();
                mTabsLayout.setOnTabSelectedListener(null);
                mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                mTabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                // With two or more pages the bar is shown, filled from the pager, given the
                // caller's listener, and ends in scrollable mode with fill gravity.
                mTabsLayout.setVisibility(View.VISIBLE);
                mTabsLayout.setupWithViewPager(viewPager);
                mTabsLayout.setOnTabSelectedListener(listener);

                if (tabCount <= -1) {
                    mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    mTabsLayout.setTabMode(TabLayout.MODE_FIXED);
                } else {
                    mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    mTabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }

        }
    }
    //endregion

    public void navigateUpToParent() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        try {
            final boolean defaultFinishActivity = false;
            // When EXTRA_OPEN_PARENT_ACTIVITY is true, the parent becomes the root of a new,
            // cleared task and this activity finishes, so nothing stays behind it.
            final boolean finishActivity = this.getIntent().getBooleanExtra(EXTRA_OPEN_PARENT_ACTIVITY, defaultFinishActivity);
            if (finishActivity) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(upIntent);
                finish();
            } else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        } catch (Exception e) {
            // Any failure here, including a null up intent, falls back to ordinary back handling.
            e.printStackTrace();
            onBackPressed();
        }
    }

    public void logout(boolean confirm) {
        if (confirm) {
            // With confirm set, logout waits for the yes/no dialog. Only the positive button logs
            // out, and cancelling just dismisses the dialog.
            DialogUtils.with(this).getYesOrNoAlertDialog(
                    R.string.profile_logout_confirmation_title,
                    this.getString(R.string.profile_logout_confirmation_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonKey) {
                            dialog.dismiss();
                            if (buttonKey == DialogInterface.BUTTON_POSITIVE) {
                                UserManager.initAndGetInstance(BaseActivity.this).doLogout();
                                // Applies the slide-in-left and slide-out-right animations to the
                                // next activity transition.
                                BaseActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
            ).show();
        } else {
            UserManager.initAndGetInstance(this).doLogout();
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public void bringViewToFront(View v) {
        try {
            v.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendViewToBack(View v) {
        try {
            // Removing the view and re-adding it at index 0 makes it its parent's first child, so
            // it draws beneath its siblings. Failures, such as a view without a parent, are
            // printed.
            final ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);
            parent.addView(v, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notificationReceived(CardNotification cardNotification) {
        // Both notification handlers only invalidate the options menu, which reruns
        // onPrepareOptionsMenu; the notification object itself is not read.
        supportInvalidateOptionsMenu();
    }

    public void notificationReceived(MatchCardHelper cardNotification) {
        this.supportInvalidateOptionsMenu();
    }

    public void clearAppCache(boolean clearSettings) {
        getSmartCanvasApplication().clearAppCache(clearSettings);
    }

    public void clearAppData() {
        getSmartCanvasApplication().clearAppData();
    }

    public void restartApplication() {
        getSmartCanvasApplication().restartApplication(this);
    }

    protected synchronized boolean moveLegacyToolbar(final ToolbarVisibilityState newState, final float toTranslationY, final View toolbar, final View containerView, final View scrollContainerView, int duration, TimeInterpolator interpolator, final boolean followContainerView) {
        boolean started;

        // A move starts only when no other move is running and the requested state is an
        // in-progress one. Otherwise nothing animates and false is returned.
        if (!getLegacyToolbarVisibilityState().isAnimating() && newState.isAnimating()) {
            // Starts from the container's current translation when one is given, else from the
            // toolbar's, so each new move begins where the views currently are.
            final float fromTranslationY = containerView != null ? containerView.getTranslationY() : toolbar.getTranslationY();
            final ValueAnimator animator = ValueAnimator.ofFloat(fromTranslationY, toTranslationY);
            // Non-positive durations fall back to the platform's medium animation time, and a null
            // interpolator falls back to linear.
            animator.setDuration(duration > 0 ? (long) duration : getResources().getInteger(android.R.integer.config_mediumAnimTime));
            animator.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Per-animation flags that record whether the toolbar has begun following the
                // container during this run.
                boolean toolbarStartMoving = false;
                boolean toolbarStopMoving = false;

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        float newTranslationY = (float) valueAnimator.getAnimatedValue();
                        if (containerView != null) {
                            if (!followContainerView) {
                                // Here the container leads and the toolbar follows only after the
                                // container has moved up past its own top, offset by that top.
                                // With a container top of 56, at -20 only the container moves; at
                                // -70 the toolbar sits at -14.
                                containerView.setTranslationY(newTranslationY);

                                if (newTranslationY <= -containerView.getTop()) {
                                    toolbar.setTranslationY(containerView.getTop() + newTranslationY);
                                    toolbarStartMoving = true;
                                    toolbarStopMoving = false;
                                } else {
                                    toolbarStartMoving = toolbarStartMoving;
                                    toolbarStopMoving = toolbarStartMoving;
                                }

                                // Once the toolbar has started moving and a later frame lands back
                                // above the threshold, the toolbar jumps straight to the target
                                // translation.
                                if (toolbarStopMoving)
                                    toolbar.setTranslationY(toTranslationY);
                            } else {
                                // With followContainerView set, both views move by the same amount
                                // on every frame.
                                containerView.setTranslationY(newTranslationY);
                                toolbar.setTranslationY(newTranslationY);
                            }
                        } else {
                            toolbar.setTranslationY(newTranslationY);
                        }

                        if (scrollContainerView != null) {
                            // The scroll container moves by the same offset, and its height grows
                            // by the distance moved up so it still reaches the bottom of the
                            // content frame. At -80 with a 1000 px root and a 100 px top margin,
                            // the height becomes 980.
                            scrollContainerView.setTranslationY(newTranslationY);
                            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollContainerView.getLayoutParams();
                            lp.height = (int) (-newTranslationY) + getRootView().getHeight() - lp.topMargin;
                            scrollContainerView.requestLayout();
                        }
                    } catch (Exception e) {
                        // An error in a single frame is printed and the animation keeps running.
                        e.printStackTrace();
                    }
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Puts both views at the start offset and publishes the in-progress state,
                    // which blocks new moves until the animation ends.
                    toolbar.bringToFront();
                    toolbar.setTranslationY(fromTranslationY);
                    if (containerView != null) {
                        containerView.setTranslationY(fromTranslationY);
                    }
                    setLegacyToolbarVisibilityState(newState);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbar.bringToFront();
                    // Sets both views exactly on the target, then settles the state; for example,
                    // INVISIBLE_IN_PROGRESS becomes INVISIBLE.
                    toolbar.setTranslationY(toTranslationY);
                    if (containerView != null) {
                        containerView.setTranslationY(toTranslationY);
                    }
                    setLegacyToolbarVisibilityState(newState.finishState());
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    toolbar.bringToFront();
                    // On cancel both views return to the start offset.
                    toolbar.setTranslationY(fromTranslationY);
                    if (containerView != null) {
                        containerView.setTranslationY(fromTranslationY);
                    }
                    setLegacyToolbarVisibilityState(getLegacyToolbarVisibilityState());
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    toolbar.bringToFront();
                    setLegacyToolbarVisibilityState(newState);
                }
            });

            animator.start();
            // True means the animator was started; the visibility state itself changes in the
            // listener callbacks.
            started = true;
        } else {
            started = false;
        }

        return started;
    }

    //region Event Bus Methods
    public static class GeneralEventBusListener {

        /**
         * The activity that every received EventAction runs against. The listener, not the
         * activity, is what gets registered with the default EventBus.
         */
        private final BaseActivity mActivity;

        public GeneralEventBusListener(BaseActivity activity) {
            mActivity = activity;
        }

        public void startListen() {
            EventBus.getDefault().register(this);
        }

        public void stopListen() {
            EventBus.getDefault().unregister(this);
        }

        public void onEventMainThread(EventAction eventAction) {
            // EventBus calls this method by its name convention on the main thread, so every
            // action runs on the UI thread for each registered listener.
            eventAction.execute(mActivity);
        }
    }

    /**
     * A serializable command: a code picks the action and a Bundle carries its arguments. The
     * constructors are private, so instances come only from the static factories below.
     */
    public static class EventAction implements Serializable {

        private static final long serialVersionUID = 3136755662654913579L;

        private static final short LOG_MESSAGE = 1;
        private static final short REFRESH_SCREEN = 2;
        private static final short KILL_APP_ACTION = 3;
        private static final short CLEAR_DATA_ACTION = 4;
        private static final short CLEAR_CACHE_ACTION = 5;
        private static final short RESTART_APPLICATION_ACTION = 6;
        private static final short CARD_NOTIFICATION_RECEIVED_ACTION = 7;
        private static final short MATCH_NOTIFICATION_RECEIVED_ACTION = 8;

        private static final String LOG_MESSAGE_KEY = "message";
        private static final String CARD_NOTIFICATION_KEY = "card_notification";
        private static final String MATCH_NOTIFICATION_KEY = "match_notification";

        /**
         * Compared in execute against the constants above; a code with no matching case does
         * nothing.
         */
        private final int mActionCode;
        private final Bundle mBundle;

        private EventAction(int actionCode) {
            this.mActionCode = actionCode;
            // Actions without arguments get an empty Bundle, and every factory that takes
            // arguments builds a new one, so mBundle is never null.
            this.mBundle = new Bundle();
        }

        private EventAction(int actionCode, Bundle bundle) {
            this.mActionCode = actionCode;
            this.mBundle = bundle;
        }

        public static EventAction logMessageAction(String message) {
            Bundle bundle = new Bundle();
            bundle.putString(LOG_MESSAGE_KEY, message);
            return new EventAction(LOG_MESSAGE, bundle);
        }

        public static EventAction refreshScreen() {
            return new EventAction(REFRESH_SCREEN);
        }

        public static EventAction killAppAction() {
            return new EventAction(KILL_APP_ACTION);
        }

        public static EventAction clearCacheAction() {
            return new EventAction(CLEAR_CACHE_ACTION);
        }

        public static EventAction clearDataAction() {
            return new EventAction(CLEAR_DATA_ACTION);
        }

        public static EventAction restartApplicationAction() {
            return new EventAction(RESTART_APPLICATION_ACTION);
        }

        public static EventAction notificationReceivedAction(CardNotification cardNotification) {
            Bundle bundle = new Bundle();
            // The notification is stored as a Serializable under its own key and cast back in
            // execute.
            bundle.putSerializable(CARD_NOTIFICATION_KEY, cardNotification);
            return new EventAction(CARD_NOTIFICATION_RECEIVED_ACTION, bundle);
        }

        public static EventAction notificationReceivedAction(MatchCardHelper cardMatchNotification) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable(MATCH_NOTIFICATION_KEY, cardMatchNotification);
            return new EventAction(MATCH_NOTIFICATION_RECEIVED_ACTION, bundle);
        }

        public void execute(BaseActivity activity) {
            // Runs once per registered listener, so a single post reaches every BaseActivity still
            // registered; for example, killAppAction finishes each of them in turn.
            switch (mActionCode) {
                case LOG_MESSAGE:
                    Log.d(GeneralEventBusListener.class.getSimpleName(), activity.getClass().getSimpleName() + " -> " + mBundle.getString(LOG_MESSAGE_KEY));
                    break;

                case REFRESH_SCREEN:
                    activity.refresh();
                    break;

                case KILL_APP_ACTION:
                    activity.finish();
                    break;

                case CLEAR_DATA_ACTION:
                    activity.clearAppData();
                    break;

                case CLEAR_CACHE_ACTION:
                    // The cache action always passes true, so settings are cleared along with the
                    // cache.
                    activity.clearAppCache(true);
                    break;

                case RESTART_APPLICATION_ACTION:
                    activity.restartApplication();
                    break;

                case CARD_NOTIFICATION_RECEIVED_ACTION:
                    activity.notificationReceived((CardNotification) mBundle.getSerializable(CARD_NOTIFICATION_KEY));
                    break;

                case MATCH_NOTIFICATION_RECEIVED_ACTION:
                    activity.notificationReceived((MatchCardHelper) mBundle.getSerializable(MATCH_NOTIFICATION_KEY));
                    break;
            }
        }
    }
    //endregion

    protected void setupScreenOrientation() {
        // Smartphones are locked to portrait; other devices follow the sensor in all four
        // orientations.
        if (WindowUtils.getInstance(this).isSmartphone()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Throws a ThemeNotLoadedException when no theme is loaded yet.
     */
    protected void ensureThemeAreReady() {
        Log.d(getClass().getSimpleName(), String.format("%s- ensureThemeAreReady", getClass().getSimpleName()));
        // The theme comes from ThemeManager through getCurrentTheme; a null theme means it is not
        // loaded.
        final boolean themeIsNotReady = getCurrentTheme() == null;

        if (themeIsNotReady) {
            Log.d(getClass().getSimpleName(), "ensureThemeAreReady - Theme Is Not Ready");
            throw new ThemeNotLoadedException(themeIsNotReady);
        }
    }

    /**
     * This runs on every onCreate, so each activity installs a new process-wide handler in place of
     * the last one. Exceptions other than the theme one go to Android's handler, kept by the first.
     */
    private void setupDefaultUncaughtExceptionHandler() {
        if (!sAndroidDefaultUncaughtExceptionHandlerKept) {
            sAndroidDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            sAndroidDefaultUncaughtExceptionHandlerKept = true;
        }

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Tests the cause rather than the throwable itself, so the theme exception is
                // matched only when it arrives wrapped in another exception.
                if (throwable.getCause() instanceof ThemeNotLoadedException) {
                    Log.e(getClass().getSimpleName(), "Handling ThemeNotLoadedException.", throwable.getCause());
                    final PackageManager pm = getPackageManager();
                    final String mPackageName = getApplicationContext().getPackageName();
                    // Relaunches the app's launch activity in a new task, then kills this process
                    // and exits, so the relaunch runs in a fresh process.
                    final Intent intent = pm.getLaunchIntentForPackage(mPackageName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(-1);
                } else {
                    Log.e(getClass().getSimpleName(),"Falling back to Android\'s default UncaughtExceptionHandler", throwable);
                    sAndroidDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public void removeFocusAndHideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // Hides the keyboard only when the input method is accepting text and the focused view is
        // attached to a window, then clears focus from that view.
        if (inputManager != null && inputManager.isAcceptingText() && focusedView != null && focusedView.getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            focusedView.clearFocus();
        }
    }
}
