/*
 * Builds the app-specific section of the debug drawer: a vertical container with a styled header,
 * followed by one button per DebugAction constant. onCreateView lays out the header and then calls
 * configActions, which asks each enum constant for its own button. Each button's click handler
 * calls onAction on its constant with the activity held by the module. onAction switches on the
 * constant to run that development shortcut, such as logging out, clearing data, faking a
 * notification or uploading a test image. After the chosen case returns, onAction closes the
 * drawer.
 */
package br.com.lanlelio.smartcanvas.helpers.modules;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.SettingsManagerHelper;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.GCMTokenUploaderJob;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.services.notifications.NotificationListenerService;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.leakcanary.internal.DisplayLeakActivity;
import com.squareup.okhttp.MediaType;

import de.greenrobot.event.EventBus;

import io.jaldenia.debugdrawer.base.DebugModule;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * DebugDrawer Options to help during Development
 */
public class DebugOptionsModule implements DebugModule {
    /**
     * Hosting activity. It is the context for every view built here and is passed to each action
     * button, so each action runs against this same activity.
     */
    private final BaseActivity mActivity;

    public DebugOptionsModule(BaseActivity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Called by the debug drawer to get this module's view. The padding is 12 in COMPLEX_UNIT_DIP
     * units from WindowUtils and applies to all four sides of the container. The header gets an 8
     * dip top margin and a 2 dip bottom margin. The header must be added before configActions
     * runs, because a vertical LinearLayout stacks children in the order they are added.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        int padding = WindowUtils.getInstance().getDimension(TypedValue.COMPLEX_UNIT_DIP, 12);

        LinearLayout container = new LinearLayout(mActivity);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(padding, padding, padding, padding);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView moduleTitle = new TextView(mActivity);
        TextViewCompat.setTextAppearance(moduleTitle, R.style.Widget_DebugDrawer_Base_Header);
        moduleTitle.setBackgroundResource(R.drawable.dd_debug_drawer_header_bg);
        moduleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        moduleTitle.setText("App Debug Options");
        moduleTitle.setTextColor(Color.WHITE);
        moduleTitle.setPadding(0, 0, 0, 2);
        moduleTitle.setAllCaps(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = WindowUtils.getInstance(mActivity).getDimension(TypedValue.COMPLEX_UNIT_DIP, 2);
        params.topMargin = WindowUtils.getInstance(mActivity).getDimension(TypedValue.COMPLEX_UNIT_DIP, 8);

        container.addView(moduleTitle, params);

        configActions(container);

        return container;
    }

    /**
     * The drawer lifecycle hooks below are left empty. The module's only field is the final
     * activity reference, so there is nothing to start, pause or release.
     */
    @Override
    public void onOpened() {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }


    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Buttons follow DebugAction.values(), which returns the constants in declaration order.
     * Reordering the enum constants therefore reorders the buttons in the drawer. Each button
     * takes the full width and wraps its own height.
     */
    private void configActions(ViewGroup container) {
        for (DebugAction actionItem : DebugAction.values()) {
            Button actionButton = actionItem.getActionView(mActivity);
            container.addView(actionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Debug Actions List
     */
    public enum DebugAction {
        /**
         * Each constant's string is only the label shown on its button. Behaviour is chosen by the
         * constant itself in onAction's switch, so adding a constant needs a matching case there.
         */
        Logout("Logout"),
        Kill("Kill App"),
        Close("Close App"),
        Crash("Force Crash"),
        Restart("Restart App"),
        ClearCache("Clear Cache"),
        ClearData("Clear Data"),
        RefreshScreen("Refresh Screen"),
        ReloadSettings("Reload Settings"),
        RevokeGoogleAccess("Revoke Google Access"),
        ReceiveFakeArticleNotification("Receive Fake Article Card Notification"),
        ReceiveFakePhotoNotification("Receive Fake Photo Card Notification"),
        ReceiveFakeVideoNotification("Receive Fake Video Card Notification"),
        ReceiveFakeDriveNotification("Receive Fake Drive Card Notification"),
        ReceiveFakeTextNotification("Receive Fake Text Card Notification"),
        ReceiveFakeMatchNotification("Receive Fake Match Notification"),
        UpdateUserData("Update User Data"),
        UploadGCMToken("Upload GCM Token"),
        OpenLeakCanary("Open LeakCanary"),
        PrintPersonId("Print Person ID"),
        UploadTestImage("Upload Test Image");


        /**
         * Button label, fixed when the constant is created.
         */
        private final String mText;

        DebugAction(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        /**
         * Builds a new Button on every call, so calling onCreateView again gives fresh buttons.
         * The click listener captures the given activity and calls onAction on this constant.
         * DebugAction.this is needed because a bare this inside the anonymous listener would refer
         * to the listener.
         */
        public Button getActionView(final BaseActivity activity) {
            final Button actionItemView = new Button(activity);
            actionItemView.setText(getText());
            actionItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugAction.this.onAction(activity);
                }
            });
            return actionItemView;
        }


        /**
         * Runs this action and then closes the debug drawer.
         *
         * @param activity the activity hosting the debug drawer
         */
        public void onAction(final BaseActivity activity) {
            // The user is read once, before the switch, and shared by every case that needs it.
            // Only PrintPersonId guards against it or its nested values being unusable.
            final User user = activity.getCurrentUser();
            switch (this) {
                case Logout:
                    activity.logout(false);
                    break;
                case Kill:
                    // The kill request is posted as an EventBus event instead of acting on the
                    // activity directly. Whatever subscribes to BaseActivity.EventAction handles
                    // it.
                    EventBus.getDefault().post(BaseActivity.EventAction.killAppAction());
                    break;
                case Crash:
                    //noinspection ResultOfMethodCallIgnored
                    AppHelper.divideByZero(AppHelper.accessNullReference());
                    break;
                case Restart:
                    activity.restartApplication();
                    break;
                case ClearCache:
                    // The cache is cleared first and the restart comes second, so the restarted
                    // app starts without the cleared cache. ClearData below uses the same order.
                    activity.clearAppCache(true);
                    activity.restartApplication();
                    break;
                case ClearData:
                    activity.clearAppData();
                    activity.restartApplication();
                    break;
                case RefreshScreen:
                    activity.refresh();
                    break;
                case ReloadSettings: {
                    // The braces give settingsHelper its own scope inside the switch. The callback
                    // only shows a success or error toast, while the drawer has already closed by
                    // the time it fires.
                    SettingsManagerHelper settingsHelper = new SettingsManagerHelper(activity);
                    settingsHelper.updateSettingsIfPresent(new SettingsManagerHelper.SettingsCallback() {
                        @Override
                        public void onSuccess(Theme theme) {
                            activity.showToast(activity.getString(R.string.settings_success));
                        }

                        @Override
                        public void onError(Exception error) {
                            activity.showToast(activity.getString(R.string.settings_error));
                        }
                    });
                }
                break;
                case RevokeGoogleAccess:
                    // Revoking takes two stages. First UserManager revokes the token for the
                    // current user. Only on success does GoogleLoginHelper revoke Google access,
                    // and only its disconnected callback restarts the app. A cancel or error from
                    // either stage shows a toast or a log line and leaves the app running.
                    activity.getUserManager().revokeAccessToken(user, new UserManager.UserManagerCallback() {

                        @Override
                        public void onSuccess(User user) {
                            activity.showToast("REVOKE: SUCCESS!");

                            GoogleLoginHelper.getInstance().revokeGplusAccess(activity, new GoogleLoginHelper.GoogleLoginCallback() {
                                @Override
                                public void onGoogleConnected(GoogleApiClient googleApiClient) {
                                    Log.w(activity.getClass().getSimpleName(), "onGoogleConnected");
                                }

                                @Override
                                public void onGoogleDisconnected(GoogleApiClient googleApiClient) {
                                    Log.i(activity.getClass().getSimpleName(), "onGoogleDisconnected");
                                    activity.restartApplication();
                                }

                                @Override
                                public void onGoogleError(ConnectionResult connectionResult) {
                                    Log.e(activity.getClass().getSimpleName(), "onGoogleError: " + connectionResult.getErrorCode());
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            activity.showToast("REVOKE: CANCELED!");
                        }

                        @Override
                        public void onError(Exception error) {
                            activity.showToast("REVOKE: ERROR -> " + error.getMessage());
                        }
                    });
                    break;
                case ReceiveFakeArticleNotification:
                    // Reading the asset, parsing the JSON and sending are all moved off the
                    // calling thread. The path is built from folder "contents", name
                    // "notification_article" and extension "json". Any failure, whether a missing
                    // asset, malformed JSON or a send error, is caught and logged, so nothing
                    // reaches the user. The four card cases that follow differ only in the asset
                    // name.
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_article", "json").fullPath());
                                CardNotification notification = new CardNotification(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case ReceiveFakePhotoNotification:
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_photo", "json").fullPath());
                                CardNotification notification = new CardNotification(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case ReceiveFakeVideoNotification:
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_video", "json").fullPath());
                                CardNotification notification = new CardNotification(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case ReceiveFakeDriveNotification:
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_drive", "json").fullPath());
                                CardNotification notification = new CardNotification(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case ReceiveFakeTextNotification:
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_text", "json").fullPath());
                                CardNotification notification = new CardNotification(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case ReceiveFakeMatchNotification:
                    AppHelper.runInBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String notificationStr = ResourceUtils.getInstance().getStringFromAsset(new FileUtils.FileName("contents", "notification_match", "json").fullPath());
                                // Match notifications are parsed as MatchCardHelper instead of
                                // CardNotification but go through the same sendNotification call.
                                MatchCardHelper notification = new MatchCardHelper(new JSONObject(notificationStr));
                                NotificationListenerService.sendNotification(activity, notification);
                                // After sending, this match is passed to
                                // MatchesManager.removeMatchPresented. This runs only if parsing
                                // and sending did not throw.
                                MatchesManager.getInstance().removeMatchPresented(notification);
                            } catch (Exception e) {
                                Log.e(activity.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    });
                    break;
                case UpdateUserData:
                    activity.getUserManager().updateUserData(user, new UserManager.UserManagerCallback() {

                        @Override
                        public void onSuccess(User user) {
                            activity.showToast("CoCast User Updated!");
                        }

                        @Override
                        public void onCancel() {
                            activity.showToast("CoCast User Update Canceled!");
                        }

                        @Override
                        public void onError(Exception error) {
                            activity.showToast("CoCast User Update Error!");
                        }
                    });
                    break;
                case UploadGCMToken:
                    // The token upload is only queued here. The job runs later through the
                    // activity's job queue manager, so no result is reported in this method.
                    GCMTokenUploaderJob gcmTokenUploaderJob = new GCMTokenUploaderJob(user);
                    activity.getJobQueueManager().addJob(gcmTokenUploaderJob);
                    break;
                case OpenLeakCanary:
                    Intent intent = new Intent(activity, DisplayLeakActivity.class);
                    // The extra holds the hosting activity's class name.
                    intent.putExtra("android.support.PARENT_ACTIVITY", activity.getClass().getName());
                    activity.startActivity(intent);
                    // overridePendingTransition applies to the activity start just requested, so
                    // it must come straight after startActivity to fade instead of using the
                    // default transition.
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    break;

                case PrintPersonId:
                    // Catching Exception covers a null user, a null auth user, or a failing
                    // getter. In each case the stack trace is printed and the toast shows a fixed
                    // marker instead of an id.
                    try {
                        String personId = user.getAuthUser().getPersonId();
                        activity.showToast(personId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.showToast("### NULL ###");
                    }
                    break;
                case UploadTestImage: {
                    // Shown before the uploader is configured. If opening the asset fails, the
                    // error is printed and shown to the user.
                    activity.showSnackbar("Uploading...");
                    // The uploader is configured with the current user and a callback that only
                    // logs and shows snackbars. Progress arrives as bytes written, total length
                    // and percent; for example 512 of 2048 bytes would log as 512/2048 with its
                    // percent.
                    GCSUploadImageUtils imageUploader = GCSUploadImageUtils.getAndConfigInstance(user, new GCSUploadImageUtils.ImageUploadCallback() {
                        @Override
                        public void onImageUploadProgress(long bytesWritten, long contentLength, float percent) {
                            Log.i(activity.getClass().getSimpleName(), "PROGRESS: " + bytesWritten + "/" + contentLength + " -> " + percent);
                        }

                        @Override
                        public void onImageUploaded(GCSUploadImageUtils.GCSImage gcsimage) {
                            Log.i(activity.getClass().getSimpleName(), "URL: " + gcsimage.getMediaLink());
                            activity.showSnackbar("Image Uploaded: " + gcsimage.getSelfLink());
                        }

                        @Override
                        public void onImageUploadFailed(Exception error) {
                            Log.e(activity.getClass().getSimpleName(), "ERROR: " + error.getMessage(), error);
                            activity.showSnackbar(error.getMessage());
                        }

                        @Override
                        public void onImageUploadCanceled() {
                            Log.w(activity.getClass().getSimpleName(), "CANCELED");
                            activity.showSnackbar("Canceled");
                        }
                    });

                    try {
                        // The test image comes from the app's bundled assets at images/image.jpg
                        // and is sent with the image/jpeg media type. Only an IOException is
                        // caught here.
                        InputStream inputStream = activity.getAssets().open("images/image.jpg");
                        imageUploader.uploadInputStream(inputStream, MediaType.parse("image/jpeg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.showSnackbar(e.getMessage());
                    }
                }
                break;

                default:
                    // Any constant without its own case, such as Close, reaches this branch and
                    // shows the general not-implemented string.
                    activity.showToast(R.string.general_not_implemented, 0);
            }
            // Runs after every case, including those whose work finishes later on another thread
            // or in a callback. The drawer therefore closes before those results arrive.
            activity.getDebugDrawer().closeDrawer();
        }
    }

}
