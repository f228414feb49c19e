/*
 * Keeps one TcpConnection per client reference, each run on its own thread, and routes close,
 * cancel and send to it by that reference. Every connection gets this manager as its
 * SessionListener. onClosed removes whatever entry is keyed by the id it receives, and close and
 * cancel remove the entry themselves.
 */
package shared.net;

import solredor.MobileVoip.logging.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shared.net.async.SessionListener;
import shared.net.async.TcpConnection;

public class TcpConnectionManager implements SessionListener
{
	private static TcpConnectionManager instance = null;
	
	/**
	 * ConcurrentHashMap lets onClosed and the caller-side methods use the map from different
	 * threads.
	 */
	Map<Integer, TcpConnection> connections = new ConcurrentHashMap<Integer, TcpConnection>();    
	
	private TcpConnectionManager()
	{
		
	}
	
	public static TcpConnectionManager getInstance() 
    {
		if( instance == null)
			instance = new TcpConnectionManager();
		
		return instance;
    }

	public void connect(int iClientReference, String sIpAddress, int iPort, TcpListener cTcpListener)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
			TcpConnection cTcpConnectionThread = new TcpConnection( iClientReference, cTcpListener, this, sIpAddress, iPort);
			Thread threadTcp = new Thread(cTcpConnectionThread);
			
            // Stored before the thread starts, so close, cancel and send can reach the connection
            // as soon as connect returns.
            this.connections.put(iClientReference, cTcpConnectionThread);
			
            // start thread.
            threadTcp.start();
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
            // An unknown or already closed reference is ignored here.
            TcpConnection cTcpConnection = this.connections.get(iClientReference);
            if (cTcpConnection != null)
                cTcpConnection.close();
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
            TcpConnection cTcpConnection = this.connections.get(iClientReference);
            if (cTcpConnection != null)
                cTcpConnection.cancel();
            this.connections.remove(iClientReference);
        }
        finally
        {
            Trace.exit();
        }
	}
	
    public void send(int iClientReference, byte[] abData)
    {
        // Only for a reference still in the map; the bytes go straight to that connection's send.
        this.connections.get(iClientReference).send(abData);
    }

    @Override
	public void onClosed(int iSocketId)
	{
		Trace.enter();
		try
		{
			Trace.log(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", iSocketId);
			this.connections.remove(iSocketId);
		}
		finally
		{
			Trace.exit();
		}
	}
}
