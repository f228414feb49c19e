/*
 * Resolves one host name to an address string on whatever thread runs it, then reports the result
 * or the failure to a DnsListener, tagged with the session id. The blocking lookup happens before
 * CLock is taken, and callbacks are delivered while it is held. Calling cancel() clears the
 * listener, so a lookup still in progress ends without any callback.
 */
package shared.net.async;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {

    private int sessionId;
    private shared.net.DnsListener events;
    private String host;

    public HostResolver(int sessionId, shared.net.DnsListener events, String host) {
        this.sessionId = sessionId;
        this.events = events;
        this.host = host;
    }

    public void cancel() {
        Trace.enter();

        try {
            events = null;
        } finally {
            Trace.exit();
        }
    }

    @Override
    public void run() {

        try {
            InetAddress addr;

            addr = InetAddress.getByName(host);

            CLock.getInstance().myLock();
            Trace.enter();

            try {
                // Null after cancel(); the result is then dropped.
                if (events != null) {
                    if (addr != null) {
                        events.onResult(sessionId, host, addr.getHostAddress());
                    } else {
                        events.onError(sessionId, host, "Could not resolve address");
                    }
                }
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }

        } catch (UnknownHostException e) {
            CLock.getInstance().myLock();
            Trace.enter();

            try {
                if (events != null) {
                    events.onError(sessionId, host, e.toString());
                }
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
