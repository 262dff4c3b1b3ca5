/*
 * Records a user's reaction to a card (like, dislike, pin, unpin or delete) and sends it to the
 * server as a queued job. When the job is created, the chosen CardActivityAction changes the local
 * Card immediately and a CREATED status is posted. Queuing posts PERSISTED. Running sends the
 * matching HTTP call, then posts SUCCESS or passes a network exception to throwExceptionAndRetry.
 * Cancellation posts the last error. The Card and the action are fixed at construction and shared
 * by every callback.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager.JobStatusIndicator;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import com.squareup.okhttp.Response;

public class CardActivityJob extends BaseJob {


    public static enum CardActivityAction {
        ADD_LIKE, REMOVE_LIKE, ADD_DISLIKE, REMOVE_DISLIKE, PIN, UNPIN, DELETE;


        /**
         * Changes only local state. Every case except DELETE goes through the card's UserActivity,
         * while DELETE only sets the card's deleted flag.
         */
        public void executeLocal(Card card) {
            UserActivity cardUserActivity = card.getUserActivity();

            switch (this) {
                case ADD_LIKE:
                    cardUserActivity.addLike();
                    // Adding a like clears an existing dislike, and ADD_DISLIKE does the reverse,
                    // so after an ADD_ action at most one of the two is set. The REMOVE_ cases
                    // leave the opposite flag alone.
                    if (cardUserActivity.isDislike())
                        cardUserActivity.removeDislike();
                    break;
                case REMOVE_LIKE:
                    cardUserActivity.removeLike();
                    break;
                case ADD_DISLIKE:
                    cardUserActivity.addDislike();
                    if (cardUserActivity.isLike())
                        cardUserActivity.removeLike();
                    break;
                case REMOVE_DISLIKE:
                    cardUserActivity.removeDislike();
                    break;
                case PIN:
                    cardUserActivity.pin();
                    break;
                case UNPIN:
                    cardUserActivity.unpin();
                    break;
                case DELETE:
                    card.setDeleted(true);
                    break;
            }
        }

        /**
         * Picks the HTTP call for this action, passing the card id as a decimal string (id 42
         * becomes "42"), and runs it synchronously. The returned Response is still open;
         * onJobRunning closes it.
         */
        public Response executeRemote(Card card) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case ADD_LIKE:
                    call = HttpHelper.getAddLikeCardCall(String.valueOf(card.getId()));
                    break;
                case REMOVE_LIKE:
                    call = HttpHelper.getRemoveLikeCardCall(String.valueOf(card.getId()));
                    break;
                case ADD_DISLIKE:
                    call = HttpHelper.getAddDislikeCardCall(String.valueOf(card.getId()));
                    break;
                case REMOVE_DISLIKE:
                    call = HttpHelper.getRemoveDislikeCardCall(String.valueOf(card.getId()));
                    break;
                case PIN:
                    call = HttpHelper.getPinCardCall(String.valueOf(card.getId()));
                    break;
                case UNPIN:
                    call = HttpHelper.getUnpinCardCall(String.valueOf(card.getId()));
                    break;
                case DELETE:
                    call = HttpHelper.getDeleteCardCall(String.valueOf(card.getId()));
                    break;

            }
            Response response = call.execute();
            return response;
        }
    }

    private final Card mCard;
    private final CardActivityAction mCardAction;

    public CardActivityJob(Card card, CardActivityAction cardAction) {
        super(3, card.getMnemonic(), CardActivityJob.class.getSimpleName());

        mCard = card;
        mCardAction = cardAction;
    }

    @Override
    public void onJobCreated() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform User Activity -> %s - %s", mCardAction.toString(), getCardTitle(mCard)));

        // The local change is applied here, before any request is made. onJobCanceled only logs
        // and posts the error; it does not undo this change.
        mCardAction.executeLocal(mCard);
        postSuccessResponse(JobsManager.CardActivityJobIndicator.class, JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform User Activity -> %s - %s", mCardAction.toString(), getCardTitle(mCard)));

        postSuccessResponse(JobsManager.CardActivityJobIndicator.class, JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void onJobRunning() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform User Activity -> %s - %s", mCardAction.toString(), getCardTitle(mCard)));

        // A non-2xx reply does not raise an exception here. It comes back as a Response and is
        // judged by isSuccessful below.
        Response response = mCardAction.executeRemote(mCard);

        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform User Activity -> %s - %s (%d)", mCardAction.toString(), getCardTitle(mCard), response.code()));

        try {
            if (response.isSuccessful()) {
                postSuccessResponse(JobsManager.CardActivityJobIndicator.class, JobStatusIndicator.JobStatus.SUCCESS);
            } else {
                throwExceptionAndRetry(JobsManager.CardActivityJobIndicator.class, getNetworkException(response.message(), response.code()));
            }
        } finally {
            // Closing in the finally block releases the response even when the failure branch
            // above leaves the try block with an exception.
            HttpHelper.closeResponse(response);
        }
    }

    @Override
    public void onJobCanceled() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform User Activity -> %s - %s", mCardAction.toString(), getCardTitle(mCard)), mLastError);

        postErrorResponse(JobsManager.CardActivityJobIndicator.class, mLastError);
    }

    public Card getCard() {
        return mCard;
    }

    public CardActivityAction getCardActivityAction() {
        return mCardAction;
    }

    /**
     * Builds a label for log lines from the title of the card's first Content block (index 0). A
     * null card or a missing block yields the literal "NULL".
     */
    private String getCardTitle(Card card) {
        Content cardContent = (card != null) ? ((Content) card.getBlockContent(BlockContent.BlockContentType.Content, 0)) : null;
        return (cardContent != null) ? cardContent.getTitle() : "NULL";
    }

}
