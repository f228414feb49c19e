package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Crashlytics.CCrashlyticsInterface;
import GarleLin.Crypto.Crypto;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.annotation.TargetApi;
import android.os.Build;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.logging.Tracer;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.MobileVoip.MobileApplication;

/**
 * Bridge between the native library and the Java handlers passed to Init. Most methods forward one
 * call to a handler while holding the CLock lock and tracing enter and exit. Results that native
 * code needs are handed back through the private native set...Result methods rather than by return
 * value.
 */
public class CGarleLin {

    static {
        // The native library loads when the class is first initialised. None of the native methods
        // below can be used before this succeeds.
        System.loadLibrary("GarleLin");
    }
    /**
     * There is a single shared instance, created lazily by getInstance.
     */
    private static CGarleLin instance = null;
    private ICallControl callControl;
    private IConnections connections;
    private IUserAlert userAlert;
    private IConfigurationStorage configurationStorage;
    private IMedia media;
    private IUserAccount userAccount;
    private IP2P p2p;
    private IChat chat;
    private IStorage storage;
    private ICharge charge;
    private IPhone2PhoneControl phone2PhoneControl;
    private ISms sms;
    private ILocalAccess localAccess;
    private ITest test;
    /**
     * Returned by getFrameworkReference. It starts at 0.
     */
    private int frameworkReference = 0;

    private CGarleLin() {
    }

    /**
     * The instance is created on the first call and the same object is returned after that.
     */
    public static CGarleLin getInstance() {
        if (null == instance) {
            instance = new CGarleLin();
        }

        return instance;
    }

    // *******************
    //
    // Public methods
    //
    // *******************
    public void Init(ICallControl a_ICallControl, IConnections a_IConnections, IUserAlert userAlert, IConfigurationStorage a_IConfigurationStorage, IMedia a_IMedia, IUserAccount a_IUserAccount,
                     IP2P a_IP2P, IChat a_IChat, IStorage a_IStorage, ICharge a_ICharge, IPhone2PhoneControl a_IPhone2PhoneControl, ISms a_ISms,
                     ILocalAccess a_ILocalAccess, ITest a_ITest) {
        // The lock is taken before Trace.enter and released after Trace.exit in the finally block.
        // Both unwind even when a handler or the native Init throws.
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // All handlers are assigned before the native Init runs. Anything that Init calls back
            // into then finds them set.
            callControl = a_ICallControl;
            connections = a_IConnections;
            this.userAlert = userAlert;
            configurationStorage = a_IConfigurationStorage;
            media = a_IMedia;
            userAccount = a_IUserAccount;
            p2p = a_IP2P;
            chat = a_IChat;
            storage = a_IStorage;
            charge = a_ICharge;
            phone2PhoneControl = a_IPhone2PhoneControl;
            sms = a_ISms;
            localAccess = a_ILocalAccess;
            test = a_ITest;

            Init();
            // Crypto and the crash-reporting interface are initialised only after the native Init
            // has returned.
            Crypto.getInstance().Init();
            CCrashlyticsInterface.getInstance().Init();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void TraceTrace(java.lang.String s) {
        Tracer.getInstance().log(s);
    }

    public void TracePushIndent(int iIndent) {
        Tracer.getInstance().indent(iIndent);
    }

    /**
     * Any Throwable from unindent is logged and swallowed, so a tracing problem never reaches the
     * caller.
     */
    public void TracePopIndent(int iIndent) {
        try {
            Tracer.getInstance().unindent(iIndent);
        } catch (Throwable e) {
            Logger.debug("BOEM", e.getMessage());
            e.printStackTrace();
        }
    }

    // *******************
    //
    // ICallControl
    //
    // *******************
    public void CallcontrolRinging(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "CallcontrolRinging - iSystemReference=%d", a_iSystemReference);
            callControl.Ringing(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void CallcontrolConnected(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "CallcontrolConnected - iSystemReference=%d", a_iSystemReference);
            callControl.Connected(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void CallcontrolEnd(int a_iSystemReference, int a_iEndCause) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", a_iSystemReference, a_iEndCause);
            callControl.End(a_iSystemReference, a_iEndCause);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void CallControlTotalCharge(int a_iSystemReference, boolean a_bValidTotalCharge, long a_lTotalCharge, int a_iCallDuration) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // The charge is traced in millicents and the duration in milliseconds.
            Trace.log(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms", a_iSystemReference, a_bValidTotalCharge
                    ? "true"
                    : "false", a_lTotalCharge, a_iCallDuration);
            callControl.TotalCharge(a_iSystemReference, a_bValidTotalCharge, a_lTotalCharge, a_iCallDuration);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void CallControlCharge(int a_iSystemReference, long a_lSetupCharge, long a_lTariff, int a_iTariffInterval) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", a_iSystemReference, a_lSetupCharge, a_lTariff, a_iTariffInterval);
            callControl.Charge(a_iSystemReference, a_lSetupCharge, a_lTariff, a_iTariffInterval);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // IConnections
    //
    // *******************
    public void ConnectionsCancelMail(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsCancelMail - iSystemReference=%d", a_iSystemReference);
            connections.IConnectionsCancelMail(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The address, title and body are written to the trace in full.
     */
    public boolean ConnectionsStartMail(int a_iSystemReference, String a_sToAddress, String a_sTitle, String a_sBody) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s", a_iSystemReference, a_sToAddress, a_sTitle, a_sBody);
            return connections.IConnectionsStartMail(a_iSystemReference, a_sToAddress, a_sTitle, a_sBody);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsStartTcpConnection(int a_iSystemReference, String a_sTargetAddress, int a_iPortNr) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", a_iSystemReference, a_sTargetAddress, a_iPortNr);
            return connections.IConnectionsStartTcpConnection(a_iSystemReference, a_sTargetAddress, a_iPortNr);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsStartSslConnection(int a_iSystemReference, String a_sTargetAddress, int a_iPortNr, String a_sSSLServiceName) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", a_iSystemReference, a_sTargetAddress, a_iPortNr,
                    a_sSSLServiceName);
            return connections.IConnectionsStartSslConnection(a_iSystemReference, a_sTargetAddress, a_iPortNr, a_sSSLServiceName);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsStartUdpConnection(int a_iSystemReference, String a_sTargetAddress, int a_iPortNr) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", a_iSystemReference, a_sTargetAddress, a_iPortNr);
            return connections.IConnectionsStartUdpConnection(a_iSystemReference, a_sTargetAddress, a_iPortNr);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ConnectionsCancelConnection(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsCancelConnection - iSystemReference=%d", a_iSystemReference);
            connections.IConnectionsCancelConnection(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Unlike the other connection calls, this one takes no CLock lock and writes no trace.
     */
    public void ConnectionsSendData(int a_iSystemReference, byte[] a_baData, int a_iSize) {
        connections.IConnectionsSendData(a_iSystemReference, a_baData, a_iSize);
    }

    public boolean ConnectionsDnsQuery(int a_iSystemReference, String a_sTargetName) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", a_iSystemReference, a_sTargetName);

            return connections.IConnectionsDnsQuery(a_iSystemReference, a_sTargetName);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ConnectionsCancelDnsQuery(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", a_iSystemReference);
            connections.IConnectionsCancelDnsQuery(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsStartWebRequest(int a_iSystemReference, String a_sUrl) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", a_iSystemReference, a_sUrl);
            return connections.IConnectionsStartWebRequest(a_iSystemReference, a_sUrl);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsStartWebRequestPost(int a_iSystemReference, String a_sUrl, byte[] a_baData) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsStartWebRequestPost - iSystemReference=%d, sUrl=%s", a_iSystemReference, a_sUrl);
            return connections.IConnectionsStartWebRequestPost(a_iSystemReference, a_sUrl, a_baData);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns false without contacting the handler when domain fronting is disabled, as no
     * response will come for this request.
     */
    public boolean ConnectionsStartWebRequestDomainFrontPost(int a_iSystemReference, boolean a_bDoProvisioning, String[] a_DomainFrontUrls, String a_HostUrl, byte[] a_baData) {

        CLock.getInstance().myLock();
        Trace.enter();
        try {

            // no need to proceed if domain fronting is not enabled
            if (!isDomainFrontingAllowed()) {
                return false;
            }

            // The array is copied into a mutable ArrayList before it is handed on. A null array
            // makes Arrays.asList throw NullPointerException, and the lock is still released in
            // finally.
            ArrayList<String> domainFrontUrls = new ArrayList<String>(Arrays.asList(a_DomainFrontUrls));

            Trace.log(this, "ConnectionsStartWebRequestDomainFrontPost - iSystemReference=%d, sHostUrl=%s", a_iSystemReference, a_HostUrl);
            return connections.IConnectionsStartWebRequestDomainFrontPost(a_iSystemReference, a_bDoProvisioning, domainFrontUrls, a_HostUrl, a_baData);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Reads "AllowDomainFronting" from the configuration store, defaulting to 0. Only the exact
     * value 1 enables fronting; 2 or -1 count as disabled.
     */
    boolean isDomainFrontingAllowed() {
        int allow = MobileApplication.instance.configurationStore.getInt("AllowDomainFronting", 0);

        return (allow == 1) ? true : false;
    }

    public String ConnectionsGetCurrentNetworkCountryIso() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return Network Country ISO");
            return connections.IConnectionsGetCurrentNetworkCountryIso();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentNetworkCountryOperator() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return Network Country MCC & MNC");
            return connections.IConnectionsGetCurrentNetworkCountryOperator();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentSimCountryIso() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return Sim Country ISO");
            return connections.IConnectionsGetCurrentSimCountryIso();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentSimCountryOperator() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return Sim Country MCC & MNC");
            return connections.IConnectionsGetCurrentSimCountryOperator();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsIsRoaming() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return if device is roaming");
            return connections.IConnectionsIsRoaming();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentWifiSsid() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return connected wifi ssid");
            return connections.IConnectionsGetCurrentWifiSsid();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentWifiBssid() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Return connected wifi bssid");
            return connections.IConnectionsGetCurrentWifiBssid();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ConnectionsCancelWebRequest(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsCancelWebRequest - iSystemReference=%d", a_iSystemReference);
            connections.IConnectionsCancelWebRequest(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true only when the handler reports a data connection. Otherwise it falls out of the
     * try and returns false after the lock is released.
     */
    public boolean ConnectionsIsDataConnectionAvailable() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            if (connections.IConnectionsIsDataConnectionAvailable()){
                Trace.log(this, "Return data connection available");
                return true;
            }

            Trace.log(this, "Return no data connection available");
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
        return false;
    }

    public int ConnectionsGetCurrentInternetConnectionType() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsGetCurrentInternetConnectionType");
            return connections.IConnectionsGetCurrentInternetConnectionType();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentNativeCellularNetworkType() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsGetCurrentNativeCellularNetworkType");
            return connections.IConnectionsGetCurrentNativeCellularNetworkType();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsDnsSystemGetDnsServerIpAddresses() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");
            return connections.IConnectionsDnsSystemGetDnsServerIpAddresses();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int ConnectionsGetSignalStrength() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConnectionsGetSignalStrength");
            return connections.IConnectionsGetSignalStrength();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // IUserAlert
    //
    // *******************
    public void UserAlertAlert(java.lang.String a_sMessage) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAlert.IUserAlertAlert(a_sMessage);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAlertStatus(java.lang.String a_sMessage) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAlert.IUserAlertStatus(a_sMessage);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // IMedia
    //
    // *******************
    public void MediaStartMicrophoneAndSpeaker(int a_iMicrophoneSampleRate, int a_iSpeakerSampleRate, boolean a_bEnableEchoCanceller) {
        media.IMediaStartMicrophoneAndSpeaker(a_iMicrophoneSampleRate, a_iSpeakerSampleRate, a_bEnableEchoCanceller);
    }

    public void MediaStopMicrophoneAndSpeaker() {
        media.IMediaStopMicrophoneAndSpeaker();
    }

    public void MediaAudioMethodSwitched(int iState) {
        media.IMediaAudioMethodSwitched(iState);
    }

    /**
     * The answer comes from AudioController, not from the IMedia handler.
     */
    public boolean MediaEnableEchoCanceler() {
        return AudioController.getInstance().usesVccbEchoCanceller();
    }

    public boolean MediaEnableSpeakerUpsampling() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // Upsampling is reported as enabled only when the speaker supports a 16000 Hz sample
            // rate.
            boolean isSpeakerUpsamplingEnabled = AudioController.getInstance().isSampleRateSupported(16000, AudioController.AudioDevice.SPEAKER, 0);
            Trace.print("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + isSpeakerUpsamplingEnabled);
            return isSpeakerUpsamplingEnabled;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean MediaCpuHasNeonSupport() {
        return CDeviceInfo.getInstance().HasNeonSupport();
    }

    public boolean MediaCpuHasVfpSupport() {
        return CDeviceInfo.getInstance().HasVfpSupport();
    }

    public boolean MediaEnableSpeakerBoost() {
        return AudioSettings.getInstance().isBoostSpeakerVolume(true);
    }

    public boolean MediaEnableMicrophoneBoost() {
        return AudioSettings.getInstance().isBoostMicrophoneVolume(true);
    }

    public void MediaSetPreferredAudioMethod(int iAudioMethod) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Set AudioMethod to: %d", iAudioMethod);
            AudioSettings.getInstance().setPreferredAudioMethod(iAudioMethod);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Logged at error level before the lock is taken, so the entry is logged even if the lock
     * blocks.
     */
    public int MediaGetPreferredAudioMethod() {
        Logger.error("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetPreferredAudioMethod");
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            int iAudioMethod = AudioSettings.getInstance().getPreferredAudioMethod();
            Trace.log(this, "Retreived AudioMethod: %d", iAudioMethod);
            return iAudioMethod;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int MediaGetMaxAudioMethodSwitches() {
        Logger.error("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetMaxAudioMethodSwitches");
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            int iMaxSwitches = AudioSettings.getInstance().getMaxAudioMethodSwitches();
            Trace.log(this, "Retreived MaxAudioMethodSwitches: %d", iMaxSwitches);
            return iMaxSwitches;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The audio manager is initialised before the preferred method is checked. The OpenSL ES
     * overrides below are applied on top of it.
     */
    public void MediaSetAndroidAudioManager() {
        Logger.error("JAVA_VCCB", "[" + getClass().getName() + "] > MediaSetAndroidAudioManager");
        AudioController.getInstance().initAudioManager();

        // Audio method 1 is OpenSL ES
        if (AudioSettings.getInstance().getPreferredAudioMethod() == 1) {
            Logger.error("JAVA_VCCB", "[" + getClass().getName() + "]> AUDIO_METHOD_OPENSLES used < ");
            // With OpenSL ES, the stream type and the echo-canceller mode are both forced to 0.
            AudioController.getInstance().setAudioStreamType(0);
            AudioSettings.getInstance().setEchoCancellerMode(0);
        }
    }

    /**
     * This reports the failure to the crash reporter and the log, then sends an analytics event,
     * then optionally shows an alert, and finally always notifies callEventHandler.
     */
    public void MediaStartAudioFailed(boolean showAlert, String text) {
        CrashReporter.log(getClass().getName() +
                ".MediaStartAudioFailed() > Failed to initialize the audio. You can not hear or speak to the other party. (Show Alert: " +
                showAlert + ")");
        Logger.error("JAVA_VCCB", "[" + getClass().getName() + "] > MediaStartAudioFailed() -> showAlert: " + showAlert);

        BaseActivity baseActivity;
        // The current activity is preferred and the last one is the fallback. When both are null,
        // only the analytics event is skipped.
        if (BaseActivity.instance != null) {
            baseActivity = BaseActivity.instance;
        } else {
            baseActivity = BaseActivity.lastInstance;
        }

        if (baseActivity != null) {
            baseActivity.getServices().trackEvent(baseActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    baseActivity.getResources().getString(R.string.AnalyticsEventAction_EndCauseSoundProblem),
                    text,
                    (long) 1);
        }

        if (showAlert) {
            MobileApplication.instance.userAccountHandler.showConfirmDialog("Audio failure", "Failed to initialize the audio device.\nThe call will be ended.",
                    new AccountActions.DialogContent.DialogButton("Ok", null), null);
        }

        MobileApplication.instance.callEventHandler.onAudioFailure(text);
    }

    /**
     * With requestFocus false, streamType is ignored and focus is abandoned.
     */
    public void MediaSetAudioFocus(int streamType, boolean requestFocus) {
        if (requestFocus) {
            AudioController.getInstance().requestAudioFocus(streamType);
        } else {
            AudioController.getInstance().abandonAudioFocus();
        }
    }

    public int MediaMicrophoneGainPercentageWanted() {
        return AudioSettings.getInstance().getMicrophoneGainPercentage(true);
    }

    public int MediaSpeakerVolumePercentageWanted() {
        return AudioSettings.getInstance().getSpeakerVolumePercentage(true);
    }

    public boolean MediaEnable16KhzMicSampleRate() {
        return AudioSettings.getInstance().is16kHzMicrophoneEnabled();
    }

    public boolean MediaEnableSRTP() {
        return AudioSettings.getInstance().isSrtpEnabled();
    }

    public boolean MediaEnableMicRecording() {
        Trace.enter();
        try {
            return AudioSettings.getInstance().isMicRecordingEnabled();
        } finally {
            Trace.exit();
        }
    }

    public void MediaStreamPlayoutQuality(int iQualityPercentage) {
        media.IMediaStreamPlayoutQuality(iQualityPercentage);
    }

    /**
     * This raises the priority of the calling thread. It returns false, without rethrowing, when
     * setThreadPriority throws.
     */
    public boolean MediaSetThreadAudioPriority() {
        boolean success = false;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    // *******************
    //
    // IConfigurationStorage
    //
    // *******************
    public int ConfigurationStorageGetMsTimestamp() {
        return configurationStorage.IConfigurationStorageGetMsTimestamp();
    }

    public String ConfigurationStorageGetAppLanguage() {
        return configurationStorage.IConfigurationStorageGetAppLanguage();
    }

    public String ConfigurationStorageGetOsLanguage() {
        return configurationStorage.IConfigurationStorageGetOsLanguage();
    }

    /**
     * The application info is filled in by the handler and returned to native code through the
     * native setter. This method itself returns nothing.
     */
    public void ConfigurationStorageGetApplicationInfo() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
            configurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

            Trace.log(this, "cApplicationInfo=%s", cApplicationInfo.toString());

            this.setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(), cApplicationInfo.ePlatform.getId(), cApplicationInfo.iMajor, cApplicationInfo.iMinor,
                    cApplicationInfo.iBuild, cApplicationInfo.sApplicationName);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setConfigurationStorageGetApplicationInfoResult(int i_eApplicationType, int i_ePlatform, int i_iMajor, int i_iMinor, int i_iBuild, java.lang.String i_sApplicationName);

    public boolean ConfigurationStorageSettingGet(byte[] a_barrEncryptionKey, java.lang.String a_sKey) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // Reading .length makes a null key array throw here, before any lookup is made.
            Trace.log(this, "barrEncryptionKey=%s(%d), sKey=%s", a_barrEncryptionKey, a_barrEncryptionKey.length, a_sKey);

            boolean rtn;
            IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
            cSetting.sKey = a_sKey;

            // The value reaches native code only on success. On failure nothing is set and false
            // is returned.
            if (configurationStorage.IConfigurationStorageSettingGet(a_barrEncryptionKey, cSetting)) {
                this.setConfigurationStorageSettingGetResult(cSetting.sValue);
                rtn = true;
            } else {
                Trace.log(this, "not found sKey=" + a_sKey);
                rtn = false;
            }

            return rtn;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setConfigurationStorageSettingGetResult(java.lang.String i_sValue);

    public void ConfigurationStorageSettingSet(byte[] a_barrEncryptionKey, java.lang.String a_sKey, java.lang.String a_sValue) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", a_barrEncryptionKey, a_barrEncryptionKey.length, a_sKey, a_sValue);

            IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
            cSetting.sKey = a_sKey;
            cSetting.sValue = a_sValue;

            configurationStorage.IConfigurationStorageSettingSet(a_barrEncryptionKey, cSetting);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * If the handler fails, the native setter is not called and the caller gets no indication.
     */
    public void ConfigurationStorageGetUniqueNr() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();

            if (configurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr)) {
                Trace.log(this, "uniqueNr.sNumber=" + uniqueNr.sNumber);

                this.setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setConfigurationStorageGetUniqueNrResult(java.lang.String i_sNumber);

    public boolean ConfigurationStorageGetUserAccount(byte[] a_barrPasswordEncryptionKey) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();

            if (configurationStorage.IConfigurationStorageGetUserAccount(a_barrPasswordEncryptionKey, account)) {
                // The password is masked in the trace, but it is still passed to native code in
                // clear.
                Trace.log(this, "user=" + account.sUserName + ", pass= " + "***");
                setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
                return true;
            }
            Trace.log(this, "GetUserAccount failed!");
            return false;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setConfigurationStorageGetUserAccountResult(java.lang.String i_sUserName, java.lang.String i_sPassword);

    public boolean ConfigurationStorageStoreUserAccount(byte[] a_barrPasswordEncryptionKey, String a_sUserName, String a_sPassword) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // Only the user name is traced; the password is masked.
            Trace.log(this, "StoreUserAccount: sUserName=" + a_sUserName + ", sPassword=" + "***");

            IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
            account.sPassword = a_sPassword;
            account.sUserName = a_sUserName;

            if (configurationStorage.IConfigurationStorageStoreUserAccount(a_barrPasswordEncryptionKey, account))
                return true;
            Trace.log(this, "StoreUserAccount failed!");
            return false;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConfigurationStorageLoadProxyIpAddressArray(byte[] a_barrPasswordEncryptionKey) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            List<IConfigurationStorage.CProxyAddress> list = new ArrayList<IConfigurationStorage.CProxyAddress>();
            if (configurationStorage.IConfigurationStorageLoadProxyIpAddressArray(a_barrPasswordEncryptionKey, list)) {
                // Three parallel arrays are filled, with index i describing the same proxy in
                // each.
                String[] sslServiceNames = new String[list.size()];
                String[] ipAddresses = new String[list.size()];
                int[] portNrs = new int[list.size()];

                int i = 0;
                for (IConfigurationStorage.CProxyAddress d : list) {
                    sslServiceNames[i] = d.sSslServiceName;
                    ipAddresses[i] = d.sIpAddress;
                    // The index advances only after the port is stored, so all three arrays use
                    // the same i.
                    portNrs[i++] = d.iPortNr;

                    Trace.log(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", d.sSslServiceName, d.sIpAddress, d.iPortNr);
                }

                // The list size is passed along with the arrays. An empty list still returns true,
                // with three zero-length arrays.
                this.setConfigurationStorageLoadProxyIpAddressArrayResult(sslServiceNames, ipAddresses, portNrs, list.size());
                return true;
            }
            Trace.log(this, "LoadProxyIpAddressArray: failed!");
            return false;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] i_ai_sSslServiceNames, String[] i_ai_sIpAddresses, int[] i_aiPortNrs, int i_iSize);

    /**
     * Only the first a_iSize entries are read. Any of the three arrays shorter than that throws
     * ArrayIndexOutOfBoundsException.
     */
    public void ConfigurationStorageStoreProxyIpAddressArray(byte[] a_barrPasswordEncryptionKey, String[] a_ai_sIpAddresses, String[] a_ai_sSslServiceNames, int[] a_ai_iPortNrs, int a_iSize) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            IConfigurationStorage.CProxyAddress[] proxyAddresses = new IConfigurationStorage.CProxyAddress[a_iSize];

            for (int i = 0; i < a_iSize; ++i) {
                proxyAddresses[i] = new IConfigurationStorage.CProxyAddress();
                proxyAddresses[i].sIpAddress = a_ai_sIpAddresses[i];
                proxyAddresses[i].iPortNr = a_ai_iPortNrs[i];
                proxyAddresses[i].sSslServiceName = a_ai_sSslServiceNames[i];

                Trace.log(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", proxyAddresses[i].sSslServiceName, proxyAddresses[i].sIpAddress,
                        proxyAddresses[i].iPortNr);
            }

            configurationStorage.IConfigurationStorageStoreProxyIpAddressArray(a_barrPasswordEncryptionKey, proxyAddresses);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Unlike the proxy variant, this method takes no lock and writes no trace.
     */
    public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte[] a_barrPasswordEncryptionKey, String a_sDomain) {
        List<IConfigurationStorage.CWellKnownAddress> list = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
        if (configurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(a_barrPasswordEncryptionKey, a_sDomain, list)) {
            String[] ac_sIpAddresses = new String[list.size()];
            int[] aiPortNrs = new int[list.size()];

            int i = 0;
            for (IConfigurationStorage.CWellKnownAddress d : list) {
                ac_sIpAddresses[i] = d.sIpAddress;
                aiPortNrs[i++] = d.iPortNr;
            }

            this.setConfigurationStorageLoadWellKnownIpAddressArrayResult(ac_sIpAddresses, aiPortNrs, list.size());
            return true;
        } else {
            return false;
        }
    }

    native private void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] i_ai_sIpAddresses, int[] i_aiPortNrs, int i_iSize);

    /**
     * Takes no lock. Each array must hold at least a_iSize entries.
     */
    public void ConfigurationStorageStoreWellKnownIpAddressArray(byte[] a_barrPasswordEncryptionKey, String a_sDomain, String[] a_ai_sIpAddresses, int[] a_ai_iPortNrs, int a_iSize) {
        IConfigurationStorage.CWellKnownAddress[] wellKnownAddresses = new IConfigurationStorage.CWellKnownAddress[a_iSize];

        for (int i = 0; i < a_iSize; ++i) {
            wellKnownAddresses[i] = new IConfigurationStorage.CWellKnownAddress();
            wellKnownAddresses[i].sIpAddress = a_ai_sIpAddresses[i];
            wellKnownAddresses[i].iPortNr = a_ai_iPortNrs[i];
        }

        configurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(a_barrPasswordEncryptionKey, a_sDomain, wellKnownAddresses);
    }

    public String ConfigurationStorageGetDeviceInfoModel() {
        return Build.MODEL;
    }

    public String ConfigurationStorageGetDeviceInfoVersion() {
        return Build.VERSION.RELEASE;
    }

    public String ConfigurationStorageGetDeviceInfoManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the absolute path of "filename.extension" inside the cache directory.
     */
    public String ConfigurationStorageGetAbsolutePathForResource(String filename, String extension) {
        File file = new File(MobileApplication.instance.getBaseContext().getCacheDir(), filename + "." + extension);
        return file.getAbsolutePath();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String GetAbiStringLvl21() {
        String concatString = "";
        // The ABIs are joined with single spaces, for example "arm64-v8a armeabi-v7a". An empty
        // list gives "".
        for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
            if (i == 0)
                concatString = Build.SUPPORTED_ABIS[i];
            else
                concatString += " " + Build.SUPPORTED_ABIS[i];
        }
        return concatString;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public String GetAbiStringLvL8() {
        // Used below Lollipop. It always contains one space even when CPU_ABI2 is empty.
        return Build.CPU_ABI + " " + Build.CPU_ABI2;
    }

    public String ConfigurationStorageGetDeviceInfoProcessortType() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            String abiString;

            // The ABI string is only traced. The method returns the os.arch property.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                abiString = GetAbiStringLvl21();
            else
                abiString = GetAbiStringLvL8();

            String arch = System.getProperty("os.arch");
            Trace.print("Architecture = %s", arch);
            Trace.print("ABI          = %s", abiString);
            return arch;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConfigurationStorageGetDeviceInfoFirmware() {
        return Build.FINGERPRINT;
    }

    public String ConfigurationStorageGetDeviceInfoProximitySensorName() {
        return configurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }

    public String ConfigurationStorageGetDeviceInfoCpuArch() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            String cpu = System.getProperty("os.arch");
            Trace.print("Architecture = %s", cpu);
            return cpu;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ConfigurationStorageStoreClientSettings(String[] a_usedOptionsKeys, int[] a_usedOptionsTypes, String[] a_usedValues) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            configurationStorage.IConfigurationStorageStoreClientSettings(a_usedOptionsKeys, a_usedOptionsTypes, a_usedValues);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConfigurationStorageGetImeiNumber() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ConfigurationStorageGetImeiNumber");
            String sImeiNumber = configurationStorage.IConfigurationStorageGetImeiNumber();

            // A null IMEI from the handler is returned as an empty string, so callers never see
            // null.
            if (sImeiNumber == null) {
                return "";
            }

            return sImeiNumber;
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *****************
    //
    // ILocalizationStorage
    //
    // *****************
    public String LocalizationFormatSaldo(float a_dSaldo, String a_sAccountUnit) {
        // The pattern always shows two decimals and at least one integer digit. Rounding follows
        // DecimalFormat's default, which is half-even.
        java.text.DecimalFormat cDcF = new java.text.DecimalFormat("####0.00");

        String ending;

        if (a_sAccountUnit.compareToIgnoreCase("EUR") == 0) {
            ending = "€";
        } else {
            ending = a_sAccountUnit;
        }

        // These checks run on the already-mapped ending. A EUR unit has become "€" by now and
        // matches neither.
        if (ending.compareToIgnoreCase("GBP") == 0) {
            ending = "£";
        }

        if (ending.compareToIgnoreCase("USD") == 0) {
            ending = "$";
        }

        return ending + " " + cDcF.format(a_dSaldo);
    }

    // *******************
    //
    // IUserAccount
    //
    // *******************
    public void UserAccountBannerHide() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAccount.IUserAccountBannerHide();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountBannerShowContent(java.lang.String a_sTitle, java.lang.String a_sText) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAccount.IUserAccountBannerShowContent(a_sTitle, a_sText);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountBannerThirdParty(java.lang.String[] a_sarrName, java.lang.String[] a_sarrUrl) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "names.length=%d", a_sarrName.length);
            userAccount.IUserAccountBannerThirdParty(a_sarrName, a_sarrUrl);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountSmsVerificationRequestSuccess(int a_iSystemReference, java.lang.String a_sParseExpression) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d parseExpression=%s", a_iSystemReference, a_sParseExpression);
            userAccount.IUserAccountSmsVerificationRequestSuccess(a_iSystemReference, a_sParseExpression);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountSmsVerificationRequestFailed(int a_iSystemReference, int a_iResultCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d resultCode=%d", a_iSystemReference, a_iResultCode);
            userAccount.IUserAccountSmsVerificationRequestFailed(a_iSystemReference, a_iResultCode);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountNarratorVerificationRequestSuccess(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d", a_iSystemReference);
            userAccount.IUserAccountNarratorVerificationRequestSuccess(a_iSystemReference);

        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountNarratorVerificationRequestFailed(int a_iSystemReference, int a_iResultCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d resultCode=%d", a_iSystemReference, a_iResultCode);
            userAccount.IUserAccountNarratorVerificationRequestFailed(a_iSystemReference, a_iResultCode);

        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountVerificationValidationRequestSuccess(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d", a_iSystemReference);
            userAccount.IUserAccountVerificationValidationRequestSuccess(a_iSystemReference);

        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountVerificationValidationRequestFailed(int a_iSystemReference, int a_iResultCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d resultCode=%d", a_iSystemReference, a_iResultCode);
            userAccount.IUserAccountVerificationValidationRequestFailed(a_iSystemReference, a_iResultCode);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountCreateAccountResult(int a_iConnectType, boolean a_bSuccess, int a_iError, int a_iErrorCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", a_iConnectType, a_bSuccess
                    ? "true"
                    : "false", a_iError, a_iErrorCode);

            // The connect type is converted with ConnectionType.parse before the handler is
            // called.
            userAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.parse(a_iConnectType), a_bSuccess, a_iError, a_iErrorCode);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountUserLogonResult(int a_iConnectType, int a_iUserState, int a_iError, java.lang.String a_sError) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", a_iConnectType, a_iUserState, a_iError, a_sError);

            // Both codes are parsed before the handler runs. An InvalidParameterException from
            // parsing or from the handler is traced and dropped, and the handler may then be
            // skipped.
            IUserAccount.ConnectionType connectionType;
            IUserAccount.UserState iUserState;

            connectionType = IUserAccount.ConnectionType.parse(a_iConnectType);
            iUserState = IUserAccount.UserState.parse(a_iUserState);

            userAccount.IUserAccountUserLogonResult(connectionType, iUserState, a_iError, a_sError);
        } catch (InvalidParameterException e) {
            Trace.log(this, "Exception caught: %s", e.toString());
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountBalanceInformationString(float a_dBalance, String a_sAccountUnit, java.lang.String a_sBalanceInfo) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "sUserBalanceInfo=%s", a_sBalanceInfo);

            userAccount.IUserAccountUserBalanceInformationString(a_dBalance, a_sAccountUnit, a_sBalanceInfo);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountRegistrationFailed(int a_iError, int a_iErrorCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iError=%d iErrorCode=%d", a_iError, a_iErrorCode);
            userAccount.IUserAccountRegistrationFailed(a_iError, a_iErrorCode);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountValidateVerificationCodeResult(int a_iConnectType, boolean a_bSuccess, int a_iError, int a_iErrorCode) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", a_iConnectType, a_bSuccess
                    ? "true"
                    : "false", a_iError, a_iErrorCode);

            userAccount.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.parse(a_iConnectType), a_bSuccess, a_iError, a_iErrorCode);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountNewVerificationCodeResult(int a_iError, int a_iErrorCode, int a_iVerificationType) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iError=%d iErrorCode=%d iVerificationType=%d", a_iError, a_iErrorCode, a_iVerificationType);

            userAccount.IUserAccountNewVerificationCodeResult(a_iError, a_iErrorCode, a_iVerificationType);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountCallRegistrationUrl(java.lang.String a_sUrl) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "sUrl=%s", a_sUrl);

            userAccount.IUserAccountCallRegistrationUrl(a_sUrl);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountValidateVerificationCode(int a_iType) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "type=%d", a_iType);

            userAccount.IValidateVerificationCode(a_iType);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int UserAccountGetWxxProductNumber() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            return userAccount.IUserAccountGetWxxProductNumber();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String UserAccountGetDeviceIdentifier() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            return userAccount.IUserAccountGetDeviceIdentifier();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountGetPushToken() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAccount.IUserAccountGetPushToken();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int UserAccountGetConnectionType() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            return userAccount.IUserAccountGetConnectionType();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String UserAccountGetNativeCellularNetworkType() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            return userAccount.IUserAccountGetNativeCellularNetworkType();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountGetContactList() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            userAccount.IUserAccountGetContactList();
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * This uses the same formatting as LocalizationFormatSaldo: 12.5 with "EUR" becomes "€ 12.50".
     */
    public void UserAccountUserBalanceInformationString(float a_dBalance, String a_sAccountUnit) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            java.text.DecimalFormat cDcF = new java.text.DecimalFormat("####0.00");

            String ending;

            if (a_sAccountUnit.compareToIgnoreCase("EUR") == 0) {
                ending = "€";
            } else {
                ending = a_sAccountUnit;
            }

            if (ending.compareToIgnoreCase("GBP") == 0) {
                ending = "£";
            }

            if (ending.compareToIgnoreCase("USD") == 0) {
                ending = "$";
            }

            // The raw unit is passed along with the formatted string, so the handler receives
            // both.
            this.userAccount.IUserAccountUserBalanceInformationString(a_dBalance, a_sAccountUnit, ending + " " + cDcF.format(a_dBalance));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Takes no lock and writes no trace.
     */
    public void UserAccountVoipClientContact(String a_sId, String a_sFirstName, String a_sLastName, String a_sSipId, int a_iStatus, String[] a_sarrPhoneNrs, int[] a_iarrPhoneNrType) {
        userAccount.IUserAccountVoipClientContact(a_sId, a_sFirstName, a_sLastName, a_sSipId, a_iStatus, a_sarrPhoneNrs, a_iarrPhoneNrType);
    }

    public void UserAccountProviderListResult(int a_iSystemReference, int a_iProviderListCount, int[] a_iarrProviderId, int[] a_iarrProviderType, int[] a_iarrProviderOptions, String[] a_sarrDescription) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d, iProviderListCount=%d", a_iSystemReference, a_iProviderListCount);
            userAccount.IUserAccountProviderListResult(a_iSystemReference, a_iProviderListCount, a_iarrProviderId, a_iarrProviderType, a_iarrProviderOptions, a_sarrDescription);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountSIPProviderListResult(int a_iSystemReference, String[] a_sarrNames) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // A null name array is traced as length 0 and still forwarded as null.
            Trace.log(this, "iSystemReference=%d, arrNames.length=%d", a_iSystemReference, a_sarrNames != null
                    ? a_sarrNames.length
                    : 0);
            userAccount.IUserAccountSIPProviderListResult(a_iSystemReference, a_sarrNames);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * This and the next method forward without locking or tracing.
     */
    public void UserAccountGetAutoLoginUrlResult(int a_iSystemReference, int a_iResultCode, String a_sAutoLoginUrl) {
        userAccount.IUserAccountGetAutoLoginUrlResult(a_iSystemReference, a_iResultCode, a_sAutoLoginUrl);
    }

    public void UserAccountPhoneNumberListUpdated() {
        userAccount.IUserAccountPhoneNumberListUpdated();
    }

    public void UserAccountValidatePhoneNrVerificationError(int a_iPhoneNrType, String a_sPhoneNr, int a_iError, String a_sError) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", a_iPhoneNrType, a_sPhoneNr, a_iError, a_sError);
            userAccount.IUserAccountValidatePhoneNrVerificationError(a_iPhoneNrType, a_sPhoneNr, a_iError, a_sError);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountValidatePhoneNrVerificationCode(int a_iSystemReference, int a_iPhoneNrType, String a_sPhoneNr) {

        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iPhoneNrType=%d, sPhoneNr=%s", a_iPhoneNrType, a_sPhoneNr);
            userAccount.IUserAccountValidatePhoneNrVerificationCode(a_iSystemReference, a_iPhoneNrType, a_sPhoneNr);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountValidatePhoneNrVerificationCodeResult(int a_iPhoneNrType, String a_sPhoneNr, boolean a_bSuccess, int a_iError, String a_sError) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", a_iPhoneNrType, a_sPhoneNr, a_bSuccess, a_iError, a_sError);
            userAccount.IUserAccountValidatePhoneNrVerificationCodeResult(a_iPhoneNrType, a_sPhoneNr, a_bSuccess, a_iError, a_sError);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean UserAccountGetLocation(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "UserAccountGetLocation - iSystemReference=%d", a_iSystemReference);

            IUserAccount.LocationResult locationResult = new IUserAccount.LocationResult();
            // On success, the location result and coordinates go to native code through the native
            // setter before true is returned. On failure nothing is set.
            if (userAccount.IUserAccountGetLocation(a_iSystemReference, locationResult)) {
                this.setUserAccountGetLocationSyncResult(locationResult.result.getId(), locationResult.latitude, locationResult.longitude);
                return true;
            } else {
                return false;
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountCancelGetLocation(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "UserAccountCancelGetLocation - iSystemReference=%d", a_iSystemReference);
            userAccount.IUserAccountCancelGetLocation(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountAllowedInAppProductsResult(int a_iSystemReference, boolean a_bAllowed, String[] a_sarrProductIds, int[] a_iarrProductFlags) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // A null product array throws here, before the handler is called.
            Trace.log(this, "iSystemReference=%d, arrProductIds.length=%d", a_iSystemReference, a_sarrProductIds.length);
            userAccount.IUserAccountAllowedInAppProductsResult(a_iSystemReference, a_bAllowed, a_sarrProductIds, a_iarrProductFlags);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountNotificationConfirmation(String[] a_sarrNotificationIds) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // A null id array throws here, before the handler is called.
            Trace.log(this, "notificationIds.length=%d", a_sarrNotificationIds.length);
            userAccount.IUserAccountNotificationConfirmation(a_sarrNotificationIds);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountSendFeedbackOk(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d", a_iSystemReference);
            userAccount.IUserAccountSendFeedbackOk(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void UserAccountSendFeedbackError(int a_iSystemReference, int a_iError) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d, error=%d", a_iSystemReference, a_iError);
            userAccount.IUserAccountSendFeedbackError(a_iSystemReference, a_iError);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    native private void setUserAccountGetLocationSyncResult(int result, double xLatitude, double xLongitude);

    // *******************
    //
    // IP2P
    //
    // *******************
    public void P2PIncommingSession(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, String a_sOtherPartyName, String a_sInformation) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", a_iSystemReference, a_iSessionType, a_sOtherParty, a_sOtherPartyName,
                    a_sInformation);

            // The session type is converted with SessionType.parse before it is forwarded.
            p2p.IP2PIncommingSession(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_sOtherPartyName, a_sInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PEndSession(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, int a_iResult, String a_sInformation) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", a_iSystemReference, a_iSessionType, a_sOtherParty, a_iResult, a_sInformation);

            p2p.IP2PEndSession(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, IP2P.SessionResult.parse(a_iResult), a_sInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PSessionAlerting(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, String a_sInformation) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", a_iSystemReference, a_iSessionType, a_sOtherParty, a_sInformation);

            p2p.IP2PSessionAlerting(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_sInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PSessionAccepted(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, String a_sInformation) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", a_iSystemReference, a_iSessionType, a_sOtherParty, a_sInformation);

            p2p.IP2PSessionAccepted(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_sInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PSessionError(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, int a_iError, String a_sErrorString) {

        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", a_iSystemReference, a_iSessionType, a_sOtherParty, a_iError,
                    a_sErrorString);

            p2p.IP2PSessionError(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_iError, a_sErrorString);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PSessionServerInformation(int a_iSystemReference, int a_iSessionType, String a_sOtherParty, String a_sServerInformation) {

        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", a_iSystemReference, a_iSessionType, a_sOtherParty,
                    a_sServerInformation);

            p2p.IP2PSessionServerInformation(a_iSystemReference, IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_sServerInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void P2PCallStatistics(int a_iSessionType, String a_sOtherParty, String a_sOtherPartyName, int a_iSessionResult) {

        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d", a_iSessionType, a_sOtherParty, a_sOtherPartyName, a_iSessionResult);

            p2p.IP2PCallStatistics(IP2P.SessionType.parse(a_iSessionType), a_sOtherParty, a_sOtherPartyName, IP2P.SessionResult.parse(a_iSessionResult));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * CPU-intensive codecs are allowed only on devices that report NEON support.
     */
    public boolean P2PAllowCpuIntenseCodec() {
        return CDeviceInfo.getInstance().HasNeonSupport();
    }

    // *******************
    //
    // IStorage
    //
    // *******************
    public void StorageGetAllConversations(java.lang.String a_sUserName, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", a_sUserName, a_iSystemReference);

            storage.IStorageGetAllConversations(a_iSystemReference, a_sUserName);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageDeleteConversation(java.lang.String a_sUserName, java.lang.String a_sOtherParty, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", a_sUserName, a_sOtherParty, a_iSystemReference);

            storage.IStorageDeleteConversation(a_iSystemReference, a_sUserName, a_sOtherParty);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageGetMessage(java.lang.String a_sUserName, long a_lMessageReference, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d", a_sUserName, a_lMessageReference, a_iSystemReference);

            storage.IStorageGetMessage(a_iSystemReference, a_sUserName, a_lMessageReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageGetMessages(java.lang.String a_sUserName, java.lang.String a_sOtherParty, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {

            Trace.log(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", a_sUserName, a_sOtherParty, a_iSystemReference);

            storage.IStorageGetMessages(a_iSystemReference, a_sUserName, a_sOtherParty);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageInsertMessage(java.lang.String a_sUserName, MessageInfo a_MesInfo, MessageData a_MesData,
                                     int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            // A null user name is traced as "null". MesInfo and MesData must be non-null for the
            // trace call.
            Trace.log(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", (a_sUserName
                    == null)
                    ? "null"
                    : a_sUserName, a_MesInfo.ToString(), a_MesData.ToString(), a_iSystemReference);

            storage.IStorageInsertMessage(a_iSystemReference, a_sUserName, a_MesInfo, a_MesData);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageUpdateMessageStatus(java.lang.String a_sUserName, long[] a_i64UniqueReference, int a_iMessageStatus, int a_iYear, int a_iMonth, int a_iDay, int a_iHour, int a_iMinute,
                                           int a_iSecond, int a_iError, java.lang.String a_sErrorString, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this,
                    "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d", a_sUserName, a_i64UniqueReference.length,
                    a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute, a_iSecond, a_iError, a_sErrorString, a_iSystemReference);

            // The six date fields are wrapped in a UtcDate before they are forwarded.
            storage.IStorageUpdateMessageStatus(a_iSystemReference, a_sUserName, a_i64UniqueReference, a_iMessageStatus, new UtcDate(a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute, a_iSecond),
                    a_iError, a_sErrorString);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageDeleteMessage(java.lang.String a_sUserName, long a_lMessageReference, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", a_sUserName, a_lMessageReference, a_iSystemReference);

            storage.IStorageDeleteMessage(a_iSystemReference, a_sUserName, a_lMessageReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageGetUnreadMessageCount(java.lang.String a_sUserName, int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", a_sUserName, a_iSystemReference);

            storage.IStorageGetUnreadMessageCount(a_iSystemReference, a_sUserName);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void StorageCancel(int a_iSystemReference) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "StorageCancel - SystemReference=%d", a_iSystemReference);
            storage.IStorageCancel(a_iSystemReference);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // ICharge
    //
    // *******************
    public void ChargeInfoSuccess(int a_iSystemReference, long a_lSetupCharge, long a_lTariff, int a_iTariffInterval) {
        // The charge callbacks take no lock and write no trace.
        charge.IChargeInfoSuccess(a_iSystemReference, a_lSetupCharge, a_lTariff, a_iTariffInterval);
    }

    public void ChargeInfoFailed(int a_iSystemReference) {
        charge.IChargeInfoFailed(a_iSystemReference);
    }

    // *******************
    //
    // IChat
    //
    // *******************
    public void ChatMessageDeliveryFailed(long a_i64UniqueReference, int a_eError, java.lang.String a_sErrorString) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", a_i64UniqueReference, a_eError, a_sErrorString);

            chat.IChatMessageDeliveryFailed(a_i64UniqueReference, a_eError, a_sErrorString);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatMessageDelivering(long a_i64UniqueReference, int a_iYear, int a_iMonth, int a_iDay, int a_iHour, int a_iMinute, int a_iSecond) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", a_i64UniqueReference, a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute,
                    a_iSecond);

            chat.IChatMessageDelivering(a_i64UniqueReference, new UtcDate(a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute, a_iSecond));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatMessageDelivered(long a_i64UniqueReference, int a_iYear, int a_iMonth, int a_iDay, int a_iHour, int a_iMinute, int a_iSecond) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", a_i64UniqueReference, a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute,
                    a_iSecond);

            chat.IChatMessageDelivered(a_i64UniqueReference, new UtcDate(a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute, a_iSecond));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatMessageRead(long[] a_i64UniqueReference, int a_iYear, int a_iMonth, int a_iDay, int a_iHour, int a_iMinute, int a_iSecond) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", a_i64UniqueReference.length, a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute,
                    a_iSecond);

            chat.IChatMessageRead(a_i64UniqueReference, new UtcDate(a_iYear, a_iMonth, a_iDay, a_iHour, a_iMinute, a_iSecond));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatMessage(MessageInfo a_MesInfo, MessageData a_MesData, boolean a_QueueMessage, boolean a_QueueFirst) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", a_MesInfo.ToString(), a_MesData.ToString(), (a_QueueMessage
                    ? "true"
                    : "false"), (a_QueueFirst ? "true":"false"));

            chat.IChatMessage(a_MesInfo, a_MesData, a_QueueMessage, a_QueueFirst);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatAllConversationsResult(int a_iUserReference, Conversation[] a_Conv) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatAllConversationsResult - UserReference=%d", a_iUserReference);

            // Each conversation is traced before forwarding. A null array or element throws before
            // the handler is called.
            for (int i = 0; i < a_Conv.length; ++i) {
                Trace.log(this, "Elem:%d ->%s", i, a_Conv[i].ToString());
            }

            chat.IChatAllConversations(a_iUserReference, a_Conv);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatMessagesResult(int a_iUserReference, MessageInfo[] arr_InMes, MessageData[] arr_InMesData) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatMessagesResult - UserReference=%d", a_iUserReference);

            // Both arrays are indexed with the same i. arr_InMesData must be at least as long as
            // arr_InMes.
            for (int i = 0; i < arr_InMes.length; ++i) {
                Trace.log(this, "Elem:%d ->%s - %s", i, arr_InMes[i].ToString(), arr_InMesData[i].ToString());
            }

            chat.IChatMessagesResult(a_iUserReference, arr_InMes, arr_InMesData);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatDeleteConversationResult(int a_iUserReference, boolean a_DeleteSucceed) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", a_iUserReference, (a_DeleteSucceed
                    ? "true"
                    : "false"));

            chat.IChatDeleteConverationResult(a_iUserReference, a_DeleteSucceed);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatDeleteMessageResult(int a_iUserReference, boolean a_DeleteSucceed) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", a_iUserReference, (a_DeleteSucceed
                    ? "true"
                    : "false"));

            chat.IChatDeleteMessageResult(a_iUserReference, a_DeleteSucceed);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void ChatGetUnreadMessageCountResult(int a_iUserReference, boolean a_Succeed, int a_iUnreadMessageCount) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", a_iUserReference, (a_Succeed
                    ? "true"
                    : "false"), a_iUnreadMessageCount);

            chat.IChatGetUnreadMessageCountResult(a_iUserReference, a_Succeed, a_iUnreadMessageCount);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // IPhone2PhoneControl
    //
    // *******************
    public void Phone2PhoneControlCallUpdate(int a_iSystemReference, java.lang.String a_sANr, int a_iAState, int a_iAConnectedSecs, boolean a_bAChargeValid, long a_lASetup, long a_lATarif,
                                             int a_iAInterval, java.lang.String a_sBNr, int a_iBState, int a_iBConnectedSecs, boolean a_bBChargeValid, long a_lBSetup, long a_lBTarif,
                                             int a_iBInterval) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this,
                    "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d",
                    a_iSystemReference, a_sANr, a_iAState, a_iAConnectedSecs, a_bAChargeValid, a_lASetup, a_lATarif, a_iAInterval, a_sBNr, a_iBState, a_iBConnectedSecs, a_bBChargeValid, a_lBSetup,
                    a_lBTarif, a_iBInterval);

            IPhone2PhoneControl.CallInformation callInformation = new IPhone2PhoneControl.CallInformation(a_sANr, a_iAState, a_iAConnectedSecs, a_bAChargeValid, a_lASetup, a_lATarif, a_iAInterval,
                    a_sBNr, a_iBState, a_iBConnectedSecs, a_bBChargeValid, a_lBSetup, a_lBTarif, a_iBInterval);

            phone2PhoneControl.IPhone2PhoneControlCallUpdate(a_iSystemReference, callInformation);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void Phone2PhoneControlCallEnd(int a_iSystemReference, int a_iEndCause, int a_iEndLocation) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause=%d, iEndLocation=%d", a_iSystemReference, a_iEndCause, a_iEndLocation);

            // Both codes are converted with their parse methods before the handler is called.
            phone2PhoneControl.IPhone2PhoneControlCallEnd(a_iSystemReference, IPhone2PhoneControl.EndCause.parse(a_iEndCause), IPhone2PhoneControl.EndLocation.parse(a_iEndLocation));
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // ISms
    //
    // *******************
    public void SmsResult(int a_iSystemReference, int a_iSmsResult, String a_sOptionsResultString) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", a_iSystemReference, a_iSmsResult, a_sOptionsResultString);

            // When no SMS handler was supplied to Init, the result is traced and then dropped.
            if (sms != null) {
                sms.ISmsResult(a_iSystemReference, ISms.SmsResult.parse(a_iSmsResult), a_sOptionsResultString);
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // ILocalAccess
    //
    // *******************
    public void LocalAccessResultError(int a_iSystemRef, int a_iLocalAccessResult, String a_sResultDescription) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", a_iSystemRef, a_iLocalAccessResult, a_sResultDescription);

            // When no local-access handler was supplied, the result is dropped. The same applies
            // to the Ok callback below.
            if (localAccess != null) {
                localAccess.ILocalAccessResultError(a_iSystemRef, ILocalAccess.ELocalAccessResult.parse(a_iLocalAccessResult), a_sResultDescription);
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void LocalAccessResultOk(int a_iSystemRef, String a_sLocalAccessNumberToUse) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", a_iSystemRef, a_sLocalAccessNumberToUse);

            if (localAccess != null) {
                localAccess.ILocalAccessResultOk(a_iSystemRef, a_sLocalAccessNumberToUse);
            }
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // ITest
    //
    // *******************
    public void TestResultOk(int a_iSystemRef) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "TestResultOk - iSystemRef=%d", a_iSystemRef);

            test.ITestResultOk(a_iSystemRef);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void TestResultFailed(int a_iSystemRef, boolean a_bConnectionPossible, boolean a_bAudioPossible, String a_sEmailAddress, String a_sReportDataSubject, String a_sReportDataBody) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s", a_iSystemRef, (a_bConnectionPossible
                    ? "true"
                    : "false"), (a_bAudioPossible ? "true" : "false"), a_sEmailAddress, a_sReportDataSubject, a_sReportDataBody);

            test.ITestResultFailed(a_iSystemRef, a_bConnectionPossible, a_bAudioPossible, a_sEmailAddress, a_sReportDataSubject, a_sReportDataBody);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void TestTestDataEachStep(int a_iSystemRef, String a_sTest, String a_sResult) {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            Trace.log(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", a_iSystemRef, a_sTest, a_sResult);

            test.ITestTestDataEachStep(a_iSystemRef, a_sTest, a_sResult);
        } finally {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    // *******************
    //
    // Public methods
    //
    // *******************
    native public int Init();

    native public int Exit();

    native public void TestFunction();

    public int getFrameworkReference() {
        return frameworkReference;
    }

}
