/*
 * Sends a like or dislike for a match card to a remote service as a queued job. At creation it
 * calls performAction on the MatchCardHelper and records the chosen MatchAction on the result,
 * then posts CREATED; queuing posts PERSISTED. Running sends the action and stores the reply's
 * "match" flag in the helper, then posts SUCCESS or a network exception. Every status routed
 * through postResponse first triggers processAction on the same helper.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager.JobStatusIndicator;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;

import com.squareup.okhttp.Response;

public class MatchesJob extends BaseJob {


    public static enum MatchAction {
        LIKE, DISLIKE;


        /**
         * Only records this action on the helper; no request is made here.
         */
        public void executeLocal(MatchCardHelper cardHelper) {
            cardHelper.setMatchAction(this);
        }

        /**
         * The JSON body is parsed whatever the status code. Because "match" is read with
         * optBoolean, a body without that field sets the flag to false. The response is closed
         * before it is returned, leaving only its code, message and success flag for the caller.
         */
        public Response executeRemote(MatchCardHelper cardHelper) throws Exception {
            HttpHelper.HttpCall call = HttpHelper.getCoCastMatchActionCall(cardHelper.getCard(), this);
            Response response = call.execute();

            cardHelper.setIsMatch(HttpHelper.getJsonObject(response).optBoolean("match"));

            HttpHelper.closeResponse(response);

            return response;
        }
    }

    private final MatchCardHelper mCardHelper;
    private final MatchAction mMatchAction;

    public MatchesJob(MatchCardHelper cardHelper, MatchAction matchAction) {
        super(9, cardHelper.getCardStr(), MatchesJob.class.getSimpleName());

        mCardHelper = cardHelper;
        mMatchAction = matchAction;
    }

    @Override
    public void onJobCreated() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Match Activity -> %s - %s", mMatchAction.toString(), mCardHelper.getCardStr()));

        mMatchAction.executeLocal(mCardHelper.performAction());
        postSuccessResponse(JobsManager.MatchesJobIndicator.class, JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Match Activity -> %s - %s", mMatchAction.toString(), mCardHelper.getCardStr()));

        postSuccessResponse(JobsManager.MatchesJobIndicator.class, JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void onJobRunning() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Match Activity -> %s - %s", mMatchAction.toString(), mCardHelper.getCardStr()));

        Response response = mMatchAction.executeRemote(mCardHelper);

        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Match Activity -> %s - %s (%d)", mMatchAction.toString(), mCardHelper.getCardStr(), response.code()));

        if (response.isSuccessful()) {
            postSuccessResponse(JobsManager.MatchesJobIndicator.class, JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            throwExceptionAndRetry(JobsManager.MatchesJobIndicator.class, getNetworkException(response.message(), response.code()));
        }
        HttpHelper.closeResponse(response);
    }

    @Override
    public void onJobCanceled() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Match Activity -> %s - %s", mMatchAction.toString(), mCardHelper.getCardStr()), mLastError);

        postErrorResponse(JobsManager.MatchesJobIndicator.class, mLastError);
    }

    @Override
    protected void postResponse(JobStatusIndicator jobStatusIndicator) {
        // processAction runs before the status is handed to BaseJob.postResponse, so the helper's
        // state has already been processed when the status is posted.
        mCardHelper.processAction();

        super.postResponse(jobStatusIndicator);
    }

    public MatchCardHelper getCardHelper() {
        return mCardHelper;
    }

    public Long getExecutionTime() {
        return mCardHelper.getExecutionTime();
    }

    public MatchAction getMatchAction() {
        return mMatchAction;
    }
}
