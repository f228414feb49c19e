/*
 * Acts as the process-wide Android Application that owns the VoIP client's helper objects and
 * answers every engine callback interface it implements, mostly by forwarding each call unchanged
 * to one of those helpers. A subclass supplies identity and layout values through configure, which
 * has to run before onCreate builds the managers, because several of their constructors read
 * clientId, appVersion, applicationType, platform and appName. onCreate calls initializeComponents
 * once, then constructs each manager and wires them to one another. start runs under a shared
 * lock: it brings up monitoring, the three data syncs, audio, device info and the call manager,
 * and passes this object to the call manager as every callback. stop tears these down, and the
 * started and stopped flags make start a one-time step, so after stop it keeps returning false.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;

import solredor.MobileVoip.NonWidgets.NotificationRegistration;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.sms.AppConnectivityControl;
import solredor.MobileVoip.sms.AppUserControl;
import solredor.MobileVoip.sms.CallController;
import solredor.MobileVoip.sms.MediaController;
import solredor.MobileVoip.sms.NotificationHub;
import solredor.MobileVoip.sms.PhoneConfigStorage;
import solredor.MobileVoip.sms.PhoneDataControl;
import solredor.MobileVoip.sms.ResourceSettingsStore;
import solredor.MobileVoip.sms.SessionState;
import solredor.MobileVoip.sms.TabletDetector;
import solredor.MobileVoip.sms.TestRunner;
import solredor.MobileVoip.sms.ToneRinger;
import solredor.MobileVoip.sms.VoipBaseManager;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.logging.Tracer;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.DeviceInfo;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Because it implements every engine callback interface itself, a single object can be handed to
 * the call manager for all of them; nearly all methods below only forward to the manager that owns
 * the behaviour.
 */
public abstract class MobileApplication extends Application implements ICallControl, ICharge, IChat, IStorage,
        IConfigurationStorage, IConnections, ILocalAccess, IMedia, IP2P, IPhone2PhoneControl, ISms, ITest,
        IUserAccount, IUserAlert, IVtpProxies {

    // <editor-fold desc="Application state">

    private boolean started = false;
    /**
     * Becomes true only after the registration service has actually been started, so a failed or
     * unsupported attempt leaves it false and a later call tries again.
     */
    private boolean googlePlayStarted = false;
    /**
     * Set by stop and never cleared afterwards; start checks it and refuses to run once it is
     * true, so the application cannot be restarted in the same process.
     */
    private boolean stopped = false;

    // </editor-fold>
    // <editor-fold desc="Application properties">

    public static int eventRowLayout;
    public static int eventTimeViewId;
    public static int eventTitleViewId;
    public static int eventDetailViewId;
    public static int eventRowViewId;
    /**
     * Static like the layout ids above and set by configure; they hold zero until then.
     */
    public static int appNameRes;
    public static int appIconRes;

    // </editor-fold>

    // <editor-fold desc="Global constant properties set at configuration">

    AnalyticsTracker serviceManager;
    /**
     * Passed to PhoneConfigStorage in onCreate and used in the start log message, so configure
     * must set it before onCreate builds the managers.
     */
    private String appName;
    /**
     * Handed to PhoneConfigStorage in onCreate and returned by getApplicationType; configure must
     * set it first.
     */
    private IConfigurationStorage.ApplicationType applicationType;
    private IConfigurationStorage.Platform platform;
    /**
     * Handed to CallController in onCreate and returned by getAppVersion; it remains null if
     * configure has not run.
     */
    private String appVersion;

    /**
     * Given to AppUserControl in onCreate, so it must be set by configure beforehand; otherwise
     * that constructor receives zero.
     */
    private int clientId;
    // </editor-fold>

    public MobileApplication() {
        // getClass reports the concrete subclass, so the log names the real application class
        // rather than this abstract base.
        Logger.info("MOBILEAPPLICATION", "[" + this.getClass().getName() + "] Constructing MobileApplication");
    }

    // Called once from onCreate before the managers are created
    protected abstract void initializeComponents();

    /**
     * Keeps initializeComponents to a single call on this object even if onCreate is entered
     * again.
     */
    private boolean initialized = false;

    // <editor-fold desc="Instance">

    public class ServiceHolder {
    }

    /**
     * Assigned at the very start of onCreate, so it is null until the platform has created the
     * application; after that it refers to this instance.
     */
    public static MobileApplication instance = null;
    private ServiceHolder helper = null;

    /**
     * Delegates to tabletDetector. It throws a NullPointerException if
     * called before onCreate has run.
     */
    public boolean isTablet() {
        return tabletDetector.isTablet();
    }

    // </editor-fold>

    // <editor-fold desc="Application">

    public static Class<?> appClass;
    /**
     * onCreate sets it to null and hands it to userAccountHandler.initialize in that state.
     */
    public SessionState sessionState;
    public ToneRinger eventDispatcher;
    public VoipBaseManager callManager;
    public CallController callEventHandler;
    public PhoneConfigStorage configurationStore;
    public AppUserControl userAccountHandler;
    public AppConnectivityControl connectionManager;
    public MediaController mediaManager;
    public NotificationHub chatManager;
    /**
     * Three separate PhoneDataControl objects share one class; start gives them the Contacts,
     * Dialer and Messages view sources respectively, and only contactsSync refreshes the call log.
     */
    public PhoneDataControl contactsSync;
    public PhoneDataControl dialerSync;
    public PhoneDataControl messagesSync;
    public TestRunner testManager;
    public ResourceSettingsStore storageManager;
    /**
     * Built through the create factory rather than a constructor, then attached to this
     * application in start.
     */
    public ContactEnricher2 contactEnricher;
    public NotificationConfig tabletDetector;
    /** The debug screen's countdown timer, active while it runs. */
    public final TestTimer testTimer = new TestTimer();

    /**
     * The flag is volatile, so a change made by one thread through setActive is seen by other
     * threads that read active without locking.
     */
    public static class TestTimer {
        public volatile boolean active;

        public void setActive(boolean active) {
            this.active = active;
        }
    }
    public Class<?> settingsClass;

    /**
     * Copies the caller's identity and resource values into fields; since onCreate feeds several
     * of them into manager constructors, this has to run before onCreate builds the managers,
     * which is why initializeComponents is called first.
     */
    protected void configure(int clientId, IConfigurationStorage.ApplicationType appType, IConfigurationStorage.Platform platform, String appName, String appVersion, Class<?> appClass, int eventRowLayout, int eventTimeViewId, int eventTitleViewId, int eventDetailViewId, int eventRowViewId, int spare1, int spare2, int spare3, int appNameRes, int appIconRes, Class<?> settingsClass) {
        // Writes the shared static, so every instance sees the class passed in the most recent
        // call.
        MobileApplication.appClass = appClass;

        this.clientId = clientId;
        this.platform = platform;
        this.applicationType = appType;
        this.appName = appName;
        this.appVersion = appVersion;

        this.eventRowLayout = eventRowLayout;
        this.eventTimeViewId = eventTimeViewId;
        this.eventTitleViewId = eventTitleViewId;
        this.eventDetailViewId = eventDetailViewId;
        this.eventRowViewId = eventRowViewId;

        this.appNameRes = appNameRes;
        this.appIconRes = appIconRes;

        this.settingsClass = settingsClass;
    }

    @Override
    public void onCreate() {
        // The static reference is published before anything else, so code that runs during the
        // rest of onCreate can reach this object through it.
        instance = this;

        // The crash reporter is set up before initializeComponents and the manager constructors,
        // so failures in those steps happen after it is ready.
        CrashReporter.init(this);

        // The guard makes the subclass hook run once; it must precede the constructors below
        // because they read the values the hook is expected to configure.
        if (!initialized) {
            initializeComponents();
            initialized = true;
        }

        Trace.log(this, "onCreate - ************** MobileApplication **************");
        super.onCreate();

        // Reset to null before the managers are built; userAccountHandler.initialize receives this
        // null value.
        this.sessionState = null;
        // Each manager is built with no peers first; peers are connected afterwards, because
        // several of them refer to each other and none could receive the others while still under
        // construction.
        this.contactsSync = new PhoneDataControl(this, this);
        this.dialerSync = new PhoneDataControl(this, this);
        this.messagesSync = new PhoneDataControl(this, this);
        this.chatManager = new NotificationHub(this, this);
        this.callManager = new VoipBaseManager(this);
        // appVersion comes from configure; if configure has not run, CallController receives null
        // here.
        this.callEventHandler = new CallController(this, appVersion);
        // clientId comes from configure and is zero if configure has not run.
        this.userAccountHandler = new AppUserControl(this, clientId);
        this.connectionManager = new AppConnectivityControl(this);
        // The configuration store receives the type, platform and name set by configure.
        this.configurationStore = new PhoneConfigStorage(this, applicationType, platform, appName);
        this.mediaManager = new MediaController(this);
        this.eventDispatcher = new ToneRinger(this);
        this.testManager = new TestRunner(this);
        this.storageManager = new ResourceSettingsStore(this);
        // The field's declared type differs from TabletDetector; isTablet reads the tabletDetector
        // field.
        this.tabletDetector = new TabletDetector(this);
        this.contactEnricher = ContactEnricher2.create(this);

        // This wiring must come after every constructor above because it hands over the
        // already-built peers. CallLogManager.instance is shared and only gets its context later,
        // in start().
        this.callEventHandler.initialize(eventDispatcher, userAccountHandler, connectionManager, CallLogManager.instance, configurationStore, contactsSync, dialerSync, messagesSync, contactEnricher, storageManager);
        // The account handler gets the call controller, configuration store, connectivity control,
        // session state, chat hub and the contacts sync; it needs them all constructed, which is
        // why this follows every constructor.
        this.userAccountHandler.initialize(callEventHandler, configurationStore, connectionManager, sessionState, chatManager, contactsSync);

        // Each of the three syncs receives the same account handler, configuration store, chat hub
        // and enricher.
        this.contactsSync.attach(userAccountHandler, configurationStore, chatManager, contactEnricher);
        this.dialerSync.attach(userAccountHandler, configurationStore, chatManager, contactEnricher);
        this.messagesSync.attach(userAccountHandler, configurationStore, chatManager, contactEnricher);
        // The connectivity control reports back to both the call controller and the account
        // handler through these callbacks.
        this.connectionManager.setCallbacks(callEventHandler, userAccountHandler);

        // The media controller takes network information from the connectivity control, so it must
        // be wired after that object exists.
        this.mediaManager.setNetworkInfo(connectionManager);

        // The configuration store notifies the account handler.
        this.configurationStore.onNotify(userAccountHandler);

        // Apply tracer settings
        Tracer.getInstance().reloadSettings();
    }

    /**
     * Stays false until start has finished every step, and turns false again as soon as stop
     * begins.
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Returns true only for the call that performs the startup; a repeat call, a call after stop,
     * or a call made while another thread holds the lock and then finishes starting all return
     * false.
     */
    public boolean start() {
        // The lock is taken before the state check and released in the finally block, so every
        // return path, including an exception, releases it and two threads cannot both pass the
        // check.
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // Checking both flags makes start a one-time operation: after a successful start,
            // started blocks it, and after stop, stopped blocks it.
            if (this.started || this.stopped) {
                return false;
            }
            this.stopped = false;

            Trace.log(this, "Start - ************** APPLICATION IS STARTING **************");

            // Clears any notifications this app still shows before startup continues.
            cancelNotifications();

            // Both shared singletons get the application context here; CallLogManager in
            // particular only receives its context now, after onCreate has already handed it to
            // the call controller.
            EventLog2.INSTANCE.init(getApplicationContext());
            CallLogManager.instance.setContext(getApplicationContext());

            // Connectivity monitoring starts before the syncs and before the call manager is
            // initialized.
            this.connectionManager.startMonitoring();
            // Each sync is told which view source it serves: contacts, dialer and messages
            // respectively.
            this.contactsSync.start(PhoneDataControl.ViewSource.Contacts);
            this.dialerSync.start(PhoneDataControl.ViewSource.Dialer);
            this.messagesSync.start(PhoneDataControl.ViewSource.Messages);

            boolean canAccessCallLog = true;
            // Runtime permissions exist from API 23 on; below that the permission is granted at
            // install, so the default of true stands.
            if (Build.VERSION.SDK_INT >= 23) {
                // Check if we have permission to read the call log
                int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALL_LOG);
                // Only an explicit PERMISSION_DENIED clears the flag; any other result leaves call
                // log access allowed.
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    canAccessCallLog = false;
                    Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] Start() -> We've not been granted the READ_CALL_LOG");
                }
            }

            if (canAccessCallLog) {
                // The call log is refreshed only with READ_CALL_LOG granted, so a denied
                // permission skips this refresh.
                this.contactsSync.refreshCallLog();
            }

            // Audio and device information singletons receive the application context rather than
            // this object.
            AudioController.getInstance().init(getApplicationContext());
            DeviceInfo.getInstance().init(getApplicationContext());

            // This application is passed for each of the fourteen parameters, so engine callbacks
            // arrive at the forwarding methods of this class, which route them to the managers
            // built in onCreate.
            callManager.initialize(this, this, this, this, this, this, this, this, this, this, this, this, this, this);
            mediaManager.setContext(getApplicationContext());

            contactEnricher.attach(this);

            EventLog2.INSTANCE.log(EventLog2.EventType.Application, String.format("Started: %s", appName));

            // Set only after every step has succeeded; if one throws, started and stopped both
            // stay false and a later start can try again.
            this.started = true;

            Trace.log(this, "Start - ************** APPLICATION WAS STARTED **************");

            return true;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Runs without the start lock and does nothing unless start completed; both flags change
     * first, so isStarted reports false while teardown is in progress and start is refused from
     * then on.
     */
    public void stop() {
        if (this.started) {
            this.started = false;
            this.stopped = true;

            Trace.log(this, "Stop - ************** APPLICATION IS STOPPING **************");

            // Background work is cancelled first: contact enrichment, contact matching and call
            // log work, then the call manager is shut down.
            contactEnricher.cancel();

            // Stop the ContactMatcher
            ContactMatcher.instance.cancelAll();

            // Stop the Calllogmanager
            CallLogManager.instance.stopAll();

            // Stop call
            callManager.shutdown();

            // The event log is shut down before connectivity monitoring stops.
            EventLog2.INSTANCE.shutdown();

            // Stop Connectivity manager
            this.connectionManager.stopMonitoring();

            // Each of the three syncs started in start is stopped.
            this.contactsSync.stop();
            this.dialerSync.stop();
            this.messagesSync.stop();

            // Media resources are released after the call manager has shut down.
            mediaManager.release();

            // Notifications are cleared again so none remain once the application has stopped.
            cancelNotifications();

            Trace.log(this, "Stop - ************** APPLICATION WAS STOPPED **************");

            // The tracer is reset only after the final stop message has been logged.
            Trace.reset();
        }
    }

    /**
     * Synchronized so concurrent first callers cannot each create a tracker; all callers get the
     * same instance.
     */
    public synchronized AnalyticsTracker getServices() {
        if (this.serviceManager == null) {
            this.serviceManager = new AnalyticsTracker(this);
        }
        return this.serviceManager;
    }

    /**
     * True from the first stop after a successful start onward; nothing resets it.
     */
    public boolean isStopped() {
        return this.stopped;
    }

    public void cancelNotifications() {
        // NotificationManager.cancelAll removes every notification this app has posted.
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    // </editor-fold>

    // <editor-fold desc="App properties">

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }
    public String getAppVersion() { return appVersion; }
    // </editor-fold>

    // <editor-fold desc="Permissions">

    public boolean hasContactPermission() {
        // Follows the same rule as the call log check in start: true below API 23, false only on
        // an explicit PERMISSION_DENIED.
        boolean canReadContacts = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if we have permission to read the contacts
            int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                canReadContacts = false;
                Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] getContactPermission() -> We've not been granted the READ_CONTACTS permission");
            }
        }

        return canReadContacts;
    }

    // </editor-fold>

    // <editor-fold desc="Google accounts">

    public ArrayList<Pair<String, String>> getGoogleAccounts() {
        // Collects name and type pairs for accounts of type com.google only; with no such accounts
        // the returned list is empty, never null.
        ArrayList<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
        AccountManager accountManager = (AccountManager)getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            // contentEquals compares characters exactly, so the type must match in full and in
            // case.
            if (account.type.contentEquals("com.google"))
                results.add( new Pair<String, String>(account.name, account.type));
        }

        return results;
    }

    /**
     * Has an effect only until the registration service has started once; each call before that
     * queries availability again.
     */
    public void startGooglePlayServices(BaseActivity context) {
        if (!googlePlayStarted) {
            Trace.log(this, "StartGooglePlayServices");

            com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            // The returned status code picks the branch below; codes not listed in the switch are
            // only logged.
            int googlePresent = googleApiAvailability.isGooglePlayServicesAvailable(context);
            Logger.info("APPUSERCTRL", "--> GOOGLE PLAY SERVICE AVAILABLE ? -> Result: " + googlePresent + " == " + com.google.android.gms.common.ConnectionResult.SUCCESS + " <--");
            switch (googlePresent) {
                case com.google.android.gms.common.ConnectionResult.SUCCESS: {
                    // Start the Google registration service
                    if (context.startService(new Intent(context, NotificationRegistration.class)) != null) {
                        Logger.info("APPUSERCTRL", "--> START GOOGLE PLAY SERVICE <--");
                        googlePlayStarted = true;
                    }
                    else {
                        Logger.info("APPUSERCTRL", "--> GOOGLE PLAY SERVICE NOT STARTED <--");
                    }
                    break;
                }
                case com.google.android.gms.common.ConnectionResult.SERVICE_DISABLED:
                case com.google.android.gms.common.ConnectionResult.SERVICE_INVALID:
                case com.google.android.gms.common.ConnectionResult.SERVICE_MISSING:
                case com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                    // isUserResolvableError separates problems the user can fix, such as an
                    // update, from devices that cannot run the services; both branches only log.
                    if (googleApiAvailability.isUserResolvableError(googlePresent)) {
                        Logger.info("APPUSERCTRL", "User should update Google Play Services.");
                    } else {
                        Logger.info("APPUSERCTRL", "This device is not supported.");
                    }
                    break;
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="IUserAccount">

    @Override
    public void IUserAccountSendFeedbackOk(int iRequestId) {
        // Every IUserAccount callback forwards its arguments unchanged to userAccountHandler,
        // which exists only after onCreate; a call made earlier throws a NullPointerException.
        userAccountHandler.IUserAccountSendFeedbackOk(iRequestId);
    }

    @Override
    public void IUserAccountSendFeedbackError(int iRequestId, int iErrorCode) {
        userAccountHandler.IUserAccountSendFeedbackError(iRequestId, iErrorCode);
    }

    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean wasSuccessful, int reason, int errorCode) {
        userAccountHandler.IUserAccountCreateAccountResult(connectionType, wasSuccessful, reason, errorCode);
    }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState userState, int error, String errorText) {
        userAccountHandler.IUserAccountUserLogonResult(connectionType, userState, error, errorText);
    }

    @Override
    public void IUserAccountUserBalanceInformationString(float fBalance, String sCurrencyName, String sBalanceAddon) {
        userAccountHandler.IUserAccountUserBalanceInformationString(fBalance, sCurrencyName, sBalanceAddon);
    }

    @Override
    public void IUserAccountRegistrationFailed(int iRequestId, int iErrorCode) {
        userAccountHandler.IUserAccountRegistrationFailed(iRequestId, iErrorCode);
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean wasSuccessful, int error, int errorCode) {
        userAccountHandler.IUserAccountValidateVerificationCodeResult(connectionType, wasSuccessful, error, errorCode);
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int error, int errorCode, int verificationType) {
        userAccountHandler.IUserAccountNewVerificationCodeResult(error, errorCode, verificationType);
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String url) {
        userAccountHandler.IUserAccountCallRegistrationUrl(url);
    }

    @Override
    public void IValidateVerificationCode(int verificationType) {
        userAccountHandler.IValidateVerificationCode(verificationType);
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        return userAccountHandler.IUserAccountGetWxxProductNumber();
    }

    @Override
    public String IUserAccountGetDeviceIdentifier() {
        return userAccountHandler.IUserAccountGetDeviceIdentifier();
    }

    @Override
    public void IUserAccountGetPushToken() {
        userAccountHandler.IUserAccountGetPushToken();
    }

    @Override
    public int IUserAccountGetConnectionType() {
        return userAccountHandler.IUserAccountGetConnectionType();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        return userAccountHandler.IUserAccountGetNativeCellularNetworkType();
    }

    @Override
    public void IUserAccountGetContactList() {
        userAccountHandler.IUserAccountGetContactList();
    }

    @Override
    public void IUserAccountVoipClientContact(String contactId, String name, String phoneNumber, String phoneNumberTag, int phoneNumberId, String[] rawContactIds, int[] contactIds) {
        userAccountHandler.IUserAccountVoipClientContact(contactId, name, phoneNumber, phoneNumberTag, phoneNumberId, rawContactIds, contactIds);
    }

    @Override
    public void IUserAccountProviderListResult(int requestId, int providerCount, int[] ids, int[] typeList, int[] optionList, String[] nameList) {
        userAccountHandler.IUserAccountProviderListResult(requestId, providerCount, ids, typeList, optionList, nameList);
    }

    @Override
    public void IUserAccountSIPProviderListResult(int requestId, String[] dialIns) {
        userAccountHandler.IUserAccountSIPProviderListResult(requestId, dialIns);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int requestId, String phoneNumber, int errorCode, String errorInfo) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationError(requestId, phoneNumber, errorCode, errorInfo);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int requestId, int errorCode, String info) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCode(requestId, errorCode, info);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int codeLength, String phoneNumber, boolean success, int reason, String errorInfo) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCodeResult(codeLength, phoneNumber, success, reason, errorInfo);
    }

    @Override
    public void IUserAccountAllowedInAppProductsResult(int requestId, boolean allowed, String[] productNames, int[] productIds) {
        userAccountHandler.IUserAccountAllowedInAppProductsResult(requestId, allowed, productNames, productIds);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] messageIds) {
        userAccountHandler.IUserAccountNotificationConfirmation(messageIds);
    }

    // </editor-fold>

    // <editor-fold desc="IUserAlert">

    @Override
    public void IUserAlertAlert(String alertMessage) {
        // Alerts and status messages also go to the account handler rather than to a separate
        // alert object.
        userAccountHandler.IUserAlertAlert(alertMessage);
    }

    @Override
    public void IUserAlertStatus(String message) {
        userAccountHandler.IUserAlertStatus(message);
    }

    // </editor-fold>

    // <editor-fold desc="IMedia">

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int microphoneSampleRate, int speakerSampleRate, boolean echoCancellerEnabled) {
        // Media start and stop requests go to mediaManager, which start gives the application
        // context.
        mediaManager.IMediaStartMicrophoneAndSpeaker(microphoneSampleRate, speakerSampleRate, echoCancellerEnabled);
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        mediaManager.IMediaStopMicrophoneAndSpeaker();
    }

    // </editor-fold>

    // <editor-fold desc="IConnections">

    @Override
    public boolean IConnectionsStartTcpConnection(int connectionId, String destination, int port) {
        // Connection, DNS, web, network information and mail calls all go to connectionManager,
        // and their results come back unchanged.
        return connectionManager.IConnectionsStartTcpConnection(connectionId, destination, port);
    }

    @Override
    public boolean IConnectionsStartSslConnection(int connectionId, String destination, int port, String certificate) {
        return connectionManager.IConnectionsStartSslConnection(connectionId, destination, port, certificate);
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int connectionId, String destination, int port) {
        return connectionManager.IConnectionsStartUdpConnection(connectionId, destination, port);
    }

    @Override
    public void IConnectionsCancelConnection(int connectionId) {
        // Trace.exit sits in a finally block, so the trace is closed even when the manager throws.
        Trace.enter();
        try {
            connectionManager.IConnectionsCancelConnection(connectionId);
        } finally {
            Trace.exit();
        }
    }

    @Override
    public void IConnectionsSendData(int connectionId, byte[] bytes, int length) {
        connectionManager.IConnectionsSendData(connectionId, bytes, length);
    }

    @Override
    public boolean IConnectionsDnsQuery(int requestId, String query) {
        return this.connectionManager.IConnectionsDnsQuery(requestId, query);
    }

    @Override
    public void IConnectionsCancelDnsQuery(int requestId) {
        this.connectionManager.IConnectionsCancelDnsQuery(requestId);
    }

    @Override
    public boolean IConnectionsStartWebRequest(int requestId, String url) {
        // The request is traced on entry and exit, and the manager's result is returned unchanged
        // after exit has been logged.
        Trace.enter();
        try {
            return this.connectionManager.IConnectionsStartWebRequest(requestId, url);
        } finally {
            Trace.exit();
        }
    }

    @Override
    public boolean IConnectionsStartWebRequestPost(int requestId, String url, byte[] data) {
        // Same tracing pattern as the plain web request; the post data is passed on as given.
        Trace.enter();
        try {
            return this.connectionManager.IConnectionsStartWebRequestPost(requestId, url, data);
        } finally {
            Trace.exit();
        }
    }

    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int requestId, boolean domainFront, List<String> servers, String path, byte[] data) {
        // The domain-front flag, server list, path and data are forwarded together to the
        // connectivity control.
        Trace.enter();
        try {
            return this.connectionManager.IConnectionsStartWebRequestDomainFrontPost(requestId, domainFront, servers, path, data);
        } finally {
            Trace.exit();
        }
    }

    @Override
    public void IConnectionsCancelWebRequest(int requestId) {
        this.connectionManager.IConnectionsCancelWebRequest(requestId);
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        return this.connectionManager.IConnectionsGetCurrentWifiSsid();
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        return this.connectionManager.IConnectionsGetCurrentWifiBssid();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        return this.connectionManager.IConnectionsGetCurrentNetworkCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        return this.connectionManager.IConnectionsGetCurrentNetworkCountryOperator();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        return this.connectionManager.IConnectionsGetCurrentSimCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        return this.connectionManager.IConnectionsGetCurrentSimCountryOperator();
    }

    @Override
    public boolean IConnectionsIsRoaming() {
        return this.connectionManager.IConnectionsIsRoaming();
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        return this.connectionManager.IConnectionsIsDataConnectionAvailable();
    }

    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        return this.connectionManager.IConnectionsGetCurrentInternetConnectionType();
    }

    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        return this.connectionManager.IConnectionsGetCurrentNativeCellularNetworkType();
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return this.connectionManager.IConnectionsDnsSystemGetDnsServerIpAddresses();
    }

    @Override
    public int IConnectionsGetSignalStrength() {
        return this.connectionManager.IConnectionsGetSignalStrength();
    }

    @Override
    public boolean IConnectionsStartMail(int requestId, String recipient, String subject, String body) {
        return this.connectionManager.IConnectionsStartMail(requestId, recipient, subject, body);
    }

    @Override
    public void IConnectionsCancelMail(int requestId) {
        this.connectionManager.IConnectionsCancelMail(requestId);
    }

    // </editor-fold>

    // <editor-fold desc="IConfigurationStorage">

    @Override
    public String IConfigurationStorageGetImeiNumber() {
        // Every IConfigurationStorage call is answered by configurationStore with the caller's
        // arguments, keys and output objects unchanged.
        return this.configurationStore.IConfigurationStorageGetImeiNumber();
    }

    @Override
    public int IConfigurationStorageGetMsTimestamp() {
        return this.configurationStore.IConfigurationStorageGetMsTimestamp();
    }

    @Override
    public String IConfigurationStorageGetAppLanguage() {
        return this.configurationStore.IConfigurationStorageGetAppLanguage();
    }

    @Override
    public String IConfigurationStorageGetOsLanguage() {
        return this.configurationStore.IConfigurationStorageGetOsLanguage();
    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
        return this.configurationStore.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo applicationInfo) {
        this.configurationStore.IConfigurationStorageGetApplicationInfo(applicationInfo);
    }

    @Override
    public boolean IConfigurationStorageSettingGet(byte[] encryptionKey, CSetting setting) {
        // The setting object is filled in by the store; the boolean reports what the store
        // returned.
        return this.configurationStore.IConfigurationStorageSettingGet(encryptionKey, setting);
    }

    @Override
    public void IConfigurationStorageSettingSet(byte[] encryptionKey, CSetting setting) {
        this.configurationStore.IConfigurationStorageSettingSet(encryptionKey, setting);
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(CUniqueNr CUniqueNr) {
        return this.configurationStore.IConfigurationStorageGetUniqueNr(CUniqueNr);
    }

    @Override
    public boolean IConfigurationStorageGetUserAccount(byte[] encryptionKey, CAccount account) {
        return this.configurationStore.IConfigurationStorageGetUserAccount(encryptionKey, account);
    }

    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] encryptionKey, CAccount account) {
        return this.configurationStore.IConfigurationStorageStoreUserAccount(encryptionKey, account);
    }

    /**
     * The caller's list is filled by the store rather than being replaced.
     */
    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] encryptionKey, List<CProxyAddress> list) {
        return this.configurationStore.IConfigurationStorageLoadProxyIpAddressArray(encryptionKey, list);
    }

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] encryptionKey, CProxyAddress[] cProxyAddresses) {
        this.configurationStore.IConfigurationStorageStoreProxyIpAddressArray(encryptionKey, cProxyAddresses);
    }

    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] encryptionKey, String serverType, List<CWellKnownAddress> list) {
        return this.configurationStore.IConfigurationStorageLoadWellKnownIpAddressArray(encryptionKey, serverType, list);
    }

    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] encryptionKey, String serverType, CWellKnownAddress[] cWellKnownAddresses) {
        this.configurationStore.IConfigurationStorageStoreWellKnownIpAddressArray(encryptionKey, serverType, cWellKnownAddresses);
    }

    @Override
    public void IConfigurationStorageStoreClientSettings(String[] keyNames, int[] types, String[] values) {
        this.configurationStore.IConfigurationStorageStoreClientSettings(keyNames, types, values);
    }

    // </editor-fold>

    // <editor-fold desc="ICallControl">

    @Override
    public void Ringing(int callId) {
        // Call progress and charging callbacks for a call id go to the call controller.
        callEventHandler.Ringing(callId);
    }

    @Override
    public void Connected(int callId) {
        callEventHandler.Connected(callId);
    }

    @Override
    public void End(int callId, int reason) {
        callEventHandler.End(callId, reason);
    }

    @Override
    public void TotalCharge(int callId, boolean isFinal, long amount, int duration) {
        callEventHandler.TotalCharge(callId, isFinal, amount, duration);
    }

    @Override
    public void Charge(int callId, long amount, long balance, int duration) {
        callEventHandler.Charge(callId, amount, balance, duration);
    }

    // </editor-fold>

    // <editor-fold desc="IP2P">

    @Override
    public void IP2PIncommingSession(int iHandle, SessionType iSessionType, String sOtherParty, String sOtherPartyName, String sInformation) {
        // Peer session events, keyed by handle and session type, are forwarded to the call
        // controller as they arrive.
        callEventHandler.IP2PIncommingSession(iHandle, iSessionType, sOtherParty, sOtherPartyName, sInformation);
    }

    @Override
    public void IP2PEndSession(int iHandle, SessionType iSessionType, String sNumber, SessionResult result, String sInfo) {
        callEventHandler.IP2PEndSession(iHandle, iSessionType, sNumber, result, sInfo);
    }

    @Override
    public void IP2PSessionAlerting(int iHandle, SessionType iSessionType, String sNumber, String sInfo) {
        callEventHandler.IP2PSessionAlerting(iHandle, iSessionType, sNumber, sInfo);
    }

    @Override
    public void IP2PSessionAccepted(int iHandle, SessionType iSessionType, String sNumber, String sInfo) {
        callEventHandler.IP2PSessionAccepted(iHandle, iSessionType, sNumber, sInfo);
    }

    @Override
    public void IP2PSessionError(int iHandle, SessionType iSessionType, String sNumber, int iErrorCode, String sInfo) {
        callEventHandler.IP2PSessionError(iHandle, iSessionType, sNumber, iErrorCode, sInfo);
    }

    @Override
    public void IP2PSessionServerInformation(int iHandle, SessionType iSessionType, String sNumber, String sServerInfo) {
        callEventHandler.IP2PSessionServerInformation(iHandle, iSessionType, sNumber, sServerInfo);
    }

    @Override
    public void IP2PCallStatistics(SessionType iSessionType, String sNumber, String sOtherPartyName, SessionResult result) {
        callEventHandler.IP2PCallStatistics(iSessionType, sNumber, sOtherPartyName, result);
    }

    // </editor-fold>

    // <editor-fold desc="IMedia events">

    @Override
    public void IMediaStreamPlayoutQuality(int quality) {
        // Playout quality and audio method changes go to the media controller.
        mediaManager.IMediaStreamPlayoutQuality(quality);
    }

    @Override
    public void IMediaAudioMethodSwitched(int audioMethod) {
        mediaManager.IMediaAudioMethodSwitched(audioMethod);
    }

    // </editor-fold>

    // <editor-fold desc="IChatMessageEvents">

    @Override
    public void IChatMessageDeliveryFailed(Long id, int reason, String message) {
    }

    @Override
    public void IChatMessageDelivering(Long id, UtcDate lastUpdated) {
    }

    @Override
    public void IChatMessageDelivered(Long id, UtcDate deliveryDate) {
    }

    @Override
    public void IChatMessageRead(long[] ids, UtcDate readDate) {
    }

    @Override
    public void IChatMessage(MessageInfo info, MessageData data, boolean unread, boolean outgoing) {
    }

    @Override
    public void IChatAllConversations(int requestId, Conversation[] conversations) {
    }

    @Override
    public void IChatMessagesResult(int requestId, MessageInfo[] messages, MessageData[] sms) {
    }

    @Override
    public void IChatDeleteConverationResult(int requestId, boolean success) {
    }

    @Override
    public void IChatDeleteMessageResult(int requestId, boolean success) {
    }

    @Override
    public void IChatGetUnreadMessageCountResult(int requestId, boolean success, int unread) {
    }

    // </editor-fold>

    // <editor-fold desc="IStorage">

    @Override
    public void IStorageGetAllConversations(int requestId, String userName) {
    }

    @Override
    public void IStorageDeleteConversation(int requestId, String userName, String phoneNumber) {
    }

    @Override
    public void IStorageGetMessage(int requestId, String userName, long id) {
    }

    @Override
    public void IStorageGetMessages(int requestId, String userName, String phoneNumber) {
    }

    @Override
    public void IStorageInsertMessage(int requestId, String userName, MessageInfo messageInfo, MessageData smsMessages) {
    }

    @Override
    public void IStorageUpdateMessageStatus(int requestId, String userName, long[] ids, int status, UtcDate date, int attempts, String error) {
    }

    @Override
    public void IStorageDeleteMessage(int requestId, String userName, long id) {
    }

    @Override
    public void IStorageGetUnreadMessageCount(int requestId, String userName) {
    }

    @Override
    public void IStorageCancel(int requestId) {
    }

    // </editor-fold>

    // <editor-fold desc="ICharge">

    @Override
    public void IChargeInfoSuccess(int duration, long amount, long balance, int sessionId) {
        // Charge results are handled by the call controller, which also receives the per-call
        // charge events above.
        callEventHandler.IChargeInfoSuccess(duration, amount, balance, sessionId);
    }

    @Override
    public void IChargeInfoFailed(int sessionId) {
        callEventHandler.IChargeInfoFailed(sessionId);
    }

    // </editor-fold>

    // <editor-fold desc="IUserAccount">

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int requestId, int result, String url) {
        // These account callbacks, including the location request and its cancellation, go to the
        // same account handler as the others.
        userAccountHandler.IUserAccountGetAutoLoginUrlResult(requestId, result, url);
    }

    @Override
    public boolean IUserAccountGetLocation(int requestId, IUserAccount.LocationResult locationHandler) { return userAccountHandler.IUserAccountGetLocation(requestId, locationHandler); }
    @Override
    public void IUserAccountCancelGetLocation(int requestId) {
        userAccountHandler.IUserAccountCancelGetLocation(requestId);
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        userAccountHandler.IUserAccountPhoneNumberListUpdated();
    }

    // </editor-fold>

    // <editor-fold desc="IPhone2PhoneControl">

    @Override
    public void IPhone2PhoneControlCallUpdate(int callId, CallInformation data) {
        // Phone-to-phone call updates and endings are forwarded to the call controller.
        callEventHandler.IPhone2PhoneControlCallUpdate(callId, data);
    }

    @Override
    public void IPhone2PhoneControlCallEnd(int callId, EndCause endCause, EndLocation endLocation) {
        callEventHandler.IPhone2PhoneControlCallEnd(callId, endCause, endLocation);
    }

    // </editor-fold>

    // <editor-fold desc="ISms">

    @Override
    public void ISmsResult(int requestId, SmsResult smsResult, String optionsResult) {
        // SMS results also go to the call controller.
        callEventHandler.ISmsResult(requestId, smsResult, optionsResult);
    }

    // </editor-fold>

    // <editor-fold desc="ILocalAccess">

    @Override
    public void ILocalAccessResultError(int requestId, ELocalAccessResult error, String message) {
        // Both the error and the success result of local access go to the call controller.
        callEventHandler.ILocalAccessResultError(requestId, error, message);
    }

    @Override
    public void ILocalAccessResultOk(int requestId, String aLegNumber) {
        callEventHandler.ILocalAccessResultOk(requestId, aLegNumber);
    }

    // </editor-fold>

    // <editor-fold desc="ITest">

    @Override
    public void ITestResultOk(int testId) {
        // Test results and per-step data go to testManager.
        testManager.ITestResultOk(testId);
    }

    @Override
    public void ITestResultFailed(int testId, boolean attempt, boolean wantsReport, String reason, String action, String data) {
        testManager.ITestResultFailed(testId, attempt, wantsReport, reason, action, data);
    }

    @Override
    public void ITestTestDataEachStep(int testId, String result, String data) {
        testManager.ITestTestDataEachStep(testId, result, data);
    }

    // </editor-fold>

    // <editor-fold desc="IUserAccount">

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int id, String parseExpression) {
        // Verification request results and banner instructions go to the account handler.
        userAccountHandler.IUserAccountSmsVerificationRequestSuccess(id, parseExpression);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int id, int errorCode) {
        userAccountHandler.IUserAccountSmsVerificationRequestFailed(id, errorCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int id) {
        userAccountHandler.IUserAccountNarratorVerificationRequestSuccess(id);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int requestId, int resultCode) {
        userAccountHandler.IUserAccountNarratorVerificationRequestFailed(requestId, resultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int id) {
        userAccountHandler.IUserAccountVerificationValidationRequestSuccess(id);
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int id, int errorCode) {
        userAccountHandler.IUserAccountVerificationValidationRequestFailed(id, errorCode);
    }

    @Override
    public void IUserAccountBannerHide() {
        userAccountHandler.IUserAccountBannerHide();
    }

    @Override
    public void IUserAccountBannerShowContent(String title, String mediaUrl) {
        userAccountHandler.IUserAccountBannerShowContent(title, mediaUrl);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] bannerIds, String[] bannerCodes) {
        userAccountHandler.IUserAccountBannerThirdParty(bannerIds, bannerCodes);
    }

    // </editor-fold>

    // <editor-fold desc="IVtpProxies">

    @Override
    public boolean LoadProxies(List<Proxy> aProxyList) {
        // Loads stored proxy records into a temporary list and converts each record into a Proxy
        // appended to the caller's list, keeping any entries the caller already had.
        List<CProxyAddress> cProxyList = new ArrayList<CProxyAddress>();
        boolean success = configurationStore.IConfigurationStorageLoadProxyIpAddressArray(new byte[0], cProxyList);
        if (aProxyList == null) {
            aProxyList = new ArrayList<Proxy>();
        }
        for (CProxyAddress cProxyAddress : cProxyList) {
            // The record's address, SSL service name and port become the Proxy constructor's three
            // arguments in that order.
            Proxy aProxy = new Proxy(cProxyAddress.sIpAddress, cProxyAddress.sSslServiceName, cProxyAddress.iPortNr);
            aProxyList.add(aProxy);
        }

        // The flag comes from the store's load; records it put in the list are converted whatever
        // the flag says.
        return success;
    }

    @Override
    public void SaveProxies(Proxy[] oProxies){
        // Reverses LoadProxies: the address, service name and port of each Proxy are copied into a
        // new record and the whole set is stored as one array; the argument must not be null,
        // since the loop iterates it directly.
        List<CProxyAddress> cProxyList = new ArrayList<CProxyAddress>();
        for (Proxy aProxy : oProxies) {
            CProxyAddress cProxy = new CProxyAddress();
            cProxy.sIpAddress = aProxy.getIPAddress();
            cProxy.sSslServiceName = aProxy.getServiceName();
            cProxy.iPortNr = aProxy.getPort();
            cProxyList.add(cProxy);
        }
        // The list is converted to an array of exactly its size, so saving three proxies writes
        // three records.
        configurationStore.IConfigurationStorageStoreProxyIpAddressArray(new byte[0], cProxyList.toArray(new CProxyAddress[cProxyList.size()]));
    }

    @Override
    public void SetWellKnownServerAddressList(String serverType, Destination[] destinations){

        // The address array has the same length as the input, and index i holds the ip and port of
        // destination i; for two destinations it fills positions zero and one.
        int length = destinations.length;
        CWellKnownAddress[] addresses = new CWellKnownAddress[length];
        for(int i = 0; i< length; i++) {
            Destination destination = destinations[i];
            CWellKnownAddress address = new CWellKnownAddress();
            address.sIpAddress = destination.getIpAddress();
            address.iPortNr = destination.getPort();
            addresses[i] = address;
        }

        // The converted addresses are stored under the given server type.
        configurationStore.IConfigurationStorageStoreWellKnownIpAddressArray(new byte[0], serverType, addresses);
    }

    @Override
    public void SetClientSetting(Setting userSetting) {
        // Only the key and value of the setting are copied into the store's record before it is
        // written.
        CSetting cSetting = new CSetting();
        cSetting.sKey = userSetting.getKey();
        cSetting.sValue = userSetting.getValue();
        configurationStore.IConfigurationStorageSettingSet(new byte[0], cSetting);
    }

    // </editor-fold>

}
