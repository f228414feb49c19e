/*
 * Events an SslConnectionThread reports for one connection, each tagged with its client reference.
 */
package shared.net;

public interface SslListener
{
	void onError3(int iClientReference, String sError);
	void onData3(int iClientReference, byte[] pData, int iBytes);
	void onDisconnected3(int iClientReference);
	void onConnected3(int iClientReference);
}
