/*
 * Callback taking the session id of a connection that has closed.
 */
package shared.net.async;

public interface ConnectionClosedListener {
  void notifyClosed(int sessionId);
}
