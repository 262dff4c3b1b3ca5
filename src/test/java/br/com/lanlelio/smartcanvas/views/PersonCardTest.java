package br.com.lanlelio.smartcanvas.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Device;
import standin.StandInServer;

/** Job 14: call or mail a person from their card (list buttons, details rows). */
@RunWith(RobolectricTestRunner.class)
public class PersonCardTest {

    @Test
    public void personCardsDialAndMailThePerson() throws Exception {
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            CardsListActivity list = signIn("ana.silva@company.example");
            drawer(list, R.id.menu_attendees);
            for (String name : new String[] {"bruno.costa", "carla.mendes"}) {
                // The mnemonic is the name with its dot turned into a hyphen plus
                // "-company-example", e.g. bruno.costa becomes bruno-costa-company-example.
                CardView card = card(list, name.replace('.', '-') + "-company-example");
                // chosen takes the next started activity, so each click is asserted before the
                // following click starts another.
                card.findViewById(R.id.card_phone_action).performClick();
                // Bruno expects +1 555 0102 and Carla +1 555 0103, the last digit picked by the
                // name check.
                assertDial(list, "+1 555 010" + (name.startsWith("bruno") ? 2 : 3));
                card.findViewById(R.id.card_mail_action).performClick();
                assertMail(list, name + "@company.example");
            }

            // the person's details: the phone and mail rows do the same
            card(list, "david-okafor-company-example").findViewById(R.id.card_view_container).performClick();
            CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
            // The phone row is looked up again on each poll, and both a missing and a hidden row
            // count as not ready yet.
            Device.waitUntil("the person", () -> details.findViewById(R.id.block_person_phone) != null
                    && details.findViewById(R.id.block_person_phone).isShown());
            details.findViewById(R.id.block_person_phone).performClick();
            assertDial(details, "+1 555 0104");
            details.findViewById(R.id.block_person_email).performClick();
            assertMail(details, "david.okafor@company.example");
        }
    }

    @Test
    public void aPersonWithoutPhoneOffersOnlyMail() throws Exception {
        // a newcomer: the backend makes an attendee card with the address and no phone
        try (StandInServer server = Device.setUp("erin.new@company.example")) {
            CardsListActivity list = signIn("erin.new@company.example");
            drawer(list, R.id.menu_attendees);
            CardView erin = card(list, "erin-new-company-example");
            // Without a phone the dial button is GONE, taking no space, while the mail button
            // stays shown.
            assertEquals(View.GONE, erin.findViewById(R.id.card_phone_action).getVisibility());
            assertTrue(erin.findViewById(R.id.card_mail_action).isShown());
            erin.findViewById(R.id.card_mail_action).performClick();
            assertMail(list, "erin.new@company.example");
            // David has a phone, so his dial button still shows on the same list: hiding is
            // decided per card.
            assertTrue(card(list, "david-okafor-company-example").findViewById(R.id.card_phone_action).isShown());
        }
    }

    private static void assertDial(Activity from, String number) {
        Intent dial = chosen(from);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals(number, dial.getData().getSchemeSpecificPart());
    }

    private static void assertMail(Activity from, String address) {
        Intent mail = chosen(from);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        // The address must appear twice: as the mailto data and as the one entry of EXTRA_EMAIL.
        assertArrayEquals(new String[] {address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The app offers the action through the system chooser: the intent inside it. */
    private static Intent chosen(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The app's singletons outlive a test in this JVM: sign in from a fresh start, Google seeing this account. */
    private static CardsListActivity signIn(String account) throws Exception {
        // A user and cached cards or HTTP responses left by an earlier test would otherwise carry
        // into this sign-in.
        UserManager.getInstance().removeCurrentUser();
        CardsManager.getInstance().clearCache();
        HttpHelper.clearCache();
        // The accounts live in the AccountManager of the context the login helper's Google client
        // holds; emptying it first leaves exactly this one com.google account.
        AccountManager google = AccountManager.get(GoogleLoginHelper.getInstance().getGoogleApiClient().getContext());
        shadowOf(google).removeAllAccounts();
        shadowOf(google).addAccount(new Account(account, "com.google"));
        return Device.signIn();
    }

    private static void drawer(CardsListActivity list, int item) {
        ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(item, 0);
        // the section changes once the drawer has closed (a delayed post)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The card on screen, scrolling the list down as a user looking for it. */
    private static CardView card(Activity list, String mnemonic) throws Exception {
        final CardView[] card = new CardView[1];
        // The one-slot array lets the lambda store the found view. When none is found, scroll
        // moves the list and the trailing "&& false" keeps the condition false, so waitUntil polls
        // again after each scroll.
        Device.waitUntil("card " + mnemonic, () -> (card[0] = find(list.getWindow().getDecorView(), mnemonic)) != null
                || scroll(list.getWindow().getDecorView()) && false);
        return card[0];
    }

    /**
     * Depth-first search in child order: a match must be shown, hold a card and carry this
     * mnemonic; the first match wins, null when none.
     */
    private static CardView find(View view, String mnemonic) {
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null
                && mnemonic.equals(((CardView) view).getCard().getMnemonic())) {
            return (CardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CardView found = find(((ViewGroup) view).getChildAt(i), mnemonic);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Scrolls the first shown RecyclerView found depth-first and returns true; false when there is
     * none, so card's polling then only waits.
     */
    private static boolean scroll(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            // A third of the height, e.g. 400 px for a 1200 px list.
            view.scrollBy(0, view.getHeight() / 3);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scroll(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
