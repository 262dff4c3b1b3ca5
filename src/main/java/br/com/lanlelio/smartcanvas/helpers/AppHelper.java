/*
 * Gives static access to state shared across the app: string keys copied from resources, the
 * application object and the handles it owns, main-thread and background execution, and crash
 * logging. The key fields are plain statics that stay null until initKeys copies them in, and each
 * getter returns whatever that last call stored. The application getters all go through
 * SmartCanvasApplication.getApplication(), but only getBackgroundExecutor checks that result for
 * null; it falls back to AsyncTask's pool so background work still runs.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import br.com.lanlelio.smartcanvas.BuildConfig;
import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.application.SmartCanvasApplication;

import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import java.util.concurrent.Executor;

/**
 * App-wide statics: the application and its handles, the main and background threads, crash
 * logging and the keys read once by {@link #initKeys(Context)}.
 */
public class AppHelper {

    /**
     * Shared by the whole process and written only by initKeys; a second call overwrites them with
     * the resource values of the context it is given.
     */
    private static String sTenantID;
    private static String sTenantKey;
    private static String sURLSensediaAuthority;
    private static String sGCSBucketAuthority;
    private static String sGCSBucketName;
    private static String sGCSBucketImagePath;

    /* ********************************************************************************************
     * Keys
     * ***************************************************************************************** */

    /**
     * Reads the keys from the string resources. Runs first in SmartCanvasApplication.onCreate, so
     * the getters below return null before it.
     */
    public static void initKeys(Context context) {
        sTenantID = context.getString(R.string.tenant_id);
        sTenantKey = context.getString(R.string.tenant_key);
        sURLSensediaAuthority = context.getString(R.string.url_sensedia_authority);
        sGCSBucketAuthority = context.getString(R.string.gcs_bucket_authority);
        sGCSBucketName = context.getString(R.string.gcs_bucket_name);
        sGCSBucketImagePath = context.getString(R.string.gcs_bucket_image_path);
    }

    /**
     * Fixed at build time in BuildConfig rather than copied by initKeys, so it does not depend on
     * initKeys having run.
     */
    public static String getURLAuthority() {
        return BuildConfig.URL_AUTHORITY;
    }

    public static String getURLSensediaAuthority() {
        return sURLSensediaAuthority;
    }

    public static String getTenantID() {
        return sTenantID;
    }

    public static String getTenantKey() {
        return sTenantKey;
    }

    public static String getGCSBucketAuthority() {
        return sGCSBucketAuthority;
    }

    public static String getGCSBucketName() {
        return sGCSBucketName;
    }

    public static String getGCSBucketImagePath() {
        return sGCSBucketImagePath;
    }

    /* ********************************************************************************************
     * Application
     * ***************************************************************************************** */

    public static SmartCanvasApplication getApplication() {
        return SmartCanvasApplication.getApplication();
    }

    /**
     * The application context can be held without tying the caller to an activity; unlike
     * getBackgroundExecutor, this does not check getApplication() for null.
     */
    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    public static Resources getResources() {
        return getApplication().getResources();
    }

    /**
     * The application id (flavour suffix included).
     */
    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    /**
     * The Java package of the app's classes.
     */
    public static String getBasePackageName() {
        return BuildConfig.class.getPackage().getName();
    }

    public static BaseActivity getCurrentActivity() {
        return SmartCanvasApplication.getCurrentActivity();
    }

    public static JobManager getJobManager() {
        return getApplication().getJobManager();
    }

    public static RefWatcher getRefWatcher() {
        return getApplication().getRefWatcher();
    }

    /* ********************************************************************************************
     * Threads
     * ***************************************************************************************** */

    public static Looper getMainLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Builds a new Handler on each call. All of them feed the same main looper queue, so callers
     * need not keep one.
     */
    public static Handler getMainThreadHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Compares loopers. A thread with no looper gets null from myLooper, which never equals the
     * main looper, so it counts as not the main thread.
     */
    public static boolean currentThreadIsMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable finishes before this method returns. From any other
        // thread it runs later, so the caller cannot assume it has run yet.
        if (currentThreadIsMainThread()) {
            runnable.run();
        } else {
            getMainThreadHandler().post(runnable);
        }
    }

    public static void runOnMainThreadWithDelay(Runnable runnable, long delayMillis) {
        // Always posts, even from the main thread, so the runnable runs no sooner than delayMillis
        // later; a delay of 0 still defers it to a later pass of the loop.
        getMainThreadHandler().postDelayed(runnable, delayMillis);
    }

    public static void runInBackgroundThread(Runnable runnable) {
        // Uses the same executor as executeAsyncTask, so plain runnables and async tasks share one
        // pool.
        getBackgroundExecutor().execute(runnable);
    }

    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> asyncTask, P... params) {
        // executeOnExecutor runs the task on the chosen pool instead of AsyncTask's default serial
        // executor. As with any AsyncTask, it must be started on the main thread and only once.
        asyncTask.executeOnExecutor(getBackgroundExecutor(), params);
    }

    /**
     * The application's thread pool; AsyncTask's pool until the application has made it.
     */
    private static Executor getBackgroundExecutor() {
        // If the application is null or has not made its pool yet, the chain ends at
        // AsyncTask.THREAD_POOL_EXECUTOR instead of throwing.
        SmartCanvasApplication application = getApplication();
        Executor executor = application != null ? application.getThreadPool() : null;
        return executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /* ********************************************************************************************
     * Crash Logging
     * ***************************************************************************************** */

    public static void logExceptionInCrashlytics(Throwable throwable) {
        // Records a non-fatal report; the app keeps running.
        Crashlytics.logException(throwable);
    }

    public static void logMessageInCrashlytics(String message) {
        Crashlytics.log(message);
    }

    public static void logMessageInCrashlytics(String message, Throwable throwable) {
        // The message is logged first so it sits in the log ahead of the exception report.
        logMessageInCrashlytics(message);
        logExceptionInCrashlytics(throwable);
    }

    /* ********************************************************************************************
     * Debug Crashes
     * ***************************************************************************************** */

    public static int accessNullReference() {
        // Calling length() on null throws NullPointerException, so the return is never reached.
        String nullReference = null;
        return nullReference.length();
    }

    public static int divideByZero(int value) {
        // Integer division by zero throws ArithmeticException for every value, 0 included, so
        // nothing is returned.
        return value / 0;
    }
}
