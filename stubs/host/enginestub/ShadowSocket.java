// Stand-in for the native engine libGarleLin (not rebuilt): Socket's natives. Start opens a plain
// TCP connection to the host and port on the engine's worker and reports it to the listener as the
// engine would (ISocketConnected, or ISocketError when it cannot connect); Write sends the bytes;
// Cancel closes the connection. A connection the far end closes is reported as disconnected.
package enginestub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

@Implements(Socket.class)
public class ShadowSocket {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, java.net.Socket> open = new ConcurrentHashMap<Integer, java.net.Socket>();

    @Implementation
    protected boolean Start(ISocket listener, int[] socketId, int flags, String host, int port) {
        int id = ids.incrementAndGet();
        socketId[0] = id;
        Engine.record("SocketStart " + host + ":" + port + " #" + id);
        Engine.later(() -> {
            java.net.Socket socket = new java.net.Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException e) {
                listener.ISocketError(id, 1, 0);
                return;
            }
            open.put(id, socket);
            listener.ISocketConnected(id);
            Thread reader = new Thread(() -> read(listener, id, socket), "libGarleLin stand-in socket #" + id);
            reader.setDaemon(true);
            reader.start();
        });
        return true;
    }

    private static void read(ISocket listener, int id, java.net.Socket socket) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            for (int n; (n = in.read(buffer)) >= 0;) {
                if (n > 0) listener.ISocketData(id, buffer, n);
            }
        } catch (IOException e) {
            // closed here or at the far end
        }
        if (open.remove(id) != null) listener.ISocketDisconnected(id, 0);
    }

    @Implementation
    protected void Write(int socketId, byte[] data, int length) {
        java.net.Socket socket = open.get(socketId);
        if (socket == null) return;
        try {
            socket.getOutputStream().write(data, 0, length);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            try {
                socket.close(); // the reader then reports the disconnection
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Implementation
    protected void Cancel(int socketId) {
        Engine.record("SocketCancel #" + socketId);
        close(socketId);
    }

    private static void close(int socketId) {
        java.net.Socket socket = open.remove(socketId);
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void reset() {
        for (Integer id : open.keySet()) close(id);
    }
}
