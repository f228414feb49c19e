/*
 * Keeps one UdpConnection per client reference, each run on its own maximum-priority thread, and
 * routes cancel and send to it by that reference. Each connection gets this manager as its
 * UdpCloseListener, so onClosed drops the entry for the reference it receives. cancel drops the
 * entry directly.
 */
package shared.net;

import solredor.MobileVoip.logging.Trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shared.net.async.UdpCloseListener;
import shared.net.async.UdpConnection;

public class UdpConnectionManager implements UdpCloseListener
{
	private static UdpConnectionManager instance = null;
	
	/**
	 * Synchronized HashMap, so each single get, put or remove is atomic across connection threads
	 * and callers.
	 */
	Map<Integer, UdpConnection> connections = Collections.synchronizedMap(new HashMap<Integer, UdpConnection>());
	
	private UdpConnectionManager()
	{
		
	}
	
	public static UdpConnectionManager getInstance() 
    {
		if( instance == null)
			instance = new UdpConnectionManager();
		
		return instance;
    }

	public void connect(int iClientReference, String sIpAddress, int iPort, UdpListener cUdpListener)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
			UdpConnection cUdpConnectionThread = new UdpConnection( iClientReference, cUdpListener, this, sIpAddress, iPort);
			Thread threadUdp = new Thread(cUdpConnectionThread);
			// Priority 10 is Thread.MAX_PRIORITY. The entry is stored before start, so cancel and
			// send know the reference from the moment connect returns.
			threadUdp.setPriority(10);
	        this.connections.put(iClientReference, cUdpConnectionThread);
			
	        // start thread.
	        threadUdp.start();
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
			UdpConnection cUdpConnectionThread = this.connections.get(iClientReference);
			
			// An unknown reference is ignored and nothing is removed.
			if (cUdpConnectionThread != null)
			{
				cUdpConnectionThread.cancel();
				this.connections.remove(iClientReference);
			}
		}
		finally
		{
			Trace.exit();
		}
	}

    public void send(int iClientReference, byte[] abData)
    {
        // Like cancel, a reference already removed by onClosed (a failed open) is ignored.
        UdpConnection cUdpConnectionThread = this.connections.get(iClientReference);
        if (cUdpConnectionThread != null)
        {
            cUdpConnectionThread.send(abData);
        }
    }

    @Override
	public void onClosed(int iSystemReference)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
			this.connections.remove(iSystemReference);
		}
		finally
		{
			Trace.exit();
		}
	}

}
