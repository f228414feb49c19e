package GarleLin.Overview;

/**
 * Writes values into the native state register, by group and key; StateView reads them back.
 */
public class StateRegister {
	public static StateRegister instance = new StateRegister();

	private StateRegister() {
	}

	/**
	 * Three overloads for string, int and float values; StateView reads every value back as a
	 * String.
	 */
	public native void Set(String sGroup, String sKey, String sValue);
	public native void Set(String sGroup, String sKey, int iValue);
	public native void Set(String sGroup, String sKey, float fValue);
}
