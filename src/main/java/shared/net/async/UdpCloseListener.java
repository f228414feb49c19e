/*
 * Callback UdpConnection uses to report, by session id, that it closed.
 */
package shared.net.async;

public interface UdpCloseListener {
    public void onClosed(int sessionId);
}
