package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import enginestub.Engine;
import enginestub.ShadowCallControl;
import enginestub.ShadowTest;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest {
    /** The user allowed the microphone, and a mail app is installed. */
    private static MainActivity signedIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that the report lists RECORD_AUDIO as GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.installHandler(Intent.ACTION_SEND, null, "plain/text");
        MainActivity main = AppHost.start();
        // the host creates the app's bound call service on bindService
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class),
                Robolectric.setupService(ActiveCallService.class).onBind(null));
        AppHost.signIn(main, "alice", "secret");
        // Drops the activities started by start and sign-in, so mail() sees the chooser first.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search over the view tree that clicks the first Button whose caption matches.
     * Returns false when none does.
     */
    private static boolean press(View view, String caption) {
        if (view instanceof android.widget.Button && caption.contentEquals(((TextView) view).getText())) {
            view.performClick();
            AppHost.idle();
            return true;
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (press(((android.view.ViewGroup) view).getChildAt(i), caption)) return true;
        return false;
    }

    private static Intent mail(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send the report by mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail itself is the intent wrapped inside the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theSelfTestShowsItsStepsAndItsReportIsSentByMail() {
        MainActivity main = signedIn();
        AppHost.openDrawerEntry(main, "Diagnose");

        assertEquals("Diagnose", main.getSupportActionBar().getTitle());
        assertTrue(Engine.requests().toString(), Engine.requests().toString().contains("TestStart"));
        String shown = text(main, R.id.LayoutDiagnoseTextViewDiagnose);
        assertTrue(shown, shown.contains("Permission: RECORD_AUDIO - GRANTED"));
        // endsWith checks that nothing follows the data connection step.
        assertTrue(shown, shown.endsWith("Data connection ...OK"));
        assertTrue(shown(main, R.id.LayoutDiagnoseButtonOk) && shown(main, R.id.LayoutDiagnoseButtonOkSendAnyway));
        assertFalse(shown(main, R.id.LayoutDiagnoseButtonSendDiagnose));

        main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
        AppHost.idle();
        Intent mail = mail(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("testreport@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TestReport: Android ["));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Diagnose OK"));
    }

    @Test
    public void aFailedTestShowsTheResultAndOffersTheEnginesReport() {
        MainActivity main = signedIn();
        // Set before the drawer tap, so the test run started by the tap fails.
        ShadowTest.failWith("support@provider.example", "Check failed", "No answer from the test server");
        AppHost.openDrawerEntry(main, "Diagnose");

        String shown = text(main, R.id.LayoutDiagnoseTextViewDiagnose);
        // The failed check's report text is not added to the screen, only the heading ends it.
        assertTrue(shown, shown.endsWith("Data connection ...OK\n\nResult of the check:"));
        assertTrue(shown(main, R.id.LayoutDiagnoseButtonSendDiagnose));
        // A failed check offers only the engine's report, never the OK buttons.
        assertFalse(shown(main, R.id.LayoutDiagnoseButtonOk) || shown(main, R.id.LayoutDiagnoseButtonOkSendAnyway));

        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        AppHost.idle();
        Intent mail = mail(main);
        assertEquals("support@provider.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Check failed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("No answer from the test server"));
    }

    @Test
    public void duringACallTheSelfTestIsRefused() {
        MainActivity main = signedIn();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0612345678");
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        // Answers the dialog shown by the call button with "Later", so the call goes on.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Later");
        // the host opens the call screen that the app asked for
        Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppHost.idle();
        assertEquals(1, CallSessionManager.getInstance().getActiveCallCount());

        AppHost.openDrawerEntry(main, "Diagnose");
        assertEquals("End the call before the check.", AppHost.toast());
        // The screen must not switch to Diagnose while a call is active.
        assertNotEquals("Diagnose", main.getSupportActionBar().getTitle());
        assertFalse(Engine.requests().toString(), Engine.requests().toString().contains("TestStart"));
    }

    @After
    public void noCallLeftOver() {
        // CallSessionManager is a singleton shared by all tests, so a call left here would change
        // the count in later tests.
        if (CallSessionManager.getInstance().getActiveCallCount() > 0) {
            ShadowCallControl.hangUp();
            AppHost.idle();
            // the call screen shows the end for 1.5 s, then closes the call
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(0, CallSessionManager.getInstance().getActiveCallCount());
    }
}
