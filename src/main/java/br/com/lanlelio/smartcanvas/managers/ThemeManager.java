package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.themes.collections.Themes;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the application theme data to be applied to interfaces.
 */
public class ThemeManager extends BaseManager {

    /**
     * Manager instance.
     */
    private static ThemeManager sInstance;

    private static final FileUtils.FileName LOCAL_JSON_THEMES = new FileUtils.FileName("settings", "themes", "json");

    private static final String STORAGE_KEY_CURRENT = "theme";
    private static final String STORAGE_KEY_PENDING = "theme_pending";

    private static final int DEFAULT_THEME_INDEX = -1;

    /**
     * Renaming the class changes the storage location, so stored current and pending themes would
     * no longer be found.
     */
    private static final String STORAGE_NAME = ThemeManager.class.getSimpleName();

    /* ********************************************************************************************
     * Lifecycle Management
     * ***************************************************************************************** */

    private ThemeManager(Context context, boolean update) {
        super(context);

        // configures the cache.
        configCache(2, 64);

        // configures the object storage location.
        configSharedPrefsStorage(STORAGE_NAME);

        if (update) {
            applyPendingTheme(false, true);
        }
    }

    /**
     * Initializes and returns the manager data that will be passed to the new instance.
     *
     * @param context The manager context.
     * @return The manager instance that holds the data needed to perform the operations.
     */
    public static ThemeManager initAndGetInstance(Context context, boolean update) {

        // check if instance is not initialized, if it is not, then create a new instance
        if (sInstance == null) {
            // create the manager instance.
            sInstance = new ThemeManager(context, update);
        } else if (update) {
            // Calling with update on an existing instance also applies the pending theme, never
            // forced, and removes it afterwards.
            sInstance.applyPendingTheme(false, true);
        }

        return sInstance;
    }

    public static ThemeManager getInstance() {

        // check if instance is not initialized, if it is not, then create a new instance
        if (sInstance == null) {
            // create the manager instance.
            sInstance = initAndGetInstance(AppHelper.getApplication(), false);
        }

        return sInstance;
    }

    /* ********************************************************************************************
     * Storage / Cache Methods
     * ***************************************************************************************** */

    /**
     * Clears all the saved data, flushing the manager.
     */
    public void clearStorage() {

        // clears the cache.
        clearCache();

        // clears the storage.
        removeAllObjects();
    }

    /* ********************************************************************************************
     * Response Management
     * ***************************************************************************************** */

    /**
     * Class which manages the task execution.
     */
    private class ThemeRequestTask extends AsyncTask<Void, Void, Pair<Theme, Exception>> {

        /**
         * The current theme.
         */
        private final Theme mCurrentTheme;

        /**
         * If the request must update the theme.
         */
        private final boolean mForceUpdate;

        /**
         * The task callback.
         */
        private final ThemeManagerCallback mCallback;

        /**
         * Default constructor.
         *
         * @param callback The task callback.
         * @param currentTheme The current theme.
         * @param forceUpdate If the request must update the theme.
         */
        public ThemeRequestTask(ThemeManagerCallback callback, Theme currentTheme, boolean forceUpdate) {
            mCurrentTheme = currentTheme;
            mForceUpdate = forceUpdate;
            mCallback = callback;
        }

        @Override
        protected Pair<Theme, Exception> doInBackground(Void... voids) {

            Theme theme = null;
            Exception exception = null;

            // The bundled asset is parsed again only when forced, when no theme was given, or when
            // the given theme is not up to date.
            if (!mForceUpdate && mCurrentTheme != null && mCurrentTheme.isUpdated()) {

                theme = mCurrentTheme;
            } else {

                try {
                    // Themes always come from the bundled asset, never from the network.
                    String data = ResourceUtils.getInstance().getStringFromAsset(LOCAL_JSON_THEMES.fullPath());

                    JSONObject json = new JSONObject(data);

                    // parse json object.
                    theme = getThemeFromJson(json);

                } catch (Exception e) {
                    exception = e;
                }
            }

            return new Pair<>(theme, exception);
        }

        @Override
        protected void onPostExecute(Pair<Theme, Exception> response) {
            super.onPostExecute(response);

            Theme theme = response.first;
            Exception exception = response.second;

            if (mCallback != null) {
                if (theme != null) {
                    mCallback.onSuccess(theme);
                } else {
                    mCallback.onError(exception == null ? new Exception("Not found!") : exception);
                }
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when the execution is successful or not.
     */
    public interface ThemeManagerCallback {

        /**
         * Called when a theme has been successfully received.
         *
         * @param theme The received theme.
         */
        void onSuccess(Theme theme);

        /**
         * Called when the operation occurred any error.
         *
         * @param exception The occurred error.
         */
        void onError(Exception exception);
    }

    /**
     * Applies the pending theme as the current theme when it is newer or when forced,
     * optionally discarding the pending theme afterwards.
     */
    public void applyPendingTheme(boolean force, boolean remove) {

        // Any failure, such as a theme without a date, is printed and swallowed. If the save
        // throws, the pending theme stays stored.
        try {

            if (hasObject(STORAGE_KEY_PENDING)) {

                // When no current theme is stored, this falls back to the asset's default theme,
                // so the pending theme is compared against that default.
                Theme currentTheme = getCurrentTheme();
                Theme pendingTheme = getObject(STORAGE_KEY_PENDING, Theme.class, null);

                // The pending theme replaces the current one only when its date is strictly later.
                // For example, current dated day 1 and pending dated day 2 updates, while equal
                // dates do not.
                boolean update = pendingTheme != null && (currentTheme == null || currentTheme.getDate().before(pendingTheme.getDate()));

                if (force || update) {
                    saveObject(STORAGE_KEY_CURRENT, pendingTheme);
                }

                // The pending theme is removed whether or not it was applied, so an older pending
                // theme is discarded.
                if (remove) {
                    removeObject(STORAGE_KEY_PENDING);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indicates if an application theme has been set, or not.
     *
     * @return If an application theme has been set, or not.
     */
    public boolean hasTheme() {

        // This checks only the stored key. getCurrentTheme can still return the asset theme when
        // this is false.
        return hasObject(STORAGE_KEY_CURRENT);
    }

    /**
     * Indicates if the current theme exists and is up to date.
     *
     * @return If the current theme exists and is up to date.
     */
    public boolean currentThemeIsValid() {

        Theme cachedTheme = getCurrentTheme();

        return cachedTheme != null && cachedTheme.isUpdated();
    }

    /**
     * Retrieves the current theme, falling back to the local default theme when none is stored.
     *
     * @return The app theme.
     */
    public Theme getCurrentTheme() {

        Theme theme = null;

        Theme storedTheme = getObject(STORAGE_KEY_CURRENT, Theme.class, null);

        if (storedTheme == null) {

            // This runs doInBackground directly on the calling thread, so the theme asset is read
            // and parsed synchronously. Forcing the update makes it always re-read the asset, and
            // onPostExecute is never called.
            Pair<Theme, Exception> response = new ThemeRequestTask(null, storedTheme, true).doInBackground();

            // Any failure while reading or parsing yields null, not an exception.
            if (response != null && response.second == null) {
                theme = response.first;
            }

        } else {
            theme = storedTheme;
        }

        return theme;
    }

    /**
     * Retrieves the current theme.
     *
     * @param callback The manager response callback.
     */
    public void retrieveTheme(final ThemeManagerCallback callback, boolean forceUpdate, final boolean updateStorage) {

        // getCurrentTheme is evaluated here on the calling thread, before the task starts, and may
        // read the asset synchronously.
        ThemeRequestTask asyncTask = new ThemeRequestTask(new ThemeManagerCallback() {

            @Override
            public void onSuccess(Theme theme) {

                if (updateStorage) {
                    saveObject(STORAGE_KEY_CURRENT, theme);
                }

                if (callback != null) {
                    callback.onSuccess(theme);
                }
            }

            @Override
            public void onError(Exception exception) {

                if (updateStorage) {

                }

                if (callback != null) {
                    callback.onError(exception);
                }
            }
        }, getCurrentTheme(), forceUpdate);

        AppHelper.executeAsyncTask(asyncTask);
    }

    /**
     * Requests a new theme and stores it as the pending theme.
     *
     * @param callback The manager response callback.
     */
    public void requestNewTheme(final ThemeManagerCallback callback, boolean forceUpdate) {

        // The stored pending theme is passed as the current theme, so an up-to-date pending theme
        // is returned without parsing the asset again.
        ThemeRequestTask asyncTask = new ThemeRequestTask(new ThemeManagerCallback() {

            @Override
            public void onSuccess(Theme theme) {

                // A requested theme goes only to the pending slot. applyPendingTheme is what
                // promotes it to current.
                saveObject(STORAGE_KEY_PENDING, theme);

                if (callback != null) {
                    callback.onSuccess(theme);
                }
            }

            @Override
            public void onError(Exception exception) {

                if (callback != null) {
                    callback.onError(exception);
                }
            }
        }, getObject(STORAGE_KEY_PENDING, Theme.class, null), forceUpdate);

        AppHelper.executeAsyncTask(asyncTask);
    }

    /**
     * Parses the themes json data.
     *
     * @param jsonData The json holding the themes data.
     * @return The default theme.
     */
    private Theme getThemeFromJson(JSONObject jsonData) throws JSONException {

        // A missing "data" array throws JSONException, which doInBackground captures. A null
        // default theme ends in the "Not found!" error.
        Themes themes = new Themes(jsonData.getJSONArray("data"));

        Theme theme = themes.getDefaultTheme();

        return theme;
    }
}
