/*
 * Exposes one lazily created instance whose other methods are all native. They read and set a
 * stored own number, country and operator codes and a wizard-completed flag, and they request or
 * cancel local-access numbers.
 */
package GarleLin.LocalAccess;

public class LocalAccess {
	private static LocalAccess instance = null;

	/**
	 * The first call creates the instance, and later calls return that same object.
	 */
	public static LocalAccess getInstance() {
	    if(instance == null) {
	    	instance = new LocalAccess();
	    }
	    return instance;
	
	}
	private LocalAccess() {}
	
	public native int	    CancelRequest(int requestId);
	public native int 	    GetCallIsoCountryCode(); 
	public native String 	GetOwnNumber();
	public native int 	    GetSIMIsoCountryCode(); 
	public native int	    GetSIMImsiOperatorCode();
	
	public native boolean 	GetWizardCompleted(); 
	public native boolean 	IsLocalAccessAllowed();
	
	/**
	 * requestId is passed as an array, which lets the callee write a value into its elements.
	 */
	public native int  		RequestLocalAccessNumber( 
								int[] requestId, 
								String bnumber, 
								int    countrycode, 
								int    flags);

	public native void 		SetCallImsiCountryCode(int codeCode);
	public native void		SetOwnNumber(String ownNumber);
	public native void 		SetSIMImsiCountryCode(int countryCode);
	public native void		SetSIMImsiOperatorCode(int operatorCode);

	public native void		SetWizardCompleted();	
	
}
