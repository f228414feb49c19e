/*
 * Callbacks UdpListenThread invokes with each received datagram's bytes, and on failure.
 */
package shared.net.async;

public interface UdpListener {
    public void onData(byte[] buffer, int numOfBytes);

    public void onClose();
}
