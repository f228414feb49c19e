package shared.net;

/**
 * Lookup outcome for one host name, keyed by client reference.
 */
public interface DnsListener
{
	void onResult(int iClientReference, String sHostName, String sResult);
	void onError(int iClientReference, String sHostName, String sMessage);
}
