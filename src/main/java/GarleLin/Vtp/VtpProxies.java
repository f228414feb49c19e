package GarleLin.Vtp;

/**
 * Singleton bridge to the native VTP module, which takes proxies, well-known hosts and client
 * settings pushed by the server.
 */
public class VtpProxies {
	private static VtpProxies instance = null;

	private VtpProxies() {
	}

	/**
	 * Created on the first call and then reused for every later call.
	 */
	public static VtpProxies getInstance() {
		if (instance == null) {
			instance = new VtpProxies();
		}
		return instance;
	}

	/**
	 * Takes the proxies as an array; IVtpProxies.SaveProxies receives them in the same form.
	 */
	public native void AddProxies(Proxy[] aProxies);
	public native void AddWellKnownHosts(Dns[] aHosts);
	public native void SetClientSettings(Setting[] aSettings);
}
