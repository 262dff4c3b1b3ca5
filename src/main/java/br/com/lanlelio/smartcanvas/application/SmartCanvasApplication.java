/*
 * Serves as the process-wide Application: onCreate sets up crash reporting, lifecycle tracking,
 * utility singletons, analytics trackers, a thread pool, a job queue, cookies and the Glide image
 * loader, in that order. As its own ActivityLifecycleCallbacks it keeps a static count of live
 * activities, which starts and stops GoogleLoginHelper, and a static reference to the resumed
 * BaseActivity. It also acts as the ThreadFactory for its own cached thread pool. Callers reach it
 * statically to get the job manager, ref watcher or thread pool, to clear caches or stored data,
 * and to restart at the login screen.
 */
package br.com.lanlelio.smartcanvas.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MapsIndoorsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.tracker.providers.GoogleAnalytics;
import br.com.lanlelio.smartcanvas.tracker.providers.Mixpanel;
import br.com.lanlelio.smartcanvas.utils.ClipboardUtils;
import br.com.lanlelio.smartcanvas.utils.DeviceUtils;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SmartCanvasApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ThreadFactory {

    private static final String LOG_TAG = SmartCanvasApplication.class.getSimpleName();
    /**
     * Set in the constructor, so getApplication returns this instance even before onCreate has
     * run.
     */
    private static SmartCanvasApplication sApplication;
    /**
     * Net count of created minus destroyed activities; only onActivityAvailabilityChanged changes
     * it.
     */
    private static int sActivitiesAvailable;
    /**
     * The BaseActivity last resumed and not yet paused; it is null between a pause and the next
     * resume.
     */
    private static BaseActivity sCurrentActivity;

    private ExecutorService mThreadPool;
    private JobManager mJobManager;
    private RefWatcher mRefWatcher;

    public SmartCanvasApplication() {
        SmartCanvasApplication.sApplication = this;
        sActivitiesAvailable = 0;
    }

    /* PUBLIC METHODS */

    public static JobManager getJobManager(Context context) {
        // The cast requires that the context's application context is this class; the job manager
        // stays null until configureJobManager has run in onCreate.
        return ((SmartCanvasApplication)context.getApplicationContext()).mJobManager;
    }

    public static RefWatcher getRefWatcher(Context context) {
        return ((SmartCanvasApplication)context.getApplicationContext()).mRefWatcher;
    }

    public static SmartCanvasApplication getApplication() {
        return sApplication;
    }

    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    /* OVERRIDE METHODS */

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "onCreate: " + String.format("ANDROID_VERSION: %d (%s)", Build.VERSION.SDK_INT, Build.VERSION.CODENAME));

        //  Fabric
        Fabric.with(this, new Crashlytics());

        // Registered before the managers are set up, so every activity lifecycle event after this
        // point reaches the callbacks below.
        registerActivityLifecycleCallbacks(this);

        // App/Utils/Managers
        AppHelper.initKeys(this);
        // Runs before the trackers, pools and listeners below, since later steps such as
        // registerLocationChangeListener read the utility singletons created here.
        initApplication();

        // External libraries/services
        configureTrackers();
        configureThreadPool();
        configureJobManager();
        configLeakCanary();
        configStetho();
        configCookies();
        configGlide();

        // Services
        requestNewSettings();

        //  Listeners
        registerLocationChangeListener();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(LOG_TAG, "onLowMemory");
    }

    /* PRIVATE METHODS */

    private void initApplication() {
        // Google Login Helper
        GoogleLoginHelper.initAndGetInstance(this);

        // Utils
        DeviceUtils.initInstance(this);
        LanguageUtils.initInstance(this);
        WindowUtils.initInstance(this);
        // Must come before the HttpHelper setup below, which reads this NetworkUtils instance.
        NetworkUtils.initInstance(this);
        ResourceUtils.initInstance(this);
        ClipboardUtils.initInstance(this);

        // Maps Indoors
        MapsIndoorsManager.initInstance();

        // HTTP Helper (OkHttp client + GCS UploadImage)
        HttpHelper.configureOkHttpClient(NetworkUtils.getInstance(this), false);
        // Uses the client that configureOkHttpClient created on the line above, so the two calls
        // must stay in this order.
        GCSUploadImageUtils.initInstance(HttpHelper.getHttpClient());
    }

    private void configureTrackers() {
        // Mixpanel
        String mixPanelToken = getBaseContext().getResources().getString(R.string.mixpanel_token);
        Mixpanel mixpanel = new Mixpanel(getApplicationContext(), mixPanelToken);
        // Each provider is added to the shared Tracker, so both Mixpanel and Google Analytics
        // receive the events it records.
        Tracker.getInstance().addProvider(mixpanel);

        // GoogleAnalytics
        String gaTrackingId = getBaseContext().getResources().getString(R.string.google_analytics_tracking_id);
        GoogleAnalytics googleAnalytics = new GoogleAnalytics(this, gaTrackingId);
        Tracker.getInstance().addProvider(googleAnalytics);
    }

    private void configCookies() {
        CookieManager cookieManager = new CookieManager();
        // Installs a process-wide default cookie handler that accepts every cookie, which Java's
        // URL connection stack then uses for all requests.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    private void configGlide() {
        // Glide is set up only once per process; a later call skips the builder, so the bitmap
        // pool given here applies only on the first setup.
        if (!Glide.isSetup()) {
            Glide.setup(new GlideBuilder(this).setBitmapPool((new LruBitmapPool(32))));
        }
    }

    private void configureThreadPool() {
        // Passing this class as the factory routes every new worker thread through newThread
        // below; the cached pool reuses idle threads and creates more on demand.
        mThreadPool = Executors.newCachedThreadPool(this);
    }

    private void configureJobManager() {
        mJobManager = new JobManager(this, BaseJob.getConfiguration(this));
    }

    private void configLeakCanary() {
        // The disabled watcher ignores every object it is given, so callers of getRefWatcher can
        // use it without a null check.
        mRefWatcher = RefWatcher.DISABLED;
    }

    private void configStetho() {
    }

    private void requestNewSettings() {
    }

    private void registerLocationChangeListener() {
        // On any language change, the listener clears both the caches and the stored settings
        // through clearAppCache(true), so data loaded for the old locale is refetched.
        LanguageUtils.getInstance(this).setLocationChangedListener(new LanguageUtils.LanguageChangedListener() {
            @Override
            public void onLanguageChanged(LanguageUtils.SmartCanvasLocale locale) {
                Log.i(BaseActivity.class.getClass().getSimpleName(), "onLanguageChanged: " + locale.getLocaleStr());

                // Language changed: clear caches and stored settings
                clearAppCache(true);
            }
        });
    }

    /* GETTERS OF LIBRARIES & SERVICES */

    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    public RefWatcher getRefWatcher() {
        return mRefWatcher;
    }

    /* APPLICATION LIFECYCLE */

    public void onActivityAvailabilityChanged(int changeInCount) {
        // The count is updated first and the old value is then recovered as the new count minus
        // changeInCount. For example, the first onActivityCreated takes the count from 0 to 1 and
        // the old value is 0, so start() runs; the last onActivityDestroyed takes it from 1 to 0
        // and the old value is 1, so stop() runs. A zero change leaves the count as it is, and it
        // triggers start() only while the count is 0.
        sActivitiesAvailable = sActivitiesAvailable + changeInCount;

        if (sActivitiesAvailable - changeInCount == 0) {
            Log.i(LOG_TAG, " ### StartingApplication ###");

            // Coming from background
            GoogleLoginHelper.getInstance().start();
        } else if (sActivitiesAvailable == 0) {
            Log.i(LOG_TAG, " ### FinishingApplication ###");

            // Going to background
            GoogleLoginHelper.getInstance().stop();
        }
    }

    /* PUBLIC CLEAR CACHE/STORAGE METHODS */

    public void clearAppCache(boolean clearSettings) {
        Log.i(LOG_TAG, "clearAppCache");

        // HTTP
        HttpHelper.clearCache();
        // Cards Manager
        CardsManager.getInstance().clearCache();
        // Jobs Manager
        JobsManager.getInstance().clearCache();
        // Theme
        ThemeManager.getInstance().clearCache();

        // Caches are always cleared; theme, config, matches storage and shared memory are wiped
        // only when settings are cleared too. The current user is kept in both cases.
        if (clearSettings) {
            // Theme
            ThemeManager.getInstance().clearStorage();
            // Config
            ConfigManager.getInstance().clearStorage();
            // Matches
            MatchesManager.getInstance().clearStorage();
            // Shared memory
            SharedMemoryUtils.clearSharedMemory();
        }
    }

    public void clearAppData() {
        Log.i(LOG_TAG, "clearAppData");

        // From KitKat on, the system call wipes all of the app's data and ends its process; older
        // versions clear each manager by hand, which also removes the current user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            // HTTP
            HttpHelper.clearCache();
            // Cards Manager
            CardsManager.getInstance().clearCache();
            // Jobs Manager
            JobsManager.getInstance().clearCache();
            // Theme
            ThemeManager.getInstance().clearStorage();
            // Config
            ConfigManager.getInstance().clearStorage();
            // Matches
            MatchesManager.getInstance().clearStorage();
            // User
            UserManager.getInstance().removeCurrentUser();
            // Shared memory
            SharedMemoryUtils.clearSharedMemory();

        }
    }

    public void restartApplication(BaseActivity activity) {
        Log.i(LOG_TAG, "restartApplication");

        final Intent loginIntent = new Intent(SmartCanvasApplication.this, LoginActivity.class);

        //  Start a brand new Task and Activity
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK together with CLEAR_TASK discards the existing task, so the login screen
        // becomes the only activity, and the back button cannot return to the old screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(loginIntent);

        // The caller is finished right after the launch so it does not stay alive behind the new
        // task.
        activity.finish();
    }

    /* THREAD FACTORY CALLBACK */

    @Override
    public Thread newThread(Runnable runnable) {
        Log.i(LOG_TAG, "newThread -> NEW THREAD INSTANTIATED!");
        // Threads are created with default settings; the log line shows each time the cached pool
        // has to grow.
        return new Thread(runnable);
    }

    /* ACTIVITY LIFE CYCLE CALLBACK */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only creation and destruction change the count, and the other callbacks pass 0, so the
        // count measures live activities and not visible ones.
        onActivityAvailabilityChanged(1);

        Log.i(LOG_TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityAvailabilityChanged(0);

        Log.i(LOG_TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityAvailabilityChanged(0);

        Log.i(LOG_TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

        // Only BaseActivity instances are tracked, so getCurrentActivity keeps the previous value
        // while any other activity is resumed.
        if (activity instanceof BaseActivity) {
            sCurrentActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(LOG_TAG, "onActivityPaused: " + activity.getClass().getSimpleName());

        onActivityAvailabilityChanged(0);

        // The reference is cleared only when it is the activity being paused, so a late pause of
        // an older activity cannot wipe out the reference to a newer one.
        if (activity instanceof BaseActivity && activity == sCurrentActivity) {
            sCurrentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(LOG_TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(0);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(LOG_TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(0);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(LOG_TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
        // Reaching zero here moves the app into the background branch, which stops
        // GoogleLoginHelper.
        onActivityAvailabilityChanged(-1);
    }
}
