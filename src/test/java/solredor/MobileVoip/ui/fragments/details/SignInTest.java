package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import GarleLin.UserAccount.IUserAccount.UserState;
import enginestub.Engine;
import enginestub.ShadowUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.contacts.DeviceData;
import solredor.MobileVoip.ui.fragments.tabcontrol.HomeFragment;
import solredor.VoipStunt.R;

/** Signing in on the log-in screen, the account the app keeps for the next start, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Restart replaces MobileApplication.instance, so call this again after a restart rather than
     * keeping the result.
     */
    static MobileVoipApplication app() {
        return (MobileVoipApplication) MobileApplication.instance;
    }

    /** The user states the app broadcast, in order. */
    static List<UserState> userStates() {
        List<UserState> states = new ArrayList<>();
        // Robolectric keeps every broadcast of the test; only the user-state ones are taken, in
        // the order sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE".equals(i.getAction()))
                states.add(UserState.parse(i.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1)));
        return states;
    }

    static boolean showing(MainActivity main, Class<?> fragment) {
        // The lookup uses the class name as the tag, so it finds only fragments added under that
        // tag.
        return main.getSupportFragmentManager().findFragmentByTag(fragment.getName()) != null;
    }

    /** Taps a drawer entry; the drawer's closing slide is not animated under Robolectric, so it is closed at once. */
    static void drawerEntry(MainActivity main, String title) {
        AppHost.openDrawerEntry(main, title);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
    }

    /** A new start of the app over the same files: this one stops and the host makes a new application, as in a new process. */
    static MainActivity restart(MainActivity main) {
        // The old instance is kept because its base context, and with it the same files and
        // preferences, goes to the new application.
        MobileApplication old = MobileApplication.instance;
        main.finish();
        old.stop();
        MobileVoipApplication next = new MobileVoipApplication();
        // Application.attach is not public, so it is called by reflection; without it the new
        // application has no base context.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach", ClassParameter.from(Context.class, old.getBaseContext()));
        // RuntimeEnvironment must point at the new application, or code reading it would still get
        // the stopped one.
        RuntimeEnvironment.application = next;
        // onCreate runs only after attach, in the same order as on a device.
        next.onCreate();
        return AppHost.start();
    }

    static long providerListRequests() {
        return Engine.requests().stream().filter(r -> r.startsWith("GetSIPProviderList")).count();
    }

    @Test
    public void signingInLogsTheAccountOnAndTheDrawerAndActionBarFollow() {
        MainActivity main = AppHost.start();
        // The first start asks for the provider list once. Signing in asks again, which makes two
        // by the end.
        assertEquals(1, providerListRequests());
        drawerEntry(main, "Home");
        View login = main.findViewById(R.id.actionbar_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        ((View) login.getParent()).performClick();
        AppHost.idle();
        assertTrue(showing(main, LoginFragment.class));

        AppHost.signIn(main, "alice", "secret");

        assertTrue(Engine.requests().toString(), Engine.requests().contains("StartLogin alice"));
        List<UserState> states = userStates();
        assertEquals(UserState.LoggedOn, states.get(states.size() - 1));
        // LoggingOn must be broadcast after LoggedOff, and the last state broadcast must be
        // LoggedOn.
        assertTrue(states.toString(), states.indexOf(UserState.LoggingOn) > states.indexOf(UserState.LoggedOff));
        assertTrue(showing(main, HomeFragment.class));
        assertTrue(AppHost.drawer(main).toString(), AppHost.drawer(main).contains("Log out"));
        assertFalse(AppHost.drawer(main).contains("Log in"));
        assertEquals("alice", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.actionbar_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_balance).getVisibility());
        assertEquals(2, providerListRequests());

        main.finish();
        // Once signed in, a new activity on the same application opens Home and not the log-in
        // screen.
        main = AppHost.start();
        assertTrue(showing(main, HomeFragment.class));
        assertFalse(showing(main, LoginFragment.class));
    }

    @Test
    public void theAccountIsKeptEncryptedAndANewStartSignsInWithoutAsking() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        // The preferences must hold a "usr" entry, and neither the user name nor the password may
        // appear in plain text.
        String stored = app().getSharedPreferences("MobileVoipAccount", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored, stored.contains("usr"));
        assertFalse(stored, stored.contains("alice") || stored.contains("secret"));

        // Only the requests made after the restart are checked.
        int requestsBefore = Engine.requests().size();
        main = restart(main);

        List<String> afterRestart = Engine.requests().subList(requestsBefore, Engine.requests().size());
        assertTrue(afterRestart.toString(), afterRestart.contains("Init"));
        // Signing in from the kept account must not hand the account to the engine again.
        assertFalse(afterRestart.toString(), afterRestart.toString().contains("SetSIPUserAccount"));
        assertEquals(UserState.LoggedOn, app().userAccountHandler.getUserState());
        assertTrue(showing(main, HomeFragment.class));
        assertEquals("alice", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void signingOutOffersTheLogInAgainAndANewStartStaysLoggedOff() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");

        drawerEntry(main, "Log out");

        assertTrue(Engine.requests().contains("LogOff"));
        assertEquals(UserState.LoggedOff, app().userAccountHandler.getUserState());
        assertTrue(AppHost.drawer(main).contains("Log in"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_login).getVisibility());

        int requestsBefore = Engine.requests().size();
        main = restart(main);
        assertEquals(UserState.LoggedOff, app().userAccountHandler.getUserState());
        // Once signed out, a new start must not try to log on.
        assertFalse(Engine.requests().subList(requestsBefore, Engine.requests().size()).toString().contains("StartLogin"));
        assertTrue(showing(main, HomeFragment.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_login).getVisibility());
    }

    @Test
    public void theEngineGetsTheDevicesContactsWhenItAsksAlsoAfterSigningInAgain() {
        // The device contacts are in place before the app starts.
        DeviceData.install();
        DeviceData.contact("Bob Baker", false, "+31612345678", Phone.TYPE_MOBILE);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        // The test makes the engine ask for the contacts, and the app is expected to answer with
        // SetContactList.
        ShadowUserAccount.askForContactList();
        AppHost.until("contacts given", () -> Engine.requests().contains("SetContactList Bob Baker +31612345678"));

        drawerEntry(main, "Log out");
        drawerEntry(main, "Log in");
        AppHost.signIn(main, "alice", "secret");
        ShadowUserAccount.askForContactList();
        // The exact request must appear twice in all, so the app must still answer after signing
        // in again.
        AppHost.until("contacts given again", () -> Engine.requests().stream().filter(r -> r.equals("SetContactList Bob Baker +31612345678")).count() == 2);
    }

    @Test
    public void anEmptyUserNameOrPasswordGetsTheCodesMessageAndARefusedLogOnStaysLoggedOff() {
        MainActivity main = AppHost.start();
        drawerEntry(main, "Home");
        drawerEntry(main, "Log in");
        assertTrue(showing(main, LoginFragment.class));

        // An empty name or password is caught before the engine is asked, and the message comes
        // from the string resources.
        AppHost.signIn(main, "", "secret");
        assertEquals(main.getString(R.string.RegistrationActivity_CheckParametersAskForUsername), AppHost.dialogMessage());
        AppHost.signIn(main, "alice", "");
        assertEquals(main.getString(R.string.RegistrationActivity_CheckParametersAskForPassword), AppHost.dialogMessage());
        assertFalse(Engine.requests().toString().contains("SetSIPUserAccount"));

        // The refusal is set up before signing in, so the next log-on fails.
        ShadowUserAccount.refuseLogon(2003, "no such account");
        AppHost.signIn(main, "alice", "wrong");
        assertEquals(UserState.LoggedOnFailed, app().userAccountHandler.getUserState());
        // A failed log-on leaves the log-in screen showing.
        assertTrue(showing(main, LoginFragment.class));
        assertTrue(AppHost.drawer(main).contains("Log in"));
    }
}
