package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GarleLin.CallControl.CallControl;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;
import enginestub.ShadowMedia;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

/** The test screen is switched on for builds on the test network (values-mcc001). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class DebugSettingsTest {
    private static final Media.TCodec G711 = new Media.TCodec(0, 64000, 8000, 20, "G.711");
    /**
     * Two codecs so the spinner has a second entry; position 1 is Opus.
     */
    private static final Media.TCodec OPUS = new Media.TCodec(9, 24000, 16000, 20, "Opus");
    private MainActivity main;

    private void startSignedIn() {
        main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
    }

    /**
     * True only if the echo-canceller group of the test screen exists and is shown, so the order
     * of the two presses decides.
     */
    private boolean longPress(int first, int second) {
        main.findViewById(first).performLongClick();
        main.findViewById(second).performLongClick();
        AppHost.idle();
        View page = main.findViewById(R.id.RadioGroup_EchoCanceller);
        return page != null && page.isShown();
    }

    /** Back on the page goes to the dialer; the page saves its settings as it leaves. */
    private void leave() {
        // The page saves only as it leaves, so the stored values can be checked only after this.
        main.onBackPressed();
        AppHost.idle();
    }

    private <T extends View> T view(int id) { return main.findViewById(id); }

    private void type(int id, String text) { ((EditText) view(id)).setText(text); }

    @Test
    public void theTesterChangesTheSettingsAndFindsThemKept() {
        startSignedIn();
        // The codecs are set before the screen opens so its spinner lists both.
        ShadowMedia.setSupportedCodecs(G711, OPUS);
        assertTrue("* then # opens the test screen", longPress(R.id.imagebuttonstar, R.id.imagebuttonpound));

        view(R.id.RadioButton_EC_Off).performClick();
        // Java audio is the method in use before the switch.
        assertTrue(((RadioButton) view(R.id.RadioButton_JavaAudioMethode)).isChecked());
        view(R.id.RadioButton_SLESAudioMethode).performClick();
        AppHost.idle();
        assertEquals("Audio mode switched to: OpenSLES", AppHost.toast());
        ((CheckBox) view(R.id.Codec_checkbox)).setChecked(true);
        ((Spinner) view(R.id.Codec_spinner)).setSelection(1);
        view(R.id.checkbox_filetrace).performClick();
        view(R.id.use_custom_settings_checkbox).performClick();
        view(R.id.Input_Address_checkbox).performClick();
        type(R.id.Input_Address, "10.0.0.7");
        view(R.id.Input_Port_checkbox).performClick();
        // Integer.decode takes hex: "0x1F" is stored as 31 and "0x64" as 100.
        type(R.id.Input_Port, "0x1F");
        type(R.id.inputSetUdpDiruptionDelay, "0x64");
        type(R.id.inputSetUdpDiruptionDuration, "250");
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        type(R.id.inputSetTime, "50");
        // A 50 ms timer; idling the main looper for 100 ms lets it run out.
        view(R.id.ButtonTimerStart).performClick();
        assertTrue(MobileApplication.instance.testTimer.active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse("the timer runs out", MobileApplication.instance.testTimer.active);
        leave();

        // Echo canceller off is stored as -1, OpenSLES as 1.
        assertEquals(-1, AudioSettings.getInstance().getEchoCancellerMode());
        assertEquals(1, AudioSettings.getInstance().getPreferredAudioMethod());
        assertEquals("Opus", CallControl.getInstance().GetEnforcedCodec().getDescription());
        assertTrue(MobileApplication.instance.configurationStore.getBoolean("FileTraces_enabled", false));
        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        assertTrue(server.use_custom_settings && server.overrule_address && server.overrule_port);
        assertEquals("10.0.0.7", server.address);
        assertEquals(31, server.port);
        assertEquals(100, MobileApplication.instance.callEventHandler.getUdpMonitorState().getDelay());
        assertEquals(250, MobileApplication.instance.callEventHandler.getUdpMonitorState().getDuration());

        // Reopening reads the stored values back, so the hex input now shows in decimal.
        assertTrue(longPress(R.id.imagebuttonstar, R.id.imagebuttonpound));
        assertTrue(((RadioButton) view(R.id.RadioButton_EC_Off)).isChecked());
        assertTrue(((RadioButton) view(R.id.RadioButton_SLESAudioMethode)).isChecked());
        assertTrue(((CheckBox) view(R.id.Codec_checkbox)).isChecked());
        assertEquals(1, ((Spinner) view(R.id.Codec_spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) view(R.id.checkbox_filetrace)).isChecked());
        assertEquals("10.0.0.7", ((EditText) view(R.id.Input_Address)).getText().toString());
        assertTrue(view(R.id.Input_Address).isEnabled());
        assertEquals("31", ((EditText) view(R.id.Input_Port)).getText().toString());
        assertEquals("100", ((EditText) view(R.id.inputSetUdpDiruptionDelay)).getText().toString());
        assertEquals("250", ((EditText) view(R.id.inputSetUdpDiruptionDuration)).getText().toString());
        view(R.id.checkbox_filetrace).performClick();
    }

    @Test
    public void theScreenChecksWhatIsTypedAndHowItIsOpened() {
        startSignedIn();
        // Pound then star does not open it; the order of the presses matters.
        assertFalse("# then * does not open it", longPress(R.id.imagebuttonpound, R.id.imagebuttonstar));
        assertTrue(longPress(R.id.imagebuttonstar, R.id.imagebuttonpound));

        // numbers go through Integer.decode: what it refuses changes nothing
        type(R.id.inputSetUdpDiruptionDelay, "100");
        type(R.id.inputSetUdpDiruptionDuration, "200");
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        // "1OO" holds the letter O, not zeros.
        type(R.id.inputSetUdpDiruptionDelay, "1OO");
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        assertEquals(100, MobileApplication.instance.callEventHandler.getUdpMonitorState().getDelay());
        // zero for either means no disruption; Clear drops it
        type(R.id.inputSetUdpDiruptionDelay, "0");
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        assertNull(MobileApplication.instance.callEventHandler.getUdpMonitorState());
        type(R.id.inputSetUdpDiruptionDelay, "100");
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        view(R.id.ButtonetUdpDiruptionClear).performClick();
        assertNull(MobileApplication.instance.callEventHandler.getUdpMonitorState());
        // A word is no number, so the timer does not start.
        type(R.id.inputSetTime, "ten");
        view(R.id.ButtonTimerStart).performClick();
        assertFalse(MobileApplication.instance.testTimer.active);

        // network traces need an address and a port first; a port that is no number is not stored
        type(R.id.edittext_networktraces_adress, "");
        view(R.id.checkbox_networktrace).performClick();
        AppHost.idle();
        assertEquals("Before enabling network traces fill in the IP-adress field", AppHost.toast());
        assertFalse(((CheckBox) view(R.id.checkbox_networktrace)).isChecked());
        type(R.id.edittext_networktraces_adress, "127.0.0.1");
        type(R.id.edittext_networktraces_port, "");
        view(R.id.checkbox_networktrace).performClick();
        AppHost.idle();
        assertEquals("Before enabling network traces fill in the port field", AppHost.toast());
        // The refused box leaves the flag unstored as well.
        assertFalse(MobileApplication.instance.configurationStore.getBoolean("NetworkTraces_enabled", false));
        type(R.id.edittext_networktraces_port, "7601");
        // The port is stored as typed, without a button; the refused "76x" leaves 7601 in place.
        type(R.id.edittext_networktraces_port, "76x");
        assertEquals(7601, MobileApplication.instance.configurationStore.getInt("NetworkTraces_port", 0));
        assertEquals("127.0.0.1", MobileApplication.instance.configurationStore.getString("NetworkTraces_IP", null));

        // an unchecked codec box lifts the enforcement as the page is left
        CallControl.getInstance().SetEnforcedCodec(G711);
        leave();
        assertNull(CallControl.getInstance().GetEnforcedCodec());
    }
}
