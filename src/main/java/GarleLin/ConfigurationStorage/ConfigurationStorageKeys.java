/*
 * Collects the string keys under which settings are named, one public constant per setting; the
 * class holds no state and no methods. Each constant's value is the key text itself, so editing a
 * value changes the key, while renaming a constant changes only the Java name.
 */
package GarleLin.ConfigurationStorage;

public class ConfigurationStorageKeys
{
	/**
	 * Its value is upper case with underscores, unlike the mixed-case values of the other keys, so
	 * the key text cannot be inferred from the style of the constant name.
	 */
	public static final String	KEY_LAST_AUDIO_METHOD					= "LAST_AUDIO_METHOD";

	public static final String	KEY_DEFAULT_MICROPHONE_GAIN_PERCENTAGE	= "DefaultMicrophoneGainPercentage";

	public static final String	KEY_MICROPHONE_GAIN_PERCENTAGE			= "MicrophoneGainPercentage";


	/**
	 * Three separate keys, one each for call, ringing and speaker-phone use.
	 */
	public static final String	KEY_AUDIO_MANAGER_FOR_CALL				= "AudioManagerForCall";
	public static final String	KEY_AUDIO_MANAGER_FOR_RINGING			= "AudioManagerForRinging";
	public static final String	KEY_AUDIO_MANAGER_FOR_SPEAKER_PHONE		= "AudioManagerForSpeakerPhone";

	/**
	 * Two proximity-sensor keys sit side by side: one to turn the sensor on, one to invert its
	 * values.
	 */
	public static final String	KEY_INVERT_PROXIMITY_SENSOR_VALUES		= "InvertProximitySensorValues";
	public static final String	KEY_ENABLE_PROXIMITY_SENSOR				= "EnableProximitySensor";

	public static final String	KEY_OVERRULE_VOLUME_CONTROL				= "OverruleVolumeControl";
	public static final String	KEY_DOMAINFRONTING_ALLOW				= "AllowDomainFronting";
	public static final String	KEY_DOMAINFRONTING_LOGGING				= "DomainFrontingLogging";
	public static final String	KEY_FINGERPRINT_CONTACTS_PER			= "ContactsPerFingerprint";
	public static final String	KEY_FINGERPRINT_NUMBER_OF				= "NumberOfFingerprints";
	public static final String	KEY_FINGERPRINT_ALLOW_OVERLAP			= "AllowOverlapWithOtherFingerprints";
	public static final String	KEY_SPEAKER_VOLUME_PERCENTAGE			= "SpeakerVolumePercentage";
	public static final String	KEY_PREFERRED_AUDIO_METHOD				= "PreferredAudioMethod";
	public static final String	KEY_ENABLE_MIC_RECORDING				= "EnableMicRecording";
	/**
	 * The key text starts with a digit, unlike every other value here.
	 */
	public static final String	KEY_16KHZ_MICROPHONE					= "16kHzMicrophone";
	public static final String	KEY_ENABLE_SRTP							= "EnableSRTP";
	public static final String	KEY_MAX_AUDIO_METHOD_SWITHCES			= "MAxAudioMethodSwitches";
	public static final String	KEY_ECHO_CANCELLER_MODE					= "EchoCancellerMode";
	public static final String	KEY_USE_SPECIAL_SAMSUNG_AUDIO_MANGER_FIX = "UseSpecialSamsungAudioMangerFix";
	public static final String	KEY_BOOST_SPEAKER_VOLUME                = "BoostSpeakerVolume";
    public static final String  KEY_BOOST_MICROPHONE_VOLUME             = "BoostMicrophoneVolume";
    public static final String  KEY_APP_STREAM_MUSIC_VOLUME             = "AppStreamMusicVolume";
    public static final String  KEY_APP_STREAM_CALL_VOLUME              = "AppStreamCallVolume";
    public static final String  KEY_REQUEST_AUDIO_FOCUS                 = "RequestAudioFocus";
}
