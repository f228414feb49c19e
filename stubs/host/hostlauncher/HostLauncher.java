// Host launcher (not a test): does Android's part of starting the app, inside Robolectric. It starts
// the application from the manifest and the launcher activity, opens the activity the launcher asks
// for, lets the main looper and the engine stand-in run, and prints what the screen shows.
// Usage: see README ("Start"); an argument names a PNG file to save the screen to.
package hostlauncher;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;

public class HostLauncher {
    public static void main(String[] args) {
        // The screen runs in Robolectric's own class loader: the file name goes by a property.
        if (args.length > 0) System.setProperty("hostlauncher.png", args[0]);
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws Exception {
            MainActivity main = AppHost.start();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + main.getClass().getSimpleName());
            if (main.getSupportActionBar() != null)
                System.out.println("action bar: " + main.getSupportActionBar().getTitle());
            System.out.println("drawer: " + AppHost.drawer(main));
            View root = main.getWindow().getDecorView();
            print(root, "");
            String png = System.getProperty("hostlauncher.png");
            if (png != null) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png);
            }
        }

        static void print(View view, String where) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof AdapterView) where = "list ";
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println(where + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                        + (view.isClickable() && view.isEnabled() ? "  [enabled]" : ""));
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), where);
        }
    }
}
