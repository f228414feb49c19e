/*
 * Displays a running phone-to-phone call, with number, state, connected time, tariff and setup fee
 * for the A and B sides. updateCallInfo reads callEventHandler's call information under CLock and
 * fills the views. It runs on resume and on the UPDATE and END broadcasts. The disconnect button
 * ends the call once, refreshes, tells the host activity the call finished and dismisses the
 * notification. dismissCallNotification also schedules a task that ends all call sessions and
 * re-enables disconnecting 1.5 s later.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;
import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public class Phone2PhoneCallFragment extends TabBaseFragment {

    private Button disconnectButton;
    private TextView numpadNumber;

    private TextView phoneANumber;
    private TextView phoneAState;
    private TextView phoneADuration;
    private TextView phoneACharge;
    private TextView phoneAFee;
    private TextView phoneBNumber;
    private TextView phoneBState;
    private TextView phoneBDuration;
    private TextView phoneBCharge;
    private TextView phoneBFee;
    /**
     * Set on the first disconnect tap and cleared only by resetDisconnectTask, so further taps
     * during that delay are ignored.
     */
    private boolean disconnecting = false;

    public static int getLayoutIds() {
        return R.layout.detail_fragment_callback;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.warn("FRAGMENT", "onCreateView ActiveCallBack");
        View result = inflater.inflate(getLayoutIds(), container, false);

        disconnectButton = (Button) result.findViewById(R.id.imagebuttondisconnect);
		numpadNumber = (TextView) result.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
		// The numpad view may be missing from the layout, so it is null-checked both here and in
		// updateCallInfo. The other views are not checked.
		if (numpadNumber != null) {
			numpadNumber.setText("");
		}

        phoneANumber = (TextView) result.findViewById(R.id.textviewtelephonenumberPh2PhA);
        phoneAState = (TextView) result.findViewById(R.id.textviewcallstatePh2PhA);
        phoneADuration = (TextView) result.findViewById(R.id.textviewdurationPh2PhA);
        phoneACharge = (TextView) result.findViewById(R.id.textviewCallingChargePh2PhA);
        phoneAFee = (TextView) result.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
		// Charge and fee stay hidden until call information with a Charge arrives.
		phoneACharge.setVisibility(View.GONE);
		phoneAFee.setVisibility(View.GONE);
        phoneANumber.setText("");
        phoneAState.setText("");
        phoneADuration.setText("");
        phoneACharge.setText("");
        phoneAFee.setText("");

        phoneBNumber = (TextView) result.findViewById(R.id.textviewtelephonenumberPh2PhB);
        phoneBState = (TextView) result.findViewById(R.id.textviewcallstatePh2PhB);
        phoneBDuration = (TextView) result.findViewById(R.id.textviewdurationPh2PhB);
        phoneBCharge = (TextView) result.findViewById(R.id.textviewCallingChargePh2PhB);
        phoneBFee = (TextView) result.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
		phoneBCharge.setVisibility(View.GONE);
		phoneBFee.setVisibility(View.GONE);
        phoneBNumber.setText("");
        phoneBState.setText("");
        phoneBDuration.setText("");
        phoneBCharge.setText("");
        phoneBFee.setText("");

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disconnecting) {
                    disconnecting = true;

                    CLock.getInstance().myLock();
                    Trace.enter();
                    try {
                        getApp().callEventHandler.endPhone2PhoneCall();
                        updateCallInfo();
                        getHostActivity().onCallFinished();
                    } finally {
                        Trace.exit();
                        CLock.getInstance().myUnlock();
                    }

                    // Runs after the lock is released and schedules the reset of disconnecting.
                    dismissCallNotification();
                }
            }
        });

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCallInfo();
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        super.registerBroadcastReceivers(registry);
        // UPDATE and END both trigger the same full refresh.
        registry.register("solredor.MobileVoip.Phone2Phone.UPDATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                updateCallInfo();
            }
        });
        registry.register("solredor.MobileVoip.Phone2Phone.END", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                updateCallInfo();
            }
        });
    }

    /**
     * Created when the fragment is constructed, so the delayed reset runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable resetDisconnectTask = new Runnable() {
        @Override
        public void run() {
            // Ends every session through CallSessionManager and then allows the disconnect button
            // to act again.
            solredor.MobileVoip.sms.CallSessionManager.getInstance().endAllCalls();
            disconnecting = false;
        }
    };

	private void updateCallInfo() {
		CLock.getInstance().myLock();
		Trace.enter();
		try {
			IPhone2PhoneControl.CallInformation callInfo = getApp().callEventHandler.getPhone2PhoneInformation();
			// With no call information the views keep their last text, and the notification is
			// dismissed. Each such refresh schedules another reset task.
			if (callInfo != null) {
				phoneANumber.setText(callInfo.ASideInfo.Nr);
				phoneAState.setText(describePhoneState(callInfo.ASideInfo.State));
				phoneADuration.setText(formatDuration(callInfo.ASideInfo.ConnectedSecs));
				// A null Charge hides both the tariff and the setup-fee views for that side;
				// otherwise both are shown and filled.
				if (callInfo.ASideInfo.Charge == null) {
					phoneACharge.setVisibility(View.GONE);
					phoneAFee.setVisibility(View.GONE);
				} else {
					phoneACharge.setVisibility(View.VISIBLE);
					phoneAFee.setVisibility(View.VISIBLE);
					phoneACharge.setText(getApp().callEventHandler.formatTariff(callInfo.ASideInfo.Charge.Tariff,
							callInfo.ASideInfo.Charge.Interval));
					phoneAFee.setText(getApp().callEventHandler.formatSetupCharge(callInfo.ASideInfo.Charge.SetupCharge));
				}

				if (numpadNumber != null) {
					// The numpad line mirrors the B-side number.
					numpadNumber.setText(callInfo.BSideInfo.Nr);
				}

				phoneBNumber.setText(callInfo.BSideInfo.Nr);
				phoneBState.setText(describePhoneState(callInfo.BSideInfo.State));
				phoneBDuration.setText(formatDuration(callInfo.BSideInfo.ConnectedSecs));
				if (callInfo.BSideInfo.Charge == null) {
					phoneBCharge.setVisibility(View.GONE);
					phoneBFee.setVisibility(View.GONE);
				} else {
					phoneBCharge.setVisibility(View.VISIBLE);
					phoneBFee.setVisibility(View.VISIBLE);
					phoneBCharge.setText(getApp().callEventHandler.formatTariff(callInfo.BSideInfo.Charge.Tariff,
							callInfo.BSideInfo.Charge.Interval));
					phoneBFee.setText(getApp().callEventHandler.formatSetupCharge(callInfo.BSideInfo.Charge.SetupCharge));
				}
			} else {
				dismissCallNotification();
			}
		} finally {
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

    /**
     * Idle and any state without a case map to an empty string. A null state throws
     * NullPointerException at the switch.
     */
    private String describePhoneState(IPhone2PhoneControl.CallInformation.PhoneState pstate) {
        String result = "";
        switch (pstate) {
            case psConnected:
                result = getAppResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
                break;
            case psDialing:
                result = getAppResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
                break;
            case psIdle:result = "";
                break;
            case psRinging:
                result = getAppResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Zero gives an empty string; other values become H:MM:SS with unpadded hours, so 3725 s shows
     * as 1:02:05. Multiplying by 1000 overflows int above 2147483 s.
     */
    private String formatDuration(int duration) {
        if (duration == 0)
            return "";
        else {
            int milliseconds = duration * 1000;
            int hours = milliseconds / 3600000;
            int minutes = milliseconds / 60000 - hours * 60;
            // For example, 125 s shows as 0:02:05.
            int seconds = milliseconds / 1000 - hours * 3600 - minutes * 60;

            StringBuilder result = new StringBuilder(10);
            result.append(hours);
            result.append(':');
            if (minutes < 10)
                result.append('0');
            result.append(minutes);
            result.append(':');
            if (seconds < 10)
                result.append('0');
            result.append(seconds);
            return result.toString();
        }
    }
    
    public void dismissCallNotification() {
        // remove old notification
        NotificationManager nMgr = (NotificationManager)getHostActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 2.
        nMgr.cancel(2);

        // Each call queues its own reset 1500 ms later; repeated calls queue several resets.
        handler.postDelayed(resetDisconnectTask, 1500);
    }

}
