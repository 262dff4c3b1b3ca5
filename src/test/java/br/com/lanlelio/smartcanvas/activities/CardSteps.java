/*
 * Gathers the steps and reads shared by the card tests. These cover navigation (openSection,
 * openTab, tapMenuItem), the create screen's post item and shown photo, lookups of visible
 * CardView objects in the view tree, a direct backend query, and PNG bytes for fake image sources.
 * Navigation steps advance the main looper's clock with later and Device.settle, so delayed work
 * runs before the caller continues. backendCards opens its own connection with the signed-in
 * user's token, so it reads what the server stores apart from anything the screen shows.
 */
package br.com.lanlelio.smartcanvas.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.views.CardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import standin.Device;

/** What a user does and sees around cards, shared by the card tests (create, share, edit, search). */
final class CardSteps {

    /**
     * Private constructor: the class is only a holder for static steps.
     */
    private CardSteps() {
    }

    /** Taps a drawer item; the section opens once the drawer has closed. */
    static void openSection(CardsListActivity list, int menuId) throws Exception {
        ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(menuId, 0);
        // later moves the clock forward so work posted with a delay runs; the settle after it lets
        // the section load.
        later(1000);
        Device.settle(3000);
    }

    /** Taps the section's tab (bucket) with that name. */
    static void openTab(CardsListActivity list, String name) throws Exception {
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals is used because tab text is a CharSequence; a name that matches no tab
            // ends in an AssertionError.
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                Device.settle(1000);
                return;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** Lets the main looper's clock run on, so what the app posts with a delay happens. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the card's "more" menu and taps the item with that title. */
    static void tapMenuItem(CardView card, String title) throws Exception {
        card.findViewById(R.id.card_more_actions).performClick();
        Device.settle(200);
        // The more menu shows as a popup whose content is a ListView; its adapter items are menu
        // items, matched here by title.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // Clicks the row with a null view, passing i as both position and id.
                items.performItemClick(null, i, i);
                Device.settle(500);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void post(CardCreateActivity create) {
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_post));
    }

    static boolean postEnabled(CardCreateActivity create) {
        Menu menu = shadowOf(create).getOptionsMenu();
        // Returns false while no menu exists yet, so callers can poll it before the menu is
        // created.
        return menu != null && menu.findItem(R.id.action_post).isEnabled();
    }

    /** Width of the photo the screen shows, 0 for none. */
    static int shown(CardCreateActivity create) {
        Drawable shown = ((ImageView) create.findViewById(R.id.selected_image)).getDrawable();
        // A drawable that is not a BitmapDrawable, or no drawable at all, gives 0.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
    }

    static CardView shownCard(Activity activity, String mnemonic) throws Exception {
        // A one-element array lets the lambda hand the found card back out.
        CardView[] found = new CardView[1];
        Device.waitUntil("card " + mnemonic, () -> (found[0] = findCard(activity.getWindow().getDecorView(), mnemonic)) != null);
        return found[0];
    }

    static CardView findCard(View view, String mnemonic) {
        for (CardView card : shownCards(view)) {
            // shownCards returns only views that have a card, so getCard is non-null here.
            if (mnemonic.equals(card.getCard().getMnemonic())) {
                return card;
            }
        }
        return null;
    }

    static List<CardView> shownCards(View view) {
        List<CardView> out = new ArrayList<>();
        // A shown, bound CardView is taken without searching inside it; otherwise the children are
        // searched, so cards nested in a matched card are not listed.
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null) {
            out.add((CardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(shownCards(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The cards the backend now serves for a query whose title or text holds {@code text}, as a second device sees them. */
    static List<JSONObject> backendCards(String query, String text) throws Exception {
        // Opens a separate connection and adds the current user's token as X-Auth-Token, so the
        // read does not go through the app's own calls.
        HttpURLConnection connection = (HttpURLConnection) HttpHelper.getBucketsUrl(query, 100).url().openConnection();
        connection.setRequestProperty("X-Auth-Token", UserManager.getInstance().getCurrentUser().getAuthToken());
        JSONArray buckets;
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response as one token.
            buckets = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("buckets");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int b = 0; b < buckets.length(); b++) {
            JSONArray cards = buckets.getJSONObject(b).getJSONArray("cards");
            for (int c = 0; c < cards.length(); c++) {
                JSONObject card = cards.getJSONObject(c);
                // Joins title and content with a space, and optString gives an empty string for a
                // missing field; an empty search text matches every card.
                if ((card.optString("title") + " " + card.optString("content")).contains(text)) {
                    found.add(card);
                }
            }
        }
        return found;
    }

    /** A small PNG, as a camera or another app would hand over. */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Red grows with x and green with y from 0 toward 255, while blue stays 0x40; for
                // example, at x=320 of 640, red is 320*255/640 = 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes real PNG bytes, so the app has a genuine image to decode.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
