package solredor.MobileVoip.audio;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

/**
 * Process-wide singleton wrapping the Android AudioManager. Most mutating methods take the shared
 * CLock, so calls from the UI and media layers are serialized.
 */
public class AudioController {
    /**
     * Our singleton object
     */
    private static AudioController instance = null;

    /**
     * Used to get access to the Audio System
     */
    private AudioManager audioManager = null;

    private Context context;

    private int savedMode = -1;

    /**
     * Used to save the audiomode, whilst starting a unimportant stream (ring tone)
     */
    private int savedAudioMode = -1;

    private int streamType = AudioManager.STREAM_VOICE_CALL;

    /**
     * Lazy creation is not synchronized. Two threads calling this for the first time at once could
     * each build an instance.
     */
    public static AudioController getInstance() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    private AudioController() {
        // mAfChangeListener is a field initializer, so it already exists when the constructor body
        // runs and is non-null here.
        Logger.info("media", "AudioController -> mAfChangeListener: " + mAfChangeListener + " created.");
    }

    /**
     * Must run before the audio-mode, speaker and focus methods. Until then audioManager is null
     * and those methods do nothing.
     */
    public void init(Context context) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            this.context = context;

            this.audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);

            // set the initial volumes when the value is not available yet
            if (MobileApplication.instance.configurationStore.getInt("MicrophoneGainPercentage", -99) == -99) {
                // The -99 sentinel means no microphone gain was ever stored, so defaults are
                // written only on first run. After that, stored user values are kept.
                int speakerVolumePercentage = AudioSettings.getInstance().getSpeakerVolumePercentage(true);

                setMicrophoneGain(AudioSettings.getInstance().getMicrophoneGainPercentage(true));
                setSpeakerVolume(speakerVolumePercentage);
                setBoostSpeakerVolume(AudioSettings.getInstance().isBoostSpeakerVolume(true));
                setBoostMicrophoneVolume(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
            }
        } catch (Throwable t) {
            // Any failure here is swallowed and only logged. A partially applied set of defaults
            // can remain stored.
            Logger.debug("media", "Init Failed, unable to set stream volume");
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * @return True when the VCCB Echo Canceller should be used.
     */
    public boolean usesVccbEchoCanceller() {
        // Enabled when the mode is 0, or when it is anything but -1 below SDK 11. Either way the
        // CPU must also report VFP support.
        boolean useVccbEchoCanceller = false;

        CLock.getInstance().myLock();
        Trace.enter();
        try {
            /*
             * VCCB Echo canceller is only available when VFP Support is enabled.
             */
            if ((AudioSettings.getInstance().getEchoCancellerMode() == 0
                    || (Build.VERSION.SDK_INT < 11 && AudioSettings.getInstance().getEchoCancellerMode() != -1))
                    && CDeviceInfo.getInstance().HasVfpSupport())
            {
                useVccbEchoCanceller = true;
                Trace.log(this, "Using VCCB Echo canceller");
                Logger.info("media", "Using VCCB Echo Canceller");
            }
            else {
                Trace.log(this, "NOT using VCCB Echo canceller");
                Logger.info("media", "NOT using VCCB Echo Canceller");
            }
        }
        finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return useVccbEchoCanceller;
    }

    public void setMicrophoneGain(int microphonePercentage) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // The value is persisted before it is pushed to the media engine. A later failure in
            // Media still leaves the new value stored.
            MobileApplication.instance.configurationStore.setInt("MicrophoneGainPercentage", microphonePercentage);

            Media.getInstance().SetMicrophoneGainPercentage(microphonePercentage);
        }
        finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void setSpeakerVolume(int speakerVolumePercentage) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            MobileApplication.instance.configurationStore.setInt("SpeakerVolumePercentage", speakerVolumePercentage);

            Media.getInstance().SetSpeakerVolumePercentage(speakerVolumePercentage);
        }
        finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getSpeakerVolume() {
        // Reads without the lock. It defaults to 100 when nothing was stored.
        return MobileApplication.instance.configurationStore.getInt("SpeakerVolumePercentage", 100);
    }

    /**
     * Saves the current mode so that restoreAudioMode can put it back after ringing. Calling this
     * twice without a restore overwrites the saved mode with the ringing mode.
     */
    public void saveAndSetAudioMode(Context c) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            if (audioManager != null) {
                savedAudioMode = audioManager.getMode();
                setAudioManagerMode(AudioSettings.getInstance().getAudioManagerForRinging());
            }
        } catch (Throwable t) {
            Logger.debug("media", "Failed, unable to set audio mode");
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * If saveAndSetAudioMode never ran, savedAudioMode is -1 and that value is passed to setMode.
     */
    public void restoreAudioMode(Context c) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            if (audioManager != null) {
                setAudioManagerMode(savedAudioMode);
            }
        } catch (Throwable t) {
            Logger.debug("media", "Failed, unable to reset audio mode");
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * When the user changes the volume we need to save this it to the configuration too.
     *
     * @param volume The volume to which we finished changing.
     */
    public void onVolumeChanged(int volume) {
        // Converts a raw stream index to a percentage using the active stream's maximum. For
        // example, 5 of a maximum 7 gives 71.43, which is stored as 71. This fails with a
        // NullPointerException if init was not called.
        int streamType = AudioController.getInstance().getAudioStreamType();
        int maxVolume = this.audioManager.getStreamMaxVolume(streamType);
        double volumePercentage = (((double) volume / (double) maxVolume) * 100);
        Logger.info("media", "AudioController -> volumeChanged(), maxVolume: " + maxVolume + ", volume: " +volume + " (" + volumePercentage + "%)");
        AudioController.getInstance().setSpeakerVolume((int) volumePercentage);
    }

    /**
     * Request audio focus. Send a request to obtain the audio focus
     *
     * @param streamType the stream type for this request
     * @return int: 1 is for granted focus
     */
    public int requestAudioFocus(int streamType) {
        // Returns 1 both when focus is granted and when requesting focus is disabled by settings.
        CLock.getInstance().myLock();
        Trace.enter();
        int result = 1;
        try {
            Trace.log(context, "streamType: " + streamType);

            // The requestFocusDefault flag selects which stored setting applies to focus requests.
            int requestFocusDefault = DeviceInfo.getInstance().isSdkAboveEight();

            String streamTypeStr;

            int requestAudioFocus = AudioSettings.getInstance().getRequestAudioFocus(requestFocusDefault);

            if (requestAudioFocus == 1) {
                switch (streamType)
                {
                    case AudioManager.STREAM_VOICE_CALL:
                        streamTypeStr = "STREAM_VOICE_CALL";
                        break;

                    case AudioManager.STREAM_MUSIC:
                    default:
                        streamTypeStr = "STREAM_MUSIC";
                        break;
                }

                if (this.audioManager != null) {
                    /*
                     * @param streamType Use the stream type for which you are requesting audio focus. 
                     * 		Valid values are STREAM_VOICE_CALL, STREAM_SYSTEM, STREAM_RING, STREAM_MUSIC and STREAM_ALARM
                     * @param durationHint Use AUDIOFOCUS_GAIN_TRANSIENT to indicate this focus request is temporary, 
                     * and focus will be abandonned shortly.
                     * result of AudioManager.request... is: 
                     * 		AUDIOFOCUS_REQUEST_FAILED or AUDIO_FOCUS_REQUEST_GRANTED. 
                     */
                    result = this.audioManager.requestAudioFocus(this.mAfChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                // If audioManager is null, result stays 1 (the granted value) and the grant branch
                // is logged.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Trace.log(null, "requestAudioFocus => GRANTED!! (result = " + streamTypeStr + ")");
                    Logger.info("media", "AudioFocus granted for" + streamTypeStr + ", mAfChangeListener: " + mAfChangeListener);
                }
                else {
                    Trace.log(null, "requestAudioFocus => NOT GRANTED!! (result = " + streamTypeStr + ")");
                    Logger.debug("media", "AudioFocus NOT granted for" + streamTypeStr);
                    CrashReporter.log(getClass().getName() + ".requestAudioFocus() > AudioFocus NOT granted for" + streamTypeStr);
                    // the failure is only reported, the caller continues as if granted
                    result = 1;
                }
            }
        }
        finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    /**
     * Abandon audio focus
     *  Sets the audio mode back to normal and abandons the audio focus
     */
    public void abandonAudioFocus() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            if (audioManager != null && mAfChangeListener != null) {
                // The mode is reset to normal before focus is released, so any in-call routing
                // ends together with focus.
                setAudioManagerMode(AudioManager.MODE_NORMAL);
                int result = this.audioManager.abandonAudioFocus(this.mAfChangeListener);
                Logger.info("media", "AbandonAudioFocus > result: " + result + ", mAfChangeListener: " + mAfChangeListener);
            }
        } catch (Throwable t) {
            Logger.verbose("media", "Failed, unable to abandon audio focus", t);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Audio Focus Listener. Implementation for the audio focus listener
     */
    private AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.info("media", "onAudioFocusChange -> AUDIOFOCUS CHANGED");

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                Logger.info("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");
                abandonAudioFocus();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                Logger.info("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                abandonAudioFocus();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                Logger.info("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                Logger.info("media", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
            }
            Logger.info("media", "onAudioFocusChange -> focusChange: " + focusChange);
        }
    };

    public void setBoostSpeakerVolume(boolean isActive) {
        MobileApplication.instance.configurationStore.setBoolean("BoostSpeakerVolume", isActive);
        // The same key is written both as a boolean and as an int, so readers of either type see
        // the value.
        MobileApplication.instance.configurationStore.setInt("BoostSpeakerVolume", isActive ? 1 : 0);
    }

    public void setBoostMicrophoneVolume(boolean isActive) {
        MobileApplication.instance.configurationStore.setBoolean("BoostMicrophoneVolume", isActive);
        MobileApplication.instance.configurationStore.setInt("BoostMicrophoneVolume", isActive ? 1 : 0);
    }

    /**
     * Used to update, which volume can be controlled by the volume key's of the device.
     * @param type The audiomanager stream to override.
     */
    public void setAudioStreamType(int type) {
        Logger.info("media", "setAudioStreamType() -> type: " + type);
        // The stream is stored even when no activity exists. onVolumeChanged and initAudioManager
        // read it later.
        streamType = type;

        BaseActivity currentActivity;

        if (BaseActivity.instance != null) {
            currentActivity = BaseActivity.instance;
        }
        else {
            // fall back to the last cached instance
            currentActivity = BaseActivity.lastInstance;
        }

        if (currentActivity != null) {
            Logger.info("media", "setAudioStreamType() -> setVolumeControlStream: " + type + ", activity: " + currentActivity);
            currentActivity.setVolumeControlStream(type);
        }
    }

    /**
     * Initializes the audiomanager
     */
    public void initAudioManager() {
        Logger.info("media", ">>>>>>>>>>>>>>>>>>> initAudioManager() <<<<<<< using m_iAudioStreamType: " + streamType + " <<<<<<<<<<< ");
        // Make sure the correct audiomanager is set.
        AudioSettings.getInstance().applyAudioSettingsForCall();
    }

    /**
     *
     * @return The current active stream
     */
    public int getAudioStreamType() {
        return streamType;
    }
    /**
     * Sets the Audio mode with the given value
     * @param audioMode the audiomode to set
     * @return void
     */
    public void setAudioManagerMode(int audioMode) {
        String modeName = "MODE_UNKNOWN";
        switch (audioMode)
        {
            case AudioManager.MODE_NORMAL:
                modeName = "MODE_NORMAL";
                break;
            case AudioManager.MODE_RINGTONE:
                modeName = "MODE_RINGTONE";
                break;
            case AudioManager.MODE_IN_CALL:
                modeName = "MODE_IN_CALL";
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                modeName = "MODE_IN_COMMUNICATION";
                break;
        }
        Logger.info("media", "AudioController > setAudioManagerMode: " + modeName + " (" + audioMode + ")");

        try {
            if (audioManager != null) {
                audioManager.setMode(audioMode);
            }
        } catch (Throwable t) {
            Logger.verbose("media", "Failed, unable to set audio mode", t);
        }
    }

    /**
     * Turns the speaker on/off depending on if the audio output is a speaker (true), else its an ear (false)
     * @param isOutputSpeaker if true the speaker is turned on, if false then speaker is muted on
     * @return void
     */
    public void setSpeakerphoneOn(boolean isOutputSpeaker) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(context, "Switch to Speaker: " + isOutputSpeaker);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(isOutputSpeaker);
            }
        } catch (Throwable t) {
            Logger.verbose("media", "Failed, unable to set speakerphone on", t);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Mutes the microphone
     * @param muteMicrophone if true the microphone is muted, else its not muted
     * @return void
     */
    public void setMicrophoneMute(boolean muteMicrophone) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(context, "Mute Microphone: " + muteMicrophone);
            if (audioManager != null) {
                audioManager.setMicrophoneMute(muteMicrophone);
            }
        } catch (Throwable t) {
            Logger.verbose("media", "Failed, unable to set microphone mute", t);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Switch the AudioManager to MODE_IN_CALL (Samsung mode) and wait shortly for the switch to take effect.
     */
    public void switchAudioManagerModeInCall() {
        CLock.getInstance().myLock();
        Trace.enter();

        try {
            Trace.log(context, "switchAudioManagerModeInCall() Samsung mode");
            if (audioManager != null) {
                setAudioManagerMode(AudioManager.MODE_IN_CALL);
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        catch (SecurityException e)
        {
            CrashReporter.log(getClass().getName() + ".switchAudioManagerModeInCall() > "
                    + "Exception:" + e.toString());
        }
        finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public enum AudioDevice {
        MICROPHONE,
        SPEAKER
    }

    /**
     * Method used to check whether a samplerate is supported by a certain device.
     * @param samplerate The samplerate (in Hz) to be indexed.
     * @param device The audio device for which to check the samplerate.
     * @param streamType The stream type used when checking the speaker.
     * @return True when the samplerate was supported by the device for device and streamType, else false.
     */
    public boolean isSampleRateSupported(int samplerate, AudioDevice device, int streamType) {
        CLock.getInstance().myLock();
        Trace.enter();
        boolean result = false;

        try {
            Trace.log(context, "Indexing " + samplerate + "Hz Sample Rate, device: " + device + ", streamType: " + streamType);
            int channelConfig = -1;
            int audioFormat = -1;
            int bufferSize = -1;
            switch (device) {
                case MICROPHONE:
                    channelConfig = AudioFormat.CHANNEL_IN_MONO;
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    // ERROR_BAD_VALUE means the rate or format is rejected before any object is
                    // built.
                    bufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfig, audioFormat);
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        // Initialize an AudioRecord instance with device parameters.
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, samplerate, channelConfig, audioFormat, bufferSize);

                        if (recorder != null) {
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                String log = "isSampleRateSupported() has found settings supported by the device:\nSource     = MICROPHONE\nsRate      = "
                                        + samplerate + "Hz\nBufferSize = " + bufferSize + "\nChannel    = MONO\nEncoding   = 16BIT";
                                Trace.log(context, log);
                                result = true;
                            }

                            // The probe object is always released, whether or not it initialized,
                            // so the audio device is not kept busy.
                            recorder.release();
                        }
                        else {
                            Trace.log(context, "AudioRecord (microphone) could not be initialized.");
                        }
                    }
                    else {
                        Trace.log(context, "Incorrect buffer size detected.");
                    }
                    break;
                case SPEAKER:
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    bufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioFormat);
                    // This uses the AudioRecord error constant for an AudioTrack result. The check
                    // works because both classes share the same error value.
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        AudioTrack at = new AudioTrack(streamType, samplerate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

                        if (at != null) {
                            if (at.getState() == AudioTrack.STATE_INITIALIZED) {
                                String log = "isSampleRateSupported() has found settings supported by the device:\nSource     = SPEAKER\nStreamType = " + streamType +
                                        "\nsRate      = " + samplerate + "Hz\nBufferSize = " + bufferSize + "\nChannel    = MONO\nEncoding   = 16BIT";
                                Trace.log(context, log);
                                result = true;
                            }

                            at.release();
                        }
                        else {
                            Trace.log(context, "AudioTrack (speaker) could not be initialized");
                        }
                    }
                    else {
                        Trace.log(context, "Incorrect buffer size detected.");
                    }
                    break;
                default:
                    Trace.log(context, "Not supported Device used.");
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            Trace.log(context, "Exception caught, error: " + e.toString());
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }

        if (!result) {
            Trace.log(context, "The " + samplerate + "Hz Sampling Rate is not supported on this device");
        }

        return result;
    }

    /**
     * @return True when a wired headset is connected, else false.
     */
    public boolean isWiredHeadsetOn() {
        boolean result = false;
        if (audioManager != null) {
            result = audioManager.isWiredHeadsetOn();
        }
        return result;
    }
}
