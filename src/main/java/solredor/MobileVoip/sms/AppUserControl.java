/*
 * Connects the native account module to the Android screens. The native module reports logon,
 * balance, provider list, creation, verification and feedback results through the IUserAccount
 * callbacks on this object, which stores them in fields and passes them on as broadcasts, popup
 * toasts and alert dialogs. Several small state machines live here: account creation
 * (onCreationEvent), the provider list fetch, phone verification requests, feedback submission,
 * in-app credit purchase and the SIP login screen. Each machine is moved on by native results that
 * are matched against a stored request id. The constructor builds the parts that need only
 * resources, and initialize must then supply the collaborators before the callbacks use them.
 * Shared fields are guarded in some places by the global CLock and in others by synchronized on
 * this.
 */
package solredor.MobileVoip.sms;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.web.ResponseListener;
import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.tasks.FingerprintSendTask;
import solredor.MobileVoip.tasks.InitTask;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.contacts.DialerFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.CallLogManager.CallLogEntry;
import shared.MobileVoip.CallLogManager.CallLogListener;
import shared.MobileVoip.CallLogManager.DeleteCallLogTask;
import shared.MobileVoip.CallLogManager.RecentCallsTask;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;
import shared.contactcache.ContactCache;
import shared.contactcache.ContactList;
import shared.contactcache.ContactListener;

/**
 * Implements the callback interfaces of the native account module, the web request manager, the
 * call log and the contact cache, so all of their results arrive at this one object. Most public
 * methods either start a request on the UserAccount singleton and keep its request id, or read
 * fields that those callbacks keep up to date.
 */
public class AppUserControl implements ResponseListener,
        AccountActions,
        CallLogListener,
        ContactListener {

    /**
     * The six collaborators below stay null until initialize runs. setCurrentUserState,
     * requestExit, exit and the connection-type callbacks use them with no null check, so
     * initialize has to come before the first account callback.
     */
    private CallControlUi callControlUi;
    private Countries configurationAccess;
    private NetworkInfo2 connectivityControl;
    private SessionState wakeUpProvider;
    private EventQueue voipContactHandler;
    private PhoneDataContract networkState;
    private IConfigurationStorage.ApplicationType applicationType;

    /**
     * userState is the value last passed to setCurrentUserState, and the state checks in
     * PermissionChecker read it. previousUserState holds whatever userState was just before that
     * call, so right after the first change it is LoggedOff, not Unknown.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.LoggedOff;
    private IUserAccount.UserState previousUserState = IUserAccount.UserState.Unknown;
    /**
     * Balance from the previous report, or null when none has arrived since start or since the
     * user went LoggedOff or Disconnected. setCurrentUserState sets it to null, so the first
     * report after a fresh logon is never taken as a credit increase.
     */
    private Float lastBalance = null;
    /**
     * Set by IUserAccountGetContactList and not reset anywhere in this class. Once the native
     * module has asked for contacts, onContactsLoaded forwards every later asynchronous cache load
     * as well.
     */
    private boolean contactListRequested = false;
    /**
     * Holds the id of the pending auto-login URL request in element 0 while one is outstanding,
     * and is null otherwise. openWebsiteWithMessage starts a new request only when it is null. The
     * result callback and a failed start both reset it.
     */
    private int[] autoLoginUrlRequest = null;

    private ArrayList<NamedEntry> providers = new ArrayList<NamedEntry>();
    /**
     * The SIP provider list.
     */
    private String[] sipProviders = null;
    /**
     * Id of the outstanding SIP provider list request, or null when none is pending.
     * getSipProviders starts a request only while it is null, and
     * IUserAccountSIPProviderListResult clears it when the matching reference arrives.
     */
    private Integer sipProviderRequestId = null;

    /**
     * Three-step fetch state: Idle before any request, Receiving while the native request runs,
     * Received once a result has been stored. The one-element array below is the out-parameter
     * that GetProviderList fills with the request id, kept so cancelProviderList can pass it back.
     */
    private ReceiveState providerListState = ReceiveState.Idle;
    private int[] providerListRequest = new int[1];

    /**
     * Counts the fast reconnects triggered by NoInternet reports since the last LoggedOn. With the
     * cap of 3, four NoInternet reports in a row start three reconnects. A LoggedOn state sets the
     * count back to 0.
     */
    private long registrationAttempts = 0;

    /**
     * Verification type from the latest native callback. setCreationState adds it to the creation
     * broadcast when entering Asking_Validate_Code, so the callbacks store it before they raise
     * their creation event.
     */
    private int verificationType;

    /**
     * True when the last new-code request reported error 0. It is only broadcast on the move from
     * Wait_Request_New_Validate_Code_Result to Asking_Validate_Code.
     */
    private boolean newValidationCodeOk = false;

    /**
     * creating and registered are written by sendRegistrationBroadcast and read by
     * getRegistrationResult, both inside synchronized (this), so a reader always gets the pair
     * from a single broadcast.
     */
    private boolean creating = false;

    private boolean registered = false;

    /**
     * At most one validation request and one phone verification request are held. The create
     * methods cancel an unfinished predecessor before storing the new request, and native results
     * are matched against the id of the held request.
     */
    private ValidationRequest validationRequest = null;
    private VerificationRequest verificationRequest = null;

    // In-app products are only requested while this flag is set.
    private final InAppFlag inAppFlag = new InAppFlag();

    /**
     * Keeps the banner kind and content set by the IUserAccountBanner callbacks. Each change sends
     * a banner update broadcast so the views can read the banner again.
     */
    private BannerControl bannerControl = new BannerControl();
    private BannerControl thirdPartyBannerControl = new BannerControl();

    /**
     * Set when a credit purchase is started in the app. The next balance report uses it to choose
     * between the in-app and web purchase analytics events, and then clears it.
     */
    private boolean buyCreditPending = false;
    /**
     * The one active in-app purchase, or null. The buy button from isActive and reset both cancel
     * the previous purchase before replacing it, and the products result callback forwards to it.
     */
    private InAppPurchase pendingInAppPurchase;

    /**
     * Starts as TCP and is overwritten with the connection type of each logon result, before the
     * state change is broadcast.
     */
    private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;

    /**
     * Maps each top-up URL request id to the handler that will get the URL. An entry leaves the
     * map when its result arrives through IUserAccountGetAutoLoginUrlResult or when cancelTopUpUrl
     * is called.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ResponseHandler> topUpUrlCallbacks = new HashMap<Integer, ResponseHandler>(); // <Request id, RequestCallback>

    /**
     * Account creation progress. Only onCreationEvent changes it, through setCreationState, which
     * broadcasts each move.
     */
    private CreationState creationState = CreationState.Idle;
    private Context context;
    private MobileApplication application;
    /**
     * Product number reported to the user account module.
     */
    private int wxxProductNumber;
    /**
     * Created in the constructor because it loads all of its texts from the resources there. Its
     * blocked flag is changed by sign-in, sign-out, SIP account setting and user state changes.
     */
    private final PermissionChecker permissionChecker;
    /**
     * Handles the feedback submissions.
     */
    private FeedbackControl feedbackControl;
    /**
     * The state machine of the SIP login screen.
     */
    private SipLoginStateMachine sipLoginMachine;
    /**
     * Public balance text and low-balance flag read by the screens. updateBalance replaces both
     * before it broadcasts; the callback does nothing.
     */
    public ActionInfo balanceInfo = new ActionInfo(new ActionInfo.ActionCallback() {
        // nothing to do here
    });

    /**
     * Shared by both exit confirmation dialogs. The dialog is dismissed first, then exit ends the
     * calls and stops the application.
     */
    private DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            exit();
        }
    };

    /**
     * context and application refer to the same object; one is used for Context calls, the other
     * for application-level calls. The parts created here need only resources. initialize must
     * still run before the account callbacks are used.
     */
    public AppUserControl(MobileApplication application, int wxxProductNumber) {
        this.context = application;
        this.application = application;
        this.wxxProductNumber = wxxProductNumber;

        // one time initialization
        permissionChecker = new PermissionChecker(context);
        feedbackControl = new FeedbackControl();
        sipLoginMachine = new SipLoginStateMachine(context, this);
    }

    /**
     * Stores the collaborators and reads the application type from configuration storage. signOut
     * and getRegistrationUrl switch on that type, so this method has to run before either of them
     * is called.
     */
    public void initialize(CallControlUi callControlUi,
                           Countries configurationAccess,
                           NetworkInfo2 connectivityControl,
                           SessionState wakeUpProvider,
                           EventQueue voipContactHandler,
                           PhoneDataContract networkState) {
        this.callControlUi = callControlUi;
        this.configurationAccess = configurationAccess;
        this.connectivityControl = connectivityControl;
        this.wakeUpProvider = wakeUpProvider;
        this.voipContactHandler = voipContactHandler;
        this.networkState = networkState;

        // The storage fills the info object passed to it instead of returning a new one.
        IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
        this.configurationAccess.IConfigurationStorageGetApplicationInfo(applicationInfo);
        applicationType = applicationInfo.eApplicationType;
    }

    /**
     * Picks the account or registration page for the application type. Two types ask the native
     * module for a product number and, when one is available, put it into a product page address;
     * product number 12, for example, becomes the query value 12. Without a number, and for the
     * other listed types, a fixed address is used, and types that are not listed keep the generic
     * default.
     */
    private String getRegistrationUrl() {

        String url = "http://www.vendor.example/";
        IUserAccount.WxxProduct oWxxProduct = new IUserAccount.WxxProduct();

        switch (applicationType) {
            case MobileVoip:
                // GetWxxProductNr fills oWxxProduct and returns false when no number is available,
                // which selects the fixed page.
                if (UserAccount.getInstance().GetWxxProductNr(oWxxProduct))
                    url = String.format("https://www.app-one.example/mobile/myaccount.php?product=%d",
                            oWxxProduct.wxxProductNr);
                else
                    url = "http://www.app-one.example/mobile/";
                break;
            case Scydo:
            case ScydoTest:
                url = "http://www.app-two.example/";
                break;
            case SipGo:
                url = "http://www.app-three.example/";
                break;
            case YourDialer:
                url = "http://www.app-four.example/";
                break;
            case SoftDialer:
                url = "http://www.app-five.example/";
                break;
            case MobiCalls:
                if (UserAccount.getInstance().GetWxxProductNr(oWxxProduct))
                    url = String.format("https://www.app-six.example/mobile/myaccount.php?product=%d",
                            oWxxProduct.wxxProductNr);
                else
                    url = "http://www.app-six.example/";
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * Notification about the result of a previous create account call made to
     * the VCCB. Called from the native layer.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType dwVccbStateConnectionType,
                                                boolean bSuccess,
                                                int iError,
                                                int iErrorCode) {
        // On success only the registration-ok broadcast is sent; the creation machine moves on
        // through the validation callbacks instead. On failure the failure broadcast goes out
        // first, then create_failed returns the machine to Idle, which happens only from Creating
        // or Asking_Validate_Code.
        Trace.log(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                dwVccbStateConnectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountCreateAccountResult");
        // broadcast registration result
        if (bSuccess) {
            notifyRegistrationOk();
        } else {
            notifyRegistrationFailed(iError);
            onCreationEvent(CreationEvent.create_failed);
        }
    }

    /**
     * Notification about a failing registration request. Called from the native
     * layer.
     */
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        Trace.log(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountRegistrationFailed");

        // Here the creation event is raised before the failure broadcast, the reverse of the
        // failure branch of IUserAccountCreateAccountResult. The creation broadcast reporting Idle
        // is therefore sent before the registration one.
        onCreationEvent(CreationEvent.create_failed);
        // Send the result broadcast
        notifyRegistrationFailed(iError);
    }

    /**
     * Notification of a result of checking the verification code. Called from
     * the native layer.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType dwVccbStateConnectionType,
                                                           boolean bSuccess,
                                                           int iError,
                                                           int iErrorCode) {
        Trace.log(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                dwVccbStateConnectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountValidateVerificationCodeResult");
        // Both events have an effect only in Validating. A good code moves to Created; a wrong one
        // moves back to Asking_Validate_Code so the user can enter another code.
        if (bSuccess) {
            onCreationEvent(CreationEvent.validation_ok);
        } else {
            onCreationEvent(CreationEvent.validation_wrong);
        }
    }

    /**
     * Result of a request for a new verification code. Called from the native
     * layer.
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError,
                                                      int iErrorCode,
                                                      int iVerificationType) {
        Trace.log(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d",
                iError, iErrorCode, iVerificationType);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        // Stored before the event, because setCreationState reads the type when it broadcasts the
        // return to Asking_Validate_Code.
        verificationType = iVerificationType;
        // An iError of 0 counts as a good new-code request; any other value is sent to the screens
        // as false.
        newValidationCodeOk = (iError == 0);
        onCreationEvent(CreationEvent.request_new_validate_code_result);
    }

    /**
     * The delegate is expected to make a HTTP request using the provided URL.
     * Called from the native layer.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        Trace.log(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountCallRegistrationUrl");
        // Request reference 0 is used, and onResponse ignores references, so every response this
        // listener receives is passed to the native module as a registration result.
        WebRequestManager.getInstance().startGet(0, sUrl, this);
    }

    /**
     * Routing of the response of the HTTP request issued by
     * {@link #IUserAccountCallRegistrationUrl(String)}
     */
    @Override
    public void onResponse(int reference,
                           int status,
                           byte[] data,
                           int length,
                           String url) {
        // Only the status, body and length go back to the native module; the reference and url are
        // dropped.
        UserAccount.getInstance().RegistrationResult(status, data, length);
    }

    /**
     * Notification that the delegate should validate the verification code.
     * Called from the native layer.
     */
    @Override
    public void IValidateVerificationCode(int iVerificationType) {
        Trace.log(this, "IValidateVerificationCode");
        EventLog2.INSTANCE.log(EventType.VCCB, "IValidateVerificationCode");
        // Stored for the creation broadcast. ask_validation has an effect only while the machine
        // is in Creating.
        verificationType = iVerificationType;
        onCreationEvent(CreationEvent.ask_validation);
    }

    /**
     * Needed by the general user account module to access the current product
     * number.
     */
    @Override
    public int IUserAccountGetWxxProductNumber() {
        return wxxProductNumber;
    }

    /**
     * Needed by the general user account module to access a unique number from
     * the device.
     */
    @Override
    public String IUserAccountGetDeviceIdentifier() {
        IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
        // An empty string is returned when the storage can't provide a unique number.
        return configurationAccess.IConfigurationStorageGetUniqueNr(cUniqueNr) ? cUniqueNr.sNumber : "";
    }

    @Override
    public void onRecentCalls(RecentCallsTask task,
                              CallLogEntry[] list) {
        // Only the number of entries is logged; the list itself is not kept.
        Logger.info("AppUserControl",
                "Total calls found: " + list.length);
    }

    /**
     * Deletion results need no handling here.
     */
    @Override
    public void onDeleted(DeleteCallLogTask task,
                          int deletedCount) {
    }

    public boolean setUserAccount(String sUsername,
                                  String sPassword,
                                  String sSIPProviderName,
                                  String sSIPServer,
                                  int iSIPPort,
                                  String sSIPProxy,
                                  int sSIPProxyPort) {
        EventLog2.INSTANCE.log(EventType.User, "New account: " + sUsername);
        Trace.log(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s",
                sUsername, "*****", sSIPProviderName);
        // Null provider, server and proxy values become empty strings before the native call. A
        // native result of 0 counts as success and clears the permission block that signOut sets.
        // Any other result returns false and leaves the block as it was.
        boolean success = true;
        if (UserAccount.getInstance().SetSIPUserAccount(sUsername,
                sPassword,
                sSIPProviderName == null ? "" : sSIPProviderName,
                sSIPServer == null ? "" : sSIPServer,
                iSIPPort,
                sSIPProxy == null ? "" : sSIPProxy,
                sSIPProxyPort) == 0) {
            permissionChecker.unblock();
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public void IUserAccountGetPushToken() {
        Trace.log(this, "IUserAccountGetPushToken");
        // The wake-up provider is optional. Without it, or when it has no id, nothing happens.
        if (wakeUpProvider != null) {
            IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
            if (wakeUpProvider.IWakeUpGetWakeUpId(wakeUpId)) {
                new Thread(new WakeUpRunnable(wakeUpId)).start();
            }
        }
    }

    /**
     * Carries the wake-up id to a background thread, whose run method only traces it.
     */
    class WakeUpRunnable implements Runnable {

        IWakeUp.WakeUpIdentifier wakeUpId;

        public WakeUpRunnable(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }

        @Override
        public void run() {
            if (wakeUpId != null) {
                Trace.log(this, "wakeUpId=%s", wakeUpId);
            }
        }
    }

    /**
     * Needed by the general user account module to get the current network
     * connection type.
     */
    @Override
    public int IUserAccountGetConnectionType() {
        Trace.log(this, "IUserAccountGetConnectionType");
        // The connection type enum is converted to its numeric value for the native module.
        return connectivityControl.getInternetConnectionType().getValue();
    }

    /**
     * Needed by the general user account module to access the current cellular
     * network type.
     */
    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        Trace.log(this, "IUserAccountGetNativeCellularNetworkType");
        return connectivityControl.getNativeCellularNetworkType();
    }

    /**
     * Request to provide a list of contacts. If the contacts are already
     * cached they are forwarded at once, otherwise when they are loaded.
     */
    @Override
    public void IUserAccountGetContactList() {
        Trace.log(this, "IUserAccountGetContactList");
        // The flag is set before the cache request, so a load that finishes later is forwarded by
        // onContactsLoaded. A non-null return means the contacts are already cached, and they are
        // sent at once below.
        contactListRequested = true;
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountGetContactList");
        final ContactList contactList = ContactCache.getInstance().requestContacts(this, context);
        if (contactList != null) {
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> numbers = new ArrayList<String>();
            // flattenNumbers fills names and numbers as parallel lists and returns the entry
            // count, which also sizes the arrays passed to SetContactList.
            final int count = contactList.flattenNumbers(names, numbers);
            String[] namesArray = names.toArray(new String[count]);
            String[] numbersArray = numbers.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(namesArray, numbersArray, count);
            EventLog2.INSTANCE.log(EventType.VCCB, "SetContactList (Sync)");
        }
    }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType dwVccbStateConnectionType,
                                            IUserAccount.UserState dwUserState,
                                            int iError,
                                            String sError) {
        Trace.log(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s",
                dwVccbStateConnectionType.toString(), dwUserState.toString(), iError, sError);
        EventLog2.INSTANCE.log(EventType.VCCB, String.format("IUserAccountUserLogonResult for %s", dwVccbStateConnectionType.toString()));

        // Error 3007 gets an extra toast on top of the normal error handling below.
        if (iError == 3007)
            showDialog("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);

        // The headline and text are looked up from the error code and sent with the user state
        // broadcast.
        final String sErrorHeader = ErrorCode.getTitle(ErrorCode.fromCode(iError), context);
        final String sErrorString = ErrorCode.getMessage(ErrorCode.fromCode(iError), context);
        // Stored before the state change, so receivers of the user state broadcast already read
        // the new type through getConnectionType.
        connectionType = dwVccbStateConnectionType;
        setCurrentUserState(dwUserState, sErrorString, sErrorHeader);
        // Must come after setCurrentUserState, because the SIP login machine reads the new state
        // through getUserState.
        sipLoginMachine.onVccbStateChanged();
        Logger.verbose("DF", String.format("LogonResult = %s", dwUserState.toString()));

        // On logon two background tasks start. An exception while starting either one is only
        // logged, so the second task and the rest of the logon handling still run.
        if (dwUserState == IUserAccount.UserState.LoggedOn) {
            Logger.info("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try {
                new FingerprintSendTask(application).execute(new Void[0]);
            } catch (Exception e) {
                Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + e.getMessage());
            }

            try {
                new InitTask(application).execute(new Void[0]);
            } catch (Exception e) {
                Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] DomainFrontDiagnostics Task error: " + e.getMessage());
            }
        }

    }

    @Override
    public void IUserAccountUserBalanceInformationString(float fBalance, String sCurrency, String sUserBalanceInformationString) {
        Trace.log(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        EventLog2.INSTANCE.log(EventType.VCCB, sUserBalanceInformationString);
        // Anything below 2.01 counts as low: 2.00 is flagged, 2.01 is not.
        boolean balanceTooLow = fBalance < 2.01f;
        updateBalance(sUserBalanceInformationString, balanceTooLow);

        // A rise of at least one cent over the previous report counts as a credit increase. Example:
        // 5.00 followed by 5.01 shows the popup. The first report after start or log-off never
        // does, because lastBalance is null then.
        if (lastBalance != null && Math.round(fBalance * 100) - Math.round(lastBalance * 100) >= 1) {
            // The popup appears for any rise in balance, whether it came from a purchase in the
            // app or elsewhere.
            showDialog(context.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);

            // The current activity is used if there is one, otherwise the last one. With neither,
            // the analytics event is skipped but the popup has already been requested.
            BaseActivity mainActivity;
            if (BaseActivity.instance != null) {
                mainActivity = BaseActivity.instance;
            } else {
                mainActivity = BaseActivity.lastInstance;
            }
            // A pending in-app purchase makes the rise count as an app purchase; otherwise it
            // counts as a web purchase.
            if (buyCreditPending) {
                if (mainActivity != null) {
                    mainActivity.getServices().trackEvent(
                            mainActivity.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            mainActivity.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                            mainActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                }
            } else {
                if (mainActivity != null) {
                    mainActivity.getServices().trackEvent(
                            mainActivity.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            mainActivity.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                            mainActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                }
            }
        }

        // Both fields are updated on every report. The next report is compared only with this one,
        // and a pending purchase flag lasts for a single report.
        lastBalance = fBalance;
        buyCreditPending = false;
    }

    public IUserAccount.ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Start fetching the provider list from the network. The result is
     * delivered by {@link #IUserAccountProviderListResult(int, int, int[],
     * int[], int[], String[])}.
     */
    public int fetchProviderList() {

        int ccbError = 0;

        // Runs under the global CLock, so the state check and the move to Receiving can't
        // interleave with other CLock holders. Idle and Received both start a new request;
        // Receiving returns 0 without starting another. The return value is the native error, 0 on
        // success.
        CLock.getInstance().myLock();
        switch (providerListState) {
            case Idle:
                // GetProviderList
                ccbError = UserAccount.getInstance().GetProviderList(providerListRequest);
                if (ccbError == 0) {
                    // The state moves only when the native call succeeded. On an error it stays as
                    // it was and the error is returned.
                    setProviderListState(ReceiveState.Receiving);
                }
                break;
            case Received:
                // GetProviderList
                ccbError = UserAccount.getInstance().GetProviderList(providerListRequest);
                if (ccbError == 0) {
                    setProviderListState(ReceiveState.Receiving);
                }
                break;
            case Receiving:
                break;
        }
        CLock.getInstance().myUnlock();

        return ccbError;
    }

    /**
     * Cancel an ongoing provider list request.
     */
    public void cancelProviderList() {
        // A native cancel is sent only for a running request. Idle and Received are left as they
        // are.
        CLock.getInstance().myLock();
        switch (providerListState) {
            case Idle:
                break;
            case Receiving:
                // CancelGetProviderList
                UserAccount.getInstance().CancelGetProviderList(providerListRequest[0]);
                // Back to Idle, so the next fetchProviderList or getProviderList starts a new
                // request.
                setProviderListState(ReceiveState.Idle);
                break;
            case Received:
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * This function forwards to the native layer the user given inputs.
     */
    public void createMvUser(int wxxProductId,
                             int productId,
                             int brandId,
                             String userName,
                             String password,
                             int countryId,
                             String email,
                             String number) {
        // The native module reports back through the create-account, registration and verification
        // callbacks above.
        UserAccount.getInstance().CreateMVUser(wxxProductId,
                productId,
                brandId,
                userName,
                password,
                countryId,
                email,
                number);
    }

    /**
     * Returns the received provider list. While no list was received yet,
     * the list is requested and <code>null</code> is returned.
     */
    public ArrayList<NamedEntry> getProviderList() {
        // In Idle this starts a fetch and returns null; if the start fails, cancelProviderList is
        // called, which acts only in Receiving. Receiving also returns null. Received returns the
        // shared providers list itself, which the next result clears and fills again.
        ArrayList<NamedEntry> result = null;
        switch (providerListState) {
            case Idle:
                if (fetchProviderList() != 0) {
                    cancelProviderList();
                }
                break;
            case Receiving:
                break;
            case Received:
                result = providers;
                break;
        }
        return result;
    }

    /**
     * Sets the provider list state and notifies the registration fragment.
     *
     * @param value - the new list state
     */
    private void setProviderListState(ReceiveState value) {
        // The intent is not broadcast; it is passed straight to the registration fragment on the
        // UI thread. The runnable reads providerListState when it runs, so its trace can show a
        // later state than value.
        providerListState = value;
        final Intent changeIntent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        changeIntent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", value.getValue());

        // MainActivity.current must be set, since the fragment is looked up through that
        // activity's fragment manager. Nothing happens when the fragment isn't attached.
        MainActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Trace.log(this, "setProviderListState - to: %s", providerListState.toString());
                RegistrationFragment rf = (RegistrationFragment) MainActivity.current.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
                if (rf != null) {
                    rf.onProviderListState(changeIntent);
                }

            }
        });
    }

    /**
     * Result of a previous provider list request. Called from the native
     * layer. The lists are of equal length, <code>iProviderListCount</code>
     * entries each.
     */
    @Override
    public void IUserAccountProviderListResult(int iSystemReference,
                                               int iProviderListCount,
                                               int[] aiProviderSortOrder,
                                               int[] aiProviderNr,
                                               int[] aiProviderType,
                                               String[] psProviderName) {
        Trace.log(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
        EventLog2.INSTANCE.log(EventType.VCCB, "IUserAccountProviderListResult");

        // Under CLock, so other CLock holders don't see the list half cleared and refilled. The
        // four arrays are read at the same index: with a count of 3, indices 0 to 2 are read from
        // each. The list is then sorted by NamedEntry's own ordering.
        CLock.getInstance().myLock();
        providers.clear();
        // A count of 0 or less leaves the list empty and shows a connection error dialog instead.
        if (iProviderListCount > 0) {
            for (int i = 0; i < iProviderListCount; i++) {
                NamedEntry entry = new NamedEntry();
                entry.sortOrder = aiProviderSortOrder[i];
                entry.count = aiProviderNr[i];
                entry.flags = aiProviderType[i];
                entry.name = psProviderName[i];

                providers.add(entry);
            }
            Collections.sort(providers);
        } else {

            // show message that some error occured
            showConfirmDialog(context.getResources()
                            .getString(R.string.AppUserControl_PermissionDialogTitle),
                    context.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
                    new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null),
                    null);
        }

        // Received is set even for an empty list. getProviderList then returns that empty list,
        // and no new request starts until fetchProviderList is called.
        setProviderListState(ReceiveState.Received);

        CLock.getInstance().myUnlock();
    }

    /**
     * Retrieves the currently set current user state.
     */
    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public IUserAccount.UserState getPreviousUserState() {
        return previousUserState;
    }

    /**
     * Sets and broadcasts the current user state and updates the dependent
     * controls.
     *
     * @param value          - new current user state.
     * @param sErrorString
     * @param sErrorHeadline
     */
    public void setCurrentUserState(IUserAccount.UserState value,
                                    String sErrorString,
                                    String sErrorHeadline) {
        Logger.info("MobileVoip", String.format("[AppUserControl::SetCurrentUserState] User is %s", value));
        EventLog2.INSTANCE.log(EventType.User, "User state: " + value.toString());
        // The three error states also log the headline and text that were looked up from the error
        // code.
        if (value == IUserAccount.UserState.LoggedOnFailed ||
                value == IUserAccount.UserState.Disconnected ||
                value == IUserAccount.UserState.NoInternet) {
            EventLog2.INSTANCE.log(EventType.User,
                    "Error: " + sErrorHeadline + " - " + sErrorString);
        }

        // Analytics and the permission checker see the new state before userState is assigned.
        updateAnalytics(value);

        // On LoggedOn this clears the permission block, and on Connecting too when a name and
        // password are stored.
        permissionChecker.onUserStateChanged(value);

        // handling of creation events
        if (value == IUserAccount.UserState.Disconnected) {
            // Disconnected returns account creation to Idle from Creating, Asking_Validate_Code or
            // Validating. Wait_Request_New_Validate_Code_Result ignores it.
            onCreationEvent(CreationEvent.disconnected);
        }

        // handling of re-registration
        if (value == IUserAccount.UserState.NoInternet && registrationAttempts < 3) {
            // A fast reconnect is tried while fewer than three have been made; the count is reset
            // on LoggedOn further down.
            connectivityControl.fastReconnect();
            registrationAttempts++;
        }
        // The crash reporter gets the user name only while logged on with readable account data;
        // every other state clears it. An open alert dialog in the current activity is dismissed
        // on logon.
        if (getAccountInfo() != null &&
                value == IUserAccount.UserState.LoggedOn) {
            CrashReporter.setUserName(getAccountInfo().sUserName);
            if (BaseActivity.instance != null) {
                BaseActivity.instance.dismissAlertDialog();
            }

        } else {
            CrashReporter.setUserName("");
        }

        // previousUserState takes the old value even when the new state is the same, so a repeated
        // report leaves both fields equal.
        previousUserState = userState;

        // assign new user state
        userState = value;

        // broadcast new user state
        final Intent changeIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        // Both state ids and both error texts go out in one broadcast. The error extras use a
        // different key prefix from the state extras, and receivers must use those exact keys.
        changeIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", value.getId());
        changeIntent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
        changeIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
        changeIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeadline);
        context.sendBroadcast(changeIntent);

        // A second broadcast with no extras serves receivers that only need to know that a change
        // happened.
        final Intent changedIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
        context.sendBroadcast(changedIntent);

        // handle change in user state
        if (userState == IUserAccount.UserState.LoggedOn) {
            // reset registration attempts
            registrationAttempts = 0;
            // LoggedOn resets the reconnect count and lets calls through again.
            Logger.info("mv", "User was logged on");
            callControlUi.setCallBlocked(false);
        } else if (userState == IUserAccount.UserState.LoggedOff ||
                userState == IUserAccount.UserState.Disconnected) {
            // LoggedOff and Disconnected forget the last balance, so the first report of the next
            // logon can't show the credit popup. They also block calls, clear the balance text
            // with a not-low flag and drop the VoIP contacts.
            lastBalance = null;
            callControlUi.setCallBlocked(true);
            callControlUi.onUserStateChanged();

            updateBalance("", false);
            voipContactHandler.clear();

        }

        // Call types are reloaded when LoggedOn is entered or left, or when the old state was
        // Unknown. For example, LoggedOff to Connecting skips the reload, while Connecting to
        // LoggedOn and LoggedOn to Disconnected both reload.
        if (previousUserState == IUserAccount.UserState.LoggedOn ||
                userState == IUserAccount.UserState.LoggedOn ||
                previousUserState == IUserAccount.UserState.Unknown) {

            DialerFragment.loadCallTypes(MainActivity.current, userState, previousUserState);
        }
    }

    private void updateAnalytics(IUserAccount.UserState value) {
        BaseActivity mainActivity;
        // The current activity is used if there is one, otherwise the last one. Without either, no
        // analytics event is sent and the recent calls are not fetched.
        if (BaseActivity.instance != null) {
            mainActivity = BaseActivity.instance;
        } else if (BaseActivity.lastInstance != null) {
            mainActivity = BaseActivity.lastInstance;
        } else {
            mainActivity = null;
        }
        // States with no mapping, such as Connecting, send an event with an empty action.
        String action = "";
        if (mainActivity != null) {

            switch (value) {
                case LoggedOnFailed:
                    action = mainActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
                    break;
                case LoggedOn:
                    action = mainActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
                    break;
                case LoggedOff:
                    action = mainActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
                    break;
                case NoInternet:
                    action = mainActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInterner);
                    break;
                case Disconnected:
                    action = mainActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
                    break;
                default:
                    break;
            }

            mainActivity.getServices().trackEvent(
                    mainActivity.getResources().getString(R.string.AnalyticsCategories_UserControl),
                    action,
                    mainActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    (long) 1);

            // On logon the recent calls are fetched, with the result coming back to onRecentCalls.
            if (value == IUserAccount.UserState.LoggedOn) {
                CallLogManager.instance.startRecentCalls(this);

            }
        }
    }

    @Override
    public IUserAccount.UserAccountInfo getAccountInfo() {
        // A new info object is filled on each call. A non-zero native result means there is no
        // readable account, and null is returned.
        IUserAccount.UserAccountInfo accountInfo = new IUserAccount.UserAccountInfo();
        int res = UserAccount.getInstance().GetSIPUserAccount(accountInfo);

        return (res != 0) ? null : accountInfo;
    }

    private void setCreationState(CreationState newData) {
        EventLog2.INSTANCE.log(EventType.Creation, "Creation is " + newData.toString());
        CreationState oldData = creationState;
        creationState = newData;

        // Send state change broadcast
        Intent changeIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
        // Each creation broadcast carries both the old and the new state value.
        changeIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", newData.getValue());
        changeIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldData.getValue());
        // Example: Validating to Asking_Validate_Code after a wrong code carries the verification
        // type but not the new-code flag. Only Wait_Request_New_Validate_Code_Result to
        // Asking_Validate_Code carries both.
        if (newData == CreationState.Asking_Validate_Code) {
            changeIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", verificationType);
        }
        if (oldData == CreationState.Wait_Request_New_Validate_Code_Result
                && newData == CreationState.Asking_Validate_Code) {
            changeIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidationCodeOk);
        }

        Trace.log(this, "setCreationState - from: %s to: %s", oldData, newData);
        context.sendBroadcast(changeIntent);
    }

    /**
     * synchronized serializes events coming from the native callbacks and from
     * setCurrentUserState, and the broadcast in setCreationState is sent while the monitor is
     * held. An event that is not listed for the current state is ignored.
     */
    private synchronized void onCreationEvent(CreationEvent creationEvent) {
        Trace.log(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);
        switch (creationState) {
            // From Idle only create_requested starts a creation.
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(CreationState.Creating);
                        break;
                    default:
                        break;
                }
                break;
            // A failure or a disconnect aborts the creation; a request for the verification code
            // moves it on.
            case Creating:
                switch (creationEvent) {
                    case create_failed:
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // Here the user can cancel, ask for a new code or submit a code for checking.
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case create_failed:
                    case disconnected:
                    case validation_cancelled:
                        setCreationState(CreationState.Idle);
                        break;
                    case request_new_validate_code:
                        setCreationState(CreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    case validation_requested:
                        setCreationState(CreationState.Validating);
                        break;
                    default:
                        break;
                }
                break;
            // create_failed is not handled here; only a disconnect aborts a check in progress.
            case Validating:
                switch (creationEvent) {
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    case validation_ok:
                        setCreationState(CreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // Only the new-code result leaves this state; a disconnect while waiting is ignored.
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // Created has no outgoing transition.
            case Created:
            default:
                break;
        }
    }

    public IUserAccount.RegistrationResult getRegistrationResult() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
        // Read under the same monitor that sendRegistrationBroadcast writes under, so creating and
        // registered come from one broadcast.
        synchronized (this) {
            result.mCreating = creating;
            result.mSuccess = registered;
        }
        return result;
    }

    /**
     * Notify the delegate about a success state. The registration was
     * completed.
     */
    private void notifyRegistrationOk() {
        // Both notify methods pass false for creating, so after any registration broadcast
        // getRegistrationResult reports that no creation is running.
        this.sendRegistrationBroadcast(false, true, 0);
    }

    /**
     * Notify the delegate about a failed registration.
     */
    private void notifyRegistrationFailed(int iError) {
        this.sendRegistrationBroadcast(false, false, iError);
    }

    /**
     * This method sends the registration broadcast to the delegate.
     */
    private void sendRegistrationBroadcast(boolean creating,
                                           boolean success,
                                           int iError) {
        // The fields are written under the monitor and then read back for the intent. A success
        // broadcast carries error 0 together with the title and text that ErrorCode gives for code
        // 0.
        synchronized (this) {
            this.creating = creating;
            this.registered = success;
        }
        final String errorHeader = ErrorCode.getTitle(ErrorCode.fromCode(iError), context);
        final String errorString = ErrorCode.getMessage(ErrorCode.fromCode(iError), context);
        // Send the result broadcast
        Intent intent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", this.registered);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", this.creating);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", iError);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", errorString);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", errorHeader);
        context.sendBroadcast(intent);
    }

    /**
     * Callback from cache object in single request mode.
     */
    @Override
    public void onContactsLoaded(ContactList contactList) {
        // Loads that arrive before the native module first asked for contacts are dropped.
        if (contactListRequested) {
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> numbers = new ArrayList<String>();
            final int count = contactList.flattenNumbers(names, numbers);
            String[] namesArray = names.toArray(new String[count]);
            String[] numbersArray = numbers.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(namesArray, numbersArray, count);
            EventLog2.INSTANCE.log(EventType.VCCB, "SetContactList (Async)");
        }
    }

    public ActionInfo getBalanceInfo() {
        return balanceInfo;
    }

    private void updateBalance(String value, boolean balanceLow) {
        // balanceInfo is updated before the broadcasts, so a receiver that calls getBalanceInfo
        // reads the new values.
        balanceInfo.text = value;
        balanceInfo.balanceLow = balanceLow;

        // The same text goes out three times, under separate actions for the main, drawer and
        // login screens.
        Intent balanceIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        balanceIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", value);
        balanceIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(balanceIntent);

        final Intent balance2Intent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        balance2Intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", value);
        balance2Intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(balance2Intent);

        final Intent balance3Intent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        balance3Intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", value);
        balance3Intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(balance3Intent);
    }

    @Override
    public void IUserAlertAlert(String message) {
        // Alerts and status messages are only traced.
        Trace.log(this, "IUserAlertAlert - %s", message);
    }

    @Override
    public void IUserAlertStatus(String message) {
        Trace.log(this, "IUserAlertAlert - %s", message);
    }

    @Override
    public void showNotification(String title,
                                 String text,
                                 int duration,
                                 int gravity) {

        Logger.warn("CONTROL", "PopupToast - sTitle=\"" + title + "\", sText=\"" + text + "\", iDuration=\"" + Integer.toString(duration) + "\", iGravity=\"" + Integer.toString(gravity) + "\"");

        // Although built as an intent, the toast is not broadcast. It is given directly to the
        // current or last activity on that activity's UI thread, and it is dropped when no
        // activity exists.
        final Intent toast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", title);
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);

        final BaseActivity mainActivity;
        if (BaseActivity.instance != null) {
            mainActivity = BaseActivity.instance;
        } else if (BaseActivity.lastInstance != null) {
            mainActivity = BaseActivity.lastInstance;
        } else {
            mainActivity = null;
        }
        if (mainActivity != null) {
            BaseActivity finalInstance = mainActivity;
            finalInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finalInstance.showPopupToast(toast);
                }
            });
        }
    }

    @Override
    public void showDialog(String sText,
                           int iDuration,
                           int iGravity) {

        // This shows the same popup toast as showNotification, only without a title.
        Logger.warn("CONTROL", "PopupToast - sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        final Intent toast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        toast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        final BaseActivity mainActivity;
        if (BaseActivity.instance != null) {
            mainActivity = BaseActivity.instance;
        } else if (BaseActivity.lastInstance != null) {
            mainActivity = BaseActivity.lastInstance;
        } else {
            mainActivity = null;
        }

        if (mainActivity != null) {
            BaseActivity finalInstance = mainActivity;
            finalInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finalInstance.showPopupToast(toast);
                }
            });
        }
    }

    /**
     * Starts the SIP login. The result is delivered by
     * {@link #IUserAccountUserLogonResult(IUserAccount.ConnectionType, IUserAccount.UserState, int, String)}.
     *
     * @param userName the account's user name.
     * @return 0 if the login procedure was started, otherwise the local error.
     */
    public int startSignIn(String userName) {
        Trace.log(this, "StartSignIn - %s", userName);
        // A successful start clears the permission block that signOut sets, so actions are judged
        // on the user state again.
        int startLoginErrorCode = UserAccount.getInstance().StartLogin(userName);
        if (startLoginErrorCode == 0) {
            permissionChecker.unblock();
        }
        EventLog2.INSTANCE.log(EventType.VCCB,
                String.format("StartSignIn for '%s' result=%d", userName, startLoginErrorCode));
        return startLoginErrorCode;
    }

    public void signOut() {
        Trace.log(this, "SignOut");
        EventLog2.INSTANCE.log(EventType.VCCB, "SignOut requested");
        // When log-out isn't permitted, canHandleAction shows the permission dialog and nothing
        // else happens.
        if (canHandleAction(UserAction.LogOut)) {
            // Blocking before the log-off makes the state-dependent actions ask for a login. The
            // block lasts until a logon, a Connecting state with stored credentials, or a new
            // sign-in lifts it.
            permissionChecker.block();
            // One application type logs off through the SIP login state machine so that its screen
            // state follows; all others call LogOff directly.
            switch (applicationType) {
                case SipGo:
                    logOffSipLogin();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }

    @Override
    public void IUserAccountVoipClientContact(String status,
                                              String name,
                                              String callerId,
                                              String number,
                                              int phoneNr,
                                              String[] numbers,
                                              int[] types) {
        // The handler collects the VoIP contacts, and setCurrentUserState clears it when the user
        // goes LoggedOff or Disconnected.
        voipContactHandler.add(status,
                name,
                callerId,
                number,
                phoneNr,
                numbers,
                types);
    }

    /**
     * Opens the account website with the default message.
     */
    public void openWebsite() {
        openWebsiteWithMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    public void openWebsiteWithMessage(String message) {
        // Under CLock, so checking autoLoginUrlRequest and starting a request are one step with
        // respect to the result callback. With no request pending, a new one starts and the
        // message toast is shown. If the start fails, the registration page opens at once and the
        // message is still shown. With a request pending, only a wait toast appears.
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            if (autoLoginUrlRequest == null) {
                autoLoginUrlRequest = new int[1];
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginUrlRequest) != 0) {
                    // On error open the default page.
                    autoLoginUrlRequest = null;
                    openUrl(getRegistrationUrl());
                }
                showDialog(message,
                        Toast.LENGTH_SHORT,
                        Gravity.CENTER);
            } else {
                showDialog(context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor),
                        Toast.LENGTH_SHORT,
                        Gravity.CENTER);
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }

    }

    public int requestTopUpUrl(ResponseHandler cb, String phoneNumber) {
        CLock.getInstance().myLock();
        Trace.enter();

        try {
            final int[] requests = new int[1];
            // Returns -1 when the native call fails. Otherwise the handler is stored under the new
            // request id, which is returned.
            if (phoneNumber != null && UserAccount.getInstance().GetMobileTopUpUrl(phoneNumber, requests) != 0) return -1;
            this.topUpUrlCallbacks.put(requests[0], cb);
            return requests[0];
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Cancels the given pending URL request.
     */
    public void cancelTopUpUrl(int requestId) {
        Trace.enter();
        try {
            // Removing the handler first means a result that arrives after the cancel finds no
            // handler and is ignored.
            if (topUpUrlCallbacks.containsKey(requestId)) {
                topUpUrlCallbacks.remove(requestId);
            }
            CrashReporter.log(getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + requestId);
            // The native cancel is sent even when the id was not in the map.
            UserAccount.getInstance().CancelGetUrl(requestId);
        } finally {
            Trace.exit();
        }
    }

    /**
     * Opens the url using a Intent#ACTION_VIEW intent in a new task.
     *
     * @param url - the relevant url as string
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Needed because context is the application: starting an activity from a context that is
        // not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iReference,
                                                  int iError,
                                                  String sUrl) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // A reference is matched first against the auto-login request, then against the top-up
            // handlers; any other reference is ignored. A failed auto-login opens the registration
            // page instead of the returned URL.
            if (autoLoginUrlRequest != null && autoLoginUrlRequest[0] == iReference) {
                autoLoginUrlRequest = null;
                openUrl(iError != 0 ? getRegistrationUrl() : sUrl);
            } else if (this.topUpUrlCallbacks.containsKey(iReference)) {
                // The handler is removed before it runs, so each top-up request gets one answer:
                // onMessage with the URL on success, onDismissed otherwise.
                ResponseHandler cb = this.topUpUrlCallbacks.remove(iReference);

                if (iError == 0) cb.onMessage(sUrl);
                else cb.onDismissed();
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        Trace.enter();
        try {
            // A change of the native number list is only announced by a broadcast; receivers read
            // the numbers themselves.
            sendPhoneNumberUpdate();
        } finally {
            Trace.exit();
        }
    }

    private void sendPhoneNumberUpdate() {
        Trace.enter();
        try {
            final Intent updateIntent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(updateIntent);
        } finally {
            Trace.exit();
        }
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iReference,
                                                             String sPhoneNr,
                                                             int iError,
                                                             String sErrorText) {
        // These three callbacks are only logged.
        EventLog2.INSTANCE.log(EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iError, sErrorText));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iReference,
                                                            int iVerificationType,
                                                            String sCaption) {
        EventLog2.INSTANCE.log(EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sCaption));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int reference,
                                                                  String number,
                                                                  boolean success,
                                                                  int code,
                                                                  String description) {
        EventLog2.INSTANCE.log(EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", success, code, description));
    }

    public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos,
                               boolean cliOnly) {
        int result = ErrorCode.eNoError.getCode();

        // Both arrays are filled in the order of phoneInfos, so index i of each describes the same
        // entry; two infos give arrays of length 2.
        int[] phoneNrTypes = new int[phoneInfos.length];
        String[] phoneNrInfos = new String[phoneInfos.length];
        int i = 0;
        for (UserAccount.PhoneInfo info : phoneInfos) {
            phoneNrTypes[i] = info.phoneNrType.getId();
            phoneNrInfos[i] = info.phoneNr;
            i++;
        }

        // With cliOnly the native call is skipped and the no-error code is returned.
        if (!cliOnly) result = UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, phoneNrTypes, phoneNrInfos);

        return result;
    }

    /**
     * Sets the number to be used as caller id and whether the caller id is
     * sent.
     *
     * @param cliNumber new caller id to send.
     * @param enableCli send caller id enable or disable.
     */
    public int setCli(String cliNumber,
                      boolean enableCli) {
        return UserAccount.getInstance().SetCli(cliNumber, enableCli);
    }

    /**
     * Returns the caller id sent to the network, or <code>null</code> if it
     * can't be read.
     */
    @Override
    public String getCallerId() {

        String callerId = null;
        try {
            // A VCCBException from the native lookup is traced and turned into null. The
            // invitation permission treats null the same as an empty caller id.
            callerId = UserAccount.getInstance().GetCallerId().phoneNr;
        } catch (VCCBException e) {
            Trace.log(this, "GetCallerId() -> Exception caught: %s", e);
        }
        return callerId;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    public boolean isCredentialsMissing() {
        boolean credentialsMissing = false;
        IUserAccount.UserAccountInfo userAccountInfo = getAccountInfo();
        // Credentials count as missing when there is no readable account, or when the name or
        // password is null or empty. They also count as missing in the LoggedOff, LoggedOnFailed
        // and NoInternet states, even when a name and password are stored.
        if (userAccountInfo == null ||
                userAccountInfo.sUserName == null ||
                userAccountInfo.sUserName.compareToIgnoreCase("") == 0 ||
                userAccountInfo.sPassword == null ||
                userAccountInfo.sPassword.compareToIgnoreCase("") == 0 ||
                userState == IUserAccount.UserState.LoggedOff ||
                userState == IUserAccount.UserState.LoggedOnFailed ||
                userState == IUserAccount.UserState.NoInternet) {
            Trace.log(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", userAccountInfo, userState);
            credentialsMissing = true;
        }
        return credentialsMissing;
    }

    @Override
    public boolean canHandleAction(UserAction action) {
        // Without details, a refusal shows the permission dialog. The overload below fills the
        // details instead and shows nothing.
        return permissionChecker.checkPermission(action, null);
    }

    public boolean canHandleAction(UserAction action,
                                   AccountDetails accountDetails) {
        return permissionChecker.checkPermission(action, accountDetails);
    }

    /**
     * Contains the current requestCounter used to identify the different
     * requests.
     */
    private int requestCounter = -1;

    /**
     * The last requested alert dialog. Only one dialog is held at a time.
     */
    private DialogContent pendingDialog = null;

    /**
     * Gets the alert dialog associated to the given unique number (ucn).
     * Returns <code>null</code> if the ucn isn't the one of the last request.
     */
    public DialogContent getAlertDialog(int ucn) {
        // requestCounter starts at -1, so the first dialog gets id 0. After two calls the ids were
        // 0 and 1, and asking for 0 returns null because only the last dialog is kept.
        return ucn == requestCounter ? pendingDialog : null;
    }

    /**
     * Shows a alert dialog with the given parameters. The last call to this
     * method replaces all previous calls.
     */
    @Override
    public void showConfirmDialog(String title,
                                  String text,
                                  DialogContent.DialogButton positiveButton,
                                  DialogContent.DialogButton negativeButton) {
        // set ucn of the new request (auto increment requestCounter)
        int ucn = ++requestCounter;
        // set new pending action info
        pendingDialog = new DialogContent(title,
                text,
                positiveButton,
                negativeButton);
        // broadcast new action info request including the ucn of the request
        final Intent changeIntent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        // Only the id is broadcast; receivers fetch the content through getAlertDialog.
        changeIntent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", ucn);
        context.sendBroadcast(changeIntent);
    }

    /**
     * Returns the VoIP-in number and the verified phone numbers.
     */
    @Override
    public ArrayList<String> getPhoneNumbers() {
        // Includes the VoIP-in number when it is set, plus the verified numbers of every type.
        return collectPhoneNumbers(true,
                true,
                null);
    }

    private ArrayList<String> collectPhoneNumbers(boolean allNumbers,
                                                  boolean verifiedNumbers,
                                                  UserAccount.PhoneNumberType[] acceptedTypes) {
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        UserAccount.PhoneNumberInfo info = getPhoneNumberInfo();
        if (info != null) {
            // With allNumbers the VoIP-in number comes first, provided it is not empty.
            if (allNumbers &&
                    info.VoipInNr != null &&
                    !info.VoipInNr.contentEquals("")) {
                phoneNumbers.add(info.VoipInNr);
            }
            // verifiedNumbers restricts the list to verified entries. acceptedTypes, when not
            // null, keeps only entries of a listed type, and the break stops a type listed twice
            // from adding the same number twice.
            for (UserAccount.PhoneVerifyInfo verification : info.phoneVerifyInfoList) {
                if (!verifiedNumbers || verification.verified) {
                    if (acceptedTypes != null) {
                        for (UserAccount.PhoneNumberType acceptedType : acceptedTypes)
                            if (acceptedType == verification.phoneInfo.phoneNrType) {
                                phoneNumbers.add(verification.phoneInfo.phoneNr);
                                break;
                            }
                    } else {
                        phoneNumbers.add(verification.phoneInfo.phoneNr);
                    }
                }
            }
        }
        return phoneNumbers;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

    @Override
    public boolean isActive() {
        boolean shown;
        // The dialog is built only when the buy_credit setting is on. The return value tells the
        // caller whether it was shown.
        if (application.storageManager.isEnabled(AppSettings.SettingKey.buy_credit)) {
            showConfirmDialog(ErrorServerInfo.getInstance()
                            .GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
                    ErrorServerInfo.getInstance()
                            .GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
                    new DialogContent.DialogButton(context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The buy button acts only while logged on. Any previous
                                    // purchase is cancelled before a new one replaces it.
                                    if (getUserState() == IUserAccount.UserState.LoggedOn) {
                                        if (pendingInAppPurchase != null) {
                                            pendingInAppPurchase.cancel();
                                        }
                                        pendingInAppPurchase = new InAppPurchase();
                                        // A new purchase starts in Idle, so this condition mainly
                                        // checks the in-app billing setting. requestProducts then
                                        // checks inAppFlag before it asks the native module.
                                        if (pendingInAppPurchase.state == BillingController.BillingState.Idle
                                                && ((MobileApplication) context).storageManager.isEnabled(AppSettings.SettingKey.inapp_billing)) {
                                            // Marks the next balance report as coming from an
                                            // in-app purchase.
                                            buyCreditPending = true;
                                            pendingInAppPurchase.requestProducts();
                                            MainActivity.current.handleBuyCreditRequest();
                                        }
                                    }
                                }
                            }),
                    new DialogContent.DialogButton(context.getResources().getString(R.string.close), null));
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    public void requestExit() {
        // Nothing is shown once the application is stopped. An active call selects the during-call
        // wording, and both dialogs exit through exitClickListener on Yes.
        if (!application.isStopped()) {
            if (callControlUi.hasActiveCall()) {
                showConfirmDialog(context.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallTitle),
                        String.format(context.getResources()
                                        .getString(R.string.AppUserControl_RequestExitDialogDuringCallMessage),
                                context.getResources().getString(R.string.hello)),
                        new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextYes), exitClickListener),
                        new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextNo), null));
            } else {
                showConfirmDialog(context.getResources().getString(R.string.AppUserControl_RequestExitDialogTitle),
                        String.format(context.getResources().getString(R.string.AppUserControl_RequestExitDialogMessage),
                                context.getResources().getString(R.string.hello)),
                        new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextYes), exitClickListener),
                        new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextNo), null));
            }
        }
    }

    public void exit() {
        // Calls are ended and the caller info cleared before the application stops. The finally
        // block releases CLock even if one of these steps throws.
        CLock.getInstance().myLock();
        try {
            callControlUi.endAllCalls();
            callControlUi.setCallerInfo("", null);
            application.stop();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Tracks one credit purchase. Requesting products moves the state from Idle to
     * RequestingProductsList, the native result moves it to SelectProduct, InAppBillingNotPossible
     * or Error, and cancel moves it to Cancelled.
     */
    private class InAppPurchase implements BillingController {

        private BillingState state = BillingState.Idle;
        private Long timestamp = null;
        // the request id
        private Integer requestId = null;
        // the error message
        private String errorMessage = null;
        private TextProvider[] productItems = null;
        private TextProvider pendingProduct = null;
        private BillingState previousState = BillingState.Idle;

        /**
         * Cancels a pending products request and sets the state to cancelled.
         */
        public void cancel() {
            // A native cancel is sent only while a products request is in flight and its id is
            // known; the state becomes Cancelled in every case.
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        UserAccount.getInstance().CancelGetAllowedInAppProducts(requestId);
                        requestId = null;
                    }
                    break;
            }
            state = BillingState.Cancelled;
        }

        /**
         * Starts the in app billing by requesting the allowed products.
         */
        public void startBillingCheck() {
            // Only an Idle purchase starts. With in-app billing disabled the state becomes
            // InAppBillingNotPossible and no broadcast is sent.
            switch (state) {
                case Idle:
                    if (((MobileApplication) context).storageManager.isEnabled(AppSettings.SettingKey.inapp_billing)) {
                        requestProducts();
                        sendBuyCreditUpdate();
                    } else {
                        state = BillingState.InAppBillingNotPossible;
                    }
                    break;
            }
        }

        /**
         * Handles the result of the allowed in app products request and
         * broadcasts the new state.
         *
         * @param okFlag     - the request result true: succeeded, false: failed
         * @param ids        - the list of product ids
         * @param values     - the list of corresponding prices
         */
        public void onProductsResult(boolean okFlag, String[] ids, int[] values) {
            // Results are ignored unless a products request is waiting. The request id is cleared
            // first, and a broadcast follows whatever the outcome.
            switch (state) {
                case CheckingProductAllowed:
                case RequestingProductsList:
                    requestId = null;
                    if (okFlag) {
                        switch (state) {
                            case CheckingProductAllowed:
                                // check whether the pending product is in the allowed list
                                boolean allowed = false;
                                if (ids != null) {
                                    for (String id : ids) {
                                        if (!allowed && id
                                                .contentEquals(pendingProduct.getText())) {
                                            allowed = true;
                                        }
                                    }
                                }
                                if (allowed) {
                                    fail(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                                } else {
                                    state = BillingState.PurchaseFailed;
                                    errorMessage = context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                                }
                                break;
                            case RequestingProductsList:
                                // Each id gets a product item holding the value at the same index,
                                // so values must be at least as long as ids. Three ids give three
                                // items and the SelectProduct state. A null or empty list means
                                // in-app billing isn't possible.
                                if (ids != null && ids.length > 0) {
                                    productItems = new TextProvider[ids.length];
                                    for (int item = 0; item < ids.length; item++) {
                                        productItems[item] = new ProductItem(ids[item], values[item]);
                                    }
                                    state = BillingState.SelectProduct;
                                } else {
                                    state = BillingState.InAppBillingNotPossible;
                                }
                                break;
                        }
                    } else {
                        fail(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                    }
                    sendBuyCreditUpdate();
                    break;
            }
        }

        /**
         * Requests all available in app products.
         */
        private void requestProducts() {
            // Without inAppFlag.enabled no request is made and billing is marked as not possible.
            // A failed native start moves to Error with the purchase-failed text.
            if (AppUserControl.this.inAppFlag.enabled) {
                int[] requests = new int[1];
                if (UserAccount.getInstance().GetAllowedInAppProducts(requests) == 0) {
                    requestId = requests[0];
                    state = BillingState.RequestingProductsList;
                } else {
                    fail(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                }
            } else {
                state = BillingState.InAppBillingNotPossible;
            }
        }

        /**
         * Stores the error message and changes the internal state to Error.
         */
        private void fail(String reason) {
            errorMessage = reason;
            state = BillingState.Error;
        }

        /**
         * Gets the current billing state.
         */
        @Override
        public BillingState getBillingState() {
            return state;
        }

        @Override
        public String getProductId() {
            return errorMessage;
        }

        @Override
        public boolean isPurchaseAllowed() {

            // True in the four states listed, in which a request is under way; false in all
            // others.
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                case RequestingPurchase:
                case ResolvingBillingSupported:
                    return true;
            }
            return false;
        }

        @Override
        public boolean isCancelled() {
            return state == BillingState.Cancelled;
        }

        @Override
        public boolean isBillingSupported() {
            return state == previousState;
        }

        @Override
        public void startPurchase() {
            previousState = state;
        }

        @Override
        public boolean isProductAllowed() {
            return state == BillingState.InAppBillingNotPossible;
        }

        /**
         * Wraps one allowed product. Its text is the product id, and the price is kept with it.
         */
        private class ProductItem implements TextProvider {

            private String productId;
            private int price;

            public ProductItem(String productId, int price) {
                this.productId = productId;
                this.price = price;
            }

            @Override
            public String getText() {
                return productId;
            }

        }

    }

    /**
     * Works out for each user action a PermissionResult from the user state, the blocked flag and
     * native feature checks. checkPermission then turns a refusal into either filled-in details or
     * a dialog.
     */
    private class PermissionChecker {

        private final PermissionResult allowed;
        private final PermissionResult undefined;
        private final PermissionResult credentialsNeeded;
        private final PermissionResult login;
        private final PermissionResult logout;
        private final PermissionResult notYetLoggedOut;
        private final PermissionResult temporarilyNotAuthorised;
        private final PermissionResult noInternet;
        private final PermissionResult noPhoneCountry;
        private final PermissionResult noMobileNetwork;
        private final PermissionResult roaming;
        private final PermissionResult notAllowed;
        private final PermissionResult noCallerId;
        private final PermissionResult noValidOperator;

        private final String buyCreditDescription;
        private final String callBackDescription;
        private final String callVoipDescription;
        private final String createUserDescription;
        private final String forgotPasswordDescription;
        private final String localAccessDescription;
        private final String logInDescription;
        private final String logOutDescription;
        private final String manageCallerIdDescription;
        private final String sendMessageDescription;
        private final String viewVoipContactsDescription;
        private final String invitationDescription;

        /**
         * Set by signOut, and cleared by sign-in, by setUserAccount and by onUserStateChanged.
         * While it is set, every action that goes through getStatePermission gets the login
         * result.
         */
        private boolean blocked = false;

        private Context context;

        public PermissionChecker(Context context) {
            this.context = context;
            // allowed has no details, which is exactly what isAllowed tests. The other results
            // carry an optional action text, a reason and an optional suggestion. A null action
            // selects the reason-only dialog wording, and a null suggestion leaves the suggestion
            // line out.
            this.allowed = new PermissionResult();
            this.undefined = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
            this.credentialsNeeded = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            this.login = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            this.logout = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            this.notYetLoggedOut = new PermissionResult(
                    context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
                    context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            this.temporarilyNotAuthorised = new PermissionResult(
                    context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
                    context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            this.noInternet = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            this.noPhoneCountry = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),
                    null);
            this.noMobileNetwork = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
                    null);
            this.roaming = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),
                    null);
            this.notAllowed = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),
                    null);
            this.noCallerId = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            // Uses the same reason text as noMobileNetwork.
            this.noValidOperator = new PermissionResult(
                    null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
                    null);

            this.buyCreditDescription = context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            this.callBackDescription = context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            this.callVoipDescription = context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            this.createUserDescription = context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            this.forgotPasswordDescription = context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            this.localAccessDescription = context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            this.logInDescription = context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            this.logOutDescription = context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            this.manageCallerIdDescription = context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            this.sendMessageDescription = context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            this.viewVoipContactsDescription = context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            this.invitationDescription = context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
        }

        /**
         * LoggedOn clears the block. Connecting clears it only when a name and password are
         * stored. Other states leave it unchanged.
         */
        public void onUserStateChanged(IUserAccount.UserState userState) {
            if (userState == IUserAccount.UserState.LoggedOn) {
                this.blocked = false;
            } else if (userState == IUserAccount.UserState.Connecting) {
                if (hasCredentials()) {
                    this.blocked = false;
                }
            }
        }

        public void block() {
            this.blocked = true;
        }

        public void unblock() {
            this.blocked = false;
        }

        /**
         * Actions with no description text, such as ForgotUsername and MobileTopUp, fall back to
         * the enum name.
         */
        public String getDescription(UserAction action) {
            switch (action) {
                case BuyCredit:
                    return this.buyCreditDescription;
                case CallBack:
                    return this.callBackDescription;
                case CallVoip:
                    return this.callVoipDescription;
                case CreateUser:
                    return this.createUserDescription;
                case ForgotPassword:
                    return this.forgotPasswordDescription;
                case LocalAccess:
                    return this.localAccessDescription;
                case LogIn:
                    return this.logInDescription;
                case LogOut:
                    return this.logOutDescription;
                case ManageCallerId:
                    return this.manageCallerIdDescription;
                case SendMessage:
                    return this.sendMessageDescription;
                case ViewVOIPContacts:
                    return this.viewVoipContactsDescription;
                case SendInvitations:
                    return this.invitationDescription;
            }
            return action.toString();
        }

        private boolean hasCredentials() {
            // Both the name and the password must be non-null and non-empty.
            IUserAccount.UserAccountInfo accountInfo = getAccountInfo();
            return accountInfo != null &&
                    accountInfo.sUserName != null &&
                    !accountInfo.sUserName.contentEquals("") &&
                    accountInfo.sPassword != null &&
                    !accountInfo.sPassword.contentEquals("");
        }

        public boolean checkPermission(UserAction action,
                                       AccountDetails details) {
            // With details, the refusal is copied into them and no dialog is shown. Without
            // details a dialog is built. When the result has an action text, the wording uses the
            // hello string, the action, the description and the reason; otherwise only the
            // description and the reason. A suggestion is appended when there is one.
            final PermissionResult result = getPermission(action);
            boolean allowed = result.isAllowed();
            if (!allowed) {
                if (details != null) {
                    details.reason = result.details.reason;
                    details.suggestion = result.details.suggestion;
                    details.action = result.details.action;
                } else {
                    String text;
                    if (result.details.action != null) {
                        text = String.format(
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),
                                context.getResources().getString(R.string.hello),
                                result.details.action,
                                getDescription(action),
                                result.details.reason);
                    } else {
                        text = String.format(
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),
                                getDescription(action),
                                result.details.reason);
                    }
                    if (result.details.suggestion != null) {
                        text += String.format(
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),
                                result.details.suggestion);
                    }
                    showConfirmDialog(
                            context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                            text,
                            new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null),
                            null);
                }
            }
            return allowed;
        }

        /**
         * Gets the permission of the given action.
         */
        public PermissionResult getPermission(UserAction action) {
            PermissionResult status;
            // Account-bound actions need the logged-on state, and creation, password and login
            // actions need a logged-off state. The remaining actions add feature checks, and any
            // other action gets the undefined result.
            switch (action) {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts:
                    status = getStatePermission();
                    break;
                case CallVoip:
                    status = getCallVoipPermission();
                    break;
                case CreateUser:
                case ForgotPassword:
                case LogIn:
                case ForgotUsername:
                    status = getLogoutStatePermission();
                    break;
                case LocalAccess:
                    status = getLocalAccessPermission();
                    break;
                case SendMessage:
                    status = getSendMessageCheck();
                    break;
                case CallBack:
                    status = getCallBackPermission();
                    break;
                case SendInvitations:
                    status = getInvitationPermission();
                    break;
                case MobileTopUp:
                    status = getTopUpPermission();
                    break;
                default:
                    status = this.undefined;
                    break;
            }
            return status;
        }

        private PermissionResult getInvitationPermission() {
            // Invitations need the state permission and a non-empty caller id.
            PermissionResult status = getStatePermission();
            if (status.isAllowed()) {
                String callerId = getCallerId();
                if (callerId == null || callerId.length() == 0) {
                    status = this.noCallerId;
                } else {
                    status = this.allowed;
                }
            }
            return status;
        }

        private PermissionResult getCallVoipPermission() {
            PermissionResult status = getStatePermission();
            // The native VoIP check runs only once the state permits.
            if (status.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed()) {
                status = this.notAllowed;
            }
            return status;
        }

        private PermissionResult getSmsPermission() {
            Trace.enter();
            try {
                // This check does not look at the user state; getSendMessageCheck adds that.
                if (Sms.getInstance().IsSmsAllowed()) {
                    Trace.log(this, "Allowed");
                    return this.allowed;
                } else {
                    Trace.log(this, "Not Allowed");
                    return this.notAllowed;
                }
            } finally {
                Trace.exit();
            }
        }

        private PermissionResult getLocalAccessPermission() {
            // The checks run in order: state, the local-access feature, a country number other
            // than -1, then the network status. For example, a logged-on user with the feature and
            // a country who is roaming gets the roaming result. Network statuses not listed are
            // allowed.
            PermissionResult status = getStatePermission();
            if (status.isAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
                    status = this.notAllowed;
                } else if (networkState.getSimCountryNumber() == -1) {
                    status = this.noPhoneCountry;
                } else {
                    switch (networkState.getNetworkStatus()) {
                        case roaming:
                            status = this.roaming;
                            break;
                        case no_mobile_network:
                            status = this.noMobileNetwork;
                            break;
                        case no_valid_Operator:
                            status = this.noValidOperator;
                            break;
                        default:
                            status = this.allowed;
                    }
                }
            }
            return status;
        }

        private PermissionResult getCallBackPermission() {
            // The native phone-to-phone check runs only once the state permits.
            PermissionResult status = getStatePermission();
            if (status.isAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
                    status = this.notAllowed;
                } else {
                    status = this.allowed;
                }

            }
            return status;

        }

        /**
         * Gets the state dependent permission data. While blocked, a login is requested.
         */
        private PermissionResult getStatePermission() {
            PermissionResult cr;
            // The block overrides the state, so even LoggedOn gets the login result.
            if (this.blocked) {
                cr = this.login;
            } else {
                switch (userState) {
                    case LoggedOff:
                        cr = this.login;
                        break;
                    case LoggedOn:
                        cr = this.allowed;
                        break;
                    case LoggedOnFailed:
                        cr = this.credentialsNeeded;
                        break;
                    case NoInternet:
                        cr = this.noInternet;
                        break;
                    default:
                        // Intermediate states such as Connecting or Disconnected give the
                        // temporary result when credentials are stored, and the credentials result
                        // otherwise.
                        cr = hasCredentials() ? this.temporarilyNotAuthorised : this.credentialsNeeded;
                        break;
                }
            }
            return cr;
        }

        /**
         * Gets the permission of actions that need a logged off user.
         */
        private PermissionResult getLogoutStatePermission() {
            PermissionResult cr;
            // The blocked flag is not used here. LoggedOnFailed counts as logged off, so a failed
            // login can be retried.
            switch (userState) {
                case LoggedOff:
                case LoggedOnFailed:
                    cr = this.allowed;
                    break;
                case LoggedOn:
                    cr = this.logout;
                    break;
                case NoInternet:
                    cr = this.noInternet;
                    break;
                default:
                    cr = this.notYetLoggedOut;
                    break;
            }
            return cr;
        }

        private PermissionResult getSendMessageCheck() {
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                PermissionResult result = getSmsPermission();
                // The identity check works because getSmsPermission returns the shared allowed
                // instance. When SMS is allowed, the user state decides.
                if (result == this.allowed) {
                    Trace.log(this, "Allowed");
                    result = this.getStatePermission();
                }
                return result;
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }

        private PermissionResult getTopUpPermission() {
            // Top-up needs LoggedOn and native feature 6 enabled.
            return (userState == IUserAccount.UserState.LoggedOn) && UserAccount.getInstance().IsFeatureEnabled(6) ? this.allowed : this.notAllowed;
        }

        private class PermissionResult {
            AccountDetails details;

            public PermissionResult() {
                this.details = null;
            }

            public PermissionResult(String action,
                                    String reason,
                                    String suggestion) {
                this.details = new AccountDetails(action, reason, suggestion);
            }

            /**
             * A result is allowed exactly when it has no details.
             */
            public boolean isAllowed() {
                return details == null;
            }
        }
    }

    /**
     * Base of the three request kinds. finish records the outcome and calls the handler only for a
     * request that succeeded. complete passes true for that, while start failures and cancels pass
     * false.
     */
    public abstract class VerificationRequest implements AlertContent {

        protected ActionHandler handler;

        protected String phoneNumber;
        protected Integer requestId = null;
        /**
         * A new request starts as rcSuccess and unfinished; finish overwrites both.
         */
        protected AlertResultCode resultCode = AlertResultCode.rcSuccess;
        protected boolean successful = false;
        protected boolean finished = false;

        public VerificationRequest(ActionHandler handler) {
            this.handler = handler;
        }

        /**
         * Cancels the pending request.
         */
        public abstract void cancel();

        @Override
        public boolean isFinished() {
            return this.finished;
        }

        @Override
        public boolean isSuccessful() {
            return this.successful;

        }

        @Override
        public AlertResultCode getResult() {
            return this.resultCode;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void complete(boolean successful,
                             AlertResultCode resultCode) {
            finish(true,
                    successful,
                    resultCode);
        }

        public Integer getRequestId() {
            return this.requestId;
        }

        protected void finish(boolean succeeded,
                              boolean successful) {
            // Used by cancel; the outcome is rcUnknown and no handler is called.
            finish(succeeded,
                    successful,
                    AlertResultCode.rcUnknown);
        }

        protected void finish(boolean succeeded,
                              boolean successful,
                              AlertResultCode resultCode) {
            this.successful = successful;
            this.resultCode = resultCode;
            this.finished = true;
            // The handler is called only when the request succeeded. A start that fails with a
            // system error is marked finished but never broadcast.
            if (succeeded && this.handler != null) {
                this.handler.onAction(this);
            }
        }

    }

    private class NarratorVerificationRequest extends VerificationRequest {

        public NarratorVerificationRequest(ActionHandler handler) {
            super(handler);
        }

        public void start(String phoneNumberToUse) {
            this.phoneNumber = phoneNumberToUse;
            int[] references = new int[1];
            // The native module fills references with the request id. A failed start finishes the
            // request at once with rcSystemError and no broadcast.
            if (UserAccount.getInstance().startNarratorVerificationRequest(references,
                    phoneNumberToUse) == 0) {
                this.requestId = references[0];
            } else {
                finish(false,
                        false,
                        AlertResultCode.rcSystemError);
            }
        }

        @Override
        public void cancel() {
            // The native cancel needs a request id, which a failed start leaves null.
            if (this.requestId != null) {
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
            }
            finish(false, false);
        }

        @Override
        public AlertChannel getChannel() {
            return AlertChannel.PhoneCall;
        }

    }

    private class SmsVerificationRequest extends VerificationRequest {

        /**
         * regex is the pattern received with the request result; pendingText is the latest SMS
         * that arrived before that result.
         */
        private String regex = null;
        private String pendingText = null;

        public SmsVerificationRequest(ActionHandler handler) {
            super(handler);
        }

        public void start(String phoneNumberToUse) {
            this.phoneNumber = phoneNumberToUse;
            int[] references = new int[1];
            if (UserAccount.getInstance().startSmsVerificationRequest(references,
                    phoneNumberToUse) == 0) {
                this.requestId = references[0];
            } else {
                finish(false, false, AlertResultCode.rcSystemError);
            }
        }

        private void extractCode(String text) {
            // Nothing is parsed until a pattern has arrived.
            if (this.regex != null) {
                String resultText = null;
                try {
                    final Pattern pattern = Pattern.compile(this.regex);
                    try {
                        final Matcher matcher = pattern.matcher(text);
                        // find searches the whole text, and group 1 is taken as the code, so the
                        // pattern needs a capture group. A pattern with one group around the
                        // digits, for instance, yields just those digits.
                        if (matcher.find()) {
                            resultText = matcher.group(1);
                        }
                    } catch (IllegalStateException e) {
                        Logger.debug("Pattern matcher", e.toString());
                    }
                } catch (Throwable e) {
                    // Any other error, such as an invalid pattern or a pattern with no group 1, is
                    // logged and the text is dropped.
                    Logger.debug("parseSmsText", e.toString());
                }
                // A found code starts a validation request for the same number, replacing any
                // earlier validation; its outcome is broadcast through verificationListener.
                if (resultText != null) {
                    createValidationRequest(this.phoneNumber,
                            resultText,
                            AppUserControl.this.verificationListener);
                }
            }
        }

        public void onSmsReceived(String text) {
            if (text != null) {
                // An SMS that arrives before the request result is kept as pendingText. Only the
                // latest one is kept, and it is parsed once the pattern arrives. After that, texts
                // are parsed only while the request is successful.
                if (this.isFinished()) {
                    // After the result, only a successful request parses new texts; a failed one
                    // drops them.
                    if (this.isSuccessful()) {
                        extractCode(text);
                    }
                } else {
                    this.pendingText = text;
                }
            }
        }

        public void onSmsResult(boolean success,
                                AlertResultCode result,
                                String pattern) {
            // The pattern is stored and the early text parsed before complete runs. The failure
            // callback passes a null pattern, so after a failure the early text is not parsed.
            this.regex = pattern;
            if (this.pendingText != null) {
                extractCode(this.pendingText);
            }
            super.complete(success,
                    result);
        }

        @Override
        public void cancel() {
            if (this.requestId != null) {
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }
            // Ends the request without a broadcast.
            finish(false, false);
        }

        @Override
        public AlertChannel getChannel() {
            return AlertChannel.Text;
        }

    }

    private class ValidationRequest extends VerificationRequest {

        public ValidationRequest(ActionHandler handler) {
            super(handler);
        }

        public void start(String number,
                          String code) {
            this.phoneNumber = number;
            int[] references = new int[1];

            // The native module checks the code for the number; the result comes back through the
            // validation callbacks.
            if (UserAccount.getInstance().startValidateVerificationRequest(references,
                    number,
                    code) == 0) {
                this.requestId = references[0];
            } else {
                finish(false, false, AlertResultCode.rcSystemError);
            }
        }

        @Override
        public void cancel() {
            if (this.requestId != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
            }
            finish(false, false);
        }

        @Override
        public AlertChannel getChannel() {
            return AlertChannel.Validate;
        }

    }

    // Broadcasts the state of finished verification and validation requests.
    ActionHandler verificationListener = new ActionHandler() {

        @Override
        public void onAction(AlertContent content) {
            broadcastVerificationStatus(content);
        }
    };

    /**
     * Cancels the pending requests and starts a narrator verification request.
     */
    private AlertContent createNarratorRequest(String number,
                                               ActionHandler listener) {
        // Both kinds are cancelled, so a new verification also drops a running validation. The
        // request is stored even when its start failed, in which case it is already finished with
        // rcSystemError.
        cancelVerificationRequests();
        NarratorVerificationRequest request = new NarratorVerificationRequest(listener);
        request.start(number);
        verificationRequest = request;
        return request;
    }

    private AlertContent createSmsRequest(String number,
                                          ActionHandler listener) {
        // Same order as the narrator request: cancel both, start, then store.
        cancelVerificationRequests();
        SmsVerificationRequest request = new SmsVerificationRequest(listener);
        request.start(number);
        verificationRequest = request;
        return request;
    }

    private void cancelVerificationRequests() {
        cancelVerificationRequest();
        cancelValidationRequest();
    }

    private void cancelVerificationRequest() {
        if (this.verificationRequest != null) {
            // A finished request is only dropped; no native cancel is sent for it.
            if (!this.verificationRequest.isFinished()) {
                this.verificationRequest.cancel();
            }
            this.verificationRequest = null;
        }
    }

    private void cancelValidationRequest() {
        if (this.validationRequest != null) {
            if (!this.validationRequest.isFinished()) {
                this.validationRequest.cancel();
            }
            this.validationRequest = null;
        }
    }

    private AlertContent createValidationRequest(String number,
                                                 String code,
                                                 ActionHandler listener) {
        // Only the previous validation is cancelled. The SMS verification stays in place, so texts
        // that arrive later can still be parsed.
        cancelValidationRequest();
        ValidationRequest request = new ValidationRequest(listener);
        request.start(number, code);
        validationRequest = request;
        return request;
    }

    public void onValidationRequestResult(int reference,
                                          boolean success,
                                          int errorCode) {
        // A result for any other reference, such as one from a cancelled request, is ignored.
        if (this.validationRequest != null &&
                this.validationRequest.getRequestId() == reference) {
            this.validationRequest.complete(success,
                    AlertContent.AlertResultCode.fromCode(errorCode));
        }
    }

    public void onSmsRequestResult(int reference,
                                   boolean success,
                                   int errorCode,
                                   String pattern) {
        // The result reaches the request only when the held request is an SMS request with the
        // same id.
        if (this.verificationRequest != null &&
                this.verificationRequest.getRequestId() == reference &&
                this.verificationRequest instanceof SmsVerificationRequest) {
            ((SmsVerificationRequest) this.verificationRequest).onSmsResult(success,
                    AlertContent.AlertResultCode.fromCode(errorCode),
                    pattern);
        }
    }

    public void onNarratorRequestResult(int reference,
                                        boolean success,
                                        int errorCode) {
        if (this.verificationRequest != null &&
                this.verificationRequest.getRequestId() == reference &&
                this.verificationRequest instanceof NarratorVerificationRequest) {
            this.verificationRequest.complete(success,
                    AlertContent.AlertResultCode.fromCode(errorCode));
        }
    }

    /**
     * Passes a received SMS text to the pending SMS verification request.
     */
    public void handleSmsBody(String text) {
        // Texts are handed over under CLock and reach only an SMS verification request; they are
        // ignored otherwise.
        CLock.getInstance().myLock();
        try {
            if (this.verificationRequest != null &&
                    this.verificationRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) this.verificationRequest).onSmsReceived(text);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Gets the current validation request, or null if there is none.
     */
    public AlertContent getValidationRequest() {
        return this.validationRequest;
    }

    public AlertContent getVerificationRequest() {
        return this.verificationRequest;
    }

    private void broadcastVerificationStatus(AlertContent content) {
        String action;
        // Validation results and verification results use separate update actions.
        if (content instanceof ValidationRequest) {
            action = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
        } else {
            action = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
        }
        // The message text comes from a string resource named after the result; rcSystemError, for
        // example, looks up PhoneNumbersActivity_Errorcode_rcSystemError.
        int messageId = context.getResources()
                .getIdentifier("PhoneNumbersActivity_Errorcode_" + content.getResult().toString(), "string", context.getPackageName());
        String message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(messageId));
        Intent intent;
        // Success sends the phone number and channel. rcAlreadyVerified sends a done broadcast
        // marked successful and shows an info dialog. Every other result sends the number and the
        // result code and shows an error dialog.
        if (content.getResult() == AlertContent.AlertResultCode.rcSuccess) {
            intent = new Intent(action);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", content.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", content.getChannel().getValue());
        } else if (content.getResult() == AlertContent.AlertResultCode.rcAlreadyVerified) {
            // action is replaced here only so that the log line below names the done broadcast.
            action = "MobibleVoipApplication_Broadcast_Verification_Done";
            intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", content.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", content.getChannel().getValue());
            showConfirmDialog(ErrorServerInfo.getInstance()
                            .GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo)),
                    message, new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else {
            intent = new Intent(action);
            intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", content.getPhoneNumber());
            intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", content.getResult());
            showConfirmDialog(ErrorServerInfo.getInstance()
                            .GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage)), message,
                    new DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
        Logger.info("CLI",
                "[AppUserControl] SendBroadcast <" + action + ">, VALUE_VERIFICATION_RESULT_CODE: " + content.getResult());
        context.sendBroadcast(intent);
    }

    /**
     * Starts a verification by phone call. Previous requests are cancelled.
     */
    public AlertContent startNarratorVerification(String phoneNumberToUse) {
        // All three public starters report through verificationListener.
        return createNarratorRequest(phoneNumberToUse, this.verificationListener);
    }

    /**
     * Starts a verification by text message. Previous requests are cancelled.
     */
    public AlertContent startSmsVerification(String phoneNumberToUse) {
        return createSmsRequest(phoneNumberToUse, this.verificationListener);
    }

    public AlertContent startValidationVerification(String phoneNumberToUse,
                                                    String code) {
        return createValidationRequest(phoneNumberToUse, code, this.verificationListener);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int reference,
                                                          String pattern) {
        // The native success and failure callbacks feed the same result methods. Success passes
        // the rcSuccess value, failure passes the native error code.
        onSmsRequestResult(reference,
                true,
                AlertContent.AlertResultCode.rcSuccess.getValue(),
                pattern);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int reference,
                                                         int error) {
        onSmsRequestResult(reference,
                false,
                error,
                null);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int reference) {
        onNarratorRequestResult(reference,
                true,
                AlertContent.AlertResultCode.rcSuccess.getValue());
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int reference,
                                                              int error) {
        onNarratorRequestResult(reference,
                false,
                error);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int reference) {
        onValidationRequestResult(reference,
                true,
                AlertContent.AlertResultCode.rcSuccess.getValue());
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int reference,
                                                                int error) {
        onValidationRequestResult(reference,
                false,
                error);
    }

    @Override
    public void IUserAccountBannerHide() {
        // The banner callbacks all go to bannerControl.
        bannerControl.hide();
    }

    @Override
    public void IUserAccountBannerShowContent(String url, String html) {
        bannerControl.showContent(url, html);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] names, String[] images) {
        bannerControl.showThirdParty(names, images);
    }

    private class BannerControl implements ClientSource {

        /**
         * Each show or hide replaces the previous kind and content, empties the third-party map
         * and then broadcasts.
         */
        private ClientKind kind = ClientKind.None;
        private BannerContent content = null;
        private HashMap<String, String> thirdPartyBanners = new HashMap<String, String>();

        /**
         * Sets the content to none.
         */
        public void hide() {
            this.kind = ClientKind.None;
            this.content = null;
            this.thirdPartyBanners.clear();
            notifyChanged();
        }

        public void showContent(String url, String html) {
            this.kind = ClientKind.WebClient;
            this.content = new BannerContent(url, html);
            this.thirdPartyBanners.clear();
            notifyChanged();
        }

        public void showThirdParty(String[] names, String[] image) {
            this.kind = ClientKind.ThirdParty;
            this.content = null;
            this.thirdPartyBanners.clear();
            // Names and images are paired by index, so image needs at least as many entries as
            // names. A repeated name keeps the last image.
            int itr = 0;
            for (String name : names) {
                this.thirdPartyBanners.put(name, image[itr++]);
            }
            notifyChanged();
        }

        private void notifyChanged() {
            final Intent intent = new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE");
            context.sendBroadcast(intent);
        }

        private class BannerContent {

            private String title;
            private String text;

            /**
             * title holds the url and text holds the html.
             */
            public BannerContent(String url, String html) {
                this.title = url;
                this.text = html;
            }
        }
    }

    @Override
    public boolean IUserAccountGetLocation(int reference, IUserAccount.LocationResult location) {
        // No location is provided; false is returned for every request.
        return false;
    }

    @Override
    public void IUserAccountCancelGetLocation(int reference) {
    }

    /**
     * Notification confirmations are ignored.
     */
    @Override
    public void IUserAccountNotificationConfirmation(String[] ids) {

    }

    /**
     * Tracks the state of a feedback submission.
     */
    private class FeedbackControl implements Submission {

        /**
         * state is the submission progress, and handledState is the state the UI last marked as
         * handled. Both start as Idle, so the initial state counts as handled.
         */
        private SubmissionState state = SubmissionState.Idle;
        private SubmissionState handledState = SubmissionState.Idle;

        private String text;
        private UserAccount.EIssueType issueType;
        private String contact;
        private int requestId;

        /**
         * Changes the state of the feedback. The new state will be broadcasted.
         */
        private void setState(final SubmissionState value) {
            this.state = value;
            // Any state change clears the handled marker, so isStateHandled stays false until
            // markStateHandled is called again.
            this.handledState = null;
            broadcastUpdate();
        }

        public void send(String text,
                         UserAccount.EIssueType issueType,
                         String contact) {
            this.text = text;
            this.contact = contact;
            this.issueType = issueType;
            // A request still in flight is cancelled before the new one starts, so only the latest
            // submission can reach Submitted.
            if (this.state == SubmissionState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
            }
            sendRequest();
        }

        private void sendRequest() {
            int[] requests = new int[1];
            if (UserAccount.getInstance().SendFeedBack(requests,
                    this.text,
                    this.issueType,
                    this.contact) == 0) {
                // immediately set the wait response
                this.requestId = requests[0];
                // WaitResponse is broadcast before the result can arrive; a failed start goes
                // straight to Error.
                setState(SubmissionState.WaitResponse);
            } else {
                setState(SubmissionState.Error);
            }
        }

        public void onError(int requestId, int code) {
            // Results for other ids, or results arriving while not waiting, are ignored.
            if (this.state == SubmissionState.WaitResponse &&
                    this.requestId == requestId) {
                setState(SubmissionState.Error);
            }
        }

        public void onOk(int requestId) {
            if (this.state == SubmissionState.WaitResponse &&
                    this.requestId == requestId) {
                setState(SubmissionState.Submitted);
            }
        }

        @Override
        public boolean isStateHandled() {
            return this.state == this.handledState;
        }

        @Override
        public void markStateHandled() {
            this.handledState = this.state;
        }

        private void broadcastUpdate() {
            final Intent i = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            context.sendBroadcast(i);
        }

        @Override
        public SubmissionState getSubmissionState() {
            return this.state;
        }

        @Override
        public void cancel() {
            // Only a waiting submission is cancelled, and it returns to Idle.
            if (this.state == SubmissionState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
                setState(SubmissionState.Idle);
            }
        }
    }

    @Override
    public void IUserAccountAllowedInAppProductsResult(int reference,
                                                       boolean succeeded,
                                                       String[] ids,
                                                       int[] values) {
        // The reference is not checked; the current purchase decides from its own state whether to
        // use the result.
        if (this.pendingInAppPurchase != null) {
            this.pendingInAppPurchase.onProductsResult(succeeded, ids, values);
        }
    }

    @Override
    public void reset() {
        if (this.pendingInAppPurchase != null) {
            this.pendingInAppPurchase.cancel();
        }
        // buyCreditPending is set before the check starts, so the next balance report counts as an
        // app purchase.
        this.buyCreditPending = true;
        this.pendingInAppPurchase = new InAppPurchase();
        this.pendingInAppPurchase.startBillingCheck();
    }

    /**
     * Gets the current in app purchase, or null if none was started.
     */
    public BillingController getBuyCreditRequest() {
        return pendingInAppPurchase;
    }

    private void sendBuyCreditUpdate() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        // The user state id is sent along so the buy-credit screen can react to it.
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(intent);
    }

    @Override
    public void IUserAccountSendFeedbackOk(int requestId) {
        this.feedbackControl.onOk(requestId);
    }

    @Override
    public void IUserAccountSendFeedbackError(int requestId, int errorCode) {
        this.feedbackControl.onError(requestId, errorCode);
    }

    public void sendFeedback(String feedback, UserAccount.EIssueType issueType, String userName) {
        this.feedbackControl.send(feedback, issueType, userName);
    }

    public Submission getFeedbackControl() {
        return this.feedbackControl;
    }

    @Override
    public void IUserAccountSIPProviderListResult(int reference, String[] providers) {
        // Only the result of the pending request is taken. The id is cleared so getSipProviders
        // can ask again.
        if (sipProviderRequestId != null && sipProviderRequestId == reference) {
            this.sipProviderRequestId = null;
            this.sipProviders = providers;
            Logger.info("SIP", "[" + this.getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: " + this.sipProviders + ")");

            notifySipProviderListChanged();
        }
    }

    /**
     * Notifies the user interface for changes in the state of the SIP provider list.
     */
    private void notifySipProviderListChanged() {
        // The login fragment refills its provider list on the UI thread; nothing happens when it
        // isn't attached.
        MainActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Trace.log(this, "setSIPProviderListState - to: %s", sipProviders.toString());
                LoginFragment rf = (LoginFragment) MainActivity.current.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
                if (rf != null) {
                    rf.fillSipProviderSpinner();
                }
            }
        });
    }

    /**
     * Requests a new SIP provider list if none is pending and returns the
     * last received list.
     *
     * @return the last received list
     */
    public String[] getSipProviders() {
        // Returns the last stored list at once, which is null before the first result. A new
        // request starts only when none is pending, and a failed start leaves the id null so the
        // next call tries again.
        Trace.log(this, "AppUserControl::GetSIPProviders() entry");
        try {
            CLock.getInstance().myLock();
            if (sipProviderRequestId == null) {
                int[] references = new int[1];
                if (UserAccount.getInstance().GetSIPProviderList(references) == 0) {
                    this.sipProviderRequestId = references[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        Trace.log(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", this.sipProviders == null ? "null" : Integer.toString(this.sipProviders.length));
        return this.sipProviders;
    }

    public String[] getLastSipProviders() {
        return this.sipProviders;
    }

    public void setSipAccount(String username,
                              String password,
                              String provider,
                              String registrar,
                              String proxy,
                              int proxyPort) {
        // The state machine stores the account and raises userLogon.
        sipLoginMachine.loginWith(username, password, provider, registrar, proxy, proxyPort);
    }

    public void logOffSipLogin() {
        sipLoginMachine.logOff();
    }

    public ScreenInfo getSipLoginMachine() {
        return sipLoginMachine;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * The state machine of the SIP login screen.
     */
    public static class SipLoginStateMachine implements ScreenInfo {

        /**
         * Login state of the screen, kept apart from the native user state and following it
         * through onVccbStateChanged.
         */
        private SipState state = SipState.loggedOff;

        private Context context;
        private AppUserControl userControl;
        SipLoginData data = new SipLoginData();
        /**
         * pendingAccount is the last account passed to loginWith. pendingEvent holds one user
         * action received in a busy state until the next final native state arrives.
         */
        private SipAccountDetails pendingAccount = null;
        private PendingSipEvent pendingEvent = null;

        SipLoginStateMachine(Context context, AppUserControl userControl) {
            this.context = context;
            this.userControl = userControl;
        }

        @Override
        public ScreenKind getScreen() {
            return data.screen;
        }

        @Override
        public String getTitle() {
            // The title is handed out once: reading it empties it.
            String title = data.title;
            data.title = "";
            return title;
        }

        @Override
        public String getMessage() {
            // The message is the provider name from the last updateLoginData.
            return data.providerName;
        }

        void onVccbStateChanged() {
            Trace.log(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", userControl.getUserState().toString());
            // Four final native states map to their own events and six intermediate ones to
            // vccbNonFinalStateTransition; any other state is ignored.
            switch (userControl.getUserState()) {
                case LoggedOff:
                    handleEvent(SipEvent.vccbFinalStateTransitionLoggedOff);
                    break;
                case LoggedOn:
                    handleEvent(SipEvent.vccbFinalStateTransitionLoggedOn);
                    break;
                case LoggedOnFailed:
                    handleEvent(SipEvent.vccbFinalStateTransitionLogonFailed);
                    break;
                case NoInternet:
                    handleEvent(SipEvent.vccbFinalStateTransitionNoInternet);
                    break;
                case Disconnected:
                case StartCalibrating:
                case ReadyCalibrating:
                case LogonRequest:
                case LoggingOn:
                case Connecting:
                    handleEvent(SipEvent.vccbNonFinalStateTransition);
                    break;
                default:
                    break;
            }
        }

        void setState(SipState value) {
            Trace.log(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", this.state.toString(), value.toString());
            this.state = value;
            // Each transition sends a UI state broadcast, and handleEvent then sends another from
            // updateLoginData.
            final Intent update = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(update);

        }

        void handleEvent(SipEvent event) {
            Trace.log(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(), this.state.toString());
            switch (state) {
                case loggedOff:
                    handleLoggedOff(event);
                    break;
                case loggedOffBusy:
                    handleLoggedOffBusy(event);
                    break;
                case loggingOn:
                    handleLoggingOn(event);
                    break;
                case loggedOn:
                    handleLoggedOn(event);
                    break;
                case loggedOnBusy:
                    handleLoggedOnBusy(event);
                    break;
                case loggingOff:
                    handleLoggingOff(event);
                    break;
            }
            // The login data is refreshed after every event, including events the current state
            // ignores.
            updateLoginData();
        }

        void handleLoggedOff(SipEvent event) {
            // finished starts as false for each event and is set only by the branches that end a
            // step.
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.finished = true;
                    data.title = "The given username or password was incorrect";
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                // A native change in progress makes the screen busy, and user actions are queued
                // from then on.
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    data.finished = true;
                    setState(SipState.loggedOffBusy);
                    break;
                case userLogon:
                    // The placeholder password means the stored password is unchanged, so only the login is started.
                    if (pendingAccount.password.compareTo("     ") == 0) {
                        // Example: the form shows five spaces for a stored password, and
                        // submitting it unchanged only restarts the login with the user name.
                        setState(SipState.loggingOn);
                        int result = UserAccount.getInstance().StartLogin(pendingAccount.userName);
                        if (result != 0) {
                            data.finished = true;
                            setState(SipState.loggedOff);
                            // The title is set after setState, so it reaches the UI with the
                            // broadcast from updateLoginData.
                            data.title = "Invalid account settings";
                        }
                    } else {    // Set current Sip login and log on
                        setState(SipState.loggingOn);
                        String registrar;
                        String serverHost;
                        registrar = pendingAccount.serverHost == null ? "" : pendingAccount.serverHost;
                        // The proxy, when given, takes the server slot; otherwise the registrar
                        // does. For registrar a and no proxy, both the server and the proxy
                        // argument are a.
                        serverHost = pendingAccount.proxyHost == null || pendingAccount.proxyHost.contentEquals("") ?
                                registrar : pendingAccount.proxyHost;
                        int result = UserAccount.getInstance().SetSIPUserAccount(pendingAccount.userName == null ? "" : pendingAccount.userName,
                                pendingAccount.password == null ? "" : pendingAccount.password,
                                pendingAccount.providerName == null ? "" : pendingAccount.providerName,
                                serverHost,
                                pendingAccount.proxyPort,
                                registrar,
                                pendingAccount.proxyPort);
                        if (result != 0) {
                            data.finished = true;
                            setState(SipState.loggedOff);
                            data.title = "Invalid account settings";
                        }
                    }
                    break;
                case userLogoff:
                    data.finished = true;
                    // LogOff is called and the screen goes to loggedOff without waiting for the
                    // native result.
                    UserAccount.getInstance().LogOff();
                    setState(SipState.loggedOff);
                    break;
            }
        }

        void handleLoggedOffBusy(SipEvent event) {
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    // A queued user action is replayed after the state has moved, so the new
                    // state's handler deals with it. Example: userLogon while busy, then
                    // LoggedOff, moves to loggedOff and then starts the login with the latest
                    // pendingAccount.
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.title = "The given username or password was incorrect";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.title = "There is no connection possible, ensure unrestricted internet access";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    data.finished = true;
                    setState(SipState.loggedOffBusy);
                    break;
                case userLogon:
                    // Only the latest user logon is kept; a logoff in this state is ignored.
                    pendingEvent = new PendingSipEvent(event);
                    data.finished = false;
                    data.finished = true;
                    setState(SipState.loggedOffBusy);
                    break;
                default:
                    break;
            }
        }

        void handleLoggingOn(SipEvent event) {
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    data.reset = true;
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.reset = true;
                    data.title = "The given username or password was incorrect";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.reset = true;
                    data.title = "There is no connection possible, ensure unrestricted internet access";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    // Intermediate native states keep the screen in loggingOn.
                    setState(SipState.loggingOn);
                    break;
            }
        }

        void handleLoggedOn(SipEvent event) {
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    // reset asks the form to reload its fields. It is set here and in the other
                    // handlers that leave an active or changing session for loggedOff.
                    data.reset = true;
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.reset = true;
                    data.title = "The given username or password was incorrect";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.reset = true;
                    data.title = "There is no connection possible, ensure unrestricted internet access";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    // An intermediate native state while logged on shows a notice over the full
                    // app.
                    setState(SipState.loggedOnBusy);
                    break;
                case userLogoff:
                    // The state moves to loggingOff before LogOff is called, so a native report
                    // that follows is handled by handleLoggingOff.
                    setState(SipState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }

        void handleLoggedOnBusy(SipEvent event) {
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    data.reset = true;
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.reset = true;
                    data.title = "The given username or password was incorrect";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.reset = true;
                    data.title = "There is no connection possible, ensure unrestricted internet access";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    if (pendingEvent != null) {
                        handleEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    setState(SipState.loggedOnBusy);
                    break;
                case userLogoff:
                    // A logoff while busy is queued and replayed at the next final native state.
                    pendingEvent = new PendingSipEvent(event);
                    setState(SipState.loggedOnBusy);
                    break;
                default:
                    break;
            }
        }

        void handleLoggingOff(SipEvent event) {
            data.finished = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    data.reset = true;
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    data.reset = true;
                    data.title = "The given username or password was incorrect";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    data.reset = true;
                    data.title = "There is no connection possible, ensure unrestricted internet access";
                    data.finished = true;
                    setState(SipState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:        // Any non final VCCB state transition
                    // Unlike loggingOn, an intermediate state here also asks the form to reset.
                    data.reset = true;
                    setState(SipState.loggingOff);
                    break;
            }
        }

        private void updateLoginData() {
            IUserAccount.UserAccountInfo accountInfo = new IUserAccount.UserAccountInfo();
            // Reads the stored SIP account into a fresh info object; null fields become empty
            // strings below.
            UserAccount.getInstance().GetSIPUserAccount(accountInfo);

            data.statusMessage = "";
            String activePersonName = accountInfo.sUserName == null ? "" : accountInfo.sUserName;
            // A non-empty password is shown as five spaces, the placeholder that handleLoggedOff
            // treats as unchanged.
            String activePassword = accountInfo.sPassword == null ? "" : accountInfo.sPassword.compareTo("") == 0 ? "" : "     ";
            String activeSIPProviderName = accountInfo.SIPProviderName == null ? "" : accountInfo.SIPProviderName;
            String activeSIPServer = accountInfo.RegistrarHost == null ? "" : accountInfo.RegistrarHost;
            String activeSIPProxy = accountInfo.ProxyHost == null ? "" : accountInfo.ProxyHost;

            // Clear the proxy if it equals the registrar
            if (activeSIPServer.compareToIgnoreCase(activeSIPProxy) == 0) {
                activeSIPProxy = "";
            }

            // A proxy port of -1 is shown as 5060, the standard SIP port. Example: a registrar of
            // Sip.Host and a proxy of sip.host leave the proxy field empty.
            int SIPProxyPort = (accountInfo.ProxyPort == -1) ? 5060 : accountInfo.ProxyPort;

            // loggedOn keeps the earlier form fields and only switches to the full app.
            // loggedOnBusy also shows the native state as a status message.
            switch (state) {
                case loggedOff:
                    data.userName = activePersonName;
                    data.password = activePassword;
                    data.providerName = activeSIPProviderName;
                    data.serverHost = activeSIPServer;
                    data.proxyHost = activeSIPProxy;
                    data.proxyPort = SIPProxyPort;
                    data.screen = ScreenKind.LoginScreen;
                    break;
                case loggedOffBusy:
                    data.userName = activePersonName;
                    data.password = activePassword;
                    data.providerName = activeSIPProviderName;
                    data.serverHost = activeSIPServer;
                    data.proxyHost = activeSIPProxy;
                    data.proxyPort = SIPProxyPort;
                    data.screen = ScreenKind.LoginScreen;
                    data.statusMessage = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOn:
                    data.userName = activePersonName;
                    data.password = activePassword;
                    data.providerName = activeSIPProviderName;
                    data.serverHost = activeSIPServer;
                    data.proxyHost = activeSIPProxy;
                    data.proxyPort = SIPProxyPort;
                    data.screen = ScreenKind.LoginScreen;
                    data.statusMessage = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOn:
                    data.screen = ScreenKind.FullApp;
                    break;
                case loggedOnBusy:
                    data.screen = ScreenKind.NotifyingInFullApp;
                    data.statusMessage = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOff:
                    data.userName = activePersonName;
                    data.password = activePassword;
                    data.providerName = activeSIPProviderName;
                    data.serverHost = activeSIPServer;
                    data.proxyHost = activeSIPProxy;
                    data.proxyPort = SIPProxyPort;
                    data.screen = ScreenKind.LoginScreen;
                    data.statusMessage = userControl.getUserState().toUserFriendlyString();
                    break;
            }
            // Broadcast once the data is complete, in addition to the one from setState.
            final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(intent);
        }

        private void loginWith(String userName,
                               String password,
                               String sipProviderName,
                               String sipServer,
                               String sipProxy,
                               int sipPort) {
            EventLog2.INSTANCE.log(EventType.User, "New account: " + userName);
            Trace.log("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d",
                    userName,
                    "*****",
                    sipProviderName,
                    sipServer,
                    sipProxy,
                    sipPort);

            // The account is stored before the event, so a logon queued in a busy state later uses
            // these values.
            pendingAccount = new SipAccountDetails(userName, password, sipProviderName, sipServer, sipProxy, sipPort);
            handleEvent(SipEvent.userLogon);
        }

        private void logOff() {
            handleEvent(SipEvent.userLogoff);
        }

        /**
         * Busy states mean the native side is between final states; user actions received then are
         * queued in pendingEvent.
         */
        private enum SipState {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff;

        }

        public enum SipEvent {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff;

        }

        private class SipLoginData {

            /**
             * Fields read by the login screen; reset and finished start as true and proxyPort as
             * 5060.
             */
            public boolean reset = true;
            public ScreenKind screen = ScreenKind.LoginScreen;
            public String statusMessage = "";
            public String title = "";
            public boolean finished = true;
            public String userName = "";
            public String password = "";
            public String providerName = "";
            public String serverHost = "";
            public String proxyHost = "";
            public int proxyPort = 5060;

        }

        /**
         * Holds the loginWith arguments until the userLogon event uses them.
         */
        private class SipAccountDetails {

            public String userName;
            public String password;
            public String providerName;
            public String serverHost;
            public String proxyHost;
            public int proxyPort;

            SipAccountDetails(String userName,
                              String password,
                              String providerName,
                              String serverHost,
                              String proxyHost,
                              int proxyPort) {
                this.userName = userName;
                this.password = password;
                this.providerName = providerName;
                this.serverHost = serverHost;
                this.proxyHost = proxyHost;
                this.proxyPort = proxyPort;

            }
        }

        /**
         * Wraps one queued user event; a new one replaces it.
         */
        class PendingSipEvent {

            private SipEvent event;

            PendingSipEvent(SipEvent event) {
                this.event = event;
            }

            SipEvent getEvent() {
                return this.event;
            }
        }

    }

    /**
     * enabled starts as false, and requestProducts makes a native products request only when it is
     * true.
     */
    private class InAppFlag {

        boolean enabled = false;
    }

    /**
     * Input events of onCreationEvent; an event not listed for the current state is ignored there.
     */
    enum CreationEvent {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

}
