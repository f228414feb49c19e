package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import enginestub.Engine;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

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
}
