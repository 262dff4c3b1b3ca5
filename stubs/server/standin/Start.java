// The start: Robolectric as the host runs the app from its launcher against the stand-in servers, the way a
// user does, and prints what each screen shows.
//   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=someone@company.example] [-Dstandin.log=true]
package standin;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.views.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi") // a phone's density, so the saved screens show what a phone's screen does
public class Start {

    @Test
    public void start() throws Exception {
        try (StandInServer server = Device.setUp(System.getProperty("account", "ana.silva@company.example"))) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View button = login.findViewById(R.id.button_sign_in_google);
            Device.waitUntil("the sign-in button", () -> button.isShown() && button.isEnabled());
            System.out.println("LOGIN: " + Device.texts(login.getWindow().getDecorView()));
            button.performClick();
            String refusal = login.getString(R.string.login_user_unauthorized);
            Device.waitUntil("the cards list or the refusal", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null
                    || Device.texts(login.getWindow().getDecorView()).contains(refusal));
            if (Shadows.shadowOf(login).peekNextStartedActivity() == null) {
                System.out.println("LOGIN REFUSED: " + Device.texts(login.getWindow().getDecorView()));
                return;
            }
            CardsListActivity list = Device.next(login, CardsListActivity.class);
            Device.runStartedServices();
            Device.settle(2000);
            System.out.println("SIGNED IN (drawer header): "
                    + Device.texts(((NavigationView) list.findViewById(R.id.menu_drawer)).getHeaderView(0)));
            System.out.println("SCHEDULE: " + Device.texts(list.getWindow().getDecorView()));
            png(list, "schedule");
            for (int section : new int[] {R.id.menu_speakers, R.id.menu_discussion, R.id.menu_information}) {
                // a tap on the drawer's item
                ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(section, 0);
                Device.settle(2000);
                System.out.println(list.getResources().getResourceEntryName(section).toUpperCase() + ": "
                        + Device.texts(list.getWindow().getDecorView()));
            }
            // a tap on the first card shown opens its details
            CardView card = first(list.getWindow().getDecorView());
            card.findViewById(R.id.card_view_container).performClick();
            CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
            Device.settle(2000);
            System.out.println("CARD DETAILS: " + Device.texts(details.getWindow().getDecorView()));
            png(details, "card-details");
        }
    }

    /** Saves what the screen shows as target/start-NAME.png. */
    private static void png(android.app.Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start-" + name + ".png");
    }

    private static CardView first(View view) {
        if (view instanceof CardView && view.isShown()) {
            return (CardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CardView found = first(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
