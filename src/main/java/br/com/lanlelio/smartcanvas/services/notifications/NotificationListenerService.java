/*
 * Receives GCM push messages and turns known bundle keys into user-visible output. Card and match
 * payloads carry JSON that is parsed into CardNotification or MatchCardHelper, shown through
 * NotificationUtils, and then recorded by setting a flag in ConfigManager and posting an event on
 * the default EventBus. Matches are also stored in MatchesManager, so a match already shown is
 * skipped the next time it arrives. The remaining keys show a plain notification, a toast or a log
 * line with the given text.
 */
package br.com.lanlelio.smartcanvas.services.notifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;

import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class NotificationListenerService extends GcmListenerService {

    private static final String TAG = NotificationListenerService.class.getSimpleName();

    /**
     * Push Notification modes.
     */
    private static final String CARD_MODEL = "card";
    private static final String MATCH_MODEL = "match";
    private static final String DEBUG_NOTIFICATION_MESSAGE = "NOTIFICATION";
    private static final String DEBUG_TOAST_MESSAGE = "TOAST";
    private static final String LOG_MESSAGE = "LOG";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageReceived(String from, Bundle payload) {
        Log.i(TAG, String.format("onMessageReceived: %s (%s)", from, payload.toString()));

        try {
            // Keys are checked independently, not as else-if, so a single payload can trigger
            // several of these outputs.
            if (payload.containsKey(CARD_MODEL)) {
                String json = payload.getString(CARD_MODEL);
                CardNotification cardNotification = new CardNotification(new JSONObject(json));

                sendNotification(this, cardNotification);
            }

            if (payload.containsKey(MATCH_MODEL)) {
                String json = payload.getString(MATCH_MODEL);
                MatchCardHelper matchCardNotification = new MatchCardHelper(new JSONObject(json));

                sendNotification(this, matchCardNotification);
            }

            if (payload.containsKey(DEBUG_NOTIFICATION_MESSAGE)) {
                String debugMessage = payload.getString(DEBUG_NOTIFICATION_MESSAGE);
                sendMessageNotification(this, debugMessage);
            }

            if (payload.containsKey(DEBUG_TOAST_MESSAGE)) {
                final String debugMessage = payload.getString(DEBUG_TOAST_MESSAGE);
                showMessageToast(this, debugMessage);
            }

            if (payload.containsKey(LOG_MESSAGE)) {
                String debugMessage = payload.getString(LOG_MESSAGE);
                showMessageLog(this, debugMessage);
            }
        } catch (Exception e) {
            // An exception from any branch, such as malformed JSON, skips the keys checked after
            // it, while outputs already produced remain.
            Log.e(TAG, "Bundle Content Has Probably Null Or Broken Value(s).", e);
        }
    }

    /**
     * Shows a simple message notification on the notification area.
     * @param context Application context.
     * @param message Notification message.
     */
    public static void sendMessageNotification(Context context, String message) {
        NotificationUtils utils = NotificationUtils.getNewInstace(context);
        utils.showMessageNotification(message);
    }

    /**
     * Shows a simple message toast on the UI.
     * @param context Application context.
     * @param message Toast message.
     */
    private static void showMessageToast(final Context context, final String message) {
        // A Toast needs a thread with a Looper, so it is posted to the main thread instead of
        // being shown from the service callback.
        AppHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a simple messgage log on the log stack.
     * @param context Application context.
     * @param message Log message.
     */
    private static void showMessageLog(Context context, String message) {
        Log.d("DEBUG_LOG_MESSAGE", message);
    }

    /**
     * Show notification for a new card.
     */
    public static void sendNotification(Context context,
                                        CardNotification cardNotification) {
        // Only null arguments block a card notification; cards are not deduplicated the way
        // matches are.
        if (mustShowNotification(context, cardNotification)) {
            NotificationUtils notificationUtils = NotificationUtils.getNewInstace(context);
            notificationUtils.showCardNotification(cardNotification);

            // The flag and event are set only after the notification has been shown, so
            // subscribers never hear of a card that was filtered out.
            updateApplicationState(context, cardNotification);
        }
    }

    /**
     * Show notification for a new match.
     */
    public static void sendNotification(Context context,
                                        MatchCardHelper matchCardHelper) {
        if (mustShowNotification(context, matchCardHelper)) {
            NotificationUtils notificationUtils = NotificationUtils.getNewInstace(context);
            notificationUtils.showMatchAttendeeNotification(matchCardHelper);

            updateApplicationState(context, matchCardHelper);
        }
    }

    /**
     * Verifies if the app can show a notification.
     */
    private static boolean mustShowNotification(Context mContext,
                                                CardNotification cardNotification) {
        return mContext != null && cardNotification != null;
    }

    /**
     * Verifies if the app can show a notification for a match not yet presented.
     */
    private static boolean mustShowNotification(Context context,
                                                MatchCardHelper matchCardHelper) {
        // The null checks come first, so MatchesManager is never queried with a null context or
        // match.
        return (context != null && matchCardHelper != null)
                && !MatchesManager.initAndGetInstance(context)
                    .isMatchAlreadyPresented(matchCardHelper);
    }

    /**
     * Updates internal application state.
     */
    private static void updateApplicationState(Context context,
                                               CardNotification cardNotification) {
        ConfigManager configManager = ConfigManager.initAndGetInstance(context);
        configManager.setNewCardNotification(true);

        EventBus.getDefault().post(
                BaseActivity.EventAction.notificationReceivedAction(cardNotification));
    }

    /**
     * Updates internal application state.
     */
    private static void updateApplicationState(Context context,
                                               MatchCardHelper matchCardHelper) {
        ConfigManager configManager = ConfigManager.initAndGetInstance(context);
        configManager.setNewMatchNotification(true);

        MatchesManager manager = MatchesManager.initAndGetInstance(context);
        // Recording the match here is what makes mustShowNotification reject the same match when
        // it arrives again.
        manager.addMatchPresented(matchCardHelper);

        // Lets any subscribers on the default bus react to the new match while the app is running.
        EventBus.getDefault().post(
                BaseActivity.EventAction.notificationReceivedAction(matchCardHelper));
    }
}
