package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enginestub.ShadowMedia;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class VolumeControlTest {
    private MainActivity main;

    private void openVolumeControl() {
        AppHost.openDrawerEntry(main, "Volume control");
        // The action bar title confirms which screen opened.
        assertEquals("Volume control", main.getSupportActionBar().getTitle());
    }

    private SeekBar seekBar(int id) { return main.findViewById(id); }

    private CheckBox box(int id) { return main.findViewById(id); }

    /**
     * A missing key reads -99, which none of the assertions expect.
     */
    private static int stored(String key) { return MobileApplication.instance.configurationStore.getInt(key, -99); }

    @Test
    public void theUserSetsGainVolumeAndBoostsKeepsThemAcrossANewStartAndResetsThem() {
        main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        openVolumeControl();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volumes are worked out from the stream's maximum rather than fixed numbers.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertEquals(100, seekBar(R.id.MicrophoneVolumeSeekbar).getProgress());
        assertFalse(box(R.id.CheckBox_BoostMicrophoneVolume).isChecked());
        assertFalse(box(R.id.CheckBox_BoostSpeakerVolume).isChecked());

        seekBar(R.id.MicrophoneVolumeSeekbar).setProgress(50);
        assertEquals(50, ShadowMedia.microphoneGain());
        // With the boost on, the gain is four times the slider, so 50 gives 200.
        box(R.id.CheckBox_BoostMicrophoneVolume).performClick();
        assertEquals(200, ShadowMedia.microphoneGain());
        // The stored gain is the boosted value, not the slider's.
        assertEquals(200, stored("MicrophoneGainPercentage"));
        assertTrue(AudioSettings.getInstance().isBoostMicrophoneVolume(true));

        seekBar(R.id.SpeakerVolumeSeekbar).setProgress(60);
        // The slider sets the call stream to its share of the maximum, cut to an int. With a
        // maximum of 7, 0.6 × 7 = 4.2 gives 4.
        assertEquals((int) (0.6 * max), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(60, ShadowMedia.speakerVolume());
        box(R.id.CheckBox_BoostSpeakerVolume).performClick();
        assertEquals(400, ShadowMedia.speakerVolume());
        assertTrue(AudioSettings.getInstance().isBoostSpeakerVolume(true));

        main.finish();
        main = AppHost.start();
        openVolumeControl();
        assertTrue(box(R.id.CheckBox_BoostMicrophoneVolume).isChecked());
        assertTrue(box(R.id.CheckBox_BoostSpeakerVolume).isChecked());
        // When the screen opens again, the slider is read back from the stream, so rounding shows:
        // a maximum of 7 gives 4 × 100 / 7 = 57, not 60.
        assertEquals((int) (0.6 * max) * 100 / max, seekBar(R.id.SpeakerVolumeSeekbar).getProgress());
        assertEquals(200, stored("MicrophoneGainPercentage"));
        // The stored speaker level is the boosted 400.
        assertEquals(400, stored("SpeakerVolumePercentage"));

        // the slider opens at the configured gain; reset brings gain and volume back to the
        // defaults, and reloads the boosts as stored
        assertEquals(100, seekBar(R.id.MicrophoneVolumeSeekbar).getProgress());
        seekBar(R.id.MicrophoneVolumeSeekbar).setProgress(30);
        // The boost is still on from the kept setting, so 30 gives 120.
        assertEquals(120, ShadowMedia.microphoneGain());
        main.findViewById(R.id.Btn_MicrophoneVolumeDefault).performClick();
        assertEquals(100, seekBar(R.id.MicrophoneVolumeSeekbar).getProgress());
        assertEquals(100, seekBar(R.id.SpeakerVolumeSeekbar).getProgress());
        // Reset puts the call stream at its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(100, ShadowMedia.speakerVolume());
        assertTrue(box(R.id.CheckBox_BoostMicrophoneVolume).isChecked());
        // The boost survives the reset, so the default 100 is sent as 400.
        assertEquals(400, ShadowMedia.microphoneGain());
        box(R.id.CheckBox_BoostMicrophoneVolume).performClick();
        // Without the boost the gain equals the slider, here 100.
        assertEquals(100, ShadowMedia.microphoneGain());
        assertFalse(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
    }

    @Test
    public void gainRulesMuteIconBoostedSpeakerAndTheHintsOnTheStoredLevel() {
        main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        openVolumeControl();
        SeekBar mic = seekBar(R.id.MicrophoneVolumeSeekbar);

        // zero stays zero with the boost on, and shows the muted microphone
        box(R.id.CheckBox_BoostMicrophoneVolume).performClick();
        mic.setProgress(0);
        // Zero times four stays zero, and the muted microphone icon is shown.
        assertEquals(0, ShadowMedia.microphoneGain());
        assertEquals(R.drawable.ic_mic_off_white_36dp, shadowOf(main.findViewById(R.id.imageviewMicrophone).getBackground()).getCreatedFromResId());
        mic.setProgress(10);
        assertEquals(40, ShadowMedia.microphoneGain());
        assertEquals(R.drawable.ic_mic_white_36dp, shadowOf(main.findViewById(R.id.imageviewMicrophone).getBackground()).getCreatedFromResId());

        // the speaker boost fixes the speaker at 400 whatever the slider says
        seekBar(R.id.SpeakerVolumeSeekbar).setProgress(30);
        box(R.id.CheckBox_BoostSpeakerVolume).performClick();
        assertEquals(400, ShadowMedia.speakerVolume());

        // the hint on letting go reads the stored level (remote over local), not the slider:
        // exactly 75 is "muted", up to 60 low, from 350 high, nothing in between
        SeekBar.OnSeekBarChangeListener letGo = shadowOf(mic).getOnSeekBarChangeListener();
        letGo.onStopTrackingTouch(mic);
        AppHost.idle();
        // Letting go before any level is set through setVccbInt must show no hint.
        assertNull(AppHost.toast());
        String[] hints = { "VolumeControlActivity_ToastMuted", "VolumeControlActivity_ToastLowVolume", "VolumeControlActivity_ToastHighVolume" };
        int[] levels = { 75, 60, 350 };
        for (int i = 0; i < levels.length; i++) {
            // Each level is stored before the release, so the hint follows it and not the slider,
            // which stays at 10.
            MobileApplication.instance.configurationStore.setVccbInt("MicrophoneGainPercentage", levels[i]);
            letGo.onStopTrackingTouch(mic);
            AppHost.idle();
            // The hints are looked up by resource name, so renaming those strings breaks this.
            int id = main.getResources().getIdentifier(hints[i], "string", main.getPackageName());
            assertEquals(main.getString(id), AppHost.toast());
        }
    }
}
