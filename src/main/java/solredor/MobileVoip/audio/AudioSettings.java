package solredor.MobileVoip.audio;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.sms.AppSettings;
import solredor.VoipStunt.R;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.MobileApplication;

/**
 * This class contains the settings used as local configuration
 */
public class AudioSettings
{
	private AudioSettings() {}

	// singleton
	private static AudioSettings instance = null;

	/**
	 * Unsynchronized lazy singleton, the same pattern as DeviceInfo.getInstance.
	 */
	public static AudioSettings getInstance()
	{
		if (null == AudioSettings.instance)
			AudioSettings.instance = new AudioSettings();

		return AudioSettings.instance;		
	}

	/**
	 * @return Returns true if microphone data recording is enabled
	 */
    public boolean isMicRecordingEnabled()
    {
    	Trace.enter();
    	int iMicRecording = 0;
        boolean bReturn = false;
        try
        {
            // Only the exact value 1 enables recording. Any other stored value counts as disabled.
            iMicRecording = MobileApplication.instance.configurationStore.getRemoteInt("EnableMicRecording", 0);
    	    Trace.log(this, "defaultValue: %d", iMicRecording);
            if (iMicRecording == 1)
                bReturn = true;
        }
        finally
        {
		    Trace.exit();
        }
		return bReturn;
    }

	/**
	 * @return will return true if SRTP is enabled!
	 */
	public boolean isSrtpEnabled()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		boolean bReturn = false;
		try
		{
			// Because isAudioReady always returns true, the default here is always 1, which makes
			// SRTP on unless the store holds a value other than 1.
			int bDefault = 0;
			if (DeviceInfo.getInstance().isAudioReady())
				bDefault = 1;

			// Uses getInt and not getRemoteInt, as isMicRecordingEnabled does. Only a stored 1 enables
			// SRTP.
			int iUseSRTP = MobileApplication.instance.configurationStore.getInt("EnableSRTP", bDefault);
        	Trace.log(this, "defaultValue: %d", iUseSRTP);
    		if (iUseSRTP == 1)
    			bReturn = true;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return bReturn;
	}

	/**
	 * Check if 16 kHz microphone is enabled - enabled by default on API level 14 or higher
	 * @return <b>true</b> if 16kHz Microphone is enabled<br><b>false</b> otherwise
	 */
	public boolean is16kHzMicrophoneEnabled()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		boolean bReturn = false;
		try
		{
			int bDefault = 0;
			if (DeviceInfo.getInstance().supportsVoipApi())
            	bDefault = 1;

			// The default follows supportsVoipApi, so devices at API 14 or higher start enabled
			// unless the store overrides it.
			int iMic16kHz = MobileApplication.instance.configurationStore.getInt("16kHzMicrophone", bDefault);
			Trace.log(this, "defaultValue: %d", iMic16kHz);
			if (iMic16kHz == 1)
				bReturn = true;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return bReturn;
	}

	/**
	 * boost speaker volume configuration - enabled by default for special manufacturers
	 * @return will return true if speaker volume boost is enabled!
	 */
	public boolean isBoostSpeakerVolume(boolean checkRemoteConfig)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		boolean bReturn = false;
		try
		{
			int bDefault = 0;
        	if (DeviceInfo.getInstance().isSpecialManufacturer())
        		bDefault = 1;

			// Order matters here: the local stored value, itself falling back to the manufacturer
			// default, becomes the fallback for the remote value. So remote beats local, and local
			// beats the device default.
			int iBoostSpeaker = MobileApplication.instance.configurationStore.getInt("BoostSpeakerVolume", bDefault);
			if (checkRemoteConfig)
				iBoostSpeaker = MobileApplication.instance.configurationStore.getRemoteInt("BoostSpeakerVolume", iBoostSpeaker);
        	Trace.log(this, "defaultValue: %d", iBoostSpeaker);
    		if (iBoostSpeaker == 1)
    			bReturn = true;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return bReturn;
	}

	/**
	 * @return will return true if Microphone volume boost is enabled!
	 */
	public boolean isBoostMicrophoneVolume(boolean checkRemoteConfig)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		boolean bReturn = false;
		try
		{
			int bDefault = 0;
			if (DeviceInfo.getInstance().isBoostSupported())
				bDefault = 1;

			// isBoostSupported always returns false, so the effective default is 0 unless the
			// local or remote configuration sets 1.
			int iBoostMic = MobileApplication.instance.configurationStore.getInt("BoostMicrophoneVolume", bDefault);
			if (checkRemoteConfig)
				iBoostMic = MobileApplication.instance.configurationStore.getRemoteInt("BoostMicrophoneVolume", iBoostMic);
        	Trace.log(this, "defaultValue: %d", iBoostMic);
    		if (iBoostMic == 1)
    			bReturn = true;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return bReturn;
	}

	/**
	 * Default is DeviceInfo.getDefaultEchoCancellerMode()
	 *
	 * @return Get the current configuration for audio mode handling
	 */
	public int getEchoCancellerMode()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		int iReturn = 0;
		try
		{
			// The device default only applies when the store has no "EchoCancellerMode" entry.
			iReturn = DeviceInfo.getInstance().getDefaultEchoCancellerMode();
			iReturn = MobileApplication.instance.configurationStore.getInt("EchoCancellerMode", iReturn);
			Trace.log(this, "defaultValue: %d", iReturn);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * set the new echo canceller mode
	 *
	 * @param iNewMode value that should be set as new echo canceller mode
	 */
	public void setEchoCancellerMode(int iNewMode)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			MobileApplication.instance.configurationStore.setInt("EchoCancellerMode", iNewMode);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * @return the current preferred configuration of sound method (JAVA or SLES)
	 */
	public int getPreferredAudioMethod()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			int iInitMode = DeviceInfo.getInstance().getPreferredAudioMethod();
			return MobileApplication.instance.configurationStore.getInt("PreferredAudioMethod", iInitMode);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * sets new default for audio method: 0 = Java, 1 = OpenSLES, -1 = unknown
	 *
	 * @param newMethod method to be set
	 */
	public void setPreferredAudioMethod(int newMethod)
	{
		// The log, the event entry, storage and the optional toast all run under the shared CLock.
		// The toast is shown only when the custom test screen setting is enabled.
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			Trace.log(this, "setPreferredAudioMethod: %d", newMethod);
			String audioMethodName = "";
			// Values outside 0, 1 and -1 leave the name empty, but the raw value is still stored
			// unchanged.
			switch (newMethod)
			{
				case 0:
					audioMethodName = "Java";
					break;
				case 1:
					audioMethodName = "OpenSLES";
					break;
				case -1:
					audioMethodName = "UnKnown";
					break;
			}

			CrashReporter.log(getClass().getName() + ".setPreferredAudioMethod() " + "> use AudioMethod: " + audioMethodName);
			EventLog2.INSTANCE.log(EventLog2.EventType.Phone, String.format("SetPreferredAudioMethod ref: %s", audioMethodName.toString()));
			// store the new audio method
			MobileApplication.instance.configurationStore.setInt("PreferredAudioMethod", newMethod);
			// if debug screen is enabled, show user a message that there was a change in the audio parameter ..
			if (MobileApplication.instance.storageManager.isEnabled(AppSettings.SettingKey.display_custom_testscreen))
			{
				MobileApplication.instance.userAccountHandler.showDialog(MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + " to: " + audioMethodName,
					Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * @return the total number of audio method switches (JAVA or SLES) on audio init
	 */
	public int getMaxAudioMethodSwitches()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			int iSwitchLimit = DeviceInfo.getInstance().getSwitchLimit();
			// The key spelling "MAxAudioMethodSwitches" must stay exactly as it is to keep reading
			// previously stored values. The default is 2 from getSwitchLimit.
			return MobileApplication.instance.configurationStore.getInt("MAxAudioMethodSwitches", iSwitchLimit);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * @return true if the special Samsung AudioManager fix is enabled
	 */
	public boolean isSamsungAudioManagerFix()
	{
		boolean bReturn = false;
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			int bDefault = 0;
			if (DeviceInfo.isSamsungSpecialDevice())
				bDefault = 1;

			// The key spelling "UseSpecialSamsungAudioMangerFix" must match what is stored. Only a
			// value of 1 enables the fix.
			int iBugFix = MobileApplication.instance.configurationStore.getInt("UseSpecialSamsungAudioMangerFix", bDefault);
			Trace.log(this, "defaultValue: %d", iBugFix);
			if (iBugFix == 1)
				bReturn = true;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return bReturn;
	}

	/**
	 * @param checkRemoteConfig	<b>true</b> to apply the remote configuration value
	 *
	 * @return current audio configuration contains microphone gain percentage
	 */
	public int getMicrophoneGainPercentage(boolean checkRemoteConfig)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		int iReturn = 0;
		try
		{
			int iDefaultMicrophoneGainPercentage = DeviceInfo.getInstance().getMicrophoneGainMax();
			// The local key "DefaultMicrophoneGainPercentage" differs from the remote key
			// "MicrophoneGainPercentage". Remote takes precedence when requested. The default is
			// 100.
			iReturn = MobileApplication.instance.configurationStore.getInt("DefaultMicrophoneGainPercentage", iDefaultMicrophoneGainPercentage);
			if (checkRemoteConfig)
				iReturn = MobileApplication.instance.configurationStore.getRemoteInt("MicrophoneGainPercentage", iReturn);
	    	Trace.log(this, "defaultValue: %d", iReturn);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * @param checkRemoteConfig	<b>true</b> to apply the remote configuration value
	 *
	 * @return current audio configuration for actual speaker volume level in percent
	 */
	public int getSpeakerVolumePercentage(boolean checkRemoteConfig)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		int iReturn = 0;
		try
		{
        	int iDefaultSpeakerVolumePercentage = DeviceInfo.getInstance().getSpeakerVolumeMax();
        	// Local and remote share the key "SpeakerVolumePercentage". The remote value overrides
        	// the local one only when checkRemoteConfig is true.
        	iReturn = MobileApplication.instance.configurationStore.getInt("SpeakerVolumePercentage", iDefaultSpeakerVolumePercentage);
        	if (checkRemoteConfig)
        		iReturn = MobileApplication.instance.configurationStore.getRemoteInt("SpeakerVolumePercentage", iReturn);
        	Trace.log(this, "defaultValue: %d", iReturn);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * Get the audio manager mode strategy for grabbing audio focus
	 * 
	 * @param defaultValue	if parameter could not be retrieved from configuration
	 * 
	 * @return focus mode from current configuration
	 */
	public int getRequestAudioFocus(int defaultValue)
	{
		CLock.getInstance().myLock();
		Trace.enter();
		int iReturn = 0;
		try
		{
			// The caller supplies the fallback, so different callers can get different results
			// when nothing is stored.
			iReturn = MobileApplication.instance.configurationStore.getInt("RequestAudioFocus", defaultValue);
	    	Trace.log(this, "defaultValue: %d", iReturn);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * Will define the audiomode that is used for ringing. Default is {@code AudioManager.MODE_RINGTONE}
	 *
	 * @return value to configure type of audiomanager for a ringing call
	 */
	public int getAudioManagerForRinging()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		int iReturn = 0;
		try
		{
			int iDefaultMode = DeviceInfo.getInstance().getRingingAudioMode();
			iReturn = MobileApplication.instance.configurationStore.getInt("AudioManagerForRinging", iDefaultMode);
	    	Trace.log(this, "defaultValue: %d", iReturn);
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * This methods will CONFIGURE the current audio for a call: sets the configured audio manager mode, turns the
	 * speaker phone off and unmutes the microphone. Applies the Samsung audio manager fix first if it is enabled.
	 */
	public void applyAudioSettingsForCall()
	{
        CLock.getInstance().myLock();
        Trace.enter();
        try
        {
            int iCallAudioMode = DeviceInfo.getInstance().getCallAudioMode();
            int iAudioManagerModeForCall = MobileApplication.instance.configurationStore.getInt("AudioManagerForCall", iCallAudioMode);

            // The Samsung mode switch must run before the configured mode is set, so the later
            // setAudioManagerMode decides the final mode. This nests the CLock, since
            // isSamsungAudioManagerFix locks it too.
            if (isSamsungAudioManagerFix())
            	AudioController.getInstance().switchAudioManagerModeInCall();

        	AudioController.getInstance().setAudioManagerMode(iAudioManagerModeForCall);
        	AudioController.getInstance().setSpeakerphoneOn(false);

        	AudioController.getInstance().setMicrophoneMute(false);
        }
        finally
        {
        	Trace.exit();
            CLock.getInstance().myUnlock();
        }
	}

	/**
	 * This methods will configure audio for speaker phone: sets the configured audio manager mode, switches the
	 * speaker phone and unmutes the microphone.
	 */
	public void applyAudioSettingsForSpeakerPhone(boolean speakerOn)
	{
        CLock.getInstance().myLock();
        Trace.enter();
        try
        {
            int iCallAudioMode = DeviceInfo.getInstance().getCallAudioMode();
            // The default is the same call mode used for normal calls. It is replaced only when
            // "AudioManagerForSpeakerPhone" is stored.
            int iAudioManagerForSpeakerPhone = MobileApplication.instance.configurationStore.getInt("AudioManagerForSpeakerPhone", iCallAudioMode);
            Trace.log(this, "defaultValue: %d", iAudioManagerForSpeakerPhone);

        	AudioController.getInstance().setAudioManagerMode(iAudioManagerForSpeakerPhone);
        	// The parameter switches the speakerphone directly: false turns the speaker off while
        	// the mode is still set.
        	AudioController.getInstance().setSpeakerphoneOn(speakerOn);

        	AudioController.getInstance().setMicrophoneMute(false);
        }
        finally
        {
        	Trace.exit();
            CLock.getInstance().myUnlock();
        }
	}

	/**
    * Method will return true if the proximity sensor values should be inverted!
    * @return If we should invert the proximity values
    */
    public boolean isProximityInverted(SensorEvent event)
    {
        boolean bReturn = false;
        CLock.getInstance().myLock();
    	Trace.enter();
        try
        {
        	// event and its sensor must not be null. The stored "InvertProximitySensorValues"
        	// overrides the default based on the sensor name.
        	String sensorname = event.sensor.getName();
        	int iInvert = DeviceInfo.getInstance().getProximityInversionDefault(sensorname);
	    	iInvert = MobileApplication.instance.configurationStore.getInt("InvertProximitySensorValues", iInvert);
	    	Trace.log(this, "defaultValue: %d", iInvert);
	        if (iInvert == 1)
	            bReturn = true;
        }
        finally
        {
        	Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return bReturn;
    }

    /**
     * Set proximity sensor status (enabled/disabled)
     * @param yesOrNo 	<b>true</b> if proximity sensor is enabled otherwise <b>false</b>
     */
    public void setProximitySensorEnabled(boolean yesOrNo)
    {
        CLock.getInstance().myLock();
    	Trace.enter();
        try
        {
	    	MobileApplication.instance.configurationStore.setInt("EnableProximitySensor", yesOrNo ? 1 : 0);
        }
        finally
        {
        	Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * @return <i>true</i> if the device proximity sensor is enabled<br><i>false</i> otherwise
     */
    public boolean isProximitySensorEnabled()
    {
        boolean bReturn = false;
        CLock.getInstance().myLock();
    	Trace.enter();
        try
        {
        	// The proximity sensor counts as enabled when nothing is stored. Only 1 enables it,
        	// matching what setProximitySensorEnabled writes.
        	int defaultValue = 1;
        	int iEnablePS = MobileApplication.instance.configurationStore.getInt("EnableProximitySensor", defaultValue);
        	Trace.log(this, "defaultValue: %d", iEnablePS);
            if (iEnablePS == 1)
                bReturn = true;
        }
        finally
        {
        	Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return bReturn;
    }
}
