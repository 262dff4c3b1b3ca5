package br.com.lanlelio.smartcanvas.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import com.squareup.okhttp.Connection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import okio.Buffer;
import okio.GzipSource;

/** Rules under the jobs: schedule times in the event's time zone, the secure store, gzipped posts, shared memory. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static final long KEYNOTE = 1476288000000L; // 2016-10-12 16:00 UTC

    /** The same instant shows in the time zone it is given (the event's), not the device's. */
    @Test
    public void scheduleTimesFollowTheEventsTimeZone() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone device = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            TimeZone la = TimeZone.getTimeZone("America/Los_Angeles");
            TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
            assertEquals("Oct 12, 2016|9:00 AM", text(DateHelper.printSmartDate(KEYNOTE, 2, la) + "|" + DateHelper.printSmartTime(KEYNOTE, 3, la)));
            assertEquals("Oct 13, 2016|1:00 AM", text(DateHelper.printSmartDate(KEYNOTE, 2, tokyo) + "|" + DateHelper.printSmartTime(KEYNOTE, 3, tokyo)));
            // as the schedule's event card shows it, in the card's own time zone
            assertEquals("Oct 12, 2016   9:00  - 10:00 AM PST", text(event("America/Los_Angeles").getEventFormattedDate()));
            assertTrue(text(event("Asia/Tokyo").getEventFormattedDate()).startsWith("Oct 13, 2016   1:00  - 2:00 AM"));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(device);
        }
    }

    /** A value stored under one secret comes back under it (a new store: the app restarted), is not kept in plain
     *  text, and gives nothing under another secret. */
    @Test
    public void secureStoreRoundTripAndWrongSecret() {
        Context app = RuntimeEnvironment.getApplication();
        String user = "{\"authToken\":\"a.b.c\",\"name\":\"Ana Silva\",\"city\":\"São Paulo\"}";
        new SecureStorageHelper(app, "helpers_test", "s3cret").storeStringObject("user", user);

        SecureStorageHelper store = new SecureStorageHelper(app, "helpers_test", "s3cret");
        assertTrue(store.containsKey("user"));
        assertEquals(user, store.retrieveStringObject("user"));
        String raw = app.getSharedPreferences("helpers_test", Context.MODE_PRIVATE).getString("user", null);
        assertFalse(raw, raw.contains("Ana Silva") || raw.contains("authToken"));
        assertNull(new SecureStorageHelper(app, "helpers_test", "other").retrieveStringObject("user"));
        assertNull(store.retrieveStringObject("absent"));
        store.removeStringObject("user");
        assertFalse(store.containsKey("user"));
        assertNull(store.retrieveStringObject("user"));
    }

    /** A request body goes out gzipped (it gunzips to the original, same type); bodiless requests and bodies
     *  already encoded go out as they are. */
    @Test
    public void gzipInterceptorGzipsTheBody() throws Exception {
        String json = "{\"title\":\"Main stage\",\"categories\":[\"photos\"],\"content\":\"Olá\"}";
        Request put = new Request.Builder().url("https://api.backend.example/cards")
                .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        Request sent = intercept(put);
        assertEquals("gzip", sent.header("Content-Encoding"));
        assertEquals("PUT", sent.method());
        assertEquals(put.body().contentType(), sent.body().contentType());
        Buffer wire = new Buffer();
        sent.body().writeTo(wire);
        assertNotEquals(json, wire.clone().readUtf8());
        Buffer unzipped = new Buffer();
        new GzipSource(wire).read(unzipped, Long.MAX_VALUE);
        assertEquals(json, unzipped.readUtf8());

        Request get = new Request.Builder().url("https://api.backend.example/cards?q=x").build();
        assertSame(get, intercept(get));
        Request encoded = put.newBuilder().header("Content-Encoding", "identity").build();
        assertSame(encoded, intercept(encoded));
    }

    /** A notification's own memory travels in its Intent (parcelled): its entries find their objects once it is
     *  merged into the app's memory; a null object has no entry; process-wide entries keep their key. */
    @Test
    public void sharedMemoryEntriesSurviveSerialization() throws Exception {
        SharedMemoryUtils.clearSharedMemory();
        SharedMemoryUtils travelling = SharedMemoryUtils.getNewInstance();
        Card card = new Card(null, new JSONObject("{\"id\":4,\"mnemonic\":\"lunch-is-served\",\"title\":\"Lunch is served\"}"));
        Intent intent = new Intent()
                .putExtra("custom_shared_memory", travelling)
                .putExtra("card", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(travelling, card))
                .putExtra("none", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(travelling, (Card) null))
                .putExtra("local", SharedMemoryEntry.createCustomSharedMemoryEntryWithObject("kept"));
        Intent opened = parcelled(intent);

        SharedMemoryEntry<Card> entry = (SharedMemoryEntry<Card>) opened.getSerializableExtra("card");
        assertFalse(entry.hasObjectInSharedMemory());
        SharedMemoryUtils.getInstance().merge((SharedMemoryUtils) opened.getSerializableExtra("custom_shared_memory"));
        assertTrue(entry.hasObjectInSharedMemory());
        assertEquals("lunch-is-served", entry.getObjectFromSharedMemory().getMnemonic());
        assertEquals("Lunch is served", entry.getObjectFromSharedMemory().getTitle());
        assertFalse(((SharedMemoryEntry<?>) opened.getSerializableExtra("none")).hasObjectInSharedMemory());
        assertEquals("kept", ((SharedMemoryEntry<?>) opened.getSerializableExtra("local")).getObjectFromSharedMemory());
        SharedMemoryUtils.clearSharedMemory();
        assertFalse(entry.hasObjectInSharedMemory());
    }

    // ---- helpers ----

    private static String text(String shown) {
        return shown.replace('\u202f', ' ');
    }

    private static Event event(String timeZone) throws Exception {
        return new Card(null, new JSONObject("{\"id\":7,\"mnemonic\":\"opening-keynote\",\"eventStartTime\":" + KEYNOTE
                + ",\"eventEndTime\":" + (KEYNOTE + 3600000) + ",\"eventTimeZone\":\"" + timeZone + "\"}")).getBlock(Event.class, 0);
    }

    /** What the interceptor hands on down the chain. */
    private static Request intercept(final Request request) throws Exception {
        final Request[] sent = new Request[1];
        new GzipRequestInterceptor().intercept(new Interceptor.Chain() {
            @Override
            public Request request() {
                return request;
            }

            @Override
            public Response proceed(Request next) {
                sent[0] = next;
                return null;
            }

            @Override
            public Connection connection() {
                return null;
            }
        });
        return sent[0];
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
