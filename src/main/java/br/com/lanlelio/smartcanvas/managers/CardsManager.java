/*
 * Loads card bucket lists, pinned cards, single cards and comments, each cache first: an object
 * cached under the request URL is handed straight to the caller's callback. If that object is
 * eight minutes old or more, a forced request with no callback then refreshes it in the
 * background. Network responses go through a CardsAsyncExecutor, which parses JSON on an AsyncTask
 * and runs the per-call BackgroundExecutor chain. It then swaps parsed cards for the instances
 * kept in a shared CardModelsRepository, saves the result under its URL and posts a DataUpdated
 * event on the EventBus. Queries wrapped in ### are read from bundled assets instead, and failures
 * come back on the main looper, where a cached copy may stand in or the call is retried.
 */
package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.OperationCanceledException;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper.HttpCall;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper.HttpCall.CancelCallback;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.utils.FileUtils.FileName;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

/**
 * Singleton manager. The instance keeps one CardModelsRepository for its whole life and passes it
 * to every executor it creates, so once matched, a card with a given id is the same object across
 * bucket lists, pinned lists and single-card loads.
 */
@SuppressWarnings({"unchecked", "unused"})
public class CardsManager extends BaseManager {

    // First value given to BaseManager.configCache in the constructor. The object cache it
    // configures is the one that every getObject, saveObject and removeObject call in this class
    // reads and writes, keyed by request URL strings.
    private static final int CARDS_CACHE_SIZE = 64;
    // Marker that wraps debug queries and mnemonics. isDebugLocalRequest checks both ends for it,
    // and the local-file paths strip every occurrence to get the asset name.
    private static final String DEBUG_LOCAL_CONTENTS_IDENTIFIER = "###";
    // Expands to "### LOCAL_CARDS ###". Passed as a query it is routed to retrieveLocalFile, and
    // stripping the markers leaves " LOCAL_CARDS ", spaces included, as the file name part.
    private static final String LOCAL_CARDS_INDICATOR = String.format("%1$s LOCAL_CARDS %1$s", DEBUG_LOCAL_CONTENTS_IDENTIFIER);

    // Assigned by initAndGetInstance only after the constructor returns, so code run from inside
    // the constructor, such as the category prefetch, still sees it as null.
    private static CardsManager sInstance;
    // Identity map of parsed cards, captured by each executor when it is built and emptied
    // together with the object cache in clearCache.
    private CardModelsRepository mModelsRepository;

    // Needs the marker at both ends and returns false for null. The bare marker "###" also
    // matches, because the prefix and suffix checks can use the same three characters.
    public static boolean isDebugLocalRequest(String request) {
        return request != null && request.startsWith(DEBUG_LOCAL_CONTENTS_IDENTIFIER) &&
               request.endsWith(DEBUG_LOCAL_CONTENTS_IDENTIFIER);
    }

    // Creates the singleton on the first call with the given context. Later calls ignore their
    // argument and return the existing instance.
    public static CardsManager initAndGetInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CardsManager(context);
        }

        return sInstance;
    }

    // Falls back to the application object from AppHelper when no instance exists yet, so code
    // without a Context, such as DataUpdated.getData, can still reach the manager.
    public static CardsManager getInstance() {
        if (sInstance == null) {
            sInstance = initAndGetInstance(AppHelper.getApplication());
        }

        return sInstance;
    }

    // Order matters here: the cache is configured and the repository created before the prefetch
    // starts. Executors capture mModelsRepository when they are built, and retrieveCards reads the
    // cache right away.
    private CardsManager(Context context) {
        super(context);
        configCache(CARDS_CACHE_SIZE, Integer.MAX_VALUE);
        mModelsRepository = new CardModelsRepository();

        // Any exception from the prefetch is printed and swallowed, so construction still
        // completes without the prefetched data.
        try {
            prefetchCategories(ConstantsHelper.PREFETCH_CATEGORIES, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts prefetches only for categories whose href type is QUERY and skips null entries; a
    // null list gives an empty list. A request answered from the cache returns no HttpCall, so the
    // list can be shorter than the number of requests made.
    public List<HttpCall> prefetchCategories(List<Category> categories, boolean forceUpdate) throws Exception {
        List<HttpCall> resultCalls = new ArrayList<>(categories != null ? categories.size() : 0);
        if (categories != null) {
            for (Category category : categories) {
                if (category != null && category.getHrefType() == Category.HrefType.QUERY) {
                    List<HttpCall> calls = prefetchCategory(category, category.getSubCategories(), forceUpdate);
                    if (calls != null) {
                        resultCalls.addAll(calls);
                    }
                }
            }
        }

        return resultCalls;
    }

    // Fans out over the subcategories. With none, null or empty, it issues a single request with a
    // null subcategory; otherwise it issues one request per subcategory, each with its own
    // parametrized query.
    public List<HttpCall> prefetchCategory(Category category,
                                           List<Category.SubCategory> subCategories,
                                           boolean forceUpdate) throws Exception {
        List<HttpCall> calls = new ArrayList<>(subCategories != null ? subCategories.size() : 0);
        if (category != null && category.getHrefType() == Category.HrefType.QUERY) {
            if (subCategories == null || subCategories.isEmpty()) {
                HttpCall call = prefetchCategory(category, (Category.SubCategory) null, forceUpdate);
                if (call != null) {
                    calls.add(call);
                }
            } else {
                for (Category.SubCategory subCategory : subCategories) {
                    HttpCall call = prefetchCategory(category, subCategory, forceUpdate);
                    if (call != null) {
                        calls.add(call);
                    }
                }
            }
        }

        return calls;
    }

    // Builds the query from the category, the current user's AuthUser and the subcategory, then
    // hands it to retrieveCards. Returns null for a non-query category or when the result came
    // from the cache.
    public HttpCall prefetchCategory(Category category,
                                     Category.SubCategory subCategory,
                                     boolean forceUpdate) throws Exception {
        HttpCall call = null;
        if (category != null && category.getHrefType() == Category.HrefType.QUERY) {
            final UserManager manager = UserManager.initAndGetInstance(mContext);
            final AuthUser authUser = manager.getCurrentUser().getAuthUser();
            final String query = category.getParametrizedQuery(mContext, authUser, subCategory);
            // Prefetching requests up to CARDS_LIST_LIMIT buckets with no callback. Results land in
            // the cache and are announced only through DataUpdated events.
            call = retrieveCards(query, ConstantsHelper.CARDS_LIST_LIMIT, null, forceUpdate, null);
        }

        return call;
    }

    // Null-safe passthrough that re-runs the call and returns it for chaining.
    public HttpCall retryCall(HttpCall call) {
        if (call != null) {
            call.retry();
        }

        return call;
    }

    // Null-safe passthrough that asks HttpCall to cancel and notify the given callback. If the
    // cancellation then reaches the executor as a failure, processError routes it to onCancel as
    // well.
    public HttpCall cancelCall(HttpCall call, CancelCallback callback) {
        if (call != null) {
            call.cancel(callback);
        }

        return call;
    }

    //
    //  CARDS
    //

    public HttpCall retrieveCards(String query,
                                  int bucketsSize,
                                  BucketsListCallback callback,
                                  boolean forceUpdate,
                                  BackgroundExecutor<Buckets> processor) {
        // Cache-first load of a bucket list; a null query fails at once through the callback. On a
        // cache hit with forceUpdate false, the callback runs synchronously on the calling thread
        // and the method returns null. If that cached list is eight minutes old or more, a forced
        // retrieveCards with no callback then refreshes it, announced only through DataUpdated.
        // Otherwise the network call is enqueued and returned.
        HttpCall call = null;
        if (query != null) {
            // Per-call post-processing: filterDeletedModels first, then the caller's processor. It
            // runs on the parser's background task for network and asset results, and on the
            // calling thread for cache hits.
            final BackgroundExecutor<Buckets> cardsExecutor = new BackgroundExecutor<Buckets>() {
                @Override
                public Buckets processResult(Buckets result) {
                    Buckets filteredResult = BaseCardModel.filterDeletedModels(result);
                    if (processor != null) {
                        filteredResult = processor.processResult(filteredResult);
                    }

                    return filteredResult;
                }
            };

            // The query is the request tag, so it travels as the extra data of the DataUpdated
            // event posted after a network result.
            final CardsAsyncExecutor<Buckets> retrieveBucketsExecutor =
                    new CardsAsyncExecutor<Buckets>(this, mModelsRepository, mContext, query) {
                        @Override
                        public Buckets parseResponse(JSONObject response,
                                                     Pair<Date, Date> sentAndReceiveDates) throws Exception {
                            // Reads the top-level "buckets" array and hands the response's sent
                            // and received dates to updateDate. Cached lists are later aged
                            // through getDate in mustRequestNewData.
                            Buckets buckets = new Buckets(response.getJSONArray("buckets"))
                                    .updateDate(sentAndReceiveDates);
                            return cardsExecutor.processResult(buckets);
                        }

                        @Override
                        public boolean onResult(Buckets result) throws Exception {
                            if (callback != null) {
                                callback.onBucketsRetrieved(query, result);
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            // Debug queries skip both the cache and the network: removing the markers names a JSON
            // file under "contents", read by retrieveLocalFile. That path neither saves to the
            // cache nor posts DataUpdated.
            if (isDebugLocalRequest(query)) {
                retrieveLocalFile(new FileName("contents",
                        query.replaceAll(DEBUG_LOCAL_CONTENTS_IDENTIFIER, ""),
                        "json"),
                        retrieveBucketsExecutor);
            } else {
                try {
                    // The URL built from query and bucket size is also the cache key.
                    // removeCardsCache has to be given the same pair to clear this entry.
                    final HttpUrl requestUrl = HttpHelper.getBucketsUrl(query, bucketsSize);

                    Buckets cache = getObject(requestUrl.toString(),
                            Buckets.class,
                            null);

                    // Example: a list saved 10 minutes ago is delivered now and, since 600000 ms
                    // is at least 480000 ms, also triggers the forced refresh. A list saved 3
                    // minutes ago is only delivered.
                    if (!forceUpdate && cache != null) {
                        Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
                        retrieveBucketsExecutor.onResult(cardsExecutor.processResult(cache));
                        if (mustRequestNewData(cache.getDate())) {
                            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
                            retrieveCards(query, bucketsSize, null, true, processor);
                        } else {
                            Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");
                        }
                    } else {
                        // A forced load, or one with no cached list, drops the stored object for
                        // this URL first. It is back in the cache only once the new response is
                        // saved.
                        removeObject(requestUrl.toString());
                        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                        // forceUpdate is handed to HttpHelper when the call is built. Later,
                        // processError checks the resulting request's noCache flag before it falls
                        // back to a cached object.
                        call = HttpHelper.getBucketsCall(query, bucketsSize, forceUpdate);
                        retrieveBucketsExecutor.execute(call);
                    }
                } catch (Exception e) {
                    // Exceptions from building the URL, reading the cache, running a cache-hit
                    // callback or enqueueing reach the callback with a null call.
                    if (callback != null) {
                        callback.onError(null, e);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("QUERY == NULL"));
            }
        }

        return call;
    }

    // Refreshes a list the caller already holds. It goes to the network with forceUpdate true and
    // never reads the cache. The response replaces the contents of currentBuckets in place and
    // copies its date, so the caller's object is updated rather than swapped. A null query or list
    // fails through the callback.
    public HttpCall updateCards(final String currentQuery,
                                int bucketsSize,
                                final Buckets currentBuckets,
                                final BucketsListCallback callback,
                                BackgroundExecutor<Buckets> processor) {
        HttpCall call = null;
        if (currentQuery != null && currentBuckets != null) {
            final BackgroundExecutor<Buckets> cardsExecutor = new BackgroundExecutor<Buckets>() {
                @Override
                public Buckets processResult(Buckets result) {
                    Buckets filteredResult = BaseCardModel.filterDeletedModels(result);
                    if (processor != null) {
                        filteredResult = processor.processResult(filteredResult);
                    }

                    return filteredResult;
                }
            };

            final CardsAsyncExecutor<Buckets> updateBucketsExecutor =
                    new CardsAsyncExecutor<Buckets>(this, mModelsRepository, mContext, currentQuery) {
                        @Override
                        public Buckets parseResponse(JSONObject response,
                                                     Pair<Date, Date> sentAndReceiveDates) throws Exception {
                            Buckets tempBuckets = new Buckets(response.getJSONArray("buckets"))
                                    .updateDate(sentAndReceiveDates);
                            // replaceAll and setDate run inside parseResponse, which for network
                            // calls is the parser's background task, so currentBuckets changes
                            // before onResult is delivered on the main looper.
                            currentBuckets.replaceAll(tempBuckets);
                            currentBuckets.setDate(tempBuckets.getDate(), true);
                            // The same currentBuckets instance then goes through the filter chain
                            // and repository matching, and is what processResponse saves under the
                            // URL.
                            return cardsExecutor.processResult(currentBuckets);
                        }

                        @Override
                        public boolean onResult(Buckets result) throws Exception {
                            if (callback != null) {
                                callback.onBucketsRetrieved(currentQuery, result);
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            // A debug query reads the bundled asset and applies it to currentBuckets just as a
            // network response would.
            if (isDebugLocalRequest(currentQuery)) {
                retrieveLocalFile(new FileName("contents",
                        currentQuery.replaceAll(DEBUG_LOCAL_CONTENTS_IDENTIFIER, ""),
                        "json"),
                        updateBucketsExecutor);
            } else {
                try {
                    Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                    call = HttpHelper.getBucketsCall(currentQuery, bucketsSize, true);
                    updateBucketsExecutor.execute(call);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(null, e);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("QUERY == NULL || CURRENT_BUCKETS == null"));
            }
        }

        return call;
    }

    // Clears both the HTTP-level cache and the object cache for the URL built from the query and
    // bucket size that retrieveCards used; a different size names a different entry.
    public void removeCardsCache(String query, int bucketsSize) {
        HttpUrl cardsUrl = HttpHelper.getBucketsUrl(query, bucketsSize);
        HttpHelper.removeCache(cardsUrl);
        removeObject(cardsUrl.toString());
    }

    //
    //  PINNED CARDS
    //

    public HttpCall retrievePinnedCardsBucket(final PinnedCardsBucketsListCallback callback,
                                              boolean forceUpdate,
                                              BackgroundExecutor<Buckets> processor) {
        // Same cache-first flow as retrieveCards, but for the fixed pinned-cards URL and with no
        // query to check. The request tag is null, so DataUpdated events from this path carry no
        // extra data.
        HttpCall call = null;
        // After filtering, joinWithCachedPinnedCards prepends cards that the repository marks as
        // pinned but the response lacks. The join runs for cached, network and refreshed results
        // alike.
        final BackgroundExecutor<Buckets> pinnedCardsExecutor = new BackgroundExecutor<Buckets>() {
            @Override
            public Buckets processResult(Buckets buckets) {
                Buckets result = BaseCardModel.filterDeletedModels(buckets);

                if (result != null) {
                    result = joinWithCachedPinnedCards(result);
                }

                if (processor != null) {
                    result = processor.processResult(result);
                }

                return result;
            }
        };

        final CardsAsyncExecutor<Buckets> retrievePinnedCardsBucketExecutor =
                new CardsAsyncExecutor<Buckets>(this, mModelsRepository, mContext, null) {
                    @Override
                    public Buckets parseResponse(JSONObject response,
                                                 Pair<Date, Date> sentAndReceiveDates) throws Exception {
                        Buckets buckets = new Buckets(response.getJSONArray("buckets"))
                                .updateDate(sentAndReceiveDates);
                        return pinnedCardsExecutor.processResult(buckets);
                    }

                    @Override
                    public boolean onResult(Buckets buckets) throws Exception {
                        if (callback != null) {
                            callback.onBucketsRetrieved(buckets);
                        }

                        return callback != null;
                    }

                    @Override
                    public void onCancel(HttpCall call) {
                        if (callback != null) {
                            callback.onCancel(call);
                        }
                    }

                    @Override
                    public void onError(HttpCall call, Exception ex) {
                        if (callback != null) {
                            callback.onError(call, ex);
                        }
                    }
                };

        try {
            final HttpUrl requestUrl = HttpHelper.getPinnedCardsBucketUrl();
            Buckets cache = getObject(requestUrl.toString(),
                    Buckets.class,
                    null);

            if (!forceUpdate && cache != null) {
                Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
                retrievePinnedCardsBucketExecutor.onResult(pinnedCardsExecutor.processResult(cache));
                // The refresh passes a null callback, so its result only lands in the cache and in
                // a DataUpdated event.
                if (mustRequestNewData(cache.getDate())) {
                    Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
                    retrievePinnedCardsBucket(null, true, processor);
                } else {
                    Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");
                }
            } else {
                Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                // Unlike retrieveCards, a forced load here keeps the stored object until the new
                // response is saved over it.
                call = HttpHelper.getPinnedCardsCall(forceUpdate);
                retrievePinnedCardsBucketExecutor.execute(call);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(null, e);
            }
        }

        return call;
    }

    // Network-only refresh of a pinned list the caller holds. The response replaces currentBuckets
    // in place, and pins known to the repository are then joined back in. A null list fails
    // through the callback.
    public HttpCall updatePinnedCardsBucket(final Buckets currentBuckets,
                                            final PinnedCardsBucketsListCallback callback,
                                            BackgroundExecutor<Buckets> processor) {
        HttpCall call = null;
        if (currentBuckets != null) {
            final BackgroundExecutor<Buckets> pinnedCardsExecutor = new BackgroundExecutor<Buckets>() {
                @Override
                public Buckets processResult(Buckets result) {
                    Buckets filteredResult = BaseCardModel.filterDeletedModels(result);
                    if (filteredResult != null) {
                        filteredResult = joinWithCachedPinnedCards(filteredResult);
                    }

                    if (processor != null) {
                        filteredResult = processor.processResult(filteredResult);
                    }

                    return filteredResult;
                }
            };

            final CardsAsyncExecutor<Buckets> updateBucketsExecutor =
                    new CardsAsyncExecutor<Buckets>(this, mModelsRepository, mContext, null) {
                        @Override
                        public Buckets parseResponse(JSONObject response,
                                                     Pair<Date, Date> sentAndReceiveDates) throws Exception {
                            Buckets tempBuckets = new Buckets(response.getJSONArray("buckets"))
                                    .updateDate(sentAndReceiveDates);
                            // currentBuckets is replaced before the join, so repository pins are
                            // added on top of the server's new list, not the old contents.
                            currentBuckets.replaceAll(tempBuckets);
                            currentBuckets.setDate(tempBuckets.getDate(), true);
                            return pinnedCardsExecutor.processResult(currentBuckets);
                        }

                        @Override
                        public boolean onResult(Buckets result) throws Exception {
                            if (callback != null) {
                                callback.onBucketsRetrieved(result);
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            try {
                Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                call = HttpHelper.getPinnedCardsCall(true);
                updateBucketsExecutor.execute(call);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(null, e);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("QUERY == NULL || CURRENT_BUCKETS == null"));
            }
        }

        return call;
    }

    // Clears both caches for the fixed pinned-cards URL.
    public void removePinnedCardsCache() {
        HttpUrl pinnedCardsUrl = HttpHelper.getPinnedCardsBucketUrl();
        HttpHelper.removeCache(pinnedCardsUrl);
        removeObject(pinnedCardsUrl.toString());
    }

    //
    //  CARD
    //

    public HttpCall loadCard(final String cardMnemonic,
                             int relatedCardsSize,
                             int commentsSize,
                             final CardCallback callback,
                             boolean forceUpdate,
                             BackgroundExecutor<Card> processor) {
        // Loads one card by mnemonic, cache first, keyed by the URL built from the mnemonic,
        // related-card count and comment count. Freshness comes from the date of the cached card's
        // bucket. A null mnemonic fails through the callback.
        HttpCall call = null;
        if (cardMnemonic != null) {
            // A deleted card becomes null before the caller's processor sees it, so the processor
            // has to accept null. On the network path a null result is treated as a failure by
            // processResponse, so the callback gets onError instead of onCardLoaded.
            final BackgroundExecutor<Card> cardExecutor = new BackgroundExecutor<Card>() {
                @Override
                public Card processResult(Card result) {
                    if (result.isDeleted()) {
                        result = null;
                    }

                    if (processor != null) {
                        result = processor.processResult(result);
                    }

                    return result;
                }
            };

            final CardsAsyncExecutor<Card> loadCardExecutor =
                    new CardsAsyncExecutor<Card>(this, mModelsRepository, mContext, cardMnemonic) {
                        @Override
                        public Card parseResponse(JSONObject response,
                                                  Pair<Date, Date> sentAndReceiveDates) throws Exception {

                            // The response holds several buckets: "opencard" carries the card
                            // itself and "related" its related cards. Buckets with other ids are
                            // ignored.
                            Buckets cardBucketsTemp = new Buckets(response.getJSONArray("buckets"))
                                    .updateDate(sentAndReceiveDates);
                            Card result = null;
                            Bucket relatedBucket = null;
                            for (Bucket bucket : cardBucketsTemp) {
                                if (bucket.getId().equals("opencard")) {
                                    Cards cardsTemp = bucket.getCards();
                                    // Keeps the last valid card whose mnemonic matches exactly.
                                    // Other cards in the bucket are skipped.
                                    for (Card card : cardsTemp) {
                                        if (card.isValid() && card.getMnemonic().equals(cardMnemonic)) {
                                            result = card;
                                        }
                                    }
                                }

                                if (bucket.getId().equals("related")) {
                                    relatedBucket = bucket;
                                }
                            }

                            // With no matching card the result is null, which processResponse
                            // reports as a failure; processError may then deliver a cached object
                            // or retry.
                            if (result == null) {
                                return null;
                            }

                            if (relatedBucket != null) {
                                result.setRelatedCards(relatedBucket);
                            }

                            // Missing related cards and comments are set to empty values, so
                            // consumers of a loaded card can read them without null checks.
                            if (result.getRelatedCards() == null) {
                                result.setRelatedCards(new Bucket());
                            }

                            if (result.getComments() == null) {
                                result.setComments(new Comments(result), true);
                            }

                            return cardExecutor.processResult(result);
                        }

                        @Override
                        public boolean onResult(Card card) throws Exception {
                            if (callback != null) {
                                // isLoaded decides between success and an "INVALID CARD!" error
                                // reported with a null call. The method returns true whenever a
                                // callback exists, whichever of the two it received.
                                if (card.isLoaded()) {
                                    callback.onCardLoaded(card);
                                } else {
                                    callback.onError(null, new Exception("INVALID CARD!"));
                                }
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            if (isDebugLocalRequest(cardMnemonic)) {
                retrieveLocalFile(new FileName("contents",
                        cardMnemonic.replaceAll(DEBUG_LOCAL_CONTENTS_IDENTIFIER, ""),
                        "json"),
                        loadCardExecutor);
            } else {
                try {
                    final HttpUrl requestUrl = HttpHelper.getCardUrl(cardMnemonic, relatedCardsSize, commentsSize);

                    Card cache = getObject(requestUrl.toString(),
                                           Card.class,
                                           null);

                    if (!forceUpdate && cache != null) {
                        Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
                        loadCardExecutor.onResult(cardExecutor.processResult(cache));
                        // Freshness is taken from the date of the cached card's bucket, not from
                        // the card.
                        if (mustRequestNewData(cache.getBucket().getDate())) {
                            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
                            loadCard(cardMnemonic, relatedCardsSize, commentsSize, null, true, processor);
                        } else {
                            Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");
                        }
                    } else {
                        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                        call = HttpHelper.getCardCall(cardMnemonic, relatedCardsSize, commentsSize, forceUpdate);
                        loadCardExecutor.execute(call);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(null, e);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("CURRENT_CARD == NULL"));
            }
        }

        return call;
    }

    // Works like loadCard, but merges every result into the caller's currentCard, so the object
    // the caller holds stays the one that changes. The cache is used only if its card isLoaded.
    // The background refresh passes currentCard again with a null callback, so it still updates
    // currentCard in place.
    public HttpCall updateCard(final Card currentCard,
                               int relatedCardsSize,
                               int commentsSize,
                               final CardCallback callback,
                               boolean forceUpdate,
                               BackgroundExecutor<Card> processor) {
        HttpCall call = null;
        if (currentCard != null) {
            final BackgroundExecutor<Card> cardExecutor = new BackgroundExecutor<Card>() {
                @Override
                public Card processResult(Card result) {
                    if (result.isDeleted()) {
                        result = null;
                    }

                    if (processor != null) {
                        result = processor.processResult(result);
                    }

                    return result;
                }
            };
            final CardsAsyncExecutor<Card> loadCardExecutor =
                    new CardsAsyncExecutor<Card>(this, mModelsRepository, mContext, currentCard.getMnemonic()) {
                        @Override
                        public Card parseResponse(JSONObject response,
                                                  Pair<Date, Date> sentAndReceiveDates) throws Exception {

                            Buckets cardBucketsTemp = new Buckets(response.getJSONArray("buckets"))
                                    .updateDate(sentAndReceiveDates);

                            // Every card in the "opencard" bucket is merged into currentCard
                            // through updateCard, without a mnemonic check. A "related" bucket
                            // replaces the related cards.
                            for (Bucket bucket : cardBucketsTemp) {
                                if (bucket.getId().equals("opencard")) {
                                    Cards cardsTemp = bucket.getCards();
                                    for (Card card : cardsTemp) {
                                        currentCard.updateCard(card, true);
                                    }
                                }

                                if (bucket.getId().equals("related")) {
                                    currentCard.setRelatedCards(bucket);
                                }
                            }

                            if (currentCard.getRelatedCards() == null) {
                                currentCard.setRelatedCards(new Bucket());
                            }

                            if (currentCard.getComments() == null) {
                                currentCard.setComments(new Comments(currentCard), true);
                            }

                            // Repository matching may swap currentCard for the instance already
                            // stored under its id, which onResult then handles.
                            return cardExecutor.processResult(currentCard);
                        }

                        @Override
                        public boolean onResult(Card card) throws Exception {
                            if (callback != null) {
                                // When the delivered card is a different instance, such as a
                                // cached object or the repository's copy, it is merged into
                                // currentCard. The callback receives what currentCard.updateCard
                                // returns.
                                if (card != currentCard) {
                                    card = currentCard.updateCard(card, true);
                                }

                                if (card.isLoaded()) {
                                    callback.onCardLoaded(card);
                                } else {
                                    callback.onError(null, new Exception("INVALID CARD!"));
                                }
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            if (isDebugLocalRequest(currentCard.getMnemonic())) {
                retrieveLocalFile(new FileName("contents",
                        currentCard.getMnemonic().replaceAll(DEBUG_LOCAL_CONTENTS_IDENTIFIER, ""),
                        "json"),
                        loadCardExecutor);
            } else {
                try {
                    final HttpUrl requestUrl = HttpHelper.getCardUrl(currentCard.getMnemonic(), relatedCardsSize, commentsSize);
                    Card cache = getObject(requestUrl.toString(),
                            Card.class,
                            null);

                    // The cached card also has to be loaded; otherwise the network is used even
                    // without forceUpdate.
                    if (!forceUpdate && cache != null && cache.isLoaded()) {
                        Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
                        loadCardExecutor.onResult(cardExecutor.processResult(cache));
                        if (mustRequestNewData(cache.getBucket().getDate())) {
                            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
                            updateCard(currentCard, relatedCardsSize, commentsSize, null, true, processor);
                        } else {
                            Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");
                        }
                    } else {
                        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                        call = HttpHelper.getCardCall(currentCard.getMnemonic(), relatedCardsSize, commentsSize, forceUpdate);
                        loadCardExecutor.execute(call);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(null, e);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("CURRENT_CARD == NULL"));
            }
        }

        return call;
    }

    // Clears both caches for the URL built from the card's mnemonic and the two sizes. The card
    // must not be null.
    public void removeCardCache(Card card, int relatedCardsSize, int commentsSize) {
        HttpUrl requestUrl = HttpHelper.getCardUrl(card.getMnemonic(), relatedCardsSize, commentsSize);
        HttpHelper.removeCache(requestUrl);
        removeObject(requestUrl.toString());
    }

    //
    //  COMMENTS
    //

    public HttpCall retrieveCardComments(final Card card,
                                         int size,
                                         final CommentsCallback callback,
                                         boolean forceUpdate,
                                         BackgroundExecutor<Comments> processor) {
        // Cache-first load of a card's comments, keyed by the card id and page size. Freshness
        // uses the bucket date of the card that the cached Comments points to.
        HttpCall call = null;
        if (card != null) {
            final BackgroundExecutor<Comments> commentsExecutor = new BackgroundExecutor<Comments>() {
                @Override
                public Comments processResult(Comments result) {
                    Comments filteredResult = BaseCardModel.filterDeletedModels(result);
                    if (processor != null) {
                        filteredResult = processor.processResult(filteredResult);
                    }

                    return filteredResult;
                }
            };

            final CardsAsyncExecutor<Comments> loadCommentExecutor =
                    new CardsAsyncExecutor<Comments>(this, mModelsRepository, mContext, card.getMnemonic()) {
                        @Override
                        public Comments parseResponse(JSONObject response,
                                                      Pair<Date, Date> sentAndReceiveDates) throws Exception {
                            Comments result = null;
                            // Only a response whose "type" is "comments" is parsed. Any other type
                            // gives null, which is still passed to the filter chain, and
                            // processResponse then reports it as a failure.
                            if (response.getString("type").equals("comments")) {
                                result = new Comments(card, response.getJSONArray("comments"));
                            }

                            return commentsExecutor.processResult(result);
                        }

                        @Override
                        public boolean onResult(Comments comments) throws Exception {
                            // The comments are merged into the card before the callback check, so
                            // a background refresh with no callback still updates the given card
                            // object.
                            card.updateComments(comments, true);

                            if (callback != null) {
                                // The callback gets the card stored on the Comments, which for a
                                // cached object can be a different instance from the card
                                // argument.
                                callback.onCommentsLoaded(comments.getCard(), comments);
                            }

                            return callback != null;
                        }

                        @Override
                        public void onCancel(HttpCall call) {
                            if (callback != null) {
                                callback.onCancel(call);
                            }
                        }

                        @Override
                        public void onError(HttpCall call, Exception ex) {
                            if (callback != null) {
                                callback.onError(call, ex);
                            }
                        }
                    };

            if (isDebugLocalRequest(card.getMnemonic())) {
                retrieveLocalFile(new FileName("contents",
                        card.getMnemonic().replaceAll(DEBUG_LOCAL_CONTENTS_IDENTIFIER, ""),
                        "json"),
                        loadCommentExecutor);
            } else {
                try {
                    final HttpUrl requestUrl = HttpHelper.getCommentsUrl(String.valueOf(card.getId()), size);

                    Comments cache = getObject(requestUrl.toString(),
                                               Comments.class,
                                               null);

                    if (!forceUpdate && cache != null) {
                        Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
                        loadCommentExecutor.onResult(commentsExecutor.processResult(cache));
                        // A fresh-enough cache stops here; an older one triggers a refresh with
                        // the same card and size and a null callback.
                        if (mustRequestNewData(cache.getCard().getBucket().getDate())) {
                            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
                            retrieveCardComments(card, size, null, true, processor);
                        } else {
                            Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");
                        }
                    } else {
                        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
                        call = HttpHelper.getCommentsCall(String.valueOf(card.getId()), size, forceUpdate);
                        loadCommentExecutor.execute(call);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(null, e);
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onError(null, new Exception("CURRENT_CARD == NULL"));
            }
        }

        return call;
    }

    // Clears both caches for the comments URL of this card id and size.
    public void removeCardCommentsCache(Card card, int size) {
        HttpUrl commentsUrl = HttpHelper.getCommentsUrl(String.valueOf(card.getId()), size);
        HttpHelper.removeCache(commentsUrl);
        removeObject(commentsUrl.toString());
    }

    //
    //  OTHER
    //

    public Buckets joinWithCachedPinnedCards(Buckets buckets) {
        // Shows locally known pins before the server lists them. It scans every Card in the
        // repository and prepends those that are not deleted, whose user activity is a pin and
        // that the pinned bucket lacks. Example: the server pins [A, B] and the repository also
        // holds a pinned C, so the result is [C, A, B]. The Buckets argument is changed in place
        // and returned.
        if (mModelsRepository != null && buckets != null) {
            final LongSparseArray<BaseCardModel> repository = mModelsRepository.getRepository();
            final Bucket pinnedBucket = getPinnedCardsBucket(buckets);
            final Cards pinnedCards = (pinnedBucket != null) ?
                    pinnedBucket.getCards() : null;

            if (pinnedCards != null) {
                // The found cards are collected first and inserted with one addAll at index 0.
                // LongSparseArray iterates in ascending key order, so they lead the list sorted by
                // id.
                final Cards cachedPinsDifference = new Cards(pinnedBucket);
                // Locks the same map that updateModel and clear lock, so the scan does not overlap
                // a parse that is adding or merging cards.
                synchronized (repository) {
                    for (int index = 0, size = repository.size(); index < size; index++) {
                        final BaseCardModel object = repository.valueAt(index);

                        // Check each cached card
                        if (object instanceof Card) {
                            Card card = (Card) object;
                            UserActivity acitivy = card != null && !card.isDeleted() ? card.getUserActivity() : null;

                            // Compare against current pins and add it if it is a new one
                            if (acitivy != null && acitivy.isPin() && !pinnedCards.contains(card)) {
                                cachedPinsDifference.add(card);
                            }
                        }
                    }
                }

                pinnedCards.addAll(0, cachedPinsDifference);
            }
        }

        return buckets;
    }

    // Pinned cards live in the bucket with id "default". If it is absent, an empty one is
    // appended, so the caller's Buckets grows by one bucket. Null input returns null.
    private Bucket getPinnedCardsBucket(Buckets buckets) {
        Bucket pinnedBucket = buckets != null ? buckets.findById("default") : null;
        if (buckets != null && pinnedBucket == null) {
            pinnedBucket = new Bucket("default", null);
            buckets.add(pinnedBucket);
        }

        return pinnedBucket;
    }

    // Reads a bundled JSON asset on a background thread and feeds it to the executor's
    // parseResponse, then delivers onResult on the executor's callback looper. This bypasses
    // processResponse, so there is no repository matching, no saving to the cache and no
    // DataUpdated event. Any failure goes straight to onError with a null call.
    private void retrieveLocalFile(final FileName file, final CardsAsyncExecutor listener) {
        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    final String contentStr =
                            ResourceUtils.getInstance().getStringFromAsset(file.fullPath());
                    // parseResponse, including the caller's processor and any in-place changes to
                    // held lists, runs here on the background thread.
                    final Serializable content = parseObject(contentStr, listener);

                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An exception thrown by onResult becomes onError instead of
                                // escaping the handler.
                                listener.onResult(content);
                            } catch (Exception e) {
                                listener.onError(null, e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(null, e);
                        }
                    });
                }
            }

            private void runOnMainThread(Runnable runnable) {
                listener.runOnMainThread(runnable);
            }

            private Serializable parseObject(String contentString,
                                             CardsAsyncExecutor listener) throws Exception {
                JSONObject response = new JSONObject(contentString);
                // Both dates are the same moment, so content loaded from a bundled file always
                // looks freshly received.
                Date date = new Date();
                Pair<Date, Date> dates = Pair.create(date, date);
                return listener.parseResponse(response, dates);
            }
        });
    }

    // Also empties the repository, so cards parsed afterwards become new stored instances instead
    // of being merged into ones from before the clear.
    @Override
    public void clearCache() {
        super.clearCache();
        mModelsRepository.clear();
    }

    // True only when a date exists and is at least eight minutes old. With a date 7 minutes back,
    // 420000 ms is below 480000 ms and nothing is fetched; at exactly 8 minutes it refreshes. A
    // null date never triggers a refresh.
    private boolean mustRequestNewData(Date cacheDate) {
        return cacheDate != null
               && System.currentTimeMillis() - cacheDate.getTime() >= TimeUnit.MINUTES.toMillis(8);
    }

    // Reads the object cache directly with the event's key; the class argument is passed through
    // to getObject.
    public <T extends Serializable> T getData(DataUpdated dataUpdated, Class<T> classOfT) {
        return getObject(dataUpdated.getCacheKey(), classOfT, null);
    }

    // Event posted on the EventBus after a network result is cached. It carries the URL cache key,
    // whether a callback handled the result, and the request tag (query, mnemonic or null).
    // Subscribers read the data from the cache when they ask for it, not from the event, so it may
    // have been replaced or cleared by then.
    public static class DataUpdated<T extends Serializable> implements Serializable {

        private static final long serialVersionUID = -1457589540412305421L;

        private final String mCacheKey;
        private final Boolean mHandled;
        private final Serializable mExtraData;

        /**
         * The managed argument is stored as the handled flag.
         */
        public DataUpdated(String cacheKey, Boolean managed, Serializable extra) {
            mCacheKey = cacheKey;
            mHandled = managed;
            mExtraData = extra;
        }

        public String getCacheKey() {
            return mCacheKey;
        }

        public Boolean isHandled() {
            return mHandled;
        }

        public Serializable getExtraData() {
            return mExtraData;
        }

        /**
         * Goes through the singleton, which getInstance creates if needed.
         */
        @SuppressWarnings("unchecked")
        public T getData() {
            return getData(CardsManager.getInstance());
        }

        /**
         * Each call reads the cache again. getDataClass reads it twice, once to check and once to
         * get the class.
         */
        public boolean hasDataAvailable() {
            return getData() != null;
        }

        public Class<? extends Serializable> getDataClass() {
            return hasDataAvailable() ? getData().getClass() : null;
        }

        /**
         * Asks for Serializable and casts unchecked to T, so a mismatched T only fails where the
         * caller uses the value.
         */
        @SuppressWarnings("unchecked")
        public T getData(CardsManager manager) {
            return (T) manager.getData(this, Serializable.class);
        }
    }

    // Identity map from card id to the one Card instance kept for it. Parsed results are walked
    // recursively, and each card reached is swapped for the stored instance, with the new data
    // merged into it. Buckets and comments pass through unchanged because their ids are -1.
    // Descent stops at mMaxRecursion levels.
    private static class CardModelsRepository {

        /**
         * With the default of 4, a Buckets result has its cards matched at level 3; their related
         * bucket is reached at level 4 but not walked. A single Card result has its related cards
         * matched at level 4 and goes no deeper.
         */
        private static final int DEFAULT_RECURSION_LIMIT = 4;
        private final LongSparseArray<BaseCardModel> mRepository;
        private final int mMaxRecursion;

        public CardModelsRepository() {
            this(DEFAULT_RECURSION_LIMIT);
        }

        public CardModelsRepository(int maxRecursion) {
            mRepository = new LongSparseArray<>();
            mMaxRecursion = maxRecursion;
        }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T matchModelsWithRepository(T result) {
            if (result instanceof List<?>) {
                List<BaseCardModel> models = (List<BaseCardModel>) result;
                result = processObjectsList(models, 0);
            } else if (result instanceof BaseCardModel) {
                result = processObject((BaseCardModel) result, 0);
            }

            return result;
        }

        /**
         * Exposes the live map, so callers iterating it need to synchronize on it, as
         * joinWithCachedPinnedCards does.
         */
        @SuppressWarnings("unchecked, unused")
        public LongSparseArray<BaseCardModel> getRepository() {
            return mRepository;
        }

        public void clear() {
            synchronized (mRepository) {
                mRepository.clear();
            }
        }

        /**
         * An exception from processing, such as a card without a positive id, is printed and the
         * object is returned unmatched.
         */
        @SuppressWarnings("unchecked")
        private <T extends Serializable> T processObject(BaseCardModel result, int level) {
            try {
                result = processModel(result, level + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (T) result;
        }

        /**
         * The try encloses the whole loop, so an exception on one element ends the walk and leaves
         * the remaining elements unmatched. The same list object is returned.
         */
        @SuppressWarnings("unchecked")
        private <T extends Serializable> T processObjectsList(List<BaseCardModel> models,
                                                              int level) {
            List<BaseCardModel> result = models;
            try {
                final ListIterator<BaseCardModel> iterator = result.listIterator();
                while (iterator.hasNext()) {
                    BaseCardModel model = iterator.next();
                    BaseCardModel processedModel = processModel(model, level + 1);
                    iterator.set(processedModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (T) result;
        }

        /**
         * Dispatches on the model type, and level is the depth of this model, compared with
         * mMaxRecursion before descending. A Bucket goes through updateModel, then its cards; a
         * Card is swapped for the stored instance, then its related bucket is walked. A Comment
         * goes through its own updateModel, and any other type is returned as is.
         */
        private BaseCardModel processModel(BaseCardModel model,
                                           int level) throws Exception {
            BaseCardModel processedModel = model;
            if (model instanceof Bucket) {
                Bucket bucket = (Bucket) model;
                Bucket newBucket = updateModel(bucket);
                if (level < mMaxRecursion) {
                    Cards cards = newBucket.getCards();
                    processModels(cards, level + 1);
                }

                processedModel = newBucket;
            } else if (model instanceof Card) {
                Card card = (Card) model;
                Card newCard = updateModel(card);
                if (level < mMaxRecursion) {
                    Bucket relatedCards = newCard.getRelatedCards();
                    // The return value here is not kept. The related cards are replaced through
                    // the iterator of the list that getCards returns.
                    processModel(relatedCards, level + 1);
                }

                processedModel = newCard;
            } else if (model instanceof Comment) {
                Comment comment = (Comment) model;
                Comment newComment = updateModel(comment);
                processedModel = newComment;
            }

            return processedModel;
        }

        /**
         * Walks a Buckets, Cards or Comments list and sets each element to its processed model.
         * Any other list is returned untouched.
         */
        @SuppressWarnings("unchecked")
        private List<? extends BaseCardModel> processModels(List<? extends BaseCardModel> models,
                                                            int level) throws Exception {
            List<? extends BaseCardModel> result = models;
            if (models instanceof Buckets) {
                Buckets buckets = (Buckets) models;
                ListIterator<Bucket> iterator = buckets.listIterator();
                while (iterator.hasNext()) {
                    Bucket model = iterator.next();
                    iterator.set((Bucket) processModel(model, level + 1));
                }

                result = buckets;
            } else if (models instanceof Cards) {
                Cards cards = (Cards) models;
                ListIterator<Card> iterator = cards.listIterator();
                while (iterator.hasNext()) {
                    Card model = iterator.next();
                    iterator.set((Card) processModel(model, level + 1));
                }

                result = cards;
            } else if (models instanceof Comments) {
                Comments comments = (Comments) models;
                ListIterator<Comment> iterator = comments.listIterator();
                while (iterator.hasNext()) {
                    Comment model = iterator.next();
                    iterator.set((Comment) processModel(model, level + 1));
                }

                result = comments;
            }

            return result;
        }

        //
        // BUCKETS
        //

        private long getModelId(Bucket bucket) {
            // Buckets have no repository id, so updateModel returns each bucket unchanged and
            // isUpdated is false for them.
            return -1;
        }

        private boolean isUpdated(Bucket bucket) {
            long id = getModelId(bucket);

            return id > 0 && mRepository.get(id) != null;
        }

        /**
         * With getModelId fixed at -1, the early return is always taken.
         */
        private Bucket updateModel(Bucket bucket) throws Exception {
            long id = getModelId(bucket);
            if (id <= 0) {
                return bucket;
            }

            throw new NotImplementedException(
                    String.format("This Repository Not Work With %s", Bucket.class.getSimpleName()));
        }

        //
        // CARD
        //

        private long getModelId(Card card) {
            // Cards are keyed by their own getId value.
            return card.getId();
        }

        /**
         * True only for a positive id that is already in the map.
         */
        private boolean isUpdated(Card card) {
            long id = getModelId(card);

            return id > 0 && mRepository.get(id) != null;
        }

        /**
         * A non-positive id throws, which processObject and processObjectsList catch and print,
         * leaving that card unmatched.
         */
        private Card updateModel(Card card) throws Exception {
            long id = getModelId(card);
            if (id <= 0) {
                throw new NotImplementedException(
                        String.format("ID %d Not Valid For %s", id, Bucket.class.getSimpleName()));
            }

            BaseCardModel cached;
            synchronized (mRepository) {
                // get with the card as the default returns the stored instance, or this card when
                // the id is new. Example: the first parse of id 42 stores card X. A later parse
                // yields Y with id 42, so X.updateCard(Y, true) runs and X is returned in Y's
                // place.
                cached = mRepository.get(id, card);
                if (cached != card && cached instanceof Card) {
                    ((Card) cached).updateCard(card, true);
                } else {
                    // Reached for a new id, which stores the card. It also puts the same instance
                    // again when that instance is already the stored one.
                    mRepository.put(id, cached);
                }
            }

            return (Card) cached;
        }

        //
        // COMMENT
        //

        private long getModelId(Comment comment) {
            // Comments have no repository id either, so they pass through updateModel untouched.
            return -1;
        }

        private boolean isUpdated(Comment comment) {
            long id = getModelId(comment);

            return id > 0 && mRepository.get(id) != null;
        }

        private Comment updateModel(Comment comment) throws Exception {
            long id = getModelId(comment);
            if (id <= 0) {
                return comment;
            }

            throw new NotImplementedException(
                    String.format("This Repository Not Work With %s", Comment.class.getSimpleName()));
        }
    }

    // Caller hook applied after the built-in filtering; it may return a new object or null. It
    // runs on a background task for network and asset results and on the calling thread for cache
    // hits.
    public interface BackgroundExecutor<T extends Serializable> {
        T processResult(T result);
    }

    // Base for all result callbacks. onError receives a null call when the failure happens before
    // a request is enqueued, or comes from a cache hit or an asset load.
    public interface CardsManagerCallback {
        void onCancel(HttpCall call);

        void onError(HttpCall call, Exception exception);
    }

    // Gets the query that produced the buckets, so one listener can serve several queries.
    public interface BucketsListCallback extends CardsManagerCallback {
        void onBucketsRetrieved(String query, Buckets buckets) throws Exception;
    }

    public interface PinnedCardsBucketsListCallback extends CardsManagerCallback {
        void onBucketsRetrieved(Buckets buckets) throws Exception;
    }

    public interface CardCallback extends CardsManagerCallback {
        void onCardLoaded(Card card) throws Exception;
    }

    public interface CommentsCallback extends CardsManagerCallback {
        void onCommentsLoaded(Card card, Comments comments) throws Exception;
    }

    // Bridges an OkHttp Callback to the manager's callbacks. execute enqueues the HttpCall,
    // onResponse parses on an AsyncTask, and onFailure goes to processError on the callback
    // looper. Subclasses supply parseResponse, which may run off the main thread, and onResult,
    // whose return value becomes the DataUpdated handled flag. One instance serves one request,
    // with mCall and mCacheKey holding its state.
    private static abstract class CardsAsyncExecutor<T extends Serializable>
            implements Callback, CardsManagerCallback {

        /**
         * Owner of the object cache: saveObject on success and getObject in the error fallback.
         */
        private final BaseManager mBaseManager;
        private final Handler mMainHandler;
        /**
         * Repository used to match parsed results; when null, results are delivered as parsed.
         */
        private final CardModelsRepository mModelsRepository;

        /**
         * Sent as the extra data of DataUpdated.
         */
        private Serializable mRequestTag;
        /**
         * URL of the processed response, used as the save key, the event key and the key for
         * processError's cache fallback. It is set in processResponse's onPreExecute.
         */
        private String mCacheKey;
        /**
         * Set by execute; processError uses it for retries, onCancel and onError.
         */
        private HttpCall mCall;

        /**
         * Uses AppHelper's main looper for callbacks.
         */
        public CardsAsyncExecutor(BaseManager baseManager,
                                  CardModelsRepository modelsRepository,
                                  Serializable requestTag) {
            this(baseManager, modelsRepository, AppHelper.getMainLooper(), requestTag);
        }

        /**
         * The manager passes its context, so callbacks post to that context's main looper.
         */
        public CardsAsyncExecutor(BaseManager baseManager,
                                  CardModelsRepository modelsRepository,
                                  Context context,
                                  Serializable requestTag) {
            this(baseManager, modelsRepository, context.getMainLooper(), requestTag);
        }

        public CardsAsyncExecutor(BaseManager baseManager,
                                  CardModelsRepository modelsRepository,
                                  Looper callbacksLooper,
                                  Serializable requestTag) {
            mBaseManager = baseManager;
            mModelsRepository = modelsRepository;
            mMainHandler = new Handler(callbacksLooper);
            mRequestTag = requestTag;
        }

        public abstract T parseResponse(JSONObject response,
                                        Pair<Date, Date> sentAndReceiveDates) throws Exception;

        public abstract boolean onResult(T result) throws Exception;

        /**
         * Must be called once with a non-null call before any response or failure arrives, since
         * the error path dereferences mCall.
         */
        public void execute(HttpCall call) {
            mCall = call;
            mCall.enqueue(this);
        }

        /**
         * OkHttp calls this for any HTTP response, whatever its status; parsing then moves to an
         * AsyncTask.
         */
        @Override
        public void onResponse(Response response) throws IOException {
            Log.i(CardsManager.class.getSimpleName(), "RESPONSE_TYPE: " + HttpHelper.ResponseType.getResponseType(response));
            processResponse(response);
        }

        /**
         * OkHttp reports network failures and cancellations here, and both go to processError.
         */
        @Override
        public void onFailure(Request request, IOException exception) {
            exception.printStackTrace();
            processError(request, exception);
        }

        //
        // PROCESSOR
        //

        public void processResponse(final Response response) {
            // parseResponse and repository matching run in doInBackground, and the response is
            // closed there whatever happens. onPostExecute saves, delivers and announces the
            // result, or turns a null or failed parse into onFailure.
            final AsyncTask<Void, Void, Pair<T, Exception>> parserTask
                    = new AsyncTask<Void, Void, Pair<T, Exception>>() {
                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    // Recorded before parsing, so the save and processError's cache fallback both
                    // use the URL of the request that produced this response.
                    mCacheKey = response.request().httpUrl().toString();
                }

                @Override
                protected Pair<T, Exception> doInBackground(Void... params) {
                    Exception exception = null;
                    T parsed = null;
                    try {
                        parsed = parseResponse(HttpHelper.getJsonObject(response),
                                HttpHelper.getSentAndReceivedDates(response));
                    } catch (Exception e) {
                        exception = e;
                    } finally {
                        HttpHelper.closeResponse(response);
                    }

                    // Matching runs even after an exception; a null parse stays null.
                    return new Pair<>(matchModelsWithRepository(parsed), exception);
                }

                @Override
                protected void onPostExecute(Pair<T, Exception> result) {
                    super.onPostExecute(result);
                    T parsed = result.first;
                    Exception exception = result.second;
                    try {
                        // Order matters here: the object is saved before onResult, so a
                        // DataUpdated subscriber reading the cache finds it. The event is posted
                        // after onResult, carrying its return value.
                        if (exception == null && parsed != null) {
                            mBaseManager.saveObject(mCacheKey, parsed);
                            boolean handled = onResult(parsed);
                            postMessageResult(handled, mRequestTag);
                        } else {
                            // A null parse without an exception still fails, wrapped as
                            // IOException("NULL"). A thrown exception keeps its message, or "NULL"
                            // when it has none, and becomes the cause.
                            onFailure(response != null ? response.request() : null,
                                    exception != null ? new IOException(exception.getMessage() != null
                                                                        ? exception.getMessage() : "NULL", exception)
                                                      : new IOException("NULL"));
                        }
                    } catch (final Exception e) {
                        // Errors from saving, onResult or posting are also turned into a failure,
                        // so a throwing callback can lead to a cached fallback or a retry.
                        onFailure(response != null ? response.request() : null,
                                new IOException(e));
                    }
                }
            };

            AppHelper.executeAsyncTask(parserTask);
        }

        /**
         * Settles a failure on the callback looper. Cancellations go to onCancel. If the request
         * allowed caching, a cached object under mCacheKey is delivered instead; without one, the
         * call is retried while its async execution count is at most 2, then reported. A no-cache
         * or null request reports the exception directly.
         */
        public void processError(final Request request, final Exception exception) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if ((exception instanceof OperationCanceledException)
                        || "Canceled".equals(exception.getMessage())
                        || "stream was reset: CANCEL".equals(exception.getMessage())) {
                        // An exception thrown by onCancel is reported through onError with the
                        // same call.
                        try {
                            onCancel(mCall);
                        } catch (Exception innerExc) {
                            onError(mCall, innerExc);
                        }
                    } else if (request != null && !request.cacheControl().noCache()) {
                        try {
                            // The cached fallback goes only through onResult; nothing is saved and
                            // no DataUpdated is posted.
                            T object = (T) mBaseManager.getObject(mCacheKey, Serializable.class, null);
                            if (object != null) {
                                onResult(object);
                            } else {
                                // Example: with a count of 1 or 2 the call is retried; at 3 the
                                // original exception reaches onError.
                                if (mCall.getAsyncExecutionCount() <= 2) {
                                    retry(request);
                                } else {
                                    onError(mCall, exception);
                                }
                            }
                        } catch (Exception e) {
                            // The same retry limit applies when reading the cache or running
                            // onResult throws, but then the new exception is the one reported.
                            if (mCall.getAsyncExecutionCount() <= 2) {
                                retry(request);
                            } else {
                                onError(mCall, e);
                            }
                        }
                    } else {
                        if (exception != null) {
                            onError(mCall, exception);
                        } else {
                            onError(mCall, new Exception("REQUEST == NULL"));
                        }
                    }
                }
            });
        }

        /**
         * Retries mCall through HttpCall.retry; responses and failures come back to this same
         * executor.
         */
        public void retry(Request request) {
            mCall.retry();
        }

        @SuppressWarnings("unchecked")
        public void postMessageResult(boolean handled, Serializable extra) {
            EventBus.getDefault().post(new DataUpdated(mCacheKey, handled, extra));
        }

        /**
         * Posts to the handler built from the constructor's looper.
         */
        private void runOnMainThread(Runnable runnable) {
            mMainHandler.post(runnable);
        }

        @SuppressWarnings("unchecked")
        private T matchModelsWithRepository(T result) {
            if (mModelsRepository != null) {
                result = mModelsRepository.matchModelsWithRepository(result);
            }

            return result;
        }
    }
}
