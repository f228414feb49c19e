/*
 * Connects a VoIP core, reached through Connections.getInstance(), to Android networking. It
 * reports connectivity type, cellular network type and signal strength, and it carries out the
 * core's requests for DNS lookups, TCP, UDP and SSL connections, web requests and mails. Each
 * request carries an integer reference: connectionKinds maps it to its transport so that sends and
 * cancels reach the right manager, and the managers' callbacks hand results back to the core under
 * the same reference. setCallbacks must supply accountActions before connectivity broadcasts or
 * mail sends need it, and startMonitoring must run before stopMonitoring.
 */
package solredor.MobileVoip.sms;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import solredor.MobileVoip.NonWidgets.NetworkUtils;
import solredor.MobileVoip.NonWidgets.web.DiagnosticsReporter;
import solredor.MobileVoip.NonWidgets.web.ResponseListener;
import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.MobileApplication;
import shared.net.DnsResolver;
import shared.net.SslConnectionManager;
import shared.net.TcpConnectionManager;
import shared.net.UdpConnectionManager;

/**
 * Provides connections and connectivity state to the VoIP core
 ************************************************************************/
public class AppConnectivityControl implements NetworkInfo2 {
    /**
     * Used for system services, receiver registration and string resources. It is stored by the
     * constructor and is the same context for the object's whole life.
     */
    private Context context;
    /**
     * Stored by setCallbacks; no method here reads it.
     */
    private CallControlUi callControl;
    /**
     * Null until setCallbacks runs. ConnectivityReceiver reads the user state through it, and
     * AsyncMailSender shows its no-mail-client dialog through it, so both need setCallbacks to
     * have run first.
     */
    private AccountActions accountActions;
    /**
     * Created and registered in startMonitoring and unregistered in stopMonitoring, so
     * stopMonitoring depends on a prior startMonitoring.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Cached connection type. setInternetConnectionType writes it, and getInternetConnectionType
     * overwrites it on every call, so its value reflects the most recent of those two.
     */
    private ConnectionType internetConnectionType = ConnectionType.connectionTypeUnknown;
    /**
     * Decimal string of a telephony network type number, for example 13 becomes "13". It stays
     * null until startMonitoring or the data state listener sets it.
     */
    private String nativeCellularNetworkType;
    /**
     * The raw GSM strength value from the last signal callback, not the dBm figure. It is 0 until
     * the first callback arrives.
     */
    private int signalStrength;

    private WifiScanReceiver wifiScanReceiver = null;
    private SignalStrengthListener signalStrengthListener = null;
    private DataStateListener dataStateListener = null;
    /**
     * Maps a connection's system reference to the manager that owns it. An entry is added when a
     * TCP, UDP or SSL connection starts, and it is removed on cancel, on close callbacks and on
     * TCP or SSL errors. Starting a second connection with the same reference overwrites the first
     * entry.
     */
    private HashMap<Integer, ConnectionKind> connectionKinds = new HashMap<Integer, ConnectionKind>();
    /**
     * While true, onData drops incoming UDP data instead of passing it to the core. It is switched
     * through setUdpDisrupted.
     */
    private boolean udpDataSuppressed = false;
    /**
     * Non-null only between an onCallStarted on wifi and the following onCallEnded.
     */
    private WifiManager.WifiLock wifiLock = null;

    /**
     * While true, new TCP and SSL connects are sent to a fixed host on port 1 instead of the
     * requested target. UDP connects ignore it.
     */
    private boolean testMode;
    /**
     * Reference of the most recent TCP or SSL start. UDP starts leave it unchanged. setTestMode
     * uses it to pick the connection to close.
     */
    private int lastConnectionRef;
    /**
     * true only while wifi is off because onCallStarted turned it off.
     */
    private boolean wifiDisabledByUs = false;

    /**
     * Pending mail sends keyed by system reference. IConnectionsStartMail adds an entry once the
     * thread has started, and the entry is removed by IConnectionsCancelMail or by the sender's
     * own finish.
     */
    Map<Integer, AsyncMailSender> mailSenders = new HashMap<>();

    /*************************************************************************
     * Store the client Context
     ************************************************************************/
    public AppConnectivityControl(Context context) {
        // Only the context is stored here. Callbacks are set by setCallbacks and monitoring is
        // started by startMonitoring, so a new instance does nothing until those run.
        this.context = context;
    }

    public void setCallbacks(CallControlUi callControl, AccountActions accountActions) {
        // Both references replace any earlier ones, and null is accepted and kept as it is.
        this.callControl = callControl;
        this.accountActions = accountActions;
    }

    /*************************************************************************
     * Start the monitoring, take initial values
     ************************************************************************/
    public void startMonitoring() {
        // The CLock lock is held for the whole setup and released in the finally block, even if a
        // system service call throws.
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // determine current connectiontype
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, or one that is not connected, the type becomes NoInternet
            // and the native type becomes the string of NETWORK_TYPE_UNKNOWN. Otherwise the
            // ConnectivityManager type number goes through toConnectionType. For example, a
            // connected network of type 1 yields connectionTypeWiFi, and getNativeNetworkType then
            // reads the live telephony type.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                setNativeCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
            } else {
                setInternetConnectionType(toConnectionType(activeNetwork.getType()));
                setNativeCellularNetworkType(getNativeNetworkType());
            }
            // add broadcastreceiver for connectivity changes
            connectivityReceiver = new ConnectivityReceiver();
            // The receiver is registered only after the initial values are stored, so the first
            // broadcast handled already sees a current connection type.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
            // signal strength/data connection change events require PhoneStateListener
            dataStateListener = new DataStateListener();
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Data connection state events feed setNativeCellularNetworkType through
            // DataStateListener, which keeps the native type current after this initial read.
            manager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            // signal strength
            signalStrengthListener = new SignalStrengthListener();
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Signal strength events arrive at SignalStrengthListener, which updates
            // signalStrength and the GSM entries in StateRegister.
            manager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            DiagnosticsReporter.getInstance().deactivate();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /*************************************************************************
     * Stop the monitoring and cancel all open connections
     ************************************************************************/
    public void stopMonitoring() {
        // Unregistering happens before the CLock lock is taken. It needs the receiver registered
        // by startMonitoring, because Android rejects unregistering a receiver that is not
        // registered.
        context.unregisterReceiver(connectivityReceiver);
        if (wifiScanReceiver != null) {
            context.unregisterReceiver(wifiScanReceiver);
        }
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // Each tracked reference is cancelled through the manager that matches its recorded
            // kind. The map is not changed inside the loop, since removing keys while iterating
            // keySet would throw ConcurrentModificationException.
            for (int ref : connectionKinds.keySet()) {
                ConnectionKind kind = connectionKinds.get(ref);
                switch (kind) {
                    case eTcp:
                        TcpConnectionManager.getInstance().cancel(ref);
                        break;
                    case eUdp:
                        UdpConnectionManager.getInstance().cancel(ref);
                        break;
                    case eSsl:
                        SslConnectionManager.getInstance().cancel(ref);
                        break;
                }
            }
            // Clearing after the loop means a later cancel or send for any of these references
            // finds no kind and does nothing.
            connectionKinds.clear();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /*************************************************************************
     * Query the telephony manager for the nativenetwork type
     ************************************************************************/
    @SuppressWarnings("deprecation")
	private String getNativeNetworkType() {
        // Returns TelephonyManager.getNetworkType() as a decimal string, for example 13 becomes
        // "13", and traces it under the CLock lock.
        String result;
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int iType = tm.getNetworkType();
            result = Integer.toString(iType);
            Trace.log(this, "Native Network Type: %s", result);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    /*********************************************************************************
     * Broadcast receiver for connectivity changes
     ********************************************************************************/
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver runs under the CLock lock, and the lock is released in finally even if
            // the user account calls throw.
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                logIntent(intent, "CONNECTIVITY");
                // Loss of connectivity does nothing here. Only an available connection (connected
                // or connecting) leads to the reconnect checks below.
                if (IConnectionsIsDataConnectionAvailable()) {
                    // VTP connection while the user state is still NoInternet: force a reconnect

                    if (((MobileApplication.instance.userAccountHandler.getConnectionType() == IUserAccount.ConnectionType.VTP) && (accountActions.getUserState() == IUserAccount.UserState.NoInternet))) {

                        Logger.info("CONNECTION", "[AppConnectivityControl::onReceive()] CONNECTION AVAILABLE FORCE RECONNECT");
                        Connections.getInstance().ReconnectRequest();

                    } else {
                        // This branch covers a non-VTP connection type, or a user state other than
                        // NoInternet. It logs the state, the session flag and the connection type,
                        // and reading the connection type can itself update the user state.
                        Logger.info("CONNECTION", "[AppConnectivityControl::onReceive()] User State: " + accountActions.getUserState() + ", IsCallActive: " + BaseActivity.isSessionFlag() + ", Internet Connection Type: " + getInternetConnectionType());
                        // A user stuck in NoInternet is first moved to LoggedOff with empty texts,
                        // so the reconnect starts from a logged-off state. While the session flag
                        // is set, the user state is left as it is and no reconnect is requested.
                        if (accountActions.getUserState() == UserState.NoInternet && !BaseActivity.isSessionFlag()) {
                            MobileApplication.instance.userAccountHandler.setCurrentUserState(UserState.LoggedOff, "", "");
                            Connections.getInstance().ReconnectRequest();
                        }
                    }
                }
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /*********************************************************************************
     * Broadcast receiver for wifi scan results
     ********************************************************************************/
    private class WifiScanReceiver extends BroadcastReceiver {
        AppConnectivityControl owner;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcast actions are ignored. For scan results, every found network is
            // traced, and only the one matching the connected SSID is copied to StateRegister.
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // print list of wifi networks if available
                WifiManager wm = (WifiManager) owner.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> sr = wm.getScanResults();
                WifiInfo wi = wm.getConnectionInfo();
                // sSsid stays null when there is no connection info. Then no scan result matches,
                // and StateRegister is not written.
                String sSsid = null;
                if (wi != null) {
                    sSsid = ((wi.getSSID()));
                }
                // all found ssids
                for (ScanResult each_sr : sr) {
                    // The CLock lock is taken and released once per scan result, not around the
                    // whole list.
                    CLock.getInstance().myLock();
                    Trace.enter();
                    try {
                        Trace.log(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}", each_sr.SSID, each_sr.level, each_sr.frequency, each_sr.capabilities, each_sr.BSSID);
                        // The match ignores case: a connected SSID "Home" matches a scan result
                        // "HOME". StateRegister is written only once the application reports it
                        // has started.
                        if (sSsid != null && sSsid.compareToIgnoreCase(each_sr.SSID) == 0) {
                            // keep to connected ssid
                            if (MobileApplication.instance.isStarted()) {
                                StateRegister.instance.Set("WIFI", "SSID", each_sr.SSID);
                                StateRegister.instance.Set("WIFI", "dBm level", each_sr.level);
                                StateRegister.instance.Set("WIFI", "MHz Freq", each_sr.frequency);
                                StateRegister.instance.Set("WIFI", "Capabilities", each_sr.capabilities);
                                StateRegister.instance.Set("WIFI", "BSSID", each_sr.BSSID);
                            }
                        }
                    } finally {
                        Trace.exit();
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        }
    }

    /************************************************************************
     * Helper for broadcast message logging
     ***********************************************************************/
    private void logIntent(Intent intent, String tag) {
        // Logs the action, the component and each extra key and value at warn level. With no
        // extras, a single "no extras" line is logged instead.
        Logger.warn(tag, "action: " + intent.getAction());
        Logger.warn(tag, "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Logger.warn(tag, "key [" + key + "]: " + extras.get(key));
            }
        } else {
            Logger.warn(tag, "no extras");
        }
    }

    /***
     * Store the new Internet Connectiontype
     *
     * @param _t member value
     ***************************************************************************************************************/
    private void setInternetConnectionType(ConnectionType _t) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // The new type is written to the event log before the field changes, so the log
            // records every change requested through this setter.
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, _t.toString());
            internetConnectionType = _t;
            Trace.log(this, "m_eInternetConnectionType: %d", internetConnectionType.getValue());
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /***
     * Get the current Internet Connectiontype
     *
     * @return current Internet Connectiontype
     ***************************************************************************************************************/
    @Override
    public ConnectionType getInternetConnectionType() {
        // The initial value Unknown is replaced on each path below. It therefore only shows
        // through if no branch assigns a type.
        ConnectionType current = ConnectionType.connectionTypeUnknown;
        // determine current connectiontype
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the type becomes NoInternet, but the user state is left
        // untouched, unlike the no-active-network case below.
        if (connectivityManager == null) {
            internetConnectionType = ConnectionType.connectionTypeNoInternet;
            current = internetConnectionType;

        } else {


            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // This getter has a side effect: when there is no active network, or it is neither
            // connected nor connecting, it sets the user state to NoInternet with the
            // connection-lost error texts. Every caller, including onCallStarted, fastReconnect
            // and the connectivity log line, can therefore change the user state.
            if ((activeNetwork == null) || (!activeNetwork.isConnectedOrConnecting())) {

                String tmpErrorTitle = ErrorCode.getTitle(ErrorCode.connectionLostError, context);
                String tmpErrorDescription = ErrorCode.getMessage(ErrorCode.connectionLostError, context);

                MobileApplication.instance.userAccountHandler.setCurrentUserState(UserState.NoInternet, tmpErrorDescription, tmpErrorTitle);

                internetConnectionType = ConnectionType.connectionTypeNoInternet;

            } else {
                // Only mobile and wifi are told apart here, and any other network type gives
                // Unknown. For example, type 9 yields Unknown here, while toConnectionType maps
                // the same 9 to Ethernet.
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        internetConnectionType = ConnectionType.connectionTypeCellular;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        internetConnectionType = ConnectionType.connectionTypeWiFi;
                        break;
                    default:
                        internetConnectionType = ConnectionType.connectionTypeUnknown;

                        break;
                }

                Logger.verbose("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: "
                        + activeNetwork.getTypeName() + "(sub: " + activeNetwork.getSubtypeName() + "), State: "
                        + activeNetwork.getState() + ", details: " + activeNetwork.getDetailedState() + ", reason: "
                        + activeNetwork.getReason() + ", extra: " + activeNetwork.getExtraInfo() + " =====================");

            }

            // The logged and returned value is the field just assigned, so each call also
            // refreshes the cached type that other readers see.
            Logger.info("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + internetConnectionType);

            current = internetConnectionType;
        }
        return current;
    }

    /***
     * maps an connectivitymanagers network type to application values
     *
     * @param _conn
     * @return
     ***************************************************************************************************************/
    private ConnectionType toConnectionType(int _conn) {
        // Maps raw ConnectivityManager type numbers. For example, 1 gives WiFi, 4 gives Cellular,
        // 7 gives NoInternet, and an unlisted 17 falls to the default Unknown. The CLock lock is
        // held while mapping.
        ConnectionType result = ConnectionType.connectionTypeUnknown;
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            switch (_conn) {
                case 0:
                    result = ConnectionType.connectionTypeCellular;
                    break;    // TYPE_MOBILE
                case 1:
                    result = ConnectionType.connectionTypeWiFi;
                    break;        // TYPE_WIFI
                case 9:
                    result = ConnectionType.connectionTypeEthernet;
                    break;    // TYPE_ETHERNET
                case 2:
                case 3:
                case 4:
                case 5:
                    result = ConnectionType.connectionTypeCellular;
                    break;    // mobile sub types
                case 6:
                case 7:
                case 8:
                    result = ConnectionType.connectionTypeNoInternet;
                    break;   // WiMAX, Bluetooth, dummy
                default:
                    result = ConnectionType.connectionTypeUnknown;
                    break;
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    /***
     * Update the current native networktype
     *
     * @param _sNewCellularNetworkType
     ***************************************************************************************************************/
    private void setNativeCellularNetworkType(String _sNewCellularNetworkType) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // The raw string is logged to the event log before it is stored. Both startMonitoring
            // and DataStateListener call this.
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, _sNewCellularNetworkType);
            nativeCellularNetworkType = _sNewCellularNetworkType;
            Trace.log(this, "m_sNativeCellularNetworkType: %s", nativeCellularNetworkType);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /***
     * Get the native networktype
     *
     * @return native networktype
     ***************************************************************************************************************/
    @Override
    public String getNativeCellularNetworkType() {
        // Returns the cached string without querying telephony. It is null before startMonitoring.
        return nativeCellularNetworkType;
    }

    /***
     * Update the signal strength.
     *
     * @param _iNewSignalStrength
     ***************************************************************************************************************/
    private void setSignalStrength(int _iNewSignalStrength) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("%d", _iNewSignalStrength));
            // Stores the raw GSM value as passed, so readers get the same scale the telephony
            // callback reports, not dBm.
            signalStrength = _iNewSignalStrength;
            Trace.log(this, "m_iNativeSignalStrength: %d", signalStrength);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /***
     * Get the signal strength
     *
     * @return signal strength
     ***************************************************************************************************************/
    public int getSignalStrength() {
        return signalStrength;
    }

    /***********************************************************************************************************
     * VC requests a connection to be cancelled
     * IN: 		iSystemReference 	reference used to correlate activities
     ***********************************************************************************************************/
    @Override
    public void IConnectionsCancelConnection(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
            // An unknown reference is logged with kind null and causes no cancel. Unlike
            // stopMonitoring, this method does not take the CLock lock.
            ConnectionKind kind = connectionKinds.get(iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IConnectionsCancelConnection > " + kind + ", ref:" + iSystemReference);
            if (kind != null) {
                switch (kind) {
                    case eTcp:
                        TcpConnectionManager.getInstance().cancel(iSystemReference);
                        break;
                    case eUdp:
                        UdpConnectionManager.getInstance().cancel(iSystemReference);
                        break;
                    case eSsl:
                        SslConnectionManager.getInstance().cancel(iSystemReference);
                        break;
                }
                // The entry is removed after the cancel, so a later send with this reference is
                // dropped.
                connectionKinds.remove(iSystemReference);
            }
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * VC starts a DNS query for the given host
     * IN: 		iSystemReference	reference value identifying the request
     * 			sTargetName 		host name to be resolved
     ****************************************************************************/
    @Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
        Trace.enter();
        try {
            Trace.log(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IConnectionsDnsQuery > ref:" + iSystemReference);
            // The lookup runs through DnsResolver. Its answer comes back to onResult or the
            // three-argument onError with the same reference. The method returns true whether or
            // not the lookup later succeeds.
            DnsResolver.getInstance().resolve(iSystemReference, sTargetName, this);
        } finally {
            Trace.exit();
        }
        return true;
    }

    /**************************************
     * VC cancels an active DNS query
     * IN: 		iSystemReference 	reference used to correlate activities
     ***************************************/
    @Override
    public void IConnectionsCancelDnsQuery(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IConnectionsCancelDnsQuery > ref:" + iSystemReference);
            // Only the resolver is told. No result is sent to the core for the cancelled query
            // from here.
            DnsResolver.getInstance().cancel(iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /*************************************************************************
     * informs VC that DNS query returned no result
     * IN:	 	iSystemReference	reference value identifying the request
     * 			sTargetName			hostName string to be asked for DNS resolution
     * 			sError				error description string
     ************************************************************************/
    @Override
    public void onError(int iSystemReference, String sTargetName, String sError) {
        Trace.enter();
        try {
            Trace.log(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sTargetName, sError);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "IDnsError ->  ref:" + iSystemReference + ", sError: " + sError);
            // Passes the failure to the core with the host name and error text unchanged. This is
            // the three-argument overload and is separate from the two-argument UDP error
            // callback.
            Connections.getInstance().DnsQueryResultError(iSystemReference, sTargetName, sError);
        } finally {
            Trace.exit();
        }
    }

    /*************************************************************************
     * informs VC that DNS query succeeded
     * IN:		iSystemReference	reference value identifying the request
     * 			sTargetName			hostName string to be asked for DNS resolution
     * 			sTargetAddress		IP dotted decimal address string
     ************************************************************************/
    @Override
    public void onResult(int iSystemReference, String sTargetName, String sTargetAddress) {
        Trace.enter();
        try {
            Trace.log(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sTargetName, sTargetAddress);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "IDnsSucces ( ref:" + iSystemReference + ")");
            // Passes the resolved address string to the core under the original reference.
            Connections.getInstance().DnsQueryResultOk(iSystemReference, sTargetName, sTargetAddress);
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * VC sends data via established connection
     * IN:	 	iSystemReference 	reference used to correlate activities
     * 	 		pbData				array reference to the octet stream to be sent
     *	 		iDataLength			number of octets to be sent
     ****************************************************************************/
    @Override
    public void IConnectionsSendData(int iSystemReference, byte[] pbData, int iDataLength) {
        // Data for a reference with no tracked kind, for example after an error or close removed
        // it, is dropped silently. Only pbData reaches the manager, so the array must hold exactly
        // the bytes to send.
        ConnectionKind kind = connectionKinds.get(iSystemReference);
        if (kind != null) {
            switch (kind) {
                case eTcp:
                    TcpConnectionManager.getInstance().send(iSystemReference, pbData);
                    break;
                case eUdp:
                    UdpConnectionManager.getInstance().send(iSystemReference, pbData);
                    break;
                case eSsl:
                    SslConnectionManager.getInstance().send(iSystemReference, pbData);
                    break;
            }
        }
    }

    /*************************************************************************
     * VC starts an SSL connection to the given host
     * IN: 		iSystemReference	reference value identifying the request
     * 			sTargetAddress		target address
     * 			iPortNr				port number
     * 			sSSlServiceName		ssl service name
     ************************************************************************/
    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr,
                                                  String sSSlServiceName) {
        Trace.enter();
        try {
            // The reference is recorded before connecting, so setTestMode can close this
            // connection.
            lastConnectionRef = iSystemReference;
            Trace.log(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, String.format("IConnectionsStartSslConnection ref: %d", iSystemReference));
            // The kind is recorded before connect is called, so a send or cancel issued while
            // connecting already finds the SSL manager.
            connectionKinds.put(iSystemReference, ConnectionKind.eSsl);
            // In test mode the requested address and port are replaced by a fixed host on port 1.
            // The SSL service name is still passed through.
            if (testMode) {
                SslConnectionManager.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
            } else {
                SslConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName,
                        this);
            }
        } finally {
            Trace.exit();
        }
        return true;
    }

    /*************************************************************************
     * test mode switch
     * Switching test mode on closes the last started TCP or SSL connection;
     * while test mode is on, new TCP and SSL connections go to an unreachable port.
     *
     * @param newTestMode switch to test mode
     ************************************************************************/
    public void setTestMode(boolean newTestMode) {
        if (newTestMode) {

            // Only switching test mode on acts here. A TCP or SSL last connection is closed and
            // untracked, while a UDP one is left open and tracked. Switching test mode off only
            // clears the flag, and nothing is reconnected.
            ConnectionKind kind = connectionKinds.get(lastConnectionRef);
            if (kind != null) {
                switch (kind) {
                    case eTcp:
                        TcpConnectionManager.getInstance().close(lastConnectionRef);
                        connectionKinds.remove(lastConnectionRef);
                        break;
                    case eUdp:
                        break;
                    case eSsl:
                        SslConnectionManager.getInstance().close(lastConnectionRef);
                        connectionKinds.remove(lastConnectionRef);
                        break;
                }
            }
        }
        testMode = newTestMode;
    }

    /*************************************************************************
     * VC starts a TCP connection to the given host using Asynchronous I/O mechanism
     * IN: 		iSystemReference	reference value identifying the request
     * 			sTargetAddress		target address
     * 			iPortNr				port number
     ************************************************************************/
    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        Trace.enter();
        try {
            Trace.log(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, String.format("IConnectionsStartTcpConnection ref:%d", iSystemReference));
            // Recorded so that setTestMode can later close this TCP connection.
            lastConnectionRef = iSystemReference;
            // The kind is recorded before connecting, for the same reason as with SSL: sends and
            // cancels during connect must find the TCP manager.
            connectionKinds.put(iSystemReference, ConnectionKind.eTcp);
            if (testMode) {
                TcpConnectionManager.getInstance().connect(iSystemReference, "google.com", 1, this);
            } else {
                TcpConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
            }
        } finally {
            Trace.exit();
        }
        return true;
    }

    /*************************************************************************
     * VC starts an UDP connection to the given host using Asynchronous I/O mechanism
     * IN: 		iSystemReference	reference value identifying the request
     * 			sTargetAddress		IP dotted decimal address string
     * 			iPortNr				port number
     ************************************************************************/
    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
        Trace.enter();
        try {
            Trace.log(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
            String sDesc;
            sDesc = "IConnectionsStartUdpConnection, ref:" + iSystemReference;
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, sDesc);
            // UDP starts do not update lastConnectionRef and ignore test mode. The method returns
            // true whatever the manager does with the connect.
            connectionKinds.put(iSystemReference, ConnectionKind.eUdp);
            UdpConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);

        } finally {
            Trace.exit();
        }
        return true;
    }

    /*****************************************************************************
     * informs VC that TCP connection was closed
     * IN: 		iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onDisconnected2(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncTcpConnectionClosed ref: %d", iSystemReference));
            // The entry is removed and the core is told the connection closed with code 0 and
            // empty text.
            connectionKinds.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");
            // Analytics use the current activity, or else the last one. When neither exists, no
            // event is tracked, but the core has already been told about the close.
            BaseActivity act = null;
            if (BaseActivity.instance != null) {
                act = BaseActivity.instance;
            } else if (BaseActivity.lastInstance != null) {
                act = BaseActivity.lastInstance;
            }
            if (act != null) {
                act.getServices().trackEvent(act.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        act.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP),
                        act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs VC that TCP connection was established
     * IN: iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onConnected2(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncTcpConnectionConnected ref: %d", iSystemReference));
            // The entry stays tracked so that sends keep working.
            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /*************************************************************************
     * informs VC that TCP data arrived
     * IN:	iSystemReference	reference value identifying the request
     * 			pbData array reference to the octet stream received
     *	 		iDataLength amount of data received
     ***********************************************************************/
    @Override
    public void onData2(int iSystemReference, byte[] pbData, int iDataLength) {
        // Forwarded as is, without tracing or the CLock lock, which keeps the data path short.
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, pbData, iDataLength);
    }

    /*************************************************************************
     * informs VC that an error occurred in the TCP connection
     * IN:	 	iSystemReference reference value identifying the request
     * 			sError			 error description
     ***********************************************************************/
    @Override
    public void onError2(int iSystemReference, String sError) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncTcpConnectionError ref:%d", iSystemReference));
            // The entry is removed before the core is told, so sends made in reaction to the error
            // are dropped. The error is reported with two zero codes, and sError must not be null
            // because of the toString call.
            connectionKinds.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0, sError.toString());
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs that UDP connection was closed
     * IN: iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onDisconnected(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "IAsyncUdpConnectionClosed ref:" + iSystemReference);
            // The entry is removed, but unlike TCP and SSL closes the core is not notified here.
            // Only an analytics event follows.
            connectionKinds.remove(iSystemReference);
            BaseActivity act = null;
            if (BaseActivity.instance != null) {
                act = BaseActivity.instance;
            } else if (BaseActivity.lastInstance != null) {
                act = BaseActivity.lastInstance;
            }
            if (act != null) {
                act.getServices().trackEvent(act.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        act.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP),
                        act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }

        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs that UDP connection was established
     * IN: 		iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onConnected(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
            // Only logged. The core gets no connected result for UDP from this callback.
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "IAsyncUdpConnectionConnected ref:" + iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * switch for received UDP data processing
     * IN flag 	True == UDP data processing is suppressed
     ****************************************************************************/
    @Override
    public void setUdpDisrupted(boolean flag) {
        // Takes effect on the next onData call, and data dropped meanwhile is not kept.
        udpDataSuppressed = flag;
    }

    /*****************************************************************************
     * informs that UDP data arrived
     * IN:	iSystemReference	reference value identifying the request
     * 			pbData array reference to the octet stream received
     *	 		iDataLength amount of data received
     ****************************************************************************/
    @Override
    public void onData(int iSystemReference, byte[] pbData, int iDataLength) {
        // While suppression is on, incoming data is discarded and not buffered for later.
        if (!udpDataSuppressed) {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, pbData, iDataLength);
        }
    }

    /*****************************************************************************
     * informs that an error occurred in the UDP connection
     * IN:	 	iSystemReference reference value identifying the request
     * 			sError			 error description
     ****************************************************************************/
    @Override
    public void onError(int iSystemReference, String sError) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            // Only logged. The UDP entry stays in connectionKinds, so later sends still go to the
            // UDP manager.
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "IAsyncUdpConnectionError ref:" + iSystemReference + "error: " + sError);
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs that SSL connection was closed
     * IN iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onDisconnected3(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncSslConnectionClosed ref:%d", iSystemReference));
            // Handled the same way as a TCP close: untrack, report closed with code 0 and empty
            // text, then track the analytics event.
            connectionKinds.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");
            BaseActivity act = null;
            if (BaseActivity.instance != null) {
                act = BaseActivity.instance;
            } else if (BaseActivity.lastInstance != null) {
                act = BaseActivity.lastInstance;
            }
            if (act != null) {
                act.getServices().trackEvent(act.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        act.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL),
                        act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs that SSL connection was established
     * IN iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void onConnected3(int iSystemReference) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncSslConnectionConnected ref:%d", iSystemReference));
            // SSL and TCP share the same connected result in the core.
            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * informs that SSL data arrived
     * IN	iSystemReference	reference value identifying the request
     * 		pbData array reference to the octet stream received
     *	 	iDataLength amount of data received
     ****************************************************************************/
    @Override
    public void onData3(int iSystemReference, byte[] pbData, int iDataLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, pbData, iDataLength);
    }

    /*****************************************************************************
     * informs that an SSL connection error occurred
     * IN	 	iSystemReference reference value identifying the request
     * 			sError			 error description
     ****************************************************************************/
    @Override
    public void onError3(int iSystemReference, String sError) {
        Trace.enter();
        try {
            Trace.log(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, String.format("IAsyncSslConnectionError ref:%d", iSystemReference));
            // The entry is removed, and the core receives the connection-closed result with code 0
            // and the error text. sError must be non-null for toString.
            connectionKinds.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, sError.toString());
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * acquire the wifiLock when connected through wifi;
     * otherwise wifi is disabled until onCallEnded() is called.
     ****************************************************************************/
    @Override
    public void onCallStarted() {
        Trace.enter();
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // On wifi, a wifi lock is held. On any other connection, wifi is switched off, and
            // this is remembered so that onCallEnded turns back on only wifi that this class
            // disabled.
            if (getInternetConnectionType() == ConnectionType.connectionTypeWiFi) {
                // The lock uses the tag "wifilock" and is acquired at once. onCallEnded releases
                // it.
                wifiLock = wm.createWifiLock("wifilock");
                wifiLock.acquire();
            } else {
                // we disable the wifi for this wifi enabled phone
                Trace.log("Currently not connected through Wifi. Wifi is %s",
                        wm.isWifiEnabled() ? "enabled" : "disabled");
                // Wifi is switched off only if it is on, and only then is wifiDisabledByUs set.
                // Wifi that was already off is therefore never switched on by onCallEnded.
                if (wm.isWifiEnabled()) {
                    Trace.log("Disabling Wifi....");
                    wm.setWifiEnabled(false);
                    wifiDisabledByUs = true;
                }
            }
        } finally {
            Trace.exit();
        }

    }

    /*****************************************************************************
     * release wifi lock or re-enable wifi changed by onCallStarted()
     ****************************************************************************/
    @Override
    public void onCallEnded() {
        Trace.enter();
        try {
            // The lock path takes precedence. wifiDisabledByUs is checked only when no lock was
            // taken. A lock no longer held is not released again, and the field is cleared so the
            // next call starts fresh.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            } else if (wifiDisabledByUs) {
                Trace.log("Wifi was disabled by us. Enabling wifi...");
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Wifi is switched back on and the flag is reset, so a second onCallEnded leaves
                // wifi alone.
                wm.setWifiEnabled(true);
                wifiDisabledByUs = false;
            }
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * VC starts a WEB GET request to the given url
     * IN iSystemReference	reference value identifying the request
     * 			sTargetUrl			target url
     ****************************************************************************/
    @Override
    public boolean IConnectionsStartWebRequest(final int iSystemReference, String sTargetUrl) {
        Trace.enter();
        try {
            try {
                // startGet returns before the response arrives. The listener then gets the HTTP
                // code and content later, under the same reference.
                WebRequestManager.getInstance().startGet(iSystemReference, sTargetUrl, new ResponseListener() {

                    @Override
                    public void onResponse(int idRequestItem, int iHttpErrorCode, byte[] pbContent, int iContentLength, String sHostName) {
                        Trace.enter();
                        try {
                            // A missing body is replaced by an empty array, so the core never
                            // receives null content.
                            if (pbContent == null) {
                                pbContent = new byte[0];
                            }
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, pbContent, iContentLength, sHostName);
                        }
                        catch (Throwable t) {
                            // Exceptions from the core's handling are printed here and not passed
                            // back to the web request manager.
                            t.printStackTrace();
                        }
                        finally {
                            Trace.exit();
                        }
                    }
                });
                // True means only that the request was handed to the manager, not that it
                // succeeded. Any throwable from startGet makes the method return false.
                return true;
            } catch (Throwable t) {
                Logger.verbose("MobileVoip", "", t);
                return false;
            }
        } finally {
            Trace.exit();
        }


    }

    /*****************************************************************************
     * VC starts a WEB POST request to the given url
     * IN iSystemReference	reference value identifying the request
     * 			sTargetUrl			target url
     * 			content				request body
     ****************************************************************************/
    @Override
    public boolean IConnectionsStartWebRequestPost(final int iSystemReference, String sTargetUrl, final byte[] content) {
        Trace.enter();
        try {
            try {
                Logger.debug("WebRequest", "" + this.getClass().getName() + ".IConnectionsStartWebRequest() > call Get()" +
                        " -> sUrl: " + sTargetUrl + ", iSystemReference: " + iSystemReference);
                // The body is handed to startPost as given. The response follows the same path as
                // GET, including the replacement of null content by an empty array.
                WebRequestManager.getInstance().startPost(iSystemReference, sTargetUrl, content, new ResponseListener() {
                    @Override
                    public void onResponse(int idRequestItem, int iHttpErrorCode, byte[] pbContent, int iContentLength, String sHostName) {
                        Trace.enter();
                        try {
                            if (pbContent == null) {
                                pbContent = new byte[0];
                            }

                            Logger.debug("WebRequest", this.getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData()" +
                                    " -> baseUrl: " + sHostName + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, pbContent, iContentLength, sHostName);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            Trace.exit();
                        }
                    }
                });
                // True only reports that startPost returned without throwing. The HTTP result
                // arrives later through the listener.
                return true;
            } catch (Throwable t) {
                Logger.verbose("MobileVoip", "", t);
                return false;
            }
        } finally {
            Trace.exit();
        }
    }

    /*****************************************************************************
     * VC starts a domain fronted WEB POST request
     * IN iSystemReference	reference value identifying the request
     * 			sHostUrl			host url
     ****************************************************************************/
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(final int iSystemReference, boolean bFastReconnect, List<String> listAkamaiHosts, String sHostUrl, final byte[] content) {
        Trace.enter();
        try {
            try {
                Logger.debug("WebRequestDomainFront", "" + this.getClass().getName() + ".IConnectionsStartWebRequestDomainFront() > call Get()" +
                        " -> sHostUrl: " + sHostUrl + ", iSystemReference: " + iSystemReference);
                // The fast-reconnect flag, host list and host URL are passed to the manager
                // unchanged. The response reaches the core through the same
                // ConnectionResultWebResponseData call as plain GET and POST.
                WebRequestManager.getInstance().startDomainFrontPost(iSystemReference, bFastReconnect, listAkamaiHosts, sHostUrl, content,
                        new ResponseListener() {
                            @Override
                            public void onResponse(int idRequestItem, int iHttpErrorCode, byte[] pbContent, int iContentLength, String sHostName) {
                                Trace.enter();
                                try {
                                    if (pbContent == null) {
                                        pbContent = new byte[0];
                                    }

                                    Logger.debug("WebRequestDomainFront", this.getClass().getName() + ".IWebRequestDomainFrontResult() > call ConnectionResultWebResponseData()" +
                                            " -> baseUrl: " + sHostName + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
                                    Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, pbContent, iContentLength, sHostName);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                } finally {
                                    Trace.exit();
                                }
                            }
                        });
                // As with the other web requests, false is returned only when starting the request
                // throws.
                return true;
            } catch (Throwable t) {
                Logger.verbose("MobileVoip", "", t);
                return false;
            }
        } finally {
            Trace.exit();
        }


    }

    /*****************************************************************************
     * VC cancels a WEB request
     * IN iSystemReference	reference value identifying the request
     ****************************************************************************/
    @Override
    public void IConnectionsCancelWebRequest(final int iSystemReference) {
        Trace.enter();
        try {
            // Cancelling goes only to WebRequestManager. No result is sent to the core from this
            // method.
            WebRequestManager.getInstance().cancel(iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /**
     * IConnectionsGetCurrentWifiSsid
     * returns the content of NetworkUtils.getCurrentWifiSsid()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context, and the trace exit runs even if
            // that call throws.
            return NetworkUtils.getCurrentWifiSsid(context);
        } finally {
            Trace.exit();
        }
    }

    /**
     * IConnectionsGetCurrentWifiBssid
     * returns the content of NetworkUtils.getCurrentWifiBssid()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.getCurrentWifiBssid(context);
        } finally {
            Trace.exit();
        }
    }

    /***********************************************************************************************************
     * queries, if there is a data connection available
     * \return true if the active network is connected or connecting
     ***********************************************************************************************************/
    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {

        Trace.enter();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni;
            // The expression short-circuits: a null manager or a null active network gives false
            // before isConnectedOrConnecting is reached, and ni is assigned inside it. A network
            // that is only connecting already counts as online.
            boolean online = connectivityManager != null
                    && (ni = connectivityManager.getActiveNetworkInfo())
                    != null && ni.isConnectedOrConnecting();

            Logger.info("CONNECTION", "[IConnectionsIsDataConnectionAvailable()]" + " online: " + online);

            return online;
        } finally {
            Trace.exit();
        }


    }

    /***********************************************************************************************************
     * gets a value describing the current type of data connection
     * \return the connection type value
     ***********************************************************************************************************/
    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {


        Trace.enter();
        try {
            // Returns the numeric value of the enum, so it carries the side effects of
            // getInternetConnectionType, including a possible NoInternet user state.
            return getInternetConnectionType().getValue();
        } finally {
            Trace.exit();
        }


    }


    /**
     * IConnectionsGetCurrentNetworkCountryIso
     * returns the content of NetworkUtils.getCurrentNetworkCountryIso()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {

        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.getCurrentNetworkCountryIso(context);
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsGetCurrentNetworkCountryOperator
     * returns the content of NetworkUtils.getCurrentNetworkCountryOperator()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {

        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.getCurrentNetworkCountryOperator(context);
        } finally {
            Trace.exit();
        }

    }


    /**
     * IConnectionsGetCurrentSimCountryIso
     * returns the content of NetworkUtils.getCurrentSimCountryIso()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentSimCountryIso() {

        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.getCurrentSimCountryIso(context);
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsGetCurrentSimCountryOperator
     * returns the content of NetworkUtils.getCurrentSimCountryOperator()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {


        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.getCurrentSimCountryOperator(context);
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsIsRoaming
     * returns the content of NetworkUtils.isRoaming()
     ***********************************************************************************************************/
    @Override
    public boolean IConnectionsIsRoaming() {


        Trace.enter();
        try {
            // Delegates to NetworkUtils with the stored context.
            return NetworkUtils.isRoaming(context);
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsGetCurrentNativeCellularNetworkType
     * returns the stored native cellular network type
     ***********************************************************************************************************/
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {

        Trace.enter();
        try {
            // Returns the cached string set by startMonitoring or DataStateListener, not a fresh
            // telephony query, so it can be null before monitoring starts.
            return getNativeCellularNetworkType();
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsDnsSystemGetDnsServerIpAddresses
     * returns the content of DnsResolver.getDnsServers()
     ***********************************************************************************************************/
    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {


        Trace.enter();
        try {
            // Returns whatever DnsResolver reports as its DNS servers.
            return DnsResolver.getInstance().getDnsServers();
        } finally {
            Trace.exit();
        }

    }

    /**
     * IConnectionsGetSignalStrength
     * returns the content of getSignalStrength()
     ***********************************************************************************************************/
    @Override
    public int IConnectionsGetSignalStrength() {


        Trace.enter();
        try {
            // Returns the raw GSM value stored by the signal listener, 0 before any callback.
            return getSignalStrength();
        } finally {
            Trace.exit();
        }

    }

    @Override
    public void fastReconnect() {


        Trace.enter();
        try {
            // Without an available data connection, no fast reconnect is requested and nothing is
            // logged.
            if (IConnectionsIsDataConnectionAvailable()) {
                EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "FastReconnect issued, type:" + getInternetConnectionType());
                Connections.getInstance().SetFastReconnect();
            }
        } finally {
            Trace.exit();
        }

    }

    /**
     * Starts sending a mail through the mail client chooser
     ***********************************************************************************************************/
    @Override
    public boolean IConnectionsStartMail(int iSystemReference, String sRecipient, String sSubject, String sBody) {
        Trace.enter();
        try {
            // A new sender is created for each call. Its thread starts inside start(), so the mail
            // may already be running when the sender is added to mailSenders.
            AsyncMailSender sender = new AsyncMailSender(iSystemReference, sRecipient, sSubject, sBody);
            // If the thread fails to start, false is returned and nothing is tracked, so no mail
            // result reaches the core for this reference.
            if (!sender.start()) {
                return false;
            }
            mailSenders.put(iSystemReference, sender);
            return true;
        } finally {
            Trace.exit();
        }
    }

    /**
     * Cancels a started mail
     ***********************************************************************************************************/
    @Override
    public void IConnectionsCancelMail(int iSystemReference) {
        Trace.enter();
        try {
            // A pending sender must exist for this reference. The entry is removed after
            // cancelling, so the cancelled sender is no longer tracked.
            mailSenders.get(iSystemReference).cancel();
            mailSenders.remove(iSystemReference);
        } finally {
            Trace.exit();
        }
    }

    /**
     * Sends one mail on its own thread. sendLock guards sendThread and cancelled, and finish uses
     * them to decide whether a result still goes to the core.
     */
    class AsyncMailSender implements Runnable {
        private final Object sendLock = new Object();
        private int referenceId;
        private String recipientAddress;
        private String subject;
        private String body;
        private boolean cancelled = false;
        private Thread sendThread;

        public AsyncMailSender(int referenceId, String recipientAddress, String subject, String body) {
            this.referenceId = referenceId;
            this.recipientAddress = recipientAddress;
            this.subject = subject;
            this.body = body;
            // The thread is created here but only started by start().
            this.sendThread = new Thread(this);
        }

        @Override
        public void run() {
            try {
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                // The intent carries recipient, subject and body as extras. The recipient is
                // wrapped in a one-element array as EXTRA_EMAIL requires.
                mailIntent.setType("plain/text");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientAddress});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    // A chooser built from the string resource lets the user pick the mail app.
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
                    Intent chooseIntent = Intent.createChooser(mailIntent, context.getResources().getString(R.string.FeedbackActivity_TextSendMail));
                    chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser is started only when a mail app can handle the mail. Otherwise
                    // the user gets the no-mail-client dialog instead.
                    if (BaseActivity.canResolveIntent(context, mailIntent)) {
                        context.startActivity(chooseIntent);
                    } else {
                        accountActions.showDialog(context.getResources().getString(R.string.FeedbackActivity_NoMailClient), 1, Gravity.CENTER);
                    }
                    // Success is reported as soon as the chooser is launched or the dialog is
                    // shown. Whether the user actually sends the mail is not awaited.
                    finish(false, "");
                } catch (ActivityNotFoundException anf) {
                    // If no activity is found, the user gets the no-mail-client dialog and the
                    // core receives an error with the exception text.
                    accountActions.showDialog(context.getResources().getString(R.string.FeedbackActivity_NoMailClient), 1, Gravity.CENTER);
                    finish(true, anf.toString());
                }
            } catch (Throwable t) {
                // Any other failure, including resource lookups, is logged and reported to the
                // core as an error with the throwable's text.
                Logger.verbose("AsyncMail", t);
                finish(true, t.toString());
            }
        }

        public boolean start() {
            boolean bResult;
            try {
                synchronized (sendLock) {
                    // Thread.start throws if the thread was already started. The catch then nulls
                    // sendThread, so a later finish reports nothing.
                    sendThread.start();
                    bResult = true;
                }
            } catch (Throwable t) {
                Logger.verbose("AsyncMail", t);
                synchronized (sendLock) {
                    sendThread = null;
                    bResult = false;
                }
            }
            return bResult;
        }

        public void cancel() {
            try {
                synchronized (sendLock) {
                    // cancelled is set before the thread is interrupted, so a finish() that races
                    // with cancel is suppressed by the check in finish().
                    cancelled = true;
                    // Interrupting does not stop a startActivity in progress. The cancelled flag
                    // is what keeps finish from reporting.
                    sendThread.interrupt();
                    sendThread = null;
                }
            } catch (Throwable t) {
                Logger.verbose("AsyncMail", t);
            }
        }


        private void finish(boolean error, String sError) {
            // The CLock lock is taken before sendLock, and cancel takes only sendLock.
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                synchronized (sendLock) {
                    // already finished -> leave
                    if (sendThread == null || cancelled) {
                        return;
                    }
                    // An error reports the text to the core, otherwise success is reported, both
                    // under the sender's own reference.
                    if (error) {
                        Connections.getInstance().ConnectionMailResultError(referenceId, sError);
                    } else {
                        Connections.getInstance().ConnectionMailResultOk(referenceId);
                    }
                    // The sender removes itself after reporting, so a later IConnectionsCancelMail
                    // for this reference finds no entry.
                    mailSenders.remove(referenceId);
                }
            } catch (Throwable t) {
                Logger.verbose("AsyncMail", t);
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }


    /*********************************************************************************
     * Class for observing signal strength changes
     * gsmSignalStrength is in asu; dbm = -113 + 2 * asu
     ********************************************************************************/
    private class SignalStrengthListener extends PhoneStateListener {
        /**
         * Behaves as a plain PhoneStateListener. Only onSignalStrengthsChanged is overridden.
         */
        public SignalStrengthListener() {
            super();
        }

        @Override
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                super.onSignalStrengthsChanged(signalStrength);
                // dBm stays 0 unless the raw value lies in 0..31. For example, 10 gives -113 + 2 *
                // 10 = -93, 31 gives -51, and any value outside the range keeps 0.
                int dBm = 0;
                int iStrength = signalStrength.getGsmSignalStrength();
                if (0 <= iStrength && iStrength <= 31) {
                    dBm = -113 + 2 * iStrength;
                }
                String net_type = "";
                String sub_type = "";
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // With no active network, the type and subtype stay empty strings in the trace and
                // in StateRegister.
                if (info != null) {
                    net_type = info.getTypeName();
                    sub_type = info.getSubtypeName();
                }
                Trace.log(this, "GSM Signal --> GSM(0-31,99){%d}{%ddBm} GSMBER(0-7,99){%d} Network type{%s} subtype{%s}", signalStrength.getGsmSignalStrength(), dBm, signalStrength.getGsmBitErrorRate(), net_type, sub_type);
                // The GSM entries in StateRegister are written only once the application reports
                // it has started. Tracing and the stored strength are updated either way.
                if (MobileApplication.instance.isStarted()) {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", dBm);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    StateRegister.instance.Set("GSM", "NetworkType", (info != null && info.getTypeName() != null ? info.getTypeName() : ""));
                    StateRegister.instance.Set("GSM", "SubType", (info != null && info.getSubtypeName() != null ? info.getSubtypeName() : ""));
                }
                // The raw GSM value is stored, not dBm, so getSignalStrength returns the same
                // scale the telephony API reports.
                setSignalStrength(signalStrength.getGsmSignalStrength());

            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /*********************************************************************************
     * class for observing data connection change events
     * Stores the reported network type as native cellular network type
     ********************************************************************************/
    private class DataStateListener extends PhoneStateListener {
        /**
         * Behaves as a plain PhoneStateListener. Only onDataConnectionStateChanged is overridden.
         */
        public DataStateListener() {
            super();
        }

        @Override
        public void onDataConnectionStateChanged(int state, int iStr) {
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                // In this PhoneStateListener callback, the second argument is the network type and
                // the first the data state. Only the network type is stored, as a decimal string,
                // and the state is ignored.
                super.onDataConnectionStateChanged(state, iStr);
                String sStr = Integer.toString(iStr);
                Trace.log(this, "Changed => Native Network Type: %s", sStr);
                setNativeCellularNetworkType(sStr);
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * The recorded transport of a connection, used to route sends, cancels and closes to the TCP,
     * UDP or SSL manager.
     */
    enum ConnectionKind {
        eTcp,
        eUdp,
        eSsl
    }

}
