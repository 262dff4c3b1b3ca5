/*
 * Wraps one process-wide GoogleApiClient for Plus sign-in, sign-out and access revocation, and
 * reports connection state to a single GoogleLoginCallback. initAndGetInstance must run first;
 * until then getInstance returns null. The client is built on the application context, while every
 * sign-in, sign-out or revoke call swaps in its own activity and callback, and releaseState clears
 * them. A sign-in with no stored failure just connects. A resolvable failure is stored and, when
 * the user asked to sign in, its resolution is launched under REQUEST_CODE_SIGNIN, after which
 * onActivityResult reconnects. mIntentInProgress stops further failures from replacing the stored
 * result while that resolution runs.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

public class GoogleLoginHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {

	/**
	 * Used both for the resolution launch and the error dialog; the host activity must pass
	 * results with this code to onActivityResult.
	 */
	public static final int REQUEST_CODE_SIGNIN = 0;
	private static GoogleLoginHelper sInstance;
	/**
	 * Only the application context is kept, so the long-lived singleton holds no activity through
	 * this field.
	 */
	private Context mContext;
	private GoogleApiClient mGoogleApiClient;
	private BaseActivity mActivity;
	/**
	 * Never reset to null in this class, so after a first resolvable failure every sign-in goes
	 * through resolveSignInError instead of connect.
	 */
	private ConnectionResult mConnectionResult;
    private GoogleLoginCallback mLoginCallback;
	/**
	 * Set by signInWithGplus; cleared on connect or when the resolution returns a non-OK result.
	 */
	private boolean mSignInClicked = false;
	private boolean mIntentInProgress;

	private GoogleLoginHelper(Context context) {
		mContext = context.getApplicationContext();
		mGoogleApiClient = buildGoogleApiClient();
	}

	/**
	 * After the first call the context argument is ignored and the existing instance is returned.
	 */
	public static GoogleLoginHelper initAndGetInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleLoginHelper(context);
		return sInstance;
	}

	public static GoogleLoginHelper getInstance() {
		return sInstance;
	}

	public void start() {
		mGoogleApiClient.connect();
	}

	/**
	 * Guarded, so calling stop while disconnected or still connecting does nothing.
	 */
	public void stop() {
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	/**
	 * Other request codes are ignored. A non-OK result clears the sign-in request, so a next
	 * resolvable failure reports a disconnect instead of relaunching the resolution.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SIGNIN) {
			if (resultCode != Activity.RESULT_OK) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

	/**
	 * Sign-in into the Google + account
	 */
	public void signInWithGplus(BaseActivity activity, GoogleLoginCallback loginCallback) {
		// Replaces any earlier activity and callback; the previous callback stops receiving
		// events.
		mActivity = activity;
		mLoginCallback = loginCallback;
		mSignInClicked = true;
		if (mConnectionResult == null) {
			mGoogleApiClient.connect();
		} else {
			// While a connection is pending, nothing is done here; its onConnected or
			// onConnectionFailed decides the outcome.
			if (!mGoogleApiClient.isConnecting()) {
				resolveSignInError();
			}
		}
	}

	/**
	 * Sign-out from Google + account
	 */
	public void signOutFromGplus(BaseActivity activity, GoogleLoginCallback loginCallback) {
		mActivity = activity;
		mLoginCallback = loginCallback;
		// The default account is cleared before disconnecting. If a connection is still pending,
		// no callback fires at all.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			if (mLoginCallback != null)
				mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
		} else if (!mGoogleApiClient.isConnecting() && mLoginCallback != null) {
			mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
		}
	}

	/**
	 * Revoking access from Google + account
	 */
	public void revokeGplusAccess(BaseActivity activity, GoogleLoginCallback loginCallback) {
		mActivity = activity;
		mLoginCallback = loginCallback;
		// Does nothing, and notifies nobody, unless already connected.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							if (mLoginCallback != null)
								mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
							mGoogleApiClient.connect();
						}
					});
		}
	}

	/**
	 * After this, connection events still occur but are reported to no one.
	 */
	public void releaseState() {
		mActivity = null;
        mLoginCallback = null;
	}

	/**
	 * GoogleAuthUtil.getToken blocks on the network and throws IllegalStateException on the main
	 * thread, so call it from a background thread. The user's email is the account name.
	 */
	public String getGoogleToken(User user) throws GoogleAuthException, IOException {
		return GoogleAuthUtil.getToken(mContext, user.getEmail(), "oauth2:email");
	}

	private GoogleApiClient buildGoogleApiClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API,
						Plus.PlusOptions.builder().build())
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addScope(new Scope(Scopes.EMAIL))
                .addScope(new Scope(Scopes.PROFILE))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.profile.emails.read"));
		return builder.build();
	}

	/**
	 * When the result has no resolution, nothing happens. A SendIntentException retries the
	 * connection; any other exception is logged and reported as a disconnect.
	 */
	private void resolveSignInError() {
		if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_SIGNIN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "startResolutionForResult failed", e);
				mIntentInProgress = false;
                if (mLoginCallback != null)
                    mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i(getClass().getSimpleName(), "onConnected");
		// The people result goes to onResult, which only releases its buffer.
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(this);
		mSignInClicked = false;

        if (mLoginCallback != null)
            mLoginCallback.onGoogleConnected(mGoogleApiClient);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.w(getClass().getSimpleName(), "onConnectionSuspended: " + i);
		// Reconnects at once and tells the callback the link is down meanwhile.
		mGoogleApiClient.connect();

        if (mLoginCallback != null)
            mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.w(getClass().getSimpleName(), "onConnectionFailed: " + connectionResult.getErrorCode()
				+ " | hasResolution: " + connectionResult.hasResolution());

		// An unresolvable failure is never stored. With an activity and callback present, the
		// error dialog is shown when Play Services reports SUCCESS; otherwise onGoogleError is
		// sent.
		if (!connectionResult.hasResolution()) {
			if (mActivity != null && mLoginCallback != null) {
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity)
						== ConnectionResult.SUCCESS) {
					try {
						GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), mActivity,
								REQUEST_CODE_SIGNIN).show();
                        mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), connectionResult.getErrorMessage(), e);
						mLoginCallback.onGoogleError(connectionResult);
					}
				} else {
					mLoginCallback.onGoogleError(connectionResult);
				}

			}

			return;
		}

		// While a resolution activity is open, later failures are ignored so the stored result is
		// not replaced.
		if (!mIntentInProgress) {
			mConnectionResult = connectionResult;

			if (mSignInClicked) {
				resolveSignInError();
			} else if (mLoginCallback != null) {
                mLoginCallback.onGoogleDisconnected(mGoogleApiClient);
            }
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult loadPeopleResult) {
		// The buffer must be released to free its data, even though the people are not used.
		Log.i(getClass().getSimpleName(), "onResult: " + loadPeopleResult.toString());
		if (loadPeopleResult.getPersonBuffer() != null)
			loadPeopleResult.getPersonBuffer().release();

	}

    /**
     * Defines a generic interface used to abstract the google connection states.
     * <p/>
     * Instances of this callback should be used to get notified about the current state of the
     * connection with the google api.
     *
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(Bundle)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
     * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(ConnectionResult)
     */
    public interface GoogleLoginCallback {

        void onGoogleConnected(GoogleApiClient apiClient);

        /**
         * Sent on sign-out, revoke, suspension, a failed resolution launch and unrequested
         * resolvable failures.
         */
        void onGoogleDisconnected(GoogleApiClient apiClient);

        void onGoogleError(ConnectionResult connectionResult);

    }

}
