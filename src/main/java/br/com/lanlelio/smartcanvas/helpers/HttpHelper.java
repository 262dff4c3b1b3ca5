/*
 * Builds and runs every HTTP request the app sends to its backend through one shared OkHttp client
 * with an 8 MiB disk cache. Each endpoint has a URL builder and a matching "...Call" factory,
 * which picks a header set and a body and hands all three to getCall. getCall chooses a cache
 * policy and wraps the Request in an HttpCall, which can run it synchronously or asynchronously,
 * cancel it and retry it. The response helpers then turn a Response into a string, JSON, timing
 * data or a cache/network label. configureOkHttpClient must run once before any request is built,
 * because it installs the cache and interceptors and sets the network-state helper that
 * getCacheControl reads.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.util.Log;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.interceptors.GzipRequestInterceptor;
import br.com.lanlelio.smartcanvas.helpers.interceptors.InvalidTokenInterceptor;
import br.com.lanlelio.smartcanvas.helpers.interceptors.NetworkErrorInterceptorHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DeviceUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;

import com.google.common.collect.Lists;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and members, so every caller shares the same client, cache and
 * network-state helper.
 */
public class HttpHelper {
    /**
     * These values feed the common headers that every header builder below adds in the same order.
     */
    public static final String CONTENT_TYPE = "application/json";
    public static final String ACCEPT = "application/json";
    public static final String CHARSET = "UTF-8";
    public static final String CONNECTION = "keep-alive";
    /**
     * Prefixes the app's user-agent constant with "gzip/", giving a value of the form
     * "gzip/<LOCAL_USER_AGENT>".
     */
    public static final String USER_AGENT = String.format("gzip/%s", ConstantsHelper.LOCAL_USER_AGENT);
    /**
     * 1024 * 1024 * 8 = 8,388,608 bytes, stored in the app's cache directory; removeCache and
     * clearCache edit this same cache.
     */
    private static final Cache OKHTTP_CACHE = new Cache(AppHelper.getApplication().getCacheDir(),
            1024 * 1024 * 8);
    /**
     * Created unconfigured; configureOkHttpClient sets it up in place, and HttpCall.getNewCall
     * builds every call from it.
     */
    private static final OkHttpClient OKHTTP_CLIENT = new OkHttpClient();
    /**
     * When online, a cached response up to 8 minutes old (plus up to 8 minutes stale) may be
     * served without contacting the server.
     */
    private static final CacheControl NETWORK_AVAILABLE = new CacheControl.Builder()
            .maxAge(8, TimeUnit.MINUTES)
            .maxStale(8, TimeUnit.MINUTES)
            .build();
    /**
     * 10080 minutes is 7 days, so offline reads can fall back to week-old cached responses.
     */
    private static final CacheControl NETWORK_UNAVAILABLE = new CacheControl.Builder()
            .maxAge(10080, TimeUnit.MINUTES)
            .maxStale(10080, TimeUnit.MINUTES)
            .build();
    /**
     * Set only by configureOkHttpClient and read by getCacheControl; until it is set, building a
     * request with forceNetwork false would throw a NullPointerException.
     */
    private static NetworkUtils sNetworkUtils;

    public static OkHttpClient getHttpClient() {
        return OKHTTP_CLIENT;
    }

    /**
     * Mutates the shared client, so call it once at startup; a second call would append the three
     * interceptors again and each request would pass through them twice.
     */
    public static void configureOkHttpClient(NetworkUtils networkUtils, boolean trustAllCertificates) {
        OKHTTP_CLIENT
                .setCache(OKHTTP_CACHE)
                .setProxy(Proxy.NO_PROXY)
                .setCookieHandler(CookieHandler.getDefault())
                .setProtocols(Lists.newArrayList(Protocol.HTTP_1_1, Protocol.HTTP_2, Protocol.SPDY_3))
                .setConnectionPool(new ConnectionPool(32, 240000));
        if (trustAllCertificates) {
            trustAllCertificates(OKHTTP_CLIENT);
        }
        OKHTTP_CLIENT.setConnectTimeout(32, TimeUnit.SECONDS);
        OKHTTP_CLIENT.setWriteTimeout(32, TimeUnit.SECONDS);
        OKHTTP_CLIENT.setReadTimeout(32, TimeUnit.SECONDS);
        // With retries off, a failed connection reaches the interceptors and callbacks at once
        // instead of being silently attempted again.
        OKHTTP_CLIENT.setRetryOnConnectionFailure(false);
        // Application interceptors run in list order, so the token interceptor sees each request
        // first and the gzip interceptor last.
        addInterceptors(new InvalidTokenInterceptor(), new NetworkErrorInterceptorHelper(), new GzipRequestInterceptor());
        // Stored last, after the client is ready, so getCacheControl can use it from then on.
        sNetworkUtils = networkUtils;
    }

    // Uses the platform's default certificate and host name verification
    private static void trustAllCertificates(OkHttpClient okHttpClient) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            okHttpClient.setSslSocketFactory(sslSocketFactory);
            okHttpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            // Any failure here is rethrown unchecked, so configureOkHttpClient stops rather than
            // leaving the client half set up.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends to the client's live interceptor list, after any interceptors already there.
     */
    public static void addInterceptors(Interceptor... interceptors) {
        List<Interceptor> interceptorsList = OKHTTP_CLIENT.interceptors();
        for (Interceptor interceptor : interceptors) {
            interceptorsList.add(interceptor);
        }
    }

    /**
     * The only URL built on the Sensedia authority and the only one without the tenant ID in its
     * path; the locale query value comes from the current app language.
     */
    public static HttpUrl getThemesUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLSensediaAuthority())
                .addEncodedPathSegment("canvas").addEncodedPathSegment("v1").addEncodedPathSegment("themes")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getAnonymousAuthTokenUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("auth").addEncodedPathSegment("token");

        return urlBuilder.build();
    }

    public static HttpUrl getGoogleAuthTokenUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("auth").addEncodedPathSegment("token");

        return urlBuilder.build();
    }

    /**
     * The refresh and revoke URLs differ only in their last segment; both calls send the refresh
     * token as a header with an empty POST body.
     */
    public static HttpUrl getRefreshTokenUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("auth").addEncodedPathSegment("refresh-token");

        return urlBuilder.build();
    }

    public static HttpUrl getRevokeTokenUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("auth").addEncodedPathSegment("revoke-token");

        return urlBuilder.build();
    }

    /**
     * The query text goes through addQueryParameter, which percent-encodes it, so "a&b" becomes
     * "a%26b" and cannot add extra parameters; locale and limit are added pre-encoded.
     */
    public static HttpUrl getBucketsUrl(String query, int limit) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode())
                .addQueryParameter("q", query)
                .addEncodedQueryParameter("limit", String.valueOf(limit));

        return urlBuilder.build();
    }

    public static HttpUrl getPinnedCardsBucketUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment("user").addEncodedPathSegment("pins")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    /**
     * The mnemonic is added as an already-encoded path segment, so it must contain only URL-safe
     * characters; the same holds for every cardID and commentKey below.
     */
    public static HttpUrl getCardUrl(String mnemonic, int relatedCardsLimit, int commentsLimit) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(mnemonic)
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode())
                .addEncodedQueryParameter("maxComments", String.valueOf(commentsLimit))
                .addEncodedQueryParameter("limit", String.valueOf(relatedCardsLimit));

        return urlBuilder.build();
    }

    public static HttpUrl getCommentsUrl(String cardID, int commentsLimit) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID)
                .addEncodedPathSegment("comments")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode())
                .addEncodedQueryParameter("maxComments", String.valueOf(commentsLimit));

        return urlBuilder.build();
    }

    /**
     * Like and unlike share this /cards/<id>/like URL; the call factories tell them apart by
     * sending PUT or DELETE.
     */
    public static HttpUrl getAddLikeCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("like")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getRemoveLikeCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("like")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getAddDislikeCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("dislike")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getRemoveDislikeCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("dislike")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    /**
     * Pin and unpin share /cards/<id>/pin, again told apart by PUT versus DELETE.
     */
    public static HttpUrl getPinCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("pin")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getUnpinCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("pin")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    public static HttpUrl getCreateCommentUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("comments")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    /**
     * Path is /cards/<cardID>/comments/<commentKey>, that is, the create-comment URL plus the
     * comment's key.
     */
    public static HttpUrl getDeleteCommentUrl(String cardID, String commentKey) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID).addEncodedPathSegment("comments")
                .addEncodedPathSegment(commentKey)
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    /**
     * Shared by the create and edit post-card calls.
     */
    public static HttpUrl getPostCardUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedQueryParameter("locale", LanguageUtils.getInstance().getSmartCanvasLocale().getLanguageSmartCode());

        return urlBuilder.build();
    }

    /**
     * Unlike the other card URLs, this one carries no locale parameter.
     */
    public static HttpUrl getDeleteCardUrl(String cardID) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getURLAuthority())
                .addEncodedPathSegment("api").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("v1").addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardID);

        return urlBuilder.build();
    }

    /**
     * Uses a sibling host formed by prefixing the authority, so an authority "h" becomes
     * "notification-dot-h", and puts the tenant under /api/tenants/.
     */
    public static HttpUrl getGCMTokenUploaderUrl() {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host("notification-dot-" + AppHelper.getURLAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment("tenants").addEncodedPathSegment(AppHelper.getTenantID())
                .addEncodedPathSegment("notification").addEncodedPathSegment("v1").addEncodedPathSegment("subscriptions");

        return urlBuilder.build();
    }

    public static HttpUrl getCoCastUpdateUserDataUrl() {
        return null;
    }

    public static HttpUrl getCoCastCardsUrl(int limit, int offset) {
        return null;
    }

    public static HttpUrl getCoCastMatchActionUrl(Person person, MatchesJob.MatchAction matchAction) {
        return null;
    }

    public static HttpUrl getCoCastMatchedCardsUrl() {
        return null;
    }

    /**
     * Sent with forceNetwork true, so the themes response is never served from the cache.
     */
    public static HttpCall getThemesCall() throws Exception {
        HttpUrl url = getThemesUrl();
        return getCall(url, HttpHelper.getSensediaHeaders(), HttpMethod.GET, true);
    }

    /**
     * Every token call is a POST with a zero-byte body and forceNetwork true; the credentials
     * travel only in the headers.
     */
    public static HttpCall getAnonymousAuthTokenCall() throws Exception {
        HttpUrl url = getAnonymousAuthTokenUrl();
        return getCall(url, HttpHelper.getAnonymousAuthTokenHeaders(), HttpMethod.POST, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getGoogleAuthTokenCall(String oAuth2Token) throws Exception {
        HttpUrl url = getGoogleAuthTokenUrl();
        return getCall(url, HttpHelper.getAuthTokenHeaders("googleplus", oAuth2Token), HttpMethod.POST, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getRefreshTokenCall(User user) throws Exception {
        HttpUrl url = getRefreshTokenUrl();
        return getCall(url, HttpHelper.getRefreshTokenHeaders(user), HttpMethod.POST, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getRevokeTokenCall(User user) throws Exception {
        HttpUrl url = getRevokeTokenUrl();
        return getCall(url, HttpHelper.getRevokeTokenHeaders(user), HttpMethod.POST, HttpHelper.getEmptyBody(), true);
    }

    /**
     * The read calls pass forceUpdate straight to getCall: true bypasses the cache, and false lets
     * getCacheControl pick the online or offline freshness window.
     */
    public static HttpCall getBucketsCall(String query, int limit, boolean forceUpdate) throws Exception {
        HttpUrl url = getBucketsUrl(query, limit);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.GET, forceUpdate);
    }

    public static HttpCall getCardCall(String mnemonic, int relelatedCardsLimit, int commentsLimit, boolean forceUpdate) throws Exception {
        HttpUrl url = getCardUrl(mnemonic, relelatedCardsLimit, commentsLimit);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.GET, forceUpdate);
    }

    public static HttpCall getPinnedCardsCall(boolean forceUpdate) throws Exception {
        HttpUrl url = getPinnedCardsBucketUrl();
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.GET, forceUpdate);
    }

    public static HttpCall getCommentsCall(String cardID, int commentsLimit, boolean forceUpdate) throws Exception {
        HttpUrl url = getCommentsUrl(cardID, commentsLimit);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.GET, forceUpdate);
    }

    /**
     * Each state-changing call forces the network and authenticates with the current user's token
     * through getDefaultHeaders.
     */
    public static HttpCall getAddLikeCardCall(String cardID) throws Exception {
        HttpUrl url = getAddLikeCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.PUT, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getRemoveLikeCardCall(String cardID) throws Exception {
        HttpUrl url = getRemoveLikeCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.DELETE, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getAddDislikeCardCall(String cardID) throws Exception {
        HttpUrl url = getAddDislikeCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.PUT, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getRemoveDislikeCardCall(String cardID) throws Exception {
        HttpUrl url = getRemoveDislikeCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.DELETE, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getPinCardCall(String cardID) throws Exception {
        HttpUrl url = getPinCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.PUT, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getUnpinCardCall(String cardID) throws Exception {
        HttpUrl url = getUnpinCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.DELETE, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getCreateCommentCall(String cardID, String commentBody) throws Exception {
        HttpUrl url = getCreateCommentUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.POST, HttpHelper.getCommentRequestBody(commentBody), true);
    }

    public static HttpCall getDeleteCommentCall(String cardID, String commentKey) throws Exception {
        HttpUrl url = getDeleteCommentUrl(cardID, commentKey);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.DELETE, HttpHelper.getEmptyBody(), true);
    }

    /**
     * Create and edit build the same PUT to the same URL with the card serialized by
     * PostCardHelper.toJson.
     */
    public static HttpCall getCreatePostCardCall(PostCardHelper postCard) throws Exception {
        HttpUrl url = getPostCardUrl();
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.PUT, HttpHelper.getPostCardRequestBody(postCard), true);
    }

    public static HttpCall getEditPostCardCall(PostCardHelper postCard) throws Exception {
        HttpUrl url = getPostCardUrl();
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.PUT, HttpHelper.getPostCardRequestBody(postCard), true);
    }

    public static HttpCall getDeleteCardCall(String cardID) throws Exception {
        HttpUrl url = getDeleteCardUrl(cardID);
        return getCall(url, HttpHelper.getDefaultHeaders(UserManager.getInstance().getCurrentUser()), HttpMethod.DELETE, HttpHelper.getEmptyBody(), true);
    }

    /**
     * Uses the user passed in rather than UserManager's current user, both for the token headers
     * and for the body.
     */
    public static HttpCall getGCMTokenUploaderCall(User user) throws Exception {
        HttpUrl url = getGCMTokenUploaderUrl();
        return getCall(url, HttpHelper.getDefaultHeaders(user), HttpMethod.POST, getGCMTokenUploaderRequestBody(user.getGCMToken(), user.getAuthUser()), true);
    }

    public static HttpCall getCoCastUpdateUserDataCall(User user) throws Exception {
        HttpUrl url = getCoCastUpdateUserDataUrl();
        return getCall(url, getCoCastHeaders(user), HttpMethod.PUT, getCoCastUpdateUserDataRequestBody(user), true);
    }

    public static HttpCall getCoCastCardsCall(int limit, int offset) throws Exception {
        HttpUrl url = getCoCastCardsUrl(limit, offset);
        User user = UserManager.getInstance().getCurrentUser();
        return getCall(url, getCoCastHeaders(user), HttpMethod.GET, true);
    }

    public static HttpCall getCoCastMatchActionCall(Card card, MatchesJob.MatchAction matchAction) throws Exception {
        HttpUrl url = HttpHelper.getCoCastMatchActionUrl(card.getBlock(Person.class, 0), matchAction);
        User user = UserManager.getInstance().getCurrentUser();
        return getCall(url, HttpHelper.getCoCastHeaders(user), HttpMethod.PUT, HttpHelper.getEmptyBody(), true);
    }

    public static HttpCall getCoCastMatchedCardsCall() throws Exception {
        HttpUrl url = HttpHelper.getCoCastMatchedCardsUrl();
        User user = UserManager.getInstance().getCurrentUser();
        return getCall(url, HttpHelper.getCoCastHeaders(user), HttpMethod.GET, true);
    }

    /**
     * A null array is ignored; an empty array walks the cache but removes nothing.
     */
    public static void removeCache(HttpUrl... httpUrls) {
        if (httpUrls != null) {
            try {
                Iterator<String> urls = OKHTTP_CACHE.urls();
                while (urls.hasNext()) {
                    String url = urls.next();
                    for (HttpUrl httpUrl : httpUrls) {
                        // This is a substring test on the encoded path, so passing the
                        // /api/<tenant>/v1/cards URL also evicts
                        // /api/<tenant>/v1/cards/<id>/comments and every other entry whose URL
                        // contains that path.
                        if (url.contains(httpUrl.encodedPath())) {
                            // Removes through the iterator, which is how OkHttp's Cache.urls()
                            // lets entries be evicted while walking them.
                            urls.remove();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the whole disk cache; failures are only printed.
     */
    public static void clearCache() {
        try {
            OKHTTP_CACHE.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identifies the app with the tenant key in a lowercased "x-client-id" header and carries no
     * user token.
     */
    public static Headers getSensediaHeaders() {
        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Client-ID".toLowerCase(), AppHelper.getTenantKey())
                .build();
        return headers;
    }

    /**
     * Identifies the device by its ID and name, since no user token exists yet at this point.
     */
    public static Headers getAnonymousAuthTokenHeaders() {
        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Device-ID".toLowerCase(), DeviceUtils.getInstance().getDeviceId())
                .add("X-Device-UA".toLowerCase(), DeviceUtils.getInstance().getDeviceName())
                .build();
        return headers;
    }

    /**
     * Adds the identity provider name and the provider's OAuth2 token on top of the device
     * headers.
     */
    public static Headers getAuthTokenHeaders(String provider, String oAuth2Token) {
        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Device-ID".toLowerCase(), DeviceUtils.getInstance().getDeviceId())
                .add("X-Device-UA".toLowerCase(), DeviceUtils.getInstance().getDeviceName())
                .add("X-Auth-Service-Provider".toLowerCase(), provider)
                .add("X-Auth-OAuth2-Token".toLowerCase(), oAuth2Token)
                .build();
        return headers;
    }

    public static Headers getRefreshTokenHeaders(User user) {
        // With no user, a fixed marker string is sent so the header is still present.
        String refreshToken = user != null ? user.getRefreshToken() : "### NULL ###";
        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Auth-Refresh-Token".toLowerCase(), refreshToken)
                .build();
        return headers;
    }

    public static Headers getRevokeTokenHeaders(User user) {
        String refreshToken = user != null ? user.getRefreshToken() : "### NULL ###";
        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Auth-Refresh-Token".toLowerCase(), refreshToken)
                .build();
        return headers;
    }

    public static Headers getDefaultHeaders(User user) {
        // The same auth token goes into both X-Auth-Token and x-access-token; a null user gets the
        // marker string in both.
        String authToken = user != null ? user.getAuthToken() : "### NULL ###";

        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("X-Auth-Token", authToken)
                .add("X-Access-Token".toLowerCase(), authToken)
                .build();
        return headers;
    }

    public static Headers getCoCastHeaders(User user) {
        String accessToken = user != null ? user.getAuthToken() : "### NULL ###";

        Headers headers = new Headers.Builder()
                .add("User-Agent", USER_AGENT)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept-Charset", CHARSET)
                .add("Connection", CONNECTION)
                .add("Accept", ACCEPT)
                .add("Content-Encoding", "text")
                .add("X-Client-ID".toLowerCase(), "YOUR_COCAST_CLIENT_ID")
                .add("X-Issuer".toLowerCase(), "teamwork")
                .add("X-Access-Token".toLowerCase(), accessToken)
                .build();
        return headers;
    }

    /**
     * set() replaces any existing values of these two headers rather than adding duplicates, so a
     * copied request can carry a new token; all other headers are kept.
     */
    public static Headers updateDefaultHeader(Headers headers, User user) {
        String authToken = user != null ? user.getAuthToken() : "### NULL ###";

        Headers newHeaders = headers.newBuilder()
                .set("X-Auth-Token", authToken)
                .set("X-Access-Token".toLowerCase(), authToken)
                .build();
        return newHeaders;
    }

    /**
     * OkHttp 2 rejects POST and PUT without a body, so a zero-byte body with no media type stands
     * in; DELETE calls use it too.
     */
    public static RequestBody getEmptyBody() {
        return RequestBody.create(null, new byte[0]);
    }

    /**
     * Produces {"body": <commentBody>}; with org.json, putting a null value removes the key, so a
     * null comment yields "{}".
     */
    public static RequestBody getCommentRequestBody(String commentBody) throws Exception {
        JSONObject commentData = new JSONObject()
                .put("body", commentBody);
        return RequestBody.create(HttpHelper.getJSONMediaType(), commentData.toString());
    }

    public static RequestBody getPostCardRequestBody(PostCardHelper postCard) throws Exception {
        JSONObject cardJson = postCard.toJson();
        return RequestBody.create(HttpHelper.getJSONMediaType(), cardJson.toString());
    }

    /**
     * Sends the push registration token, the person ID from the auth user and this device's ID and
     * name; a null authUser throws here.
     */
    public static RequestBody getGCMTokenUploaderRequestBody(String gcmToken, AuthUser authUser) throws Exception {
        JSONObject gcmTokenJson = new JSONObject()
                .put("registrationToken", gcmToken)
                .put("personId", authUser.getPersonId())
                .put("deviceId", DeviceUtils.getInstance().getDeviceId())
                .put("deviceDescription", DeviceUtils.getInstance().getDeviceName());
        return RequestBody.create(HttpHelper.getJSONMediaType(), gcmTokenJson.toString());
    }

    public static RequestBody getCoCastUpdateUserDataRequestBody(User user) throws Exception {
        JSONObject updateUserDataJson = new JSONObject()
                .put("email", user.getEmail())
                .putOpt("imageURL", user.getPhotoUrl())
                .putOpt("displayName", user.getDisplayName())
                .putOpt("backgroundImageURL", user.getCover())
                .putOpt("deviceIdentifier", user.getGCMToken())
                .putOpt("deviceType", "android");
        return RequestBody.create(HttpHelper.getJSONMediaType(), updateUserDataJson.toString());
    }

    /**
     * Parsed again on each call; every JSON body in this class is sent as UTF-8 JSON.
     */
    public static MediaType getJSONMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Passes a null body, which OkHttp requires for GET.
     */
    public static HttpCall getCall(HttpUrl url, Headers headers, HttpMethod requestMethod, boolean forceNetwork) throws Exception {
        return getCall(url, headers, requestMethod, null, forceNetwork);
    }

    public static HttpCall getCall(HttpUrl url, Headers headers, HttpMethod requestMethod, RequestBody body, boolean forceNetwork) throws Exception {
        // A null URL gives a null request; the HttpCall built from it has no call, and execute
        // then returns null.
        Request request = url != null
                ? new Request.Builder()
                .url(url)
                .headers(headers)
                .method(requestMethod.getMethodName(), body)
                .cacheControl(getCacheControl(forceNetwork))
                .tag(url)
                .build()
                : null;
        // Logs the method and URL of each request built, or "NULL" when there is none.
        Log.i(HttpHelper.class.getSimpleName(), String.format("REQUEST (%s): %s", requestMethod.getMethodName(), request != null ? request.urlString() : "NULL"));
        return getCall(request);
    }

    public static HttpCall getCall(Request request) {
        return HttpHelper.HttpCall.getHttpCall(request);
    }

    /**
     * newBuilder().build() gives an equal but separate Request, which retry uses before enqueueing
     * again.
     */
    public static Request getNewRequest(Request request) {
        return request != null ? request.newBuilder().build() : null;
    }

    /**
     * Blocks the calling thread until the response arrives, so on Android it must run off the main
     * thread.
     */
    public static Response getResponse(HttpCall call) throws Exception {
        return call.execute();
    }

    public static Response getResponseAndClose(HttpCall call) throws Exception {
        return call.execute();
    }

    /**
     * On a non-2xx response the exception text is "<code> (<message>)", for example "404 (Not
     * Found)"; a blank message gives "500 (Unknown error.)".
     */
    public static String getJsonStr(Response response) throws Exception {
        if (response != null && response.isSuccessful()) {
            return response.body().string();
        } else {
            throw new Exception(response == null ? "Unknown error." : String.format("%d (%s)", response.code(), StringUtils.defaultIfBlank(response.message(), "Unknown error.")));
        }
    }

    /**
     * Any failure from getJsonStr propagates, and a body that is not a JSON object makes the
     * constructor throw.
     */
    public static JSONObject getJsonObject(Response response) throws Exception {
        String responseStr = HttpHelper.getJsonStr(response);
        return new JSONObject(responseStr);
    }

    public static JSONArray getJsonArray(Response response) throws Exception {
        String responseStr = HttpHelper.getJsonStr(response);
        return new JSONArray(responseStr);
    }

    /**
     * Closing the body releases the connection back to the pool; a missing or already-closed body
     * only prints an error.
     */
    public static void closeResponse(Response response) {
        if (response != null) {
            try {
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the times the request was sent and the response received, from the headers OkHttp
     * adds; a failed or null response throws with "<message> ( <code> )".
     */
    public static Pair<Date, Date> getSentAndReceivedDates(Response response) throws Exception {
        Pair<Date, Date> dates;
        if (response != null && response.isSuccessful()) {
            Headers headers = response.headers();
            try {
                // If either header is missing, Long.valueOf(null) throws NumberFormatException and
                // the catch below takes over.
                Date sentDate = new Date(Long.valueOf(headers.get("OkHttp-Sent-Millis")));
                Date receivedDate = new Date(Long.valueOf(headers.get("OkHttp-Received-Millis")));
                dates = new Pair<>(sentDate, receivedDate);
            } catch (Exception e) {
                // The fallback uses one timestamp for both dates, so their difference is zero.
                Date currentDate = new Date();
                dates = new Pair<>(currentDate, currentDate);
            }
            return dates;
        } else {
            throw new Exception(response == null ? "Unknown error." : String.format("%s ( %d )", response.message(), response.code()));
        }
    }

    /**
     * For example, forceUpdate false while offline gives NETWORK_UNAVAILABLE, allowing cached data
     * up to 7 days old.
     */
    private static CacheControl getCacheControl(boolean forceUpdate) {
        return forceUpdate ? CacheControl.FORCE_NETWORK : (sNetworkUtils.isOnline() ? NETWORK_AVAILABLE : NETWORK_UNAVAILABLE);
    }

    /**
     * Maps each supported verb to the method string handed to Request.Builder.method.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");

        private final String mName;

        HttpMethod(String name) {
            mName = name;
        }

        public String getMethodName() {
            return mName;
        }
    }

    public enum ResponseType {
        Cache,
        Network;

        /**
         * Returns null when the response is null or has neither a network nor a cache response.
         */
        public static ResponseType getResponseType(Response response) {
            ResponseType type = null;
            if (response != null) {
                // Network is checked first, so a cached response revalidated with the server (both
                // parts present) counts as Network.
                if (response.networkResponse() != null) {
                    type = Network;
                } else if (response.cacheResponse() != null) {
                    type = Cache;
                }
            }
            return type;
        }
    }

    /**
     * Wraps one Request and the latest OkHttp Call made from it; each execute or enqueue makes a
     * fresh Call, because an OkHttp Call can run only once.
     */
    public static class HttpCall {
        /**
         * Set when the wrapper is built, not when the request is sent.
         */
        private long mCallTime;
        /**
         * Set only by the async callbacks and cleared on each enqueue, so execute never changes
         * it.
         */
        private boolean mCompleted;
        private Request mCurrentRequest;
        /**
         * Replaced on every execute and enqueue; the async failure handler compares against it to
         * drop results from superseded calls.
         */
        private Call mCurrentCall;
        /**
         * Kept so retry can enqueue again with the same callback.
         */
        private Callback mResponseCallback;
        /**
         * Counts async runs started by enqueue and retry, and is logged after each one.
         */
        private int mAsyncExecutionCount;

        public HttpCall(Request request) {
            mCallTime = System.currentTimeMillis();
            mCurrentRequest = request;
            mAsyncExecutionCount = 0;
        }

        public static HttpCall getHttpCall(Request request) {
            return new HttpCall(request);
        }

        public long getCallTime() {
            return mCallTime;
        }

        public long getElapsedTime() {
            return getElapsedTime(System.currentTimeMillis());
        }

        /**
         * For example, a wrapper built at time 1000 gives getElapsedTime(1500) = 500 ms.
         */
        public long getElapsedTime(final long time) {
            return time - mCallTime;
        }

        public void setResponseCallback(Callback responseCallback) {
            mResponseCallback = responseCallback;
        }

        /**
         * Cancels any call in flight and only starts the new call once that cancel finishes, so
         * two calls from this wrapper never run side by side.
         */
        public void enqueue(final Callback responseCallback) {
            mResponseCallback = responseCallback;
            mCompleted = false;
            cancel(new CancelCallback() {
                @Override
                public void onCanceled() {
                    final Call call = getNewCall();
                    mCurrentCall = call;
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A failure from a call that was since replaced, such as the one just
                            // canceled, is ignored rather than reported to the current callback.
                            if (call != mCurrentCall) {
                                return;
                            }
                            mCompleted = true;
                            if (mResponseCallback != null) {
                                mResponseCallback.onFailure(request, e);
                            }
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            mCompleted = true;
                            if (mResponseCallback != null) {
                                mResponseCallback.onResponse(response);
                            }
                        }
                    });
                    // Counted and logged right after the call is queued, whatever its outcome.
                    mAsyncExecutionCount++;
                    Log.i(HttpCall.class.getSimpleName(), String.format("(%s) ASYNC_EXECUTION_COUNT: %d", toString(), mAsyncExecutionCount));
                }
            });
        }

        /**
         * Runs a fresh call synchronously on the caller's thread without canceling an earlier one;
         * returns null when there is no request.
         */
        public Response execute() throws Exception {
            mCurrentCall = getNewCall();
            return mCurrentCall != null ? mCurrentCall.execute() : null;
        }

        /**
         * Does nothing when there is no request; otherwise rebuilds the request and goes through
         * enqueue, which cancels the current call first.
         */
        public void retry() {
            if (mCurrentRequest != null) {
                mCurrentRequest = HttpHelper.getNewRequest(mCurrentRequest);
                enqueue(mResponseCallback);
            }
        }

        /**
         * Always a new Call from the shared client, or null when there is no request.
         */
        public Call getNewCall() {
            return mCurrentRequest != null ? HttpHelper.OKHTTP_CLIENT.newCall(mCurrentRequest) : null;
        }

        public Call getCurrentCall() {
            return mCurrentCall;
        }

        /**
         * With a current call, cancels it on a background thread and then runs the callback on
         * that thread; without one, runs the callback at once on the caller's thread.
         */
        public void cancel(final CancelCallback cancelCallback) {
            if (mCurrentCall != null) {
                AppHelper.runInBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCurrentCall.cancel();
                        } catch (Throwable e) {
                            Log.w(getClass().getSimpleName(), "Call Not Canceled!", e);
                        } finally {
                            // Runs in finally so the follow-up step, such as enqueue starting the
                            // next call, still happens if cancel throws.
                            if (cancelCallback != null) {
                                cancelCallback.onCanceled();
                            }
                        }
                    }
                });
            } else if (cancelCallback != null) {
                cancelCallback.onCanceled();
            }
        }

        /**
         * With no current call, readField throws, which is caught, so the result is false.
         */
        public boolean isExecuted() {
            boolean isExecuted;
            try {
                // Reads the call's private "executed" flag reflectively
                isExecuted = (Boolean) FieldUtils.readField(mCurrentCall, "executed", true);
            } catch (Exception e) {
                e.printStackTrace();
                isExecuted = false;
            }
            return isExecuted;
        }

        /**
         * Any exception, including a null current call, is treated as not canceled.
         */
        public boolean isCanceled() {
            boolean isCanceled;
            try {
                isCanceled = mCurrentCall.isCanceled();
            } catch (Exception e) {
                e.printStackTrace();
                isCanceled = false;
            }
            return isCanceled;
        }

        public boolean isCompleted() {
            return mCompleted;
        }

        /**
         * True only while the current call has started, no async result has arrived and it was not
         * canceled.
         */
        public boolean isLoading() {
            return isExecuted() && !isCompleted() && !isCanceled();
        }

        public int getAsyncExecutionCount() {
            return mAsyncExecutionCount;
        }

        public String getUrl() {
            return mCurrentRequest.urlString();
        }

        /**
         * Two wrappers are equal when their requests have the same URL, regardless of method,
         * headers or body.
         */
        @Override
        public boolean equals(Object otherCall) {
            return this == otherCall
                    ? true
                    : !(otherCall instanceof HttpCall)
                    ? false
                    : mCurrentRequest.httpUrl().equals(((HttpCall) otherCall).mCurrentRequest.httpUrl());
        }

        @Override
        public int hashCode() {
            // Hashes the same URL that equals compares, keeping the two consistent for hash-based
            // collections.
            return mCurrentRequest.httpUrl().hashCode();
        }

        /**
         * Lets enqueue run its next step only after cancel has finished.
         */
        public static interface CancelCallback {
            public void onCanceled();
        }
    }
}
