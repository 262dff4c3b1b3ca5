/*
 * Exercises the session lifecycle end to end against the server from Device.setUp. Each test holds
 * the server in try-with-resources, so it closes even when an assertion fails, and runs
 * LoginActivityTest.freshSession before Device.signIn. tapDrawerItem and answer drive the drawer
 * and the log-out dialog. cachedList picks a URL held in both the HTTP cache and CardsManager, so
 * clearing can be checked in both.
 */
package br.com.lanlelio.smartcanvas.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.activities.LoginActivityTest;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.models.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Iterator;

import standin.Device;
import standin.StandInServer;
import standin.backend.Backend;

/** The session: log out from the drawer, a session expiry (refresh and replay, or back to login), a language change. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private static final String ANA = "ana.silva@company.example";

    @Test
    public void logOutFromTheDrawerRevokesClearsAndReturnsToLogin() throws Exception {
        try (StandInServer server = Device.setUp(ANA)) {
            LoginActivityTest.freshSession();
            CardsListActivity list = Device.signIn();
            User user = UserManager.getInstance().getCurrentUser();
            // Taken before logging out, so the test can check afterwards that this exact list was
            // dropped from CardsManager.
            String cached = cachedList();

            // "No" keeps the session
            tapDrawerItem(list, R.id.menu_logout);
            // The negative button must leave the user logged in and start no activity; peek checks
            // for an Intent without consuming it.
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(UserManager.getInstance().isUserLogged());
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

            tapDrawerItem(list, R.id.menu_logout);
            answer(DialogInterface.BUTTON_POSITIVE);
            // getNextStartedActivity consumes the Intent, unlike peek above.
            Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.getBooleanExtra("logout", false));
            // FLAG_ACTIVITY_CLEAR_TASK means the login screen replaces the whole task.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // local data gone
            assertNull(UserManager.getInstance().getCurrentUser());
            // An empty iterator of URLs means the HTTP cache holds no entries.
            assertFalse(HttpHelper.getHttpClient().getCache().urls().hasNext());
            // The refresh check that follows polls until the server answers 401, because the
            // revoke may complete after the screen change.
            assertFalse(CardsManager.getInstance().hasObject(cached));
            // the backend no longer knows the session: its refresh token is refused
            Device.waitUntil("the revoke", () -> HttpHelper.getResponse(HttpHelper.getRefreshTokenCall(user)).code() == 401);

            // the login screen, signed out of Google too
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
            // The login screen is built from the Intent the app started, since Robolectric only
            // records that Intent.
            Device.waitUntil("the login buttons", () -> Device.texts(login.getWindow().getDecorView()).contains("Sign in with Google"));
            assertFalse(GoogleLoginHelper.getInstance().isConnected());
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedAndReplayedAndAFailedRefreshLogsOut() throws Exception {
        try (StandInServer server = Device.setUp(ANA)) {
            LoginActivityTest.freshSession();
            ((Backend) server.handler(Backend.HOST)).setTokenLifetimeMillis(3000);
            // Tokens were set to expire after 3000 ms; the 3500 ms sleep below lets the access
            // token lapse before the next request.
            CardsListActivity list = Device.signIn();
            String token = UserManager.getInstance().getCurrentUser().getAuthToken();
            String refreshToken = UserManager.getInstance().getCurrentUser().getRefreshToken();
            Thread.sleep(3500);

            tapDrawerItem(list, R.id.menu_speakers);
            Device.waitUntil("the speakers", () -> Device.texts(list.getWindow().getDecorView()).contains("Carla Mendes"));
            User after = UserManager.getInstance().getCurrentUser();
            // A new access token with the same refresh token shows the app refreshed and replayed
            // the speakers request instead of logging out.
            assertNotEquals(token, after.getAuthToken());
            assertEquals(refreshToken, after.getRefreshToken());

            // the backend ends the session: the refresh fails and the app logs out with a message
            HttpHelper.getResponse(HttpHelper.getRevokeTokenCall(after)).body().close();
            // The session was just revoked through the app's own call, with the response body
            // closed, so the refresh made for this section is refused.
            tapDrawerItem(list, R.id.menu_photos);
            // peek waits without consuming, so the Intent can be fetched once it appears.
            Device.waitUntil("the restart", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A failed refresh restarts login with the session-expired text as the message extra,
            // which the login screen then shows.
            assertEquals(list.getString(R.string.general_session_expired), restart.getStringExtra("logout_message"));
            assertFalse(UserManager.getInstance().isUserLogged());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
            Device.waitUntil("the message", () -> Device.texts(login.getWindow().getDecorView())
                    .contains(login.getString(R.string.general_session_expired)));
        }
    }

    @Test
    public void aLanguageChangeClearsTheCachesAndKeepsTheSession() throws Exception {
        try (StandInServer server = Device.setUp(ANA)) {
            LoginActivityTest.freshSession();
            Device.signIn();
            String cached = cachedList();

            // Switches the resource qualifiers to Portuguese and broadcasts the locale change.
            RuntimeEnvironment.setQualifiers("pt");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            Device.settle(200);

            // Both caches are emptied, but the user stays logged in.
            assertFalse(HttpHelper.getHttpClient().getCache().urls().hasNext());
            assertFalse(CardsManager.getInstance().hasObject(cached));
            assertTrue(UserManager.getInstance().isUserLogged());
        }
    }

    /** A cards list the app holds, in the HTTP cache and in CardsManager's. */
    private static String cachedList() throws Exception {
        // Walks the HTTP cache's URLs and returns the first one CardsManager also holds; the test
        // fails if there is none.
        for (Iterator<String> urls = HttpHelper.getHttpClient().getCache().urls(); urls.hasNext(); ) {
            String url = urls.next();
            if (CardsManager.getInstance().hasObject(url)) {
                return url;
            }
        }
        throw new AssertionError("no cached list");
    }

    /** Taps a drawer item, as a user does; the section changes once the drawer has closed. */
    private static void tapDrawerItem(CardsListActivity list, int item) throws Exception {
        // performIdentifierAction returns true only when the item is found and handled, so a wrong
        // id fails here; the looper is then idled 800 ms for the delayed post and settled 200 ms
        // more.
        assertTrue(((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(item, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Device.settle(200);
    }

    private static void answer(int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the log-out confirmation before clicking, so a
        // different dialog is not answered by mistake.
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains("Do you want to log out?"));
        dialog.getButton(button).performClick();
        Device.settle(300);
    }
}
