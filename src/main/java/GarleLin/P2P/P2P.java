/*
 * Wraps native peer-session functions behind one lazily created instance that Init prepares on
 * first use. Two Java wrappers adapt calls for the native side. EndSession converts a CallResult
 * to its int id. StartCallSession returns the session reference through a one-element array after
 * reading it from a public field.
 */
package GarleLin.P2P;

public class P2P {
	private static P2P instance = null;

	/**
	 * StartCallSession reads this field straight after its native call. If another start runs
	 * before that read, the value is replaced.
	 */
	public int m_iSystemReference;

	public static P2P getInstance() {
	    if(instance == null) {
	    	instance = new P2P();
	    	instance.Init();
	    }
	    return instance;	
	}
	
	private P2P()
	{
	}

	public native int AcceptSession(int iReference, String szSessionData);
	public int EndSession(int iSessionReference, IP2P.CallResult tCallResult, String endsession)
	{
		return EndSessionWithResult(iSessionReference, tCallResult.getId(), endsession);
	}
	private native int EndSessionWithResult(
			int iSessionReference, 
			int tCallResult, 
			String endsession);
	
	public native int Init();
	public native int RejectSession(int iReference, String szRejectReason);

	/**
	 * iReference must be non-null and have at least one element, otherwise the write to index 0
	 * throws. The native status is returned unchanged.
	 */
	public int StartCallSession(int[] iReference, String szProxyData, String szCallee)
	{
		int iStatus = 0;
		
		iStatus = StartCallSession(szProxyData, szCallee);
		
		// the native call stores the new session reference in m_iSystemReference
		iReference[0] = m_iSystemReference;
				
		return iStatus;
	}
	/**
	 * Overload that takes session data only, with no CallResult.
	 */
	public native int EndSession(int iSessionReference, String sessionData);
	private native int StartCallSession(String szProxyData, String szCallee);

}
