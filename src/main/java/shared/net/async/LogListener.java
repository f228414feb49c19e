package shared.net.async;

/**
 * Receiver for read errors and data from a connection's reader, plus notice that it has closed.
 */
public interface LogListener {
    public void onError(String message);

    public void onData(byte[] data, int length);

    public void onClose();
}
