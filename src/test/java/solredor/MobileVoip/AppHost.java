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
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.MobileVoip.ui.widgets.drawer.model.DrawerItem;
import solredor.VoipStunt.R;

/** Starts the app as its host does, and lets it run: the tests' and the host launcher's one helper. */
public final class AppHost {
    private AppHost() {
    }

    private static MobileApplication last;

    /**
     * The application from the manifest is made by the host; this starts the launcher activity and
     * then the activity that the launcher opens.
     */
    public static MainActivity start() {
        // Each test is a new process of the app: the contacts worker that the last test's app left
        // waiting ends with that process, as the app's stop ends it.
        if (last != null && last != MobileApplication.instance) last.contactEnricher.cancel();
        last = MobileApplication.instance;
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

    /** Opens the drawer and taps the entry with this title, as a user would. */
    public static void openDrawerEntry(MainActivity main, String title) {
        android.support.v4.widget.DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        layout.openDrawer(android.support.v4.view.GravityCompat.START, false);
        idle();
        ListView list = main.findViewById(R.id.list_slidermenu);
        int position = drawer(main).indexOf(title) + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static {
        // The platform's HTTP client sends a Host header that the app sets (domain fronting); the
        // host JVM's drops it unless allowed, read once when its HttpURLConnection class loads.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /** The text of the latest toast, also of the app's own toasts that carry a view (R.id.message). */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        android.widget.TextView message = toast.getView().findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The message of the latest dialog the app showed (android.R.id.message), or null. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Installs another app on the device that takes this action (with this data scheme and/or type, or null). */
    public static void installHandler(String action, String scheme, String type) {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        android.content.ComponentName handler = new android.content.ComponentName("other.app", "other.app.Handler" + (action + scheme + type).hashCode());
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            if (type != null) filter.addDataType(type);
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(pm).addActivityIfNotPresent(handler);
        shadowOf(pm).addIntentFilterForActivity(handler, filter);
    }

    /** Lets the app run until the condition holds (its loaders and stores run on their own threads and timers). */
    public static void until(String what, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** Signs in and opens the hidden debug page with a long press on * then # in the dialer. */
    public static MainActivity openDebugPage() {
        MainActivity main = start();
        signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttonstar).performLongClick();
        main.findViewById(R.id.imagebuttonpound).performLongClick();
        idle();
        return main;
    }

    /** Host: Robolectric's spinner otherwise tells its listener of a selection, with no view, at once. */
    public static org.junit.rules.ExternalResource realSpinner() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() {
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            }

            @Override
            protected void after() {
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        };
    }
}
