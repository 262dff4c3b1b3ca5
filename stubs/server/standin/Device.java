// Stand-in for the phone: what a device and its user give the app under Robolectric (the host), no more.
// A Google account on the device, an Android id, its media provider (MediaProvider), the stand-in servers, and
// the user's waiting: the main looper runs while the app's background calls reach the servers.
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

public final class Device {

    private Device() {
    }

    /** Starts the stand-in servers, puts the Google account on the device and gives it an id. */
    public static StandInServer setUp(String googleAccount) throws Exception {
        if (Boolean.getBoolean("standin.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        StandInServer server = StandInServer.startAll();
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(googleAccount, "com.google"));
        // the user allows what the app asks for
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "standin0device01");
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, "media");
        return server;
    }

    /** Opens the app from its launcher and signs in with the device's Google account, as a user does. */
    public static br.com.lanlelio.smartcanvas.activities.CardsListActivity signIn() throws Exception {
        final br.com.lanlelio.smartcanvas.activities.LoginActivity login = org.robolectric.Robolectric
                .buildActivity(br.com.lanlelio.smartcanvas.activities.LoginActivity.class).setup().get();
        final View button = login.findViewById(br.com.lanlelio.smartcanvas.R.id.button_sign_in_google);
        waitUntil("the sign-in button", () -> button.isShown() && button.isEnabled());
        button.performClick();
        waitUntil("the cards list", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        br.com.lanlelio.smartcanvas.activities.CardsListActivity list =
                next(login, br.com.lanlelio.smartcanvas.activities.CardsListActivity.class);
        settle(500);
        return list;
    }

    /** Runs the services the app started, as the system does (Robolectric only records them). */
    public static void runStartedServices() throws Exception {
        android.content.Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            org.robolectric.Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper until the condition holds, as a user waits for the screen (at most 60 s). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // the device's clock goes on as the user waits, so the app's delayed posts run too
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Boolean done = condition.call();
            if (done != null && done) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }

    /** Lets the app's pending work settle for a moment. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, created and shown as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a screen shows, in order, for printing. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
