/*
 * Robolectric tests of the card details screen, each run against a server that Device.setUp opens
 * in setUp and tearDown closes. Each test signs in through Device.signIn to reach the cards list.
 * It finds a CardView by mnemonic, clicks its container, and takes the CardsDetailsActivity that
 * click started through Device.next. Checks cover both what the screen shows and what the backend
 * then holds, which backend reads back through HttpHelper. The cardView helper waits on a
 * recursive walk of the view tree, and setUp calls freshApp after the server is up so no session,
 * cards or cached replies carry over from an earlier test.
 */
package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.views.CardView;

import com.squareup.okhttp.Cache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Card details (pager, related cards, own profile card) and likes, from the lists and from details. */
@RunWith(RobolectricTestRunner.class)
public class CardsDetailsActivityTest {

    /**
     * Assigned in setUp and closed in tearDown, so each test has its own server and leaves none
     * open for the next.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The account given here is the signed-in user, whose address the own-card step later
        // waits for in the card text.
        server = Device.setUp("ana.silva@company.example");
        freshApp();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void pagerRelatedCardsAndOwnProfileCard() throws Exception {
        CardsListActivity list = Device.signIn();
        // Schedule: the opened card's day is the pager; a swipe shows the next card
        cardView(list, "opening-keynote").findViewById(R.id.card_view_container).performClick();
        CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
        ViewPager pager = (ViewPager) details.findViewById(R.id.cards_details_view_pager);
        // The pager holds the opened card's day: four cards, opening on the first one, index 0.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // swipeLeft drags 10 × 1/8 of the pager width, more than a full page, so the pager settles
        // on index 1.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("apps-that-delight", details.getCurrentCard().getMnemonic());
        // The mnemonic check reads the model; this wait is for the page's fragment to actually
        // render the next card's text.
        Device.waitUntil("the next card", () -> Device.texts(details.getCurrentFragment().getView()).contains("Apps that delight"));

        // Discussion: the related cards come below the card and open in their own details
        openSection(list, R.id.menu_discussion);
        cardView(list, "how-do-i-get-the-slides").findViewById(R.id.card_view_container).performClick();
        CardsDetailsActivity question = Device.next(list, CardsDetailsActivity.class);
        Device.waitUntil("the card", () -> Device.texts(question.getCurrentFragment().getView()).contains("How do I get the slides?"));
        // scrolling down shows the related cards below the card (the one sharing most categories first)
        RecyclerView content = (RecyclerView) question.getCurrentFragment().getView().findViewById(R.id.card_details_main_container);
        List<String> related = new ArrayList<>();
        CardView target = null;
        // Scrolls 150 px at a time, at most 10 times (1500 px), until the target card appears.
        // Each pass records every card shown at that moment, so related may repeat mnemonics, and
        // its first entry is the first related card that came into view.
        for (int i = 0; i < 10 && target == null; i++) {
            content.scrollBy(0, 150);
            Device.settle(100);
            for (CardView card : cardViews(content, new ArrayList<>())) {
                related.add(card.getCard().getMnemonic());
                target = "will-sessions-be-recorded".equals(card.getCard().getMnemonic()) ? card : target;
            }
        }
        // The whole list is the failure message, so a wrong order shows every related card that
        // was seen.
        assertEquals(related.toString(), "will-sessions-be-recorded", related.get(0));
        target.findViewById(R.id.card_view_container).performClick();
        // The previous activity passed is the details screen, because the related card's details
        // are started from there and not from the list.
        CardsDetailsActivity next = Device.next(question, CardsDetailsActivity.class);
        assertEquals("will-sessions-be-recorded", next.getCurrentCard().getMnemonic());
        Device.waitUntil("the related card", () -> Device.texts(next.getCurrentFragment().getView()).contains("Will sessions be recorded?"));

        // the drawer header opens the signed-in user's own person card
        list.findViewById(R.id.menu_user_name).performClick();
        CardsDetailsActivity me = Device.next(list, CardsDetailsActivity.class);
        // The own person card is opened alone, so its pager has exactly one page.
        assertEquals(1, ((ViewPager) me.findViewById(R.id.cards_details_view_pager)).getAdapter().getCount());
        Device.waitUntil("the own card", () -> Device.texts(me.getCurrentFragment().getView()).contains("ana.silva@company.example"));
        assertTrue(Device.texts(me.getCurrentFragment().getView()).contains("Ana Silva"));
    }

    @Test
    public void likeAndUnlikeFromListAndDetails() throws Exception {
        CardsListActivity list = Device.signIn();
        openSection(list, R.id.menu_discussion);
        // not liked yet (one like by someone else): liked, 2
        View like = cardView(list, "keynote-replay").findViewById(R.id.card_like_action);
        like.performClick();
        // The pause lets the like request reach the backend before backend reads it back.
        Device.settle(1000);
        assertTrue(like.isActivated());
        // The count text is compared after removing the "|" separators that Device.texts puts
        // between texts and trimming; an empty result means no count is shown.
        assertEquals("2", Device.texts(like).replace("|", "").trim());
        // The count goes from 1 to 2 because another user's like was already there.
        assertLike(true, 2, backend("keynote-replay"));
        // liked by the user (the only like): unliked, no count
        ((android.support.design.widget.TabLayout) list.findViewById(R.id.tabs_layout)).getTabAt(2).select();
        View liked = cardView(list, "great-venue").findViewById(R.id.card_like_action);
        liked.performClick();
        Device.settle(1000);
        assertFalse(liked.isActivated());
        assertEquals("", Device.texts(liked).replace("|", "").trim());
        // This card's only like was the user's own, so unliking leaves zero and the view shows no
        // number.
        assertLike(false, 0, backend("great-venue"));

        // details: the menu's like item toggles the same card
        cardView(list, "keynote-replay").findViewById(R.id.card_view_container).performClick();
        CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
        // The shadow gives access to the options menu the activity built, so its items can be read
        // and performed.
        Menu menu = shadowOf(details).getOptionsMenu();
        // The like item stays hidden until the card has loaded, so the test waits for it before
        // reading its title.
        Device.waitUntil("the like item", () -> menu.findItem(R.id.action_like).isVisible());
        assertEquals(details.getString(R.string.menu_liked), menu.findItem(R.id.action_like).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.action_like, 0));
        Device.waitUntil("unliked", () -> details.getString(R.string.menu_like).equals(menu.findItem(R.id.action_like).getTitle().toString()));
        // The title flips before the request is done, so the pause lets the backend catch up; the
        // other user's like keeps the count at 1.
        Device.settle(500);
        assertLike(false, 1, backend("keynote-replay"));
        menu.performIdentifierAction(R.id.action_like, 0);
        Device.waitUntil("liked", () -> details.getString(R.string.menu_liked).equals(menu.findItem(R.id.action_like).getTitle().toString()));
        Device.settle(500);
        assertLike(true, 2, backend("keynote-replay"));
    }

    @Test
    public void likeRemovesDislikeAndIgnoresTapsWhilePending() throws Exception {
        CardsListActivity list = Device.signIn();
        // The dislike is added on the backend after sign-in but before the discussion list loads,
        // so the listed card already carries it, as the next assert checks.
        HttpHelper.getAddDislikeCardCall("21").execute(); // the user disliked keynote-replay earlier
        openSection(list, R.id.menu_discussion);
        CardView card = cardView(list, "keynote-replay");
        assertTrue(card.getCard().getUserActivity().isDislike());
        View like = card.findViewById(R.id.card_like_action);
        like.performClick();
        // Only one like may be sent: a second request would toggle it back, and the checks below
        // would then fail.
        like.performClick(); // a second tap before the first like is queued does nothing
        Device.settle(1000);
        UserActivity activity = card.getCard().getUserActivity();
        // A like replaces the dislike: the flag is cleared and the dislike counter drops to 0.
        assertTrue(activity.isLike() && !activity.isDislike() && activity.getDislikeCounter() == 0);
        assertEquals("2", Device.texts(like).replace("|", "").trim());
        JSONObject held = backend("keynote-replay");
        assertLike(true, 2, held);
        assertFalse(held.getBoolean("dislike"));
    }

    @Test
    public void aCardGoneFromTheBackendShowsItCouldNotBeLoaded() throws Exception {
        CardsListActivity list = Device.signIn();
        openSection(list, R.id.menu_discussion);
        CardView card = cardView(list, "will-sessions-be-recorded");
        // The card is deleted after its view was found but before the click, so the list still
        // shows it while the details request finds it gone.
        HttpHelper.getDeleteCardCall("24").execute(); // its author deleted it meanwhile
        card.findViewById(R.id.card_view_container).performClick();
        CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
        Device.waitUntil("the error state", () -> Device.texts(details.getCurrentFragment().getView())
                .contains(details.getString(R.string.card_details_unavailable)));
        assertTrue(Device.texts(details.getCurrentFragment().getView()).contains(details.getString(R.string.general_retry)));
        // The like item stays hidden when there is no loaded card to like.
        assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.action_like).isVisible());
    }

    // ---- helpers ----

    /** Robolectric keeps static state between tests: start signed out, with no cards or replies cached by the last test. */
    static void freshApp() throws Exception {
        // freshSession goes first; it reaches CardsManager through getInstance, and the null set
        // afterwards is what the test then starts from.
        LoginActivityTest.freshSession();
        // The singleton field is static, so set is called with a null receiver.
        Field cards = CardsManager.class.getDeclaredField("sInstance");
        cards.setAccessible(true);
        cards.set(null, null);
        // The shared OkHttp cache would otherwise answer the next test with this test's card
        // replies.
        Field http = HttpHelper.class.getDeclaredField("OKHTTP_CACHE");
        http.setAccessible(true);
        ((Cache) http.get(null)).evictAll();
    }

    /**
     * The whole userActivity JSON is the failure message, so a mismatch shows every flag and
     * counter.
     */
    private static void assertLike(boolean like, int count, JSONObject activity) throws Exception {
        assertEquals(activity.toString(), like, activity.getBoolean("like"));
        assertEquals(activity.toString(), count, activity.getInt("likeCounter"));
    }

    /** What the backend holds for the signed-in user on a card (its userActivity). */
    private static JSONObject backend(String mnemonic) throws Exception {
        // Reads the first card of the first bucket from the card call's reply and returns its
        // userActivity object.
        return HttpHelper.getJsonObject(HttpHelper.getCardCall(mnemonic, 0, 0, true).execute()).getJSONArray("buckets")
                .getJSONObject(0).getJSONArray("cards").getJSONObject(0).getJSONObject("userActivity");
    }

    private static void swipeLeft(ViewPager pager) throws Exception {
        // Fake drags need beginFakeDrag before fakeDragBy and endFakeDrag after it, or the pager
        // ignores the moves.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            // A negative delta moves the content left, toward the next page; the float division
            // keeps the fractional part of the width.
            pager.fakeDragBy(-pager.getWidth() / 8f);
        }
        pager.endFakeDrag();
        Device.settle(500);
    }

    /**
     * Performs the drawer item as if it were tapped and returns at once, so callers rely on
     * cardView's waiting for the new section's cards.
     */
    private static void openSection(CardsListActivity list, int menuId) throws Exception {
        ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(menuId, 0);
    }

    private static CardView cardView(android.app.Activity activity, String mnemonic) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final CardView[] found = new CardView[1];
        Device.waitUntil("card " + mnemonic, () -> {
            for (CardView card : cardViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
                // When several shown views have the mnemonic, the last one in traversal order
                // wins.
                if (mnemonic.equals(card.getCard().getMnemonic())) {
                    found[0] = card;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<CardView> cardViews(View view, List<CardView> out) {
        // A matched CardView is not descended into. A CardView that is hidden or has no card falls
        // to the ViewGroup branch, so its children are still searched if it is a group.
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null) {
            out.add((CardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cardViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
