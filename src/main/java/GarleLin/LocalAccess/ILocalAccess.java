/*
 * Defines the result codes and the callback contract for local-access requests. Each
 * ELocalAccessResult constant carries a fixed integer id, and parse turns a raw id back into a
 * constant. Implementers receive either a success callback with a number string or an error
 * callback with a result constant and a text description, and both carry an int id.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess {
	public enum ELocalAccessResult {
		DecodeError(1), UnsupportedMessageType(2), MissingMessageType(3),

		MissingIE(4), NoQueryServerAvailable(5), EncodeErrorToQs(6),

		DecodeErrorFromQs(7), LowBalance(20), NotFree(21),

		Blocked(22), InvalidNumber(23), ConditionRed(24),

		MaxFreeCallsReached(25), DestinationNotSupported(26), LoginFailed(27),

		MaxTariffReached(28), QueryServerTimeout(29),

		GeoCallServerNotAvailable(31), NoGeoNumberForThisArea(32),

		GeoCallServerRespTimeout(33), GeoNumberNotRecognized(34),

		ServiceNotAllowdForThisLabel(35), AllGeoNumbersInUseForThisSource(36),

		Unspecified(50), Unknown(-1)

		;

		/**
		 * Numeric code of the constant. The codes are not contiguous: 8 to 19, 30 and 37 to 49
		 * have no constant.
		 */
		private final int id;

		ELocalAccessResult(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
		/**
		 * Maps a code to its constant through an explicit switch. Any id without a case, such as
		 * 8, 30 or Unknown's own -1, falls to the default and yields Unknown.
		 */
		public static ELocalAccessResult parse(int id) {
			ELocalAccessResult value;
			
			switch(id) {
			default:
				value = Unknown;
				break;
				
			case 1 :
				value = DecodeError;
				break;
			case 2 :
				value = UnsupportedMessageType;
				break;
			case 3 :
				value = MissingMessageType;
				break;
			case 4 :
				value = MissingIE;
				break;
			case 5 :
				value = NoQueryServerAvailable;
				break;
			case 6 :
				value = EncodeErrorToQs;
				break;
			case 7 :
				value = DecodeErrorFromQs;
				break;
			case 20 :
				value = LowBalance;
				break;
			case 21 :
				value = NotFree;
				break;
			case 22 :
				value = Blocked;
				break;
			case 23 :
				value = InvalidNumber;
				break;
			case 24 :
				value = ConditionRed;
				break;
			case 25 :
				value = MaxFreeCallsReached;
				break;
			case 26 :
				value = DestinationNotSupported;
				break;
			case 27 :
				value = LoginFailed;
				break;
			case 28 :
				value = MaxTariffReached;
				break;
			case 29 :
				value = QueryServerTimeout;
				break;
			case 31 :
				value = GeoCallServerNotAvailable;
				break;
			case 32 :
				value = NoGeoNumberForThisArea;
				break;
			case 33 :
				value = GeoCallServerRespTimeout;
				break;
			case 34 :
				value = GeoNumberNotRecognized;
				break;
			case 35 :
				value = ServiceNotAllowdForThisLabel;
				break;
			case 36 :
				value = AllGeoNumbersInUseForThisSource;
				break;
			case 50 :
				value = Unspecified;
				break;
			}
			return value;
		}
	}
	public void ILocalAccessResultOk(int id, String aLegNumber);
	/**
	 * Failure callback that pairs the id with a result constant and free text.
	 */
	public void ILocalAccessResultError(int id, ELocalAccessResult result, String description);
}
