package solredor.MobileVoip.audio;

import GarleLin.CLock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

import shared.MobileVoip.MobileApplication;

/**
 * Contains details (like special states or known audio configurations) about the device
 */
public class DeviceInfo
{
	private Context context = null;

	// reference to audio manager
	private AudioManager audioManager = null;

	/**
	 * Captured once when the singleton is built and upper-cased so later substring checks ignore
	 * case.
	 */
	private String model = Build.MODEL.toUpperCase();
	private String manufacturer = Build.MANUFACTURER.toUpperCase();

	// singleton
	private static DeviceInfo instance = null;
	/**
	 * Lazily created without synchronization, so two threads calling this before the first
	 * instance exists can each create one. All callers share the single instance afterwards.
	 */
	public static DeviceInfo getInstance()
	{
		if (null == DeviceInfo.instance)
		{
			DeviceInfo.instance = new DeviceInfo();
		}
		return DeviceInfo.instance;	
	}

	/**
	 * Must be called before getSpeakerPhoneAudioMode, getStreamMusicVolume and getStreamCallVolume
	 * give device-specific results. Until then audioManager is null and those methods fall back to
	 * their defaults.
	 */
	public void init(Context context)
	{
		this.context = context;
		
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * @return always true
	 */
	public boolean isAudioReady()
	{
		boolean bReturn = true;
		Trace.enter();
		Trace.exit();
		return bReturn;
	}

	/**
	 * Returns true if this device runs API level 14 or higher
	 * @return value
	 */
	public boolean supportsVoipApi()
	{
		Trace.enter();
	    boolean bReturn = false;
	    
	    try
	    {
	    	// A plain comparison with >=, so API level 14 itself counts as supported.
	    	if (android.os.Build.VERSION.SDK_INT >= 14)
		    	bReturn = true;
	    }
	    finally
	    {
	    	Trace.exit();
	    }
	    
	    return bReturn;
	}

	/**
	 * Default echo canceller mode for this device
	 * @return always AudioManager.MODE_NORMAL
	 */
	public int getDefaultEchoCancellerMode()
	{
		int iReturn = AudioManager.MODE_NORMAL;
		// The lock is taken even though the result is a constant, so this call still waits for any
		// other holder of the shared CLock.
		CLock.getInstance().myLock();
		try
		{
			Trace.enter();
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}

	    return iReturn;
	}

	/**
	 * Default audio method: 0 = Java, 1 = OpenSLES
	 * @return 1 on x86 (i686) devices, 0 otherwise
	 */
	public int getPreferredAudioMethod()
	{
        Trace.enter();
        int iReturn = 0;

        try
        {
        	// System.getProperty can return null. Here that would throw on toUpperCase, and only
        	// the trace exit in the finally block would still run.
        	String processor = System.getProperty("os.arch");
        	// A substring match, so any architecture string that contains "i686" selects 1, for
        	// example "i686-pc".
        	if (processor.toUpperCase().contains("I686"))
        	{
        		iReturn = 1; // default for x86 is openSLES
        	}

        	Logger.info("DEVICE_DEF", "> getPreferredAudioMethod: " + iReturn);
        }
        finally
        {
       		Trace.exit();
        }

        return iReturn;
	}

	/**
	 * @return default maximum number of audio method switches
	 */
	public int getSwitchLimit()
	{
		Trace.enter();
		int iReturn = 2;
		Trace.exit();
		return iReturn;
	}

	/**
	 * @return true if the device model is one of the models that need the special Samsung audio manager fix
	 */
	public static boolean isSamsungSpecialDevice()
	{
		Trace.enter();
	    boolean bReturn = false;

		try
		{
			String model = Build.MODEL;
			// Each entry is matched as a substring of the upper-cased model, so "GT-P75" also
			// matches longer model names such as "GT-P7500".
			if ((model.toUpperCase().contains("GT-I9100"))
				|| (model.toUpperCase().contains("SPH-D700"))
				|| (model.toUpperCase().contains("SGH-I897"))
				|| (model.toUpperCase().contains("SGH-T959"))
				|| (model.toUpperCase().contains("SCH-I500"))
				|| (model.toUpperCase().contains("SCH-I400"))

				|| (model.toUpperCase().contains("NEXUS S"))
				|| (model.toUpperCase().contains("GALAXY NEXUS"))
				|| (model.toUpperCase().contains("GT-P1000"))
				|| (model.toUpperCase().contains("GT-S5300"))
				|| (model.toUpperCase().contains("GT-I5800"))

				|| (model.toUpperCase().contains("GT-P75"))
				)
				bReturn = true;
		}
		finally
		{
			Trace.exit();
		}

		return bReturn;
	}

	/**
	 * @return Will return the maximum percentage for mic audio gain for this device
	 */
	public int getMicrophoneGainMax()
	{
		int iReturn = 100;
		CLock.getInstance().myLock();
		try
		{
			Trace.enter();
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * Used as default for the speaker volume boost
	 * @return true if the manufacturer is HTC or SC6820
	 */
	public boolean isSpecialManufacturer()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			// The field is already upper-case, so the second toUpperCase has no effect. Both
			// checks are substring matches.
			if (manufacturer.toUpperCase().contains("HTC"))
				return true;

			if (manufacturer.toUpperCase().contains("SC6820"))
				return true;

		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return false;
	}

	/**
	 * @return Will return the maximum percentage of the speaker for this device!
	 */
	public int getSpeakerVolumeMax()
	{
		int iReturn = 100;
		CLock.getInstance().myLock();
		try
		{
			Trace.enter();
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}


	/**
	 * Used as default for the microphone volume boost
	 * @return always false
	 */
	public  boolean isBoostSupported()
	{
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			return false;
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * legacy audio may be used if:
	 * <li>we do NOT use a bluetooth headset (SCO is off)</li>
	 * <li>SDK level is 14 or lower</li>
	 * @return true if we should go for legacy audio, <i>false</i> otherwise
	 */
	public  boolean canUseLegacyAudio()
	{
		// This goes through the application context rather than the audioManager set in init, so
		// it works before init but throws if MobileApplication.instance is null.
		AudioManager audioManager = ((AudioManager) MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE));
		// Both conditions must hold: SCO has to be off and the API level must be 14 or lower, so
		// level 14 qualifies here while supportsVoipApi also accepts it.
		return ((!audioManager.isBluetoothScoOn()) && (android.os.Build.VERSION.SDK_INT <= 14));
	}

	/**
	 * Default audio manager mode for calls and speaker phone
	 * @return AudioManager.MODE_IN_COMMUNICATION
	 */
	public int getCallAudioMode()
	{
		int iReturn = AudioManager.MODE_NORMAL;
		CLock.getInstance().myLock();
		try
		{
			Trace.enter();

			iReturn = AudioManager.MODE_IN_COMMUNICATION;

			Trace.log(context, "getAudioManagerModeForCall() " + "New AudioMode{" + "AudioManager.MODE_IN_COMMUNICATION" + "}");
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * On Samsung devices below API level 8 this returns MODE_IN_CALL (if checkNewBuild is set) or MODE_NORMAL,
	 * otherwise the current mode of the audio manager
	 * @param checkNewBuild whether MODE_IN_CALL should be used on old Samsung devices
	 * @return audio manager mode for speaker phone
	 */
	public int getSpeakerPhoneAudioMode(boolean checkNewBuild)
	{
		int iReturn = AudioManager.MODE_NORMAL;
		CLock.getInstance().myLock();
		try
		{
			Trace.enter();

			// Only Samsung builds below API 8 take this branch. Without checkNewBuild they get
			// MODE_NORMAL, even though the log line reports MODE_IN_CALL.
			if ((android.os.Build.VERSION.SDK_INT < 8) && (android.os.Build.BRAND.equalsIgnoreCase("Samsung")))
			{
				if (checkNewBuild)
					iReturn = AudioManager.MODE_IN_CALL;

				Trace.log(context, "getAudioManagerForSpeakerPhone() " + "New AudioMode{" + "AudioManager.MODE_IN_CALL" + "}");
			}
			else
			{
				// Before init, audioManager is null, so the mode stays MODE_NORMAL.
				if (null != audioManager)
					iReturn = audioManager.getMode();
			}
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
		return iReturn;
	}

	/**
	 * @return stored music stream volume, 100 if the audio manager is not initialized
	 */
	public int getStreamMusicVolume()
	{
		int iReturn = 100;
		// Even with an audio manager present, the value comes from the configuration store,
		// defaulting to 100. The audio manager only gates whether the store is read.
		if (null != audioManager)
		{
			// get music stream
			iReturn = MobileApplication.instance.configurationStore.getRemoteInt("AppStreamMusicVolume", 100);
		}
		return iReturn;
	}

	/**
	 * @return stored call stream volume, 100 if the audio manager is not initialized
	 */
	public int getStreamCallVolume()
	{
		int iReturn = 100;
		if (null != audioManager)
		{
			// get call stream
			iReturn = MobileApplication.instance.configurationStore.getRemoteInt("AppStreamCallVolume", 100);
		}
		return iReturn;
	}

	/**
	 * @return default audio manager mode for ringing (AudioManager.MODE_RINGTONE)
	 */
	public int getRingingAudioMode()
	{
		int iReturn = AudioManager.MODE_RINGTONE;
		return iReturn;
	}

	/**
	 * @return 1 if the API level is above 8, 0 otherwise
	 */
	public int isSdkAboveEight()
	{
		int iReturn = 0;
		if (android.os.Build.VERSION.SDK_INT > 8)
		{
			iReturn = 1;
		}
		return iReturn;
	}

	/**
	 * Used as default for the proximity sensor inversion
	 * @param sensorname name of the proximity sensor
	 * @return 1 for GP2AP or APDS9900 sensors, 0 otherwise
	 */
	public int getProximityInversionDefault(String sensorname)
	{
		Trace.enter();
		int ipsvalue = 0;
		try
		{
			// The sensor name must not be null.
			if (sensorname.startsWith("GP2AP"))
			{
				ipsvalue = 1;
			}
			else if (sensorname.startsWith("APDS9900"))
			{
				ipsvalue = 1;
			}
		}
		finally
		{
			Trace.exit();
		}
		return ipsvalue;
	}
}
