package shared.net.async;

/**
 * Receiver for messages and data from a log connection, plus notice that it has closed.
 */
public interface LogListener {
    public void onMessage(String message);

    public void onData(byte[] data, int length);

    public void onClose();
}
