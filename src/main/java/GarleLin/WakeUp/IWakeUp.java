package GarleLin.WakeUp;

/**
 * Provider of the identifier by which the server can wake the app up.
 */
public interface IWakeUp {
	/**
	 * Has no fields here; IWakeUpGetWakeUpId fills the instance that is passed in.
	 */
	public static class WakeUpIdentifier {
		public WakeUpIdentifier() {
		}
	}

	/**
	 * Returns true when out_oWakeUpId has been filled.
	 */
	public boolean IWakeUpGetWakeUpId(WakeUpIdentifier out_oWakeUpId);
}
