/*
 * Callback through which TcpConnection reports, by session id, that a session ended.
 */
package shared.net.async;

public interface SessionListener {
    public void onClosed(int sessionId);
}
