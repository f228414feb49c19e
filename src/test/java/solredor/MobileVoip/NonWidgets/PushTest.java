package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import enginestub.Engine;
import shared.MobileVoip.AccountAuthenticatorService;
import shared.MobileVoip.ContactsSyncAdapterService;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.types.ActionType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void playServicesAsOnTheMachine() {
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        InstanceID.setToken(null);
    }

    static void push(ActionType type, String title, String content, String url) {
        Bundle data = new Bundle();
        // The push data carries only strings, so the view type goes as the decimal text of its
        // code.
        data.putString("viewtype", String.valueOf(type.getCode()));
        data.putString("title", title);
        data.putString("content", content);
        data.putString("url", url);
        // A new service for each message; onMessageReceived is called directly, as Play Services
        // would call it.
        Robolectric.buildService(NotificationGcmListener.class).create().get().onMessageReceived("sender", data);
        AppHost.idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushWhileTheAppIsShownAsksAndOpensTheScreenItNames() {
        MainActivity main = AppHost.start();
        push(ActionType.Diagnose, "Check", "Please run the test", null);

        // While the app is shown, a push asks in a dialog rather than posting a notification.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please run the test", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(DiagnoseFragment.class.getName()));

        // Without an activity for https, the view intent would have nowhere to go.
        AppHost.installHandler(Intent.ACTION_VIEW, "https", null); // a browser
        push(ActionType.Url, "News", "Our spring offer", "https://provider.example/offers/spring%20offer?a=1%2C2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The URL reaches the browser with its percent escapes exactly as pushed, neither decoded
        // nor encoded again.
        assertEquals("https://provider.example/offers/spring%20offer?a=1%2C2", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPushWhileTheAppIsHiddenIsANotificationThatOpensTheApp() {
        AppHost.start();
        // The app now counts as hidden, so a push becomes a notification.
        BaseActivity.markInactive();
        push(ActionType.CallerId, "Caller ID", "Verify your number", null);

        Notification n = shadowOf(notifications()).getNotification(112);
        assertEquals("Caller ID", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The view type travels as a string extra, so that a tap opens the screen it names.
        assertEquals(String.valueOf(ActionType.CallerId.getCode()), open.getStringExtra("ViewType"));
        assertTrue(open.getBooleanExtra("PushNotification", false));
    }

    @Test
    public void pushesOfUnknownViewTypesAreDroppedAndProxySettingsGoToTheEngine() {
        AppHost.start();
        BaseActivity.markInactive();
        // A Rates push gives no notification even while the app is hidden.
        push(ActionType.Rates, "Rates", "new rates", null);
        assertNull(shadowOf(notifications()).getNotification(112));

        Bundle data = new Bundle();
        data.putString("viewtype", "50");
        // The second proxy has only a port, so only one proxy reaches the engine.
        data.putString("proxies", "[{\"ipaddress\":\"127.0.0.1\",\"servicename\":\"proxy\",\"port\":8443},{\"port\":1}]");
        Robolectric.buildService(NotificationGcmListener.class).create().get().onMessageReceived("sender", data);
        AppHost.idle();
        assertTrue(Engine.requests().toString(), Engine.requests().contains("AddProxies 1"));
        assertNull(shadowOf(notifications()).getNotification(112));
    }

    @Test
    public void theEngineGetsThePushTokenWhenPlayServicesIssuesOne() {
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        InstanceID.setToken("token-1");
        MainActivity main = AppHost.start();

        // With Play Services available, the start launches the registration service. Robolectric
        // does not run started services, so the test runs it by hand.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationRegistration.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationRegistration.class, registration).create().handleIntent();
        assertTrue(Engine.requests().toString(), Engine.requests().contains("SetPushToken token-1 " + main.getPackageName()));
    }

    @Test
    public void withoutPlayServicesNoRegistrationStarts() {
        AppHost.start();
        // With SERVICE_MISSING, the @After default, no service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        for (String request : Engine.requests()) assertFalse(request, request.startsWith("SetPushToken"));
    }

    @Test
    public void theAccountAndSyncServicesGiveTheSystemTheirBinders() throws Exception {
        IBinder authenticator = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertEquals("android.accounts.IAccountAuthenticator", authenticator.getInterfaceDescriptor());
        // Any other action gets no binder.
        assertNull(Robolectric.buildService(AccountAuthenticatorService.class).create().get().onBind(new Intent("other")));

        IBinder sync = Robolectric.buildService(ContactsSyncAdapterService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        assertEquals("android.content.ISyncAdapter", sync.getInterfaceDescriptor());
    }
}
