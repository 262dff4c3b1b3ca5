/*
 * Login screen offering Google sign-in and anonymous access. Guarded click listeners act only
 * while mLoginEnabled is true. The Google path checks permissions, connects through the shared
 * GoogleLoginHelper, and on onGoogleConnected exchanges the account for a user token through
 * UserManager. Either successful path opens CardsListActivity, finishes the host activity, and
 * then updates the user's data and sends tracking properties on background threads. While a
 * request is in flight, the processing-state methods swap a button for its spinner and disable
 * both buttons. A "logout" intent extra makes the fragment sign out of Google as soon as its
 * activity is created.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.ClickGuardUtils;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.PermissionUtils;

import butterknife.Bind;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends BaseFragment implements GoogleLoginHelper.GoogleLoginCallback {

    /**
     * Request code for the login permission request; onRequestPermissionsResult routes only this
     * code to checkLoginPermissions.
     */
    private static final int LOGIN_PERMISSION_TAG = 100;

    /**
     * Request code used to start the recovery screen of a UserRecoverableAuthException; an OK
     * result for it restarts googleSignIn.
     */
    public static final int REQUEST_CODE_RECOVER = 1;

    @Bind(R.id.login_buttons_container)
    protected ViewGroup mLoginContainer;

    @Bind(R.id.anonymous_login_container)
    protected ViewGroup mAnonymousLoginContainer;

    @Bind(R.id.google_login_container)
    protected ViewGroup mGoogleLoginContainer;

    @Bind(R.id.button_anonymous_login)
    protected Button mAnonymousLoginButton;

    @Bind(R.id.button_sign_in_google)
    protected Button mGoogleLoginButton;

    @Bind(R.id.settings_loading_block)
    protected ProgressBar mWaitingLogin;

    @Bind(R.id.anonymous_login_loading)
    protected ProgressBar mLoadingAnonymousLogin;

    @Bind(R.id.sign_in_google_loading)
    protected ProgressBar mLoadingGoogleLogin;

    @Bind(R.id.text_terms_of_use)
    protected TextView mTextTermsOfUse;

    @Bind(R.id.smartcanvas_logo)
    protected ImageView mPoweredBySmartCanvas;

    /**
     * The helper is obtained once per view creation from a shared instance and has its state
     * released in onDestroy.
     */
    private GoogleLoginHelper mGoogleLoginHelper;
    /**
     * Starts false, so until setLoginEnabled(true) is called, configButtons shows both login
     * containers INVISIBLE and click handlers ignore taps.
     */
    private boolean mLoginEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createView(R.layout.fragment_login, inflater, container);
        // mBlankStateContainer belongs to the base fragment; here it points at the login actions
        // area of this layout.
        mBlankStateContainer = (ViewGroup) view.findViewById(R.id.login_actions_container);
        mGoogleLoginHelper = GoogleLoginHelper.getInstance();

        // configButtons reads the bound view fields, so it must run only after createView has
        // produced the view.
        configButtons();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


        // Every start hides the anonymous option and shows the Google option, overriding the
        // visibility configButtons chose from mLoginEnabled; onStop hides both.
        mAnonymousLoginContainer.setVisibility(View.GONE);
        mGoogleLoginContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAnonymousLoginContainer.setVisibility(View.GONE);
        mGoogleLoginContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleLoginHelper.releaseState();
    }

    /**
     * Only a successful recovery is handled here. Any other result, including a recovery that was
     * not OK, goes to the helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RECOVER && resultCode == Activity.RESULT_OK) {
            googleSignIn();
        } else {
            mGoogleLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A "logout" extra signs out with the offline message allowed. A non-blank
        // "logout_message" is shown as a snackbar; blank or whitespace-only messages are skipped.
        Intent data = getIntent();
        if (data != null) {
            if (data.getBooleanExtra("logout", false)) {
                callGoogleLoginHelperDisconnect(true);
            }
            if (data.hasExtra("logout_message") &&
                    !StringUtils.isBlank(data.getStringExtra("logout_message"))) {
                showSnackbar(data.getStringExtra("logout_message"));
            }
        }
    }

    @Override
    public void onFragmentShow() {

    }

    @Override
    public void onFragmentHide() {

    }

    /**
     * A refresh reapplies the visibility and enabled state from mLoginEnabled and reinstalls all
     * click listeners; the reload flag is not read.
     */
    @Override
    public void onFragmentRefresh(Boolean reload) {
        configButtons();
    }

    public boolean isLoginEnabled() {
        return mLoginEnabled;
    }

    /**
     * Starts the retry count at -1, so the overload below allows five delayed attempts (counts 0
     * to 4) before giving up.
     */
    public synchronized void setLoginEnabled(boolean result) {
        setLoginEnabled(result, -1);
    }

    /**
     * Example: called on the main thread before the fragment is added, with invokedTimes -1. It
     * reschedules itself every 256 ms with counts 0, 1, 2, 3 and 4, and stops once the count
     * reaches 4 if the fragment is still not added, about 1.28 s in total. Each retry rereads
     * mLoginEnabled, so the most recent value wins. A call from another thread is reposted to the
     * main thread with the same count, and only while that count is below 4.
     */
    public synchronized void setLoginEnabled(final boolean result, final int invokedTimes) {

        // The flag is stored before any view work, so click handlers and later retries see the new
        // value even when the views cannot be updated yet.
        mLoginEnabled = result;

        // Views can only be updated on the main thread once the fragment is added; otherwise retry a few times
        if (AppHelper.currentThreadIsMainThread()) {
            if (isAdded()) {
                Log.i(getClass().getSimpleName(), "LOGIN_ENABLED: " + result + " -> " + invokedTimes);
                mAnonymousLoginButton.setEnabled(mLoginEnabled);
                mGoogleLoginButton.setEnabled(mLoginEnabled);
                // INVISIBLE keeps the buttons' layout space while the waiting spinner takes their
                // place.
                mLoginContainer.setVisibility(mLoginEnabled ? View.VISIBLE : View.INVISIBLE);
                mWaitingLogin.setVisibility(mLoginEnabled ? View.GONE : View.VISIBLE);
            } else {
                Log.i(getClass().getSimpleName(), " ** LOGIN_ENABLED ** : " + result + " -> " + invokedTimes);
                if (invokedTimes < 4) {
                    AppHelper.runOnMainThreadWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            setLoginEnabled(mLoginEnabled, invokedTimes+1);
                        }
                    }, 256L);
                }
            }
        } else {
            Log.i(getClass().getSimpleName(), " ## LOGIN_ENABLED ## : " + result + " -> " + invokedTimes);
            if (invokedTimes < 4) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoginEnabled(mLoginEnabled, invokedTimes);
                    }
                });
            }
        }
    }

    /**
     * Installs all four click listeners and sets the initial state of both login paths. It is
     * called on view creation and on every refresh.
     */
    private void configButtons() {
        mGoogleLoginContainer.setVisibility(mLoginEnabled ? View.VISIBLE : View.INVISIBLE);
        mGoogleLoginButton.setEnabled(mLoginEnabled);
        mGoogleLoginButton.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener() {
            @Override
            public boolean onClicked() {
                // The flag is checked at tap time, not when the listener was installed, so a later
                // setLoginEnabled call takes effect without reinstalling listeners.
                if (mLoginEnabled) {
                    // If the permissions are already granted, sign-in starts at once. A grant
                    // reported later under LOGIN_PERMISSION_TAG reaches googleSignIn through
                    // checkLoginPermissions.
                    PermissionUtils.setupPermissions(getActivity(), getLoginPermissions(), LOGIN_PERMISSION_TAG, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionsAlreadyGranted() {
                            googleSignIn();
                        }

                        // Showing a rationale does not continue the sign-in; the user has to tap
                        // again.
                        @Override
                        public void onPermissionRationale() {

                        }
                    });
                }
                return mLoginEnabled;
            }
        });
        // Turning processing off also enables both buttons, even when mLoginEnabled is false. Taps
        // are then still ignored by the flag check inside the listeners.
        setGoogleLoginProcessingState(false);

        mAnonymousLoginContainer.setVisibility(mLoginEnabled ? View.VISIBLE : View.INVISIBLE);
        mAnonymousLoginButton.setEnabled(mLoginEnabled);
        mAnonymousLoginButton.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener() {
            @Override
            public boolean onClicked() {
                if (mLoginEnabled) {
                    anonymousAccess();
                }
                return mLoginEnabled;
            }
        });
        setAnonymousLoginProcessingState(false);

        mTextTermsOfUse.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener() {
            @Override
            public boolean onClicked() {
                termsOfUse();
                return true;
            }
        });

        mPoweredBySmartCanvas.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener() {
            @Override
            public boolean onClicked() {
                poweredBy();
                return true;
            }
        });
    }

    /**
     * When processing, the Google button is replaced by its spinner and both buttons are disabled,
     * so only one login can be started at a time; false reverses this.
     */
    private void setGoogleLoginProcessingState(boolean processing) {
        Log.i(getClass().getSimpleName(), "GOOGLE_LOGIN_PROCESSING: "+processing);
        mGoogleLoginButton.setVisibility(processing ? View.INVISIBLE : View.VISIBLE);
        mLoadingGoogleLogin.setVisibility(processing ? View.VISIBLE : View.INVISIBLE);
        mGoogleLoginButton.setEnabled(!processing);
        mAnonymousLoginButton.setEnabled(!processing);
    }

    /**
     * Mirror of the Google version for the anonymous button. It also toggles the Google button, so
     * either flow blocks the other.
     */
    private void setAnonymousLoginProcessingState(boolean processing) {
        Log.i(getClass().getSimpleName(), "ANONYMOUS_LOGIN_PROCESSING: "+processing);
        mAnonymousLoginButton.setVisibility(processing ? View.INVISIBLE : View.VISIBLE);
        mLoadingAnonymousLogin.setVisibility(processing ? View.VISIBLE : View.INVISIBLE);
        mAnonymousLoginButton.setEnabled(!processing);
        mGoogleLoginButton.setEnabled(!processing);
    }

    /**
     * With an already-connected client the token request starts directly. Otherwise the helper
     * connects first and the flow resumes in onGoogleConnected.
     */
    private void googleSignIn() {
        if (mGoogleLoginHelper.isConnected()) {
            getGoogleUserToken(mGoogleLoginHelper.getGoogleApiClient());
        } else {
            callGoogleLoginHelperConnect(true);
        }
    }

    private void anonymousAccess() {
        getAnonymousUserToken();
    }

    private void termsOfUse() {
        DialogUtils.with(getBaseActivity())
                .getMessageDialog(R.string.terms_of_use,
                        getString(R.string.terms_of_use_text),
                        null,
                        null)
                .show();
    }

    private void poweredBy() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(getString(R.string.url_powered_by_smartcanvas)));
        getActivity().startActivity(myIntent);
    }

    /**
     * invokeSignIn only decides whether the offline snackbar is shown. When offline, the
     * processing state is reset so the Google button is usable again.
     */
    private void callGoogleLoginHelperConnect(boolean invokeSignIn) {
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            setGoogleLoginProcessingState(true);
            mGoogleLoginHelper.signInWithGplus(getBaseActivity(), this);
        } else {
            setGoogleLoginProcessingState(false);
            if (invokeSignIn) {
                showSnackbar(getString(R.string.general_offline_error));
            }
        }
    }

    /**
     * When online, the processing state stays on until the helper calls onGoogleDisconnected. When
     * offline, it is reset at once and the message is optional.
     */
    private void callGoogleLoginHelperDisconnect(boolean showMessage) {
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            setGoogleLoginProcessingState(true);
            mGoogleLoginHelper.signOutFromGplus(getBaseActivity(), this);
        } else {
            setGoogleLoginProcessingState(false);
            if (showMessage) {
                showSnackbar(getString(R.string.general_offline_error));
            }
        }
    }

    /**
     * Anonymous token request. Offline, nothing changes except a snackbar, since the processing
     * state was never set.
     */
    private void getAnonymousUserToken() {
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            setAnonymousLoginProcessingState(true);
            final UserManager userManager = getUserManager();
            userManager.retrieveUserToken(new UserManager.UserManagerCallback() {
                @Override
                public void onSuccess(User user) {
                    // The callback can arrive after the fragment is detached; views and getString
                    // need an attached fragment, so late results are dropped.
                    if (isAdded()) {
                        setAnonymousLoginProcessingState(false);
                        if (user != null) {
                            startApplication(user);
                        } else {
                            // A null user counts as a failed login: any stored access token is
                            // revoked before the retry message is shown.
                            getUserManager().revokeAccessToken(null);
                            showSnackbar(getString(R.string.general_error_try_again));
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (isAdded()) {
                        setAnonymousLoginProcessingState(false);
                        Log.w(LoginFragment.class.getSimpleName(), "Get User Token Canceled!");
                    }
                }

                @Override
                public void onError(Exception errorMessage) {
                    if (isAdded()) {
                        setAnonymousLoginProcessingState(false);
                        showSnackbar(getString(R.string.general_error_try_again));
                    }
                }

                // Finishing the host removes the login screen from the back stack. The user update
                // and tracking run afterwards on background threads using the returned user.
                private void startApplication(User user) {
                    startActivity(new Intent(mBaseActivity, CardsListActivity.class));

                    mBaseActivity.finish();
                    mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    updateLoggedUser(user);
                    trackLoggedUser(user);
                }
            });
        } else {
            showSnackbar(getString(R.string.general_offline_error));
        }
    }

    private void getGoogleUserToken(final GoogleApiClient googleApiClient) {
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            setGoogleLoginProcessingState(true);
            try {
                // Building the User from the client can throw; the catch below resets the
                // processing state and shows the retry message.
                final User user = new User(googleApiClient);
                final UserManager userManager = getUserManager();
                userManager.retrieveUserToken(user, new UserManager.UserManagerCallback() {
                    @Override
                    public void onSuccess(User user) {
                        if (isAdded()) {
                            setGoogleLoginProcessingState(false);
                            if (user != null) {
                                startApplication(user);
                            } else {
                                // After a null user, the app also signs out of Google and revokes
                                // the token, so the next attempt starts from a new connection.
                                callGoogleLoginHelperDisconnect(false);
                                getUserManager().revokeAccessToken(null);
                                showSnackbar(getString(R.string.general_error_try_again));
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (isAdded()) {
                            setGoogleLoginProcessingState(false);
                            callGoogleLoginHelperDisconnect(false);
                            Log.w(LoginFragment.class.getSimpleName(), "Get User Token Canceled!");
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        error.printStackTrace();
                        // Recovery is started only while the fragment is added and leaves the
                        // processing state on. The flow resumes in onActivityResult with
                        // REQUEST_CODE_RECOVER.
                        if (error instanceof  UserRecoverableAuthException && isAdded()) {
                            Intent intent = ((UserRecoverableAuthException) error).getIntent();
                            startActivityForResult(intent, REQUEST_CODE_RECOVER);
                        } else if (isAdded()) {
                            setGoogleLoginProcessingState(false);
                            callGoogleLoginHelperDisconnect(false);
                            // A domain authorization failure gets its own "unauthorized" message;
                            // all other errors get the generic retry message.
                            if (error instanceof UserManager.UserDomainAuthException) {
                                showSnackbar(getString(R.string.login_user_unauthorized));
                            } else {
                                showSnackbar(getString(R.string.general_error_try_again));
                            }
                        }
                    }

                    private void startApplication(User user) {
                        startActivity(new Intent(mBaseActivity, CardsListActivity.class));

                        mBaseActivity.finish();
                        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        updateLoggedUser(user);
                        trackLoggedUser(user);
                    }
                });
            } catch (Exception e) {
                // Failures thrown while starting the request are reported like callback errors,
                // but without signing out of Google.
                e.printStackTrace();
                setGoogleLoginProcessingState(false);
                showSnackbar(getString(R.string.general_error_try_again));
            }
        } else {
            // Offline here, the disconnect call only resets the processing state and shows
            // nothing; the offline snackbar comes from the next line.
            callGoogleLoginHelperDisconnect(false);
            showSnackbar(getString(R.string.general_offline_error));
        }
    }

    @Override
    public void onGoogleConnected(GoogleApiClient googleApiClient) {
        getGoogleUserToken(googleApiClient);
    }

    @Override
    public void onGoogleDisconnected(GoogleApiClient googleApiClient) {
        setGoogleLoginProcessingState(false);
    }

    @Override
    public void onGoogleError(ConnectionResult connectionResult) {
        DialogUtils.with(getBaseActivity())
                .getAlertDialog(
                        R.string.login_play_services_error_title,
                        R.string.login_close,
                        getString(R.string.login_play_services_error),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setGoogleLoginProcessingState(false);
                                mGoogleLoginHelper.stop();
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only LOGIN_PERMISSION_TAG is handled; results for any other request code are ignored.
        switch (requestCode) {
            case LOGIN_PERMISSION_TAG:
                checkLoginPermissions(grantResults);
                break;
        }
    }

    private void checkLoginPermissions(int[] grantResults) {
        // On a grant, sign-in starts only if login is still enabled, since it may have been
        // disabled while the request was pending.
        if (PermissionUtils.isPermissionTagGranted(LOGIN_PERMISSION_TAG, grantResults)) {
            showToast(R.string.general_permission_granted);
            if (mLoginEnabled) {
                googleSignIn();
            }
        } else {
            showToast(R.string.general_permission_denied);
        }
    }

    /**
     * Requests account access and phone state.
     */
    private String[] getLoginPermissions() {
        return new String[]{ "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE" };
    }

    /**
     * Runs on a background thread after the host activity has already been finished. The outcome
     * is only logged and never affects the UI.
     */
    private void updateLoggedUser(final User user) {
        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final UserManager userManager = getUserManager();
                userManager.updateUserData(user, new UserManager.UserManagerCallback() {
                    @Override
                    public void onSuccess(User result) {
                        Log.i(LoginFragment.class.getSimpleName(), "CoCast User Updated!");
                    }

                    @Override
                    public void onCancel() {
                        Log.w(LoginFragment.class.getSimpleName(), "CoCast User Update Canceled!");
                    }

                    @Override
                    public void onError(Exception errorMessage) {
                        Log.e(LoginFragment.class.getSimpleName(), "CoCast User Update Error!", errorMessage);
                    }
                });
            }
        });
    }

    private void trackLoggedUser(final User user) {
        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> properties = new HashMap<>();
                properties.put("First Name", user.getFirstName());
                properties.put("Last Name", user.getLastName());
                properties.put("Email", user.getEmail());
                properties.put("Gender", user.getGender());
                properties.put("Is Moderator", String.valueOf(user.isModerator()));
                properties.put("Date of Birth", user.getBirthday());

                properties.put("Source", "Teamwork 2016");
                properties.put("Environment", "Production");
                // substringAfter gives "" when the email has no "@" and null when the email is
                // null.
                properties.put("Company Domain", StringUtils.substringAfter(user.getEmail(), "@"));
                properties.put("Company Name", StringUtils.substringAfter(user.getEmail(), "@"));
                properties.put("Position", "");

                final CardsManager cardsManager = CardsManager.getInstance();
                cardsManager.loadCard(user.getMnemonic(), 0, 0, new CardsManager.CardCallback() {

                    @Override
                    public void onCardLoaded(Card card) throws Exception {
                        // Only the first Person block of the card is read; with none, the
                        // email-based values are sent unchanged.
                        Person person = card.getBlock(Person.class, 0);
                        if (person != null) {
                            if (person.getCompany() != null) {
                                properties.put("Company Name", person.getCompany());
                            }
                            properties.put("Position", person.getPersonSkills() != null ? person.getPersonSkills() : "");
                        }
                        Tracker.getInstance().identify(user.getTrackID(), properties);
                    }

                    @Override
                    public void onCancel(HttpHelper.HttpCall httpCall) {

                    }

                    @Override
                    public void onError(HttpHelper.HttpCall httpCall, Exception errorMessage) {
                        // On an error the identify call still goes out, using only the properties
                        // built from the user object.
                        Tracker.getInstance().identify(user.getTrackID(), properties);
                    }
                }, true, null);
            }
        });
    }

}
