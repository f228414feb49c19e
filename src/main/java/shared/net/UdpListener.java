/*
 * Events of one UDP connection, each tagged with its client reference.
 */
package shared.net;

public interface UdpListener
{
	void onError(int iClientReference, String sError);
	void onData(int iClientReference, byte[] pData, int iBytes);
	void onDisconnected(int iClientReference);
	void onConnected(int iClientReference);
}
