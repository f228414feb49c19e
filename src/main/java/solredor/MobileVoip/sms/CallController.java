/*
 * Coordinates the app's calls and messages through the engine singletons: outgoing VoIP calls,
 * peer-to-peer sessions, phone-to-phone callbacks, SMS and local-access dialing. The public start,
 * end and send methods mostly run under the shared CLock. The CallControlUi callbacks update
 * callState, p2pState and the reference fields, then announce each change to the UI with broadcast
 * Intents. setCallState and onP2PEvent are the two hubs that switch tones, network accounting, the
 * foreground notification, contact enrichment and the UDP disruption monitor on and off. VoIP
 * call-log rows wait in pendingCallLog until a total-charge report adds cost and duration, or a
 * five-second fallback writes them without. initialize must run after the constructor and before
 * any call method, because the collaborators it sets are used without null checks.
 */
package solredor.MobileVoip.sms;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import solredor.MobileVoip.NonWidgets.ForegroundCheckTask;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.logging.CpuMonitor;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.types.ActionType;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.CallLogWriter;
import shared.MobileVoip.ContactEnricher2;
import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ReceiverRegistry;
import shared.MobileVoip.ReceiverRegistry.IntentHandler;
import shared.MobileVoip.MobileApplication;

@SuppressWarnings("deprecation")
public class CallController implements CallControlUi
{
    /**
     * Set to the activity passed to startVoipCall; being static, it is shared by every instance of
     * this class.
     */
    static BaseActivity activity;
	private Context context = null;
	private ViewListener viewListener = null;
	private ReceiverRegistry receiverRegistry;
	private CallLogWriter callLogWriter;
	private ToneController toneController;
	/**
	 * VoIP call state. It starts Idle and changes only through setCallState; Dialing, Ringing and
	 * Connected count as an active call, Idle and Ended as none.
	 */
	private CallStatus callState = CallStatus.Idle;
	private CallType callType = CallType.None;
	/**
	 * Guards p2pState: getP2PState reads under it, so a reader waits until any transition running
	 * in onP2PEvent has finished.
	 */
	private final Object p2pLock = new Object();
	private P2PState p2pState = P2PState.idle;
	/**
	 * End cause passed with the most recent setCallState; -1 when the one-argument overload was
	 * used.
	 */
	private int endCause;
	/**
	 * Number and display name of the latest incoming P2P session, stored by IP2PIncommingSession
	 * only when the phone was not busy.
	 */
	private String otherParty;
	private String otherPartyName;
	private Date callConnectedDate;
	private NetworkInfo2 networkInfo;
	private AccountActions accountActions;
	/**
	 * Set through setCallBlocked; while true, startVoipCall and startCallBack refuse to start and
	 * show the blocked-state dialog instead.
	 */
	boolean callBlocked;

	/**
	 * Engine handle of the current P2P session, overwritten by every P2P callback that carries a
	 * reference; endSession ends whichever session it holds at that moment.
	 */
	private int p2pSessionReference;
	/**
	 * Engine handle of the VoIP call, set when StartCall succeeds and used by endCall, sendDtmf
	 * and onAudioFailure.
	 */
	private int callReference;

	private String appVersion;
	/**
	 * Number and name of the current VoIP call. They are set before StartCall and reset to an
	 * empty number and null name when a call ends, so logCallEnd must read them before that reset.
	 */
	private String phoneNumber = "";
	private String contactName = "";
	private PhoneDataContract contactsSync;
	private ContactEnricher2 contactEnricher;
    private Countries countries;

	/**
	 * Mirrors the cellular phone state reported to phoneStateListener; while true, an incoming P2P
	 * session is ended at once with the busy result.
	 */
	private boolean phoneBusy = false;
	/**
	 * Show-once flags for the two missing caller-id warnings, loaded in initialize and persisted
	 * by setSmsWarned and setCallerIdWarned.
	 */
	private boolean smsWarned = false;
	private boolean callerIdWarned = false;

	Timer timer = new Timer();
	int callCount = 0;
	private String errorText = null;

	/**
	 * Ringing and off-hook both mark the phone busy, idle clears it, and any other state keeps the
	 * last value. updatePhoneBusy runs on every callback, so a broadcast goes out even when the
	 * value did not change.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					phoneBusy = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					phoneBusy = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					phoneBusy = true;
					// Off-hook means a cellular call now holds the line, so any VoIP call and P2P
					// session are ended here.
					handleOffHook();
					break;
				default:
					break;
			}
			updatePhoneBusy(phoneBusy);
			Trace.log(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s",
					state, incomingNumber, Boolean.toString(phoneBusy));
		}
	};

	/**
	 * Snapshot of a finished VoIP call, kept until it reaches the call log either with charge data
	 * through processPostponedCallLog or without it through writeCallLog.
	 */
	private static class CallLogEntry
	{
		public CallLogEntry(Date date, String phoneNumber, String contactName)
		{
			this.date = date;
			this.phoneNumber = phoneNumber;
			this.contactName = contactName;
		}

		public Date date;
		public String phoneNumber;
		public String contactName;
	}

	/**
	 * At most one entry waits at a time. A newer logCallEnd replaces it, and writeCallLog compares
	 * by identity, so a delayed write for a replaced entry does nothing.
	 */
	private CallLogEntry pendingCallLog = null;

	/**
	 * Intent handlers are added before the registry starts receiving, and the phone-state listener
	 * is attached here, so busy tracking works before initialize. At that point callState and
	 * p2pState are still idle, so handleOffHook does not reach the collaborators that initialize
	 * sets.
	 */
	public CallController(Context context, String appVersion)
	{
		this.context = context;
		this.appVersion = appVersion;
		this.receiverRegistry = new ReceiverRegistry(this.context);
		registerHandlers(receiverRegistry);
		receiverRegistry.registerReceivers();
		registerPhoneStateListener();
	}

	/**
	 * Stores the collaborators that every call path uses without null checks, so it must run
	 * before a call starts or an engine callback arrives. Both warning flags are read from the
	 * countries store with false as the default, so a fresh install warns once for each.
	 */
	public void initialize(ToneController toneController, AccountActions accountActions, NetworkInfo2 networkInfo, CallLogWriter callLogWriter,
			Countries countries, PhoneDataContract contactsSync, PhoneDataContract dialerSync, PhoneDataContract messagesSync, ContactEnricher2 contactEnricher, AppSettings settings)
	{
		this.toneController = toneController;
        this.networkInfo = networkInfo;
		this.callLogWriter = callLogWriter;
		this.accountActions = accountActions;
        this.countries = countries;

		this.contactsSync = contactsSync;
		this.contactEnricher = contactEnricher;
        smsWarned = this.countries.getBoolean("smswarned", false);
        callerIdWarned = this.countries.getBoolean("calleridwarned", false);
    }

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public String getContactName()
	{
		return contactName;
	}

	/**
	 * Returns the value last given to setCallDuration; every end path resets it to 0.
	 */
	public int getCallDuration()
	{
		return callDuration;
	}
	
	@Override
	public void setCallerInfo(String number, String name)
	{
		// The active-call notification, the call-state broadcast and logCallEnd all read these two
		// values; the end paths pass an empty number and a null name.
		phoneNumber = number;
		contactName = name;
	}

	private int callDuration = 0;
	public void setCallDuration(int callDuration)
	{
		this.callDuration = callDuration;
	}

	//
	// CallControlUi interface
	//

	@Override
	public void Ringing(int iSystemReference)
	{
		// Only moves the call to Ringing. The Dialing side effects in setCallState are not
		// repeated, because they fire only on entry to Dialing.
		Trace.log(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "Call ringing");
		setCallState(CallStatus.Ringing);
	}

	@Override
	public void Connected(int iSystemReference)
	{
		Trace.log(this, "Connected - iSystemReference=%d", iSystemReference);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "Call connected");
		// The connect time dates the call-log entry in logCallEnd and starts the notification's
		// chronometer. That notification replaces the one posted by startVoipCall, because both
		// use foreground id 1.
		callConnectedDate = new Date();
		setCallState(CallStatus.Connected);

        showActiveCallNotification(context, phoneNumber, callConnectedDate);
    }

    @Override
	public void End(int iSystemReference, int iEndCause)
	{
		// Handles the engine's end report. logCallEnd runs first because setCallerInfo then clears
		// the number and name it records. Cause 2 plays the busy tone; every other cause plays the
		// end tone.
		Trace.log(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		logCallEnd();
        setCallerInfo("", null);
        setCallDuration(0);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "Call end, cause=" + iEndCause);

        // The running tariff text belongs to the ended call, so getCharge returns an empty string
        // until the next Charge report.
        chargeText = "";
        if (iEndCause == 2)
        {
	        toneController.playBusyTone();
	    }
    	else 
    	{
    		toneController.playEndTone();
		}

		// Maps the cause to an analytics label and, for most causes, a user message. For example,
		// cause 3 gives the label "NoAnswer (3)" and the no-answer text. Cause 7 shows the
		// buy-credit text only when accountActions.isActive() returns false. Causes 1, 6 and
		// anything above 13 leave message null, and 8 and 9 share the invalid-number text.
		String message = null;
		String error = "Unknown (" + iEndCause + ")";
		switch(iEndCause)
		{
			case 1:
				error = "Normal (" + iEndCause +")";
				break;
			case 2:
				error = "Busy (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
				break;
			case 3:
				error = "NoAnswer (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
				break;
			case 4:
				error = "SystemFailure (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 5:
				error = "ExternalProtocolCause (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 7:
				error = "BalanceTooLow (" + iEndCause +")";
				if (!accountActions.isActive())
				{
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
				}
				break;
			case 8:
				error = "InvalidNumber (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				break;
			case 9:
				error = "InvalidNumber (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				break;
			case 10:
				error = "ServiceNotAllowdForThisLabel (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 11:
				error = "SIP_Unauthorized (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
				break;
			case 12:
				error = "SIP_PaymentRequired (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
				break;
			case 13:
				error = "SIP_Unspecified_Error (" + iEndCause +")";
				message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
				break;
		}

		// Only causes that produced a message raise the call-failed notification.
		if (message != null)
		{
			String sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
			accountActions.showNotification(sHeader, message, 1, Gravity.CENTER);
		}

        // Uses the activity in front, or else the last one known; when neither exists no analytics
        // event is sent.
        BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		if (act != null) {
		    String device = "Device: " + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
			// For cause 4 the event label is the device maker and model; for every other cause it
			// is the generic total-clicks label.
			String event = (iEndCause == 4) ? device : act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
			act.getServices().sendEvent(act.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					act.getResources().getString(R.string.AnalyticsEventAction_EndCause) + error,
					event,
					(long) 1);
            Trace.log(this, "End -> sEndCause = %s, sEventLabel = %s", error, event);
            EventLog2.INSTANCE.log(EventLog2.EventType.Phone, String.format("End -> sEndCause = %s, sEventLabel = %s", error.toString(), event.toString()));
        }
		
		// Moving from an active state to Ended makes setCallState stop CPU monitoring, unblock
		// contact enrichment, disarm the UDP monitor and notify the call screen through
		// StopActiveCall. Its broadcast carries the number already cleared above.
		setCallState(CallStatus.Ended, iEndCause);
		
        networkInfo.onCallEnded();

        try
        {
			// Waits for ForegroundCheckTask's answer, so this thread blocks until it arrives; the
			// activity gets onCallFinished only when the app is in front, and any exception is
			// only logged.
			if (new ForegroundCheckTask().execute(act).get())
			{
				act.onCallFinished();
			}
		}
		catch (Throwable t) {
            Logger.exception("MobileVoip", "", t);
		}

        // Starts the five-second fallback for the entry that logCallEnd stored above; a
        // TotalCharge report that arrives first writes the row with cost and duration instead.
        flushPendingCallLog();
	}
	
    private String currencySymbol = null;
	/**
	 * Looks up the account currency and caches the symbol for EUR, GBP or USD, compared
	 * case-insensitively. Any other currency yields an empty symbol, which the guard treats as not
	 * cached, so the lookup repeats on each call.
	 */
	private String getCurrencySymbol()
	{
		if (currencySymbol == null || currencySymbol.length() == 0)
		{
			String currency = UserAccount.getInstance().GetCurrency();
			Trace.log(this, "GetCurrency = %s", currency);
			if (currency.compareToIgnoreCase("EUR") == 0)
			{
				currencySymbol = "\u20ac";
			}
			else if (currency.compareToIgnoreCase("GBP") == 0)
			{
				currencySymbol = "\u00A3";
            }
            else if (currency.compareToIgnoreCase("USD") == 0)
            {
                currencySymbol = "$";
			}
			else
			{
				currencySymbol = "";
			}
		}
		return currencySymbol;
    }

    /**
     * Tariff text from the last Charge report; endCall, End and onAudioFailure clear it.
     */
    private String chargeText = "";
    public String getCharge()
    {
        return chargeText;
    }
    /**
     * Setup-charge text from the last Charge report; unlike chargeText, none of the end paths
     * reset it.
     */
    String setupChargeText = "";
    public String getSetupCharge()
    {
        return setupChargeText;
    }

	@Override
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		// An invalid total is dropped. A valid one completes the pending call-log row with charge
		// and duration, unless the five-second fallback has already written it.
		Trace.log(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", 
				iSystemReference, Boolean.toString(bValidTotalCharge), lChargeMicroCents, iDurationMs);
		EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
		
		if (!bValidTotalCharge) return;
		
		processPostponedCallLog(lChargeMicroCents, iDurationMs);
	}

	@Override
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		// Formats both amounts and broadcasts them to the UI. For example, lTariff 150000 becomes
		// 0.150 inside the FormatCharge resource text, and lSetupCharge 2000000 with the euro
		// symbol becomes "€ 2.000".
		Trace.log(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventLog2.INSTANCE.log(EventLog2.EventType.VoipOut, String.format("Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

		chargeText = formatTariff(lTariff, iTariffInterval);
        setupChargeText = formatSetupCharge(lSetupCharge);
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        intent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
        intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
		context.sendBroadcast(intent);
	}

        /**
         * Divides by one million and formats with at least three and at most seven decimals, so
         * 1234567 becomes 1.234567 and 5 becomes 0.000005. The symbol and that number are passed
         * as arguments to the FormatCharge resource string.
         */
        public String formatTariff(long lTariff, int iTariffInterval)
        {
              String symbol = getCurrencySymbol();
              DecimalFormat df = new DecimalFormat("0.000####");
              return String.format(context.getResources().getString(R.string.AppCommunicationControl_FormatCharge),
              symbol,
              df.format(lTariff / 1E6));
        }

        /**
         * Uses the same scaling and pattern as formatTariff, joined to the symbol by a space; with
         * an unrecognised currency the result therefore starts with a space.
         */
        public String formatSetupCharge(long lSetupCharge)
        {
              String symbol = getCurrencySymbol();
              DecimalFormat df = new DecimalFormat("0.000####");
              return symbol + " " + df.format(lSetupCharge / 1E6);
        }

	@Override
	public void setCallBlocked(boolean on)
	{
		callBlocked = on;
	}

	/**
	 * Same value as getCurrentCallState.
	 */
	public CallStatus getCallState()
	{
		return getCurrentCallState();
	}

	@Override
	public void onUserStateChanged()
	{
		// mutate to safe state
		if (p2pState != P2PState.idle)
		{
			// Every non-idle P2P state handles reset by returning to idle, so this leaves the
			// state machine idle and broadcasts the transition. The engine-side session is not
			// ended here.
			onP2PEvent(new InfoEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
	}

	//
	// callstate
	//

	public CallStatus getCurrentCallState()
	{
		return callState;
	}

	public void setCallState(CallStatus state, int endCause)
	{
		// The central VoIP state change. The checks below compare the new state with the old one
		// before it is stored, so their side effects run once per transition. For example, Dialing
		// to Ended runs the end block, while a later Ended to Idle does not, since Ended already
		// counts as inactive.
		Trace.log(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, state, endCause);
		Logger.info("MobileVoip", String.format("Call is %s (%d)", state, endCause));
		EventLog2.INSTANCE.log(EventLog2.EventType.VoipOut, "Call is " + state.toString());

		// The in-progress flag depends on the new state alone: true for Dialing, Ringing and
		// Connected, false for every other state.
		if (state == CallStatus.Dialing
				|| state == CallStatus.Ringing
				|| state == CallStatus.Connected)
		{
			BaseActivity.setCallInProgress(true);
		}
		else
		{
			BaseActivity.setCallInProgress(false);
		}

		// Runs only when an active call becomes Ended or Idle. It is the one place that undoes
		// what the Dialing block below starts.
		if ((state == CallStatus.Ended || state == CallStatus.Idle)
				&& (callState != CallStatus.Ended && callState != CallStatus.Idle))
		{
			CpuMonitor.getInstance().stopAndReport();
			EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "Unblock Contact Enrichment ");
			contactEnricher.unblock();

			if (udpMonitor!=null)
			{
				udpMonitor.disarm();
			}
			Logger.info("CONTROLER", "[" + getClass().getName() + "] > setCurrentCallState() > state: "
					+ state + " -> sendBroadcast(BROADCAST_CALL_ENDED)");
			StopActiveCall(ActiveCallDetailFragment.class.getName());
		}

		// Runs on each entry into Dialing: CPU sampling starts, contact enrichment is blocked for
		// the call and a configured UDP monitor is armed. Arming a monitor that is not idle throws
		// IllegalStateException, so arming here and disarming in the end block must stay paired.
		if (callState != CallStatus.Dialing && state == CallStatus.Dialing)
		{
			CpuMonitor.getInstance().setSampleInterval(5);
			EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "Block Contact Enrichment ");
			contactEnricher.block();

			if (udpMonitor!=null)
			{
				udpMonitor.arm();
			}
		}

		// Stored only after both checks, because they rely on the previous value.
		callState = state;
		this.endCause = endCause;

		// send broadcast to fragments
		{
			// Fragments learn the state code, the current number and the call-type code from this
			// broadcast.
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", state.getValue());
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", this.phoneNumber);
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
			Trace.log(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", state.toString());
			context.sendBroadcast(intent);
		}
	}

	public void setCallState(CallStatus callStatus)
	{
		// Uses -1 as the end cause when none applies.
		setCallState(callStatus, -1);
	}
	
	private void stopForegroundNotification()
	{
		// Removes the ongoing call notification by taking the bound service out of the foreground;
		// it does nothing when no activity is known or the service is not bound.
		BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		if (act != null) {
			if(act.getServiceConnection().isBound())
			{
				act.getServiceConnection().getService().stopForeground(true);
			}
		}
	}

	//
	// calltype
	//

	public CallType getCallType()
	{
		return callType;
	}

	public void setCallType(CallType callType)
	{
		this.callType = callType;
	}

	//
	// phone busy
	//

	private void updatePhoneBusy(boolean value)
	{
		// Stores the flag and broadcasts it under the PHONE_BUSY action.
		Trace.log(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(value));
		EventLog2.INSTANCE.log(EventLog2.EventType.Phone, value ? "Phone is busy" : "Phone is not busy");

		phoneBusy = value;

		Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
		intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", value);
		context.sendBroadcast(intent);
	}

	//
	// android listeners
	//

	private boolean listenerRegistered = false;

	private void registerPhoneStateListener()
	{
		try
		{
			// The flag stops a second registration of the listener. The TelephonyManager comes
			// from the application context and listens for call-state changes only; any failure is
			// logged and leaves the flag false.
			if (!listenerRegistered)
			{
				Context appContext = context.getApplicationContext();
				TelephonyManager tmgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
				tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				listenerRegistered = true;
			}
		}
		catch (Throwable t) {
            Logger.exception("MobileVoip", "", t);
		}
	}

	protected void handleOffHook()
	{
		// Any VoIP state other than Idle, Ended included, leads to endCall; any non-idle P2P state
		// ends the session with the reason "Phone off hook".
		if (getCurrentCallState() != CallStatus.Idle)
		{
			endCall();
		}

		if (getP2PState() != P2PState.idle)
		{
			endSession("Phone off hook");
		}
	}

	//
	// audio device caller
	//

	public void onAudioFailure(String error)
	{
        // Reports the audio failure to the engine for the current call reference, then tears the
        // call down locally much as endCall does. Unlike endCall it goes straight to Idle and
        // creates no new pending log entry; it only flushes an entry that an earlier logCallEnd
        // left.
        Logger.info("APPCOM", "[" + getClass().getName() + "] > AudioDeviceStopped() -> error: " + error);
		CLock.getInstance().myLock();
		try
		{
            EventLog2.INSTANCE.log(EventLog2.EventType.VoipOut, "Audio Device stoppped, error: " + error);
			CallControl.getInstance().AudioDeviceStopped(callReference, error);
			chargeText = "";
			setCallerInfo("", null);
			setCallDuration(0);
			// Idle after an active state triggers the same end block in setCallState as Ended
			// does.
			setCallState(CallStatus.Idle);
			networkInfo.onCallEnded();

			toneController.playEndTone();
			flushPendingCallLog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	////////////////////////
	// P2P Control
	////////////////////////
	
	@Override
	public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		// When the cellular line is busy, the session is rejected at once with the busy result and
		// the state machine is left alone. Otherwise the call type, reference and other party are
		// recorded before the incoming event, so the broadcast from onP2PEvent already reports
		// P2PIncoming.
		Trace.log(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PIncommingSession");

		if (phoneBusy)
		{
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "EndSession because Busy");
			Trace.log(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");

			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
		}
		else
		{
			setCallType(CallType.P2PIncoming);

			p2pSessionReference = iSystemReference;
			otherParty = sOtherParty;
			otherPartyName = sOtherPartyName;
			
			onP2PEvent(new IncomingSessionEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
		}
	}

	@Override
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
	{
		// Any non-empty information text is shown to the user. The text "busy", in any letter
		// case, selects the busy tone; anything else selects the end tone. The ended event then
		// returns incoming, connected, dialing, waking and ringing states to idle.
		Trace.log(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PEndSession");

		if (sInformation.compareTo("") != 0) {
            accountActions.showDialog(sInformation, 1, Gravity.CENTER);
        }

        if (sInformation.equalsIgnoreCase("busy"))
        {
        	toneController.playBusyTone();
        }
        else
        {
        	toneController.playEndTone();
        }

		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));
	}

	@Override
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Trace.log(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PSessionAlerting");

		// Alerting moves a dialing or waking session to ringing and starts the ringback tone; in
		// any other state it only produces the broadcast.
		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));
	}

	@Override
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Trace.log(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PSessionAccepted");

		// Accepted moves ringing to connected and stops the ringback. A call-log row of type 2 is
		// written at once, with no charge or duration.
		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));
    	callLogWriter.insertCallLog(new Date(), 2, appVersion, sOtherParty, null, null, null);
	}

	@Override
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, int iError, String sErrorString)
	{
		// The error tone plays in every state. The error event returns any non-idle state to idle,
		// and the error string travels as the event's information.
		Trace.log(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, iError, sErrorString);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PSessionError");
		toneController.playErrorTone();
	
		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
	}

	@Override
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
	{
		// Only writes the call log; the state machine is not touched.
		Trace.log(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", 
				eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PCallStatistics");

		logSessionResult(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}

	@Override
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Trace.log(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", 
				iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "IP2PSessionServerInformation");
		// The information "wakingupdevices", in any letter case, becomes a wakeup event, which
		// moves dialing to wakingupdevice. Any other text, null included, goes on as an info
		// event; no state reacts to it, so it only reaches the UI broadcast.
		p2pSessionReference = iSystemReference;
		if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
		{
			onP2PEvent(new WakeupEvent(eSessionType, sOtherParty));
		}
		else
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
	}

	/**
	 * Asks the engine to end the session held in p2pSessionReference. Only a zero result plays the
	 * end tone and feeds an end event to the state machine; otherwise the failure is logged, the
	 * nonzero result is returned and p2pState is left as it was.
	 */
	public int endSession(String sInformation)
	{
        EventLog2.INSTANCE.log(EventLog2.EventType.P2P, "EndSession");
		int result = P2P.getInstance().EndSession(p2pSessionReference, sInformation);
		Trace.log(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionReference, sInformation, result);

		if (result == 0)
		{
			toneController.playEndTone();
			onP2PEvent(new EndSessionEvent(sInformation));
		}
		else
		{
            Logger.debug("P2P", "EndSession failed, result=" + result);
		}

		return result;
	}

	public P2PState getP2PState()
	{
		synchronized (p2pLock)
		{
			return p2pState;
		}
	}

	/**
	 * Runs one transition of the P2P state machine, holding both the instance monitor and p2pLock.
	 * An event that the current state does not list leaves the state unchanged, but a broadcast
	 * with the from and to states is still sent. For example, idle plus incoming starts network
	 * accounting and ringing and gives incomming; a following accept stops the ringing and gives
	 * connected.
	 */
	public synchronized void onP2PEvent(P2PEventBase event)
	{
		synchronized (p2pLock)
		{
			Trace.log(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, p2pState);
	
			P2PState oldP2PState = p2pState;
	
			switch (p2pState)
			{
				case idle:
					// From idle only incoming and start take effect, and both start network
					// accounting. Every transition back to idle below calls
					// networkInfo.onCallEnded, which keeps the two balanced.
					switch (event.getType())
					{
						case incomming:
	                        networkInfo.onCallStarted();
							toneController.startRinging();
							p2pState = P2PState.incomming;
							break;
	
						case start:
							networkInfo.onCallStarted();
							p2pState = P2PState.dialing;
							break;
					}
					break;
	
				case incomming:
					// An incoming session connects on accept. Reject, error, ended and reset each
					// stop the ringing, drop the foreground notification and return to idle.
					switch (event.getType())
					{
						case accept:
							toneController.stopRinging();
							p2pState = P2PState.connected;
							break;
	
						case reject:
						case error:
						case ended:
						case reset:
                            networkInfo.onCallEnded();
							stopForegroundNotification();
							toneController.stopRinging();
							p2pState = P2PState.idle;
							break;
					}
					break;
	
				case connected:
					// A connected session can only end: error, ended, reset or end returns it to
					// idle and drops the foreground notification.
					switch (event.getType())
					{
						case error:
						case ended:
						case reset:
						case end:
                            networkInfo.onCallEnded();
							stopForegroundNotification();
							p2pState = P2PState.idle;
							break;
					}
					break;
	
				case dialing:
				case wakingupdevice:
					// Dialing and waking share one table. They end on error, ended, reset or end,
					// move to ringing with ringback on alerting, and move to wakingupdevice on
					// wakeup.
					switch (event.getType()) {
						case error:
						case ended:
						case reset:
						case end:
                            networkInfo.onCallEnded();
							stopForegroundNotification();
							p2pState = P2PState.idle;
							break;
	
						case alterting:
							toneController.startRingback();
							p2pState = P2PState.ringing;
							break;
	
						case wakeup:
							p2pState = P2PState.wakingupdevice;
							break;
					}
					break;
	
				case ringing:
					// Ringing stops the ringback on either exit: accepted connects, and any of the
					// ending events returns to idle.
					switch (event.getType())
					{
						case error:
						case ended:
						case reset:
						case end:
                            networkInfo.onCallEnded();
							toneController.stopRingback();
							stopForegroundNotification();
							p2pState = P2PState.idle;
							break;
	
						case accepted:
							toneController.stopRingback();
							p2pState = P2PState.connected;
							break;
					}
				    break;
			}
			
			// send broadcast to fragments
			Trace.log(this, "onP2PEvent - transition from %s to %s", oldP2PState, p2pState);
            EventLog2.INSTANCE.log(EventLog2.EventType.P2P, "P2P is " + p2pState.toString());
            Logger.info("MobileVoip", String.format("P2P is %s", p2pState));

			// The broadcast carries both state codes, the call type and the extras that the event
			// itself adds in fillIntent.
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
			intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getValue());
			intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldP2PState.getValue());
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
			event.fillIntent(intent);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * On Android M and later nothing is written unless READ_CONTACTS is granted. Only call
	 * sessions are logged: Accepted and AcceptedOtherDevice as type 1, Missed and Reject as type
	 * 3. Any other result writes no row.
	 */
	private void logSessionResult(final IP2P.SessionType sessionType, final String otherParty, final String otherPartyName, IP2P.SessionResult eSessionResult)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (context != null)
			{
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
	                Logger.debug("PERMISSION", "[" + getClass().getName() + "] insertCallLog() -> We've not been granted the READ_CONTACTS permission");
	                return;
	            }
			}
		}

		// add to local storage
		if (sessionType == IP2P.SessionType.sessionTypeCall)
		{
			switch (eSessionResult)
			{
				case Accepted:
				case AcceptedOtherDevice:
			    	callLogWriter.insertCallLog(new Date(), 1, appVersion, otherParty, otherPartyName, null, null);
					break;

				case Missed:
			    	callLogWriter.insertCallLog(new Date(), 3, appVersion, otherParty, otherPartyName, null, null);
					break;

				case Reject:
			    	callLogWriter.insertCallLog(new Date(), 3, appVersion, otherParty, otherPartyName, null, null);
					break;
			}
		}
	}

	//
	// CallActions
	//

	@Override
	public boolean hasActiveCall()
	{
		// True while a P2P session is not idle, a VoIP call is in any state other than Idle or
		// Ended, or a callback reference is held. startVoipCall refuses a new call while this
		// holds.
		return p2pState != P2PState.idle || ((callState != CallStatus.Idle && callState != CallStatus.Ended) || phone2PhoneReference != null);
	}
	
	@Override
	public void endAllCalls()
	{
		// Ends everything that hasActiveCall counts, in a fixed order: the P2P session, then the
		// VoIP call, then the callback. endCall and endPhone2PhoneCall take CLock again while it
		// is held here.
		CLock.getInstance().myLock();
		try
		{
			// kill any wip
			if (p2pState != P2PState.idle)
			{
				endSession("Exit");
			}

			// stop any vpo
			if (callState != CallStatus.Idle && callState != CallStatus.Ended)
			{
				endCall();
			}

			// any phone2phone
			if (phone2PhoneReference != null)
			{
				endPhone2PhoneCall();
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private void showActiveCallNotification(Context context, String message, Date callTime)
	{
        // Builds the ongoing call notification and puts the bound service into the foreground with
        // id 1. Its end-call action broadcasts the action that registerHandlers maps to endCall,
        // and tapping the notification opens CallActivity with the activecall extra.
        Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
        Intent notificationIntent = new Intent(context, CallActivity.class);
        notificationIntent.putExtra("activecall", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        mBuilder.setContentTitle(context.getResources().getString(R.string.hello));
        mBuilder.setContentText(message);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                        context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                        PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
        mBuilder.setContentIntent(contentPendingIntent);
        // 2 is NotificationCompat's highest priority.
        mBuilder.setPriority(2);

        // With a null callTime the time stays 0 and no chronometer is shown; with the connect
        // time, the chronometer counts up from that moment.
        mBuilder.setWhen(0);
        if(callTime != null)
        {
            mBuilder.setWhen(callTime.getTime());
            mBuilder.setUsesChronometer(true);
        }

        // Failures while building or posting are only logged, and without a bound service no
        // notification appears at all.
        try
        {
            Notification notification = mBuilder.build();
			BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
			if (act != null && act.getServiceConnection().isBound()) {
				act.getServiceConnection().getService().startForeground(1, notification);
			} else {
				Logger.debug("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (act == null ? "NULL" : act) + " or Service is not bound!");
			}
        }
        catch(Throwable t) {
            Logger.exception("MobileVoip", "", t);
        }
    }

    private void showCallBackNotification(Context context, String aLegNumber, String bLegNumber, Date callTime)
    {
        // Same layout as the active-call notification, but it shows both legs and uses foreground
        // id 2. Its end action maps to showCallEndedDetails in registerHandlers. Unlike the VoIP
        // variant, exceptions here are not caught.
        Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
        Intent notificationIntent = new Intent(context, CallActivity.class);
        notificationIntent.putExtra("activecall", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        mBuilder.setContentTitle(context.getResources().getString(R.string.hello));
        mBuilder.setContentText(aLegNumber + " - " + bLegNumber);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                        context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                        PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
        mBuilder.setContentIntent(contentPendingIntent);
        mBuilder.setPriority(2);

        mBuilder.setWhen(0);
        if(callTime != null)
        {
            mBuilder.setWhen(callTime.getTime());
            mBuilder.setUsesChronometer(true);
        }

        Notification notification = mBuilder.build();
		BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		if (act != null) {
            if (act.getServiceConnection().isBound()) {
            	act.getServiceConnection().getService().startForeground(2, notification);
            }
        }
    }

	//
	// start and stop
	//

	public boolean startVoipCall(final String sPhoneNumber, final String sContactName, BaseActivity ui)
	{
		// Returns false when the account may not place VoIP calls, when calls are blocked, or when
		// another call, session or callback is active; each case except the first shows a dialog.
		// The caller info is set before StartCall so that setCallState's broadcast and the
		// notification carry the number.
		CLock.getInstance().myLock();
		activity = ui;
		try
		{
			if (!accountActions.canHandleAction(AccountActions.UserAction.CallVoip)) return false;

			// check callblock
			if (callBlocked)
			{
				String sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState);
				accountActions.showDialog(sHeader, 1, Gravity.CENTER);
				return false;
			}

			// other in flight activity
			if (hasActiveCall())
			{
				String sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress);
				accountActions.showDialog(sHeader, 1, Gravity.CENTER);
				EventLog2.INSTANCE.log(EventLog2.EventType.P2P, "Call block - already calling");
				return false;
			}

			setCallerInfo(sPhoneNumber, sContactName);

			int[] aSystemReference = new int[1];
			// StartCall writes the call handle into the one-element array; a zero result means the
			// call was placed.
			int iResult = CallControl.getInstance().StartCall(aSystemReference, sPhoneNumber);
			if (iResult == 0)
			{
				callReference = aSystemReference[0];
				setCallType(CallType.VoIPOut);
				// Entering Dialing arms the UDP monitor and blocks contact enrichment through
				// setCallState. The notification gets no start time yet, so its chronometer
				// appears only after Connected.
				setCallState(CallStatus.Dialing);

				networkInfo.onCallStarted();
				showActiveCallNotification(context, phoneNumber, null);
                Logger.info("MobileVOIP", "Notification sent!");
			}
			else
			{
				// On a nonzero engine result the blocked-state text is shown and the error code is
				// only logged.
				String error = context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState);
				accountActions.showDialog(error, 1, Gravity.CENTER);
				String message = String.format("StartCall - FAILED with errorcode{%d}", iResult);
				Trace.log(this, message);
                Logger.debug("VPO", message);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return true;
	}

    /**
     * Returns true when it showed the missing caller-id dialog, false when the caller may dial
     * directly. The dialog needs the caller_id setting enabled, no caller id and no earlier
     * warning; the persisted flag is set before it is shown, so it appears once unless
     * setCallerIdWarned(false) resets it. "Later" broadcasts START_CALL_NO_CALLERID with the type,
     * number and name, which registerHandlers turns into a dial.
     */
    public boolean requestCallerIdForCall(final String typ, final String nr, final String name)
    {
    	boolean result = true;
        final String callerId = accountActions.getCallerId();
        if (MobileApplication.instance.storageManager.isEnabled(AppSettings.SettingKey.caller_id) && (callerId == null || callerId.contentEquals("")) && !callerIdWarned)
        {
        	setCallerIdWarned(true);
			CLock.getInstance().myLock();

			try {
                accountActions.showConfirmDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                        new AccountActions.DialogContent.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new AccountActions.DialogContent.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                        intent.putExtra("CallType", typ);
                                        intent.putExtra("PhoneNumber", nr);
                                        intent.putExtra("ContactName", name);
                                        context.sendBroadcast(intent);
                                    }
                                }));
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
        else
        {
        	result = false;
        }
        return result;
    }

	public void sendDtmf(String sDtmf)
	{
		Trace.log(this, "SendDTMF - sDtmf=%s", sDtmf);
		// Sends the digits on the current VoIP call reference, without taking CLock.
		CallControl.getInstance().SendDtmf(callReference, sDtmf);
	}

	public void endCall()
	{
		// Hangs up at the user's request. The log entry becomes pending before the engine result
		// is checked, so it is written even when EndCall fails. Only a zero result clears the
		// caller info, returns to Idle, balances network accounting and plays the end tone.
		CLock.getInstance().myLock();
		try
		{
            EventLog2.INSTANCE.log(EventLog2.EventType.VoipOut, "User ends call");
			int result = CallControl.getInstance().EndCall(callReference);
			chargeText = "";
			logCallEnd();
			if (result == 0)
			{
                setCallerInfo("", null);
				setCallDuration(0);
	            setCallState(CallStatus.Idle);
	            networkInfo.onCallEnded();

	            toneController.playEndTone();
			}
			else
			{
                Logger.debug("VPO", "StopCall failed, result=" + result);
			}

			flushPendingCallLog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private void logCallEnd()
	{
        // Dates the entry at the connect time if the call connected, otherwise at the moment it
        // ended. The number and name must still be set, so every caller runs this before
        // setCallerInfo clears them.
        if(callConnectedDate!= null)
        {
            setPendingCallLog(callConnectedDate, getPhoneNumber(), getContactName());
        }
        else
        {
            setPendingCallLog(new Date(), getPhoneNumber(), getContactName());
        }
	}

	public void showCallEndedDetails()
	{
		// Ends the callback if there is one, then lets the phone-to-phone screen react through
		// StopActiveCall.
		endPhone2PhoneCall();
		StopActiveCall(Phone2PhoneCallFragment.class.getName());
	}

    public Date getCallConnectedDate() {
        return callConnectedDate;
    }

	@Override
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
	}

	@Override
	public void IChargeInfoFailed(int iSystemReference)
	{
	}
	
	private void setPendingCallLog(Date date, String number, String name)
	{
		// Replaces any entry that was still waiting.
		pendingCallLog = new CallLogEntry(date, number, name);
	}
	
	/**
	 * The engine reports the call's total charge after its end; the entry is written without
	 * charge and duration only if that report has not taken it within five seconds.
	 */
	private void flushPendingCallLog()
	{
		if (pendingCallLog != null)
		{
			// Captured so that the delayed task can tell whether this exact entry is still the
			// pending one.
			final CallLogEntry entry = pendingCallLog;
			// The write runs on the main thread after 5000 ms, holding CLock.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					CLock.getInstance().myLock();
					try
					{
						writeCallLog(entry);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}
			}, 5000);
		}
	}
	
	private void processPostponedCallLog(long lChargeMicroCents, long iDurationMs)
	{
		// Writes the waiting entry as type 2 with the reported charge and duration, then clears it
		// so the fallback finds nothing. For example, End at 0 s and TotalCharge at 2 s give one
		// row with cost; a TotalCharge at 6 s finds no entry and is only traced.
		if (pendingCallLog != null)
		{
			callLogWriter.insertCallLog(pendingCallLog.date, 2, appVersion, pendingCallLog.phoneNumber, pendingCallLog.contactName, lChargeMicroCents, iDurationMs);
			pendingCallLog = null;
		}
		else
		{
			Trace.log(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", lChargeMicroCents, iDurationMs);
		}
	}

	private void writeCallLog(CallLogEntry entry)
	{
		// Writes only if the captured entry is still the pending one; after
		// processPostponedCallLog or a newer setPendingCallLog it does nothing. The fallback row
		// has no charge or duration, and this is the only path that clears callConnectedDate.
		if (pendingCallLog == entry) 
		{
			callLogWriter.insertCallLog(pendingCallLog.date, 2, appVersion, pendingCallLog.phoneNumber, pendingCallLog.contactName, null, null);
			pendingCallLog = null;
			callConnectedDate = null;
		}
	}

	//
	// callback
	//

	public void startCallBack(String sNumberALeg, String sNumberBLeg)
	{
		// Starts a phone-to-phone call between two numbers. Unlike startVoipCall, only an existing
		// callback blocks here, not a VoIP call or P2P session. On success the reference marks the
		// callback as active and its notification is shown; on failure the dialog includes the
		// engine's result code.
		CLock.getInstance().myLock();
        try
        {
            if (!accountActions.canHandleAction(AccountActions.UserAction.CallBack)) return;

            // check callblock
            if (callBlocked)
            {
                String sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState);
                accountActions.showDialog(sHeader, 1, Gravity.CENTER);
                return;
            }

            // other in flight activity
            if (phone2PhoneReference != null)
            {
                String sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState);
                accountActions.showDialog(sHeader, 1, Gravity.CENTER);
                return;
            }

            int[] aSystemReference = new int[1];
            int iResult = Phone2PhoneControl.getInstance().StartCall(aSystemReference, sNumberALeg, sNumberBLeg);
            if (iResult == 0)
            {
                phone2PhoneReference = aSystemReference[0];
                networkInfo.onCallStarted();
                showCallBackNotification(context, sNumberALeg, sNumberBLeg, null);
            }
            else
            {
                String sHeader = String.format(context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), iResult);
				accountActions.showDialog(sHeader, 1, Gravity.CENTER);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}

	public void endPhone2PhoneCall()
	{
		CLock.getInstance().myLock();
		try
		{
			// With no callback reference this returns at once, so calling it a second time does
			// nothing. The reference is cleared after the engine's EndCall, whatever that returns.
			if (phone2PhoneReference == null) return;
	
			setCallerInfo("", null);
			setCallDuration(0);
			Phone2PhoneControl.getInstance().EndCall(phone2PhoneReference);
			networkInfo.onCallEnded();
			phone2PhoneReference = null;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{
		// Forwards the engine's view of both legs in one broadcast: number, state id and connected
		// seconds for each side. Setup charge, tariff and interval are added only for a side that
		// has charge data, flagged by ACHARGEVALID or BCHARGEVALID.
		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
		if (callInformation.ASideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
		}
		
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
		if (callInformation.BSideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
		}
		
		context.sendBroadcast(intent);
	}

	@Override
	public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause eEndCause, IPhone2PhoneControl.EndLocation eEndLocation)
	{
		String message = null;
		// The reference and caller info are cleared first, so hasActiveCall is already false when
		// the UI receives the END broadcast with the cause and location ids.
		Trace.log(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);
		networkInfo.onCallEnded();
		phone2PhoneReference = null;

		String error = "Unknown (" + eEndCause.getId() + ")";
		
		setCallerInfo("", null);
		setCallDuration(0);

		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());
		context.sendBroadcast(intent);
		
		// A low balance only calls accountActions.isActive(), with no dialog. Other causes pick a
		// header and message; the default case sets only a header, so causes not listed show no
		// notification.
		if (eEndCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
		{
			accountActions.isActive();
		}
		else
		{
			String sHeader = null;
			switch(eEndCause)
			{
				case Busy:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
					break;
	
				case ExternalProtocolCause:
				case SystemFailure:
				case Unknown:
				case NotFound:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
					break;
	
				case NoAnswer:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer)); 
					break;
	
				case Normal:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal)); 
					break;
	
				case InvalidNumber:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
					break;
	
				case ServiceNotAllowdForThisLabel:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					message = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
					break;

				default:
					sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					break;
			}

			if (message != null)
			{
				accountActions.showNotification(sHeader, message, 1, Gravity.CENTER);
			}
		}
		
		// The analytics label is the cause name followed by its id in parentheses.
		String label = eEndCause.toString() + "(" + eEndCause.getId() + ")";
	    BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		if (act != null) {
			act.getServices().sendEvent(act.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					act.getResources().getString(R.string.AnalyticsEventAction_EndCause) + label,
					act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					(long) 1);
        }

		// Lets the phone-to-phone screen dismiss its call notification when the app is in front.
		StopActiveCall(Phone2PhoneCallFragment.class.getName());
	}

	public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation()
	{
		// Returns null when no callback is running, otherwise the engine's current information for
		// it, read under CLock.
		CLock.getInstance().myLock();
		try
		{
			if (phone2PhoneReference == null) return null;
			return Phone2PhoneControl.getInstance().GetInformation(phone2PhoneReference);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	//
	// SMS
	//

	private void setSmsWarned()
	{
		// Persisted under the key that initialize reads, so the SMS warning is given only once
		// across restarts.
		smsWarned = true;
		countries.setBoolean("smswarned", true);
	}

	public void setCallerIdWarned(boolean value)
	{
		// Persisted under the key that initialize reads; passing false lets the call warning
		// appear again.
		callerIdWarned = value;
		countries.setBoolean("calleridwarned", value);
	}

	public ErrorCode sendSms(ArrayList<ContactEntry> recipients, String sms, BaseActivity ui) {
		
		// Returns eUnknownError when SMS is not permitted, when the one-time caller-id warning is
		// shown instead of sending, or when recipients is empty. Otherwise each recipient gets its
		// own engine request and stored outgoing message, and the returned code is the result for
		// the last recipient only.
		Trace.log(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), sms);
        Logger.info("APPCOM", "[" + getClass().getName() + "] > SendSms() ->  - Number of recipients: " + recipients.size() + " text: " + sms);
		ErrorCode result = ErrorCode.eUnknownError;
		
		// check if sms are allowed
		if (!accountActions.canHandleAction(AccountActions.UserAction.SendMessage)) {
            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, "Sms not permitted");
			return result;
		}
		
		CLock.getInstance().myLock();
		try {
			// check for caller-id
			String id = accountActions.getCallerId();

			// Messages go out when a caller id is set or the warning was already given. The first
			// attempt without a caller id marks the warning as given before building the dialog
			// and sends nothing, so the next attempt sends even if the user dismisses it.
			if ((id != null && !id.contentEquals("")) || smsWarned) {
					// send the sms
					for (ContactEntry contact : recipients) {
						Trace.log(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.number, contact.name, sms);
						EventLog2.INSTANCE.log(EventLog2.EventType.User, String.format("SendSms to %s (%s): %s", contact.number, contact.name, sms));
						
						int[] aSystemReference = new int[] { 0 };
                        Logger.info("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.number + " text: " + sms);
						result = ErrorCode.fromCode(Sms.getInstance().SendSms(aSystemReference, contact.number, sms));

						// Each message is stored at once with its request result; a later
						// ISmsResult updates this same object.
						SmsStorage.SmsMessage2 smsMessage = new SmsStorage.SmsMessage2(
								new PhoneNumber(contact.number),
								new Date(),
								sms,
								result == ErrorCode.eNoError ? SmsStorage.SmsMessage2.SmsResult.sendRequestSuccess : SmsStorage.SmsMessage2.SmsResult.sendRequestFailed,
								SmsStorage.SmsMessage2.SmsDirection.outgoing);
						contactsSync.insertSms(smsMessage);
						// Only accepted requests wait in pendingSmsResults, under their engine
						// handle, for the delivery result.
						if (result == ErrorCode.eNoError) {
							// wait for answer
							pendingSmsResults.put(aSystemReference[0], smsMessage);
						}
						else {
                            EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, String.format("Sms send error %s", result.toString()));
						}
					}
			} else {
				// First time warn the user when he/she tries to send an sms without call-id selected
				setSmsWarned();
				
		        // build dialog
		        String title = context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
		        String content = context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS);
		        
                accountActions.showConfirmDialog(title, content,
		        		new AccountActions.DialogContent.DialogButton(
		        				context.getResources().getString(R.string.Global_ButtonTextSelectNow),
		        				new DialogInterface.OnClickListener() {
		        					@Override
		        					public void onClick(DialogInterface dialog, int which)
		        					{
		        						Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
		        						context.sendBroadcast(intent);
		        					}	
		        				}),
		        		new AccountActions.DialogContent.DialogButton(
	        				context.getResources().getString(R.string.Global_ButtonTextLater),
	        				new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int which)
	        					{
                                    // "Later" opens a second confirm dialog naming the account
                                    // user; its OK button broadcasts SEND_SMS_NO_CALLERID.
                                    CLock.getInstance().myLock();
	        						try
	        						{
		        						String title = context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle);
		        						String message = String.format(
                                                context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage),
                                                accountActions.getAccountInfo().sUserName);
		        						AccountActions.DialogContent.DialogButton button = new AccountActions.DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which
											)
		                					{
		                						Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
		                						context.sendBroadcast(intent);
		                					}
		                		    	});
		        		        		accountActions.showConfirmDialog(title, message, button, null);
	        						}
	        						finally
	        						{
		                            	CLock.getInstance().myUnlock();
	        						}
	        					}	
	        				}));
                result = ErrorCode.eUnknownError;
			}
		}
		finally {
            CLock.getInstance().myUnlock();
		}
		
		return result;
	}

	public void getSmsInfo(String number, int maxCharactersPerSms, CharacterCounter counter)
	{
		// The engine fills one-element arrays, whose values are then copied into counter.
		int smsCount[] = new int[1];
		int characterCount[] = new int[1];
		int characterCountMax[] = new int[1];
		int characterCountLeft[] = new int[1];

		Sms.getInstance().SmsInfo(number, smsCount, characterCount, characterCountMax, characterCountLeft);
		counter.smsCount = smsCount[0];
		counter.characterCount = characterCount[0];
		counter.characterCountMax = characterCountMax[0];
		counter.characterCountLeft = characterCountLeft[0];
	}

	/**
	 * Sent messages awaiting a result, keyed by engine handle; Hashtable synchronizes each single
	 * put and remove.
	 */
	private Hashtable<Integer, SmsStorage.SmsMessage2> pendingSmsResults = new Hashtable<Integer, SmsStorage.SmsMessage2>();

	@Override
	public void ISmsResult(int iSystemReference, ISms.SmsResult eSmsResult, String sInformation)
	{
		// Takes the waiting message out of the table and stores the response result on it. A
		// failure caused by low balance only calls accountActions.isActive(); any other failure
		// also shows the generic error dialog with a close button.
		Trace.log(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, eSmsResult.toString(), sInformation);
		EventLog2.INSTANCE.log(EventLog2.EventType.VCCB, String.format("Sms result: %s", eSmsResult.toString()));

		SmsStorage.SmsMessage2 sms = pendingSmsResults.remove(iSystemReference);
		if (eSmsResult == ISms.SmsResult.Success)
		{
			sms.result = SmsStorage.SmsMessage2.SmsResult.sendResponseSuccess;
			contactsSync.updateSms(sms);
		}
		else 
		{
			sms.result = SmsStorage.SmsMessage2.SmsResult.sendResponseFailed;
			contactsSync.updateSms(sms);

			if (eSmsResult == ISms.SmsResult.BalanceTooLow)
			{
				accountActions.isActive();
			}
			else
			{
				String sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
				String sMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default));
				accountActions.showConfirmDialog(sHeader, sMessage, 
					new AccountActions.DialogContent.DialogButton(context.getResources().getString(R.string.close), null),
					null);
			}
		}
	}
	
	//
	// LocalAccess
	//

	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
	{
        // The request has finished, so its reference is cleared. Each result maps to a resource
        // text shown in a dialog. LowBalance only calls accountActions.isActive(), and a result
        // not listed leaves message null, so nothing is shown.
        String message = null;
		Trace.log(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);
		localAccessReference = null;

		switch (eLocalAccessResult)
		{
			case ServiceNotAllowdForThisLabel:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
				break;

			case AllGeoNumbersInUseForThisSource:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
				break;

			case GeoCallServerNotAvailable:
			case GeoCallServerRespTimeout:
			case LoginFailed:
			case QueryServerTimeout:
			case Unspecified:
			case DecodeError:
			case DecodeErrorFromQs:
			case EncodeErrorToQs:
			case MissingIE:
			case MissingMessageType:
			case NoQueryServerAvailable:
			case Unknown:
			case UnsupportedMessageType:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
				break;

			case MaxFreeCallsReached:
			case MaxTariffReached:
			case NotFree:
			case Blocked:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
				break;

			case DestinationNotSupported:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
				break;

			case GeoNumberNotRecognized:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
				break;

			case InvalidNumber:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
				break;

			case LowBalance:
				accountActions.isActive();
				break;

			case NoGeoNumberForThisArea:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
				break;
			
			case ConditionRed:
				message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
		}

		if (message != null)
		{
	        accountActions.showDialog(message, 1, Gravity.CENTER);
		}
	}

	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		// Dials the returned access number through ACTION_CALL. FLAG_ACTIVITY_NEW_TASK is required
		// because context need not be an activity. When no app resolves the intent, or starting it
		// fails, the start-call-failed dialog appears.
		Trace.log(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
        EventLog2.INSTANCE.log(EventLog2.EventType.Phone, String.format("Action call %s", sLocalAccessNumberToUse));
		localAccessReference = null;
		
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.setData(Uri.parse(String.format("tel:%s", sLocalAccessNumberToUse)));	
		if (BaseActivity.canResolveIntent(context, callIntent))
		{
			try
			{
				context.startActivity(callIntent); 
			}
			catch (ActivityNotFoundException ex)
			{
				accountActions.showDialog(context.getResources().getString(R.string.AppUserControl_StartCallFailed), 1, Gravity.NO_GRAVITY);
			}
		}
		else
		{
			accountActions.showDialog(context.getResources().getString(R.string.AppUserControl_StartCallFailed), 0, Gravity.NO_GRAVITY);
		}
	}

	/**
	 * Engine handle of the running callback; null means there is none, and hasActiveCall and
	 * startCallBack test for it.
	 */
	Integer phone2PhoneReference = null;
	/**
	 * Handle of the outstanding local-access request; null when none is pending.
	 */
	Integer localAccessReference = null;

	public void startLocalAccess(String phonenumber)
	{
		// Cancels any outstanding request first, so this method leaves at most one pending. The
		// SIM's network code and country code go with the request; a network code of -1 is first
		// passed to the engine through setSimOperatorCode and then read again. Result 0 keeps the
		// new handle, 9001 shows a confirm dialog naming the number, and 9000 or any other result
		// shows the failure dialog.
		CLock.getInstance().myLock();
		try
		{
			if (localAccessReference != null)
			{
				LocalAccess.getInstance().CancelRequest(localAccessReference);
				localAccessReference = null;
			}
	
			if (accountActions.canHandleAction(AccountActions.UserAction.LocalAccess))
			{
				int sim = contactsSync.getSimMnc();
				if (sim == -1)
				{
					setSimOperatorCode();
					sim = contactsSync.getSimMnc();
				}
				int sourceCountry = contactsSync.getSimMcc();
                EventLog2.INSTANCE.log(EventLog2.EventType.User, String.format("LocalAccess to %s (%d)", phonenumber, sourceCountry));
                int[] aSystemReference = new int[1];

				switch (LocalAccess.getInstance().RequestLocalAccessNumber(aSystemReference, phonenumber, sourceCountry, sim))
				{
					case 0:
						localAccessReference = aSystemReference[0];
						break;
		
					case 9000:
						String sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed);
						accountActions.showDialog(sHeader, 1, Gravity.CENTER);
						break;
		
					case 9001:
						String header = context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle);
						String message = String.format(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), phonenumber);
						accountActions.showConfirmDialog(header, message, new AccountActions.DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
						break;
		
					default:
						sHeader = context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed);
						accountActions.showDialog(sHeader, 1, Gravity.CENTER);
						break;
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private void storeRunningLocalAccessNumber(final String number,final String name)
	{
	  	// Saves the number and name in the activity's private preferences under
	  	// ActiveLocalAccessNumber and ActiveLocalAccessName; without an activity nothing is saved.
	  	BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		if (act != null) {
		    SharedPreferences yourPrefs = act.getPreferences(Context.MODE_PRIVATE);
            if(yourPrefs!=null)
            {
            	Logger.verbose("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + name);
                SharedPreferences.Editor prefsEditor = yourPrefs.edit();
                prefsEditor.putString("ActiveLocalAccessNumber", number);
                prefsEditor.putString("ActiveLocalAccessName", name);
                prefsEditor.commit();
            }
        }
	}
	
	public void handleLocalAccess(Context context, String number, String name)
	{
		// Proceeds only when the account allows local access; routeLocalAccess then chooses
		// between the setup screen and the request.
		if (accountActions.canHandleAction(AccountActions.UserAction.LocalAccess))
		{
			routeLocalAccess(context, number, name);
		}
    }
	
	public void setWizardCompleted()
	{
		LocalAccess.getInstance().SetWizardCompleted();
	}

	public String getOwnNumber()
	{
		return LocalAccess.getInstance().GetOwnNumber();
	}

	public void setOwnNumber(String number)
	{
		LocalAccess.getInstance().SetOwnNumber(number);
	}

	// The dialer keeps its typed number and cursor here across view
	// rebuilds (DialerFragment), and the registration screen clears its pending flag.
	private String dialerNumber = null;
	private int cursorPosition = 0;
	private boolean registrationPending = false;

	public String getDialerNumber()
	{
		return dialerNumber;
	}

	public void setDialerNumber(String number, String name)
	{
		dialerNumber = number;
	}

	public int getCursorPosition()
	{
		return cursorPosition;
	}

	public void setCursorPosition(int position)
	{
		cursorPosition = position;
	}

	public void setRegistrationPending(boolean pending)
	{
		registrationPending = pending;
	}

	public String getSimCountryName()
	{
		// Falls back to "Unknown" when the engine's country code has no entry in countries;
		// getCallCountryName below does the same for the call country.
		int countryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
		Countries.Country country = countries.getCountryByCode(countryCode);
		return country == null ? "Unknown" : country.name;
	}

	public String getCallCountryName()
	{
		int countryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
		Countries.Country country = countries.getCountryByCode(countryCode);
		return country == null ? "Unknown" : country.name;
	}

	private void setSimOperatorCode()
	{
		// Passes the network code that contactsSync currently holds to the engine.
		LocalAccess.getInstance().SetSIMImsiOperatorCode(contactsSync.getSimMnc());
	}
	
	public boolean handleCallBack(final Context context, final String name, final String number)
	{
		// Returns true when the account allows callbacks and the caller-id chooser was shown; the
		// call itself starts only after the user picks an entry.
		boolean result = false;
		if (accountActions.canHandleAction(AccountActions.UserAction.CallBack)) {
			showCallBackDialog(context, name, number);
			result = true;
		}
		return result;
	}

	public void showCallBackDialog(final Context context, final String name, final String number) {
		// The picked entry is passed, together with the number and name, to startCallWithCallback
		// on BaseActivity.currentActivity, which is read when the user picks rather than when the
		// dialog opens.
		showCallerIdChooser(accountActions.getPhoneNumbers(), new ResultCallback() {
			@Override
			public void onResult(String id, boolean custom) {
				BaseActivity.currentActivity.startCallWithCallback("Call Back", number, name, id);
			}
		},
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
				context,
				context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber)
		);
	}

    private void startCallBackIfPossible(Context context, String number, String name) {
		// Starts the callback only when both strings are non-empty and different; name goes as the
		// first leg and number as the second.
		if(name != null && number != null && !(name.length() == 0 || number.length() == 0 || name.equals(number)))
		{
			this.startCallBack(name, number);
		}
    }
    
    private void routeLocalAccess(Context context, String number, String name)
    {
    	// Until the engine reports the setup wizard as completed, LocalAccessFragment is pushed
    	// onto the back stack with the number and name. context must be a FragmentActivity,
    	// otherwise only a log line is written. After completion the number is remembered and the
    	// request starts.
    	if (!LocalAccess.getInstance().GetWizardCompleted())
    	{
    		try
    		{
    			FragmentActivity activity = (FragmentActivity)context;
    			LocalAccessFragment fragment = new LocalAccessFragment();
    			Bundle bundle = new Bundle();
    			bundle.putString("phonenumber", number);
    			bundle.putString("name", name);
    			fragment.setArguments(bundle);
    	
    			FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
    			trans.replace(R.id.main_pane, fragment, fragment.getClass().getName());
    			trans.addToBackStack(fragment.getClass().getName());
    			trans.commit();
    		}
    		catch(ClassCastException ex)
    		{
                Logger.verbose("CONTROL", "Can't get the fragment manager with this");
    		}
    	}
    	else
    	{
			// set active number
            storeRunningLocalAccessNumber(number, name);

			startLocalAccess(number);
    	}
    }

    /**
     * Receives the picked entry; showCallerIdChooser passes false as the second argument.
     */
    private interface ResultCallback {
		void onResult(String result, boolean selected);
    }

    /**
     * With a non-empty list it shows a picker, and the "Not listed" entry is appended to the
     * caller's own list. Picking any other entry hands it to callback; picking "Not listed" shows
     * the hint dialog offering to add a caller id. A null or empty list skips the picker and shows
     * that hint dialog directly.
     */
    void showCallerIdChooser(final ArrayList<String> list, final ResultCallback callback, final String message, final String title, final Context context, final String hint) {
	    if(list != null && list.size() > 0)
		{
	    	if(list.size() == 0)
			{
				accountActions.showConfirmDialog(this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
						hint,
						new AccountActions.DialogContent.DialogButton(
						this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								CallController.this.context.sendBroadcast(intent);
							}
						}),
						new AccountActions.DialogContent.DialogButton(
							this.context.getResources().getString(R.string.Global_ButtonTextLater),
							null));
			}
	    	else
	    	{
	    		list.add("Not listed");
	    		final String[] items = new String[list.size()];
	    		list.toArray(items);
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		builder.setTitle(title);
	    		builder.setItems(items, new DialogInterface.OnClickListener() {
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int item) {
	    		    	// The last index is the appended "Not listed" entry.
	    		    	if(item < items.length-1)
	    		    	{
	    		    		if (callback != null) callback.onResult(items[item], false);
	    		    	}
	    		    	else
	    		    	{
	    		    		accountActions.showConfirmDialog(CallController.this.context.getResources().getString(R.string.Global_DialogTitleHint),
	    		    				message,
				    		    	new AccountActions.DialogContent.DialogButton(
				    		    	CallController.this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
				    		    	new DialogInterface.OnClickListener()
								    {
				    		    		@Override
								        public void onClick(DialogInterface dialog, int which)
				    		    		{
				    		                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
				    		                CallController.this.context.sendBroadcast(intent);
				    		            }
								    }),
				    		    	new AccountActions.DialogContent.DialogButton(
				    		    	CallController.this.context.getResources().getString(R.string.Global_ButtonTextLater),
						            null));
	    		    	}
	    		    }
	    		});
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    	}
		}
		else
	    {
	    	accountActions.showConfirmDialog(this.context.getResources().getString(R.string.Global_DialogTitleHint), 
	    			message,
			    	new AccountActions.DialogContent.DialogButton(
			    	this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
			    	new DialogInterface.OnClickListener()
					{
			    		@Override
						public void onClick(DialogInterface dialog, int which)
					{
			                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
			                CallController.this.context.sendBroadcast(intent);
			            }
					}),
			    	new AccountActions.DialogContent.DialogButton(
			    	this.context.getResources().getString(R.string.Global_ButtonTextLater),
			        null));
	    }
    }

    /**
     * A state of the UDP disruption monitor. Each event returns the next state, and an event that
     * a state does not accept throws IllegalStateException.
     */
    private interface CallState
    {
        CallState onStart();
        CallState onStop();
        CallState onTimeout();
        CallState onReset();
    }

    // Timer driven monitor: armed when dialing starts, the first timeout reports a UDP
    // disruption and the second timeout clears it again.
    private class UdpDisruptionMonitor implements UdpDisruptionSettings
    {
    	/**
    	 * Starts idle. arm, disarm and abort replace it under the timer lock, and so do the
    	 * timer's own timeouts.
    	 */
    	CallState state = new IdleState();

        /**
         * One Timer per monitor; the same object also serves as the lock for state and timerTask.
         */
        private final Timer timer = new Timer();
        /**
         * The only task allowed to act. Scheduling replaces it and cancelling sets it to null.
         */
        private TimerTask timerTask = null;

        // timers
        private int firstDelayMs;
        private int secondDelayMs;

        /**
         * Both delays are in milliseconds: the first runs until a disruption is reported, the
         * second until that report is cleared.
         */
        UdpDisruptionMonitor(int first, int second)
        {
            firstDelayMs = first;
            secondDelayMs = second;
        }

        /**
         * Valid only from idle; a second arm without a disarm or abort in between throws.
         */
        public void arm()
        {
            synchronized (timer)
            {
                state = state.onStart();
            }
        }
        
        public void disarm()
        {
        	// Abandons audio focus before taking the lock. Valid from armed, disrupted and
        	// recovering; from idle it throws.
        	AudioController.getInstance().abandonAudioFocus();
            synchronized (timer)
            {
                state = state.onStop();
            }
        }
        
        public void abort()
        {
            // Returns armed and disrupted monitors to idle, cancelling any timeout and clearing a
            // reported disruption; idle and recovering stay as they are.
            synchronized (timer)
            {
                state = state.onReset();
            }
        }
        
        private void onDisruptionStarted()
        {
            Logger.info("MV", "** UDP DISRUPTION STARTED **");

            // Reports the disruption to networkInfo, which keeps the flag.
            networkInfo.setUdpDisrupted(true);
        }
        
        private void onDisruptionStopped()
        {
            Logger.info("MV", "## UDP DISRUPTION STOPPED ##");

            networkInfo.setUdpDisrupted(false);
        }
        
        /**
         * Replaces timerTask with a new task. When a task fires it acts only if it is still the
         * current one, so a cancelled or superseded task that was already running does nothing.
         * handleTimeout therefore runs on the Timer thread with the lock held.
         */
        private void scheduleTimeout(int milliseconds)
        {
            synchronized (timer)
            {
                timerTask = new TimerTask()
                {
					@Override
					public void run()
					{
						synchronized (timer)
	                    {
	                        if (timerTask == this)
	                        {
	                            handleTimeout();
	                        }
	                    }
					}
                };
                timer.schedule(timerTask, milliseconds);
            }            
        }

        /**
         * Cancels and forgets the current task; a task already waiting for the lock will then find
         * that it is no longer current.
         */
        private void cancelTimeout()
        {
            synchronized (timer)
            {
                if (timerTask != null)
                {
                    timerTask.cancel();
                }
                timerTask = null;
            }            
        }

        private void handleTimeout()
        {
            state = state.onTimeout();
        }

		/**
		 * Exposes the first delay; getDuration exposes the second.
		 */
		@Override
		public int getDelay()
		{
			return firstDelayMs;
		}

		@Override
		public int getDuration()
		{
			return secondDelayMs;
		}

        /**
         * Reached after the second timeout: the disruption has been cleared and no timer runs.
         * Only a stop returns to idle; a reset keeps this state.
         */
        private class RecoveringState implements CallState
        {
            @Override
            public CallState onStart()
            {
                // totally ignore the start events -> panic mode
                throw new IllegalStateException();
            }

            @Override
            public CallState onStop()
            {
                return new IdleState();
            }

            @Override
            public CallState onTimeout()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallState onReset()
            {
                return this;
            }
        }

        /**
         * The disruption is reported and the second timeout is pending. That timeout clears the
         * report and moves to recovering; a stop or reset clears it, cancels the pending timeout
         * and goes idle.
         */
        private class DisruptedState implements CallState
        {
            @Override
            public CallState onStart()
            {
                // totally ignore the start events -> panic mode
                throw new IllegalStateException();
            }

            @Override
            public CallState onStop()
            {
                onDisruptionStopped();
                cancelTimeout();

                return new IdleState();
            }

            @Override
            public CallState onTimeout()
            {
                onDisruptionStopped();

                return new RecoveringState();
            }

            @Override
            public CallState onReset()
            {
                onDisruptionStopped();
                cancelTimeout();

                return new IdleState();
            }
        }

        /**
         * Waits for the first timeout after dialing started. A timeout reports the disruption and
         * schedules the second one; a stop or reset cancels the wait. For example, with 3000 and
         * 2000 and no stop within 3 s the disrupted flag is set, 2 s later it is cleared, and the
         * state stays recovering until the call ends.
         */
        private class ArmedState implements CallState
        {
            @Override
            public CallState onStart()
            {
                // totally ignore the start events -> panic mode
                throw new IllegalStateException();
            }

            @Override
            public CallState onStop()
            {
            	// cancel timeout
                cancelTimeout();

                return new IdleState();
            }

            @Override
            public CallState onTimeout()
            {
                onDisruptionStarted();

                scheduleTimeout(secondDelayMs);

                return new DisruptedState();
            }

            @Override
            public CallState onReset()
            {
            	// cancel timeout
                cancelTimeout();

                return new IdleState();
            }
        }

        /**
         * The only state that accepts a start, which schedules the first timeout.
         */
        private class IdleState implements CallState
        {
            @Override
            public CallState onStart()
            {
                scheduleTimeout(firstDelayMs);

                return new ArmedState();
            }

            @Override
            public CallState onStop()
            {
                // totally ignore the stop events -> panic mode
                throw new IllegalStateException();
            }

            @Override
            public CallState onTimeout()
            {
                // ignore any timeout -> panic mode
                throw new IllegalStateException();
            }

            @Override
            public CallState onReset()
            {
                return this;
            }
        }
    }

	/**
	 * Maps broadcast actions to handlers. The two end actions come from the notification buttons
	 * built in this class; the push and switch-to-view actions carry the extras of a push payload.
	 */
	public void registerHandlers(EnrichmentCallback registry)
	{
        registry.register("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
            	// Reached when the user chose "Later" in requestCallerIdForCall's dialog; it dials
            	// the same type, number and name through CallSessionManager on the current
            	// activity.
            	String type = intent.getStringExtra("CallType");
                String nr = intent.getStringExtra("PhoneNumber");
                String name = intent.getStringExtra("ContactName");

                CallSessionManager.getInstance().dialNumber("Dialer", type, nr, name, BaseActivity.currentActivity);
			}
		});

        // The hang-up button of the active-call notification lands here.
        registry.register("MobibleVoipApplication_Broadcast_End_Call", new IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
				endCall();
			}
		});

        // The hang-up button of the callback notification lands here.
        registry.register("MobibleVoipApplication_Broadcast_End_CallBack", new IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
            	showCallEndedDetails();
			}
		});

        registry.register("MobibleVoipApplication_Broadcast_Push_Notification", new IntentHandler()
        {
			@Override
			public void onIntent(Intent intent)
			{
                Logger.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
				// Shows the push content in a confirm dialog; confirming re-broadcasts it as
				// Switch_to_View.
				showPushNotificationDialog(intent);
			}
        });

        registry.register("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new IntentHandler()
        {
			@Override
			public void onIntent(Intent intent)
			{
                Logger.verbose("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
				// Applies proxy, host and client settings from the push without showing anything.
				handleProxySettings(intent);
			}
        });
        
        registry.register("MobibleVoipApplication_Broadcast_Switch_to_View", new IntentHandler() {
            @Override
			public void onIntent(Intent intent)
			{
				// ViewType holds an ActionType code as a decimal string. A missing value stays
				// Unknown and falls to the default branch, which only logs. Most targets open a
				// tab or fragment on BaseActivity.currentActivity.
				String sUrl = intent.getStringExtra("Url");
				String sViewType = intent.getStringExtra("ViewType");
				ActionType eViewType = ActionType.Unknown;

				if (sViewType != null)
				{
					eViewType = ActionType.fromCode(Integer.parseInt(sViewType));
				}

				switch (eViewType)
				{
					case Contacts:
						{
							BaseActivity.currentActivity.deliverEventToTab(ChannelType.Call, ScreenType.Contacts, null);
						}
						break;
					
					case CallerId:
						{
							BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "CallerID");
						}
						break;
					
					case Dialpad:
						{
							BaseActivity.currentActivity.deliverEventToTab(ChannelType.Call, ScreenType.Dialer, null);
						}
						break;

					case History:
						{
							BaseActivity.currentActivity.deliverEventToTab(ChannelType.Call, ScreenType.History, null);
						}
						break;
					
					case Diagnose:
						{
							BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose");
						}
						break;

					case BuyCredit:
						{
							// A logged-out user is sent to login. A logged-on user gets only
							// accountActions.isActive(), run under CLock, and only when the
							// buy_credit setting is enabled.
							if (accountActions.getUserState() != IUserAccount.UserState.LoggedOn)
							{
								BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In");
							}
							else
							{
								if (MobileApplication.instance.storageManager.isEnabled(AppSettings.SettingKey.buy_credit))
								{
									final CLock lock = CLock.getInstance();
									lock.myLock();
									Trace.enter();
                                    try
									{
										accountActions.isActive();
									}
									finally
									{
										Trace.exit();
										lock.myUnlock();
									}
								}
							}
						}
						break;

					case Feedback:
						{
							BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Feedback");
						}
						break;

					case Login:
						{
							BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In");
						}
						break;

					case Register:
						{
							BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register");
						}
						break;

					case TopUp:
						{
							// As with BuyCredit, a logged-out user is sent to login first;
							// otherwise the activity handles the MobileTopUp channel.
							if (accountActions.getUserState() != IUserAccount.UserState.LoggedOn)
							{
								// redirect to login
								BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In");
							}
							else
							{
								BaseActivity.currentActivity.handleEvent(ChannelType.MobileTopUp);
							}
						}
						break;
					case Url:
						{
							// Opens the Url extra in a viewer app; when no app resolves it or
							// starting fails, the open-website-failed dialog appears.
							Uri webpage = Uri.parse(sUrl);		
							if (webpage != null)
							{
								Intent n = new Intent(Intent.ACTION_VIEW, webpage);
								if (BaseActivity.canResolveIntent(BaseActivity.currentActivity, n))
								{
									try
									{
										BaseActivity.currentActivity.startActivity(n);
									}
									catch (ActivityNotFoundException ex)
									{
										accountActions.showDialog(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, Gravity.NO_GRAVITY);
									}
								}
								else
								{
									accountActions.showDialog(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, Gravity.NO_GRAVITY);
								}
							}
						}
						break;
					default:
						Logger.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
						break;
				}
			}
        });
	}

	public void showPushNotificationDialog(final Intent intent)
	{
		// Cancels the status-bar push notification with id 112, then asks the user in a confirm
		// dialog. The button text defaults to "OK" when it is missing or empty.
		String sTitle = intent.getStringExtra("Title");
		String sContent = intent.getStringExtra("Content");
		String sButtonText = intent.getStringExtra("Button");
		String sViewType = intent.getStringExtra("ViewType");
        ActionType eViewType = ActionType.Unknown;

		NotificationManager notific = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int PUSH_NOTIFICATION_ID = 112;
		notific.cancel(PUSH_NOTIFICATION_ID);

        if(sButtonText == null || sButtonText.isEmpty())
        {
            sButtonText = "OK";
        }

		if (sViewType != null)
		{
            eViewType = ActionType.fromCode(Integer.parseInt(sViewType));
		}

		// some push notifications may be only allowed when user is not logged in - filter those out
		switch (eViewType)
		{
			// Login and Register pushes are dropped for a logged-on user and TopUp pushes when
			// show_mobile_top_up is off; every other type is shown.
			case Login:
			case Register:
            {
                IUserAccount.UserState state = accountActions.getUserState();
                if (state == IUserAccount.UserState.LoggedOn)
                {
                    Logger.verbose("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
            }
            break;

			case TopUp:
			{
				boolean topUpAllowed = MobileApplication.instance.storageManager.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
				if (!topUpAllowed)
				{
					Logger.verbose("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + topUpAllowed);
					return;
				}
			}
			break;

			default:
			break;
		}

        final BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
		Logger.verbose("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle + ", sButtonText: " + sButtonText + ", sContent: " + sContent + ", eViewType: " + eViewType + " <<<");
		
		accountActions.showConfirmDialog(
				sTitle,
				sContent,
				new AccountActions.DialogContent.DialogButton(sButtonText,
						new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					if (act != null) {
                        act.getServices().sendEvent(act.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                act.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                    }
                    // Confirming re-broadcasts every extra of the push as Switch_to_View, so the
                    // handler in registerHandlers opens the target. Both buttons send an analytics
                    // event when an activity exists.
                    Intent switchIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                    switchIntent.putExtras(intent);
                    context.sendBroadcast(switchIntent);
				}
						}
				),
				new AccountActions.DialogContent.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel),
						new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (act != null) {
                        act.getServices().sendEvent(act.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                act.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                act.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                    }
				}
						})
		);
	}

	public void handleProxySettings(Intent intent)
	{
		// Acts only when ViewType is 50. Each of the proxies, dns and settings lists goes to
		// VtpProxies only when it is present and non-empty, so one push may update any subset of
		// them.
		if (Integer.parseInt(intent.getStringExtra("ViewType")) != 50) return;

		ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
		ArrayList<Dns> hosts = intent.getParcelableArrayListExtra("dns");		
		ArrayList<Setting> settings = intent.getParcelableArrayListExtra("settings");		
		if (proxies != null && proxies.size() > 0) VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));
		if (hosts != null && hosts.size() > 0) VtpProxies.getInstance().AddWellKnownHosts(hosts.toArray(new Dns[hosts.size()]));
		if (settings != null && settings.size() > 0) VtpProxies.getInstance().SetClientSettings(settings.toArray(new Setting[settings.size()]));
	}

    /**
     * Does nothing unless a CallActivity instance exists. It waits for the foreground check and
     * then works on the UI thread. In the foreground, onCallFinished runs and the top back-stack
     * fragment is told the call ended if it is an ActiveCallDetailFragment or
     * Phone2PhoneCallFragment. In the background, CallSessionManager ends all calls; exceptions
     * are only logged.
     */
    private void StopActiveCall(String FragmentTag)
	{
		Logger.verbose("CONTROL", "StopActiveCall");
		if (CallActivity.activeInstance != null)
		{
			BaseActivity act = (BaseActivity.currentActivity != null) ? BaseActivity.currentActivity : BaseActivity.lastActivity;

			try	{
				final boolean isForeground = new ForegroundCheckTask().execute(act).get();
				Logger.verbose("CONTROL", "App is beeing shown");
				
				final BaseActivity activityRef = act;
				act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TabBaseFragment fragment = null;
						Class<?> fragmentClass = null;

						if (isForeground)
						{
							activityRef.onCallFinished();
							
							FragmentManager m = CallActivity.activeInstance.getSupportFragmentManager();
							if (m.getBackStackEntryCount() > 0)
							{
								fragment = (TabBaseFragment) m.findFragmentByTag(m.getBackStackEntryAt(m.getBackStackEntryCount() - 1).getName());
								fragmentClass = fragment != null ? fragment.getClass() : null;
							}
						}
						
						if (fragment != null)
						{
							if (fragmentClass == ActiveCallDetailFragment.class)
                            {
                                ((ActiveCallDetailFragment) fragment).onCallEnded();
                            }
							else if (fragmentClass == Phone2PhoneCallFragment.class)
							{
                            	((Phone2PhoneCallFragment) fragment).dismissCallNotification();
                            }
		                }
						else if (!isForeground)
						{
							Logger.verbose("CONTROL", "App is not beeing shown, just stop the call");
                            CallSessionManager.getInstance().endAllCalls();
						}
					}
				});
			}
	        catch (Throwable t) {
	            Logger.exception("MobileVoip", "", t);
	        }
		}
    }

	/**
	 * Returns null when no monitor is configured.
	 */
	public UdpDisruptionSettings getUdpMonitorState()
	{
        CLock.getInstance().myLock();
		try
        {
			return udpMonitor;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}

	UdpDisruptionMonitor udpMonitor = null;

	/**
	 * Aborts and drops any current monitor, then creates a new one only when both delays are
	 * nonzero. With either at 0 monitoring is off, and setCallState skips both arm and disarm.
	 */
	public void setUdpMonitor(int first, int second)
	{
		CLock.getInstance().myLock();
		try
		{
			if (udpMonitor != null)
			{
				udpMonitor.abort();
				udpMonitor = null;
			}

			if (first != 0 && second != 0)
			{
				udpMonitor = new UdpDisruptionMonitor(first, second);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	//
	// P2P events
	//

    private class InfoEvent extends MessageEvent
    {
        /**
         * A reset event carrying a reason text; onUserStateChanged raises it.
         */
        public InfoEvent(String information)
        {
            super(information, P2PEventType.reset);
        }
    }

    private class EndSessionEvent extends MessageEvent
    {
        /**
         * An end event raised by endSession after the engine accepted the hang-up.
         */
        public EndSessionEvent(String information)
        {
            super(information, P2PEventType.end);
        }
    }

    /**
     * Adds the other party's name on top of the session extras, so the intent holds the event
     * type, information, number, session type and name.
     */
    private class IncomingSessionEvent extends SessionEvent
    {
        public String otherPartyName;

        public IncomingSessionEvent(IP2P.SessionType sessionType, String otherParty, String otherPartyName, String information, P2PEventType type)
        {
            super(sessionType, otherParty, information, type);
            this.otherPartyName = otherPartyName;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    /**
     * Adds the other party's number and the session type id to the message extras.
     */
    private class SessionEvent extends MessageEvent
    {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public SessionEvent(IP2P.SessionType sessionType, String otherParty, String information, P2PEventType type)
        {
            super(information, type);
            this.otherParty = otherParty;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Adds the information text under P2P_EVENT_INFO.
     */
    private class MessageEvent extends P2PEventBase
    {
        public String information;

        public MessageEvent(String information, P2PEventType type)
        {
            super(type);
            this.information = information;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", information);
        }
    }

    /**
     * Carries the number and session type but, unlike SessionEvent, no information text.
     */
    private class WakeupEvent extends P2PEventBase
    {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public WakeupEvent(IP2P.SessionType sessionType, String otherParty)
        {
            super(P2PEventType.wakeup);
            this.otherParty = otherParty;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent)
        {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * fillIntent writes the type code and then calls addExtras; each subclass calls super first,
     * so the extras build up along the chain.
     */
    private class P2PEventBase
    {
        private P2PEventType type;

        public P2PEventBase(P2PEventType type)
        {
            this.type = type;
        }

        public P2PEventType getType()
        {
            return type;
        }

        public void fillIntent(Intent intent)
        {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", type.getCode());
            addExtras(intent);
        }

        protected void addExtras(Intent intent)
        {
        }
    }

    /**
     * fillIntent broadcasts each kind's explicit code under P2P_EVENT_TYPE, so the values sent do
     * not depend on declaration order.
     */
    enum P2PEventType
    {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int code;

        P2PEventType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }
}
