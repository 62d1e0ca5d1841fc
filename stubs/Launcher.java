// Does the phone's part: starts the app as a phone does, by creating its launcher activity (here
// under Robolectric), lets its requests to the Roomin.ru server finish, builds each screen the app
// opens and prints it. With -Droominru.login and -Droominru.pass it signs in on the login screen.
// Run: mvn test -Dtest=Launcher -Droominru.server=http://127.0.0.1:8080
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gardarel.roominru.LoginActivity;
import com.gardarel.roominru.MainActivity;
import com.gardarel.roominru.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Tool.server = System.getProperty("roominru.server", "http://127.0.0.1:8080");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity screen = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        String login = System.getProperty("roominru.login");
        if (login != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(com.gardarel.roominru.R.id.inputLogin)).setText(login);
            ((EditText) screen.findViewById(com.gardarel.roominru.R.id.inputPass)).setText(System.getProperty("roominru.pass", ""));
            screen.findViewById(com.gardarel.roominru.R.id.buttonLogin).performClick();
            show(screen);
        }
    }

    // lets the app's requests finish, prints an alert it shows, and builds the screen it opens
    private static Activity show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("Alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
            alert.dismiss();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        return activity;
    }
}
