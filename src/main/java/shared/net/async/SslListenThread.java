package shared.net.async;

import GarleLin.CLock;

import android.util.Log;

import solredor.MobileVoip.logging.Trace;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * Reads an SSLSocket on its own thread and forwards each chunk to the listener under the global
 * CLock.
 */
public class SslListenThread implements Runnable
{
	LogListener listener;
	SSLSocket   socket;	

	/**
	 * Reused for every read, so onData receivers must copy the bytes before returning.
	 */
	byte[] buffer;            // a receive buffer 
	
	/**
	 * Not volatile; stop() sets it under CLock, which the read loop also takes on each pass.
	 */
	boolean     running;      // true when thread should be running
	
	DataInputStream input;
	
	SslListenThread(LogListener listener, SSLSocket socket)
	{
		this.listener = listener;
		this.socket   = socket;
		
		buffer = new byte[4096];
		
	}
	
	@Override
	public void run()
	{
		this.running = true;

		try
		{
			listen();
		}
		catch (IOException IE)
		{
			// Error reporting happens under CLock so it does not interleave with stop() clearing
			// the listener.
			CLock.getInstance().myLock();

			// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
			Trace.enter();
			try
			{
				Trace.log(this, "[CAsyncSslListenThread::Run()] Exception Caught: %s", Log.getStackTraceString(IE));
				EventLog2.INSTANCE.log(EventType.Connectivity, "[CAsyncSslListenThread::run()] Exception Caught: " + Log.getStackTraceString(IE));

				this.running = false;

				if (this.listener != null)
				{
					// The owner treats this as an error and cancels the connection.
					this.listener.onError(IE.getMessage());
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
	 * Clearing the listener under the lock guarantees no callback is made after stop returns; the
	 * blocking read itself only ends when the socket is closed.
	 */
	public void stop()
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
			Trace.log(this, "Listen - Cancel");			
			this.running = false;
			this.listener = null;
		}
        finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
	}
	
	private void listen() throws IOException
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
			Trace.log(this, "Listen - Started");
		}
        finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
		
		
		this.input = new DataInputStream(this.socket.getInputStream());
    	
        while (this.running)
        {
        	try
        	{
        		// Blocks until data arrives, the stream ends, or the socket is closed.
        		int nBytes = this.input.read(this.buffer, 0, 4096);
    			
    			if (nBytes == -1)
    			{
    				// The stream is closed.
    				CLock.getInstance().myLock();

            		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
            		Trace.enter();
            		try
            		{
        				if (this.listener != null)
            			{
        					EventLog2.INSTANCE.log(EventType.Connectivity, "[CAsyncSslListenThread::Listen()] End of DataInputStream reached -> Disconnect.");
        					// onClose triggers cancel in the owner, which stops this thread.
        					this.listener.onClose();
            			}
            		}
                    finally
                    {
                        Trace.exit();
                        CLock.getInstance().myUnlock();
                    }
            		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -

    				this.running = false;
    			}
    			
    	        // After end of stream nBytes is -1 and is not passed on.
    	        CLock.getInstance().myLock();
    	        try
    	        {
        			if (this.listener != null && nBytes != -1)
        			{
        				this.listener.onData(this.buffer, nBytes);            			
        			}
        		}
    	        finally
    	        {
    	        	CLock.getInstance().myUnlock();
    	        }	
        	}
        	catch (SSLException e)
        	{
        		// An SSL error is logged and, like other IOExceptions, leaves the loop and
        		// reaches run().
        		Log.e("SSL", "[CAsyncSslListenThread::Listen()] (m_cDatagramSocket.receive) IOException occured: " + e.toString());
        		throw e;
        	}
        }
		
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
			Trace.log(this, "Listen - Stopped");
		}
        finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - -
	}
}
