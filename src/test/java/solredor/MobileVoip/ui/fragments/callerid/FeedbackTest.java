package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import enginestub.Engine;
import enginestub.ShadowUserAccount;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * A class rule wraps all tests of this class once.
     */
    @ClassRule
    public static final ExternalResource realSpinner = AppHost.realSpinner();

    private static MainActivity feedbackScreen(boolean signIn) {
        MainActivity main = AppHost.start();
        if (signIn) AppHost.signIn(main, "alice", "secret");
        AppHost.openDrawerEntry(main, "Feedback");
        return main;
    }

    private static void submit(MainActivity main, String subject, String user, String text) {
        Spinner issue = main.findViewById(R.id.issue_spinner);
        // There is no break, so the last matching item wins. If nothing matches, the spinner keeps
        // its current selection.
        for (int i = 0; i < issue.getCount(); i++) if (issue.getItemAtPosition(i).toString().equals(subject)) issue.setSelection(i);
        // null leaves the field as filled in, such as the signed-in name. "" clears it.
        if (user != null) ((EditText) main.findViewById(R.id.Input_Username)).setText(user);
        ((EditText) main.findViewById(R.id.Input_Feedback)).setText(text);
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        AppHost.idle();
    }

    @Test
    public void aSignedInUserSendsFeedbackAndIsThanked() {
        MainActivity main = feedbackScreen(true);
        assertEquals("Feedback", main.getSupportActionBar().getTitle());
        EditText user = main.findViewById(R.id.Input_Username);
        assertEquals("alice", user.getText().toString());
        assertFalse(user.isEnabled());

        submit(main, "Sound", null, "The other side sounds faint");

        // The number after SendFeedback follows the chosen subject: "Sound" gives 0 and "Other"
        // gives 6.
        assertEquals(Engine.requests().toString(), 1, sent("SendFeedback 0 alice The other side sounds faint #"));
        assertEquals("Thank you for your feedback.", AppHost.toast());
    }

    /** How many feedback requests with this start reached the engine. */
    private static long sent(String start) {
        // Prefix match, so "SendFeedback" alone counts every feedback request.
        return Engine.requests().stream().filter(r -> r.startsWith(start)).count();
    }

    @Test
    public void emptyFieldsAreRefusedAndAnEngineErrorOffersRetry() {
        MainActivity main = feedbackScreen(false);
        submit(main, "Other", "bob", "");
        assertEquals("Fill in all fields.", AppHost.toast());
        submit(main, "Other", "", "Hello");
        assertEquals("Fill in all fields.", AppHost.toast());
        // Neither empty-field case reached the engine.
        assertEquals(0, sent("SendFeedback"));

        // 1 makes the engine refuse the feedback. 0 below makes it accept again.
        ShadowUserAccount.refuseFeedback(1);
        submit(main, "Other", "bob", "Hello");
        assertEquals("Sending failed.", AppHost.dialogMessage());
        assertEquals(1, sent("SendFeedback 6 bob Hello #"));

        // the user retries once the engine accepts again
        ShadowUserAccount.refuseFeedback(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Thank you for your feedback.", AppHost.toast());
        // The retry sends the same request a second time.
        assertEquals(2, sent("SendFeedback 6 bob Hello #"));
    }
}
