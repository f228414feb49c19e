package GarleLin.UserAccount;

import GarleLin.VCCBException;

import solredor.MobileVoip.logging.Trace;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**

Use this class to :

get a registration, verification or login code for your user account from the server.

It also a class to send or retrieve information to or from the server, and a class to do
verification of emails addresses and phone numbers.


  Methods :
  =========



  Registration     : StartLogin(), SetUserAccount(), SetUserAccountWithCountry(), RegistrationResult()

  Login            : SetUserAccount()

  Verification     : CheckVerificationCode(), RequestNewVerificationCode()

  phone nr Verification     : SetPhoneNrInfo()
  phone nr Verification     : VerifyPhoneNr(), VerifyPhoneNrCode()

  logout           : LogOff()

  keep-alive       : SendAlive()

  forgot password  : ForgotPassword()

  Invitation       : SendInvitation()

 */
public class UserAccount {
    public native void Init ();
    public native int GetState ();

    private native void SendInvitation (int eInvitationType, String sRecipient, String sEmailOrSmsMessageInUtf8);
    /**
     * The enum is sent to native code as its numeric id, 0x4b or 0x4c.
     */
    public void SendInvitation (InvitationType eInvitationType, String sRecipient, String sEmailOrSmsMessageInUtf8)
    {
        SendInvitation(eInvitationType.getId(), sRecipient, sEmailOrSmsMessageInUtf8);
    }


    private native int GetUserName ();
    private native boolean GetLableName();
    public int GetUserName (String[] sUserName)
    {
        int iResult = GetUserName();
        if (iResult==0)
        {
            sUserName[0] = m_sOutputArgUserName;
        }
        return iResult;
   }

    public String GetCurrentUserName()
    {
        // This returns null on any non-zero result, so a caller cannot tell which error occurred.
        // Use GetUserName for the code.
        int iResult = GetUserName();
        String sUserName = null;
        if (iResult==0)
        {
            sUserName = m_sOutputArgUserName;
        }
        return sUserName;
   }

    public String GetLabelName ()
    {
        // This returns null when the native side reports no label, and otherwise the field that
        // the native call filled.
        boolean labelFound = GetLableName();
        if (labelFound)
        {
          return (m_sOutputArgLableName);
        }

        else
        {
          return null;
        }
    }

  private native int GetCountryCode();
  public int GetCurrentCountryCode()
  {
      // -1 means the country code could not be read. Any non-zero native result maps to it.
      int iResult = GetCountryCode();
      int iCountryCode = -1;
      if (iResult==0)
      {
        iCountryCode = m_iOutputArgCountryCode;
      }
      return iCountryCode;

  }

  private native int GetUserAccountWithCountry ();

  public int GetUserAccountWithCountry (IUserAccount.UserAccountInfo oUserAccountInfo)
  {
      // Every output field is reset before the native call, so a field the native side leaves
      // unset reads as null, NO_COUNTRY or 0. It never carries a value over from a previous call.
      m_sOutputArgUserName              = null;
      m_sOutputArgPassword              = null;
      m_sOutputArgPrefix                = null;
      m_sOutputArgPhoneNumberWithoutPrefix               = null;
      m_iOutputArgCountry  = NO_COUNTRY;
      m_sOutputArgSIPProviderName = null;
      m_sOutputArgProxyHost             = null;
      m_sOutputArgRegistrarHost         = null;
      m_iOutputArgProxyPort         = 0;
      m_iOutputArgRegistrarPort         = 0;

      // The native call takes no arguments and reports through the m_*OutputArg* fields. Those
      // fields must be read right after it returns, before any other call on this instance
      // overwrites them.
      int iResult = GetUserAccountWithCountry();
      if (iResult == 0)
      {
        oUserAccountInfo.sUserName        = m_sOutputArgUserName;
        oUserAccountInfo.sPassword        = m_sOutputArgPassword;
        oUserAccountInfo.SIPProviderName  = m_sOutputArgSIPProviderName;
        oUserAccountInfo.ProxyHost        = m_sOutputArgProxyHost;
        oUserAccountInfo.RegistrarHost    = m_sOutputArgRegistrarHost;
        oUserAccountInfo.ProxyPort        = m_iOutputArgProxyPort;
        oUserAccountInfo.RegistrarPort    = m_iOutputArgRegistrarPort;

        // A phone number is built only when the native call filled in all three parts. If the
        // country is still NO_COUNTRY or either string is still null, mPhoneNumber is set to null
        // rather than left holding a value from an earlier call.
        if ((m_iOutputArgCountry == NO_COUNTRY) ||
            (m_sOutputArgPrefix == null)     ||
            (m_sOutputArgPhoneNumberWithoutPrefix == null))
        {
            // invalid phone number
            oUserAccountInfo.mPhoneNumber = null;
        }
        else
        {
            oUserAccountInfo.mPhoneNumber = new IUserAccount.PhoneNumber(m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix);
        }
     }

      return iResult;
  }


  private native int GetSIPUserAccount ();
  public int GetSIPUserAccount (IUserAccount.UserAccountInfo oUserAccountInfo)
  {
      // The SIP fields start as "" and -1 here, unlike the null and 0 used in
      // GetUserAccountWithCountry. Callers of each method therefore see different defaults when
      // the native side leaves these fields unset.
      m_sOutputArgUserName              = null;
      m_sOutputArgPassword              = null;
      m_sOutputArgPrefix                = null;
      m_sOutputArgPhoneNumberWithoutPrefix               = null;
      m_iOutputArgCountry  = NO_COUNTRY;

      // These defaults reach oUserAccountInfo unchanged whenever the native call returns 0 without
      // writing these fields.
      m_sOutputArgSIPProviderName = "";
      m_sOutputArgProxyHost             = "";
      m_sOutputArgRegistrarHost         = "";
      m_iOutputArgProxyPort         = -1;
      m_iOutputArgRegistrarPort         = -1;

      int iResult = GetSIPUserAccount();
      if (iResult == 0)
      {
        oUserAccountInfo.sUserName        = m_sOutputArgUserName;
        oUserAccountInfo.sPassword        = m_sOutputArgPassword;
        oUserAccountInfo.SIPProviderName  = m_sOutputArgSIPProviderName;
        oUserAccountInfo.ProxyHost        = m_sOutputArgProxyHost;
        oUserAccountInfo.RegistrarHost    = m_sOutputArgRegistrarHost;
        oUserAccountInfo.ProxyPort        = m_iOutputArgProxyPort;
        oUserAccountInfo.RegistrarPort    = m_iOutputArgRegistrarPort;
      }

      return iResult;
  }


  private native int GetUserAccount ();
  public int GetUserAccount (IUserAccount.UserAccountInfo oUserAccountInfo)
  {
      // The country and phone fields are reset as well, although this method copies only the user
      // name and password back.
      m_sOutputArgUserName              = null;
      m_sOutputArgPassword              = null;
      m_sOutputArgPrefix                = null;
      m_sOutputArgPhoneNumberWithoutPrefix               = null;
      m_iOutputArgCountry  = NO_COUNTRY;

      int iResult = GetUserAccount();
      if (iResult == 0)
      {
        oUserAccountInfo.sUserName        = m_sOutputArgUserName;
        oUserAccountInfo.sPassword        = m_sOutputArgPassword;
        // A plain account carries no SIP data, so fixed empty values are written. These match the
        // defaults GetSIPUserAccount uses when its fields are unset.
        oUserAccountInfo.SIPProviderName  = "";
        oUserAccountInfo.ProxyHost        = "";
        oUserAccountInfo.RegistrarHost    = "";
        oUserAccountInfo.ProxyPort        = -1;
        oUserAccountInfo.RegistrarPort    = -1;
      }

      return iResult;
  }


  public native String GetCurrency ();

  private native boolean GetWxxProductNr ();

  public Integer GetWxxProductNumber()
  {
      IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
      // The result is auto-boxed. GetWxxProductNr never returns null, so unboxing it in the if is
      // allowed.
      Boolean success = GetWxxProductNr(product);
      Integer productnumber = null;

      if (success)
      {
          // This is null when the native call reports no product number, so callers must check for
          // null before unboxing.
          productnumber = Integer.valueOf(product.wxxProductNr);
      }

      return productnumber;
  }

  public Boolean GetWxxProductNr (IUserAccount.WxxProduct oWxxProductNr)
  {
      Boolean bRetVal = false;
      if (GetWxxProductNr  ())
      {
          // The value is copied only on success. On failure oWxxProductNr keeps whatever it held
          // before.
          oWxxProductNr.wxxProductNr = m_iOutputArgWxxProductNr;
          bRetVal = true;
      }
      return bRetVal;
  }

  public native String[] GetSubscriptionInformationStrings();
  public native void GetBalanceInformationString(float fBalance[], String[] sDateUntilValid);



  public native int GetAllowedInAppProducts(int sessionHandle[]);



  private native boolean IsContactRegistered (String sPhoneNumber);
  public Boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean out_oPhoneNumberClean)
  {
    Boolean bRetVal = false;
    if (IsContactRegistered(sPhoneNumber))
    {

      // The cleaned number is written only when the contact is registered. On false the out
      // parameter is left as it was.
      out_oPhoneNumberClean.sPhoneNumberClean = m_sOutputArgPhoneNumberClean;
      bRetVal = true;

    }
    return bRetVal;
  }

  public native int SetUserAccount ( String sUserName,  String sPassword );
  public native int SetUserAccountWithCountry ( String sUserName,  String sPassword, int iCountryCode );

  public native int CreateNewUserAccountCountry ( String sUserName, String sPassword, int iCountryCode );

  public native void CreateMVUser ( int iCountryCodeMobile, int iCountryCodeHome, int iCountryCodeFixed, String sMobilePrivate, String sMobileOffice, int iUserRecsNr, String sOldUserName, String sNewUserName );

  public native int  StartLogin ( String sUserName );

  public native void SetContactList  ( String[] asPhoneNumberCaptions,
                                       String[] asPhoneNumbersClean,
                                       int iNumber );


  private native void GetPhoneNrInfo();

  /**
   * Get a list of phone numbers.
   *
   * This list contains info about the phone numbers:
   * - Number and type (ex: mobile, home, office)
   * - verified or not
   *
   * Also information about the VOIP in number is provided.
   *
   * @return phone numbers info
   */
  public PhoneNumberInfo GetPhoneNumberInfo( )
  {
      PhoneNumberInfo aPhoneNumberInfo = new PhoneNumberInfo();
      // The field must point at the new list before the native call. GetPhoneNrInfoResult adds to
      // mPhoneVerifyInfoList, so without this the entries would go to a stale list or fail on
      // null.
      mPhoneVerifyInfoList = aPhoneNumberInfo.phoneVerifyInfoList;

      mPhoneVerifyInfoList.clear();

      // the native call reports each number through GetPhoneNrInfoResult()
      GetPhoneNrInfo();

      // voipInNr holds whatever the last GetPhoneNrInfoResult callback set. If no callback ran
      // during this call, it keeps the value from an earlier call.
      aPhoneNumberInfo.VoipInNr = voipInNr;

      return aPhoneNumberInfo;
  }


  private native int GetCli();
  public Cli GetCallerId() throws VCCBException {
      // On success, callerId is the object that GetCliResult last built. If the native call
      // returned 0 without invoking that callback, the value from an earlier call, or null, is
      // returned.
      int iResult = GetCli();
      if (iResult!=0) {
          throw new VCCBException(iResult);
      } else {
          return callerId;
      }
  }

  public native int  CheckVerificationCode ( String sVerificationCode );

  public native int  SetFacebookSession ( String sToken,  String sLogin, String sPassword );

  public native int  RequestNewVerificationCode ();
  public native void   RegistrationResult ( int iReturnCode, byte[] xmlDoc, int iProgressPercentage );
  public native void   ForgotPassword     ( String sEmailOrPhoneNumber );
  public native void   LogOff ();
  public native void   SendAlive ();

  public native void   SendPurchaseStateChanged ( String sSignedData, String sSignature );

  public native int GetAutoLoginUrl( int iExpirationWindowSeconds[] ); // Get the auto login Url to access specific web pages.
  public native void CancelGetUrl(int iSessionHandle);
  public native int GetMobileTopUpUrl( String sPhoneNr, int iExpirationWindowSeconds[] );// Get the URL to directly top up the user account of the specified phone number

  public native void CancelGetSIPProviderList( int iRequestID );
  public native int  GetSIPProviderList(int[] iId );
  public native boolean IsFeatureEnabled( int iFeature );

  public native int GetProviderList(int[] iSessionHandle );
  public native void CancelGetProviderList(int iRequestID );


  public native void CancelGetAllowedInAppProducts( int iSessionHandle );

  public native int CalculateMyAccountAutoLoginParams ( byte[] sAutoLoginUrl, String[] asHiddenAppElementIds );

  public native void SetPushToken ( String sToken, String sTokenType, int iPackageOption );

  private native int StartNarratorVerificationRequest(int[] systemReferences, String phoneNumber);

  private native void CancelNarratorVerificationRequest(int systemReference);

  private native int StartSmsVerificationRequest(int[] systemReferences, String phoneNumber);

  private native void CancelSmsVerificationRequest(int systemReference);

  private native int SendFeedback( int[] systemReferences, String description, int issueType, String contactPhoneNumber );

  public native void CancelSendFeedback( int systemReference );

  private native int StartValidateVerificationRequest(int[] systemReferences, String phoneNumber, String verificationCode);

  private native void CancelValidateVerificationRequest(int systemReference);

  private native void getLocationResult( int requestId, int iResult, double dLatitude, double dLongitude );
    /**
     * The result enum is passed to native code as its numeric id.
     */
    public void GetLocationResult(int requestId, IUserAccount.LocationResult.Result result, double dLatitude, double dLongitude) {
        getLocationResult(requestId, result.getId(), dLatitude, dLongitude);
    }

  // Output arguments, filled in by the native calls
  public int m_iOutputArgWxxProductNr;
  public boolean m_bOutputArgVerifyRestricted;
  public boolean  m_bOutputArgVerifyVerified;

  public int    m_iOutputArgProxyPort;
  public int    m_iOutputArgRegistrarPort;

  public String m_sOutputArgUserName;
  public String m_sOutputArgPassword;
  public String m_sOutputArgProxyHost;
  public String m_sOutputArgRegistrarHost;

  public String m_sOutputArgLableName;
  public String m_sOutputArgVerifyPhoneNumber;
  public String m_sOutputArgPrefix;
  public String m_sOutputArgPhoneNumberWithoutPrefix;
  public String m_sOutputArgPhoneNumberClean;


  public int    m_iOutputArgCountryCode;
  public int    m_iOutputArgCountry;
  public int    m_iOutputArgVerifyPhoneNrType;
  public String m_sOutputArgSIPProviderName;

  public List<PhoneVerifyInfo> mPhoneVerifyInfoList = null;

  String voipInNr;

  /**
   * This callback is invoked by the native GetPhoneNrInfo once per number. It only works while
   * GetPhoneNumberInfo has set mPhoneVerifyInfoList to a list. Every callback overwrites voipInNr,
   * so the last one wins.
   */
  public void GetPhoneNrInfoResult ( String phoneNumberVoipIn, boolean bVerified, String sPhoneNumber, int phoneNrType )
  {
      voipInNr = phoneNumberVoipIn;
      // A type code with no match, such as 5, is stored as Unspecified rather than rejected.
      mPhoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.parse( phoneNrType ), sPhoneNumber), bVerified));
  }

  Cli callerId;
  /**
   * This callback is invoked by the native GetCli. It replaces callerId with a new object each
   * time.
   */
  public void GetCliResult ( String phoneNumber, boolean restricted )
  {
     callerId = new Cli(phoneNumber, restricted);
  }

  public native int SetSIPUserAccount (  String sProxyServer,
                                         String sRegisterServer,
                                         String sUserName,
                                         String sPassword,
                                         int iProxyServerPort,
                                         String sPhoneNr,
                                         int iAutoLogin );

    public native int SetCli( String sPhoneNr, boolean bRestricted );
    public native int SetPhoneNrInfo( int iVerificationType, int[] asVerifyPhoneNumberType, String[] asVerifyPhoneNumber );
    public native int VerifyPhoneNr( int iVerifyPhoneNrType, String sPhoneNumber, int iErrorLevelForTesting );
    public native int VerifyPhoneNrCode( int iVerifyPhoneNrType, String sPhoneNumber, String sVerificationCode );

  /**
   * Starts a narrator verification request for this phone number.
   *
   * @param phoneNumber the phone number to verify
   * @return result code of the request
   */
  public int startNarratorVerificationRequest(int[] referencePtr, String phoneNumber) {
      Trace.log(this, "startNarratorVerificationRequest - phoneNumber=%s", phoneNumber);
      return StartNarratorVerificationRequest(referencePtr, phoneNumber);
  }

  /**
   * stop a previously started narrator verification process.
   *
   * @param systemReference is the referenceId of the
   * previously started process.
   */
  public void cancelNarratorVerificationRequest(int systemReference) {
      Trace.log(this, "cancelNarratorVerificationRequest - iSystemReference=%d", systemReference);
      CancelNarratorVerificationRequest(systemReference);
  }

  /**
   * Starts an sms verification request for this phone number.
   *
   * @param phoneNumber the phone number to verify
   * @return result code of the request
   */
  public int startSmsVerificationRequest(int[] referencePtr, String phoneNumber) {
      Trace.log(this, "startSmsVerificationRequest - phoneNumber=%s", phoneNumber);
      return StartSmsVerificationRequest(referencePtr, phoneNumber);
  }

  /**
   * stop a previously started sms verification process.
   *
   * @param systemReference is the referenceId of the
   * previously started process.
   */
  public void cancelSmsVerificationRequest(int systemReference) {
      Trace.log(this, "CancelSmsVerificationRequest - iSystemReference=%d", systemReference);
      CancelSmsVerificationRequest(systemReference);
  }

  /**
   * Starts the validation of a received verification code for this phone number.
   *
   * @param phoneNumber the phone number to verify
   * @param verificationCode the received verification code
   * @return result code of the request
   */
  public int startValidateVerificationRequest(int[] referencePtr, String phoneNumber, String verificationCode ) {
      Trace.log(this, "startValidateVerificationRequest - phoneNumber=%s", phoneNumber);
      return StartValidateVerificationRequest( referencePtr, phoneNumber, verificationCode );
  }

  /**
   * stop a previously started validate verification process.
   *
   * @param systemReference is the referenceId of the
   * previously started process.
   */
  public void cancelValidateVerificationRequest(int systemReference) {
      Trace.log(this, "cancelValidateVerificationRequest - iSystemReference=%d", systemReference);
      CancelValidateVerificationRequest(systemReference);
  }


    /**
     * Sends feedback information to the server.
     *
     * @param systemReferences an array of reference Ids (int)
     * used to identify the feedback.
     *
     * @param description a String containing the feedback message
     * @param issueType the designated area of the issue
     * @param contactPhoneNumber a String containing the callers phone number
     * to be contacted
     */
    public int SendFeedBack(int[] systemReferences, String description, EIssueType issueType, String contactPhoneNumber) {
        // The issue type is sent to native code as its id, 0 to 7.
        return SendFeedback(systemReferences, description, issueType.getId(), contactPhoneNumber);
    }

  /**
   * The constructor is private, so instances come only from getInstance, which always pairs
   * construction with Init.
   */
  private UserAccount()
  {
  }

  public static class Cli {
        public String phoneNr;
        public boolean restricted;

        public Cli(String phoneNr, boolean restricted) {
            super();
            this.phoneNr = phoneNr;
            this.restricted = restricted;
        }
    }

  /**
   * Information about phone numbers and their type.
   *
   * This class contains phone numbers, their type and the verify status.
   */
  public static class PhoneNumberInfo {

      /**
       * Information about the VOIP phone in number.
       */
      public String VoipInNr;

      /**
       * List of phone numbers.
       */
      public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
  }

  /**
   * Information about a phone number and its verify status.
   *
   * This class contains verify information for a phone number.
   * The verify status of the phone number and the phone number itself.
   */
  public static class PhoneVerifyInfo {

      public PhoneVerifyInfo(PhoneInfo aPhoneInfo, boolean bVerified) {
          phoneInfo = aPhoneInfo;
          verified = bVerified;
      }

      /**
       * Information about a phone number.
       */
      public PhoneInfo phoneInfo;

      /**
       * Verification status of a phone number.
       */
      public boolean verified;
  }

  /**
   * Information about a phone number.
   *
   * This class contains information about phone numbers,
   * like the number  itself and the type of the number (mobile, office, etc).
   */
  public static class PhoneInfo implements Comparable<PhoneInfo> {

      public PhoneInfo(PhoneNumberType aPhoneNrType, String aPhoneNr) {
          phoneNrType = aPhoneNrType;
          phoneNr = aPhoneNr;
      }

      public PhoneNumberType phoneNrType;
      public String phoneNr;


      /**
       * Compares the type first and then the number, both in reverse order.
       */
      @Override
      public int compareTo(PhoneInfo other) {

          int result = -1;

          if (other == null) {
              result = 1;
          } else {

              // This compares enum declaration order, not the id values. The order is the same
              // here only because the constants are declared in ascending id order.
              result = other.phoneNrType.compareTo(phoneNrType);
              if (result == 0) {
                  result = other.phoneNr.compareTo(phoneNr);
              }
          }

          return result;
      }
  }

  public static enum EIssueType {

      issueTypeAudio          (0),      ///< audio issue
      issueTypeConnectivity   (1),      ///< connectivity issue
      issueTypeStability      (2),      ///< stability issue
      issueTypeUserInterface  (3),      ///< user interface issue
      issueTypeAccount        (4),      ///< account issue
      issueTypeSuggestion     (5),      ///< improvement suggestion
      issueTypeNotListed      (6),      ///< other
      issueTypeForgotPassword (7);       ///< forgot password

      private final int id;

      EIssueType(int id) {
          this.id = id;
      }

      public int getId() {
          return id;
      }

      /**
       * Each id equals the constant's declaration index, 0 to 7. Any other value throws
       * InvalidParameterException.
       */
      public static EIssueType parse(int aiEIssueType) {

          EIssueType eIssueType = null;

          switch(aiEIssueType) {
          case 0:
              eIssueType = issueTypeAudio;
              break;
          case 1:
              eIssueType = issueTypeConnectivity;
              break;
          case 2:
              eIssueType = issueTypeStability;
              break;
          case 3:
              eIssueType = issueTypeUserInterface;
              break;
          case 4:
              eIssueType = issueTypeAccount;
              break;
          case 5:
              eIssueType = issueTypeSuggestion;
              break;
          case 6:
              eIssueType = issueTypeNotListed;
              break;
          case 7:
              eIssueType = issueTypeForgotPassword;
              break;
          default:
              throw new InvalidParameterException();
          }

          return eIssueType;
      }
  }

  public static enum PhoneNumberType {

    Unspecified(0),
    Home(1),
    Office(2),
    Mobile(3),
    VOIPIn(99); // The PSTN number

    private final int id;

    PhoneNumberType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Unknown codes become Unspecified instead of throwing, unlike EIssueType.parse and
     * InvitationType.parse.
     */
    public static PhoneNumberType parse(int aiPhoneNrType) {

        PhoneNumberType ePhoneNumberType = null;

        switch(aiPhoneNrType) {
        case 0:
            ePhoneNumberType = Unspecified;
            break;
        case 1:
            ePhoneNumberType = Home;
            break;
        case 2:
            ePhoneNumberType = Office;
            break;
        case 3:
            ePhoneNumberType = Mobile;
            break;
        case 99:
            ePhoneNumberType = VOIPIn;
            break;
        default:
            ePhoneNumberType = Unspecified;
            break;
        }

        return ePhoneNumberType;
    }
  }

  public static enum VerificationType {

    Unknown(0),
    Sms(1),
    Narrator(2);

    private final int id;

    VerificationType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Unknown codes become Unknown instead of throwing.
     */
    public static VerificationType parse(int aiVerificationType) {

        VerificationType eVerification = null;

        switch(aiVerificationType) {
        case 0:
            eVerification = Unknown;
            break;
        case 1:
            eVerification = Sms;
            break;
        case 2:
            eVerification = Narrator;
            break;
        default:
            eVerification = Unknown;
            break;
        }
        return eVerification;
    }
  }


  /**
   * The invitation type.
   *
   * This enum type defines the different type of invitations
   * for sending invitations.
   *
   */
  public static enum InvitationType {

      /**
       * Invitation by email.
       */
      invitationTypeEmail(0x4b),

      /**
       * Invitation by sms.
       */
      invitationTypeSms(0x4c);


      private final int id;

      InvitationType(int id) {
          this.id = id;
      }

      public int getId() {
          return id;
      }

      /**
       * Only 0x4b and 0x4c are accepted. Any other value throws InvalidParameterException.
       */
      public static InvitationType parse(int aiInvitationType)
      {
          InvitationType eInvitationType;

          switch(aiInvitationType)
          {
          case 0x4b:
              eInvitationType = invitationTypeEmail;
              break;
          case 0x4c:
              eInvitationType = invitationTypeSms;
              break;
          default:
              throw new InvalidParameterException();
          }

          return eInvitationType;
      }
  };


    /**
     * These are the feature ids passed to IsFeatureEnabled.
     */
    public static final int FEATURE_VOIP = 0;
    public static final int FEATURE_SMS = 1;
    public static final int FEATURE_CALLERID = 2;
    public static final int FEATURE_PHONE2PHONE = 3;
    public static final int FEATURE_LOCALACCESS = 4;
    public static final int FEATURE_FEATURE1 = 5;

    public static final int FEATURE_MOBILETOPUP = 6;

    /**
     * This is the sentinel that marks m_iOutputArgCountry as not set by the native call.
     */
    public final static int NO_COUNTRY = -1;

    /**
     * This creates the single instance lazily and calls the native Init once, before the instance
     * is first returned. It has no synchronization, so concurrent first calls could each create
     * and initialize an instance.
     */
    public static UserAccount getInstance()
    {
        if (instance == null) {
            instance = new UserAccount();
            instance.Init();
        }
        return instance;
    }
    private static UserAccount instance = null;
}
