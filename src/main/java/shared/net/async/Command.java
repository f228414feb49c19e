/*
 * A queued instruction for a connection thread; a write carries a reusable buffer whose valid
 * bytes are data[0..length).
 */
package shared.net.async;

public class Command
{
	public enum CommandType
	{
		eOpen,
		eWrite,
		eCancel,
		eClose,
		eReportError
	}
	
	public CommandType type;
	public byte[]      data;
	public int         length;
	
	public Command()
	{
		data = new byte[256];
	}
	
	/**
	 * A 100-byte payload fits the 256-byte buffer and sets length to 100; a 300-byte payload gets
	 * its own 300-byte buffer.
	 */
	public void setData(byte[] data)
	{
		// prevent of useless new allocation
		if (this.data.length < data.length)
		{
			this.data = data.clone();
		}
		
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		this.length = data.length;
	}
}
