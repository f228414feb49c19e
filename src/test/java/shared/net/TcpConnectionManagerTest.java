package shared.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TCP connection that the engine asks for, against a loopback server that the test starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TcpConnectionManagerTest {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    // The code reports an established connection through onDisconnected2 and a closed one through
    // onConnected2, as AppConnectivityControl implements them.
    final TcpListener listener = new TcpListener() {
        public void onConnected2(int ref) { events.add("closed " + ref); }
        public void onError2(int ref, String error) { events.add("error " + ref); }
        public void onData2(int ref, byte[] data, int length) { events.add("data " + ref + " " + new String(data, 0, length)); }
        public void onDisconnected2(int ref) { events.add("connected " + ref); }
    };

    String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectsSendsReceivesAndReportsThePeerClosing() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpConnectionManager manager = TcpConnectionManager.getInstance();
            manager.connect(7, "127.0.0.1", server.getLocalPort(), listener);
            try (Socket peer = server.accept()) {
                assertEquals("connected 7", next());
                manager.send(7, "ping".getBytes());
                byte[] got = new byte[4];
                InputStream in = peer.getInputStream();
                for (int n = 0; n < 4; ) n += in.read(got, n, 4 - n);
                assertArrayEquals("ping".getBytes(), got);
                peer.getOutputStream().write("pong".getBytes());
                assertEquals("data 7 pong", next());
            }
            assertEquals("closed 7", next());
        }
    }

    @Test
    public void aRefusedPortReportsAnError() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        TcpConnectionManager.getInstance().connect(8, "127.0.0.1", port, listener);
        assertEquals("error 8", next());
    }
}
