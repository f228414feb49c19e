package solredor.MobileVoip.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import enginestub.Engine;
import shared.MobileVoip.EventLog2;
import shared.net.async.Command;
import shared.net.async.MessageQueue;
import solredor.MobileVoip.AppHost;
import solredor.VoipStunt.R;

/**
 * The connections, DNS queries, web requests and mails that the engine asks of the app through
 * CGarleLin, against loopback servers that the test starts; the results reach the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    static CGarleLin engine() {
        return CGarleLin.getInstance();
    }

    /** Waits until the engine got a result starting with the given text, and returns it. */
    static String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String r : Engine.requests()) if (r.startsWith(prefix)) return r;
            Thread.sleep(10);
        }
        throw new AssertionError("no '" + prefix + "' in " + Engine.requests());
    }

    /** The results the engine got for one reference, after the threads had time to answer. */
    static List<String> resultsFor(int ref) throws InterruptedException {
        Thread.sleep(500);
        List<String> all = Engine.requests();
        all.removeIf(r -> !r.matches("\\S+ " + ref + "( .*)?"));
        return all;
    }

    static String read(Socket peer, int n) throws Exception {
        byte[] got = new byte[n];
        InputStream in = peer.getInputStream();
        for (int i = 0; i < n; ) i += in.read(got, i, n - i);
        return new String(got, StandardCharsets.ISO_8859_1);
    }

    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void tcpConnectionCarriesDataBothWaysAndReportsThePeerClosing() throws Exception {
        AppHost.start();
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            assertTrue(engine().ConnectionsStartTcpConnection(901, "127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                await("ConnectionResultTcpSslConnectionConnected 901");
                engine().ConnectionsSendData(901, "ping".getBytes(), 4);
                assertEquals("ping", read(peer, 4));
                peer.getOutputStream().write("pong".getBytes());
                await("ConnectionResultTcpSslConnectionData 901 pong");
            }
            await("ConnectionResultTcpSslConnectionClosed 901 0 ");
        }
    }

    @Test
    public void tcpRefusedPortIsAnErrorAndCancelEndsTheConnectionSilently() throws Exception {
        AppHost.start();
        engine().ConnectionsStartTcpConnection(902, "127.0.0.1", closedPort());
        await("ConnectionResultTcpSslConnectionError 902 0 0 ");
        engine().ConnectionsSendData(902, "lost".getBytes(), 4); // no longer tracked: dropped

        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            engine().ConnectionsStartTcpConnection(903, "127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                await("ConnectionResultTcpSslConnectionConnected 903");
                engine().ConnectionsCancelConnection(903);
                assertEquals(-1, peer.getInputStream().read());
                engine().ConnectionsSendData(903, "late".getBytes(), 4);
            }
        }
        assertEquals(List.of("ConnectionResultTcpSslConnectionConnected 903"), resultsFor(903));
        assertEquals(1, resultsFor(902).size());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the host's TLS: its default trust store stands for the device's
    public void sslConnectionToATrustedServerCarriesDataAndReportsTheClose() throws Exception {
        File store = new File(RuntimeEnvironment.getTempDirectory().create("tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=voip.test", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret1".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        AppHost.start();
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, LOOPBACK)) {
            // A certificate that the device does not trust is refused in the handshake.
            engine().ConnectionsStartSslConnection(911, "127.0.0.1", server.getLocalPort(), "voip.test");
            acceptAndDrop(server);
            await("ConnectionResultTcpSslConnectionClosed 911 0 ");
            assertEquals(1, resultsFor(911).size());

            // Trusted, as the device trusts it once installed: the platform's default trust store.
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            try {
                assertTrue(engine().ConnectionsStartSslConnection(912, "127.0.0.1", server.getLocalPort(), "voip.test"));
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    peer.startHandshake();
                    await("ConnectionResultTcpSslConnectionConnected 912");
                    engine().ConnectionsSendData(912, "hello".getBytes(), 5);
                    assertEquals("hello", read(peer, 5));
                    peer.getOutputStream().write("welcome".getBytes());
                    await("ConnectionResultTcpSslConnectionData 912 welcome");
                }
                await("ConnectionResultTcpSslConnectionClosed 912 0 ");
            } finally {
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
                System.clearProperty("javax.net.ssl.trustStoreType");
            }
        }
    }

    static void acceptAndDrop(SSLServerSocket server) {
        try (Socket s = server.accept()) {
            s.getInputStream().read();
        } catch (Exception expected) {
            // the client refuses the handshake
        }
    }

    @Test
    public void udpSendsToAndReceivesFromThePeer() throws Exception {
        AppHost.start();
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            peer.setSoTimeout(10000);
            assertTrue(engine().ConnectionsStartUdpConnection(921, "127.0.0.1", peer.getLocalPort()));
            engine().ConnectionsSendData(921, "rtp".getBytes(), 3);
            DatagramPacket in = new DatagramPacket(new byte[100], 100);
            peer.receive(in);
            assertEquals("rtp", new String(in.getData(), 0, in.getLength()));
            peer.send(new DatagramPacket("rtcp".getBytes(), 4, in.getSocketAddress()));
            await("ConnectionResultUdpConnectionData 921 rtcp");
        }
    }

    @Test
    public void udpUnknownHostIsAnErrorAndACancelWhileSendingClosesTheSocket() throws Exception {
        AppHost.start();
        engine().ConnectionsStartUdpConnection(922, "no-such-host.invalid", 5004);
        for (long end = System.currentTimeMillis() + 10000; EventLog2.INSTANCE.getRecentEvents(50).stream()
                .noneMatch(e -> e.info.startsWith("IAsyncUdpConnectionError ref:922")); Thread.sleep(10)) {
            assertTrue("the failed lookup is reported", System.currentTimeMillis() < end);
        }
        engine().ConnectionsSendData(922, "lost".getBytes(), 4); // the engine, not told, sends on: dropped

        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            peer.setSoTimeout(10000);
            engine().ConnectionsStartUdpConnection(923, "127.0.0.1", peer.getLocalPort());
            engine().ConnectionsSendData(923, "rtp".getBytes(), 3);
            DatagramPacket in = new DatagramPacket(new byte[100], 100);
            peer.receive(in);
            for (int i = 0; i < 20000; i++) engine().ConnectionsSendData(923, "rtp".getBytes(), 3);
            engine().ConnectionsCancelConnection(923);
            for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
                try (DatagramSocket again = new DatagramSocket(in.getPort())) {
                    break; // the cancel closed the app's socket and freed its port
                } catch (java.net.BindException stillOpen) {
                    assertTrue("the app's socket is closed", System.currentTimeMillis() < end);
                }
            }
        }
    }

    @Test
    public void aPooledCommandIsHandedOutOnce() {
        MessageQueue pool = new MessageQueue();
        pool.add(new Command());
        assertTrue(pool.poll() != null);
        assertNull("a second writer that saw one left gets none", pool.poll());
        assertEquals(0, pool.size());
    }

    @Test
    public void dnsQueryOfLocalhostReportsItsAddress() throws Exception {
        AppHost.start();
        assertTrue(engine().ConnectionsDnsQuery(931, "localhost"));
        assertEquals("DnsQueryResultOk 931 localhost 127.0.0.1", await("DnsQueryResultOk 931"));
    }

    @Test
    public void dnsUnknownNameFailsAndACancelledQueryIsNotAnswered() throws Exception {
        AppHost.start();
        engine().ConnectionsDnsQuery(932, "no-such-host.invalid");
        assertTrue(await("DnsQueryResultError 932 no-such-host.invalid ").contains("UnknownHostException"));

        CLock.getInstance().myLock(); // as the engine holds its lock: the answer cannot come before the cancel
        try {
            engine().ConnectionsDnsQuery(933, "localhost");
            engine().ConnectionsCancelDnsQuery(933);
        } finally {
            CLock.getInstance().myUnlock();
        }
        assertEquals(List.of(), resultsFor(933));
    }

    @Test
    public void webGetAndPostReturnStatusAndBodyToTheEngine() throws Exception {
        AppHost.start();
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " " + body);
            byte[] answer = ("answer to " + x.getRequestURI().getPath()).getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(engine().ConnectionsStartWebRequest(941, base + "/config?v=1"));
            assertEquals("ConnectionResultWebResponseData 941 200 answer to /config", await("ConnectionResultWebResponseData 941"));
            assertTrue(engine().ConnectionsStartWebRequestPost(942, base + "/upload", "k=v".getBytes()));
            assertEquals("ConnectionResultWebResponseData 942 200 answer to /upload", await("ConnectionResultWebResponseData 942"));
            assertEquals("GET 127.0.0.1:" + server.getAddress().getPort() + "/config?v=1 ", seen.poll(1, TimeUnit.SECONDS));
            assertEquals("POST 127.0.0.1:" + server.getAddress().getPort() + "/upload k=v", seen.poll(1, TimeUnit.SECONDS));

            // Rules: an error status comes with its body; a refused server gives the transport error.
            engine().ConnectionsStartWebRequest(943, base + "/missing");
            assertEquals("ConnectionResultWebResponseData 943 404 answer to /missing", await("ConnectionResultWebResponseData 943"));
            engine().ConnectionsStartWebRequest(944, "http://127.0.0.1:" + closedPort() + "/");
            assertEquals("ConnectionResultWebResponseData 944 -1 ", await("ConnectionResultWebResponseData 944"));
            seen.clear();

            // The domain-front post is made only when the settings allow it (AllowDomainFronting = 1).
            String front = "127.0.0.1:" + server.getAddress().getPort();
            assertFalse(engine().ConnectionsStartWebRequestDomainFrontPost(945, false, new String[] {front}, "http://voip.test/front", "a".getBytes()));
            engine().ConfigurationStorageStoreClientSettings(new String[] {"AllowDomainFronting"}, new int[] {1}, new String[] {"1"});
            assertTrue(engine().ConnectionsStartWebRequestDomainFrontPost(946, false, new String[] {front}, "http://voip.test/front", "b".getBytes()));
            assertEquals("ConnectionResultWebResponseData 946 200 answer to /front", await("ConnectionResultWebResponseData 946"));
            assertEquals("POST voip.test/front b", seen.poll(1, TimeUnit.SECONDS));
            assertEquals(List.of(), resultsFor(945));
            assertNull(seen.poll());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mailGoesToTheMailChooserWithAddressTitleAndBody() throws Exception {
        AppHost.start();
        AppHost.installHandler(Intent.ACTION_CHOOSER, null, null); // the device's chooser
        AppHost.installHandler(Intent.ACTION_SEND, null, "plain/text"); // a mail app

        assertTrue(engine().ConnectionsStartMail(951, "support@voip.test", "Diagnostics", "log lines"));
        await("ConnectionMailResultOk 951");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@voip.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Diagnostics", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("log lines", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailWithoutAMailClientTellsTheUser() throws Exception {
        AppHost.start();
        AppHost.installHandler(Intent.ACTION_CHOOSER, null, null); // the device's chooser, which always resolves
        engine().ConnectionsStartMail(952, "support@voip.test", "Diagnostics", "log lines");
        await("ConnectionMailResultOk 952");
        AppHost.idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.FeedbackActivity_NoMailClient), toast.getText().toString());
        // Cancelling a mail stops its thread with Thread.stop(): Android refuses that call, the host's
        // JVM does it, and can kill the thread inside the engine lock; so cancel is not driven here.
    }
}
