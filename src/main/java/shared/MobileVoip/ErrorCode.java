/*
 * Converts numeric error codes into enum constants and turns those constants into dialog titles
 * and message texts for display. The numbers fall into blocks by thousands, and most blocks end in
 * a catch-all at x999. fromCode maps an int to its constant through an explicit switch and falls
 * back to eUnknownError for any number it does not list. getTitle and getMessage pick an Android
 * string resource for the constant and pass its text through the ErrorServerInfo singleton's
 * GetHeader or GetMediumText, returning whatever that produces. Both methods first write the given
 * Context into one shared static field and read it from there, so the last Context passed stays
 * referenced between calls.
 */
package shared.MobileVoip;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import solredor.VoipStunt.R;

/**
 * Each constant carries its own number, fixed in its declaration and independent of its ordinal,
 * so fromCode and getCode never depend on where a constant sits in this list.
 */
public enum ErrorCode
{
    /**
     * eNoError is what fromCode returns for 0. eUnknownError is the fallback for any unlisted
     * number, and fromCode(1) also lands in the default branch and yields eUnknownError, so its
     * number still round-trips.
     */
    eNoError(0), eUnknownError(1),

    /**
     * Call-control codes run from 1001 to 1013 without gaps. A number in the gap, such as 1500, is
     * not mapped and becomes eUnknownError in fromCode.
     */
    callControlUserNotLoggedOn(1001),
    callControlWrongState(1002),
    callControlCorruptCallControlMessage(1003),
    callControlCallControlMessageMissingIE(1004),
    callControlCorruptSimpleCallControlMessage(1005),
    callControlSimpleCallControlMessageMissingIE(1006),
    callControlInvalidSimpleCallControlMessage(1007),
    callControlRingingStateError(1008),
    callControlConnectedStateError(1009),
    callControlCorruptBearerMessage(1010),
    callControlUnsupportedCodec(1011),
    callControlMissingMediaAddressInboundCall(1012),
    callControlCorruptAdditionalCallControlVoipBearerMessage(1013),
    /**
     * 1998 sits directly below the block's catch-all 1999, and fromCode lists both explicitly.
     */
    callControlSwitchingCS(1998),
    callControlUnknownError(1999),

    /**
     * User-account codes run contiguously from 2001 to 2031, then jump to 2100–2108, 2200–2201 and
     * the catch-all 2999.
     */
    userAccountCorruptUserAccountMessage(2001),
    userAccountMessageMissingIE(2002),
    userAccountNoUserAccount(2003),
    userAccountStoreUserAccountFailed(2004),
    userAccountStoreNewUserAccountFailed(2005),
    userAccountRegistrationFailedConnectionDown(2006),
    userAccountCheckVerificationCodeConnectionDown(2007),
    userAccountInvalidCreateUserData(2008),
    userAccountCheckVerificationCodeCodeTooShort(2009),
    userAccountCheckVerificationCodeCodeInvalid(2010),

    userAccountRegistrationFailedDiffPasswords(2011),
    userAccountRegistrationFailedUsernameFormatInvalid(2012),
    userAccountRegistrationFailedUsernameInUse(2013),
    userAccountRegistrationFailedRegistrationInProgress(2014),
    userAccountRegistrationFailedPasswordTooWeak(2015),
    userAccountCheckVerificationCodeTooManyAttempts(2016),
    userAccountRegistrationWebsiteUnavailable(2017),
    userAccountCheckVerificationCodePhoneBusy(2018),
    userAccountCheckVerificationCodePhoneNotAnswered(2019),
    userAccountCheckVerificationCodeDailingFailed(2020),

    userAccountNewVerificationCodeConnectionDown(2021),
    userAccountCheckVerificationCodeNotMobileNumber(2022),
    userAccountCheckVerificationCodeSendSmsFailed(2023),
    userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
    userAccountHttpRequestError(2025),
    userAccountHttpRequestFailed(2026),
    userAccountRegistrationVTPStopped(2027),
    userAccountRegistrationVTPNoHTTPResult(2028),
    userAccountRegistrationVTPDecodeError(2029),
    userAccountRegistrationVTPConnectFailed(2030),

    userAccountRegistrationVTPConnectRefused(2031),
    /**
     * The numbering restarts at 2100 here, so any number from 2032 to 2099 has no constant and
     * fromCode turns it into eUnknownError.
     */
    userAccountRegistrationInvalidPasswordTooShort(2100),
    userAccountRegistrationInvalidPasswordTooLong(2101),
    userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
    userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
    userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
    userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
    userAccountRegistrationInvalidPasswordReservedWord(2106),
    userAccountConnectionDown(2107),
    userAccountInvalidPassword(2108),


    /**
     * Logon codes start their own run at 2200. getTitle gives both of them the login-failed title
     * rather than the registration title.
     */
    userAccountLogonInvalidClientVersion(2200),
    userAccountLogonInvalidUsernamePassword(2201),
    userAccountUnknownError(2999),

    /**
     * Connection codes run contiguously from 3001 to 3029, with 3999 as the catch-all.
     */
    connectionsNoProxyIpAddressInList(3001),
    connectionsGetProxyIpAddressListFailed(3002),

    connectionsNoPasIpAddressInList(3003),
    connectionsGetPasIpAddressListFailed(3004),

    connectionsStartConnectionFailed(3005),
    connectionsConnectingFailed(3006),
    connectionsNoProxyAddress(3007),
    connectionsNoPasAddress(3008),
    connectionsNoConnectionAdmin(3009),
    connectionsInvalidDataSize(3010),
    connectionsVTPDecodeError(3011),
    connectionsNoPasAddressFromServer(3012),
    connectionsNoPasAddressFromServerTimeout(3013),
    connectionsCorruptPasMessage(3014),
    connectionsNoCSIpAddressInList(3015),
    connectionsGetCSIpAddressListFailed(3016),
    connectionsNoCSAddress(3017),
    connectionsCorruptCSMessage(3018),
    connectionsInvalidSignalingConnection(3019),
    connectionsConnectionPointerCorrupt(3020),
    connectionsTx_VtpTcpSessionStartFailed(3021),
    connectionsUnsupportedType(3022),
    connectionsTx_UdpRtpSessionStartFailed(3023),
    connectionsInvalidPasConnection(3024),
    connectionsStateError(3025),
    connectionsVtpError(3026),
    /**
     * The constants for 3027 to 3029 use the singular "connection" prefix rather than
     * "connections". Code that matches connection errors by name has to allow for both spellings.
     */
    connectionAlreadyClosing(3027),
    connectionStateError(3028),
    connectionLostError(3029),
    connectionsUnknownError(3999),

    /**
     * Media codes cover only 4001–4003 and the catch-all 4999.
     */
    mediaCodecError(4001),
    mediaInWrongSession(4002),
    mediaReferenceError(4003),
    mediaUnknownError(4999),

    /**
     * Session codes run from 5001 to 5009 with catch-all 5999. getMessage gives the four from 5006
     * to 5009 their own texts.
     */
    sessionNotFound(5001),
    sessionConnectionDown(5002),
    sessionCorruptMessage(5003),
    sessionHandleMessageNotFound(5004),
    sessionUnknownMessage(5005),
    sessionUserNotFound(5006),
    sessionUserOffline(5007),
    sessionWakingDeviceFailed(5008),
    sessionCodecError(5009),
    sessionUnknownError(5999),

    /**
     * Charge codes cover 6001, 6002 and the catch-all 6999.
     */
    chargeCorruptMessage(6001),
    chargeReferenceNotFound(6002),
    chargeUnknownError(6999),

    /**
     * The chat block puts its catch-all at 7000 instead of 7999, so fromCode(7999) finds no case
     * and returns eUnknownError rather than chatUnknownError.
     */
    chatUnknownError(7000),
    chatMessageToYourself(7001),

    chatStorageError(7002);

    /**
     * This is the number sent and compared outside the enum. Adding a constant also needs a
     * matching case in fromCode; otherwise its number decodes as eUnknownError.
     */
    private final int code;

    /**
     * Enum constructors run once for each constant during class initialisation. The number is
     * stored unchanged and is not checked for duplicates.
     */
    ErrorCode(int c)
    {
        this.code = c;
    }

    /**
     * For every constant declared here, fromCode(x.getCode()) returns x again, including
     * eUnknownError, whose number 1 reaches fromCode's default branch.
     */
    public int getCode()
    {
        return this.code;
    }

/**
 * Never returns null and never throws, for any int, including negative values. Any number without
 * a case becomes eUnknownError, so a caller cannot tell an unlisted code from a real code 1 by the
 * result alone.
 */
public static ErrorCode fromCode(int c)
{
    ErrorCode result;
    // The cases are written out by hand instead of scanning values(), so each number listed above
    // must be repeated here with its constant.
    switch (c) {
        case 1001:
            result = callControlUserNotLoggedOn;
            break;
        case 1002:
            result = callControlWrongState;
            break;
        case 1003:
            result = callControlCorruptCallControlMessage;
            break;
        case 1004:
            result = callControlCallControlMessageMissingIE;
            break;
        case 1005:
            result = callControlCorruptSimpleCallControlMessage;
            break;
        case 1006:
            result = callControlSimpleCallControlMessageMissingIE;
            break;
        case 1007:
            result = callControlInvalidSimpleCallControlMessage;
            break;
        case 1008:
            result = callControlRingingStateError;
            break;
        case 1009:
            result = callControlConnectedStateError;
            break;
        case 1010:
            result = callControlCorruptBearerMessage;
            break;
        case 1011:
            result = callControlUnsupportedCodec;
            break;
        case 1012:
            result = callControlMissingMediaAddressInboundCall;
            break;
        case 1013:
            result = callControlCorruptAdditionalCallControlVoipBearerMessage;
            break;

        case 1998:
            result = callControlSwitchingCS;
            break;
        case 1999:
            result = callControlUnknownError;
            break;

        case 2001:
            result = userAccountCorruptUserAccountMessage;
            break;
        case 2002:
            result = userAccountMessageMissingIE;
            break;
        case 2003:
            result = userAccountNoUserAccount;
            break;
        case 2004:
            result = userAccountStoreUserAccountFailed;
            break;
        case 2005:
            result = userAccountStoreNewUserAccountFailed;
            break;
        case 2006:
            result = userAccountRegistrationFailedConnectionDown;
            break;
        case 2007:
            result = userAccountCheckVerificationCodeConnectionDown;
            break;
        case 2008:
            result = userAccountInvalidCreateUserData;
            break;
        case 2009:
            result = userAccountCheckVerificationCodeCodeTooShort;
            break;
        case 2010:
            result = userAccountCheckVerificationCodeCodeInvalid;
            break;

        case 2011:
            result = userAccountRegistrationFailedDiffPasswords;
            break;
        case 2012:
            result = userAccountRegistrationFailedUsernameFormatInvalid;
            break;
        case 2013:
            result = userAccountRegistrationFailedUsernameInUse;
            break;
        case 2014:
            result = userAccountRegistrationFailedRegistrationInProgress;
            break;
        case 2015:
            result = userAccountRegistrationFailedPasswordTooWeak;
            break;
        case 2016:
            result = userAccountCheckVerificationCodeTooManyAttempts;
            break;
        case 2017:
            result = userAccountRegistrationWebsiteUnavailable;
            break;
        case 2018:
            result = userAccountCheckVerificationCodePhoneBusy;
            break;
        case 2019:
            result = userAccountCheckVerificationCodePhoneNotAnswered;
            break;
        case 2020:
            result = userAccountCheckVerificationCodeDailingFailed;
            break;

        case 2021:
            result = userAccountNewVerificationCodeConnectionDown;
            break;
        case 2022:
            result = userAccountCheckVerificationCodeNotMobileNumber;
            break;
        case 2023:
            result = userAccountCheckVerificationCodeSendSmsFailed;
            break;
        case 2024:
            result = userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
            break;
        case 2025:
            result = userAccountHttpRequestError;
            break;
        case 2026:
            result = userAccountHttpRequestFailed;
            break;
        case 2027:
            result = userAccountRegistrationVTPStopped;
            break;
        case 2028:
            result = userAccountRegistrationVTPNoHTTPResult;
            break;
        case 2029:
            result = userAccountRegistrationVTPDecodeError;
            break;
        case 2030:
            result = userAccountRegistrationVTPConnectFailed;
            break;

        case 2031:
            result = userAccountRegistrationVTPConnectRefused;
            break;
        case 2100:
            result = userAccountRegistrationInvalidPasswordTooShort;
            break;
        case 2101:
            result = userAccountRegistrationInvalidPasswordTooLong;
            break;
        case 2102:
            result = userAccountRegistrationInvalidPasswordInvalidCharacter;
            break;
        case 2103:
            result = userAccountRegistrationInvalidPasswordSameAsAccountName;
            break;
        case 2104:
            result = userAccountRegistrationInvalidPasswordAllTheSameCharacters;
            break;
        case 2105:
            result = userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
            break;
        case 2106:
            result = userAccountRegistrationInvalidPasswordReservedWord;
            break;
        case 2107:
            result = userAccountConnectionDown;
            break;
        case 2108:
            result = userAccountInvalidPassword;
            break;

        case 2200:
            result = userAccountLogonInvalidClientVersion;
            break;
        case 2201:
            result = userAccountLogonInvalidUsernamePassword;
            break;
        case 2999:
            result = userAccountUnknownError;
            break;

        case 3001:
            result = connectionsNoProxyIpAddressInList;
            break;
        case 3002:
            result = connectionsGetProxyIpAddressListFailed;
            break;
        case 3003:
            result = connectionsNoPasIpAddressInList;
            break;
        case 3004:
            result = connectionsGetPasIpAddressListFailed;
            break;

        case 3005:
            result = connectionsStartConnectionFailed;
            break;
        case 3006:
            result = connectionsConnectingFailed;
            break;
        case 3007:
            result = connectionsNoProxyAddress;
            break;
        case 3008:
            result = connectionsNoPasAddress;
            break;
        case 3009:
            result = connectionsNoConnectionAdmin;
            break;
        case 3010:
            result = connectionsInvalidDataSize;
            break;
        case 3011:
            result = connectionsVTPDecodeError;
            break;
        case 3012:
            result = connectionsNoPasAddressFromServer;
            break;
        case 3013:
            result = connectionsNoPasAddressFromServerTimeout;
            break;
        case 3014:
            result = connectionsCorruptPasMessage;
            break;
        case 3015:
            result = connectionsNoCSIpAddressInList;
            break;
        case 3016:
            result = connectionsGetCSIpAddressListFailed;
            break;
        case 3017:
            result = connectionsNoCSAddress;
            break;
        case 3018:
            result = connectionsCorruptCSMessage;
            break;
        case 3019:
            result = connectionsInvalidSignalingConnection;
            break;
        case 3020:
            result = connectionsConnectionPointerCorrupt;
            break;
        case 3021:
            result = connectionsTx_VtpTcpSessionStartFailed;
            break;
        case 3022:
            result = connectionsUnsupportedType;
            break;
        case 3023:
            result = connectionsTx_UdpRtpSessionStartFailed;
            break;
        case 3024:
            result = connectionsInvalidPasConnection;
            break;
        case 3025:
            result = connectionsStateError;
            break;
        case 3026:
            result = connectionsVtpError;
            break;
            // These three cases are indented differently but belong to the same switch. Each ends
            // in its own break and does not fall through.
            case 3027:
                result = connectionAlreadyClosing;
                break;
            case 3028:
                result = connectionStateError;
                break;
            case 3029:
                result = connectionLostError;
                break;
        case 3999:
            result = connectionsUnknownError;
            break;

        case 4001:
            result = mediaCodecError;
            break;
        case 4002:
            result = mediaInWrongSession;
            break;
        case 4003:
            result = mediaReferenceError;
            break;
        case 4999:
            result = mediaUnknownError;
            break;

        case 5001:
            result = sessionNotFound;
            break;
        case 5002:
            result = sessionConnectionDown;
            break;
        case 5003:
            result = sessionCorruptMessage;
            break;
        case 5004:
            result = sessionHandleMessageNotFound;
            break;
        case 5005:
            result = sessionUnknownMessage;
            break;
        case 5006:
            result = sessionUserNotFound;
            break;
        case 5007:
            result = sessionUserOffline;
            break;
        case 5008:
            result = sessionWakingDeviceFailed;
            break;
        case 5009:
            result = sessionCodecError;
            break;
        case 5999:
            result = sessionUnknownError;
            break;

        case 6001:
            result = chargeCorruptMessage;
            break;
        case 6002:
            result = chargeReferenceNotFound;
            break;
        case 6999:
            result = chargeUnknownError;
            break;
        case 7000:
            result = chatUnknownError;
            break;
        case 7001:
            result = chatMessageToYourself;
            break;
        case 7002:
            result = chatStorageError;
            break;
        // Case order does not matter in a switch, so checking 0 near the end changes nothing:
        // fromCode(0) returns eNoError directly.
        case 0:
            result = eNoError;
            break;
        // Reached by every number not listed, for example fromCode(2050), fromCode(8000) or
        // fromCode(-5), all of which return eUnknownError.
        default:
            result = eUnknownError;
            break;
    }
    return result;
}
/**
 * Shared by getTitle and getMessage and overwritten at the start of each call. Nothing clears it,
 * so it keeps the most recent Context alive after the call returns, and concurrent callers write
 * to the same field.
 */
private static Context context;
/**
 * Chooses a title resource by constant and returns ErrorServerInfo.getInstance().GetHeader applied
 * to that resource's text. A null code makes the switch throw NullPointerException, and a null
 * Context fails at the first context.getResources() call.
 */
public static String getTitle(ErrorCode code, Context ct)
{
    String result;
    // Every branch below reads the static field rather than the parameter, so the field must be
    // set before the switch.
    context = ct;
    switch (code)
    {
        // The registration and password-rule constants from here down to the next group all
        // resolve to the same registration-failed title resource, so they show identical titles
        // even though getMessage gives them different texts.
        case userAccountRegistrationFailedUsernameInUse:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationInvalidPasswordTooShort:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationInvalidPasswordTooLong:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationInvalidPasswordInvalidCharacter:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationInvalidPasswordSameAsAccountName:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationInvalidPasswordReservedWord:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        // These three labels fall through to one branch, so a weak password, all-identical
        // characters and an increasing or decreasing sequence all get the registration-failed
        // title.
        case userAccountRegistrationFailedPasswordTooWeak:
        case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
        case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:

            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        // The four constants from userAccountConnectionDown to
        // userAccountLogonInvalidUsernamePassword use the login-failed title resource instead of
        // the registration one.
        case userAccountConnectionDown:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
            break;
        case userAccountInvalidPassword:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
            break;
        case userAccountLogonInvalidClientVersion:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
            break;

        case userAccountLogonInvalidUsernamePassword:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
            break;

        // These two registration failures are listed after the logon group, but they use the
        // registration-failed title like the earlier password cases.
        case userAccountRegistrationFailedDiffPasswords:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;
        case userAccountRegistrationFailedUsernameFormatInvalid:
            result = ErrorServerInfo.getInstance().
                    GetHeader(context.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
            break;

        // These five explicit cases use the same resource as the default branch below, so they
        // return exactly what the default would. Listing them changes no result for these
        // constants.
        case connectionLostError:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
        case sessionUserNotFound:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
        case sessionUserOffline:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
        case sessionWakingDeviceFailed:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
        case sessionCodecError:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
        // Every constant not named above gets the generic title here, for example
        // callControlWrongState, mediaCodecError or eNoError.
        default:
            result = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
            break;
    }
    return result;
}
/**
 * Has the same structure as getTitle but chooses a message resource and passes its text through
 * GetMediumText. It has the same null behaviour and also overwrites the shared static Context
 * first.
 */
public static String getMessage(ErrorCode code, Context ct)
{
    String result;
    // Set before the switch for the same reason as in getTitle: the branches read the field, not
    // the parameter.
    context = ct;
    switch (code)
    {
        // Unlike the titles, each registration and password case here has its own message
        // resource, so, for example, a too-short and a too-long password show different texts
        // under the same title.
        case userAccountRegistrationFailedUsernameInUse:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse));
            break;
        case userAccountRegistrationInvalidPasswordTooShort:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort));
            break;
        case userAccountRegistrationInvalidPasswordTooLong:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong));
            break;
        case userAccountRegistrationInvalidPasswordInvalidCharacter:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter));
            break;
        case userAccountRegistrationInvalidPasswordSameAsAccountName:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName));
            break;
        case userAccountRegistrationInvalidPasswordReservedWord:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord));
            break;
        // These three labels fall through to one message, so
        // userAccountRegistrationInvalidPasswordAllTheSameCharacters (2104) and
        // userAccountRegistrationInvalidPasswordIncreasingOrDecreasing (2105) show the same text
        // as userAccountRegistrationFailedPasswordTooWeak (2015).
        case userAccountRegistrationFailedPasswordTooWeak:
        case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
        case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak));
            break;
        // Each logon-related constant gets its own message resource, while getTitle gives all four
        // one shared login-failed title.
        case userAccountConnectionDown:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountConnectionDown));
            break;
        case userAccountInvalidPassword:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountInvalidPassword));
            break;
        case userAccountLogonInvalidClientVersion:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion));
            break;

        case userAccountLogonInvalidUsernamePassword:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword));
            break;

        case userAccountRegistrationFailedDiffPasswords:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords));
            break;
        case userAccountRegistrationFailedUsernameFormatInvalid:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid));
            break;

        // Each connection-lost and session case has a dedicated message resource, so these five
        // differ from the default text even though their titles match the default title.
        case connectionLostError:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_connectionLostError));
            break;
        case sessionUserNotFound:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_sessionUserNotFound));
            break;
        case sessionUserOffline:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_sessionUserOffline));
            break;
        case sessionWakingDeviceFailed:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed));
            break;
        case sessionCodecError:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_sessionCodecError));
            break;
        // Every other constant ends up here with the generic message, for example
        // userAccountCheckVerificationCodePhoneBusy (2018), callControlUnsupportedCodec (1011) or
        // eNoError. A code that fromCode turned into eUnknownError also shows this text.
        default:
            result = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default));
            break;
    }
    return result;
}
}
