/*
 * Keeps three boolean flags in a named shared-preferences storage with a cache in front of it,
 * through one lazily created instance. Each getter reads its key as a Boolean with false as the
 * default, so a flag that was never saved reads as false. Each setter writes the same key back.
 * clearStorage empties both the cache and the stored values.
 */
package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;

public class ConfigManager extends BaseManager {

    private static final int CONFIG_CACHE_SIZE = 32;
    private static final String STORAGE_NAME = ConfigManager.class.getSimpleName();
    private static final String NEW_CARD_NOTIFICATION_KEY = "new_card_notification";
    private static final String NEW_MATCH_NOTIFICATION_KEY = "new_match_notification";
    private static final String GCM_TOKEN_UPLOADED_KEY = "gcm_token_uploaded";

    private static ConfigManager sInstance;

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static ConfigManager initAndGetInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigManager(context);
        }

        return sInstance;
    }

    /**
     * Falls back to the application context when nothing has initialised the instance yet.
     */
    public static ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = initAndGetInstance(AppHelper.getApplication());
        }

        return sInstance;
    }

    private ConfigManager(Context context) {
        super(context);

        // The cache holds 32 entries, and the second argument evaluates to 1024 × 4 = 4096.
        configCache(CONFIG_CACHE_SIZE, 1024L * 4L);
        configSharedPrefsStorage(STORAGE_NAME);
    }

    public void clearStorage() {
        // Both layers are cleared, so neither can still answer for a removed key.
        clearCache();
        removeAllObjects();
    }

    /**
     * Notifications related
     */
    public Boolean hasNewCardNotification() {
        return getObject(NEW_CARD_NOTIFICATION_KEY, Boolean.class, false);
    }

    public void setNewCardNotification(Boolean newNotification) {
        saveObject(NEW_CARD_NOTIFICATION_KEY, newNotification);
    }

    public Boolean hasNewMatchNotification() {
        return getObject(NEW_MATCH_NOTIFICATION_KEY, Boolean.class, false);
    }

    public void setNewMatchNotification(Boolean newNotification) {
        saveObject(NEW_MATCH_NOTIFICATION_KEY, newNotification);
    }

    public Boolean gcmTokenWasUploaded() {
        return getObject(GCM_TOKEN_UPLOADED_KEY, Boolean.class, false);
    }

    public void setGCMTokenUploadedStatus(Boolean uploaded) {
        saveObject(GCM_TOKEN_UPLOADED_KEY, uploaded);
    }

}
