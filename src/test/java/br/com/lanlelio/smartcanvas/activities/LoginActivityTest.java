/*
 * Robolectric tests of sign-in. They cover the launcher screen with its terms dialog and
 * powered-by link, a Google sign-in that opens the cards list with the user the backend's token
 * describes, the launcher skipping login on a later start, and the refusal of an account from
 * another domain. Each test opens a server for one account and then calls freshSession.
 * CardsDetailsActivityTest also uses freshSession through its freshApp helper.
 */
package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.interceptors.InvalidTokenInterceptor;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.Device;
import standin.StandInServer;

/** Start and sign in with Google: the launcher, the backend's token, the cards list; terms of use, powered-by. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void googleSignInOpensTheCardsListAndTheLauncherThenSkipsLogin() throws Exception {
        // The account given to setUp decides the outcome; the refusal test uses one from another
        // domain.
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            freshSession();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Device.waitUntil("the login buttons", () -> Device.texts(login.getWindow().getDecorView())
                    .contains("Sign in with Google"));

            login.findViewById(R.id.text_terms_of_use).performClick();
            Device.settle(100);
            // The terms dialog is the latest dialog Robolectric recorded; it is dismissed
            // afterwards so it does not cover the later steps.
            assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(login.getString(R.string.terms_of_use_text)));
            ShadowDialog.getLatestDialog().dismiss();

            login.findViewById(R.id.smartcanvas_logo).performClick();
            // The logo starts an ACTION_VIEW intent whose data is the powered-by URL string
            // resource.
            Intent poweredBy = Shadows.shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, poweredBy.getAction());
            assertEquals(login.getString(R.string.url_powered_by_smartcanvas), poweredBy.getDataString());

            CardsListActivity list = Device.signIn();
            String shown = Device.texts(list.getWindow().getDecorView());
            assertTrue(shown, shown.contains("Opening keynote") && shown.contains("Maps for venues"));
            // the token the backend issued names the seeded person, with the scopes the app reads
            User user = UserManager.getInstance().getCurrentUser();
            assertEquals("ana.silva@company.example", user.getEmail());
            // The person id and the moderator and publisher flags must come from the token the
            // backend issued for the seeded person.
            assertEquals(Long.valueOf(1001), user.getPersonId());
            assertTrue(user.isModerator() && user.isPublisher());

            // the next start from the launcher goes straight to the cards list
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // peekNextStartedActivity leaves the intent in place for Device.next, which then
            // consumes it.
            Device.waitUntil("the cards list", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
            Device.next(again, CardsListActivity.class);
            // The login screen finishes itself once it has forwarded an existing session to the
            // list.
            assertTrue(again.isFinishing());
        }
    }

    @Test
    public void anAccountOutsideTheAllowedDomainIsRefusedAndStaysSignedOut() throws Exception {
        try (StandInServer server = Device.setUp("eve@other.example")) {
            freshSession();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View button = login.findViewById(R.id.button_sign_in_google);
            Device.waitUntil("the sign-in button", () -> button.isShown() && button.isEnabled());
            button.performClick();
            Device.waitUntil("the refusal", () ->
                    Device.texts(login.getWindow().getDecorView()).contains(login.getString(R.string.login_user_unauthorized)));

            // A null next intent means nothing was started after the refusal.
            assertNull(Shadows.shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
            assertFalse(UserManager.getInstance().isUserLogged());
            // the button is back for another try
            Device.waitUntil("the button again", () -> button.isShown() && button.isEnabled());
        }
    }

    /**
     * Robolectric keeps static state from test to test, so the app's session singletons would still hold the last
     * test's application, user, login screen and lists: start each test with fresh ones, signed out.
     */
    public static void freshSession() throws Exception {
        // Clears the caches before the singletons are dropped, while the instances still reach
        // them.
        HttpHelper.clearCache();
        CardsManager.getInstance().clearCache();
        replace(UserManager.class, "sInstance", null);
        // The interceptor keeps its own static UserManager, so it is pointed at the fresh instance
        // just created, not the dropped one.
        replace(InvalidTokenInterceptor.class, "sUserManager", UserManager.getInstance());
        replace(GoogleLoginHelper.class, "sInstance", null);
        // After its instance is nulled, GoogleLoginHelper is initialised again with the current
        // test's application.
        GoogleLoginHelper.initAndGetInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a static field by reflection: the null receiver is allowed only because the field is
     * static.
     */
    private static void replace(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
