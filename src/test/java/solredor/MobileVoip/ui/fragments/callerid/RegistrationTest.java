package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount.UserState;
import enginestub.Engine;
import enginestub.ShadowUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

/** Signing up from the log-in screen: the form, what reaches the engine, and the engine's answer. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Resolves against the app's resources, so assertions follow the app's current strings and
     * their format arguments.
     */
    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A logged-off start on a Dutch SIM, with the provider the engine lists for the app's product, then "Sign up". */
    static MainActivity signUpScreen() {
        // Must run before AppHost.start so the provider list is in place when the app starts.
        // "VoicePhone" is the name the header and the success message are formatted with below.
        ShadowUserAccount.setProviders(new int[] {142}, new int[] {7}, new int[] {3}, new String[] {"VoicePhone"});
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The country line and the "+31" prefix asserted below follow from this SIM country.
        shadowOf(tm).setSimCountryIso("nl");
        MainActivity main = AppHost.start();
        main.findViewById(R.id.login_register).performClick();
        // Lets the work posted by the click finish before the form is read.
        AppHost.idle();
        return main;
    }

    /**
     * Every field is set, blank ones included, so values from an earlier call on the same screen
     * never carry over.
     */
    static void register(MainActivity main, String user, String password, String repeat, String email, String phone) {
        ((TextView) main.findViewById(R.id.RegistrationEditTextUserName)).setText(user);
        ((TextView) main.findViewById(R.id.RegistrationEditTextPassword)).setText(password);
        ((TextView) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText(repeat);
        ((TextView) main.findViewById(R.id.RegistrationEditTextEmail)).setText(email);
        ((TextView) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).setText(phone);
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        // Runs the validation and any engine round trip before the caller asserts.
        AppHost.idle();
    }

    /**
     * Matches on a prefix so a caller can check that a request was sent without pinning all its
     * fields.
     */
    static boolean engineGot(String prefix) {
        return Engine.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    @Test
    public void signingUpSendsTheFormAndSignsTheNewAccountIn() {
        MainActivity main = signUpScreen();
        assertEquals(string(R.string.RegistrationActivity_RegistrationTitle, "VoicePhone"), text(main, R.id.RegistrationTextViewHeader));
        assertTrue(text(main, R.id.textview_registration_country).contains("Netherlands"));
        assertEquals("+31", text(main, R.id.RegistrationEditTextPhoneNumberPrefix));

        register(main, "bobby", "pw1234", "pw1234", "bob@example.org", "612345678");

        // The failure message is the request list, so a failure shows what was actually sent. The
        // phone field reaches the engine with its prefix: "+31" + "612345678" gives
        // "+31612345678".
        assertTrue(Engine.requests().toString(), Engine.requests().contains("CreateMVUser bobby 528 bob@example.org +31612345678"));
        assertEquals(string(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage, "bobby", "VoicePhone"), AppHost.dialogMessage());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(UserState.LoggedOn, ((MobileVoipApplication) MobileApplication.instance).userAccountHandler.getUserState());
        assertTrue(AppHost.drawer(main).contains("Log out"));
        assertEquals("bobby", text(main, R.id.name));
        assertEquals(List.of(), Engine.errors());
    }

    @Test
    public void aMissingOrWrongFieldGetsTheCodesMessageAndNothingIsSent() {
        MainActivity main = signUpScreen();
        // Each step fixes the field the previous step failed on and breaks a later one, so the
        // order here pins the order of the form's checks. The phone number stays blank throughout,
        // so no message depends on it.
        register(main, "", "pw1234", "pw1234", "bob@example.org", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersAskForUsername), AppHost.dialogMessage());
        register(main, "bob", "pw1234", "pw1234", "bob@example.org", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), AppHost.dialogMessage());
        register(main, "bobby", "", "", "bob@example.org", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersAskForPassword), AppHost.dialogMessage());
        register(main, "bobby", "pw1234", "pw9999", "bob@example.org", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersDifferentPassword), AppHost.dialogMessage());
        register(main, "bobby", "pw1234", "pw1234", "", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersAskForEmail), AppHost.dialogMessage());
        register(main, "bobby", "pw1234", "pw1234", "bob-at-example", "");
        assertEquals(string(R.string.RegistrationActivity_CheckParametersInvalidEmail), AppHost.dialogMessage());
        // Checked once, after all six refusals, so a request sent by any of them fails here.
        assertFalse(engineGot("CreateMVUser"));
    }

    @Test
    public void aRefusedRegistrationShowsTheEnginesErrorAndStaysLoggedOff() {
        // Set before signUpScreen so the refusal is in place for the first request the app sends.
        ShadowUserAccount.refuseRegistration(2013);
        MainActivity main = signUpScreen();
        register(main, "bobby", "pw1234", "pw1234", "bob@example.org", "612345678");

        assertTrue(engineGot("CreateMVUser bobby"));
        assertEquals(string(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse), AppHost.dialogMessage());
        assertEquals(UserState.LoggedOff, ((MobileVoipApplication) MobileApplication.instance).userAccountHandler.getUserState());
        assertTrue(AppHost.drawer(main).contains("Log in"));
    }
}
