package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.pagers.BucketsPagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.BucketsPageFragment;
import br.com.lanlelio.smartcanvas.fragments.BucketsPinnedPageFragment;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.interceptors.InvalidTokenInterceptor;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.views.CardView;

import com.squareup.okhttp.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Device;
import standin.StandInServer;
import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sections of the cards list, opened from the drawer: the schedule with its track spinner and day tabs, the
 * other sections, their refresh; the bookmarks with undo; the About list.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /** Job 2: every section from the drawer shows its own cards; a track reloads the schedule; a refresh shows news. */
    @Test
    public void browseSectionsFromTheDrawer() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = signIn();
            // the schedule: mini cards, one tab per day, all tracks
            assertTrue(list.getCurrentFragment() instanceof BucketsPageFragment);
            assertEquals("Wed, Oct 12*|Thu, Oct 13|", tabs(list));
            String day1 = shown(list);
            assertTrue(day1, day1.contains("Opening keynote") && day1.contains("Apps that delight"));
            assertTrue(page(list).getView().findViewById(R.id.card_event_title) != null); // the mini event card
            // the second day's tab
            ((TabLayout) list.findViewById(R.id.tabs_layout)).getTabAt(1).select();
            await("the second day", () -> tabs(list).equals("Wed, Oct 12|Thu, Oct 13*|") && shown(list).contains("Maps for venues"));
            assertFalse(shown(list).contains("Opening keynote"));
            // the Cloud track: the schedule reloads with that track's query (one day, so no tabs)
            list.getToolbarView().getSpinnerView().setSelection(2);
            await("the Cloud track", () -> shown(list).contains("Building for the cloud"));
            assertEquals("", tabs(list));
            assertFalse(shown(list).contains("Apps that delight"));
            // each section from the drawer
            String[][] sections = {
                    {"menu_speakers", "Ana Silva", "Bruno Costa"}, {"menu_attendees", "Bruno Costa", "Keynote replay"},
                    {"menu_photos", "Main stage", "Ana Silva"}, {"menu_information", "Welcome to the event", "Main stage"},
                    {"menu_maps", "Registration desk", "Welcome to the event"}, {"menu_discussion", "Keynote replay", "Registration desk"}};
            for (String[] section : sections) {
                open(list, list.getResources().getIdentifier(section[0], "id", list.getPackageName()), section[1]);
                assertFalse(section[0], shown(list).contains(section[2]));
                RecyclerView cards = (RecyclerView) page(list).getView().findViewById(R.id.bucket_cards_list_container);
                cards.scrollToPosition(cards.getAdapter().getItemCount() - 1); // to its end
                pause(200);
            }
            assertEquals("Latest*|Questions|Feedback|", tabs(list));
            // another attendee posts meanwhile; a long press on the toolbar loads the section again
            String bruno = signInAtBackend("bruno.costa@company.example");
            call("PUT", HttpHelper.getPostCardUrl(), bruno, "{\"categories\":[\"discussion\"],\"title\":\"Coffee at three?\",\"content\":\"By the stage\"}");
            call("PUT", HttpHelper.getPostCardUrl(), bruno, "{\"categories\":[\"discussion\",\"feedback\"],\"title\":\"Loved the stage\"}");
            assertFalse(shown(list).contains("Coffee at three?"));
            list.getToolbarView().performLongClick();
            await("the new post", () -> shown(list).contains("Coffee at three?"));
            assertEquals("Latest*|Questions|Feedback|", tabs(list)); // the tabs stay where they were
        }
    }

    /** Job 3: pin cards from a list, see them in Bookmarks, unpin one there and undo it. */
    @Test
    public void bookmarksWithUndo() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = signIn();
            open(list, R.id.menu_information, "Welcome to the event");
            for (String title : new String[] {"Welcome to the event", "Lunch is served"}) {
                View pin = card(page(list).getView(), title).findViewById(R.id.card_pin_action);
                assertFalse(pin.isActivated());
                pin.performClick();
                await(title + " pinned", () -> pins().contains(title) && pin.isActivated());
            }
            assertTrue(shown(list).contains("Welcome to the event")); // pinning keeps the card in its section
            open(list, R.id.menu_pinned_cards, "Lunch is served");
            assertTrue(list.getCurrentFragment() instanceof BucketsPinnedPageFragment);
            assertTrue(shown(list), shown(list).contains("Welcome to the event"));
            // unpin in the bookmarks: the card goes at once, the backend drops it, the snackbar offers undo
            card(page(list).getView(), "Lunch is served").findViewById(R.id.card_pin_action).performClick();
            await("the card gone", () -> !shown(list).contains("Lunch is served"));
            await("the undo", () -> snackbarAction(list) != null);
            assertFalse(pins().contains("Lunch is served"));
            assertTrue(Device.texts(list.getWindow().getDecorView()).contains("Removed from your bookmarks."));
            snackbarAction(list).performClick();
            list.getToolbarView().performClick(); // back to the top of the list, where the card comes back
            await("the card back", () -> shown(list).contains("Lunch is served") && pins().contains("Lunch is served"));
            assertTrue(pins().contains("Welcome to the event") && pins().contains("Opening keynote"));
        }
    }

    /** Job 4: About from the drawer lists the bundled contents/about.json; its card and terms footer answer a tap. */
    @Test
    public void aboutListFromTheAsset() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = signIn();
            org.json.JSONObject bucket = new org.json.JSONObject(new String(
                    list.getAssets().open("contents/about.json").readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("buckets").getJSONObject(0);
            org.json.JSONObject attachment = bucket.getJSONArray("cards").getJSONObject(0).getJSONArray("attachments").getJSONObject(0);
            open(list, R.id.menu_about, attachment.getString("subtitle"));
            assertTrue(list.getCurrentFragment() instanceof CardsListFragment);
            assertEquals(" | " + bucket.getString("name") + " | " + attachment.getString("subtitle") + " | Terms of use | Read the terms of use", " " + shown(list));
            card(page(list).getView(), attachment.getString("subtitle")).findViewById(R.id.card_view_container).performClick();
            Intent link = Shadows.shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(attachment.getString("url"), link.getDataString());
            ((View) list.findViewById(R.id.footer_card_text).getParent().getParent()).performClick(); // the terms footer
            assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(list.getString(R.string.terms_of_use_text)));
        }
    }

    /** A section's blank states: no bookmarks yet; a failed load offers a retry that loads it. */
    @Test
    public void emptyAndFailedSections() throws Exception {
        try (StandInServer server = Device.setUp("bruno.costa@company.example")) {
            CardsListActivity list = signIn();
            open(list, R.id.menu_pinned_cards, list.getString(R.string.pinned_cards_list_empty));
            StandInServer.Handler backend = server.handler(Backend.HOST);
            server.register(Backend.HOST, request -> StandInServer.Reply.json(503, "{}"));
            open(list, R.id.menu_speakers, list.getString(R.string.cards_list_unavailable));
            server.register(Backend.HOST, backend);
            list.getCurrentFragment().getView().findViewById(R.id.blank_state_action).performClick();
            await("the speakers", () -> shown(list).contains("Carla Mendes"));
            assertFalse(shown(list).contains(list.getString(R.string.cards_list_unavailable)));
        }
    }

    /**
     * Pull to refresh (a CardsListFragment list: the notifications, opened from a section's toolbar) shows what the
     * backend got meanwhile; a push that comes after a failed load refreshes the list too (slip at CardsListFragment
     * 573: the refresh reply found no list and failed).
     */
    @Test
    public void notificationsRefreshByPullAndPush() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = signIn();
            StandInServer.Handler backend = server.handler(Backend.HOST);
            server.register(Backend.HOST, request -> StandInServer.Reply.json(503, "{}"));
            assertTrue(list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_menu_notifications)));
            NotificationsActivity notifications = Device.next(list, NotificationsActivity.class);
            View screen = notifications.getWindow().getDecorView();
            await("the failed load", () -> Device.texts(screen).contains(notifications.getString(R.string.notifications_unavailable)));
            server.register(Backend.HOST, backend);
            android.os.Bundle push = new android.os.Bundle();
            push.putString("card", "{\"id\":4,\"mnemonic\":\"lunch-is-served\",\"title\":\"Lunch is served\",\"text\":\"At the cafeteria\"}");
            com.google.android.gms.gcm.GcmListenerService.deliver(RuntimeEnvironment.getApplication(), "standin", push);
            await("the list after the push", () -> Device.texts(screen).contains("Welcome to the event") && Device.texts(screen).contains("Lunch is served"));
            assertFalse(Device.texts(screen).contains(notifications.getString(R.string.notifications_unavailable)));
            // another moderator's news meanwhile; pulling the list down shows it
            call("PUT", HttpHelper.getPostCardUrl(), signInAtBackend("carla.mendes@company.example"),
                    "{\"categories\":[\"information\",\"notifications\"],\"title\":\"Doors close at six\"}");
            pull((SwipeRefreshLayout) notifications.findViewById(R.id.cards_swipe_container));
            await("the news", () -> Device.texts(screen).contains("Doors close at six"));
        }
    }

    // ---- the user's part ----

    /** Drags the list down from its top, as a finger does, and lets go. */
    private static void pull(SwipeRefreshLayout swipeLayout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipeLayout.getWidth() / 2f;
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 650; y += 100) {
            swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 650, 0));
        assertTrue(swipeLayout.isRefreshing());
        // on a device the spinner's settle animation ends as frames are drawn and then calls the refresh listener;
        // Robolectric draws no frames, so that last step is done here
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeLayout)).onRefresh();
    }

    /** Signs in from the launcher with a fresh session (static singletons outlive a test). */
    private static CardsListActivity signIn() throws Exception {
        replace(UserManager.class, "sInstance", null);
        replace(InvalidTokenInterceptor.class, "sUserManager", UserManager.getInstance());
        replace(GoogleLoginHelper.class, "sInstance", null);
        GoogleLoginHelper.initAndGetInstance(RuntimeEnvironment.getApplication());
        CardsManager.getInstance().clearCache();
        return Device.signIn();
    }

    private static View snackbarAction(CardsListActivity list) {
        View action = list.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        return action != null && action.isShown() ? action : null;
    }

    /** Taps a drawer item and waits, as a user does, until the section shows {@code text}. */
    private static void open(CardsListActivity list, int menuItem, String text) throws Exception {
        BaseFragment before = list.getCurrentFragment();
        assertTrue(((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(menuItem, 0));
        pause(800); // the drawer closes before the section changes
        await("the section with " + text, () -> list.getCurrentFragment() != before && shown(list).contains(text));
    }

    private static void replace(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits as a user does, the app's clock running along (its delayed posts and animations run). */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Device.waitUntil(what, () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Lets time pass on the app's clock (delayed posts run), then settles. */
    private static void pause(long millis) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.settle(200);
    }

    /** The page (tab) on screen, or the section itself when it has no tabs. */
    private static BaseFragment page(CardsListActivity list) {
        BaseFragment section = list.getCurrentFragment();
        View pager = section != null && section.getView() != null ? section.getView().findViewById(R.id.buckets_view_pager) : null;
        if (pager instanceof ViewPager && ((ViewPager) pager).getAdapter() != null) {
            return ((BucketsPagerAdapter) ((ViewPager) pager).getAdapter()).getCurrentFragment();
        }
        return section;
    }

    /** What the page on screen shows. */
    private static String shown(CardsListActivity list) {
        BaseFragment page = page(list);
        return page != null && page.getView() != null ? Device.texts(page.getView()) : "";
    }

    private static String tabs(CardsListActivity list) {
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs_layout);
        StringBuilder b = new StringBuilder();
        for (int i = 0; tabs.getVisibility() == View.VISIBLE && i < tabs.getTabCount(); i++) {
            b.append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "*|" : "|");
        }
        return b.toString();
    }

    /** The card on screen that shows {@code text}. */
    private static CardView card(View root, String text) {
        if (root instanceof CardView && Device.texts(root).contains(text)) {
            return (CardView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            CardView found = card(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- the backend's side, asked directly ----

    private static String signInAtBackend(String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) HttpHelper.getGoogleAuthTokenUrl().url().openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("x-auth-service-provider", "googleplus");
        c.setRequestProperty("x-auth-oauth2-token", "standin-google:" + email);
        c.setDoOutput(true);
        c.getOutputStream().close();
        return new org.json.JSONObject(read(c)).getString("authToken");
    }

    /** The signed-in user's pinned cards as the backend holds them. */
    private static String pins() throws Exception {
        return call("GET", HttpHelper.getPinnedCardsBucketUrl(), UserManager.getInstance().getCurrentUser().getAuthToken(), null);
    }

    private static String call(String method, HttpUrl url, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.url().openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Auth-Token", token);
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        assertEquals(c.getURL().toString(), 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
