package solredor.MobileVoip.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount.UserState;
import enginestub.Engine;
import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;

/** Changes of the device's connectivity, as the app reports them to the engine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    static CGarleLin engine() {
        return CGarleLin.getInstance();
    }

    /** The host's network: null for none, else a network of the given type and state. */
    static void network(Integer type, NetworkInfo.State state) {
        Context app = RuntimeEnvironment.getApplication();
        // Null means no active network; CONNECTED maps to the detailed state CONNECTED, any other
        // state to CONNECTING.
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING, type, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** The host's broadcast of a connectivity change. */
    static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the app's receiver has handled the broadcast before the
        // assertions.
        AppHost.idle();
    }

    static UserState userState() {
        return MobileApplication.instance.userAccountHandler.getUserState();
    }

    @Test
    public void aNetworkComingBackAfterTheInternetWasLostReconnectsAndTheEngineSeesIt() {
        AppHost.start();
        // Without a network the user is in NoInternet, which the next test needs for a reconnect.
        network(null, null);
        assertEquals(ConnectionType.connectionTypeNoInternet.getValue(), engine().ConnectionsGetCurrentInternetConnectionType());
        assertFalse(engine().ConnectionsIsDataConnectionAvailable());
        assertEquals(UserState.NoInternet, userState());

        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Set before the broadcast, so the roaming state seen afterwards comes from this change.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        connectivityChanged();
        // The reconnect is asked only because the user was in NoInternet; afterwards the user is
        // LoggedOff.
        assertTrue(Engine.requests().toString(), Engine.requests().contains("ReconnectRequest"));
        assertEquals(UserState.LoggedOff, userState());
        assertEquals(ConnectionType.connectionTypeWiFi.getValue(), engine().ConnectionsGetCurrentInternetConnectionType());
        assertTrue(engine().ConnectionsIsDataConnectionAvailable());
        assertTrue(engine().ConnectionsIsRoaming());
    }

    @Test
    public void onlyAUserWithoutInternetIsReconnectedAndTypesMapAsTheCodeSays() {
        AppHost.start();
        // A change while the user is not in NoInternet asks no reconnect.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        // The user was not in NoInternet here, so a later ReconnectRequest can only come from the
        // ethernet change.
        connectivityChanged();
        assertEquals(ConnectionType.connectionTypeCellular.getValue(), engine().ConnectionsGetCurrentInternetConnectionType());
        assertFalse(engine().ConnectionsIsRoaming());
        // A change that leaves no data connection asks none either.
        network(null, null);
        engine().ConnectionsGetCurrentInternetConnectionType();
        connectivityChanged();
        assertEquals(UserState.NoInternet, userState());
        assertFalse(Engine.requests().toString(), Engine.requests().contains("ReconnectRequest"));

        // A network still connecting counts as a data connection; ethernet is of unknown type here.
        network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTING);
        assertTrue(engine().ConnectionsIsDataConnectionAvailable());
        assertEquals(ConnectionType.connectionTypeUnknown.getValue(), engine().ConnectionsGetCurrentInternetConnectionType());
        // The user is now in NoInternet and a connection is available, so this change reconnects.
        connectivityChanged();
        assertTrue(Engine.requests().contains("ReconnectRequest"));
    }
}
