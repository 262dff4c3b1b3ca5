/*
 * Drives the image viewer, the web viewer and attachment links through Robolectric, against a
 * server that setUp creates and tearDown closes for each test. Each test signs in from a reset
 * state and then moves through the app as a user would. A drawer item switches the list's section.
 * openCard scrolls the list until the card with the wanted mnemonic shows, then taps it. A block
 * on the details screen is clicked, and the Intent that the click starts is either built into a
 * real ImageViewerActivity or checked for its VIEW address. The recursive searches find, cardView
 * and scroll walk the decor view depth first and match only shown views.
 */
package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.views.BlockAttachmentView;
import br.com.lanlelio.smartcanvas.views.BlockImageView;
import br.com.lanlelio.smartcanvas.views.CardView;

import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.Device;
import standin.StandInServer;

/** Job 12: the image viewer (zoom, download), the web viewer (feedback form, open in browser), attachments. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    /**
     * Address of the main-stage photo as it is served; the download is compared byte for byte with
     * what this URL returns, and "open in browser" must send exactly this string.
     */
    private static final String MAIN_STAGE = "https://api.backend.example/img/main-stage.jpg";

    /**
     * Created fresh in setUp and closed in tearDown, so each test gets its own server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // signedOut runs after the server exists, resetting singletons that persist across tests
        // in the same JVM.
        server = Device.setUp("ana.silva@company.example");
        signedOut();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void photoOpensInViewerZoomsAfterRestartAndDownloads() throws Exception {
        // openPhoto returns the controller rather than just the activity, because the test later
        // drives the lifecycle through pause, stop and restart.
        ActivityController<ImageViewerActivity> controller = openPhoto(Device.signIn(), "main-stage");
        ImageViewerActivity viewer = controller.get();
        ImageView photo = (ImageView) viewer.findViewById(R.id.content_photo);
        // The viewer shows the bitmap at its full width of 800, the same width the seed card's
        // Photo block reports in CardTest.
        assertEquals(800, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // the user switches to another app and back: a double tap still zooms in, as far as before
        float first = scale(photo);
        doubleTap(photo);
        // The zoom of one double tap is kept as a ratio, so it does not depend on the starting fit
        // scale, which may differ after the restart.
        float zoom = scale(photo) / first;
        // Pause and stop, then restart, start and resume, simulate leaving the app and returning;
        // the wait below is needed because the photo may not be shown again straight away.
        controller.pause().stop().restart().start().resume();
        Device.waitUntil("the photo again", () -> photo.isShown() && photo.getDrawable() != null);
        float before = scale(photo);
        doubleTap(photo);
        // Two checks: the tap zooms at least 1.5x from the current scale, and by the same ratio as
        // before the restart, within 0.01, so a restart neither disables the zoom nor changes its
        // step.
        assertTrue("zoomed in after a restart: " + before + " -> " + scale(photo), scale(photo) > before * 1.5f);
        assertEquals(zoom, scale(photo) / before, 0.01f);

        // download: the served image is saved in the public Downloads folder
        shadowOf(viewer).clickMenuItem(R.id.action_download_photo);
        // The download runs asynchronously, so the test polls the window's text until the
        // downloaded message appears.
        Device.waitUntil("the download", () -> Device.texts(viewer.getWindow().getDecorView())
                .contains(viewer.getString(R.string.media_downloaded)));
        // The image is fetched again through the app's own OkHttp client, giving the bytes the
        // server serves for comparison with the saved file.
        byte[] served = HttpHelper.getHttpClient().newCall(new Request.Builder().url(MAIN_STAGE).build()).execute().body().bytes();
        // Exactly one file is expected in Downloads, and its content must equal the served bytes.
        assertEquals(1, saved().length);
        assertArrayEquals(served, Files.readAllBytes(saved()[0].toPath()));

        // open in browser: the image's own address
        shadowOf(viewer).clickMenuItem(R.id.action_open_in_browser);
        // clickMenuItem makes the activity start its browser Intent; the shadow records that
        // Intent instead of launching anything.
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MAIN_STAGE, view.getDataString());
    }

    @Test
    public void downloadAsksForStorageFirst() throws Exception {
        ImageViewerActivity viewer = openPhoto(Device.signIn(), "team-lunch").get();
        // The permission is denied on the application shadow before the click, so the viewer must
        // request it rather than download.
        shadowOf(viewer.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.action_download_photo);
        // The request code is kept so the result can be fed back as if the system dialog had
        // answered.
        String[] asked = shadowOf(viewer).getLastRequestedPermission().requestedPermissions;
        int tag = shadowOf(viewer).getLastRequestedPermission().requestCode;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

        // refused: a toast, nothing saved
        viewer.onRequestPermissionsResult(tag, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // Settles briefly so a toast posted on the main looper appears; saved() then confirms that
        // nothing was written.
        Device.settle(500);
        assertEquals(viewer.getString(R.string.general_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().length);

        // allowed: the download goes on at once
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted on the shadow first, so the permission check agrees with the
        // delivered result; the download then starts from the callback without another click.
        viewer.onRequestPermissionsResult(tag, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Device.waitUntil("the download", () -> Device.texts(viewer.getWindow().getDecorView())
                .contains(viewer.getString(R.string.media_downloaded)));
        assertEquals(1, saved().length);
        // length() > 0 only checks that the file is not empty; the first test covers byte
        // equality.
        assertTrue(saved()[0].length() > 0);
    }

    @Test
    public void feedbackFormAndAttachmentsOpenTheirAddresses() throws Exception {
        // All three flows start from the drawer of the cards list that signIn returns.
        CardsListActivity list = Device.signIn();

        // the drawer's Feedback item: the form in the web viewer, titled after the item
        drawer(list, R.id.menu_feedback);
        UrlViewerActivity web = Device.next(list, UrlViewerActivity.class);
        WebView page = (WebView) web.findViewById(R.id.content_browser);
        // The WebView shadow records the last loaded URL; the form is identified by its host
        // prefix and its /viewform suffix rather than by a full address.
        String form = shadowOf(page).getLastLoadedUrl();
        assertTrue(form, form.startsWith("https://docs.google.com/") && form.endsWith("/viewform"));
        assertTrue(Device.texts(web.getWindow().getDecorView()).contains(web.getString(R.string.drawer_feedback)));
        shadowOf(web).clickMenuItem(R.id.action_open_in_browser);
        // Before any navigation, "open in browser" sends the same URL that was loaded.
        assertEquals(form, shadowOf(web).getNextStartedActivity().getDataString());
        // after a link inside the form is followed, "open in browser" sends the page now shown
        String next = form.replace("/viewform", "/formResponse");
        // Calls the viewer's WebViewClient directly, as WebView would on a link click; the assert
        // that follows shows the URL is loaded in the viewer, and the menu then sends that URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        shadowOf(web).clickMenuItem(R.id.action_open_in_browser);
        assertEquals(next, shadowOf(web).getNextStartedActivity().getDataString());

        // attachments on a card's details open their own address outside the app
        assertEquals("https://www.example.com/guide", openAttachment(list, R.id.menu_information, "attendee-guide"));
        assertEquals("https://docs.example.com/presentation/d/standin-slides",
                openAttachment(list, R.id.menu_information, "event-slides"));
        assertEquals("https://www.youtube.com/watch?v=standin01", openAttachment(list, R.id.menu_discussion, "keynote-replay"));
    }

    /** The app's singletons outlive a test in this JVM: start signed out, Google seeing the device's account. */
    private static void signedOut() {
        // Clears the signed-in user, the cards cache and the HTTP cache, so no earlier test's
        // session or responses carry over.
        UserManager.getInstance().removeCurrentUser();
        CardsManager.getInstance().clearCache();
        HttpHelper.clearCache();
        // The AccountManager is taken from the same context the Google helper uses; all accounts
        // are removed first, so exactly one Google account remains.
        AccountManager google = AccountManager.get(GoogleLoginHelper.getInstance().getGoogleApiClient().getContext());
        shadowOf(google).removeAllAccounts();
        shadowOf(google).addAccount(new Account("ana.silva@company.example", "com.google"));
    }

    /**
     * Opens the card in the Photos section and clicks its image block. It then checks that the
     * started Intent targets ImageViewerActivity, builds that activity from the Intent and waits
     * until a BitmapDrawable is shown.
     */
    private static ActivityController<ImageViewerActivity> openPhoto(CardsListActivity list, String mnemonic) throws Exception {
        CardsDetailsActivity details = openCard(list, R.id.menu_photos, mnemonic);
        Device.waitUntil("the photo block", () -> find(details.getWindow().getDecorView(), BlockImageView.class) != null);
        find(details.getWindow().getDecorView(), BlockImageView.class).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume, because the shadow only records the
        // Intent and does not launch it.
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        final ImageView photo = (ImageView) controller.get().findViewById(R.id.content_photo);
        Device.waitUntil("the photo", () -> photo.isShown() && photo.getDrawable() instanceof BitmapDrawable);
        return controller;
    }

    /**
     * Returns the VIEW Intent's data string, after finishing the details screen so that the list
     * is current again for the next call.
     */
    private static String openAttachment(CardsListActivity list, int section, String mnemonic) throws Exception {
        CardsDetailsActivity details = openCard(list, section, mnemonic);
        Device.waitUntil("the attachment", () -> find(details.getWindow().getDecorView(), BlockAttachmentView.class) != null);
        find(details.getWindow().getDecorView(), BlockAttachmentView.class).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        details.finish();
        return intent.getDataString();
    }

    private static CardsDetailsActivity openCard(CardsListActivity list, int section, String mnemonic) throws Exception {
        drawer(list, section);
        // A one-element array lets the lambda store the found view, since a lambda can only
        // capture effectively final locals.
        final CardView[] card = new CardView[1];
        // Each poll either finds the card or scrolls the list by a third of its height. "&& false"
        // makes a scroll never count as success, so waitUntil keeps polling until the card itself
        // is found.
        Device.waitUntil("card " + mnemonic, () -> (card[0] = cardView(list.getWindow().getDecorView(), mnemonic)) != null
                || scroll(list.getWindow().getDecorView()) && false);
        // Clicks the inner container rather than the CardView itself, then takes the details
        // activity that the list started.
        card[0].findViewById(R.id.card_view_container).performClick();
        return Device.next(list, CardsDetailsActivity.class);
    }

    /**
     * Selects the item through the NavigationView's menu, then advances the main looper's clock by
     * one second so the delayed section change runs.
     */
    private static void drawer(CardsListActivity list, int item) throws Exception {
        ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(item, 0);
        // the section changes once the drawer has closed (a delayed post)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Scrolls the shown list down a little, as a user looking for a card. */
    private static boolean scroll(View view) {
        // Only a shown RecyclerView is scrolled, by a third of its height; for example, one 600 px
        // tall scrolls 200 px. The first one found depth first is used, and returning true stops
        // the search.
        if (view instanceof android.support.v7.widget.RecyclerView && view.isShown()) {
            view.scrollBy(0, view.getHeight() / 3);
            return true;
        }
        // The loop condition also guards the cast: a view that is not a ViewGroup never enters the
        // loop, so a leaf returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scroll(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * listFiles returns null when the Downloads directory does not exist; that case is treated as
     * no files.
     */
    private static File[] saved() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * getValues fills the matrix's 9 entries and MSCALE_X picks the horizontal scale, for example
     * 1.0 at the fitted size and 2.0 after a 2x zoom.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two quick taps in the middle, then the zoom animation's time (it runs on the wall clock). */
    private static void doubleTap(View view) throws Exception {
        // All four events share the down time t and target the view's centre, at offsets of 0, 50,
        // 150 and 200 ms. Both taps are short, and the 100 ms gap between them is well within
        // Android's default 300 ms double-tap timeout.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {0, 50, 150, 200};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + times[i], actions[i], x, y, 0));
        }
        // Loops for about 600 ms of real time, advancing the main looper 20 ms and sleeping 20 ms
        // each round, so both the Robolectric clock and the wall clock move on for the animation.
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search for a shown CardView whose card has the given mnemonic; a CardView that
     * has no card yet is skipped rather than dereferenced.
     */
    private static CardView cardView(View view, String mnemonic) {
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null
                && mnemonic.equals(((CardView) view).getCard().getMnemonic())) {
            return (CardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CardView found = cardView(((ViewGroup) view).getChildAt(i), mnemonic);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first shown view of the type, checking a parent before its children; isShown
        // excludes views that are hidden themselves or sit under a hidden ancestor.
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
