// Stand-in for the native engine libGarleLin (not rebuilt): UserAccount's natives. The account the
// app sets or registers is stored and accepted at log-on; phone numbers are kept, and a number
// becomes verified when it is validated with the code issued for it. What only the provider's
// server knows (balance, currency, features, URLs, provider lists) is empty unless a test sets it;
// in-app products answer unpaid.
package enginestub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;

@Implements(UserAccount.class)
public class ShadowUserAccount {
    private static final int TCP = IUserAccount.ConnectionType.TCP.getId();
    /** The app's AlertResultCode.rcValidateInvalidCode. */
    private static final int INVALID_CODE = 100000;

    private static volatile String userName, password, provider = "", proxyHost = "", registrarHost = "";
    private static volatile int proxyPort = -1, registrarPort = -1, countryCode = -1;
    private static volatile String cli = "", voipInNumber = "";
    private static volatile boolean cliRestricted;
    private static final Map<String, Integer> numbers = new LinkedHashMap<String, Integer>();
    private static final Set<String> verified = new HashSet<String>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Set<Integer> cancelled = new HashSet<Integer>();
    private static final Set<Integer> features = ConcurrentHashMap.newKeySet();
    private static volatile boolean loggedOn;
    private static volatile Float balance;
    private static volatile String currency = "";
    private static volatile String autoLoginUrl, topUpUrl;
    private static volatile Object[] providers = {new int[0], new int[0], new int[0], new String[0]};
    private static volatile int logonError, registrationError, verificationError;
    private static volatile String logonErrorText = "";
    private static final Random random = new Random();
    private static volatile int feedbackError;

    @RealObject
    private UserAccount realUserAccount;

    static synchronized void setAccount(String user, String pw) {
        userName = user;
        password = pw;
    }

    /** Whether the account the app's storage gave at Init can log on (it has a password). */
    static boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    /** Logs the stored account on: LoggingOn, then LoggedOn (or the refusal a test set). */
    static void logOn() {
        Engine.later(() -> {
            if (!Engine.app().ConnectionsIsDataConnectionAvailable()) {
                logonResult(UserState.NoInternet, 0, "");
                return;
            }
            logonResult(UserState.LoggingOn, 0, "");
            Engine.step();
            if (logonError != 0) {
                logonResult(UserState.LoggedOnFailed, logonError, logonErrorText);
                return;
            }
            logonResult(UserState.LoggedOn, 0, "");
            reportBalance();
        });
    }

    private static void reportBalance() {
        Float value = balance;
        if (value != null && loggedOn) {
            Engine.app().UserAccountUserBalanceInformationString(value, currency);
        }
    }

    private static void logonResult(UserState state, int error, String text) {
        loggedOn = state == UserState.LoggedOn;
        Engine.app().UserAccountUserLogonResult(TCP, state.getId(), error, text);
    }

    private static boolean isCancelled(int ref) {
        synchronized (cancelled) {
            return cancelled.remove(ref);
        }
    }

    private static void cancel(int ref) {
        synchronized (cancelled) {
            cancelled.add(ref);
        }
    }

    @Implementation
    protected void SetPushToken(String token, String tokenType, int packageOption) {
        Engine.record("SetPushToken " + token + " " + tokenType);
    }

    /** The device's contacts the app gives when the engine asks for them: a name for each number. */
    @Implementation
    protected void SetContactList(String[] captions, String[] numbers, int count) {
        StringBuilder list = new StringBuilder("SetContactList");
        for (int i = 0; i < count; i++) list.append(i == 0 ? " " : ", ").append(captions[i]).append(' ').append(numbers[i]);
        Engine.record(list.toString());
    }

    @Implementation
    protected int StartLogin(String user) {
        Engine.record("StartLogin " + user);
        userName = user;
        logOn();
        return 0;
    }

    /** Arguments as the app passes them: user, password, provider, server host, port, registrar, port. */
    @Implementation
    protected int SetSIPUserAccount(String user, String pw, String sipProvider, String serverHost, int port, String registrar, int regPort) {
        Engine.record("SetSIPUserAccount " + user + " " + sipProvider + " " + serverHost + ":" + port + " " + registrar + ":" + regPort);
        setAccount(user, pw);
        provider = sipProvider;
        proxyHost = serverHost;
        proxyPort = port;
        registrarHost = registrar;
        registrarPort = regPort;
        Engine.app().ConfigurationStorageStoreUserAccount(ShadowCGarleLin.PASSWORD_KEY, user, pw);
        logOn();
        return 0;
    }

    @Implementation
    protected void LogOff() {
        Engine.record("LogOff");
        // Signing out forgets the stored password: a new start asks for the account again.
        Engine.later(() -> {
            Engine.app().ConfigurationStorageStoreUserAccount(ShadowCGarleLin.PASSWORD_KEY, userName, "");
            logonResult(UserState.LoggedOff, 0, "");
        });
    }

    /** Arguments as the registration screen passes them: product ids, then user, password, country, e-mail, phone. */
    @Implementation
    protected void CreateMVUser(int wxxProductId, int productId, int brandId, String user, String pw, int country, String email, String phone) {
        Engine.record("CreateMVUser " + user + " " + country + " " + email + " " + phone);
        if (registrationError != 0) {
            int error = registrationError;
            Engine.later(() -> Engine.app().UserAccountCreateAccountResult(TCP, false, error, 0));
            return;
        }
        setAccount(user, pw);
        countryCode = country;
        Engine.later(() -> {
            Engine.app().ConfigurationStorageStoreUserAccount(ShadowCGarleLin.PASSWORD_KEY, user, pw);
            Engine.app().UserAccountCreateAccountResult(TCP, true, 0, 0);
        });
        logOn();
    }

    @Implementation
    protected int GetSIPUserAccount() {
        Engine.sameRun();
        if (userName == null) {
            return 1;
        }
        realUserAccount.m_sOutputArgUserName = userName;
        realUserAccount.m_sOutputArgPassword = password;
        realUserAccount.m_sOutputArgSIPProviderName = provider;
        realUserAccount.m_sOutputArgProxyHost = proxyHost;
        realUserAccount.m_iOutputArgProxyPort = proxyPort;
        realUserAccount.m_sOutputArgRegistrarHost = registrarHost;
        realUserAccount.m_iOutputArgRegistrarPort = registrarPort;
        return 0;
    }

    /** The country given at registration; none otherwise. */
    @Implementation
    protected int GetCountryCode() {
        Engine.sameRun();
        if (countryCode == -1) {
            return 1;
        }
        realUserAccount.m_iOutputArgCountryCode = countryCode;
        return 0;
    }

    @Implementation
    protected String GetCurrency() {
        Engine.sameRun();
        return currency;
    }

    @Implementation
    protected boolean IsFeatureEnabled(int feature) {
        Engine.sameRun();
        return features.contains(feature);
    }

    @Implementation
    protected int SetPhoneNrInfo(int count, int[] types, String[] phoneNumbers) {
        Engine.record("SetPhoneNrInfo " + count);
        synchronized (numbers) {
            numbers.clear();
            for (int i = 0; i < count; i++) {
                numbers.put(phoneNumbers[i], types[i]);
            }
            verified.retainAll(numbers.keySet());
        }
        Engine.later(() -> Engine.app().UserAccountPhoneNumberListUpdated());
        return 0;
    }

    @Implementation
    protected void GetPhoneNrInfo() {
        Engine.sameRun();
        Map<String, Integer> copy;
        synchronized (numbers) {
            copy = new LinkedHashMap<String, Integer>(numbers);
        }
        for (Map.Entry<String, Integer> number : copy.entrySet()) {
            realUserAccount.GetPhoneNrInfoResult(voipInNumber, isVerified(number.getKey()), number.getKey(), number.getValue());
        }
    }

    @Implementation
    protected int SetCli(String phoneNumber, boolean restricted) {
        Engine.record("SetCli " + phoneNumber + " " + restricted);
        cli = phoneNumber == null ? "" : phoneNumber;
        cliRestricted = restricted;
        return 0;
    }

    @Implementation
    protected int GetCli() {
        Engine.sameRun();
        realUserAccount.GetCliResult(cli, cliRestricted);
        return 0;
    }

    /** Issues a new code for the number, which a test reads with getVerificationCode. */
    private static String issueCode(String phoneNumber) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        synchronized (numbers) {
            codes.put(phoneNumber, code);
            if (!numbers.containsKey(phoneNumber)) {
                numbers.put(phoneNumber, UserAccount.PhoneNumberType.Mobile.getId());
            }
        }
        return code;
    }

    @Implementation
    protected int StartSmsVerificationRequest(int[] refOut, String phoneNumber) {
        int ref = Engine.request(refOut, "StartSmsVerificationRequest " + phoneNumber);
        int error = verificationError;
        if (error != 0) {
            Engine.later(() -> {
                if (!isCancelled(ref)) Engine.app().UserAccountSmsVerificationRequestFailed(ref, error);
            });
            return 0;
        }
        issueCode(phoneNumber);
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountSmsVerificationRequestSuccess(ref, "(\\d{4,6})");
        });
        return 0;
    }

    @Implementation
    protected int StartNarratorVerificationRequest(int[] refOut, String phoneNumber) {
        int ref = Engine.request(refOut, "StartNarratorVerificationRequest " + phoneNumber);
        int error = verificationError;
        if (error != 0) {
            Engine.later(() -> {
                if (!isCancelled(ref)) Engine.app().UserAccountNarratorVerificationRequestFailed(ref, error);
            });
            return 0;
        }
        issueCode(phoneNumber);
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountNarratorVerificationRequestSuccess(ref);
        });
        return 0;
    }

    @Implementation
    protected int StartValidateVerificationRequest(int[] refOut, String phoneNumber, String code) {
        int ref = Engine.request(refOut, "StartValidateVerificationRequest " + phoneNumber + " " + code);
        boolean valid;
        synchronized (numbers) {
            valid = code != null && code.equals(codes.get(phoneNumber));
            if (valid) {
                verified.add(phoneNumber);
            }
        }
        Engine.later(() -> {
            if (isCancelled(ref)) return;
            if (valid) {
                Engine.app().UserAccountVerificationValidationRequestSuccess(ref);
                Engine.app().UserAccountPhoneNumberListUpdated();
            } else {
                Engine.app().UserAccountVerificationValidationRequestFailed(ref, INVALID_CODE);
            }
        });
        return 0;
    }

    @Implementation
    protected void CancelSmsVerificationRequest(int ref) {
        cancel(ref);
    }

    @Implementation
    protected void CancelNarratorVerificationRequest(int ref) {
        cancel(ref);
    }

    @Implementation
    protected void CancelValidateVerificationRequest(int ref) {
        cancel(ref);
    }

    @Implementation
    protected int SendFeedback(int[] refOut, String description, int issueType, String contactPhoneNumber) {
        int ref = Engine.request(refOut, "SendFeedback " + issueType + " " + contactPhoneNumber + " " + description);
        int error = feedbackError;
        Engine.later(() -> {
            if (isCancelled(ref)) return;
            if (error != 0) Engine.app().UserAccountSendFeedbackError(ref, error);
            else Engine.app().UserAccountSendFeedbackOk(ref);
        });
        return 0;
    }

    @Implementation
    protected void CancelSendFeedback(int ref) {
        cancel(ref);
    }

    private static int urlRequest(int[] refOut, String request, String url) {
        int ref = Engine.request(refOut, request);
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountGetAutoLoginUrlResult(ref, url == null ? 1 : 0, url == null ? "" : url);
        });
        return 0;
    }

    @Implementation
    protected int GetAutoLoginUrl(int[] refOut) {
        return urlRequest(refOut, "GetAutoLoginUrl", autoLoginUrl);
    }

    @Implementation
    protected int GetMobileTopUpUrl(String phoneNumber, int[] refOut) {
        return urlRequest(refOut, "GetMobileTopUpUrl " + phoneNumber, topUpUrl);
    }

    @Implementation
    protected void CancelGetUrl(int ref) {
        Engine.record("CancelGetUrl #" + ref);
        cancel(ref);
    }

    @Implementation
    protected int GetProviderList(int[] refOut) {
        int ref = Engine.request(refOut, "GetProviderList");
        Object[] list = providers;
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountProviderListResult(ref, ((String[]) list[3]).length, (int[]) list[0], (int[]) list[1], (int[]) list[2], (String[]) list[3]);
        });
        return 0;
    }

    @Implementation
    protected void CancelGetProviderList(int ref) {
        cancel(ref);
    }

    @Implementation
    protected int GetSIPProviderList(int[] refOut) {
        int ref = Engine.request(refOut, "GetSIPProviderList");
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountSIPProviderListResult(ref, new String[0]);
        });
        return 0;
    }

    /** In-app purchases answer unpaid: no product is allowed. */
    @Implementation
    protected int GetAllowedInAppProducts(int[] refOut) {
        int ref = Engine.request(refOut, "GetAllowedInAppProducts");
        Engine.later(() -> {
            if (!isCancelled(ref)) Engine.app().UserAccountAllowedInAppProductsResult(ref, false, new String[0], new int[0]);
        });
        return 0;
    }

    @Implementation
    protected void CancelGetAllowedInAppProducts(int ref) {
        cancel(ref);
    }

    private static boolean isVerified(String phoneNumber) {
        synchronized (numbers) {
            return verified.contains(phoneNumber);
        }
    }

    static synchronized void reset() {
        userName = null;
        password = null;
        provider = proxyHost = registrarHost = "";
        proxyPort = registrarPort = countryCode = -1;
        cli = voipInNumber = "";
        cliRestricted = false;
        synchronized (numbers) {
            numbers.clear();
            verified.clear();
            codes.clear();
        }
        synchronized (cancelled) {
            cancelled.clear();
        }
        features.clear();
        loggedOn = false;
        balance = null;
        currency = "";
        autoLoginUrl = topUpUrl = null;
        providers = new Object[] {new int[0], new int[0], new int[0], new String[0]};
        logonError = registrationError = verificationError = 0;
        logonErrorText = "";
        feedbackError = 0;
    }

    // Test hooks

    /** The code issued for the number's last verification request, or null. */
    public static String getVerificationCode(String phoneNumber) {
        Engine.sameRun();
        synchronized (numbers) {
            return codes.get(phoneNumber);
        }
    }

    public static boolean isNumberVerified(String phoneNumber) {
        Engine.sameRun();
        return isVerified(phoneNumber);
    }

    /** A number the account already holds, as the provider's server would report it (type: PhoneNumberType id). */
    public static void addPhoneNumber(String phoneNumber, int type, boolean isVerified) {
        Engine.sameRun();
        synchronized (numbers) {
            numbers.put(phoneNumber, type);
            if (isVerified) verified.add(phoneNumber);
        }
    }

    /** The account's VoIP-in number (the number that calls it from the phone network), as the server reports it. */
    public static void setVoipInNumber(String phoneNumber) {
        Engine.sameRun();
        voipInNumber = phoneNumber;
    }

    /** Verification requests (SMS, phone call) refused with this error, as the server refuses a number; 0 accepts again. */
    public static void refuseVerification(int error) {
        Engine.sameRun();
        verificationError = error;
    }

    /** The numbers the engine holds now, in order. */
    public static java.util.List<String> getPhoneNumbers() {
        Engine.sameRun();
        synchronized (numbers) {
            return new java.util.ArrayList<String>(numbers.keySet());
        }
    }

    /** The caller ID the engine holds now ("" for none). */
    public static String getCli() {
        Engine.sameRun();
        return cli;
    }

    /** The balance reported now (when logged on) and after each log-on, e.g. (12.5f, "EUR"); none by default. */
    public static void setBalance(Float value, String unit) {
        Engine.sameRun();
        balance = value;
        currency = unit == null ? "" : unit;
        Engine.later(ShadowUserAccount::reportBalance);
    }

    public static void setFeatureEnabled(int feature, boolean enabled) {
        Engine.sameRun();
        if (enabled) features.add(feature);
        else features.remove(feature);
    }

    /** The URL the auto-login request answers with; null answers with an error. */
    public static void setAutoLoginUrl(String url) {
        Engine.sameRun();
        autoLoginUrl = url;
    }

    /** The URL the top-up request answers with; null answers with an error. */
    public static void setTopUpUrl(String url) {
        Engine.sameRun();
        topUpUrl = url;
    }

    /** The engine asks the app for the device's contacts (IUserAccountGetContactList), as when it needs them. */
    public static void askForContactList() {
        Engine.sameRun();
        Engine.later(() -> Engine.app().UserAccountGetContactList());
    }

    /** A log-on refused with this error (LoggedOnFailed); 0 accepts again. */
    public static void refuseLogon(int error, String text) {
        Engine.sameRun();
        logonError = error;
        logonErrorText = text == null ? "" : text;
    }

    /** The provider list the engine answers (parallel arrays: product id, provider nr, type, name); empty by default. */
    public static void setProviders(int[] productIds, int[] providerNrs, int[] types, String[] names) {
        Engine.sameRun();
        providers = new Object[] {productIds, providerNrs, types, names};
    }

    /** A registration refused with this error; 0 accepts again. */
    public static void refuseRegistration(int error) {
        Engine.sameRun();
        registrationError = error;
    }

    /** Feedback answered with this error (UserAccountSendFeedbackError); 0 accepts again. */
    public static void refuseFeedback(int error) {
        Engine.sameRun();
        feedbackError = error;
    }
}
