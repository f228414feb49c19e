package GarleLin.Sms;

/**
 * Singleton bridge to the native SMS module; results of SendSms come back through ISms.
 */
public class Sms {
	private static Sms instance = null;

	private Sms() {
	}

	/**
	 * Created on the first call and then reused for every later call.
	 */
	public static Sms getInstance() {
		if (instance == null) {
			instance = new Sms();
		}
		return instance;
	}

	/**
	 * Lets a caller check before SendSms; SendSms itself reports through its int result and later
	 * through ISms.
	 */
	public native boolean IsSmsAllowed();

	/**
	 * iSystemReference is an out parameter: slot 0 receives the reference later passed to
	 * ISms.ISmsResult. Returns 0 when the message was accepted for sending.
	 */
	public native int SendSms(int[] iSystemReference, String sPhoneNumber, String sText);

	/**
	 * Each array receives in slot 0: the number of messages the text needs, its characters, the
	 * maximum and the characters left.
	 */
	public native void SmsInfo(String sPhoneNumber, int[] iSmsCount, int[] iCharacterCount, int[] iCharacterCountMax, int[] iCharacterCountLeft);
}
