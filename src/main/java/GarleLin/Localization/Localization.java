/*
 * Holds one lazily created instance whose native Init runs once, on creation, before getInstance
 * first returns it. TwoCharCodeToIso maps a string code to an int.
 */
package GarleLin.Localization;

public class Localization {
	private static Localization instance = null;

	public static Localization getInstance() {
	    if(instance == null) {
	    	instance = new Localization();
	    	instance.Init();
	    }
	    return instance;
	
	}
	private Localization() {}
	
	public native int Init();
	public native int TwoCharCodeToIso(String twoCharCode);
}
