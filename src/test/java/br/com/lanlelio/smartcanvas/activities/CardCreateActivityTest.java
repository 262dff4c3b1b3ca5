/*
 * Tests creating a photo card from the photos section's floating button, by gallery pick (a broken
 * file, then a good one, then a crop) and by camera. Each test opens its own server in a
 * try-with-resources block, resets the session, signs in and reaches the create screen through
 * newPhoto. Outside apps are simulated: offer registers an app that resolves an intent, and
 * results come back through receiveResult on the intent the activity started. Progress is read
 * through CardSteps: shown gives the width of the displayed bitmap, postEnabled the state of the
 * post item, and backendCards what the server stores.
 */
package br.com.lanlelio.smartcanvas.activities;

import static br.com.lanlelio.smartcanvas.activities.CardSteps.backendCards;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.openSection;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.png;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.post;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.postEnabled;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shown;
import static br.com.lanlelio.smartcanvas.activities.CardSteps.shownCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Photo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** Job 8: a card with a photo from the FAB (pick, crop, upload, post). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: the app tells the cropped photo from the picked one by generation id
public class CardCreateActivityTest {

    @Test
    public void createPhotoCardFromFab() throws Exception {
        // The server is closed when the block ends, even after a failed assertion.
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            LoginActivityTest.freshSession();
            CardsListActivity list = Device.signIn();
            CardCreateActivity create = newPhoto(list);
            assertTrue(Device.texts(create.getWindow().getDecorView()).contains("New photo"));

            // a photo post without its photo is refused
            ((EditText) create.findViewById(R.id.card_text_field)).setText("Stage from row five");
            Device.settle(200);
            // Asserting that the menu exists first matters, because postEnabled also returns false
            // when there is no menu at all.
            assertNotNull(shadowOf(create).getOptionsMenu());
            assertFalse(postEnabled(create));
            // The post is attempted anyway; the screen must stay open because no photo is
            // attached.
            post(create);
            Device.settle(500);
            assertFalse(create.isFinishing());

            // a picked file that is no image: nothing shown, and the image buttons come back
            offerGallery();
            create.findViewById(R.id.add_image).performClick();
            Device.settle(200);
            File broken = new File(create.getCacheDir(), "broken.png");
            // Plain text bytes under a .png name: the file exists but cannot be decoded as an
            // image.
            Files.write(broken.toPath(), "no image".getBytes());
            // The result goes back on the same intent the activity started, which is how
            // receiveResult matches it to the request.
            shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(broken)));
            // A longer wait, so the failed decode is handled before the test checks that the
            // buttons are visible again and that posting is still off.
            Device.settle(1500);
            assertEquals(View.VISIBLE, create.findViewById(R.id.buttons_container).getVisibility());
            assertFalse(postEnabled(create));

            // pick from the gallery: shown and uploaded
            create.findViewById(R.id.add_image).performClick();
            Device.settle(200);
            ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
            // The add-image click starts a chooser, not the gallery directly.
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            File picked = new File(create.getCacheDir(), "picked.png");
            Files.write(picked.toPath(), png(640, 480));
            shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            // Both parts must hold: width 640 identifies the picked 640x480 image, and an enabled
            // post item marks the upload as done.
            Device.waitUntil("the picked photo uploaded", () -> shown(create) == 640 && postEnabled(create));

            // crop: the cropper writes where it was told and hands its output back
            create.findViewById(R.id.crop_image).performClick();
            Device.settle(200);
            ShadowActivity.IntentForResult cropper = shadowOf(create).getNextStartedActivityForResult();
            // The crop button starts the crop library's activity, identified by its class name.
            assertEquals("com.soundcloud.android.crop.CropImageActivity", cropper.intent.getComponent().getClassName());
            // The output URI is read from the request itself, so the 400x300 crop is written
            // exactly where the app expects it.
            Uri output = cropper.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.write(new File(output.getPath()).toPath(), png(400, 300));
            shadowOf(create).receiveResult(cropper.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
            // Width 400 tells the cropped bitmap apart from the 640-wide picked one.
            Device.waitUntil("the cropped photo uploaded", () -> shown(create) == 400 && postEnabled(create));

            post(create);
            Device.waitUntil("the post", create::isFinishing);

            // at the backend once, with the cropped photo
            List<JSONObject> posted = backendCards("photos", "Stage from row five");
            // Exactly one match for the text, so neither the refused post nor the broken pick left
            // a card behind.
            assertEquals(1, posted.size());
            JSONObject photo = posted.get(0).getJSONArray("attachments").getJSONObject(0);
            // The attachment carries the cropped size, 400x300, not the picked 640x480.
            assertEquals(400, photo.getInt("imageWidth"));
            assertEquals(300, photo.getInt("imageHeight"));

            // and first in the list once it reloads (long press on the toolbar)
            list.getToolbarView().performLongClick();
            // Gives the reload time to finish before reading the first card of the current
            // fragment.
            Device.settle(3000);
            Card first = shownCards(list.getCurrentFragment().getView()).get(0).getCard();
            assertEquals("Stage from row five", first.getBlock(Content.class, 0).getContent());
            assertEquals(400, first.getBlock(Photo.class, 0).getImageWidth());
        }
    }

    /** The camera route: the camera writes its photo to the output the app gave and returns no data. */
    @Test
    public void createPhotoCardWithTheCamera() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            LoginActivityTest.freshSession();
            CardsListActivity list = Device.signIn();
            CardCreateActivity create = newPhoto(list);
            ((EditText) create.findViewById(R.id.card_text_field)).setText("Snapped at the door");
            // This test registers only a camera app; its intent is then read out of the chooser's
            // EXTRA_INTENT.
            offer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
            create.findViewById(R.id.add_image).performClick();
            Device.settle(200);
            ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
            // The chooser carries the camera intent as its EXTRA_INTENT, which in turn holds the
            // output URI.
            Intent camera = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.write(new File(output.getPath()).toPath(), png(560, 420));
            // Sends null data, so the photo can only come from the file the app chose as the
            // camera's output.
            shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, null);
            Device.waitUntil("the camera's photo uploaded", () -> shown(create) == 560 && postEnabled(create));
            post(create);
            Device.waitUntil("the post", create::isFinishing);
            // Takes the first card matching the text and checks that its first attachment is 560
            // wide.
            assertEquals(560, backendCards("photos", "Snapped at the door").get(0).getJSONArray("attachments").getJSONObject(0).getInt("imageWidth"));
        }
    }

    /** Photos -> the FAB: the create screen. */
    private static CardCreateActivity newPhoto(CardsListActivity list) throws Exception {
        openSection(list, R.id.menu_photos);
        list.findViewById(R.id.floating_action_button).performClick();
        // Waits until the button click has started an activity, then Device.next takes that
        // activity as the create screen.
        Device.waitUntil("the create screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        return Device.next(list, CardCreateActivity.class);
    }

    /** The device has a gallery app that answers a pick. */
    private static void offerGallery() {
        offer(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "com.example.gallery");
    }

    /** The device has an app (package) that answers the intent. */
    private static void offer(Intent intent, String packageName) {
        // Builds a ResolveInfo with only a package and an activity name and registers it for this
        // exact intent, so a package-manager query for it finds one handler.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
