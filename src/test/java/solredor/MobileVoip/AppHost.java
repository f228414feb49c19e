package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import enginestub.Engine;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.MobileVoip.ui.widgets.drawer.model.DrawerItem;
import solredor.VoipStunt.R;

/** Starts the app as its host does, and lets it run: the tests' and the host launcher's one helper. */
public final class AppHost {
    private AppHost() {
    }

    /**
     * The application from the manifest is made by the host; this starts the launcher activity and
     * then the activity that the launcher opens.
     */
    public static MainActivity start() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Lets the engine stand-in's answers and the main looper run until both are quiet. */
    public static void idle() {
        try {
            for (int i = 0; i < 4; i++) {
                Engine.awaitIdle(10000);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drawer's entries, as the user sees them. */
    public static List<String> drawer(MainActivity main) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DrawerItem) titles.add(((DrawerItem) item).getTitle());
        }
        return titles;
    }

    /** Signs in as a user would on the log-in screen that a logged-off start shows. */
    public static void signIn(MainActivity main, String user, String password) {
        ((EditText) main.findViewById(R.id.login_username)).setText(user);
        ((EditText) main.findViewById(R.id.login_password)).setText(password);
        main.findViewById(R.id.login_button).performClick();
        idle();
    }
}
