/*
 * Signs in as a publisher and walks one path through the discussion section. First it checks that
 * another author's card hides its edit, delete and more controls. Then it edits the user's own
 * card, with a discard prompt on back, saves it, and finds the change both at the backend and in
 * the reloaded list. Last it deletes that card. Backend checks go through CardSteps.backendCards,
 * which filters the discussion cards by a piece of text, so the count assertions rely on that text
 * being unique.
 */
package br.com.lanlelio.smartcanvas.activities;

import static br.com.lanlelio.smartcanvas.activities.CardSteps.backendCards;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.findCard;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.openSection;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.openTab;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shownCard;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.views.CardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Job 9: the author edits and deletes a card from its menu; a publisher gets no such items on others' cards. */
@RunWith(RobolectricTestRunner.class)
public class CardEditTest {

    @Test
    public void editAndDeleteOwnCardOnly() throws Exception {
        try (StandInServer server = Device.setUp("bruno.costa@company.example")) {
            CardsListActivity list = Device.signIn();
            openSection(list, R.id.menu_discussion);

            // someone else's card: no edit, no delete for a publisher
            CardView others = shownCard(list, "will-sessions-be-recorded");
            // All three controls are GONE, the more menu included, so the card offers no path to
            // edit or delete.
            assertEquals(View.GONE, others.findViewById(R.id.card_edit_action).getVisibility());
            assertEquals(View.GONE, others.findViewById(R.id.card_delete_action).getVisibility());
            assertEquals(View.GONE, others.findViewById(R.id.card_more_actions).getVisibility());

            // own card: edit from its menu; the editor's Up goes back to the list
            openTab(list, "Feedback");
            // The user's own card sits on the Feedback tab; Edit is picked from its popup menu.
            tapMenuItem(shownCard(list, "great-venue"), "Edit");
            Intent edit = shadowOf(list).peekNextStartedActivity();
            // The parent activity is checked twice: as the extra on the started intent, and as the
            // class the editor resolves for Up.
            assertEquals(CardsListActivity.class.getName(), edit.getStringExtra("android.support.PARENT_ACTIVITY"));
            CardCreateActivity editor = Device.next(list, CardCreateActivity.class);
            assertEquals(CardsListActivity.class.getName(), editor.getParentActivityIntent().getComponent().getClassName());
            EditText text = (EditText) editor.findViewById(R.id.card_text_field);
            // The field must hold the stored text before it is replaced, so the later save carries
            // the new text rather than the loaded one.
            Device.waitUntil("the card in the editor", () -> text.getText().toString().startsWith("Rooms close together"));
            text.setText("Rooms close together, good coffee and fast wifi. #devday16");
            // leaving asks first; staying keeps the change
            editor.onBackPressed();
            android.support.v7.app.AlertDialog discard = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(Device.texts(discard.getWindow().getDecorView()).contains("Do you want to discard this card?"));
            discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative answer keeps the editor open with the typed change still in it.
            assertFalse(editor.isFinishing());
            // Saves by calling the options handler directly with a fake menu item.
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            Device.waitUntil("the edit saved", editor::isFinishing);
            List<JSONObject> saved = backendCards("discussion", "fast wifi");
            // A single match for the new text whose mnemonic is unchanged shows the existing card
            // was updated, not a new one added.
            assertEquals(1, saved.size());
            assertEquals("great-venue", saved.get(0).getString("mnemonic"));
            list.getToolbarView().performLongClick();
            // The long press on the toolbar reloads; the Feedback tab is opened again afterwards.
            Device.settle(3000);
            openTab(list, "Feedback");
            Device.waitUntil("the edited card in the list", () -> shownCard(list, "great-venue").getCard()
                    .getBlock(Content.class, 0).getContent().contains("fast wifi"));

            // delete it: gone from the list and the backend
            tapMenuItem(shownCard(list, "great-venue"), "Delete");
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the delete is confirmed, the card is gone from the fragment and its text from
            // the backend, while the other author's card still appears once.
            Device.settle(2000);
            assertNull(findCard(list.getCurrentFragment().getView(), "great-venue"));
            assertTrue(backendCards("discussion", "fast wifi").isEmpty());
            assertTrue(backendCards("discussion", "Will sessions be recorded").size() == 1);
        }
    }
}
