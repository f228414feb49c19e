package GarleLin.Sms;

/**
 * Callback of the native SMS module for a message sent through Sms.SendSms, matched by the system
 * reference that SendSms returned.
 */
public interface ISms {
	/**
	 * Results exchanged as ints; unknown ids parse as Failed.
	 */
	public enum SmsResult {
		/**
		 * Unlike the other enums here, an unknown id such as 3 reads as Failed, never as Success.
		 */
		Success(0), Failed(1), BalanceTooLow(2);

		private final int id;

		SmsResult(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Only id 0 parses as Success; every other unmatched id falls back to Failed.
		 */
		public static SmsResult parse(int id) {
			for (SmsResult result : values()) {
				if (result.id == id) {
					return result;
				}
			}
			return Failed;
		}
	}

	public void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResultString);
}
