package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * Callbacks of the native user account module: log-on states, registration, verification of phone
 * numbers, banners and the results of requests made through UserAccount, matched by reference.
 */
public interface IUserAccount {

	/**
	 * Log-on states exchanged with native code as ints; unknown ids parse as Unknown.
	 */
	public enum UserState {
		/**
		 * Ids run from 0 to 10 without gaps; the second argument is the text toUserFriendlyString
		 * returns.
		 */
		Unknown(0, "Unknown"), LoggedOff(1, "Logged off"), LoggedOn(2, "Logged on"), LoggedOnFailed(3, "Log on failed"),
		NoInternet(4, "No internet connection"), Disconnected(5, "Disconnected"), Connecting(6, "Connecting"),
		LoggingOn(7, "Logging on"), LogonRequest(8, "Log on requested"), StartCalibrating(9, "Calibrating"),
		ReadyCalibrating(10, "Calibrated");

		private final int id;
		private final String text;

		UserState(int id, String text) {
			this.id = id;
			this.text = text;
		}

		public int getId() {
			return id;
		}

		/**
		 * Returns fixed English text, not a localized resource string.
		 */
		public String toUserFriendlyString() {
			return text;
		}

		public static UserState parse(int id) {
			for (UserState state : values()) {
				if (state.id == id) {
					return state;
				}
			}
			return Unknown;
		}
	}

	/**
	 * Transport of the connection to the server; any other id throws InvalidParameterException.
	 */
	public enum ConnectionType {
		/**
		 * Only ids 0 and 1 exist, and getId returns them for the way back to native code.
		 */
		TCP(0), VTP(1);

		private final int id;

		ConnectionType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * There is no fallback constant here, unlike UserState.parse: an id such as 2 or -1
		 * throws.
		 */
		public static ConnectionType parse(int id) {
			switch (id) {
			case 0:
				return TCP;
			case 1:
				return VTP;
			}
			// InvalidParameterException is unchecked, so nothing forces a caller of parse to catch
			// it.
			throw new InvalidParameterException();
		}
	}

	/**
	 * As strings, prefix and numberWithoutPrefix keep any leading zeros; country is an int.
	 */
	public static class PhoneNumber {
		public int country;
		public String prefix;
		public String numberWithoutPrefix;

		public PhoneNumber(int country, String prefix, String numberWithoutPrefix) {
			this.country = country;
			this.prefix = prefix;
			this.numberWithoutPrefix = numberWithoutPrefix;
		}
	}

	/**
	 * Filled by UserAccount.GetUserAccount, GetSIPUserAccount and GetUserAccountWithCountry.
	 */
	public static class UserAccountInfo {
		/**
		 * Nothing here sets defaults, so any field left unfilled stays null or 0.
		 */
		public String sUserName;
		public String sPassword;
		public String SIPProviderName;
		public String ProxyHost;
		public String RegistrarHost;
		public int ProxyPort;
		public int RegistrarPort;
		public PhoneNumber mPhoneNumber;
	}

	/**
	 * Wraps one int so that it can be filled in place, which a plain int argument cannot be.
	 */
	public static class WxxProduct {
		public int wxxProductNr;
	}

	public static class PhoneNumberClean {
		public String sPhoneNumberClean;
	}

	/**
	 * Both flags are false until they are set.
	 */
	public static class RegistrationResult {
		public boolean mCreating;
		public boolean mSuccess;
	}

	/**
	 * Filled by IUserAccountGetLocation when it returns true.
	 */
	public static class LocationResult {
		/**
		 * Result has no parse, unlike the other enums here; its ids are read only through getId.
		 */
		public enum Result {
			Success(0), Failed(1);

			private final int id;

			Result(int id) {
				this.id = id;
			}

			public int getId() {
				return id;
			}
		}

		/**
		 * Until the location is filled, result is null and both coordinates are 0.0.
		 */
		public Result result;
		public double latitude;
		public double longitude;
	}

	/**
	 * Banner callbacks: hide, show own content, or show third-party names with their URLs as two
	 * separate arrays.
	 */
	public void IUserAccountBannerHide();
	public void IUserAccountBannerShowContent(String sTitle, String sText);
	public void IUserAccountBannerThirdParty(String[] asNames, String[] asUrls);

	/**
	 * Group 1 of sParseExpression, applied to an incoming SMS, is the verification code.
	 */
	public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sParseExpression);
	public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int iResultCode);
	public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);
	public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode);
	public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);
	public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode);

	/**
	 * Result callbacks report through eConnectionType which transport, TCP or VTP, produced the
	 * result.
	 */
	public void IUserAccountCreateAccountResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	public void IUserAccountUserLogonResult(ConnectionType eConnectionType, UserState eUserState, int iError, String sError);
	public void IUserAccountUserBalanceInformationString(float fBalance, String sAccountUnit, String sBalanceInfo);
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode);
	public void IUserAccountValidateVerificationCodeResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
	public void IUserAccountCallRegistrationUrl(String sUrl);
	public void IValidateVerificationCode(int iType);

	/**
	 * From here on, queries from the native module to the app; several of these return a value
	 * instead of reporting a result.
	 */
	public int IUserAccountGetWxxProductNumber();
	public String IUserAccountGetDeviceIdentifier();
	/**
	 * Returns nothing, unlike the getters around it, so the token does not come back through this
	 * call.
	 */
	public void IUserAccountGetPushToken();
	public int IUserAccountGetConnectionType();
	public String IUserAccountGetNativeCellularNetworkType();
	public void IUserAccountGetContactList();
	/**
	 * The phone numbers and their types come as two separate arrays.
	 */
	public void IUserAccountVoipClientContact(String sId, String sFirstName, String sLastName, String sSipId, int iStatus, String[] asPhoneNrs, int[] aiPhoneNrTypes);

	/**
	 * The provider ids, types and options and the descriptions come as separate arrays, with
	 * iProviderListCount alongside.
	 */
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiProviderIds, int[] aiProviderTypes, int[] aiProviderOptions, String[] asDescriptions);
	public void IUserAccountSIPProviderListResult(int iSystemReference, String[] asNames);
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResultCode, String sAutoLoginUrl);
	public void IUserAccountPhoneNumberListUpdated();
	public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError);
	public void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr);
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError);

	/**
	 * Returns true when out_oLocation has been filled.
	 */
	public boolean IUserAccountGetLocation(int iSystemReference, LocationResult out_oLocation);
	/**
	 * Cancels the location request that IUserAccountGetLocation started under this same reference.
	 */
	public void IUserAccountCancelGetLocation(int iSystemReference);
	public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bAllowed, String[] asProductIds, int[] aiProductFlags);
	public void IUserAccountNotificationConfirmation(String[] asNotificationIds);
	public void IUserAccountSendFeedbackOk(int iSystemReference);
	public void IUserAccountSendFeedbackError(int iSystemReference, int iError);
}
