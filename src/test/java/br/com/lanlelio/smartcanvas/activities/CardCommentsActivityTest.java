/*
 * Drives one card's comments screen from start to finish and checks each step two ways: against
 * the comment rows the screen draws, and against the comments the backend returns over HTTP. setUp
 * builds a fresh server and app state before each test, and tearDown closes that server after it.
 * Each test signs in, opens the comments of one card from the discussion section, and then acts on
 * the screen. The shown, row and rows helpers walk the window's view tree for visible CommentView
 * rows, while held reads the backend list, so the two lists can be compared in the same
 * oldest-first order.
 */
package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.CommentView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Comments of a card: the list, adding (an empty one refused), deleting one's own, the discard dialog. */
@RunWith(RobolectricTestRunner.class)
public class CardCommentsActivityTest {

    /**
     * Body of the only comment the card holds when a test starts; the first wait expects the
     * screen to show exactly this one-item list.
     */
    private static final String SEED = "Yes: see the All the slides card.";

    /**
     * Opened in setUp and closed in tearDown, so each test gets its own server and none outlives
     * its test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.setUp("ana.silva@company.example");
        // Runs after the server exists, so the app state is reset while that server is in place.
        CardsDetailsActivityTest.freshApp();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listAddDeleteOwnAndDiscardDraft() throws Exception {
        CardsListActivity list = Device.signIn();
        openComments(list);
        CardCommentsActivity screen = Device.next(list, CardCommentsActivity.class);
        // Waits on a condition instead of asserting at once, so the check passes as soon as the
        // rows appear and fails only if they never do.
        Device.waitUntil("the comments", () -> shown(screen).equals(Arrays.asList(SEED)));

        // Three spaces must be refused: the invalid-comment text appears somewhere in the window,
        // and the backend still holds only the seed.
        post(screen, "   ");
        assertTrue(Device.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.comments_invalid_comment)));
        assertEquals(Arrays.asList(SEED), held());

        // Two posts in a row; the expected list is the seed followed by the new comments in
        // posting order, matching held's oldest-first order.
        post(screen, "Thanks, found it");
        post(screen, "Is there a recording?");
        List<String> all = Arrays.asList(SEED, "Thanks, found it", "Is there a recording?");
        Device.waitUntil("the new comments", () -> shown(screen).equals(all));
        // The screen and the backend are checked separately; this pause gives the posts time to
        // reach the backend before held reads it.
        Device.settle(500);
        assertEquals(all, held());

        // one's own new comment, once the backend holds it, can be deleted
        View delete = row(screen, "Thanks, found it").findViewById(R.id.comment_delete);
        // Clicking a hidden button would prove nothing, so the test first waits until the delete
        // control is actually shown.
        Device.waitUntil("the delete button", delete::isShown);
        delete.performClick();
        // answer checks that the open dialog carries the delete message and then confirms it with
        // the positive button.
        answer(screen.getString(R.string.delete_comment_dialog_message), DialogInterface.BUTTON_POSITIVE);
        List<String> left = Arrays.asList(SEED, "Is there a recording?");
        Device.waitUntil("the comment gone", () -> shown(screen).equals(left));
        Device.settle(500);
        assertEquals(left, held());

        // leaving with a draft asks first: "no" stays, "yes" leaves
        ((EditText) screen.findViewById(R.id.comment_field_text)).setText("a draft");
        // With a non-blank draft, back raises the discard dialog, and the negative answer must
        // leave the screen open.
        screen.onBackPressed();
        answer(screen.getString(R.string.discard_comment_dialog_message), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        answer(screen.getString(R.string.discard_comment_dialog_message), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Leaving with a discarded draft posts nothing: the backend still holds the same two
        // comments.
        assertEquals(left, held());
    }

    @Test
    public void draftSurvivesStopAndABlankDraftLeavesWithoutAsking() throws Exception {
        CardsListActivity list = Device.signIn();
        openComments(list);
        // Builds the activity by hand from the intent the list started, so the test holds the
        // controller and can drive the lifecycle itself.
        ActivityController<CardCommentsActivity> controller =
                Robolectric.buildActivity(CardCommentsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        CardCommentsActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.comment_field_text)).setText("half written");
        // A full pause, stop, restart, start and resume on the same instance; the typed draft must
        // still be in the field afterwards.
        controller.pause().stop().restart().start().resume();
        Device.settle(300);
        assertEquals("half written", ((EditText) screen.findViewById(R.id.comment_field_text)).getText().toString());

        ((EditText) screen.findViewById(R.id.comment_field_text)).setText("   ");
        screen.onBackPressed();
        // A draft of only spaces counts as empty: back shows no dialog at all and finishes
        // straight away.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----

    private static void openComments(CardsListActivity list) throws Exception {
        ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(R.id.menu_discussion, 0);
        // A one-element array lets the lambda pass the found view out, since a lambda can only
        // capture effectively final locals.
        final View[] button = new View[1];
        // On each check, searches the whole window again until the target card's comments button
        // exists.
        Device.waitUntil("the card", () -> (button[0] = commentsButton(list.getWindow().getDecorView())) != null);
        button[0].performClick();
    }

    private static View commentsButton(View view) {
        // Matches only a visible CardView whose card is bound and carries this mnemonic; the null
        // check skips views that have no card yet.
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null
                && "how-do-i-get-the-slides".equals(((CardView) view).getCard().getMnemonic())) {
            return view.findViewById(R.id.card_comments_action);
        }
        View found = null;
        // Depth-first over the children, stopping at the first match; a view that is not a
        // ViewGroup skips the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = commentsButton(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static void post(CardCommentsActivity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.comment_field_text)).setText(text);
        screen.findViewById(R.id.comment_field_post).performClick();
        // The settle after the click lets the post run before the caller checks the screen or the
        // backend.
        Device.settle(300);
    }

    private static void answer(String message, int button) throws Exception {
        // Takes the latest dialog and first asserts that it is showing with the expected message,
        // so a wrong or missing dialog fails here and not at the button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && Device.texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.getButton(button).performClick();
        Device.settle(300);
    }

    /** The comment bodies the screen shows, in order. */
    private static List<String> shown(CardCommentsActivity screen) {
        List<String> bodies = new ArrayList<>();
        // Starts from a new list on each call, because rows appends into the list it is given.
        for (CommentView row : rows(screen.getWindow().getDecorView(), new ArrayList<>())) {
            bodies.add(row.getComment().getBody());
        }
        return bodies;
    }

    private static CommentView row(CardCommentsActivity screen, String body) {
        for (CommentView row : rows(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (body.equals(row.getComment().getBody())) {
                return row;
            }
        }
        // A missing row fails the test and names the body that was looked for.
        throw new AssertionError("no comment " + body);
    }

    private static List<CommentView> rows(View view, List<CommentView> out) {
        // A shown CommentView is collected without looking inside it, and hidden views are
        // skipped; the order is depth-first through the view tree.
        if (view instanceof CommentView && view.isShown()) {
            out.add((CommentView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The comment bodies the backend holds for the card (id 22), oldest first. */
    private static List<String> held() throws Exception {
        // Fetches up to 100 comments of card "22" straight through HttpHelper, bypassing the
        // screen, and reads each entry's body field in array order.
        JSONArray comments = HttpHelper.getJsonObject(HttpHelper.getCommentsCall("22", 100, true).execute()).getJSONArray("comments");
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < comments.length(); i++) {
            bodies.add(comments.getJSONObject(i).getString("body"));
        }
        return bodies;
    }
}
