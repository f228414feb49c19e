/*
 * Callbacks TcpConnection implements for received bytes and for the connection closing.
 */
package shared.net.async;

public interface TcpListener {
    public void onData(byte[] buffer, int numOfBytes);

    public void onClose();
}
