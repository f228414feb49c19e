package shared.net.async;

import GarleLin.CLock;

import android.util.Log;

import solredor.MobileVoip.logging.Trace;

import shared.net.SslListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One SSL connection. All socket work is done on this thread by taking commands from a queue;
 * reads run on a separate SslListenThread.
 */
public class SslConnectionThread implements Runnable, LogListener
{
	/**
	 * Boxed Boolean, cleared on the connection thread by the cancel and close commands or an error.
	 */
	private Boolean running;
	  
	private SSLSocket socket;

	private SslListenThread listenThread;
	private Thread thread;
	
	private int connectionId;
	private SslListener listener;
	private ConnectionClosedListener service;
	
	private CommandQueue queue;

    private String host;
    private int port;
    
    private Boolean connected;
    
    /**
     * Holds used write commands so their buffers can be reused by later writes.
     */
    private MessageQueue pool; 
    
	public SslConnectionThread(int connectionId, SslListener listener, ConnectionClosedListener con, String host, int port, String sslServiceName)
	{
		this.connectionId = connectionId;
		this.listener = listener;
		this.service = con;			
		this.queue = new CommandQueue();
		this.host = host;
		this.port = port;
		
		this.connected = false;
		this.pool =  new MessageQueue();
	}
	
	
	@Override
	public void run()
	{
		this.running = true;
		try
		{
			Command cmd = new Command();
			cmd.type = Command.CommandType.eOpen;
			// The open runs through the same queue so it is ordered before any queued writes.
			this.queue.put(cmd);
			Log.i("CAsyncSslThread", "[CAsyncSslThread] START to Talk");
			processCommands();
		}
		catch (Exception e)
		{
			try
			{
				if (this.listenThread != null)
				{
					this.listenThread.stop();
				}
			}
			catch (Throwable t)
			{}

			try
			{
				if (this.socket != null)
				{
					this.socket.close();
				}
			}
			catch (Throwable t)
			{}

			CLock.getInstance().myLock();

			// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
			Trace.enter();
			try
			{
				Trace.log(this, "[CAsyncSslThread::Run()] m_bConnected: %b, Caught: %s", this.connected, e.toString());
				this.running = false;

				// A failure after connecting is reported as a disconnect; a failure before it as
				// an error.
				if (this.connected)
				{
					if (this.listener != null)
					{
						this.listener.onDisconnected3(this.connectionId);
					}

					this.connected = false;			
				}
				else if (this.listener != null)
				{
					this.listener.onError3(this.connectionId, e.getMessage());
				}

				if (this.service != null)
				{
					// Lets the manager drop its entry.
					this.service.notifyClosed(this.connectionId);
				}
			}
			finally
			{
				Trace.exit();
				CLock.getInstance().myUnlock();
			}
			// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
		}
	}
	
	/**
	 * Called from other threads; the data is copied into a command so the caller may reuse its
	 * array right away.
	 */
	public void write(byte[] data)
	{
		Command cmd = null;
		
		// size() and poll() are separate calls; an empty result is covered by the null check
		// below.
		if (this.pool.size() > 0)
		{
			cmd = this.pool.poll();
		}
		
		if (cmd == null)
		{
			cmd = new Command();
		}
		
		cmd.type = Command.CommandType.eWrite;
		cmd.setData(data);
		
		try
		{
			this.queue.put(cmd);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Listener and service are cleared first so no callbacks follow the cancel. Pending writes are
	 * dropped, then eCancel is queued to close the socket on this thread.
	 */
	public void cancel()
	{
		Trace.enter();
		try
		{
			this.listener = null;
			this.service = null;
			// Clear the command queue.
			this.queue.clear();
			Command cmd = new Command();
			cmd.type = Command.CommandType.eCancel;
			try
			{
				this.queue.put(cmd);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			Trace.exit();
		}
	}
	
	/**
	 * Queued behind pending writes, so those are sent before the socket closes.
	 */
	public void close()
	{
		Trace.enter();
		try
		{
			Command cmd = new Command();
			cmd.type = Command.CommandType.eClose;
			try
			{
				this.queue.put(cmd);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			Trace.exit();
		}
	}
	
	private void processCommands() throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		DataOutputStream output = null;
		
        while(this.running)
        {
        	// Wait for the next command.
	        Command cmd = null;
	        
	        try
	        {
	            cmd = this.queue.take();
	        }
	        catch (InterruptedException e1)
	        {
	             e1.printStackTrace();
	             // An interrupt ends the thread without closing the socket or notifying anyone.
	             return;
	        }
	
	        switch( cmd.type)
            {
            	case eOpen:
                {
                	// Default trust managers validate the server certificate chain.
                	SSLContext sc = SSLContext.getInstance("TLS");
                	// Null key and trust managers pick the platform defaults.
                	sc.init(null, null, new SecureRandom());
                	
                	SSLSocketFactory factory = sc.getSocketFactory();
                	this.socket = (SSLSocket)factory.createSocket(this.host, this.port);
                	                        
                	// Disable Nagle's algorithm on this socket and flush output as soon as data is written 
                	this.socket.setTcpNoDelay(true);
                	
                	// The handshake runs before the reader starts, so certificate errors surface
                	// as exceptions in run() and are reported through onError3.
                	this.socket.startHandshake();
                	if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, this.socket.getSession()))
                	{
                		throw new SSLPeerUnverifiedException("Host name mismatch: " + this.host);
                	}
                	
                    output = new DataOutputStream(this.socket.getOutputStream());

                    this.listenThread = new SslListenThread( this, this.socket);
                    this.thread = new Thread( this.listenThread);
                    this.thread.setPriority(10);
                    this.thread.start();
                    
                    CLock.getInstance().myLock();

            		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
            		Trace.enter();
            		try
            		{
                		if (this.listener != null)
                		{
                			this.listener.onConnected3(this.connectionId);
                		}
                		this.connected = true;
            		}
                    finally
                    {
                        Trace.exit();
                        CLock.getInstance().myUnlock();
                    }
            		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
                }
                break;
            	case eWrite:
                {
                	if (output != null)
                	{
                		output.write(cmd.data, 0, cmd.length);
                		// Data is written synchronously; the command goes back to the pool only
                		// after it has been sent.
                		this.pool.add(cmd);
                	}
                }
                break;
            	
	            case eCancel:
                {
	            	this.running = false;
	            	if (this.connected)
                    {
	            		// Stopping the reader first keeps it from reporting the socket shutdown as
	            		// an error.
	            		this.listenThread.stop();
	            		
	            		try
	            		{
	            			// Each shutdown step is tried independently so one failure does not
	            			// stop the close.
	            			this.socket.shutdownInput();
	            		}
	            		catch (Throwable t)
	            		{}
	            		
	            		try
	            		{
	            			this.socket.shutdownOutput();
	            		}
	            		catch (Throwable t)
	            		{}

	            		try
	            		{
	            			this.socket.close();
	            		}
	            		catch (Throwable t)
	            		{}

                        CLock.getInstance().myLock();

	            		try
	            		{
		                	this.connected = false;
	            		}
	            		finally
	            		{
	            			CLock.getInstance().myUnlock();
	            		}
                	}
                }
                break;
	            
	            case eClose:
                {
	            	this.running = false;
	            	if (this.connected)
                    {
	            		this.listenThread.stop();
	                	// Unlike eCancel, an exception here escapes to run() and is reported
	                	// there.
	                	this.socket.close();
                        CLock.getInstance().myLock();

                		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
                		Trace.enter();
                		try
                		{
	                		if (this.listener != null)
	                		{
	                			this.listener.onDisconnected3(this.connectionId);
	                		}
	
	                		if (this.service != null)
	                		{
	                			this.service.notifyClosed(this.connectionId);
	                		}
	
	                		this.connected = false;
                		}
                        finally
                        {
                            Trace.exit();
                            CLock.getInstance().myUnlock();
                        }
                		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
                	}
                }
                break;
	        }
          }
	}
	
	/**
	 * Called on the reader thread; the buffer is the reader's own and is overwritten on the next
	 * read.
	 */
	@Override
	public void onData(byte[] data, int length)
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		if (this.listener != null)
		{
			this.listener.onData3(this.connectionId, data, length);
		}
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -

		CLock.getInstance().myUnlock();
	}
	
	@Override
	public void onClose()
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
			if (this.listener != null)
			{
				this.listener.onDisconnected3(this.connectionId);
			}

			if (this.service != null)
			{
				this.service.notifyClosed(this.connectionId);
			}

			// cancel() is called while holding CLock, so it must not wait on this lock itself.
			this.cancel();
		}
        finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
	}
	
	@Override
	public void onError(String message)
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
			if (this.listener != null)
			{
				this.listener.onError3(this.connectionId, message);
			}

			// After an error the connection is cancelled, so later writes are discarded.
			this.cancel();
		}
        finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
	}
}
