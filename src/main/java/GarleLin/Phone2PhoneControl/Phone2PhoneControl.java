package GarleLin.Phone2PhoneControl;

/**
 * Singleton bridge to the native phone-to-phone (call back) module; the states of a call come back
 * through IPhone2PhoneControl.
 */
public class Phone2PhoneControl {
	private static Phone2PhoneControl instance = null;

	private Phone2PhoneControl() {
	}

	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static Phone2PhoneControl getInstance() {
		if (instance == null) {
			instance = new Phone2PhoneControl();
		}
		return instance;
	}

	/**
	 * Lets a caller check before StartCall whether phone-to-phone calls may be started.
	 */
	public native boolean IsPhone2PhoneAllowed();

	/**
	 * iSystemReference is an out parameter: slot 0 receives the reference of the call. The A
	 * number is called first, then connected to the B number. Returns 0 on success.
	 */
	public native int StartCall(int[] iSystemReference, String sANumber, String sBNumber);

	/**
	 * Takes the reference that StartCall wrote into slot 0.
	 */
	public native int EndCall(int iSystemReference);

	/**
	 * The last known state of both legs of the call.
	 */
	public native IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference);
}
