/*
 * Queues background jobs for card activities, comments, card posting and match actions, and routes
 * each job's status indicators back to the callback registered for it. Each perform method builds
 * a job, stores the caller's callback in one of four maps under the job's key, queues the job and
 * returns that key. The singleton registers itself on the default EventBus in its constructor. Its
 * four onEventMainThread handlers look up the callback by key, pass CREATED, PERSISTED and ERROR
 * to onJobStatusUpdated and SUCCESS or CANCELED to onJobTerminated, and then drop the map entry.
 * JobsEventBusListener lets other objects receive the same indicators directly from the bus.
 */
package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.managers.jobs.CardJob;
import br.com.lanlelio.smartcanvas.managers.jobs.CommentJob;
import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;

import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public class JobsManager extends BaseManager {

    private static JobsManager sInstance;

    private final JobManager mJobManager;
    /**
     * There is one map per job family, each mapping a job key to the callback given to the
     * matching perform method. Entries are added when a job is queued and removed only when a
     * SUCCESS or CANCELED indicator for that key arrives, so a job that never reaches either
     * status keeps its entry.
     */
    private final HashMap<String, CardsJobsCallback<CardActivityJobIndicator>> mCardActionJobsCallback;
    private final HashMap<String, CardsJobsCallback<CommentJobIndicator>> mCommentActionJobsCallback;
    private final HashMap<String, CardsJobsCallback<CardJobIndicator>> mPostCardActionJobsCallback;
    private final HashMap<String, CardsJobsCallback<MatchesJobIndicator>> mMatchesActionJobsCallback;

    private JobsManager(Context context, JobManager jobManager) {
        super(context);

        mJobManager = jobManager;

        mCardActionJobsCallback = new HashMap<>();
        mCommentActionJobsCallback = new HashMap<>();
        mPostCardActionJobsCallback = new HashMap<>();
        mMatchesActionJobsCallback = new HashMap<>();

        // Registration is what lets the bus deliver indicators to the onEventMainThread methods
        // below. Nothing in this class unregisters it, so the singleton keeps receiving indicators
        // for as long as it lives.
        EventBus.getDefault().register(this);
    }

    /**
     * Only the first call's context and job manager are used. Later calls return the existing
     * instance unchanged.
     */
    public static JobsManager initAndGetInstance(Context context, JobManager jobManager) {
        if (sInstance == null) {
            sInstance = new JobsManager(context, jobManager);
        }

        return sInstance;
    }

    public static JobsManager getInstance() {
        if (sInstance == null) {
            // Falls back to the application's context and job manager when no one has initialised
            // the instance.
            sInstance = initAndGetInstance(AppHelper.getApplication(), AppHelper.getJobManager());
        }

        return sInstance;
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * Handling incoming jobs requests
     */

    public void onEventMainThread(CardActivityJobIndicator jobManagerIndicator) {
        final CardActivityJob jobManager = jobManagerIndicator.getJobManager();
        // Uses the same key that performCardAction stored the callback under. An indicator whose
        // key was never registered finds null and reaches only the cleanup step.
        final CardsJobsCallback<CardActivityJobIndicator> callback = mCardActionJobsCallback.get(jobManager.getJobKey());

        if (callback != null) {
            // Callback exceptions are caught and printed here, so the map cleanup below still
            // runs. A status that was never set makes the switch itself throw, and that is caught
            // and printed too.
            try {
                switch (jobManagerIndicator.getStatus()) {
                    case CREATED:
                    case PERSISTED:
                    // ERROR counts as an update, not a termination. The callback therefore stays
                    // registered and can still receive SUCCESS or CANCELED later.
                    case ERROR:
                        callback.onJobStatusUpdated(jobManagerIndicator);
                        break;
                    case SUCCESS:
                    case CANCELED:
                        callback.onJobTerminated(jobManagerIndicator);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Update the callback HashMap
        if (jobManagerIndicator.isTerminated()) {
            // The entry is removed whether or not a callback was found. isTerminated is true for
            // exactly the two statuses routed to onJobTerminated, so each callback gets at most
            // one termination call.
            mCardActionJobsCallback.remove(jobManager.getJobKey());
        }
    }

    /**
     * Same routing and cleanup as the card activity handler, applied to comment jobs and
     * mCommentActionJobsCallback.
     */
    public void onEventMainThread(CommentJobIndicator jobManagerIndicator) {
        final CommentJob jobManager = jobManagerIndicator.getJobManager();
        final CardsJobsCallback<CommentJobIndicator> callback = mCommentActionJobsCallback.get(jobManager.getJobKey());

        if (callback != null) {
            try {
                switch (jobManagerIndicator.getStatus()) {
                    case CREATED:
                    case PERSISTED:
                    case ERROR:
                        callback.onJobStatusUpdated(jobManagerIndicator);
                        break;
                    case SUCCESS:
                    case CANCELED:
                        callback.onJobTerminated(jobManagerIndicator);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Update the callback HashMap
        if (jobManagerIndicator.isTerminated()) {
            mCommentActionJobsCallback.remove(jobManager.getJobKey());
        }
    }

    /**
     * Same routing and cleanup as the card activity handler, applied to card post and edit jobs
     * and mPostCardActionJobsCallback.
     */
    public void onEventMainThread(CardJobIndicator jobManagerIndicator) {
        final CardJob jobManager = jobManagerIndicator.getJobManager();
        final CardsJobsCallback<CardJobIndicator> callback = mPostCardActionJobsCallback.get(jobManager.getJobKey());

        if (callback != null) {
            try {
                switch (jobManagerIndicator.getStatus()) {
                    case CREATED:
                    case PERSISTED:
                    case ERROR:
                        callback.onJobStatusUpdated(jobManagerIndicator);
                        break;
                    case SUCCESS:
                    case CANCELED:
                        callback.onJobTerminated(jobManagerIndicator);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Update the callback HashMap
        if (jobManagerIndicator.isTerminated()) {
            mPostCardActionJobsCallback.remove(jobManager.getJobKey());
        }
    }

/**
 * Same routing and cleanup as the card activity handler, applied to match jobs and
 * mMatchesActionJobsCallback.
 */
public void onEventMainThread(MatchesJobIndicator jobManagerIndicator) {
        final MatchesJob jobManager = jobManagerIndicator.getJobManager();
final CardsJobsCallback<MatchesJobIndicator> callback = mMatchesActionJobsCallback.get(jobManager.getJobKey());

        if (callback != null) {
        try {
        switch (jobManagerIndicator.getStatus()) {
        case CREATED:
        case PERSISTED:
        case ERROR:
        callback.onJobStatusUpdated(jobManagerIndicator);
        break;
        case SUCCESS:
        case CANCELED:
        callback.onJobTerminated(jobManagerIndicator);
        break;
        }
        } catch (Exception e) {
        e.printStackTrace();
        }
        }

// Update the callback HashMap
        if (jobManagerIndicator.isTerminated()) {
        mMatchesActionJobsCallback.remove(jobManager.getJobKey());
        }
        }

/*******************************************------------------------------------------------------------------------------------
 ************************************************************************************************************************************
 * Cancel requests
 */

    public HttpHelper.HttpCall cancelCall(HttpHelper.HttpCall call) {
        // Returns its argument so the caller can reassign it in one expression. A null call is
        // returned as null and nothing happens.
        if (null != call) {
            call.cancel(null);
        }
        return call;
    }

    /**
     * Like cancelCall, a null call passes through untouched, and any other call is retried and
     * returned as it was given.
     */
    public HttpHelper.HttpCall retryCall(HttpHelper.HttpCall call) {
        if (null != call) {
            call.retry();
        }
        return call;
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * GENERIC BASE
     */

    public String performCardAction(CardActivityJob.CardActivityAction cardAction, Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        // A null card yields a null key, queues no job and stores no callback. Callers can
        // therefore treat a null return as "nothing started".
        String key = null;

        if (null != card) {
            CardActivityJob genericJob = new CardActivityJob(card, cardAction);
            // The callback is stored before the job is queued, so any indicator for this key that
            // arrives after the job starts can find it. A null callback is stored as well and is
            // simply skipped by the handler. If a later job has the same key, its callback
            // replaces this one.
            mCardActionJobsCallback.put(genericJob.getJobKey(), callback);
            // The job's initJob result is what gets queued, and addJobInBackground hands it off
            // without waiting for it to run.
            mJobManager.addJobInBackground(genericJob.initJob());
            key = genericJob.getJobKey();
        }

        return key;
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * LIKE
     */

    /**
     * Like or Remove Like based on the current card like status
     */
    public String toggleLikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        // Chooses the action from the card's current like state: true gives REMOVE_LIKE and false
        // gives ADD_LIKE. Unlike performCardAction, this needs a non-null card and user activity,
        // because both are dereferenced before the null check.
        return (card.getUserActivity().isLike() == true ? removeLikeForCard(card, callback) : addLikeForCard(card, callback));
    }

    /**
     * Like a card
     */
    public String addLikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.ADD_LIKE, card, callback);
    }

    /**
     * Unlike a card
     */
    public String removeLikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, callback);
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * DISLIKE
     */

    /**
     * Dislike or Remove Dislike based on the current card dislike status
     */
    public String toggleDislikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        // Same toggle rule as likes: a disliked card gets REMOVE_DISLIKE and any other card gets
        // ADD_DISLIKE. A non-null card is required here as well.
        return (card.getUserActivity().isDislike() == true ? removeDislikeForCard(card, callback) : addDislikeForCard(card, callback));
    }

    /**
     * Dislike a card
     */
    public String addDislikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, callback);
    }

    /**
     * Undislike a card
     */
    public String removeDislikeForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, callback);
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * PIN
     */

    /**
     * Pin or Unpin based on the current card pin status
     */
    public String togglePinForCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        // A pinned card gets UNPIN and an unpinned one gets PIN. The card must be non-null because
        // its user activity is read first.
        return (card.getUserActivity().isPin() == true ? unpinCard(card, callback) : pinCard(card, callback));
    }

    /**
     * Pin a card
     */
    public String pinCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.PIN, card, callback);
    }

    /**
     * Unpin a card
     */
    public String unpinCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        return performCardAction(CardActivityJob.CardActivityAction.UNPIN, card, callback);
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * DELETE
     */

    /**
     * Delete card
     */
    public String deleteCard(Card card, CardsJobsCallback<CardActivityJobIndicator> callback) {
        // Uses the same queue-and-register path as the other card activities, so the DELETE result
        // arrives at the same card activity handler.
        return performCardAction(CardActivityJob.CardActivityAction.DELETE, card, callback);
    }

    /********************************------------------------------------------------------------------------------------
     *******************************************
     * Comments related requests
     */
    public String performCommentAction(CommentJob.CommentAction commentAction, Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
        // Same pattern as performCardAction: a null comment returns a null key, and otherwise the
        // callback is stored under the job key before the job is queued.
        String key = null;

        if (null != comment) {
            CommentJob commentJob = new CommentJob(comment, commentAction);
            mCommentActionJobsCallback.put(commentJob.getJobKey(), callback);
            mJobManager.addJobInBackground(commentJob.initJob());
            key = commentJob.getJobKey();
        }

        return key;
    }

    /**
     * Create a new post comment
     */
    public String createComment(Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
        return performCommentAction(CommentJob.CommentAction.CREATE_COMMENT, comment, callback);
    }

    /**
     * Delete comment
     */
    public String deleteComment(Comment comment, CardsJobsCallback<CommentJobIndicator> callback) {
        return performCommentAction(CommentJob.CommentAction.DELETE_COMMENT, comment, callback);
    }

/**********************************
 * POST CARD REQUESTS
 */

    /**
     * Single entry point to perform a post card action
     */
    public String performPostCardAction(CardJob.CardAction postCardAction, PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
        // A null helper returns null without queueing anything. Otherwise the callback goes into
        // mPostCardActionJobsCallback before the job is queued.
        String key = null;

        if (null != postCard) {
            CardJob postCardJob = new CardJob(postCard, postCardAction);
            mPostCardActionJobsCallback.put(postCardJob.getJobKey(), callback);
            mJobManager.addJobInBackground(postCardJob.initJob());
            key = postCardJob.getJobKey();
        }

        return key;
    }

    /**
     * Posting a new card or editing an existing one
     */
    public String postOrEditCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
        // A null helper returns null. Otherwise hasCardDefined selects the action: false routes to
        // postCard (CREATE) and true routes to editCard (EDIT).
        String key = null;

        if (null != postCard) {
            if (!postCard.hasCardDefined()) {
                key = postCard(postCard, callback);
            } else {
                key = editCard(postCard, callback);
            }
        }

        return key;
    }

    /**
     * Post a new card
     */
    public String postCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
        return performPostCardAction(CardJob.CardAction.CREATE, postCard, callback);
    }

    /**
     * Edit an existing card
     */
    public String editCard(PostCardHelper postCard, CardsJobsCallback<CardJobIndicator> callback) {
        return performPostCardAction(CardJob.CardAction.EDIT, postCard, callback);
    }

/**********************************
 * MATCHES REQUESTS
 */

    /**
     * Single entry point to perform a match action
     */
    public String performMatchAction(MatchesJob.MatchAction matchAction, MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
        // Same register-then-queue order as the other perform methods. A null helper gives a null
        // key and leaves mMatchesActionJobsCallback untouched.
        String key = null;

        if (null != cardHelper) {
            MatchesJob matchesJob = new MatchesJob(cardHelper, matchAction);
            mMatchesActionJobsCallback.put(matchesJob.getJobKey(), callback);
            mJobManager.addJobInBackground(matchesJob.initJob());
            key = matchesJob.getJobKey();
        }

        return key;
    }

    /**
     * Perform like match action
     */
    public String likePerson(MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
        return performMatchAction(MatchesJob.MatchAction.LIKE, cardHelper, callback);
    }

    /**
     * Perform dislike match action
     */
    public String dislikePerson(MatchCardHelper cardHelper, CardsJobsCallback<MatchesJobIndicator> callback) {
        return performMatchAction(MatchesJob.MatchAction.DISLIKE, cardHelper, callback);
    }



/**********************************
 * Models sent to the event bus
 */

    /**
     * Callback notified by the JobsManager about the status of the job it was registered for.
     */
    public abstract static interface CardsJobsCallback<J extends JobStatusIndicator> {

        /**
         * Callback notifying a job status update. ALWAYS wraps your calls within a try/catch block...
         */
        public void onJobStatusUpdated(J jobManagerIndicator) throws Exception;

        /**
         * Callback notifying the terminated job event status. ALWAYS wraps your calls within a try/catch block...
         */
        public void onJobTerminated(J jobManagerIndicator) throws Exception;

    }

    /**
     * Wrapper to be used on the eventBus listeners to pass the CardsJobsCallback (or/and other info) within it.
     */
    public abstract static class JobsEventBusListener<J extends JobStatusIndicator> {

        /**
         * The bus holds a reference to this listener until stopListen is called, so each
         * startListen must be paired with a stopListen to stop delivery.
         */
        public void startListen() {
            EventBus.getDefault().register(this);
        }

        public void stopListen() {
            EventBus.getDefault().unregister(this);
        }

        /**
         * J erases to JobStatusIndicator, so the bus can hand this method indicators of every
         * subtype. acceptsIndicator drops those that do not match the subclass's declared type
         * argument. Unlike JobsManager's handlers, exceptions from the callbacks go to onError
         * instead of being printed.
         */
        public void onEventMainThread(J jobStatusIndicator) {
            if (!acceptsIndicator(jobStatusIndicator)) {
                return;
            }
            try {
                // The status mapping matches JobsManager's handlers: CREATED, PERSISTED and ERROR
                // are updates, and SUCCESS and CANCELED end the job. A status that was never set
                // throws here and ends up in onError.
                switch (jobStatusIndicator.getStatus()) {
                    case CREATED:
                    case PERSISTED:
                    case ERROR:
                        onJobStatusUpdatedMessage(jobStatusIndicator);
                        break;
                    case SUCCESS:
                    case CANCELED:
                        onJobTerminatedMessage(jobStatusIndicator);
                        break;
                }
            } catch (Exception e) {
                onError(jobStatusIndicator, e);
            }
        }

        public abstract void onJobStatusUpdatedMessage(J jobStatusIndicator) throws Exception;

        public abstract void onJobTerminatedMessage(J jobStatusIndicator) throws Exception;

        public abstract void onError(J jobStatusIndicator, Exception error);

        private boolean acceptsIndicator(Object jobStatusIndicator) {
            // Reads the generic type argument J from the class hierarchy at run time. For example,
            // for new JobsEventBusListener<CommentJobIndicator>() {...}, a CardJobIndicator
            // returns false and a CommentJobIndicator returns true.
            Class<?> type = getClass();
            // Climbs until the direct superclass is JobsEventBusListener, because only that class
            // states what J is bound to. For B extends A where A extends
            // JobsEventBusListener<CardJobIndicator>, the loop stops at A.
            while (type.getSuperclass() != JobsEventBusListener.class) {
                type = type.getSuperclass();
            }
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                // A raw superclass, or an argument that is not a plain class such as a type
                // variable, skips the filter and falls through to accept every indicator.
                if (arg instanceof Class) {
                    return ((Class<?>) arg).isInstance(jobStatusIndicator);
                }
            }
            return true;
        }

    }

    /**
     * Each indicator subclass declares public constructors that take its exact job class, with and
     * without an Exception. The reflective factories in JobStatusIndicator depend on those
     * signatures.
     */
    public static class CardActivityJobIndicator extends JobStatusIndicator<CardActivityJob> {
        public CardActivityJobIndicator(CardActivityJob jobManager) {
            // Passes a null error so getException returns null for non-error indicators.
            super(jobManager, null);
        }

        public CardActivityJobIndicator(CardActivityJob jobManager, Exception error) {
            super(jobManager, error);
        }

        /**
         * Reads the action from the wrapped job, so a listener can tell which card activity an
         * event refers to without keeping its own record.
         */
        public CardActivityJob.CardActivityAction getCardActivityAction() {
            return getJobManager().getCardActivityAction();
        }
    }

    public static class CommentJobIndicator extends JobStatusIndicator<CommentJob> {
        public CommentJobIndicator(CommentJob jobManager) {
            super(jobManager, null);
        }

        public CommentJobIndicator(CommentJob jobManager, Exception error) {
            super(jobManager, error);
        }

        /**
         * Reads the action from the wrapped comment job, so a listener can tell a create from a
         * delete.
         */
        public CommentJob.CommentAction getCommentAction() {
            return getJobManager().getCommentAction();
        }
    }

    public static class CardJobIndicator extends JobStatusIndicator<CardJob> {
        public CardJobIndicator(CardJob jobManager) {
            super(jobManager, null);
        }

        public CardJobIndicator(CardJob jobManager, Exception error) {
            super(jobManager, error);
        }

        /**
         * Reads the action from the wrapped job, which distinguishes CREATE from EDIT for the same
         * callback map.
         */
        public CardJob.CardAction getCardAction() {
            return getJobManager().getCardAction();
        }
    }

    public static class MatchesJobIndicator extends JobStatusIndicator<MatchesJob> {

        public MatchesJobIndicator(MatchesJob jobManager) {
            super(jobManager, null);
        }

        public MatchesJobIndicator(MatchesJob jobManager, Exception error) {
            super(jobManager, error);
        }

        /**
         * Reads the action from the wrapped job, which distinguishes LIKE from DISLIKE match
         * results.
         */
        public MatchesJob.MatchAction getMatchAction() {
            return getJobManager().getMatchAction();
        }
    }

    /**
     * Indicator class used to wrap the event bus callback
     */
    public static abstract class JobStatusIndicator<J extends BaseJob> implements Serializable {

        protected J mJobManager;
        /**
         * None of the constructors set this field, so it stays null until setStatus is called. The
         * handlers above switch on it, so a status must be set before the indicator is posted.
         */
        protected JobStatus mJobStatus;
        protected Exception mException;

        public JobStatusIndicator(J jobManager) {
            this.mJobManager = jobManager;
            this.mException = null;
        }

        public JobStatusIndicator(J jobManager, Exception error) {
            this.mJobManager = jobManager;
            this.mException = error;
        }

        /**
         * Factory method for creating "SUCCESS" indicators on the job event bus status
         */
        public static <I extends JobStatusIndicator, J extends BaseJob> I getSuccessJobIndicator(Class<I> classType, J jobManager) throws Exception {
            // Finds a public constructor whose single parameter type is exactly the job's runtime
            // class, for example CardJobIndicator(CardJob) for a CardJob. A subclass of CardJob
            // would not match, and getConstructor would throw NoSuchMethodException. The returned
            // indicator has no status yet.
            return classType.getConstructor(jobManager.getClass()).newInstance(jobManager);
        }

        /**
         * Factory method for creating "ERROR" indicators on the job event bus status
         */
        public static <I extends JobStatusIndicator, J extends BaseJob> I getErrorJobIndicator(Class<I> classType, J jobManager, Exception error) throws Exception {
            // Looks up the (job class, Exception) constructor with the same exact-type rule as
            // getSuccessJobIndicator. Reflection failures propagate to the caller as checked
            // exceptions.
            return classType.getConstructor(jobManager.getClass(), Exception.class).newInstance(jobManager, error);
        }

        /**
         * Finished
         */
        public boolean isTerminated() {
            // True only for SUCCESS or CANCELED with a job present. CREATED, PERSISTED, ERROR and
            // an unset status all give false, so those map entries stay.
            return (mJobManager != null && (mJobStatus == JobStatus.SUCCESS || mJobStatus == JobStatus.CANCELED));
        }

/*******************************************
 * Getters & setters
 */

        public JobStatus getStatus() {
            return mJobStatus;
        }

        /**
         * Returns this so the status can be set in the same expression that creates or posts the
         * indicator. The return type is the raw JobStatusIndicator.
         */
        public JobStatusIndicator setStatus(JobStatus status) {
            mJobStatus = status;
            return this;
        }

        public Exception getException() {
            return mException;
        }

        public J getJobManager() {
            return mJobManager;
        }

        /**
         * Every handler in this file reports CREATED, PERSISTED and ERROR as updates and SUCCESS
         * and CANCELED as terminations.
         */
        public enum JobStatus {
            CREATED,
            PERSISTED,
            ERROR,
            SUCCESS,
            CANCELED,
        }

    }

}
