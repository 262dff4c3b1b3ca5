/*
 * Checks helper rules without a server: DateHelper formatting through a Card's Event block,
 * SecureStorageHelper round trips, GzipRequestInterceptor on a proxied chain, and
 * SharedMemoryUtils entries carried in a parcelled Intent. The test that changes JVM-wide defaults
 * restores them in finally, so later tests run with the original locale and zone.
 */
package br.com.lanlelio.smartcanvas.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import br.com.lanlelio.smartcanvas.helpers.interceptors.GzipRequestInterceptor;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Event;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils.SharedMemoryEntry;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.TimeZone;

import okio.Buffer;
import okio.GzipSource;

/** Rules under the jobs: schedule times in the event's time zone, the secure store, gzipped posts, shared memory. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Start instant in epoch milliseconds; schedule() ends the event one hour (3,600,000 ms)
     * later.
     */
    private static final long KEYNOTE = 1476288000000L; // 2016-10-12 16:00 UTC

    /** The same instant shows in the time zone DateHelper is given (the event's), not the device's. */
    @Test
    public void scheduleTimesFollowTheEventsTimeZone() throws Exception {
        // The defaults are saved first because Locale and TimeZone defaults are JVM-wide and would
        // otherwise leak into other tests.
        Locale locale = Locale.getDefault();
        TimeZone device = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // The device zone differs from both event zones, so a formatter using the default zone
            // would produce different hours.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // as the schedule's event card shows it (DateHelper's date and times), in the card's own time zone
            assertEquals("Oct 12, 2016   9:00  - 10:00 AM PST", schedule("America/Los_Angeles"));
            // In Tokyo the same instant falls on the next calendar day, so both the date and the
            // hours move; only the prefix is checked, leaving the zone name unchecked.
            assertTrue(schedule("Asia/Tokyo").startsWith("Oct 13, 2016   1:00  - 2:00 AM"));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(device);
        }
    }

    /** A value comes back under its secret (in a new store, as after a restart), is not kept in plain, and not under another secret. */
    @Test
    public void secureStoreRoundTripAndWrongSecret() {
        Context app = RuntimeEnvironment.getApplication();
        String user = "{\"authToken\":\"a.b.c\",\"name\":\"Ana Silva\",\"city\":\"São Paulo\"}";
        // Written with one helper instance and read with another on the same preferences name, so
        // the value must come from storage rather than from memory.
        new SecureStorageHelper(app, "helpers_test", "s3cret").storeStringObject("user", user);

        SecureStorageHelper store = new SecureStorageHelper(app, "helpers_test", "s3cret");
        assertTrue(store.containsKey("user"));
        assertEquals(user, store.retrieveStringObject("user"));
        // The raw preference under the same key is read directly; it must contain neither the name
        // nor the token field name, so the value is not stored as plain text.
        String raw = app.getSharedPreferences("helpers_test", Context.MODE_PRIVATE).getString("user", null);
        assertFalse(raw, raw.contains("Ana Silva") || raw.contains("authToken"));
        // A store with a different secret gets null rather than garbage or an exception, and a
        // missing key also gives null.
        assertNull(new SecureStorageHelper(app, "helpers_test", "other").retrieveStringObject("user"));
        assertNull(store.retrieveStringObject("absent"));
    }

    /** A body goes out gzipped (gunzips to the original); bodiless or already encoded requests go out as they are. */
    @Test
    public void gzipInterceptorGzipsTheBody() throws Exception {
        String json = "{\"title\":\"Main stage\",\"categories\":[\"photos\"],\"content\":\"Olá\"}";
        Request put = new Request.Builder().url("https://api.backend.example/cards")
                .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        // intercept returns the request the interceptor passed to chain.proceed.
        Request sent = intercept(put);
        assertEquals("gzip", sent.header("Content-Encoding"));
        // The content type must survive; only the encoding header is added.
        assertEquals(put.body().contentType(), sent.body().contentType());
        Buffer wire = new Buffer();
        sent.body().writeTo(wire);
        Buffer unzipped = new Buffer();
        // Decompresses the bytes written to the wire into a second buffer, for comparison with the
        // JSON that was sent.
        new GzipSource(wire).read(unzipped, Long.MAX_VALUE);
        assertEquals(json, unzipped.readUtf8());

        Request get = new Request.Builder().url("https://api.backend.example/cards?q=x").build();
        // assertSame shows that a request without a body, or one already carrying
        // Content-Encoding, is passed on as the same object, not a copy.
        assertSame(get, intercept(get)); // no body
        Request encoded = put.newBuilder().header("Content-Encoding", "identity").build();
        assertSame(encoded, intercept(encoded));
    }

    /** A notification's memory travels in its parcelled Intent; its entries find their objects once it is merged. */
    @Test
    public void sharedMemoryEntriesSurviveSerialization() throws Exception {
        // The process-wide shared memory is cleared first, so the entry can only be found after
        // the merge below.
        SharedMemoryUtils.clearSharedMemory();
        // A separate instance that travels inside the Intent; entries created against it resolve
        // their object only once it is merged into getInstance().
        SharedMemoryUtils travelling = SharedMemoryUtils.getNewInstance();
        Card card = new Card(null, new JSONObject("{\"id\":4,\"mnemonic\":\"lunch-is-served\"}"));
        Intent intent = new Intent()
                .putExtra("custom_shared_memory", travelling)
                .putExtra("card", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(travelling, card))
                .putExtra("none", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(travelling, (Card) null))
                .putExtra("local", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject("kept"));
        // Writing the Intent to a Parcel and reading it back sends the serializable extras through
        // serialization, as when an Intent crosses processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent opened = Intent.CREATOR.createFromParcel(parcel);

        SharedMemoryEntry<Card> entry = (SharedMemoryEntry<Card>) opened.getSerializableExtra("card");
        // After the round trip the entry does not resolve until the travelling memory is merged.
        assertFalse(entry.hasObjectInSharedMemory());
        SharedMemoryUtils.getInstance().merge((SharedMemoryUtils) opened.getSerializableExtra("custom_shared_memory"));
        assertTrue(entry.hasObjectInSharedMemory());
        assertEquals("lunch-is-served", entry.getObjectFromSharedMemory().getMnemonic());
        // An entry made with a null object stays unresolved even after the merge, while the one
        // created without a custom memory ("local") still returns its object after the round trip.
        assertFalse(((SharedMemoryEntry<?>) opened.getSerializableExtra("none")).hasObjectInSharedMemory());
        assertEquals("kept", ((SharedMemoryEntry<?>) opened.getSerializableExtra("local")).getObjectFromSharedMemory());
    }

    /**
     * Builds a card with a start time, an end one hour later and the given zone, and returns the
     * formatted date line of its first Event block.
     */
    private static String schedule(String timeZone) throws Exception {
        return new Card(null, new JSONObject("{'id':7,'mnemonic':'keynote','eventStartTime':" + KEYNOTE + ",'eventEndTime':"
                + (KEYNOTE + 3600000) + ",'eventTimeZone':'" + timeZone + "'}")).getBlock(Event.class, 0).getEventFormattedDate();
    }

    /** What the interceptor hands on down the chain. */
    private static Request intercept(Request request) throws Exception {
        // A dynamic proxy stands in for Interceptor.Chain. request() returns the given request,
        // proceed(r) records r and returns null, and every other method returns null. The
        // interceptor's own return value is ignored; only what it passed on is checked.
        Request[] sent = new Request[1];
        new GzipRequestInterceptor().intercept((Interceptor.Chain) Proxy.newProxyInstance(HelpersTest.class.getClassLoader(),
                new Class<?>[] {Interceptor.Chain.class}, (proxy, method, args) -> {
                    sent[0] = method.getName().equals("proceed") ? (Request) args[0] : sent[0];
                    return method.getName().equals("request") ? request : null;
                }));
        return sent[0];
    }
}
