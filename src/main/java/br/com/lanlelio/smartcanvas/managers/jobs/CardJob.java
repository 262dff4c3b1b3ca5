/*
 * Sends a created or edited post card to the server as a queued job and copies the server's reply
 * back into the card. Unlike the other card jobs, it changes nothing locally at creation; it only
 * posts CREATED, and PERSISTED once queued. When the job runs, CardAction.execute sends the
 * request and updateCard parses a successful JSON reply into the PostCardHelper. That result
 * decides between posting SUCCESS and passing a network exception to throwExceptionAndRetry.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager.JobStatusIndicator;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;

import com.squareup.okhttp.Response;

public class CardJob extends BaseJob {


    public static enum CardAction {
        CREATE, EDIT;


        /**
         * Chooses the create or edit call built from the helper and runs it synchronously. The
         * Response is returned open, for the caller to inspect and close.
         */
        public Response execute(PostCardHelper cardHelper) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case CREATE:
                    call = HttpHelper.getCreatePostCardCall(cardHelper);
                    break;
                case EDIT:
                    call = HttpHelper.getEditPostCardCall(cardHelper);
                    break;
            }

            Response response = call.execute();

            return response;
        }

        /**
         * Returns true only for a non-null, successful response, after its JSON body has been fed
         * to cardHelper.updateCard; CREATE and EDIT share the same handling. A failed or null
         * response leaves the card untouched and returns false.
         */
        public boolean updateCard(PostCardHelper cardHelper, Response response) throws Exception {
            boolean success = false;
            if (response != null && response.isSuccessful()) {
                switch (this) {
                    case CREATE:
                    case EDIT:
                        cardHelper.updateCard(HttpHelper.getJsonObject(response));
                        break;
                }
                success = true;
            }

            return success;
        }
    }

    private final PostCardHelper mPostCard;
    private final CardAction mPostCardAction;

    public CardJob(PostCardHelper postCard, CardAction postCardAction) {
        super(6, String.valueOf(postCard.getCardId()), CardJob.class.getSimpleName());

        mPostCard = postCard;
        mPostCardAction = postCardAction;
    }

    @Override
    public void onJobCreated() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Post Card Action -> %d", mPostCard.getCardId()));

        postSuccessResponse(JobsManager.CardJobIndicator.class, JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Post Card Action -> %d", mPostCard.getCardId()));

        postSuccessResponse(JobsManager.CardJobIndicator.class, JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void onJobRunning() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Post Card Action -> %d", mPostCard.getCardId()));

        Response response = mPostCardAction.execute(mPostCard);

        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Post Card Action -> %d (%d)", mPostCard.getCardId(), response.code()));

        try {
            // Success here needs both a 2xx status and a completed JSON update. An exception
            // thrown while parsing propagates out of onJobRunning after the finally block has
            // closed the response.
            if (mPostCardAction.updateCard(mPostCard, response)) {
                postSuccessResponse(JobsManager.CardJobIndicator.class, JobStatusIndicator.JobStatus.SUCCESS);
            } else {
                throwExceptionAndRetry(JobsManager.CardJobIndicator.class, getNetworkException(response.message(), response.code()));
            }
        } finally {
            HttpHelper.closeResponse(response);
        }
    }

    @Override
    public void onJobCanceled() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Post Card Action -> %d", mPostCard.getCardId()), mLastError);

        postErrorResponse(JobsManager.CardJobIndicator.class, mLastError);
    }

    public PostCardHelper getPostCard() {
        return mPostCard;
    }

    public Card getCard() {
        return mPostCard.getCard();
    }

    public CardAction getCardAction() {
        return mPostCardAction;
    }
}
