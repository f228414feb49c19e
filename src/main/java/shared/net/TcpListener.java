/*
 * Connect, data, disconnect and error events of one TCP connection, tagged by client reference.
 */
package shared.net;

public interface TcpListener
{
	void onDisconnected2(int iClientReference);
	void onError2(int iClientReference, String sError);
	void onData2(int iClientReference, byte[] pData, int iBytes);
	void onConnected2(int iClientReference);
}
