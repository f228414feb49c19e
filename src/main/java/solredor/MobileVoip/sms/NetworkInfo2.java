/*
 * Declares a network monitor combining connection, SSL, TCP, UDP and DNS listener roles with call
 * start/end notices, UDP disruption flagging, connection type queries and fast reconnect.
 */
package solredor.MobileVoip.sms;

import GarleLin.Connections.IConnections;
import shared.MobileVoip.ConnectionType;
import shared.net.DnsListener;
import shared.net.SslListener;
import shared.net.TcpListener;
import shared.net.UdpListener;

public interface NetworkInfo2 extends IConnections, SslListener, TcpListener, UdpListener, DnsListener {
    void onCallStarted();

    void onCallEnded();

    void setUdpDisrupted(boolean flag);

    ConnectionType getInternetConnectionType();

    String getNativeCellularNetworkType();

    void fastReconnect();
}
