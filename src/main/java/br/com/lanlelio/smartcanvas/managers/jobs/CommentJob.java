/*
 * Adds or removes a comment on a card, first in local state and then on the server, as a queued
 * job. At creation the comment gets a random local key and the CommentAction is applied to its
 * card, and CREATED is posted; queuing posts PERSISTED. When the job runs, executeRemote also
 * writes the server's key into the comment on success. The job then posts SUCCESS or passes a
 * network exception to throwExceptionAndRetry, and cancellation posts the last error.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager.JobStatusIndicator;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;

import com.squareup.okhttp.Response;

import org.apache.commons.lang3.RandomStringUtils;

public class CommentJob extends BaseJob {


    public static enum CommentAction {
        CREATE_COMMENT, DELETE_COMMENT;


        /**
         * Edits only the card that owns the comment, which the comment itself supplies through
         * getCard.
         */
        public void executeLocal(Comment comment) {
            Card card = comment.getCard();

            switch (this) {
                case CREATE_COMMENT:
                    card.addComment(comment);
                    break;
                case DELETE_COMMENT:
                    card.removeComment(comment);
                    break;
            }
        }

        /**
         * CREATE sends the comment body. DELETE identifies the comment by the key stored from the
         * server, so a delete depends on an earlier successful create having set that key.
         */
        public Response executeRemote(Comment comment) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case CREATE_COMMENT:
                    call = HttpHelper.getCreateCommentCall(String.valueOf(comment.getCard().getId()), comment.getBody());
                    break;
                case DELETE_COMMENT:
                    call = HttpHelper.getDeleteCommentCall(String.valueOf(comment.getCard().getId()), comment.getKey());
                    break;
            }

            Response response = call.execute();

            // Update created comment with the ID key
            if (response.isSuccessful()) {
                String commentKey;
                switch (this) {
                    case CREATE_COMMENT:
                        // The key is read from the JSON body at data.key; a reply such as
                        // {"data":{"key":"k1"}} stores "k1". After a successful delete, the key is
                        // set to null instead.
                        commentKey = HttpHelper.getJsonObject(response).getJSONObject("data").getString("key");
                        comment.setKey(commentKey);
                        break;
                    case DELETE_COMMENT:
                        comment.setKey(null);
                        break;
                }
            }

            // The response is closed before it is returned. The caller afterwards reads only its
            // status code, message and success flag.
            HttpHelper.closeResponse(response);

            return response;
        }
    }

    private final Comment mComment;
    private final CommentAction mCommentAction;

    public CommentJob(Comment comment, CommentAction commentAction) {
        super(6, comment.getCard().getMnemonic(), CommentJob.class.getSimpleName());

        mComment = comment;
        mCommentAction = commentAction;
    }

    @Override
    public void onJobCreated() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Comment Action -> %s - %s", mCommentAction.toString(), getCommentBody(mComment)));

        // A random 16-character alphanumeric local key is set before executeLocal, so the comment
        // already carries it when the card adds or removes it.
        mComment.setLocalKey(RandomStringUtils.randomAlphanumeric(16));

        mCommentAction.executeLocal(mComment);
        postSuccessResponse(JobsManager.CommentJobIndicator.class, JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Comment Action -> %s - %s", mCommentAction.toString(), getCommentBody(mComment)));

        postSuccessResponse(JobsManager.CommentJobIndicator.class, JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void onJobRunning() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Comment Action -> %s - %s", mCommentAction.toString(), getCommentBody(mComment)));

        Response response = mCommentAction.executeRemote(mComment);

        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Comment Action -> %s - %s (%d)", mCommentAction.toString(), getCommentBody(mComment), response.code()));

        if (response.isSuccessful()) {
            postSuccessResponse(JobsManager.CommentJobIndicator.class, JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            throwExceptionAndRetry(JobsManager.CommentJobIndicator.class, getNetworkException(response.message(), response.code()));
        }
        HttpHelper.closeResponse(response);
    }

    @Override
    public void onJobCanceled() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Comment Action -> %s - %s", mCommentAction.toString(), getCommentBody(mComment)), mLastError);

        postErrorResponse(JobsManager.CommentJobIndicator.class, mLastError);
    }

    public Comment getComment() {
        return mComment;
    }

    public CommentAction getCommentAction() {
        return mCommentAction;
    }

    /**
     * Gives a null-safe label for log lines; a null comment logs as "NULL".
     */
    private String getCommentBody(Comment comment) {
        return (comment != null) ? comment.getBody() : "NULL";
    }

}
