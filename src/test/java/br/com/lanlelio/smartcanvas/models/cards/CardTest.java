/*
 * Unit checks of card models and adapters built straight from JSON, with no server or activity.
 * The inputs are seed cards from the backend data file and the About assets, hand-written JSON in
 * single quotes (which org.json accepts) and tokens built by user(). Each test constructs Card,
 * Bucket or Cards directly and asserts the blocks, categories, filtering or merging they derive.
 * types and enabled reduce results to short strings, so a single assertEquals covers a whole case.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.stacks.CardsStackAdapter;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.CardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.stream.Collectors;

/** Rules the card jobs rest on: a card's blocks and kind, dropping deleted cards, the lists keeping their cards, who may post where. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /** The backend's seed cards (the README's card format) parse into their blocks; the first kind that applies wins. */
    @Test
    public void cardsOfEachKindParseIntoTheirBlocksAndKind() throws Exception {
        // A bucket built from an id and a title only, used as the list the seed cards belong to.
        Bucket list = new Bucket("latest", "Latest");
        // Each expected string is "mnemonic mainCategory blockTypes"; for example, the event
        // card's main category is Event, and its blocks are Event, Content and Location, in that
        // order.
        for (String expected : new String[] {"welcome-to-the-event Text Content", "attendee-guide Attachment Content,Article",
                "event-slides Attachment Content,Drive", "opening-keynote Event Event,Content,Location", "main-stage Image Content,Photo",
                "ana-silva-company-example Person Person", "keynote-replay Attachment Content,Youtube"}) {
            String mnemonic = expected.split(" ")[0];
            Card card = new Card(list, seed(mnemonic));
            assertEquals(expected, mnemonic + " " + card.getMainCategory() + " " + types(card));
            // Cards from a list are valid but not loaded; only a details reply (an "opencard"
            // bucket, below) marks a card as loaded.
            assertTrue(mnemonic, card.isValid() && !card.isLoaded());
        }
        // a company card is About's (a plain list), from the app's assets
        Card company = new Bucket(new JSONObject(read("src/main/assets/contents/about.json")).getJSONArray("buckets").getJSONObject(0)).getCards().get(0);
        // The About card is read from the app's assets, by a path relative to the working
        // directory, as the first card of the first bucket.
        assertEquals("Company Content,Company", company.getMainCategory() + " " + types(company));
        assertEquals("Doors open at 8:00.<br>Pick up your badge at the registration desk.",
                new Card(list, seed("welcome-to-the-event")).getBlock(Content.class, 0).getContent());
        assertEquals(800, new Card(list, seed("main-stage")).getBlock(Photo.class, 0).getImageWidth());
        assertEquals("Ana Silva", new Card(list, seed("ana-silva-company-example")).getBlock(Person.class, 0).getName());

        // a vimeo embed is a Vimeo block; unknown types are skipped; the details reply's card is loaded
        Bucket opened = new Bucket(new JSONObject("{'id':'opencard','cards':[{'id':9,'mnemonic':'v','attachments':["
                + "{'type':'video','embedType':'Vimeo','embedURL':'https://player.vimeo.com/video/1'},{'type':'hologram'}]}]}"));
        // Only a Vimeo block remains: the video with embedType Vimeo becomes a Vimeo block, and
        // the unknown type adds none.
        assertEquals("Vimeo", types(opened.getCards().get(0)));
        // A bucket with the id "opencard" is the card-details reply, so its card counts as loaded.
        assertTrue(opened.getCards().get(0).isLoaded());
        Card unknown = new Card(list, new JSONObject("{'id':10,'mnemonic':'u','attachments':[{'type':'hologram'}]}"));
        // With no known block the card has no main category, and filterAndFormatCard drops it
        // (null) from the Information list.
        assertNull(unknown.getMainCategory());
        assertNull(unknown.filterAndFormatCard(Category.INFORMATION, Category.ScreenType.CARDS_LIST));
    }

    /** filterDeletedModels drops deleted cards from the list given and returns it; screens drop deleted/invalid cards. */
    @Test
    public void deletedCardsAreDroppedFromTheGivenList() throws Exception {
        Cards cards = new Cards(null, new JSONArray("[{'id':1,'mnemonic':'a','title':'A'},{'id':2,'mnemonic':'b','title':'B','deleted':true},"
                + "{'id':3,'mnemonic':'c','title':'C'}]"));
        cards.get(0).setDeleted(true);
        // Card 2 is deleted in its JSON and card 1 through setDeleted; filtering removes both in
        // place from the same Cards object and returns it, leaving only "c".
        Cards kept = BaseCardModel.filterDeletedModels(cards);
        assertSame(cards, kept);
        assertEquals(1, kept.size());
        assertEquals("c", kept.get(0).getMnemonic());
        // A null list gives null, not an empty list.
        assertNull(BaseCardModel.filterDeletedModels((Cards) null));

        // filterAndFormatCard returns null for a deleted card and for a card without an id, and
        // returns the card itself when it stays.
        assertNull(new Card(null, new JSONObject("{'id':4,'mnemonic':'d','title':'D','deleted':true}")).filterAndFormatCard(Category.DISCUSSION, Category.ScreenType.CARDS_LIST));
        assertNull(new Card(null, new JSONObject("{'mnemonic':'e','title':'E'}")).filterAndFormatCard(Category.DISCUSSION, Category.ScreenType.CARDS_LIST));
        Card text = kept.get(0);
        assertSame(text, text.filterAndFormatCard(Category.DISCUSSION, Category.ScreenType.CARDS_LIST));
        // A text card has no place on the schedule calendar, while the event seed card does.
        assertNull(text.filterAndFormatCard(Category.SCHEDULE, Category.ScreenType.CALENDAR_EVENTS));
        Card event = new Card(null, seed("opening-keynote"));
        assertSame(event, event.filterAndFormatCard(Category.SCHEDULE, Category.ScreenType.CALENDAR_EVENTS));
    }

    /** The lists' adapters keep the cards given: a stack updated with duplicates allowed, a sectioned list given its cards later. */
    @Test
    public void listAdaptersKeepTheCardsGiven() throws Exception {
        Cards cards = new Cards(null, new JSONArray("[{'id':1,'mnemonic':'a','title':'A'},{'id':2,'mnemonic':'b','title':'B'}]"));
        Context context = RuntimeEnvironment.getApplication();
        CardsStackAdapter stack = new CardsStackAdapter(context, R.layout.view_attendee, CardView.CardViewType.FullCard, null);
        // After addAll and an update with the same two cards, the count is still 2, so the update
        // does not append them a second time.
        stack.addAll(cards);
        stack.update(cards, true);
        assertEquals(2, stack.getCount());

        // Without a base adapter the sectioned adapter reports 0 items; once given one over two
        // cards it reports 2.
        SectionedCardsListAdapter sectioned = new SectionedCardsListAdapter(new RecyclerView(context));
        assertEquals(0, sectioned.getItemCount());
        sectioned.setBaseAdapter(new CardsListAdapter(context, new HashMap<>(), CardView.CardViewType.FullCard, cards, -1, null));
        assertEquals(2, sectioned.getItemCount());
    }

    /** A summary (a related card in the next card's reply) keeps a loaded card's comments; a loaded copy replaces them. */
    @Test
    public void aSummaryKeepsALoadedCardsComments() throws Exception {
        // Template for a details reply; %s is replaced by a comments array, holding either one
        // comment or none.
        String details = "{'id':'opencard','cards':[{'id':7,'mnemonic':'k','title':'K','comments':%s}]}";
        String oneComment = "[{'key':'c1','body':'Hi','authorId':1,'commentDate':1}]";
        Card loaded = new Bucket(new JSONObject(String.format(details, oneComment))).getCards().get(0);
        Card summary = new Card(new Bucket("latest", "Latest"), new JSONObject("{'id':7,'mnemonic':'k','title':'K','comments':[]}"));
        // Merging a summary whose comments list is empty into a loaded card keeps the card's one
        // comment.
        assertEquals("Hi", loaded.updateCard(summary, true).getLastComment().getBody());
        assertEquals(1, loaded.getComments().size());

        // A loaded copy with no comments replaces them, so the count drops to 0.
        assertEquals(0, loaded.updateCard(new Bucket(new JSONObject(String.format(details, "[]"))).getCards().get(0), true).getComments().size());
        // The same card JSON built under a list bucket is not loaded, so the summary's empty
        // comments replace its comment.
        Card otherSummary = new Card(new Bucket("latest", "Latest"), new JSONObject(String.format(details, oneComment)).getJSONArray("cards").getJSONObject(0));
        assertEquals(0, otherSummary.updateCard(summary, true).getComments().size());
    }

    /** The token's scopes decide the FAB: PUBLISHER posts photos and discussion, MODERATOR all but the schedule. */
    @Test
    public void theTokensScopesDecideWhoMayPost() throws Exception {
        Category[] categories = {Category.PHOTOS, Category.DISCUSSION, Category.SPEAKERS, Category.INFORMATION, Category.MAPS, Category.SCHEDULE};
        // Each character is a category's initial when posting is enabled, in array order. No
        // scopes, or no scopes claim, enables none; PUBLISHER enables the first two; MODERATOR
        // enables all but the schedule.
        assertEquals("------", enabled(categories, user("{'personId':'1004','scopes':[]}")));
        assertEquals("------", enabled(categories, user("{'personId':'1004'}")));
        assertEquals("PD----", enabled(categories, user("{'personId':'1002','scopes':['PUBLISHER']}")));
        assertEquals("PDSIM-", enabled(categories, user("{'personId':'1001','scopes':['MODERATOR']}")));
    }

    /**
     * Reads a file relative to the test's working directory as UTF-8.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static JSONObject seed(String mnemonic) throws Exception {
        // Reads the backend seed data on each call and returns the first card with the mnemonic;
        // the test fails if there is none.
        JSONArray cards = new JSONObject(read("stubs/data/backend.json")).getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (mnemonic.equals(cards.getJSONObject(i).getString("mnemonic"))) {
                return cards.getJSONObject(i);
            }
        }
        throw new AssertionError("no seed card " + mnemonic);
    }

    private static String types(Card card) {
        // The names of the card's content block types, in block order and joined by commas.
        return card.getBlocks(BlockContent.class).stream().map(b -> b.getContentBlockType().name()).collect(Collectors.joining(","));
    }

    /** A user signed in with a token whose payload is the given claims (the backend's JWT layout). */
    private static User user(String claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and claims are encoded as base64url without padding, and the third segment is a
        // fixed string. Single quotes in the claims become double quotes, so the payload is valid
        // JSON.
        String token = b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.replace('\'', '"').getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        // The user is built from the two token fields only, so its scopes can only come from the
        // token's claims.
        return new User(new JSONObject().put("authToken", token).put("refreshToken", "r"));
    }

    /** For each category its initial when its FAB is on (and, for a menu of posts, each of its posts), else '-'. */
    private static String enabled(Category[] categories, User user) {
        StringBuilder out = new StringBuilder();
        for (Category category : categories) {
            // For a menu of posts, each child must match the parent's enabled state; otherwise the
            // assert fails, naming the category and the child's label.
            Category.FABConfiguration fab = category.getPostCardConfiguration(RuntimeEnvironment.getApplication(), user);
            boolean on = fab.isEnabled();
            if (fab instanceof Category.MultipleFABConfiguration) {
                for (Category.SingleFABConfiguration child : ((Category.MultipleFABConfiguration) fab).getPostCardConfigurations()) {
                    assertEquals(category + " " + child.getFabLabel(), on, child.isEnabled());
                }
            }
            // Appends the first letter of the category's name (for example, PHOTOS gives "P"), or
            // "-" when posting is off.
            out.append(on ? category.name().charAt(0) : '-');
        }
        return out.toString();
    }
}
