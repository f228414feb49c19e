/*
 * Streams trace lines over a socket from the shared Socket service, registering itself as the
 * callback for its events. connect() starts the socket; the connected callback sends every
 * buffered line and switches write() to sending directly. A disconnect or error clears the flags
 * and schedules one reconnect attempt after five seconds. While disconnected, write() buffers up
 * to 10000 lines under the shared CLock, dropping the oldest lines first.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;
import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

class SocketTraceObserver implements ISocket, TraceObserver {
    private java.util.Timer reconnectTimer;
    private String host;
    private int port;
    private boolean connected = false;
    private boolean started = false;
    private int socketId = 0;
    /**
     * Lines received while not connected, oldest first; ISocketConnected sends them all and then
     * empties the list.
     */
    private final LinkedList<String> pendingLines = new LinkedList<String>();
    /**
     * Appended after any line that does not already end in '\n'.
     */
    private final byte[] newline;


    public SocketTraceObserver(String host, int port) {
        this.host = host;
        this.port = port;
        newline = new byte[] {
                '\n'
        };
    }

    /**
     * Connects only if the Tracer is already enabled; otherwise the connection is made later
     * through flush, which Tracer.enable calls on every observer.
     */
    public void start() {
        if (Tracer.getInstance().isEnabled()) {
            connect();
        }
    }

    /**
     * The socket is cancelled only if a Start call succeeded. Both flags are cleared in either
     * case, so later writes are buffered.
     */
    public void stop() {
        if (this.started) {
            Socket.getInstance().Cancel(socketId);
        }
        this.started = false;
        this.connected = false;
    }

    /**
     * A flush here opens the connection rather than writing buffered data; the buffer is sent once
     * the connected callback arrives.
     */
    @Override
    public void flush() {
        connect();
    }
    
    /**
     * Start returns the new instance number through the one-element array; socketId changes only
     * when Start reports success, so on failure the previous id stays.
     */
    private void connect() {
        int instanceNo[] = new int[1];
        boolean success = Socket.getInstance().Start(this, instanceNo, 0, host, port);

        if (success) {
            started = true;
            socketId = instanceNo[0];
        }

    }
    
    /**
     * Cancelling any earlier timer first leaves at most one reconnect from this method waiting.
     * The task takes CLock around connect, the same lock write() holds.
     */
    private void scheduleReconnect() {
        Trace.enter();
        try {
        	
        	if(reconnectTimer != null) {
        		reconnectTimer.cancel();
        		reconnectTimer = null;
        	}
        	
            reconnectTimer = new java.util.Timer();
            reconnectTimer.schedule(new java.util.TimerTask() {

                @Override
                public void run() {
                    CLock.getInstance().myLock();
        			Trace.enter();
        			try {
        				connect();
        			} finally {
        				Trace.exit();
        				CLock.getInstance().myUnlock();
                	}
                }
                
            }, 5000);
        } finally {
            Trace.exit();
        }
    }

    private void sendLine(String msg) {
        try {
            byte[] data = msg.getBytes("UTF-8");
            Socket.getInstance().Write(socketId, data, data.length);

            // Example: "abc" is sent followed by the newline array, while "abc\n" is sent as it
            // is.
            if (data[data.length - 1] != '\n') {
                Socket.getInstance().Write(socketId, newline, newline.length);
            }

        } catch (UnsupportedEncodingException e) {
        }
    }
    
    /**
     * Example: with 10000 lines buffered, adding one more makes 10001, so the oldest is removed
     * and the count is back to 10000.
     */
    @Override
    public void write(String msg) {
        CLock.getInstance().myLock();
        if (connected) {
            sendLine(msg);
        } else {
            pendingLines.addLast(msg);
            if (pendingLines.size() > 10000) {
                pendingLines.removeFirst();
            }
        }
        CLock.getInstance().myUnlock();
        
    }

    /**
     * Buffered lines are sent in the order they were written.
     */
    @Override
    public void ISocketConnected(int socket) {
        this.connected = true;
        for (int i = 0; i < pendingLines.size(); i++) {
            sendLine(pendingLines.get(i));
        }
        pendingLines.clear();

    }

    @Override
    public void ISocketData(int socket, byte[] data, int dataLen) {
    	Trace.enter();Trace.exit();
    }

    /**
     * Disconnect and error are handled the same way: both flags are cleared, so writes go to the
     * buffer until the reconnect succeeds.
     */
    @Override
    public void ISocketDisconnected(int socket, int state) {
    	Trace.enter();
    	try {

            this.connected = false;
            this.started = false;

            scheduleReconnect();
    	} finally {
    		Trace.exit();
    	}
    }

    @Override
    public void ISocketError(int socket, int errorCode, int remoteCode){
    	Trace.enter();
    	try {
            this.connected = false;
            this.started = false;
            scheduleReconnect();
    	} finally {
    		Trace.exit();
    	}
    }

    
}
