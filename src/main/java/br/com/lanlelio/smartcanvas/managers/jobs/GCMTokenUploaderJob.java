/*
 * Uploads the user's GCM token and user data to two endpoints as a queued job. It tracks the
 * outcome in a ConfigManager flag instead of posting job statuses. Queuing and cancellation both
 * set the flag to false, and the flag is set to true only at the end of a run, after both response
 * checks.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.squareup.okhttp.Response;

public class GCMTokenUploaderJob extends BaseJob {

    private final User mUser;

    public GCMTokenUploaderJob(User user) {
        // The token's hashCode, as a string, is passed to BaseJob. A user whose token is null
        // makes this constructor throw a NullPointerException.
        super(3, String.valueOf(user.getGCMToken().hashCode()), GCMTokenUploaderJob.class.getSimpleName());

        mUser = user;
    }

    @Override
    public void onJobCreated() {
        Log.d(getClass().getSimpleName(), "Job Created: Upload GCM Token");
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), "Job Queued: Upload GCM Token");

        ConfigManager.initAndGetInstance(getApplicationContext()).setGCMTokenUploadedStatus(false);
    }

    @Override
    public void onJobRunning() throws Throwable {
        Log.d(getClass().getSimpleName(), "Job Started: Upload GCM Token");

        // The two requests run one after the other. A null response is logged as code -1 and is
        // skipped by the failure checks below.
        Response brainResponse = HttpHelper.getResponse(HttpHelper.getGCMTokenUploaderCall(mUser));
        Response coCastResponse = HttpHelper.getResponse(HttpHelper.getCoCastUpdateUserDataCall(mUser));

        int brainResponseCode = (brainResponse != null) ? brainResponse.code() : -1;
        int coCastResponseCode = (coCastResponse != null) ? coCastResponse.code() : -1;


        Log.d(getClass().getSimpleName(), String.format("Job Finished: Upload GCM Token (%d) | (%d)", brainResponseCode, coCastResponseCode));

        // Both responses are closed before their success is checked. The checks afterwards use
        // only the status code and message.
        HttpHelper.closeResponse(brainResponse);
        HttpHelper.closeResponse(coCastResponse);

        if ((brainResponse != null) && !brainResponse.isSuccessful()) {
            throwExceptionAndRetry(null, getNetworkException(brainResponse.message(), brainResponseCode));
        }
        if ((coCastResponse != null) && !coCastResponse.isSuccessful()) {
            throwExceptionAndRetry(null, getNetworkException(coCastResponse.message(), coCastResponseCode));
        }

        ConfigManager.initAndGetInstance(getApplicationContext()).setGCMTokenUploadedStatus(true);
    }

    @Override
    public void onJobCanceled() {
        // Supplies a placeholder exception so that the log call has a throwable even when the job
        // is canceled without a recorded error.
        if (mLastError == null)
            mLastError = new Exception("Canceled");

        Log.e(getClass().getSimpleName(), "Job Canceled: Upload GCM Token", mLastError);

        ConfigManager.initAndGetInstance(getApplicationContext()).setGCMTokenUploadedStatus(false);
    }

}
