/*
 * Declares the networking services the host platform provides: DNS lookups, TCP, SSL and UDP
 * connections, plain and domain-fronted web requests and mail, each started under an int id and
 * cancelled by that id, plus queries about the current network, SIM, Wi-Fi and signal. The start
 * methods return only a boolean; no query, connection or request result is returned through this
 * interface.
 */
package GarleLin.Connections;

import java.util.List;

public interface IConnections
{
	public boolean IConnectionsDnsQuery( int iQueryId, String sHost );

	public String IConnectionsDnsSystemGetDnsServerIpAddresses();
	public boolean IConnectionsStartTcpConnection( int iConnectionId, String sRemoteIpAddress, int iRemotePort );
	public boolean IConnectionsStartSslConnection( int iConnectionId, String sRemoteIpAddress, int iRemotePort, String sServiceName );

	public void IConnectionsCancelConnection( int iConnectionId );

	/**
	 * iBufferLength is passed apart from the array, so it, not baBuffer.length, gives the byte
	 * count to send.
	 */
	public void IConnectionsSendData( int iConnectionId, byte[] baBuffer, int iBufferLength );

	public int IConnectionsGetCurrentInternetConnectionType();

	public boolean IConnectionsStartUdpConnection( int iConnectionId, String sRemoteIpAddress, int iRemotePort );

	public boolean IConnectionsStartWebRequest( int iConnectionId, String sUrl );
	 
	public boolean IConnectionsStartWebRequestPost( int iConnectionId, String sUrl, byte[] baBufferToSend );
	
	/**
	 * Unlike the other start methods this one takes a domain-fronting flag and a list of eligible
	 * fronts before the upload URL and body.
	 */
	public boolean IConnectionsStartWebRequestDomainFrontPost( int iRequestId, boolean allowDomainFronting, List<String> elegibleDomainFronts, String sUploadUrl, byte[] baBufferToSend);
	
	public boolean IConnectionsStartMail( int iMailId, String sRecipient, String sSubject, String sInfo );

	public int IConnectionsGetSignalStrength();

	public String IConnectionsGetCurrentNativeCellularNetworkType();

	public String IConnectionsGetCurrentNetworkCountryIso();

	public String IConnectionsGetCurrentNetworkCountryOperator();

	public String IConnectionsGetCurrentSimCountryIso();

	public String IConnectionsGetCurrentSimCountryOperator();

	public boolean IConnectionsIsRoaming();
	
	public String IConnectionsGetCurrentWifiSsid();
	
	public String IConnectionsGetCurrentWifiBssid();
	
	public boolean IConnectionsIsDataConnectionAvailable();
	
	public void IConnectionsCancelWebRequest( int iRequestId );
	
	public void IConnectionsCancelMail( int iMailId );
	
	public void IConnectionsCancelDnsQuery( int iQueryId );
}
