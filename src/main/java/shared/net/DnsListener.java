/*
 * Reports a host lookup's result or error, with the caller's reference.
 */
package shared.net;

public interface DnsListener
{
	void onError(int iClientReference, String sHostName, String sMessage);
	void onResult(int iClientReference, String sHostName, String sResult);
}
