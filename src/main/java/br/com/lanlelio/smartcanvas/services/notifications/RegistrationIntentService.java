package br.com.lanlelio.smartcanvas.services.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.lanlelio.smartcanvas.BuildConfig;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.GCMTokenUploaderJob;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers this app instance for push notifications: gets the GCM registration token, keeps it
 * on the current user and queues its upload ({@link GCMTokenUploaderJob}). The outcome goes to the
 * default preferences under {@link ConstantsHelper#SENT_TOKEN_TO_SERVER}, then the local broadcast
 * {@link ConstantsHelper#REGISTRATION_COMPLETE} is sent.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sentToken = false;

        // Runs on the service's worker thread, as getToken may block on the network.
        try {
            String token = InstanceID.getInstance(this).getToken(BuildConfig.TENANT_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);

            sentToken = sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.e(TAG, "Failed To Complete GCM Registration.", e);
        }

        sharedPreferences.edit().putBoolean(ConstantsHelper.SENT_TOKEN_TO_SERVER, sentToken).apply();

        // notify the UI that the registration has completed
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ConstantsHelper.REGISTRATION_COMPLETE));
    }

    /**
     * Keeps the token on the current user and queues its upload. The queued job is persisted and
     * retried, so a queued token counts as sent. A token already uploaded is not queued again.
     * @return false when there is no user to register.
     */
    private boolean sendRegistrationToServer(String token) {
        UserManager userManager = UserManager.initAndGetInstance(this);
        User user = userManager.getCurrentUser();

        if (user == null) {
            return false;
        }

        if (StringUtils.equals(token, user.getGCMToken())
                && ConfigManager.initAndGetInstance(this).gcmTokenWasUploaded()) {
            return true;
        }

        user.setGCMToken(token);
        user.save(userManager);

        AppHelper.getJobManager().addJob(new GCMTokenUploaderJob(user).initJob());
        return true;
    }
}
