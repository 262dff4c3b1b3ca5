/*
 * Robolectric tests of card search: by typed text from the list's toolbar and by a hashtag tapped
 * in a card's text. The search screen is built with an ActivityController from the intent the list
 * started, so the test can pause, stop and restart it while a search is pending. Each expected
 * result set comes from the backend for the same query via backendCards and is compared as a
 * sorted set with what the results list shows. mnemonics collects the shown cards by scrolling
 * through the list, resultCard scrolls until a card appears, and tapHashtag clicks the matching
 * ClickableSpan in the rendered text.
 */
package br.com.lanlelio.smartcanvas.activities;

import static br.com.lanlelio.smartcanvas.activities.CardSteps.backendCards;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.later;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.openSection;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shownCard;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shownCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.views.CardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Set;
import java.util.TreeSet;

import standin.Device;
import standin.StandInServer;

/** Job 10: search by free text from the toolbar, and by a hashtag tapped in a card's text. */
@RunWith(RobolectricTestRunner.class)
public class CardsSearchActivityTest {

    @Test
    public void searchByTextAndHashtag() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = Device.signIn();
            // The item is handed straight to onOptionsItemSelected. Robolectric only records the
            // started intent, so the search screen is built from that intent below.
            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_search));
            Intent started = shadowOf(list).getNextStartedActivity();
            assertEquals(CardsSearchActivity.class.getName(), started.getComponent().getClassName());
            // A controller, not just the activity, is kept so the lifecycle can be driven further
            // down.
            ActivityController<CardsSearchActivity> controller = Robolectric.buildActivity(CardsSearchActivity.class, started).setup();
            CardsSearchActivity search = controller.get();
            Device.settle(500);
            EditText field = (EditText) search.findViewById(R.id.search_field);
            assertTrue(field.hasFocus());

            // free text: the cards the backend finds, once the typing pauses
            Set<String> slides = backend("slides");
            // Expecting exactly 2 backend matches keeps the later equality from passing on two
            // empty sets.
            assertEquals(2, slides.size());
            field.setText("slides");
            // later(600) is called after each text change so the typing pause has passed before
            // the results are awaited.
            later(600);
            Device.waitUntil("the cards about slides", () -> mnemonics(search).equals(slides));
            field.setText("nothing like this");
            later(600);
            Device.waitUntil("no match", () -> Device.texts(search.getWindow().getDecorView()).contains("No cards match your search."));
            assertTrue(mnemonics(search).isEmpty());

            // the user leaves as the typing pauses and comes back: that search still runs
            field.setText("slides");
            // The screen is paused and stopped right after typing, before the pause elapses; the
            // search must still run once it comes back.
            controller.pause().stop();
            later(600);
            controller.restart().start().resume();
            later(600);
            Device.waitUntil("the cards about slides again", () -> mnemonics(search).equals(slides));

            // an empty search shows nothing, not even the no-match message, and keeps the field focused
            search.findViewById(R.id.search_clear).performClick();
            later(600);
            Device.settle(1000);
            assertTrue(mnemonics(search).isEmpty());
            // An empty joined text means nothing at all is shown in the window: no results and no
            // no-match message.
            assertEquals("", Device.texts(search.getWindow().getDecorView()));
            assertTrue(field.hasFocus());

            // a hashtag tapped in a card's text searches for that tag
            openSection(list, R.id.menu_discussion);
            CardSteps.openTab(list, "Feedback");
            shownCard(list, "great-venue").findViewById(R.id.card_view_container).performClick();
            CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
            Device.settle(2000);
            // Tapped only after the 2 s settle, so the card's text and its link spans have been
            // rendered.
            tapHashtag(details.getCurrentFragment().getView(), "#devday16");
            CardsSearchActivity tagSearch = Device.next(details, CardsSearchActivity.class);
            // The field holds the tag without its leading '#', although the tapped span text
            // included it.
            assertEquals("devday16", ((EditText) tagSearch.findViewById(R.id.search_field)).getText().toString());
            Set<String> tagged = backend("devday16");
            // Three backend matches give the tag comparison a non-trivial set.
            assertEquals(3, tagged.size());
            Device.waitUntil("the tagged cards", () -> mnemonics(tagSearch).equals(tagged));

            // a moderator may edit someone else's card from the results; the editor goes back to the search
            CardSteps.tapMenuItem(resultCard(tagSearch, "great-venue"), "Edit");
            CardCreateActivity editor = Device.next(tagSearch, CardCreateActivity.class);
            // The editor's parent intent names the search screen, so going up returns to the
            // results.
            assertEquals(CardsSearchActivity.class.getName(), editor.getParentActivityIntent().getComponent().getClassName());
        }
    }

    /** Taps the hashtag in the text the view shows, as the link movement does. */
    private static void tapHashtag(View view, String hashtag) {
        // Only shown TextViews whose text is Spanned are searched for spans; any other group is
        // searched through its children.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && view.isShown()) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // The span's covered text must equal the hashtag exactly, '#' included.
                if (hashtag.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
                    span.onClick(view);
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapHashtag(((ViewGroup) view).getChildAt(i), hashtag);
            }
        }
    }

    /** The result card with that mnemonic, scrolled into view. */
    private static CardView resultCard(android.app.Activity activity, String mnemonic) throws Exception {
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.cards_list_container);
        // Scrolls one position at a time with a 50 ms settle until the card is bound and shown. If
        // it never appears after the last position, an AssertionError is thrown.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            results.scrollToPosition(i);
            Device.settle(50);
            CardView card = CardSteps.findCard(activity.getWindow().getDecorView(), mnemonic);
            if (card != null) {
                return card;
            }
        }
        throw new AssertionError("no result " + mnemonic);
    }

    /** The cards the results list shows, scrolling through it as a user does. */
    private static Set<String> mnemonics(android.app.Activity activity) throws Exception {
        // A TreeSet makes the comparison ignore display order and duplicates seen across scroll
        // steps.
        Set<String> out = new TreeSet<>();
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.cards_list_container);
        // The adapter can be null before the first search, so that case counts as zero items.
        int count = results.getAdapter() != null ? results.getAdapter().getItemCount() : 0;
        // Math.max(count, 1) runs the loop at least once, so what is on screen is still read when
        // the list is empty. Index 0 needs no scroll.
        for (int i = 0; i < Math.max(count, 1); i++) {
            if (i > 0) {
                results.scrollToPosition(i);
                Device.settle(50);
            }
            for (CardView card : shownCards(activity.getWindow().getDecorView())) {
                out.add(card.getCard().getMnemonic());
            }
        }
        return out;
    }

    private static Set<String> backend(String query) throws Exception {
        Set<String> out = new TreeSet<>();
        // Collects the mnemonic of each card the backend returns for the query, giving the set the
        // screen is expected to match.
        for (JSONObject card : backendCards(query, "")) {
            out.add(card.getString("mnemonic"));
        }
        return out;
    }
}
