/*
 * Simulates other apps sharing into this one with ACTION_SEND: plain text with a link, then a PNG
 * behind a content URI. shared resolves each intent through the package manager and addresses it
 * to the single activity declared for it, so the test fails if that resolution changes. In the
 * text case the screen is dropped mid-post: its saved state and its intent both pass through a
 * Parcel via reparcel, and the rebuilt activity must still show its loading view. The image case
 * serves the bytes through the content resolver's shadow and checks that the backend ends up with
 * the posted card.
 */
package br.com.lanlelio.smartcanvas.activities;

import static br.com.lanlelio.smartcanvas.activities.CardSteps.backendCards;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.png;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.post;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.postEnabled;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Job 8: another app shares a text or an image into the app, which opens a prefilled new card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding and encoding, as on a device
public class CardShareTest {

    @Test
    public void shareTextAndImageIntoTheApp() throws Exception {
        try (StandInServer server = Device.setUp("bruno.costa@company.example")) {
            Device.signIn();

            // a text with a link: the words become the title, the link the text
            Intent text = shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Slides are up https://www.example.com/slides"));
            // setup runs the activity through create, start and resume with the share intent.
            ActivityController<CardCreateActivity> controller = Robolectric.buildActivity(CardCreateActivity.class, text).setup();
            CardCreateActivity create = controller.get();
            EditText title = (EditText) create.findViewById(R.id.card_title_field);
            EditText body = (EditText) create.findViewById(R.id.card_text_field);
            // The words before the link become the title, trailing space included, and the link
            // alone becomes the body.
            assertEquals("Slides are up ", title.getText().toString());
            assertEquals("https://www.example.com/slides", body.getText().toString());

            // emptied to blanks it can't be posted; the text alone is enough
            title.setText("");
            body.setText("   ");
            Device.settle(100);
            // With an empty title and a body of spaces, post stays disabled, and calling it anyway
            // never shows the loading overlay.
            assertFalse(postEnabled(create));
            post(create);
            assertEquals(View.GONE, create.findViewById(R.id.post_card_loading_overlay).getVisibility());
            body.setText("https://www.example.com/slides");
            Device.settle(100);
            // A non-blank body alone enables post, even with an empty title.
            assertTrue(postEnabled(create));
            post(create);

            // the screen is dropped while the post runs (the post's feedback is parcelled with the
            // state) and comes back still posting
            Bundle state = new Bundle();
            // Pauses and then saves state, in the order the system uses before dropping a screen.
            controller.pause().saveInstanceState(state);
            // Writing the bundle to a Parcel and reading it back means the restored state holds
            // only what survives parcelling.
            Bundle restoredState = reparcel(state);
            // The post feedback must come through that round trip as a Serializable under
            // post_feedback.
            assertNotNull(restoredState.getSerializable("post_feedback"));
            // The new activity gets a parcelled copy of the original intent plus the restored
            // state.
            CardCreateActivity again = Robolectric.buildActivity(CardCreateActivity.class, reparcel(create.getIntent()))
                    .setup(restoredState).get();
            assertEquals(View.VISIBLE, again.findViewById(R.id.post_card_loading).getVisibility());
            // The post started before the drop still reaches the backend, and exactly once.
            Device.waitUntil("the shared text at the backend", () -> backendCards("socialmedia", "https://www.example.com/slides").size() == 1);

            // an image from another app's content provider: shown, uploaded, then posted
            Uri image = Uri.parse("content://com.example.gallery/images/7");
            byte[] bytes = png(500, 250);
            // Each time the URI is opened it gets a new stream over the same bytes.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(image, () -> new ByteArrayInputStream(bytes));
            Intent send = shared(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
            CardCreateActivity createImage = Robolectric.buildActivity(CardCreateActivity.class, send).setup().get();
            Device.waitUntil("the shared image uploaded", () -> shown(createImage) == 500 && postEnabled(createImage));
            post(createImage);
            Device.waitUntil("the shared image posted", createImage::isFinishing);
            boolean found = false;
            // Empty text matches every card, so the loop searches all socialmedia cards for one by
            // author 1002 with a single attachment 500 wide.
            for (JSONObject card : backendCards("socialmedia", "")) {
                found |= card.optLong("authorId") == 1002 && card.getJSONArray("attachments").length() == 1
                        && card.getJSONArray("attachments").getJSONObject(0).optInt("imageWidth") == 500;
            }
            assertTrue(found);
        }
    }

    /** A share from another app, resolved by the system to the activity the manifest names for it. */
    private static Intent shared(Intent send) {
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        // Exactly one activity must answer the share; otherwise the test fails here.
        assertEquals(1, targets.size());
        return send.setClassName(targets.get(0).activityInfo.packageName, targets.get(0).activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T reparcel(T value) {
        // Writes the value, rewinds to position 0 and reads it back with the test's class loader;
        // finally recycles the parcel even if reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(CardShareTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
