package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchesCardsHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.StackedCardsHelper;

import com.squareup.okhttp.Response;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages all the data fetched from connections API.
 */
public class MatchesManager extends BaseManager {

    /**
     * Manager instance.
     */
    private static MatchesManager sInstance;

    /**
     * Changing either key leaves values saved under the old key unreadable.
     */
    private static final String CONNECTIONS_INSTRUCTIONS_PRESENTED = "connections_instructions_presented";
    private static final String MATCH_FEEDBACK_PRESENTED = "match_feedback_presented";

    private static final int CARDS_CACHE_SIZE = 32;

    /**
     * The storage location is derived from the class name, so renaming the class moves storage and
     * previously saved flags are no longer found.
     */
    private static final String STORAGE_NAME = MatchesManager.class.getSimpleName();

    /* ********************************************************************************************
     * Lifecycle Management
     * ***************************************************************************************** */

    private MatchesManager(Context context) {
        super(context);

        // configures the cache.
        configCache(CARDS_CACHE_SIZE, 8);

        // configures the object storage location.
        configSharedPrefsStorage(STORAGE_NAME);
    }

    /**
     * Initializes and returns the manager data that will be passed to the new instance.
     *
     * @param context The manager context.
     * @return The manager instance that holds the data needed to perform the operations.
     */
    public static MatchesManager initAndGetInstance(Context context) {

        // check if instance is not initialized, if it is not, then create a new instance
        if (sInstance == null) {
            // create the manager instance.
            sInstance = new MatchesManager(context);
        }

        // The first context passed in is kept. Later calls return the existing instance and ignore
        // their argument.
        return sInstance;
    }

    /**
     * When nothing has been initialized yet, the instance is created lazily from the application
     * context.
     */
    public static MatchesManager getInstance() {

        // check if instance is not initialized, if it is not, then create a new instance
        if (sInstance == null) {
            // create the manager instance.
            sInstance = initAndGetInstance(AppHelper.getApplication());
        }

        return sInstance;
    }

    /* ********************************************************************************************
     * Storage / Cache Methods
     * ***************************************************************************************** */

    public void clearStorage() {

        // clears the cache.
        clearCache();

        // clears the storage.
        removeAllObjects();
    }

    /* ********************************************************************************************
     * Response Management
     * ***************************************************************************************** */

    /**
     * Manages the manager response and redirects the flow to proper callbacks.
     */
    private class ConnectionsRequestTask extends AsyncTask<Void, Void, Pair<StackedCardsHelper, Exception>> {

        /**
         * The current matches cards helper.
         */
        private final StackedCardsHelper mStackedCardsHelper;

        /**
         * The manager callback.
         */
        private final ConnectionsManagerCallback mCallback;

        /**
         * The max count of cards per request.
         */
        private final int mLimit;

        /**
         * The http call associated with this async task.
         */
        private HttpHelper.HttpCall mCall;

        /**
         * Default constructor.
         *
         * @param callback The manager callback.
         * @param limit The max count of cards per request.
         * @param stackedCardsHelper The current matches cards helper.
         */
        public ConnectionsRequestTask(ConnectionsManagerCallback callback, int limit, StackedCardsHelper stackedCardsHelper) {
            mStackedCardsHelper = stackedCardsHelper;
            mCallback = callback;
            mLimit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the calling thread before any network work starts, so the helper shows
            // as loading as soon as the task is queued.
            mStackedCardsHelper.setIsLoading(true);

            // creates the call here, so it is available to the caller as soon as the task is queued.
            try {
                mCall = HttpHelper.getCoCastCardsCall(mLimit, mStackedCardsHelper.getCurrentOffset());
            } catch (Exception e) {
                // the creation is attempted again in doInBackground, where failures are reported.
                mCall = null;
            }
        }

        @Override
        protected Pair<StackedCardsHelper, Exception> doInBackground(Void... voids) {

            // This stays null unless every step succeeds. A null value selects the error path.
            StackedCardsHelper stackedCardsHelper = null;
            Exception exception = null;

            // Any failure while creating or executing the call, reading the body, or appending is
            // kept and returned, not thrown. It reaches the callback on the main thread through
            // onPostExecute.
            try {

                // creates the call when it could not be created before.
                if (mCall == null) {
                    mCall = HttpHelper.getCoCastCardsCall(mLimit, mStackedCardsHelper.getCurrentOffset());
                }

                // executes the call.
                Response response = mCall.execute();

                // retrieves the response json.
                JSONObject json = HttpHelper.getJsonObject(response);

                // close response.
                HttpHelper.closeResponse(response);

                // The helper's current offset picked the page requested above. What append returns
                // is what reaches onSuccess, and a null result is sent to onError.
                stackedCardsHelper = mStackedCardsHelper.append(json);

            } catch (Exception e) {
                exception = e;
            }

            return new Pair<>(stackedCardsHelper, exception);
        }

        @Override
        protected void onPostExecute(Pair<StackedCardsHelper, Exception> response) {
            super.onPostExecute(response);

            // The flag is cleared before either callback fires, on success and on error alike, so
            // callbacks already see the helper as idle.
            mStackedCardsHelper.setIsLoading(false);

            // A canceled call's outcome is dropped.
            if (mCall != null && mCall.isCanceled()) return;

            StackedCardsHelper matchesCardsHelper = response.first;
            Exception exception = response.second;

            // With a null callback the request still runs and the loading flag is still reset, but
            // the outcome is dropped.
            if (mCallback != null) {
                if (matchesCardsHelper != null) {
                    mCallback.onSuccess(matchesCardsHelper);
                } else {
                    // onError never receives null. A null result with no captured exception is
                    // reported as a generic "Not found!" exception.
                    mCallback.onError(exception == null ? new Exception("Not found!") : exception);
                }
            }
        }

        /* ****************************************************************************************
         * Class Getters
         * ************************************************************************************* */

        public StackedCardsHelper getMatchesCardsHelper() {
            // This is the helper given to the constructor, not the value produced by append.
            return mStackedCardsHelper;
        }

        protected HttpHelper.HttpCall getCall() {
            return mCall;
        }
    }

    /**
     * Class which manages the task execution.
     */
    private class MatchesRequestTask extends AsyncTask<Void, Void, Pair<MatchesCardsHelper, Exception>> {

        /**
         * The collection helper that should be updated.
         */
        private final MatchesCardsHelper mMatchesCardsHelper;

        /**
         * The task callback.
         */
        private final MatchesManagerCallback mCallback;

        /**
         * The http call associated with this async task.
         */
        private HttpHelper.HttpCall mCall;

        /**
         * Default constructor.
         *
         * @param callback The task callback.
         */
        public MatchesRequestTask(MatchesManagerCallback callback, MatchesCardsHelper matchesCardsHelper) {
            mMatchesCardsHelper = matchesCardsHelper;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            // Unlike ConnectionsRequestTask, this task sets no loading flag on its helper.
            super.onPreExecute();

            // creates the call here, so it is available to the caller as soon as the task is queued.
            try {
                mCall = HttpHelper.getCoCastMatchedCardsCall();
            } catch (Exception e) {
                // the creation is attempted again in doInBackground, where failures are reported.
                mCall = null;
            }
        }

        @Override
        protected Pair<MatchesCardsHelper, Exception> doInBackground(Void... voids) {

            MatchesCardsHelper matchesCardsHelper = null;
            Exception exception = null;

            try {

                // creates the call when it could not be created before.
                if (mCall == null) {
                    mCall = HttpHelper.getCoCastMatchedCardsCall();
                }

                // executes the call.
                Response response = mCall.execute();

                // retrieves the response json.
                JSONArray json = HttpHelper.getJsonArray(response);

                // close response.
                HttpHelper.closeResponse(response);

                // A null result from update is reported as an error, in the same way as in
                // ConnectionsRequestTask.
                matchesCardsHelper = mMatchesCardsHelper.update(json);

            } catch (Exception e) {
                exception = e;
            }

            return new Pair<>(matchesCardsHelper, exception);
        }

        @Override
        protected void onPostExecute(Pair<MatchesCardsHelper, Exception> response) {
            super.onPostExecute(response);

            // A canceled call's outcome is dropped.
            if (mCall != null && mCall.isCanceled()) return;

            MatchesCardsHelper matchesCardsHelper = response.first;
            Exception exception = response.second;

            if (mCallback != null) {
                if (matchesCardsHelper != null) {
                    mCallback.onSuccess(matchesCardsHelper);
                } else {
                    mCallback.onError(exception == null ? new Exception("Not found!") : exception);
                }
            }
        }

        protected HttpHelper.HttpCall getCall() {
            return mCall;
        }
    }

    /**
     * Interface definition for a callback to be invoked when the execution is successful or not.
     */
    public interface ConnectionsManagerCallback {

        /**
         * Called when a cards has been successfully received.
         *
         * @param stackedCardsHelper The StackedCardsHelper that holds all the collection of cards.
         */
        void onSuccess(StackedCardsHelper stackedCardsHelper);

        /**
         * Called when the operation occurred any error.
         *
         * @param exception The occurred error.
         */
        void onError(Exception exception);
    }

    /**
     * Interface definition for a callback to be invoked when the execution is successful or not.
     */
    public interface MatchesManagerCallback {

        /**
         * Called when a cards has been successfully received.
         *
         * @param matchesCardsHelper The MatchesCardsHelper that holds all the collection of cards.
         */
        void onSuccess(MatchesCardsHelper matchesCardsHelper);

        /**
         * Called when the operation occurred any error.
         *
         * @param exception The occurred error.
         */
        void onError(Exception exception);
    }

    /**
     * Cancels the provided call and its callback.
     *
     * @param call The call that should be canceled.
     * @param callback The cancel callback.
     *
     * @return The canceled call.
     */
    public HttpHelper.HttpCall cancelCall(HttpHelper.HttpCall call, HttpHelper.HttpCall.CancelCallback callback) {

        // A null call is ignored and returned unchanged. Callers can therefore pass the possibly
        // null value from the retrieve methods.
        if (call != null) {
            call.cancel(callback);
        }

        return call;
    }

    /**
     * Retries the provided call.
     *
     * @param call The call that should be retried.
     *
     * @return The call that will be retried.
     */
    public HttpHelper.HttpCall retryCall(HttpHelper.HttpCall call) {

        // A null call is ignored and returned as null.
        if (call != null) {
            call.retry();
        }

        return call;
    }

    /**
     * Retrieves the initial matches cards.
     *
     * @param type The cards type.
     * @param num The number of matches that should be rendered.
     * @param callback The manager callback.
     */
    public HttpHelper.HttpCall retrieveCards(String type, int num, ConnectionsManagerCallback callback) {
        // The returned call is created in onPreExecute on the calling thread, so it is set here
        // unless its creation failed. cancelCall and retryCall both accept null.
        return ((ConnectionsRequestTask)AsyncTaskCompat.executeParallel(
                new ConnectionsRequestTask(callback, num, new StackedCardsHelper(type)))).getCall();
    }

    /**
     * Retrieves the next matches cards.
     *
     * @param currentMatchesCardsHelper The current StackedCardsHelper that holds all the collection of cards.
     * @param num The number of matches that should be rendered.
     * @param callback The manager callback.
     */
    public HttpHelper.HttpCall retrieveNextCards(StackedCardsHelper currentMatchesCardsHelper, int num, ConnectionsManagerCallback callback) {
        // The given helper is reused, so its current offset decides which page is fetched. That
        // same instance is marked as loading while the request runs.
        return ((ConnectionsRequestTask)AsyncTaskCompat.executeParallel(
                new ConnectionsRequestTask(callback, num, currentMatchesCardsHelper))).getCall();
    }

    /**
     * Retrieves the initial matches cards.
     *
     * @param callback The manager callback.
     */
    public HttpHelper.HttpCall retrieveMatchesCards(MatchesManagerCallback callback) {
        // A fresh MatchesCardsHelper is used, so the result holds only what this response
        // provides.
        return ((MatchesRequestTask)AsyncTaskCompat.executeParallel(
                new MatchesRequestTask(callback, new MatchesCardsHelper()))).getCall();
    }

    /**
     * Updates the matches cards.
     *
     * @param matchesCardsHelper The current MatchesCardsHelper that holds all the collection of cards.
     * @param callback The manager callback.
     */
    public HttpHelper.HttpCall updateMatchesCards(MatchesCardsHelper matchesCardsHelper, MatchesManagerCallback callback) {
        return ((MatchesRequestTask)AsyncTaskCompat.executeParallel(
                new MatchesRequestTask(callback, matchesCardsHelper))).getCall();
    }

    /**
     * Verifies if the connections instructions is already presented, or not.
     *
     * @return If the connections instructions is already presented, or not.
     */
    public boolean isConnectionsInstructionsAlreadyPresented() {
        // This returns false until a value has been saved for this key.
        return getObject(CONNECTIONS_INSTRUCTIONS_PRESENTED, Boolean.class, false);
    }

    /**
     * Sets if the connections instructions is presented, or not.
     */
    public void setConnectionsInstructionsAlreadyPresented(boolean presented) {
        saveObject(CONNECTIONS_INSTRUCTIONS_PRESENTED, presented);
    }

    /**
     * Verifies if the specified match notification is already presented, or not.
     *
     * @param stackedCardHelper The MatchCardHelper.
     *
     * @return If the specified match notification is already presented, or not.
     */
    public boolean isMatchAlreadyPresented(MatchCardHelper stackedCardHelper) {
        LinkedHashSet<String> matchesPresented = getMatchesPresented();
        // Matching uses the card mnemonic, so two cards that share a mnemonic count as one
        // presented match.
        return matchesPresented.contains(stackedCardHelper.getCardMnemonic());
    }

    /**
     * Returns a LinkedHashSet with all the presented matches.
     *
     * @return LinkedHashSet with all the presented matches.
     */
    public LinkedHashSet<String> getMatchesPresented() {
        // When nothing is stored yet, an empty set is returned. The set is read through the raw
        // LinkedHashSet class, so its element type is not checked here.
        return getObject(MATCH_FEEDBACK_PRESENTED, LinkedHashSet.class, new LinkedHashSet<String>());
    }

    /**
     * Adds specified match as presented.
     *
     * @param stackedCardHelper The MatchCardHelper.
     */
    public void addMatchPresented(MatchCardHelper stackedCardHelper) {
        LinkedHashSet<String> matchesPresented = getMatchesPresented();
        // Adding a mnemonic that is already present leaves the set unchanged, but the set is still
        // saved.
        matchesPresented.add(stackedCardHelper.getCardMnemonic());
        // Changes to the set persist only through this save.
        saveObject(MATCH_FEEDBACK_PRESENTED, matchesPresented);
    }

    /**
     * Removes specified match presented.
     *
     * @param stackedCardHelper The MatchCardHelper.
     */
    public void removeMatchPresented(MatchCardHelper stackedCardHelper) {
        LinkedHashSet<String> matchesPresented = getMatchesPresented();
        // Removing a mnemonic that is absent leaves the set unchanged, but the set is still saved.
        matchesPresented.remove(stackedCardHelper.getCardMnemonic());
        saveObject(MATCH_FEEDBACK_PRESENTED, matchesPresented);
    }

    /**
     * Clear all the presented objects.
     */
    public void clearMatchesPresented() {
        // After removal, getMatchesPresented returns a new empty set.
        removeObject(MATCH_FEEDBACK_PRESENTED);
    }
}
