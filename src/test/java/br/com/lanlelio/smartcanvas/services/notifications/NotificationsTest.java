package br.com.lanlelio.smartcanvas.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.MenuItem;

import br.com.lanlelio.smartcanvas.BuildConfig;
import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.activities.NotificationsActivity;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Device;
import standin.StandInServer;
import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String IMG = "https://api.backend.example/img/";
    private static final String LUNCH = "{'id':4,'mnemonic':'lunch-is-served','title':'Lunch is served',"
            + "'text':'Lunch at the cafeteria until 14:00',"
            + "'author':{'id':1001,'displayName':'Ana Silva','image':{'url':'" + IMG + "person-ana.png'}}}";

    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive a test (one JVM): start signed out, as the app leaves itself on sign-out
        // (stored user, caches, notifications cleared), and without its flags.
        UserManager.getInstance().doLogin();
        ConfigManager.getInstance().clearStorage();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // its restart: not run
        server = Device.setUp("ana.silva@company.example");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Job: after sign-in the app registers with GCM and the backend holds this device's subscription. */
    @Test
    public void signInRegistersTheDeviceForPushes() throws Exception {
        Device.signIn();
        Device.runStartedServices();
        Backend backend = (Backend) server.handler(Backend.HOST);
        Device.waitUntil("the subscription", () -> !backend.subscriptions().isEmpty());

        List<JsonObject> subscriptions = backend.subscriptions();
        assertEquals(1, subscriptions.size());
        String token = subscriptions.get(0).get("registrationToken").getAsString();
        assertTrue(token, token.startsWith("standin-gcm:" + BuildConfig.TENANT_SENDER_ID + ":"));
        assertEquals(1001, subscriptions.get(0).get("personId").getAsLong());
        assertEquals(token, UserManager.initAndGetInstance(app).getCurrentUser().getGCMToken());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }

    /** Job: a card push shows a notification made from the card; its tap opens that card's details. */
    @Test
    public void cardPushShowsNotificationThatOpensTheCard() throws Exception {
        Device.signIn();
        Notification notification = push(LUNCH, 4);

        assertEquals("Lunch is served", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch at the cafeteria until 14:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon()); // the author's photo

        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        CardsDetailsActivity details = Robolectric.buildActivity(CardsDetailsActivity.class, tap).setup().get();
        Device.waitUntil("the card", () -> Device.texts(details.getWindow().getDecorView()).contains("Lunch at the cafeteria until 14:00"));
        assertEquals("lunch-is-served", details.getCurrentCard().getMnemonic());
        // Up goes back to the cards list, reusing it (NotificationUtils names the parent screen)
        Intent up = details.getParentActivityIntent();
        assertEquals(CardsListActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
    }

    /** Job: the notifications list from the cards list's menu shows the backend's notification cards, a push
     *  while it is open refreshes it, and the menu's new-notification mark clears once the list is seen. */
    @Test
    public void notificationsListShowsCardsRefreshesOnPushAndClearsTheMark() throws Exception {
        CardsListActivity list = Device.signIn();
        assertEquals(R.drawable.ic_action_notifications_normal, bellIcon(list));
        push(LUNCH, 4);
        Device.settle(300);
        assertEquals(R.drawable.ic_action_notifications_highlighted, bellIcon(list));

        list.onOptionsItemSelected(list.getToolbarView().getMenu().findItem(R.id.action_menu_notifications));
        NotificationsActivity screen = Device.next(list, NotificationsActivity.class);
        Device.waitUntil("the notification cards", () -> Device.texts(screen.getWindow().getDecorView()).contains("Lunch is served"));
        String shown = Device.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Welcome to the event"));
        assertFalse(shown, shown.contains("Opening keynote"));
        // seen: the cards list's menu (prepared again when it shows) has its plain bell back
        list.supportInvalidateOptionsMenu();
        Device.settle(300);
        assertEquals(R.drawable.ic_action_notifications_normal, bellIcon(list));

        // someone posts a notification card and the push for it arrives while the list is open
        JsonObject card = post("carla.mendes@company.example",
                "{'title':'Shuttle leaves at 18:00','categories':['information','notifications']}");
        push("{'id':" + card.get("id") + ",'mnemonic':'" + card.get("mnemonic").getAsString()
                + "','title':'Shuttle leaves at 18:00','author':{'displayName':'Carla Mendes','image':{}}}", card.get("id").getAsInt());
        Device.waitUntil("the new card", () -> Device.texts(screen.getWindow().getDecorView()).contains("Shuttle leaves at 18:00"));
        list.supportInvalidateOptionsMenu();
        Device.settle(300);
        assertEquals(R.drawable.ic_action_notifications_normal, bellIcon(list));
    }

    /** Rules of the photo layout: the card's photo as the big picture, or the placeholder when it fails to load
     *  (NotificationUtils 494); an author without a photo leaves the large icon unset; a push without title or
     *  text uses the author's name and the attachment's name. */
    @Test
    public void photoPushFallsBackToThePlaceholder() throws Exception {
        Notification loaded = push("{'id':20,'mnemonic':'p','title':'Stage','author':{'displayName':'Ana Silva','image':{'url':'"
                + IMG + "person-ana.png'}},'attachments':[{'type':'photo','image':[{'url':'" + IMG + "stage.jpg'}]}]}", 20);
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(), R.drawable.placeholder_file);
        Bitmap photo = (Bitmap) loaded.extras.getParcelable(NotificationCompat.EXTRA_PICTURE);
        assertFalse(photo.sameAs(placeholder)); // the card's photo
        assertNotNull(loaded.getLargeIcon());

        Notification failed = push("{'id':21,'mnemonic':'q','author':{'displayName':'Bruno Costa','image':{}},"
                + "'attachments':[{'type':'photo','displayName':'Hall','image':[{'url':'https://api.backend.example/gone/x.jpg'}]}]}", 21);
        Bitmap fallback = (Bitmap) failed.extras.getParcelable(NotificationCompat.EXTRA_PICTURE);
        assertNotNull("the placeholder picture", fallback);
        assertTrue(fallback.sameAs(placeholder));
        assertNull(failed.getLargeIcon());
        assertEquals("Bruno Costa", failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hall", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // ---- helpers ----

    /** Gives the GCM stand-in a card push and returns the notification the app then shows under the card's id. */
    private Notification push(String cardJson, int id) throws Exception {
        Bundle payload = new Bundle();
        payload.putString("card", cardJson.replace('\'', '"'));
        assertTrue(GcmListenerService.deliver(app, BuildConfig.TENANT_SENDER_ID, payload));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitUntil("notification " + id, () -> Shadows.shadowOf(manager).getNotification(id) != null);
        return Shadows.shadowOf(manager).getNotification(id);
    }

    private static int bellIcon(CardsListActivity list) {
        MenuItem item = list.getToolbarView().getMenu().findItem(R.id.action_menu_notifications);
        return Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Another person posts a card through the backend stand-in (as the backend's own users do). */
    private static JsonObject post(String email, String cardJson) throws Exception {
        HttpURLConnection auth = (HttpURLConnection) HttpHelper.getGoogleAuthTokenUrl().url().openConnection();
        auth.setRequestMethod("POST");
        auth.setRequestProperty("x-auth-service-provider", "googleplus");
        auth.setRequestProperty("x-auth-oauth2-token", "standin-google:" + email);
        auth.setDoOutput(true);
        auth.getOutputStream().close();
        String token = read(auth).get("authToken").getAsString();
        HttpURLConnection put = (HttpURLConnection) HttpHelper.getPostCardUrl().url().openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Auth-Token", token);
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(cardJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        return read(put).getAsJsonObject("data");
    }

    private static JsonObject read(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }
}
