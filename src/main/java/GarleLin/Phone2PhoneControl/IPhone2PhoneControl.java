package GarleLin.Phone2PhoneControl;

/**
 * Callbacks of the native phone-to-phone (call back) module: the state of both legs of a call
 * started through Phone2PhoneControl.StartCall, and its end, matched by the system reference.
 */
public interface IPhone2PhoneControl {

	/**
	 * The state of the A leg (the number called first) and the B leg of a phone-to-phone call.
	 */
	public static class CallInformation {
		/**
		 * The ids are fixed per constant and matched by parse, so renumbering a constant changes
		 * how incoming ints are read.
		 */
		public enum PhoneState {
			psIdle(0), psDialing(1), psRinging(2), psConnected(3);

			private final int id;

			PhoneState(int id) {
				this.id = id;
			}

			public int getId() {
				return id;
			}

			/**
			 * Unknown ids parse as psIdle.
			 */
			public static PhoneState parse(int id) {
				// Linear scan over the constants; ids are unique, so at most one can match.
				for (PhoneState state : values()) {
					if (state.id == id) {
						return state;
					}
				}
				return psIdle;
			}
		}

		/**
		 * Exists only for a leg whose charge was reported valid; the same setup, tariff and
		 * interval triple as ICallControl.Charge.
		 */
		public static class ChargeInfo {
			public long SetupCharge;
			public long Tariff;
			public int Interval;
		}

		public static class SideInfo {
			public String Nr;
			public PhoneState State;
			public int ConnectedSecs;
			/**
			 * null when the engine reported no valid charge for this leg.
			 */
			public ChargeInfo Charge;

			/**
			 * Package-private, so only CallInformation builds it. With chargeValid false, Charge
			 * stays null and the setup, tariff and interval values are dropped.
			 */
			SideInfo(String nr, int state, int connectedSecs, boolean chargeValid, long setup, long tariff, int interval) {
				Nr = nr;
				State = PhoneState.parse(state);
				ConnectedSecs = connectedSecs;
				if (chargeValid) {
					Charge = new ChargeInfo();
					Charge.SetupCharge = setup;
					Charge.Tariff = tariff;
					Charge.Interval = interval;
				}
			}
		}

		public SideInfo ASideInfo;
		public SideInfo BSideInfo;

		/**
		 * Takes the two legs flat, seven values each, A first and then B, in the order SideInfo
		 * expects them.
		 */
		public CallInformation(String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATariff, int iAInterval,
				String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTariff, int iBInterval) {
			ASideInfo = new SideInfo(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATariff, iAInterval);
			BSideInfo = new SideInfo(sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTariff, iBInterval);
		}
	}

	/**
	 * End causes exchanged as ints, numbered like the ICallControl end causes; unknown ids parse as
	 * Unknown.
	 */
	public enum EndCause {
		/**
		 * There is no constant with id 9, so 9 parses as Unknown; ServiceNotAllowdForThisLabel is
		 * 10, not 9.
		 */
		Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5), NotFound(6),
		BalanceTooLow(7), InvalidNumber(8), ServiceNotAllowdForThisLabel(10);

		private final int id;

		EndCause(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static EndCause parse(int id) {
			for (EndCause cause : values()) {
				if (cause.id == id) {
					return cause;
				}
			}
			return Unknown;
		}
	}

	/**
	 * Where the call was ended; unknown ids parse as Unknown.
	 */
	public enum EndLocation {
		/**
		 * Id 3 marks an end at the server rather than at either leg.
		 */
		Unknown(0), ASide(1), BSide(2), Server(3);

		private final int id;

		EndLocation(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static EndLocation parse(int id) {
			for (EndLocation location : values()) {
				if (location.id == id) {
					return location;
				}
			}
			return Unknown;
		}
	}

	/**
	 * Each update carries both legs at once, not only the one that changed.
	 */
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation oCallInformation);
	/**
	 * The cause and location arrive as enums, unlike ICallControl.End, which gets the end cause as
	 * a bare int.
	 */
	public void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);
}
