/*
 * Runs SSL connections, each on its own maximum-priority SslConnectionThread registered under the
 * client's reference, and routes send, close and cancel to it by that reference. Each thread gets
 * this manager as its ConnectionClosedListener, so a thread that closes, fails or sees the peer
 * hang up calls notifyClosed and its entry is dropped. close and cancel also drop the entry at
 * once.
 */
package shared.net;

import solredor.MobileVoip.logging.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shared.net.async.ConnectionClosedListener;
import shared.net.async.SslConnectionThread;

public class SslConnectionManager implements ConnectionClosedListener
{
	private static SslConnectionManager instance = null;
	
	/**
	 * ConcurrentHashMap, since connection threads remove entries through notifyClosed while
	 * callers read the map from other threads.
	 */
	Map<Integer, SslConnectionThread> connections = new ConcurrentHashMap<Integer, SslConnectionThread>();   
	
	private SslConnectionManager()
	{
		
	}
	
	public static SslConnectionManager getInstance() 
    {
		if( instance == null)
			instance = new SslConnectionManager();
		
		return instance;
    }
	
	
	public void connect(int iClientReference, String sIpAddress, int iPort, String sSslServiceName, SslListener cSslListener)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s", iClientReference, sIpAddress, iPort, sSslServiceName);
			SslConnectionThread cSslConnectionThread = new SslConnectionThread( iClientReference, cSslListener, this, sIpAddress, iPort, sSslServiceName);
			Thread threadSsl = new Thread(cSslConnectionThread);
			
            threadSsl.setPriority(10);
            // Registered before start, so a thread that fails at once still finds its entry when
            // it calls notifyClosed.
            this.connections.put(iClientReference, cSslConnectionThread);
			
            // start thread.
            threadSsl.start();
        }
        finally
        {
            Trace.exit();
        }
	}

	public void close(int iClientReference)
	{
		Trace.enter();
		try
		{
            Trace.log(this, "Close - iClientReference=%d", iClientReference);
            // Does nothing if the reference is unknown or was already removed by
            // notifyClosed.
            SslConnectionThread cSslConnectionThread = this.connections.get(iClientReference);
            if (cSslConnectionThread != null)
                cSslConnectionThread.close();
            // Removed at once; the thread's later notifyClosed for this reference then has nothing
            // left to remove.
            this.connections.remove(iClientReference);
        }
        finally
        {
            Trace.exit();
        }
	}

	public void cancel(int iClientReference)
	{
		Trace.enter();
		try
		{
            Trace.log(this, "Cancel - iClientReference=%d", iClientReference);
            SslConnectionThread cSslConnectionThread = this.connections.get(iClientReference);
            if (cSslConnectionThread != null)
                cSslConnectionThread.cancel();
            // This is the only removal for a cancelled connection, because
            // SslConnectionThread.cancel clears its service, so it does not call notifyClosed
            // afterwards.
            this.connections.remove(iClientReference);
        }
        finally
        {
            Trace.exit();
        }
	}

    public void send(int iClientReference, byte[] abData)
	{
        // The reference must still be registered; write copies the bytes into a pooled Command,
        // which the connection thread writes in queue order.
        this.connections.get(iClientReference).write(abData);
	}

	@Override
	public void notifyClosed(int iSystemReference)
	{
		Trace.enter();
		try
		{
            Trace.log(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", iSystemReference);
            this.connections.remove(iSystemReference);
		}
		finally
		{
			Trace.exit();
		}		
	}
	
	
}
