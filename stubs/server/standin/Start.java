// The start: Robolectric as the host runs the app from its launcher against the stand-in servers, the way a
// user does, and prints what each screen shows.
//   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=someone@company.example] [-Dstandin.log=true]
package standin;

import android.support.design.widget.NavigationView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (StandInServer server = Device.setUp(System.getProperty("account", "ana.silva@company.example"))) {
            CardsListActivity list = Device.signIn();
            Device.runStartedServices();
            Device.settle(2000);
            System.out.println("SCHEDULE: " + Device.texts(list.getWindow().getDecorView()));
            for (int section : new int[] {R.id.menu_speakers, R.id.menu_discussion, R.id.menu_information}) {
                // a tap on the drawer's item
                ((NavigationView) list.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(section, 0);
                Device.settle(2000);
                System.out.println(list.getResources().getResourceEntryName(section).toUpperCase() + ": "
                        + Device.texts(list.getWindow().getDecorView()));
            }
        }
    }
}
