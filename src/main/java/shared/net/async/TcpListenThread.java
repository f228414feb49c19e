package shared.net.async;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP version of the listen thread; any IOException, read errors included, is reported as a close
 * rather than an error.
 */
public class TcpListenThread implements Runnable
{
	TcpListener listener;
	Socket      socket;	

	/**
	 * Shared across reads; receivers must copy the data.
	 */
	byte[] buffer;            // a receive buffer 
	
	boolean     running;      // true when thread should be running
	
	DataInputStream input;
	
	TcpListenThread(TcpListener listener, Socket socket)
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
			CLock.getInstance().myLock();

			// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
			Trace.enter();
			try
			{
				Trace.log(this, "[CAsyncTcpListenThread::Run()] Exception Caught: %s", Logger.stackTraceToString(IE));
				EventLog2.INSTANCE.log(EventType.Connectivity, "[CAsyncTcpListenThread::Run()] Exception Caught: " + Logger.stackTraceToString(IE));
				
				if (this.listener != null)
				{
					// Read failures are reported through onClose, not as an error message.
					this.listener.onClose();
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
	 * Clears the listener under CLock so no callback follows; a read already in progress continues
	 * until the socket is closed.
	 */
	public void stop()
	{
		CLock.getInstance().myLock();

		// - - - - - - - - - - - - s y n c h r o n i z e d - - - - - - - - - - - - - - - - - - - - - - - - - 
		Trace.enter();
		try
		{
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
		this.input = new DataInputStream(this.socket.getInputStream());
		
        while (this.running)
        {
    		// Unlike the SSL reader, no exception is caught here; one failure ends the loop.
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
			
	        // After end of stream nBytes is -1 and nothing is passed on.
	        CLock.getInstance().myLock();
	        try
	        {
    			if (nBytes != -1 && this.listener != null)
    			{
    				this.listener.onData(this.buffer, nBytes);            			
    			}
    		}
	        finally
	        {
	        	CLock.getInstance().myUnlock();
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
