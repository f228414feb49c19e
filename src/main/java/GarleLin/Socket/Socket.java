package GarleLin.Socket;

/**
 * Singleton bridge to native sockets; connection events come back through the ISocket given to
 * Start.
 */
public class Socket {
	private static Socket instance = null;

	private Socket() {
	}

	/**
	 * Created on the first call and then reused for every later call.
	 */
	public static Socket getInstance() {
		if (instance == null) {
			instance = new Socket();
		}
		return instance;
	}

	/**
	 * iSocketId is an out parameter: slot 0 receives the id of the socket. Returns true when the
	 * connection is being set up.
	 */
	public native boolean Start(ISocket oListener, int[] iSocketId, int iFlags, String sHost, int iPort);

	/**
	 * iLength is passed apart from baData, as in ISocket.ISocketData.
	 */
	public native void Write(int iSocketId, byte[] baData, int iLength);

	/**
	 * Takes the id that Start wrote into slot 0.
	 */
	public native void Cancel(int iSocketId);
}
