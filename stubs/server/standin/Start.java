// The start: Robolectric as the host runs the app from its launcher against the stand-in servers, the way a
// user does, and prints what each screen shows.
//   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=someone@company.example] [-Dstandin.log=true]
package standin;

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
            Device.settle(2000);
            System.out.println("CARDS LIST: " + Device.texts(list.getWindow().getDecorView()));
        }
    }
}
