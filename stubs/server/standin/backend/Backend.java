package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Stand-in for the app's own backend (api.backend.example: auth tokens, cards, comments, likes, pins, posts;
 * notification-dot-api.backend.example: GCM subscriptions) and for the Google Cloud Storage JSON API's simple
 * upload that the app posts photos to (www.googleapis.com). Everything lives in memory, seeded from
 * $standin.data/backend.json; every write changes what later requests return. Card JSON as the app parses it
 * (see the README's card format); the signed-in user's likes, pins and comments are added per request.
 */
public final class Backend implements StandInServer.Handler {
    public static final String HOST = "api.backend.example";
    public static final String NOTIFICATION_HOST = "notification-dot-" + HOST;
    public static final String GCS_HOST = "www.googleapis.com";
    /** What the Google sign-in stand-in's GoogleAuthUtil.getToken returns: this prefix, then the account name. */
    private static final String GOOGLE_TOKEN_PREFIX = "standin-google:";

    private final Set<String> mAllowedDomains = new HashSet<>();
    private final JsonObject mNewPerson;
    private final List<JsonObject> mBucketTags = new ArrayList<>(); // the seed's buckets: {id, name[, tag]}
    private final Map<Long, JsonObject> mCards = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mPeople = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> mLikes = new HashMap<>();      // card id -> person ids
    private final Map<Long, Set<Long>> mDislikes = new HashMap<>();
    private final Map<Long, LinkedHashSet<Long>> mPins = new HashMap<>(); // person id -> card ids, in pin order
    private final Map<Long, List<JsonObject>> mComments = new HashMap<>();  // card id -> comments, oldest first
    private final Map<String, Long> mPosts = new HashMap<>();         // providerContentId -> card id
    private final Map<String, Session> mSessions = new HashMap<>();   // auth token -> session
    private final Map<String, Long> mRefreshTokens = new HashMap<>(); // refresh token -> person id
    private final Map<String, JsonObject> mSubscriptions = new LinkedHashMap<>();
    private final Map<String, StoredObject> mObjects = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mSigningKey = new byte[32];
    private long mTokenLifetimeMillis;
    private long mNextCardId = 1;
    private long mNextPersonId = 1;
    private long mNextCommentKey = 1;

    private static final class Session {
        final long personId;
        final String refreshToken;
        final long expiresAt;

        Session(long personId, String refreshToken, long expiresAt) {
            this.personId = personId;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    private static final class StoredObject {
        final JsonObject metadata;
        final byte[] data;

        StoredObject(JsonObject metadata, byte[] data) {
            this.metadata = metadata;
            this.data = data;
        }
    }

    /** Loads $standin.data/backend.json (default stubs/data) and serves the backend's hosts on {@code server}. */
    public static Backend install(StandInServer server) throws Exception {
        File file = new File(System.getProperty("standin.data", "stubs/data"), "backend.json");
        Backend backend = new Backend(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        server.register(HOST, backend).register(NOTIFICATION_HOST, backend).register(GCS_HOST, backend);
        return backend;
    }

    public Backend(String seedJson) {
        JsonObject seed = parse(seedJson).getAsJsonObject();
        mRandom.nextBytes(mSigningKey);
        for (JsonElement domain : seed.getAsJsonArray("allowedDomains")) {
            mAllowedDomains.add(domain.getAsString().toLowerCase(Locale.ROOT));
        }
        mTokenLifetimeMillis = Long.getLong("standin.tokenLifetimeSeconds", seed.get("tokenLifetimeSeconds").getAsLong()) * 1000;
        mNewPerson = seed.getAsJsonObject("newPerson");
        for (JsonElement bucket : seed.getAsJsonArray("buckets")) {
            mBucketTags.add(bucket.getAsJsonObject());
        }
        for (JsonElement person : seed.getAsJsonArray("people")) {
            long id = person.getAsJsonObject().get("personId").getAsLong();
            mPeople.put(id, person.getAsJsonObject());
            mNextPersonId = Math.max(mNextPersonId, id + 1);
        }
        for (JsonElement card : seed.getAsJsonArray("cards")) {
            long id = card.getAsJsonObject().get("id").getAsLong();
            mCards.put(id, card.getAsJsonObject());
            mNextCardId = Math.max(mNextCardId, id + 1);
        }
        for (Map.Entry<String, JsonElement> like : seed.getAsJsonObject("likes").entrySet()) {
            for (JsonElement person : like.getValue().getAsJsonArray()) {
                set(mLikes, Long.parseLong(like.getKey())).add(person.getAsLong());
            }
        }
        for (Map.Entry<String, JsonElement> pins : seed.getAsJsonObject("pins").entrySet()) {
            for (JsonElement card : pins.getValue().getAsJsonArray()) {
                pinsOf(Long.parseLong(pins.getKey())).add(card.getAsLong());
            }
        }
        for (JsonElement element : seed.getAsJsonArray("comments")) {
            JsonObject seedComment = element.getAsJsonObject();
            addComment(seedComment.get("card").getAsLong(), mPeople.get(seedComment.get("authorId").getAsLong()),
                    seedComment.get("body").getAsString(), seedComment.get("commentDate").getAsLong());
        }
    }

    /** Lifetime of auth tokens issued from now on (a test shortens it to see a token expire). */
    public synchronized void setTokenLifetimeMillis(long millis) {
        mTokenLifetimeMillis = millis;
    }

    /** The GCM subscriptions received, oldest first (one per registration token). */
    public synchronized List<JsonObject> subscriptions() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject subscription : mSubscriptions.values()) {
            result.add(copy(subscription));
        }
        return result;
    }

    @Override
    public synchronized Reply handle(Request r) throws Exception {
        String[] p = Arrays.stream(r.path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        if (GCS_HOST.equals(r.host)) {
            return storage(r, p);
        }
        if (NOTIFICATION_HOST.equals(r.host)) {
            // api/tenants/{tenant}/notification/v1/subscriptions
            if (p.length == 6 && p[1].equals("tenants") && p[3].equals("notification") && p[5].equals("subscriptions")
                    && r.method.equals("POST")) {
                return subscribe(r);
            }
            return notFound(r);
        }
        if (p.length == 0) {
            return Reply.json(200, "{\"service\":\"backend stand-in\"}"); // the app's reachability probe
        }
        if (p.length == 2 && p[0].equals("img")) {
            return image(p[1]);
        }
        if (p.length < 4 || !p[0].equals("api") || !p[2].equals("v1")) {
            return notFound(r);
        }
        String[] a = Arrays.copyOfRange(p, 3, p.length); // after /api/{tenant}/v1
        if (a[0].equals("auth") && a.length == 2 && r.method.equals("POST")) {
            switch (a[1]) {
                case "token": return signIn(r);
                case "refresh-token": return refresh(r);
                case "revoke-token": return revoke(r);
            }
            return notFound(r);
        }
        if (!a[0].equals("cards")) {
            return notFound(r);
        }
        JsonObject me = authenticate(r);
        if (me == null) {
            return error(401, "invalid or expired auth token");
        }
        String route = r.method + " " + (a.length == 1 ? "cards"
                : a.length == 3 && a[1].equals("user") && a[2].equals("pins") ? "pins"
                : a.length == 2 ? "card" : a.length == 3 ? a[2] : a.length == 4 && a[2].equals("comments") ? "comment" : "");
        switch (route) {
            case "GET cards": return list(me, r.param("q"), r.param("limit"));
            case "PUT cards": return post(me, parse(r.text()).getAsJsonObject());
            case "GET pins": return pinned(me);
            case "GET card": return details(me, a[1], intParam(r, "maxComments", 0), intParam(r, "limit", 0));
        }
        long cardId;
        try {
            cardId = Long.parseLong(a[1]);
        } catch (NumberFormatException e) {
            return notFound(r);
        }
        JsonObject card = mCards.get(cardId);
        if (card == null || isTrue(card, "deleted")) {
            return error(404, "no card " + cardId);
        }
        long person = personId(me);
        switch (route) {
            case "DELETE card":
                if (!mayChange(me, card)) {
                    return error(403, "only the author or a moderator may delete this card");
                }
                card.addProperty("deleted", true);
                return data(serve(card, person, 0));
            case "PUT like":
                set(mLikes, cardId).add(person);
                set(mDislikes, cardId).remove(person);
                return data(activity(cardId, person));
            case "DELETE like":
                set(mLikes, cardId).remove(person);
                return data(activity(cardId, person));
            case "PUT dislike":
                set(mDislikes, cardId).add(person);
                set(mLikes, cardId).remove(person);
                return data(activity(cardId, person));
            case "DELETE dislike":
                set(mDislikes, cardId).remove(person);
                return data(activity(cardId, person));
            case "PUT pin":
                pinsOf(person).add(cardId);
                return data(activity(cardId, person));
            case "DELETE pin":
                pinsOf(person).remove(cardId);
                return data(activity(cardId, person));
            case "GET comments": {
                JsonObject reply = new JsonObject();
                reply.addProperty("type", "comments");
                reply.add("comments", newestComments(cardId, intParam(r, "maxComments", Integer.MAX_VALUE)));
                return Reply.json(200, reply.toString());
            }
            case "POST comments": {
                JsonElement body = parse(r.text()).getAsJsonObject().get("body");
                if (body == null || body.isJsonNull() || body.getAsString().trim().isEmpty()) {
                    return error(400, "a comment needs a body");
                }
                JsonObject comment = addComment(cardId, me, body.getAsString(), System.currentTimeMillis());
                JsonObject key = new JsonObject();
                key.add("key", comment.get("key"));
                return data(key);
            }
            case "DELETE comment":
                for (Iterator<JsonObject> it = comments(cardId).iterator(); it.hasNext(); ) {
                    JsonObject comment = it.next();
                    if (comment.get("key").getAsString().equals(a[3])) {
                        if (comment.get("authorId").getAsLong() != person && !hasScope(me, "MODERATOR")) {
                            return error(403, "only the author or a moderator may delete this comment");
                        }
                        it.remove();
                        return data(comment);
                    }
                }
                return error(404, "no comment " + a[3]);
        }
        return notFound(r);
    }

    // ---- auth ----

    private Reply signIn(Request r) {
        String provider = r.header("x-auth-service-provider");
        if (provider == null) {
            return error(403, "anonymous access is not enabled for this event");
        }
        String token = r.header("x-auth-oauth2-token");
        if (!"googleplus".equals(provider) || token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) {
            return error(401, "invalid " + provider + " token");
        }
        String email = token.substring(GOOGLE_TOKEN_PREFIX.length()).toLowerCase(Locale.ROOT);
        String domain = email.substring(email.indexOf('@') + 1);
        if (!mAllowedDomains.contains(domain)) {
            // No reason phrase (as over HTTP/2): the app then reads the refusal from the body (UserManager).
            return Reply.text(403, domain + " is not an allowed domain").reason("");
        }
        JsonObject person = null;
        for (JsonObject known : mPeople.values()) {
            if (known.get("email").getAsString().equalsIgnoreCase(email)) {
                person = known;
            }
        }
        if (person == null) {
            person = copy(mNewPerson);
            person.addProperty("personId", mNextPersonId++);
            person.addProperty("email", email);
            person.addProperty("name", nameFromEmail(email));
            person.addProperty("imageUrl", "https://" + HOST + "/img/person-" + mnemonic(email) + ".png");
            mPeople.put(person.get("personId").getAsLong(), person);
        }
        ensurePersonCard(person);
        String refreshToken = randomToken();
        mRefreshTokens.put(refreshToken, personId(person));
        JsonObject reply = new JsonObject();
        reply.addProperty("authToken", issue(person, refreshToken));
        reply.addProperty("refreshToken", refreshToken);
        return Reply.json(200, reply.toString());
    }

    private Reply refresh(Request r) {
        String refreshToken = r.header("x-auth-refresh-token");
        Long person = refreshToken == null ? null : mRefreshTokens.get(refreshToken);
        if (person == null) {
            return error(401, "unknown refresh token");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("authToken", issue(mPeople.get(person), refreshToken));
        reply.addProperty("refreshToken", refreshToken);
        return Reply.json(200, reply.toString());
    }

    private Reply revoke(Request r) {
        String refreshToken = r.header("x-auth-refresh-token");
        boolean revoked = refreshToken != null && mRefreshTokens.remove(refreshToken) != null;
        mSessions.values().removeIf(session -> session.refreshToken.equals(refreshToken));
        JsonObject reply = new JsonObject();
        reply.addProperty("revoked", revoked);
        return Reply.json(200, reply.toString());
    }

    /** A JWT-layout token whose payload carries what the app's AuthUser reads. */
    private String issue(JsonObject person, String refreshToken) {
        long now = System.currentTimeMillis();
        long expiresAt = now + mTokenLifetimeMillis;
        JsonObject payload = new JsonObject();
        payload.addProperty("personId", String.valueOf(personId(person)));
        payload.addProperty("email", person.get("email").getAsString());
        payload.add("scopes", person.get("scopes"));
        payload.add("defaultTag", person.get("tag"));
        payload.addProperty("iat", now / 1000);
        payload.addProperty("exp", (expiresAt + 999) / 1000);
        payload.addProperty("jti", randomToken());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSigningKey, "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            mSessions.put(token, new Session(personId(person), refreshToken, expiresAt));
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The person behind X-Auth-Token, or null when the token is unknown, revoked or expired. */
    private JsonObject authenticate(Request r) {
        String token = r.header("x-auth-token") != null ? r.header("x-auth-token") : r.header("x-access-token");
        Session session = token == null ? null : mSessions.get(token);
        if (session != null && session.expiresAt <= System.currentTimeMillis()) {
            mSessions.remove(token);
            session = null;
        }
        return session == null ? null : mPeople.get(session.personId);
    }

    // ---- cards ----

    private Reply list(JsonObject me, String q, String limitParam) {
        List<String> terms = new ArrayList<>();
        for (String term : (q == null ? "" : q).split("(?i)\\s+and\\s+")) {
            term = term.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        Set<String> categories = new HashSet<>();
        for (JsonObject card : mCards.values()) {
            categories.addAll(strings(card, "categories"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : mCards.values()) {
            boolean matches = !isTrue(card, "deleted");
            for (String term : terms) {
                // A category name matches by category only; any other term is searched in the card's text.
                matches &= categories.contains(term) ? strings(card, "categories").contains(term) : text(card).contains(term);
            }
            if (matches) {
                found.add(card);
            }
        }
        found.sort(ORDER);
        int limit = limitParam == null ? Integer.MAX_VALUE : Integer.parseInt(limitParam);
        // Events go into one bucket per day; other cards into the first seed bucket whose tag they carry, else the
        // seed bucket without a tag; tagged buckets are served in the seed's order.
        Map<String, JsonObject> days = new TreeMap<>();
        Map<String, JsonObject> tagged = new LinkedHashMap<>();
        JsonObject latest = null;
        for (JsonObject tag : mBucketTags) {
            latest = latest == null && !tag.has("tag") ? bucket(tag.get("id").getAsString(), tag.get("name").getAsString()) : latest;
        }
        for (JsonObject card : found.subList(0, Math.min(limit, found.size()))) {
            JsonObject bucket = latest;
            if (card.has("eventStartTime")) {
                ZonedDateTime start = Instant.ofEpochMilli(card.get("eventStartTime").getAsLong()).atZone(ZoneId.of(
                        card.has("eventTimeZone") ? card.get("eventTimeZone").getAsString() : "America/Los_Angeles"));
                String day = "day-" + start.toLocalDate();
                bucket = days.computeIfAbsent(day, id -> bucket(id, start.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))));
            } else {
                for (JsonObject tag : mBucketTags) {
                    if (tag.has("tag") && strings(card, "categories").contains(tag.get("tag").getAsString())) {
                        bucket = tagged.computeIfAbsent(tag.get("id").getAsString(), id -> bucket(id, tag.get("name").getAsString()));
                        break;
                    }
                }
            }
            bucket.getAsJsonArray("cards").add(serve(card, personId(me), 1));
        }
        JsonArray buckets = new JsonArray();
        List<JsonObject> ordered = new ArrayList<>(days.values());
        ordered.add(latest);
        for (JsonObject tag : mBucketTags) {
            if (tagged.containsKey(tag.get("id").getAsString())) {
                ordered.add(tagged.get(tag.get("id").getAsString()));
            }
        }
        for (JsonObject bucket : ordered) {
            if (bucket.getAsJsonArray("cards").size() > 0) {
                bucket.addProperty("isDefault", buckets.size() == 0);
                buckets.add(bucket);
            }
        }
        return buckets(buckets);
    }

    private Reply pinned(JsonObject me) {
        JsonObject bucket = bucket("default", "Bookmarks");
        bucket.addProperty("isDefault", true);
        List<Long> pins = new ArrayList<>(pinsOf(personId(me)));
        for (int i = pins.size() - 1; i >= 0; i--) { // newest pin first
            JsonObject card = mCards.get(pins.get(i));
            if (card != null && !isTrue(card, "deleted")) {
                bucket.getAsJsonArray("cards").add(serve(card, personId(me), 1));
            }
        }
        JsonArray buckets = new JsonArray();
        buckets.add(bucket);
        return buckets(buckets);
    }

    private Reply details(JsonObject me, String mnemonic, int maxComments, int relatedLimit) {
        JsonObject card = null;
        for (JsonObject candidate : mCards.values()) {
            if (!isTrue(candidate, "deleted") && mnemonic.equals(candidate.get("mnemonic").getAsString())) {
                card = candidate;
            }
        }
        if (card == null) {
            return error(404, "no card " + mnemonic);
        }
        JsonObject open = bucket("opencard", null);
        open.getAsJsonArray("cards").add(serve(card, personId(me), maxComments));
        // Related: the other cards sharing the most categories with it.
        List<String> categories = strings(card, "categories");
        List<JsonObject> related = new ArrayList<>();
        for (JsonObject other : mCards.values()) {
            if (other != card && !isTrue(other, "deleted") && shared(categories, other) > 0) {
                related.add(other);
            }
        }
        related.sort(Comparator.comparingInt((JsonObject other) -> -shared(categories, other)).thenComparing(ORDER));
        JsonObject relatedBucket = bucket("related", null);
        for (JsonObject other : related.subList(0, Math.min(relatedLimit, related.size()))) {
            relatedBucket.getAsJsonArray("cards").add(serve(other, personId(me), 0));
        }
        JsonArray buckets = new JsonArray();
        buckets.add(open);
        buckets.add(relatedBucket);
        return buckets(buckets);
    }

    /** PUT /cards: creates a card (no "id"), or edits the card with that id; a retried post (same providerContentId) is one card. */
    private Reply post(JsonObject me, JsonObject body) {
        JsonObject card;
        Long postedId = body.has("providerContentId") ? mPosts.get(body.get("providerContentId").getAsString()) : null;
        if (body.has("id") || postedId != null) {
            card = mCards.get(body.has("id") ? body.get("id").getAsLong() : postedId);
            if (card == null || isTrue(card, "deleted")) {
                return error(404, "no card " + body.get("id"));
            }
            if (!mayChange(me, card)) {
                return error(403, "only the author or a moderator may edit this card");
            }
        } else {
            if (!hasScope(me, "PUBLISHER") && !hasScope(me, "MODERATOR")) {
                return error(403, "posting needs the PUBLISHER or MODERATOR scope");
            }
            card = new JsonObject();
            long id = mNextCardId++;
            card.addProperty("id", id);
            card.addProperty("mnemonic", uniqueMnemonic(body.has("title") && !body.get("title").isJsonNull() ? body.get("title").getAsString() : "", id));
            card.addProperty("authorId", personId(me));
            card.addProperty("authorDisplayName", me.get("name").getAsString());
            if (me.has("imageUrl")) {
                card.add("authorImageURL", me.get("imageUrl"));
            }
            card.addProperty("publishDate", System.currentTimeMillis());
            mCards.put(id, card);
        }
        if (body.has("providerContentId")) {
            mPosts.put(body.get("providerContentId").getAsString(), card.get("id").getAsLong());
        }
        if (body.has("categories")) {
            card.add("categories", body.get("categories"));
        }
        for (String[] key : new String[][] {{"title", "title"}, {"description", "summary"}, {"content", "content"}}) {
            card.remove(key[1]);
            if (body.has(key[0]) && !body.get(key[0]).isJsonNull()) {
                card.add(key[1], body.get(key[0]));
            }
        }
        if (body.has("attachments")) {
            JsonArray attachments = new JsonArray();
            for (JsonElement element : body.getAsJsonArray("attachments")) {
                attachments.add(attachment(element.getAsJsonObject()));
            }
            card.add("attachments", attachments);
        }
        return data(serve(card, personId(me), 1));
    }

    /** A posted attachment (the app's toPostCardJson keys) as the card format holds it. */
    private JsonObject attachment(JsonObject posted) {
        String type = posted.get("type").getAsString();
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        String[][] keys = {{"displayName", "displayName"}, {"contentURL", "video".equals(type) ? "url" : "drive".equals(type) ? "contentUrl" : "contentURL"},
                {"embedURL", "embedURL"}, {"embedType", "embedType"}, {"locationId", "locationId"}, {"documentType", "documentType"},
                {"originalImageURL", "video".equals(type) ? "imageUrl" : "imageURL"}, {"contentType", "imageType"},
                {"width", "imageWidth"}, {"height", "imageHeight"}};
        for (String[] key : keys) {
            if (posted.has(key[0]) && !posted.get(key[0]).isJsonNull()) {
                a.add(key[1], posted.get(key[0]));
            }
        }
        if ("photo".equals(type)) {
            a.add("originalImageURL", posted.get("originalImageURL"));
            StoredObject object = objectAt(posted.get("originalImageURL").getAsString());
            if (object != null && (!a.has("imageWidth") || a.get("imageWidth").getAsInt() <= 0)) {
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(object.data));
                    a.addProperty("imageWidth", image.getWidth());
                    a.addProperty("imageHeight", image.getHeight());
                } catch (Exception e) {
                    // not an image ImageIO reads: sizes stay unknown
                }
            }
        }
        return a;
    }

    /** The card as the signed-in person sees it: their likes/pin, the counters and the newest comments. */
    private JsonObject serve(JsonObject card, long person, int maxComments) {
        JsonObject served = copy(card);
        long id = card.get("id").getAsLong();
        served.add("userActivity", activity(id, person));
        served.add("comments", newestComments(id, maxComments));
        return served;
    }

    private JsonObject activity(long cardId, long person) {
        int pins = 0;
        for (Set<Long> pinned : mPins.values()) {
            pins += pinned.contains(cardId) ? 1 : 0;
        }
        JsonObject activity = new JsonObject();
        activity.addProperty("like", set(mLikes, cardId).contains(person));
        activity.addProperty("dislike", set(mDislikes, cardId).contains(person));
        activity.addProperty("pin", pinsOf(person).contains(cardId));
        activity.addProperty("likeCounter", set(mLikes, cardId).size());
        activity.addProperty("dislikeCounter", set(mDislikes, cardId).size());
        activity.addProperty("pinCounter", pins);
        activity.addProperty("commentsCounter", comments(cardId).size());
        return activity;
    }

    private JsonObject addComment(long cardId, JsonObject author, String body, long date) {
        JsonObject comment = new JsonObject();
        comment.addProperty("key", "c-" + mNextCommentKey++);
        comment.addProperty("body", body);
        comment.addProperty("commentDate", date);
        comment.addProperty("authorId", personId(author));
        comment.addProperty("authorName", author.get("name").getAsString());
        if (author.has("imageUrl")) {
            comment.add("authorAvatarUrl", author.get("imageUrl"));
        }
        comments(cardId).add(comment);
        return comment;
    }

    private JsonArray newestComments(long cardId, int max) {
        List<JsonObject> all = comments(cardId);
        JsonArray result = new JsonArray();
        for (JsonObject comment : all.subList(Math.max(0, all.size() - Math.max(0, max)), all.size())) {
            result.add(copy(comment));
        }
        return result;
    }

    /** A person signing in for the first time gets their attendee card (the app opens it by their mnemonic). */
    private void ensurePersonCard(JsonObject person) {
        String mnemonic = mnemonic(person.get("email").getAsString());
        for (JsonObject card : mCards.values()) {
            if (mnemonic.equals(card.get("mnemonic").getAsString())) {
                return;
            }
        }
        JsonObject card = new JsonObject();
        long id = mNextCardId++;
        card.addProperty("id", id);
        card.addProperty("mnemonic", mnemonic);
        JsonArray categories = new JsonArray();
        categories.add("attendees");
        card.add("categories", categories);
        card.add("personName", person.get("name"));
        card.add("email", person.get("email"));
        if (person.has("imageUrl")) {
            card.add("personImageUrl", person.get("imageUrl"));
        }
        JsonArray tags = new JsonArray();
        tags.add(person.get("tag"));
        card.add("tags", tags);
        mCards.put(id, card);
    }

    // ---- GCM subscriptions ----

    private Reply subscribe(Request r) {
        JsonObject me = authenticate(r);
        if (me == null) {
            return error(401, "invalid or expired auth token");
        }
        JsonObject subscription = parse(r.text()).getAsJsonObject();
        if (!subscription.has("registrationToken") || subscription.get("registrationToken").getAsString().isEmpty()) {
            return error(400, "a subscription needs a registrationToken");
        }
        subscription.addProperty("createdAt", System.currentTimeMillis());
        mSubscriptions.remove(subscription.get("registrationToken").getAsString());
        mSubscriptions.put(subscription.get("registrationToken").getAsString(), subscription);
        return data(subscription);
    }

    // ---- Cloud Storage (JSON API): simple upload, object metadata and media ----

    private Reply storage(Request r, String[] p) throws Exception {
        // POST /upload/storage/v1/b/{bucket}/o?uploadType=media&name=...
        if (r.method.equals("POST") && p.length == 6 && p[0].equals("upload") && p[3].equals("b") && p[5].equals("o")) {
            String name = r.param("name");
            if (!"media".equals(r.param("uploadType")) || name == null || name.isEmpty()) {
                return error(400, "uploadType=media and a name are required");
            }
            String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            long generation = System.currentTimeMillis() * 1000 + mObjects.size() % 1000;
            String contentType = r.header("content-type") != null ? r.header("content-type") : "application/octet-stream";
            // This metadata has no etag, crc32c, metageneration, updated or storageClass fields,
            // all of which Cloud Storage returns for an object.
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", "storage#object");
            meta.addProperty("id", p[4] + "/" + name + "/" + generation);
            meta.addProperty("selfLink", "https://" + GCS_HOST + "/storage/v1/b/" + p[4] + "/o/" + encoded);
            meta.addProperty("mediaLink", "https://" + GCS_HOST + "/download/storage/v1/b/" + p[4] + "/o/" + encoded
                    + "?generation=" + generation + "&alt=media");
            meta.addProperty("name", name);
            meta.addProperty("bucket", p[4]);
            meta.addProperty("generation", String.valueOf(generation));
            meta.addProperty("contentType", contentType);
            meta.addProperty("size", String.valueOf(r.body.length));
            meta.addProperty("md5Hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.body)));
            meta.addProperty("timeCreated", Instant.now().toString());
            mObjects.put(p[4] + "/" + name, new StoredObject(meta, r.body));
            return Reply.json(200, meta.toString());
        }
        // GET /download/storage/v1/b/{bucket}/o/{name} (media) or /storage/v1/b/{bucket}/o/{name} (metadata)
        int at = p.length > 0 && p[0].equals("download") ? 1 : 0;
        if (r.method.equals("GET") && p.length > at + 5 && p[at].equals("storage") && p[at + 2].equals("b") && p[at + 4].equals("o")) {
            StoredObject object = mObjects.get(p[at + 3] + "/" + String.join("/", Arrays.copyOfRange(p, at + 5, p.length)));
            if (object == null) {
                // The error body is the flat {"error": message} of error(), whereas Google's JSON
                // APIs nest it as {"error": {"code", "message", "errors"}}.
                return error(404, "No such object");
            }
            return at == 1 || "media".equals(r.param("alt"))
                    ? Reply.bytes(200, object.metadata.get("contentType").getAsString(), object.data)
                    : Reply.json(200, object.metadata.toString());
        }
        // Object listing (/o with no name), deletes and every other Cloud Storage call end here
        // with 404, whereas Cloud Storage serves them.
        return notFound(r);
    }

    private StoredObject objectAt(String mediaLink) {
        for (StoredObject object : mObjects.values()) {
            if (mediaLink.equals(object.metadata.get("mediaLink").getAsString())) {
                return object;
            }
        }
        return null;
    }

    /** GET /img/{name}.png|jpg: the pictures the seed cards point at, drawn from the name (no image files, no fonts). */
    private Reply image(String file) throws Exception {
        boolean avatar = file.startsWith("person-");
        BufferedImage image = new BufferedImage(avatar ? 256 : 800, avatar ? 256 : 450, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (file.hashCode() & 0xff) / 255f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.8f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.55f));
        g.fillOval(image.getWidth() / 2 - 80, image.getHeight() / 2 - 80, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String format = file.endsWith(".jpg") ? "jpg" : "png";
        ImageIO.write(image, format, out);
        return Reply.bytes(200, "image/" + (format.equals("jpg") ? "jpeg" : "png"), out.toByteArray());
    }

    // ---- helpers ----

    /** Events by start time, then newest first, then by name/title. */
    private static final Comparator<JsonObject> ORDER = Comparator
            .comparingLong((JsonObject c) -> c.has("eventStartTime") ? c.get("eventStartTime").getAsLong() : Long.MAX_VALUE)
            .thenComparingLong(c -> c.has("publishDate") ? -c.get("publishDate").getAsLong() : 0)
            .thenComparing(c -> (c.has("personName") ? c.get("personName") : c.has("title") ? c.get("title") : new JsonPrimitive(""))
                    .getAsString().toLowerCase(Locale.ROOT));

    private static String text(JsonObject card) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"title", "summary", "content", "authorDisplayName", "eventLocation", "personName",
                "personTitle", "companyName", "skills", "tags"}) {
            if (card.has(key)) {
                sb.append(card.get(key)).append(' ');
            }
        }
        if (card.has("attachments")) {
            for (JsonElement attachment : card.getAsJsonArray("attachments")) {
                sb.append(attachment.getAsJsonObject().get("displayName")).append(' ');
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static int shared(List<String> categories, JsonObject card) {
        int count = 0;
        for (String category : strings(card, "categories")) {
            count += categories.contains(category) ? 1 : 0;
        }
        return count;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> result = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                result.add(element.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    private boolean mayChange(JsonObject me, JsonObject card) {
        return hasScope(me, "MODERATOR") || (card.has("authorId") && card.get("authorId").getAsLong() == personId(me));
    }

    private static boolean hasScope(JsonObject person, String scope) {
        return strings(person, "scopes").contains(scope.toLowerCase(Locale.ROOT));
    }

    private static boolean isTrue(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static long personId(JsonObject person) {
        return person.get("personId").getAsLong();
    }

    /** As the app's TextUtils.generateMnemonic: non-word chars become '-', runs of one char collapse. */
    static String mnemonic(String text) {
        return text.replaceAll("[\\W]|_", "-").replaceAll("(.)\\1+", "$1");
    }

    private String uniqueMnemonic(String title, long id) {
        String base = mnemonic(title.trim().toLowerCase(Locale.ROOT)).replaceAll("^-|-$", "");
        for (JsonObject card : mCards.values()) {
            if (card.get("mnemonic").getAsString().equals(base)) {
                return base + "-" + id;
            }
        }
        return base.isEmpty() ? "card-" + id : base;
    }

    private static String nameFromEmail(String email) {
        StringBuilder name = new StringBuilder();
        for (String word : email.substring(0, email.indexOf('@')).split("[._+-]+")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static <K> Set<Long> set(Map<K, Set<Long>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>());
    }

    private LinkedHashSet<Long> pinsOf(long person) {
        return mPins.computeIfAbsent(person, k -> new LinkedHashSet<>());
    }

    private List<JsonObject> comments(long cardId) {
        return mComments.computeIfAbsent(cardId, k -> new ArrayList<>());
    }

    private static int intParam(Request r, String name, int fallback) {
        String value = r.param(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static JsonObject bucket(String id, String name) {
        JsonObject bucket = new JsonObject();
        bucket.addProperty("id", id);
        if (name != null) {
            bucket.addProperty("name", name);
        }
        bucket.add("cards", new JsonArray());
        return bucket;
    }

    private static Reply buckets(JsonArray buckets) {
        JsonObject reply = new JsonObject();
        reply.add("buckets", buckets);
        return Reply.json(200, reply.toString());
    }

    private static Reply data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return Reply.json(200, reply.toString());
    }

    private static Reply error(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return Reply.json(status, reply.toString());
    }

    private static Reply notFound(Request r) {
        return error(404, "no stand-in for " + r.method + " " + r.host + r.path);
    }

    @SuppressWarnings("deprecation")
    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static JsonObject copy(JsonObject object) {
        return parse(object.toString()).getAsJsonObject();
    }
}
