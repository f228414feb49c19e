package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import GarleLin.UserAccount.IUserAccount.UserState;
import enginestub.Engine;
import enginestub.ShadowUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.VoipStunt.R;

/** The account's drawer entries: forgotten credentials, the balance the engine reports, and exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountDrawerTest {
    /** The address the drawer builds for a brand other than the one named in the code. */
    static final String FORGOT = "https://www.dialer-two.example/mobile/forgotpassword/index.php";

    /**
     * Only a VIEW intent for this exact address resolves, so a wrongly built address finds no
     * browser.
     */
    static void browserFor(String address) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), browser);
    }

    static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    static void assertBalance(MainActivity main, String text, int colorId) {
        // The drawer's and the action bar's balance must agree in text, colour and visibility.
        for (int id : new int[] {R.id.balance, R.id.actionbar_balance}) {
            TextView balance = main.findViewById(id);
            assertEquals(text, balance.getText().toString());
            assertEquals(color(colorId), balance.getCurrentTextColor());
            assertEquals(android.view.View.VISIBLE, balance.getVisibility());
        }
    }

    /** AppHost.start(), keeping the main screen's controller to let the host destroy it. */
    static ActivityController<MainActivity> startMain() {
        // The splash screen starts the main screen; it is built from that intent, and the
        // controller is kept so it can be paused, stopped and destroyed.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AppHost.idle();
        return main;
    }

    @Test
    public void forgottenUserNameAndPasswordOpenTheBrowserAtTheAddressTheCodeBuilds() {
        browserFor(FORGOT);
        MainActivity main = AppHost.start();
        // Cleared so the next started activity is the one the drawer entry opens.
        shadowOf(main).clearNextStartedActivities();

        for (String entry : new String[] {"Forgot user name", "Forgot password"}) {
            AppHost.openDrawerEntry(main, entry);
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertNotNull(entry, browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(FORGOT, browser.getDataString());
        }
    }

    @Test
    public void withoutABrowserTheForgottenPasswordEntryTellsSo() {
        MainActivity main = AppHost.start();
        shadowOf(main).clearNextStartedActivities();
        AppHost.openDrawerEntry(main, "Forgot password");
        assertEquals(main.getString(R.string.AppUserControl_OpenWebsiteFailed), AppHost.toast());
        // Without browserFor nothing resolves, so no activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theBalanceTheEngineReportsShowsInTheDrawerAndActionBarLowInItsOwnColour() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");

        ShadowUserAccount.setBalance(12.5f, "EUR");
        AppHost.idle();
        assertBalance(main, "€ 12.50", R.color.Balance);

        ShadowUserAccount.setBalance(1.5f, "EUR");
        AppHost.idle();
        // 1.50 is below the low mark, and a drop in balance shows no toast.
        assertBalance(main, "€ 1.50", R.color.BalanceLow);
        assertEquals(null, AppHost.toast());

        ShadowUserAccount.setBalance(1.51f, "EUR");
        AppHost.idle();
        // 1.51 is above the previous 1.50, which counts as a credit increase.
        assertEquals(main.getString(R.string.AppUserControl_Credit_Increased), AppHost.toast());
    }

    @Test
    public void theLowBalanceColourStartsBelowTwoOhOneAndSigningOutClearsTheBalance() {
        MainActivity main = AppHost.start();
        // Set before signing in so the first balance shown is 2.01.
        ShadowUserAccount.setBalance(2.01f, "EUR");
        AppHost.signIn(main, "alice", "secret");
        assertBalance(main, "€ 2.01", R.color.Balance);
        ShadowUserAccount.setBalance(2.0f, "EUR");
        AppHost.idle();
        // 2.01 shows in the normal colour, 2.00 in the low one.
        assertBalance(main, "€ 2.00", R.color.BalanceLow);

        AppHost.openDrawerEntry(main, "Log out");
        // Logging out empties the balance text.
        assertEquals("", ((TextView) main.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void exitAsksFirstAndYesSignsOutClosesTheScreenAndEndsTheProcess() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        AppHost.signIn(main, "alice", "secret");

        AppHost.openDrawerEntry(main, "Exit");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.ask_for_exit, main.getString(R.string.hello)), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());

        // LogOff and the killed process are only checked after the destroy.
        controller.pause().stop().destroy();
        AppHost.idle();
        assertTrue(Engine.requests().contains("LogOff"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noLeavesTheAppRunning() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        AppHost.openDrawerEntry(main, "Exit");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();

        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(Engine.requests().contains("LogOff"));
        assertEquals(UserState.LoggedOn, ((MobileVoipApplication) MobileApplication.instance).userAccountHandler.getUserState());
        assertTrue(MobileApplication.instance.isStarted());
        assertEquals(List.of(), Engine.errors());
    }
}
