package GarleLin.Socket;

/**
 * Callbacks of a socket started through Socket.Start, by socket id.
 */
public interface ISocket {
	public void ISocketConnected(int iSocket);
	/**
	 * The byte count comes as iLength, separate from the array, just as Socket.Write takes one.
	 */
	public void ISocketData(int iSocket, byte[] baData, int iLength);
	public void ISocketDisconnected(int iSocket, int iState);
	public void ISocketError(int iSocket, int iErrorCode, int iRemoteCode);
}
