package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import enginestub.Engine;
import enginestub.ShadowCallControl;
import enginestub.ShadowLocalAccess;
import enginestub.ShadowMedia;
import enginestub.ShadowP2P;
import enginestub.ShadowPhone2PhoneControl;
import enginestub.ShadowUserAccount;
import GarleLin.CGarleLin;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import solredor.MobileVoip.sms.CallControlUi.P2PState;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.fragments.contacts.DeviceData;
import solredor.VoipStunt.R;

/** VoIP call, its audio, incoming call, call back and local access call. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aVoipCallFromTheDialerRingsConnectsCountsAndEndsIntoTheHistory() throws Exception {
        MainActivity main = signedIn();
        main.findViewById(R.id.imagebutton0).performLongClick();
        tap(main, R.id.imagebutton3, R.id.imagebutton1, R.id.imagebutton6, R.id.imagebutton1, R.id.imagebutton2);
        assertEquals("+31612", text(main, R.id.dialpad_edittext));
        assertEquals("a DTMF tone for each digit, none for +", List.of(3, 1, 6, 1, 2), tones());
        assertEquals("VOIP Call", callType(main));

        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        assertTrue(texts(dialog()), texts(dialog()).startsWith("[Caller ID needed][Add a caller ID to make this call.]"));
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        CallActivity call = callScreen(main);
        assertEquals("+31612", text(call, R.id.number_or_name));
        assertEquals(List.of("Dialing", "Ringing", "Connected"), callStates());
        assertEquals("Connected", text(call, R.id.textviewCallingState));
        assertEquals(1, notifications().size());
        Thread.sleep(1100); // the screen counts the call's time on the wall clock
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:00:01", text(call, R.id.textviewduration));

        MobileVoipApplication mvc = (MobileVoipApplication) app;
        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        call.findViewById(R.id.imagebuttonspeaker).performClick();
        assertTrue(mvc.mediaManager.getAudioState().microphoneMuted && call.findViewById(R.id.imagebuttonmicrophone).isSelected());
        assertTrue(mvc.mediaManager.getAudioState().speakerOn && call.findViewById(R.id.imagebuttonspeaker).isSelected());
        call.findViewById(R.id.imagebuttondialer2).performClick();
        call.findViewById(R.id.imagebutton9).performClick();
        int ref = ShadowCallControl.lastCall();
        call.findViewById(R.id.imagebuttondisconnect).performClick();
        AppHost.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<String> requests = Engine.requests();
        assertEquals(List.of("StartCall +31612 #" + ref, "SendDtmf #" + ref + " 9", "EndCall #" + ref),
                requests.subList(requests.indexOf("StartCall +31612 #" + ref), requests.size()));
        assertTrue("the call screen closes", call.isFinishing());
        assertEquals(0, notifications().size());
        CGarleLin.getInstance().CallControlTotalCharge(ref, true, 25000, 61000); // reported after the end
        try (Cursor row = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[] {"+31612"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("MobileVoip:25000 61000", row.getString(row.getColumnIndex("numberlabel")) + " " + row.getLong(row.getColumnIndex("duration")));
        }
        assertEquals(1, DeviceData.calls("+31612"));
        assertEquals(List.of(), Engine.errors());
    }

    @Test
    public void theEnginesAudioRunsThroughMicrophoneAndSpeakerUntilTheCallEnds() throws Exception {
        MainActivity main = signedIn();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1234);
                return sizeInShorts;
            }
        });
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length / 2));
        CallActivity call = voipCall(main, R.id.imagebutton3, R.id.imagebutton1);
        ShadowMedia.startMicrophoneAndSpeaker(8000);
        AppHost.idle();
        for (int i = 0; i < 250 && (ShadowMedia.microphoneSamples().size() < 320 || ShadowMedia.playerFrames() < 2); i++) Thread.sleep(20);
        assertTrue("two 20 ms frames of the microphone reached the engine", ShadowMedia.microphoneSamples().size() >= 320);
        assertEquals(Short.valueOf((short) 1234), ShadowMedia.microphoneSamples().get(0));
        assertTrue("the speaker asks the engine for samples", ShadowMedia.playerFrames() >= 2);

        call.findViewById(R.id.imagebuttondisconnect).performClick();
        AppHost.idle();
        for (int i = 0; i < 250 && ShadowMedia.audioRunning(); i++) Thread.sleep(20);
        assertFalse("both threads stopped and told the engine (JavaAudioStopped)", ShadowMedia.audioRunning());
        int frames = ShadowMedia.playerFrames();
        Thread.sleep(200);
        assertEquals(frames, ShadowMedia.playerFrames());
        assertTrue(played + " samples of " + frames + " frames: each frame the engine gave reached the speaker (the stop may cut off one)",
                played.get() >= (frames - 1) * 160);
    }

    @Test
    public void anIncomingSessionRingsUntilTheCallerHangsUp() {
        MainActivity main = signedIn();
        int ref = ShadowP2P.incomingSession("+4940111", "Bob");
        AppHost.idle();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("it rings", shadowOf(vibrator).isVibrating());
        Intent p2p = last("solredor.MobileVoip.BroadCastId.P2P");
        assertEquals(P2PState.incomming.getValue(), p2p.getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));
        assertEquals("Bob", p2p.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME"));
        assertTrue(((MobileVoipApplication) app).callEventHandler.hasActiveCall());

        ShadowP2P.endSession(ref, "+4940111", IP2P.SessionResult.Missed);
        AppHost.idle();
        assertFalse("the ringing stops", shadowOf(vibrator).isVibrating());
        assertEquals(P2PState.idle.getValue(), last("solredor.MobileVoip.BroadCastId.P2P").getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));
        assertFalse(((MobileVoipApplication) app).callEventHandler.hasActiveCall());
        assertEquals(List.of(), Engine.errors());
    }

    @Test
    public void aCallBackConnectsBothLegsWithTheirChargeAndDisconnects() {
        ShadowUserAccount.setBalance(5f, "EUR");
        ShadowUserAccount.addPhoneNumber("+31201234567", PhoneNumberType.Mobile.getId(), true);
        ShadowPhone2PhoneControl.setCharge(100000, 25000, 60);
        MainActivity main = signedIn();
        chooseCallType(main, "Call Back");
        tap(main, R.id.imagebutton3, R.id.imagebutton1, R.id.imagebutton6);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[+31201234567, Not listed]", java.util.Arrays.toString(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(0);
        AppHost.idle();

        CallActivity call = callScreen(main);
        assertTrue(Engine.requests().toString(), Engine.requests().stream().anyMatch(r -> r.startsWith("Phone2PhoneStartCall +31201234567 316 #")));
        assertEquals("+31201234567", text(call, R.id.textviewtelephonenumberPh2PhA));
        assertEquals("Connected", text(call, R.id.textviewcallstatePh2PhA));
        assertEquals("316", text(call, R.id.textviewtelephonenumberPh2PhB));
        assertEquals("Connected", text(call, R.id.textviewcallstatePh2PhB));
        assertEquals("\u20ac 0.025 per minute", text(call, R.id.textviewCallingChargePh2PhA));
        assertEquals("\u20ac 0.100", text(call, R.id.p2p_textviewstaticconnectionfeePh2PhB));
        assertEquals(1, notifications().size());

        call.findViewById(R.id.imagebuttondisconnect).performClick();
        AppHost.idle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Engine.requests().stream().anyMatch(r -> r.startsWith("Phone2PhoneEndCall #")));
        assertTrue("the call screen closes", call.isFinishing());
        assertEquals(0, notifications().size());
        assertEquals(List.of(), Engine.errors());
    }

    @Test
    public void aLocalAccessCallRunsTheWizardThenDialsTheAccessNumber() {
        ShadowLocalAccess.setLocalAccessNumber("+31858880000");
        MainActivity main = onDutchSim();
        chooseCallType(main, "Local Access");
        tap(main, R.id.imagebutton3, R.id.imagebutton1, R.id.imagebutton6);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        ViewFlipper wizard = main.findViewById(R.id.layout_local_access_view_flipper);
        assertEquals(0, wizard.getDisplayedChild());
        tap(main, R.id.layout_local_access_button_get_started_f1);
        ((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("0612345678");
        tap(main, R.id.layout_local_access_button_next_f3);
        assertEquals("Netherlands", text(main, R.id.layout_local_access_text_view_simcard_country_f4));
        tap(main, R.id.layout_local_access_button_next_f4);
        assertEquals("Netherlands", text(main, R.id.layout_local_access_text_view_calling_country_f5));
        tap(main, R.id.layout_local_access_button_next_f5);
        assertEquals(5, wizard.getDisplayedChild());
        assertEquals("316", text(main, R.id.layout_local_access_text_view_receiver_value_f6));
        assertEquals("0612345678", text(main, R.id.layout_local_access_text_view_phonenumber_value_f6));
        tap(main, R.id.layout_local_access_image_view_call_f6);
        AppHost.idle();

        assertEquals("0612345678", LocalAccess.getInstance().GetOwnNumber());
        assertTrue(Engine.requests().toString(), Engine.requests().stream().anyMatch(r -> r.startsWith("RequestLocalAccessNumber 316 ")));
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+31858880000", dial.getDataString());
        assertEquals(List.of(), Engine.errors());
    }

    // ---- rules and error paths

    @Test
    public void voipCallRules_emptyNumberNotSignedOnFarEndHangsUpAndTheSignedOutStart() throws Exception {
        MainActivity loggedOff = started();
        DeviceData.contact("Adam Ant", false, "31", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        assertNull("signed out, the app offers no dialer but its log-in form", loggedOff.findViewById(R.id.dialpad_edittext));
        assertNotNull(loggedOff.findViewById(R.id.login_username));
        AppHost.signIn(loggedOff, "alice", "secret");
        MainActivity main = loggedOff;

        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        assertNull("an empty number places no call", nextStarted(main));
        assertFalse(Engine.requests().stream().anyMatch(r -> r.startsWith("StartCall")));
        tap(main, R.id.imagebutton1, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebuttoncall);
        AppHost.idle();
        Intent emergency = nextStarted(main);
        assertEquals("an emergency number goes to the phone's own call", "tel:112", emergency == null ? null : emergency.getDataString());
        assertFalse(Engine.requests().stream().anyMatch(r -> r.startsWith("StartCall")));
        ((TextView) main.findViewById(R.id.dialpad_edittext)).setText("");

        CallActivity call = voipCall(main, R.id.imagebutton3, R.id.imagebutton1);
        assertEquals("a contact's number shows the contact's name", "Adam Ant", text(call, R.id.number_or_name));
        assertEquals("31", text(call, R.id.number));
        ShadowCallControl.hangUp();
        AppHost.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Ended", callStates().get(callStates().size() - 1));
        assertTrue("the far end's hang-up closes the call screen", call.isFinishing());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("with no charge reported, the call is logged five seconds after its end", 1, DeviceData.calls("31"));
        tap(main, R.id.imagebutton6, R.id.imagebuttoncall);
        AppHost.idle();
        call = callScreen(main);
        assertEquals("another number is not named after the only contact", "316", text(call, R.id.number_or_name));
        ShadowCallControl.hangUp();
        AppHost.idle();

        // The engine loses the log-on while the dialer is shown: a call asks to log in.
        CGarleLin.getInstance().UserAccountUserLogonResult(IUserAccount.ConnectionType.TCP.getId(), IUserAccount.UserState.Connecting.getId(), 0, "");
        AppHost.idle();
        tap(main, R.id.imagebutton3);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        assertEquals("[Not possible][You are not logged in.]", texts(dialog()).substring(0, "[Not possible][You are not logged in.]".length()));
        assertEquals(2, Engine.requests().stream().filter(r -> r.startsWith("StartCall")).count());
    }

    @Test
    public void incomingRules_aSessionWhileThePhoneIsBusyIsRefusedAsBusy() {
        MainActivity main = signedIn();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4930999");
        AppHost.idle();
        int ref = ShadowP2P.incomingSession("+4940111", "Bob");
        AppHost.idle();
        assertTrue(Engine.requests().toString(), Engine.requests().contains("EndSession #" + ref + " callResultBusy Busy"));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(((MobileVoipApplication) app).callEventHandler.hasActiveCall());
    }

    @Test
    public void callBackRules_withoutAVerifiedNumberTheAppAsksForOne() {
        MainActivity main = signedIn();
        chooseCallType(main, "Call Back");
        tap(main, R.id.imagebutton3, R.id.imagebutton1);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        assertTrue(texts(dialog()), texts(dialog()).startsWith("[Hint][A call back needs a verified caller ID.]"));
        assertFalse(Engine.requests().stream().anyMatch(r -> r.startsWith("Phone2PhoneStartCall")));
        assertNull(nextStarted(main));
    }

    @Test
    public void localAccessRules_theEnginesRefusalsAndErrorsGetTheirMessages() {
        MainActivity main = onDutchSim();
        AppHost.openDrawerEntry(main, "Local access");
        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.layout_local_access_view_flipper)).getDisplayedChild());
        tap(main, R.id.layout_local_access_button_get_started_f1);
        ((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("06");
        tap(main, R.id.layout_local_access_button_next_f3);
        assertEquals("an own number needs three digits", 2, ((ViewFlipper) main.findViewById(R.id.layout_local_access_view_flipper)).getDisplayedChild());
        ((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("0612345678");
        tap(main, R.id.layout_local_access_button_next_f3, R.id.layout_local_access_button_next_f4, R.id.layout_local_access_button_finish_f5);
        AppHost.idle();
        assertEquals("from the drawer the wizard only sets up", "Local access is ready.", AppHost.toast());
        assertTrue(LocalAccess.getInstance().GetWizardCompleted());
        AppHost.openDrawerEntry(main, "Home");
        chooseCallType(main, "Local Access");

        ShadowLocalAccess.setRequestResult(9000);
        assertEquals("The local access call failed.", localAccessCall(main));
        ShadowLocalAccess.setRequestResult(9001);
        localAccessCall(main);
        assertTrue(texts(dialog()), texts(dialog()).startsWith("[Local access call][Call 316 through a local number?]"));
        ShadowLocalAccess.setRequestResult(1);
        assertEquals("The local access call failed.", localAccessCall(main));
        ShadowLocalAccess.setRequestResult(0);
        ShadowLocalAccess.setLocalAccessError(ILocalAccess.ELocalAccessResult.Blocked);
        assertEquals("Local access is blocked for this number.", localAccessCall(main));
        ShadowLocalAccess.setLocalAccessError(ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea);
        assertEquals("No local number is available.", localAccessCall(main));
        ShadowLocalAccess.setLocalAccessNumber("+31858889999");
        assertEquals("without an app for it, the call cannot start", "The call could not start.", localAccessCall(main));
        assertNull(nextStarted(main));
        assertEquals(6, Engine.requests().stream().filter(r -> r.startsWith("RequestLocalAccessNumber 316 ")).count());
    }

    private static String localAccessCall(MainActivity main) {
        ShadowToast.reset();
        tap(main, R.id.imagebutton3, R.id.imagebutton1, R.id.imagebutton6);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        return AppHost.toast();
    }

    // ---- the host's part and helpers

    private MainActivity signedIn() {
        MainActivity main = started();
        AppHost.signIn(main, "alice", "secret");
        return main;
    }

    private MainActivity started() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DeviceData.install();
        ShadowToneGenerator.reset();
        MainActivity main = AppHost.start();
        // The host creates the app's bound service on bindService.
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        return main;
    }

    /** Dials the digits as a VoIP call, passing the caller-ID hint with "Later", and opens the call screen. */
    private CallActivity voipCall(MainActivity main, int... digits) {
        tap(main, digits);
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        return callScreen(main);
    }

    /** A Dutch SIM in a Dutch network, the call permission granted and a dialer app on the device. */
    private MainActivity onDutchSim() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("nl");
        shadowOf(tm).setNetworkCountryIso("nl");
        shadowOf(tm).setSimOperator("20408");
        shadowOf(tm).setNetworkOperator("20408");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+31858880000")), dialer);
        return signedIn();
    }

    private static void chooseCallType(MainActivity main, String name) {
        Spinner types = main.findViewById(R.id.call_type);
        for (int i = 0; i < types.getCount(); i++)
            if (((solredor.MobileVoip.NonWidgets.CallType) types.getItemAtPosition(i)).getName().equals(name)) types.setSelection(i);
        assertEquals(name, callType(main));
    }

    private static Intent nextStarted(android.app.Activity a) {
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(next.getAction()) && next.getComponent() == null) {
            // permission requests of the start
        }
        return next;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        assertNotNull(action, found);
        return found;
    }

    private static void tap(android.app.Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String callType(MainActivity main) {
        return ((solredor.MobileVoip.NonWidgets.CallType) ((Spinner) main.findViewById(R.id.call_type)).getSelectedItem()).getName();
    }

    private static List<Integer> tones() {
        List<Integer> types = new ArrayList<>();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) types.add(t.type());
        return types;
    }

    /** The call screen the app started, as the host starts it. */
    private CallActivity callScreen(MainActivity main) {
        Intent next = nextStarted(main);
        assertNotNull("the call screen was started", next);
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        CallActivity call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        AppHost.idle();
        return call;
    }

    private List<String> callStates() {
        List<String> states = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE".equals(i.getAction()))
                states.add(solredor.MobileVoip.sms.CallControlUi.CallStatus.fromValue(
                        i.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1)).toString());
        return states;
    }

    private List<android.app.Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String texts(Dialog d) {
        return d == null ? null : texts(d.getWindow().getDecorView());
    }

    static String texts(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText() + "]" : "";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
