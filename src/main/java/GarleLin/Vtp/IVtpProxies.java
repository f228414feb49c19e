package GarleLin.Vtp;

import java.util.List;

/**
 * Storage the platform provides to the native VTP module for its proxies, well-known server
 * addresses and client settings.
 */
public interface IVtpProxies {
	/**
	 * Adds the stored proxies to aProxyList; returns false when they could not be loaded.
	 */
	public boolean LoadProxies(List<Proxy> aProxyList);
	/**
	 * Takes an array, while LoadProxies instead fills a List that the caller passes in.
	 */
	public void SaveProxies(Proxy[] aProxies);
	/**
	 * Each call carries the destinations for one server type.
	 */
	public void SetWellKnownServerAddressList(String sServerType, Destination[] aDestinations);
	public void SetClientSetting(Setting oSetting);
}
