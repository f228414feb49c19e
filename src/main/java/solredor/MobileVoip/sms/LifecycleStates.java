/*
 * Declares five lifecycle states, Unstarted through Stopped, each with a fixed integer 0 to 4.
 */
package solredor.MobileVoip.sms;

public interface LifecycleStates {
	public static enum State
	{
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);
		
		private final int value;
		
		State(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	}
}
