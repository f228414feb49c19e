package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enginestub.Engine;
import enginestub.ShadowUserAccount;
import solredor.MobileVoip.AppHost;
import solredor.VoipStunt.R;

/** Buy credit, share and the policy link: the drawer entries of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditShareTest {
    private static MainActivity signedIn() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        // Clears what start and sign-in launched, so each test's getNextStartedActivity sees only
        // what its own drawer entry starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void buyingCreditOpensTheAccountWebsiteAndAddsNoCredit() {
        MainActivity main = signedIn();
        ShadowUserAccount.setBalance(5f, "EUR");
        ShadowUserAccount.setAutoLoginUrl("https://account.example/login?t=1");
        AppHost.idle();
        TextView balance = main.findViewById(R.id.balance);
        String before = balance.getText().toString();
        assertTrue(before, before.contains("5"));

        AppHost.openDrawerEntry(main, "Buy credit");

        assertEquals("Opening the website.", AppHost.toast());
        // Buy credit starts the browser through the application context, so the intent is read
        // from the application's shadow; share and policy are read from the activity.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://account.example/login?t=1", web.getDataString());
        // Buying happens on the website: the engine gets no request containing "InApp".
        assertFalse(Engine.requests().toString(), Engine.requests().toString().contains("InApp"));
        // Opening the website alone must leave the shown balance as it was.
        assertEquals(before, balance.getText().toString());
    }

    @Test
    public void shareOpensTheChooserWithTheShareTextAndThePolicyLinkTheBrowser() {
        MainActivity main = signedIn();
        // Without these handlers neither intent resolves, and share and policy take the failure
        // path of the last test.
        AppHost.installHandler(Intent.ACTION_SEND, null, "text/plain");
        AppHost.installHandler(Intent.ACTION_VIEW, "https", null);

        AppHost.openDrawerEntry(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("I call cheaply with this app: www.voicephone.com\r\nhttp://www.voicephone.com",
                send.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.openDrawerEntry(main, "Privacy policy");
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://example.com/policy", policy.getDataString());
    }

    @Test
    public void withoutAnAppToTakeThemShareAndPolicyTellTheUserAndBuyCreditFallsBackToTheRegistrationPage() {
        MainActivity main = signedIn();

        AppHost.openDrawerEntry(main, "Share");
        // When no app resolves the intent, nothing is started and the user only gets a message.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Could not open sharing.", AppHost.toast());

        AppHost.openDrawerEntry(main, "Privacy policy");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Unlike share, the policy link reports its failure in a dialog rather than a toast.
        assertEquals("Could not open the website.", AppHost.dialogMessage());

        // the engine gives no auto-login address: the code's default page opens instead
        AppHost.openDrawerEntry(main, "Buy credit");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.app-one.example/mobile/", web.getDataString());
    }
}
