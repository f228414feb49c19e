// Stand-in for the native engine libGarleLin (not rebuilt): Connections' natives, through which the
// app hands the engine the results of the connections, DNS queries, web requests and mails it asked
// for. Each result is logged in Engine.requests(), e.g. "ConnectionResultTcpSslConnectionData 3 pong"
// (data as ISO-8859-1 text); the engine asks for nothing on its own here. The test server
// overrides of the debug page are kept as set.
package enginestub;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Connections.Connections;

@Implements(Connections.class)
public class ShadowConnections {

    private static String text(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected int Init() {
        return 0;
    }

    @Implementation
    protected void DnsQueryResultError(int queryId, String host, String errorText) {
        Engine.record("DnsQueryResultError " + queryId + " " + host + " " + errorText);
    }

    @Implementation
    protected void DnsQueryResultOk(int queryId, String host, String ipAddress) {
        Engine.record("DnsQueryResultOk " + queryId + " " + host + " " + ipAddress);
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionConnected(int id) {
        Engine.record("ConnectionResultTcpSslConnectionConnected " + id);
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionData(int id, byte[] buffer, int length) {
        Engine.record("ConnectionResultTcpSslConnectionData " + id + " " + text(buffer, length));
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionClosed(int id, int closeCode, String info) {
        Engine.record("ConnectionResultTcpSslConnectionClosed " + id + " " + closeCode + " " + info);
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionError(int id, int errorType, int errorCode, String info) {
        Engine.record("ConnectionResultTcpSslConnectionError " + id + " " + errorType + " " + errorCode + " " + info);
    }

    @Implementation
    protected void ConnectionResultUdpConnectionData(int id, byte[] buffer, int length) {
        Engine.record("ConnectionResultUdpConnectionData " + id + " " + text(buffer, length));
    }

    @Implementation
    protected void ConnectionMailResultOk(int mailId) {
        Engine.record("ConnectionMailResultOk " + mailId);
    }

    @Implementation
    protected void ConnectionMailResultError(int mailId, String errorText) {
        Engine.record("ConnectionMailResultError " + mailId + " " + errorText);
    }

    @Implementation
    protected void ConnectionResultWebResponseData(int requestId, int status, byte[] payload, int size, String contentType) {
        Engine.record("ConnectionResultWebResponseData " + requestId + " " + status + " " + text(payload, size));
    }

    @Implementation
    protected void ReconnectRequest() {
        Engine.record("ReconnectRequest");
    }

    @Implementation
    protected void SetFastReconnect() {
        Engine.record("SetFastReconnect");
    }

    // The test connection server, service processor and VoIP gateway (the debug page's overrides):
    // kept as set; until then no override, empty addresses and port 0.
    private static final Object[] testServer = new Object[10];
    private static final Object[] testServiceProcessor = new Object[3];
    private static final Object[] testVoipGateway = new Object[3];

    static synchronized void reset() {
        Object[] server = { false, "", false, 0, false, "", false, false, false, false };
        System.arraycopy(server, 0, testServer, 0, server.length);
        Object[] other = { false, "", false };
        System.arraycopy(other, 0, testServiceProcessor, 0, other.length);
        System.arraycopy(other, 0, testVoipGateway, 0, other.length);
    }

    static {
        reset();
    }

    @Implementation
    protected void setTestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
            String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
        Engine.sameRun();
        Object[] values = { useCustomSettings, address, overruleAddress, port, overrulePort, vtpProxy, overruleVtpProxy, ssl, vtp, overruleSslVtp };
        synchronized (ShadowConnections.class) {
            System.arraycopy(values, 0, testServer, 0, values.length);
        }
    }

    @Implementation
    protected void getTestConnectionServer(boolean[] useCustomSettings, String[] address, boolean[] overruleAddress, int[] port, boolean[] overrulePort,
            String[] vtpProxy, boolean[] overruleVtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overruleSslVtp) {
        Engine.sameRun();
        synchronized (ShadowConnections.class) {
            useCustomSettings[0] = (Boolean) testServer[0];
            address[0] = (String) testServer[1];
            overruleAddress[0] = (Boolean) testServer[2];
            port[0] = (Integer) testServer[3];
            overrulePort[0] = (Boolean) testServer[4];
            vtpProxy[0] = (String) testServer[5];
            overruleVtpProxy[0] = (Boolean) testServer[6];
            ssl[0] = (Boolean) testServer[7];
            vtp[0] = (Boolean) testServer[8];
            overruleSslVtp[0] = (Boolean) testServer[9];
        }
    }

    @Implementation
    protected void setTestServiceProcessor(boolean useCustomSettings, String address, boolean overruleAddress) {
        set(testServiceProcessor, useCustomSettings, address, overruleAddress);
    }

    @Implementation
    protected void getTestServiceProcessor(boolean[] useCustomSettings, String[] address, boolean[] overruleAddress) {
        get(testServiceProcessor, useCustomSettings, address, overruleAddress);
    }

    @Implementation
    protected void setTestVoipGateway(boolean useCustomSettings, String address, boolean overruleAddress) {
        set(testVoipGateway, useCustomSettings, address, overruleAddress);
    }

    @Implementation
    protected void getTestVoipGateway(boolean[] useCustomSettings, String[] address, boolean[] overruleAddress) {
        get(testVoipGateway, useCustomSettings, address, overruleAddress);
    }

    private static void set(Object[] target, boolean useCustomSettings, String address, boolean overruleAddress) {
        Engine.sameRun();
        synchronized (ShadowConnections.class) {
            target[0] = useCustomSettings;
            target[1] = address;
            target[2] = overruleAddress;
        }
    }

    private static void get(Object[] source, boolean[] useCustomSettings, String[] address, boolean[] overruleAddress) {
        Engine.sameRun();
        synchronized (ShadowConnections.class) {
            useCustomSettings[0] = (Boolean) source[0];
            address[0] = (String) source[1];
            overruleAddress[0] = (Boolean) source[2];
        }
    }
}
