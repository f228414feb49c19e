/*
 * Declares the session callback interface and three enums that convert between integer codes and
 * constants. Each enum keeps its code in id and has a static parse that turns a code back into a
 * constant, and unmatched codes fall to a default constant. Implementers receive session events
 * (incoming, alerting, accepted, error, server information and end) keyed by an int reference,
 * plus a statistics callback that has no reference.
 */
package GarleLin.P2P;

public interface IP2P {
	public enum SessionResult {

		Unspecified(0), Busy(1), Reject(2), NoCodecFound(3), AcceptedOtherDevice(
				4), NoProxyData(5), ProxyReleased(6), UserNotFound(7), ConnectionLost(
				8), Missed(9), Accepted(10)

		;

		private final int id;

		SessionResult(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Unmatched ids such as 11 or -1 return Unspecified, the same constant as code 0, so an
		 * unknown code cannot be told apart from a real 0.
		 */
		public static SessionResult parse(int id) {
			SessionResult tResult = Unspecified;

			switch (id) {
			default:
				tResult = Unspecified;
				break;

			case 0:
				tResult = Unspecified;
				break;

			case 1:
				tResult = Busy;
				break;

			case 2:
				tResult = Reject;
				break;

			case 3:
				tResult = NoCodecFound;
				break;

			case 4:
				tResult = AcceptedOtherDevice;
				break;

			case 5:
				tResult = NoProxyData;
				break;

			case 6:
				tResult = ProxyReleased;
				break;

			case 7:
				tResult = UserNotFound;
				break;

			case 8:
				tResult = ConnectionLost;
				break;

			case 9:
				tResult = Missed;
				break;

			case 10:
				tResult = Accepted;
				break;

			}

			return tResult;
		}

		@Override
		public String toString() {
			String tString = "";

			switch (id) {
			case 0:
				tString = "Unspecified";
				break;
			case 1:
				tString = "Busy";
				break;
			case 2:
				tString = "Rejected";
				break;
			case 3:
				tString = "No codec found";
				break;
			case 4:
				tString = "Accepted at another device";
				break;
			case 5:
				tString = "No proxy data";
				break;
			case 6:
				tString = "Proxy released";
				break;
			case 7:
				tString = "User not found";
				break;
			case 8:
				tString = "Connection lost";
				break;
			case 9:
				tString = "Missed";
				break;
			case 10:
				tString = "Accepted";
				break;

			default:
				tString = "Unspecified";
			}

			return tString;
		}
	}

	public enum SessionType {

		sessionTypeCall(1), sessionTypeChat(2);

		private final int id;

		SessionType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Any code other than 2, including 0 and negatives, maps to sessionTypeCall, so an
		 * unexpected value is treated as a call.
		 */
		public static SessionType parse(int id) {
			SessionType value;

			switch (id) {
			default:
				value = sessionTypeCall;
				break;

			case 1:
				value = sessionTypeCall;
				break;
			case 2:
				value = sessionTypeChat;
				break;
			}
			return value;
		}
	}
	
	public enum CallResult {
		
		callResultUnknown(0), callResultAnswered(1), callResultRejected(2), callResultMissed(3), callResultAnsweredOtherDevice(4), callResultBusy(5);

		private final int id;

		CallResult(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Codes outside 0 to 5 return callResultUnknown, the same constant as code 0.
		 */
		public static CallResult parse(int id) {
			CallResult tResult = callResultUnknown;

			switch (id) {
			default:
				tResult = callResultUnknown;
				break;

			case 0:
				tResult = callResultUnknown;
				break;

			case 1:
				tResult = callResultAnswered;
				break;

			case 2:
				tResult = callResultRejected;
				break;

			case 3:
				tResult = callResultMissed;
				break;

			case 4:
				tResult = callResultAnsweredOtherDevice;
				break;

			case 5:
				tResult = callResultBusy;
				break;

			}

			return tResult;
		}

	}
	
	// Callback functions
	public void IP2PCallStatistics(SessionType tSessionType, String sOtherParty, String sOtherPartyName, SessionResult tSessionResult);

	/**
	 * This and the following callbacks carry iReference, which the statistics callback lacks.
	 */
	public void IP2PEndSession(int iReference, SessionType tSessionType, String sOtherParty, SessionResult tSessionResult, String szSessionResultReason);
	public void IP2PIncommingSession(int iReference, SessionType tSessionType, String sOtherParty, String sOtherPartyName, String sInformation);
	public void IP2PSessionAccepted(int iReference, SessionType tSessionType, String sOtherParty, String sInformation);
	public void IP2PSessionAlerting(int iReference, SessionType tSessionType, String sOtherParty, String sInformation);
	/**
	 * Errors arrive as a raw int code with a reason text rather than as a SessionResult.
	 */
	public void IP2PSessionError(int iReference, SessionType tSessionType, String sOtherParty, int iErrorCode, String szErrorReason);
	public void IP2PSessionServerInformation(int iReference, SessionType tSessionType, String sOtherParty, String szInformation);

}
