/*
 * Drives the in-call screen. It builds the call view and keeps a duration label ticking once a
 * second while the call is connected. Button taps go to the media manager, the call handler and
 * the Bluetooth routing inherited from BlueToothControl. Call state, charges, quality, Bluetooth
 * and call-end events arrive through intent handlers registered in registerBroadcastReceivers, and
 * each one updates labels or the timer. onResume sets up the headset-plug receiver, the
 * keep-screen-on flag and the proximity listener, and onPause undoes them; onStart and onDestroy
 * start and stop the volume watcher. When a call ends, onCallEnded stops the timer and, 1.5
 * seconds later, resets the audio flags, cancels the notification and ends all sessions.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.NonWidgets.CallNotifications;
import solredor.MobileVoip.NonWidgets.VolumeWatcher;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.CallController;
import solredor.MobileVoip.sms.AppSettings.SettingKey;
import solredor.MobileVoip.sms.CallControlUi.CallStatus;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.sms.EventQueue.ContactInfo;
import solredor.MobileVoip.sms.MediaEventListener;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipStunt.R;

import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ProximityFilter;
import shared.MobileVoip.ReceiverRegistry.IntentHandler;

/**
 * In-call fragment. As a VolumeChangeListener it receives volume changes from its own
 * VolumeWatcher and hands them on to AudioController.
 */
public class ActiveCallDetailFragment extends BlueToothControl implements VolumeWatcher.VolumeChangeListener
{		
	// Cached greeting text
	private static String helloText = null;

	/**
	 * Posts updateDurationTask. Most posts and removals of that task hold this object as a lock,
	 * so the remove-then-post steps of the proximity listener, the lifecycle callbacks and
	 * updateCallState do not interleave.
	 */
	private final Handler timerHandler = new Handler();

	
	/**
	 * Shows the dialled number under the contact name when a distinct name is known; otherwise it
	 * is emptied and made INVISIBLE. insertDigit types into it only while it is VISIBLE.
	 */
	private EditText phoneNumberEdit;	
	
	/**
	 * Main caller label. It holds the contact name when one is known and differs from the number,
	 * and otherwise the number itself.
	 */
	private EditText numberOrNameEdit;

	
	private ImageButton micButton;
    private ImageButton dialerButton;
	private ImageButton bluetoothButton;
	private ImageButton speakerButton;
    
    private ImageView contactAvatar;
	/**
	 * Row that holds the Bluetooth button; updateBluetoothButton sets it to GONE when the route
	 * state is Hide.
	 */
	private LinearLayout bluetoothLayout;

	private VolumeWatcher volumeWatcher; 
	
	/**
	 * Keypad buttons. Each one sends its DTMF character through callEventHandler and echoes it
	 * into the visible caller field with insertDigit. Click sounds are switched off on all twelve.
	 */
	private ImageButton key1Button, key2Button, key3Button, key4Button, key5Button, key6Button, key7Button, key8Button, key9Button, key0Button, keyStarButton, keyPoundButton;
	
	/**
	 * Last state passed to updateCallState. On a new instance it is null, so the first update
	 * always counts as a change.
	 */
	CallStatus callState=null;

	private TextView qualityText;
	/**
	 * Shows one to five stars mapped from the QUALITY broadcast; it starts at zero in
	 * onCreateView.
	 */
	private RatingBar qualityRating;
	private TextView connectionFeeView;
	private TextView callingChargeView;
	private TextView durationView;
	private TextView callStateView; 
	private Button disconnectButton;
	
	/**
	 * Set by endCall so that further taps on the disconnect button are ignored; onCreateView
	 * clears it for each new view.
	 */
	boolean callEnding;
	boolean callControlsLocked;
	
	/**
	 * Kept separate from timerHandler, so removing duration callbacks never cancels a pending
	 * resetCallTask.
	 */
	private Handler delayHandler = new Handler();
	
	/**
	 * True while a headset is in use and the speaker is also on. updateAudioState sets it,
	 * HeadsetReceiver reads it to turn the speaker back on when a headset is plugged in, and it is
	 * saved across recreation.
	 */
	boolean headsetAndSpeakerInUse = false;
	/**
	 * Whether a headset counts as in use. HeadsetReceiver updates it from the plug broadcast, and
	 * it is restored from the saved state or the arguments.
	 */
	boolean headsetInUse = false;
	HeadsetReceiver headsetReceiver;
	IntentFilter headsetFilter;
	
    /**
     * Reused on every tick; updateDuration clears it with setLength(0) before rebuilding the text.
     */
    private StringBuilder durationBuilder = new StringBuilder(); // Holds the string as chars
	
	/**
	 * This is a runnable that reschedules itself to continuously update the text label with the current call duration
	 */
	private Runnable updateDurationTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Refreshes the label first, then queues the next run one second later.
			updateDuration();
			
			synchronized(timerHandler)
			{
				// Removing any pending copy before posting leaves at most one queued run, so
				// repeated starts from updateCallState or the proximity listener do not make the
				// ticks come faster.
				timerHandler.removeCallbacks(updateDurationTask);

				// Reschedule running the task again
				timerHandler.postDelayed(this, 1000);
			}

		}
	};
	
	/**
	 * Resets the audio state, cancels the call notification and ends all calls
	 */
	private Runnable resetCallTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Audio flags are cleared only when the application and its mediaManager exist.
			// Cancelling the notification and ending all sessions happen in every case.
			MobileVoipApplication application = getApp();
			if(application != null && application.mediaManager != null)
			{
				getApp().mediaManager.getAudioState().speakerOn = false;
				getApp().mediaManager.getAudioState().microphoneMuted = false;					
			}
			else
			{
				Logger.debug("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
			}
			CallNotifications.getInstance().cancel();
			
			CallSessionManager.getInstance().endAllCalls();
		}
	};
	
	/**
	 * Both this and proximitySensors are filled in onResume, and onPause uses them again to
	 * unregister the listener.
	 */
	SensorManager sensorManager=null;
	
	List<Sensor> proximitySensors;
	
	/**
	 * Proximity sensor event listener
	 */
	private boolean proximityEnabled = false;
	/**
	 * Registered in onResume and removed in onPause. Events are acted on only while
	 * proximityEnabled is true.
	 */
	final SensorEventListener proximityListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{		
		
		}
		
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Holds the same lock that onResume() and onPause() use when they register and unregister, so
			// proximityEnabled is read consistently with the listener's registration.
			synchronized (proximityListener)
			{
				if( proximityEnabled )
				{
					// ProximityFilter.classify turns the raw event into a Hide or Show decision;
					// only those two cases are handled here.
					switch( ProximityFilter.classify(event))
					{
					case Hide:
							Trace.log(this, "ProximityEventListener - ************* HIDE SCREEN");
							
							// Remove timer
							synchronized (timerHandler) {
								// Stops the duration ticks while the proximity lock is on; the
								// Show branch restarts them.
								timerHandler.removeCallbacks(updateDurationTask);
							}
							
							//Action off the second screen                          
	            			CallSessionManager.getInstance().setProximityLock(getHostActivity(), true);

							break;
					case Show:
							Trace.log(this, "ProximityEventListener - ************* SHOW SCREEN");
							
							//Action on the second screen                                            	
		            		CallSessionManager.getInstance().setProximityLock(getHostActivity(), false);
	            			
	            			
							synchronized (timerHandler)
							{
								// Ticks restart at once only when the call is still connected, so
								// uncovering the screen after the call has ended does not revive
								// the timer.
								if( getApp().callEventHandler.getCallState() == CallStatus.Connected )
								{
									timerHandler.postDelayed(updateDurationTask,0);
								}
							}
						break;
					}
				}
			}
		}
			
	};
		
	/**
	 * Layout that onCreateView inflates.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_activecall;
	}

	/**
	 * Inflates the layout, restores charges and headset flags, and wires every button. It then
	 * fills in the duration, the call state, the caller labels and the Bluetooth row, and finally
	 * loads charges and the avatar under CLock. Apart from the dialer and the optional labels, the
	 * views it looks up are used without null checks.
	 */
	@Override
	public View onCreateView(	LayoutInflater inflater, 
								ViewGroup container, 
								Bundle savedInstanceState)
	{
		String setupCharge=null;
		String charge=null;
		
		Logger.info("VIEW", "Creating ActiveCall Fragment");
		
		// Load the greeting text once
		if(helloText == null)
		{
			helloText = getResources().getString(R.string.hello);
		}
		
		final View fragmentView = inflater.inflate(getLayoutIds(), container, false);
        
		// A saved bundle takes precedence over the fragment arguments, so values written by
		// onSaveInstanceState win after recreation.
		Bundle b = savedInstanceState;
		if(savedInstanceState == null)
			b = getArguments();
		if(b != null)
		{
			setupCharge = b.getString("setupcharge");
			charge = b.getString("charge");
			headsetInUse = b.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = b.getBoolean("headsetAndSpeakerInUse");
			
		}
				
        micButton = (ImageButton) fragmentView.findViewById(R.id.imagebuttonmicrophone);
        micButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImage));
        micButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				
				// When microphone gain is at zero, tapping the mic opens AboutFragment instead of
				// toggling mute.
				if ( AudioSettings.getInstance().getMicrophoneGainPercentage(true) == 0) {
					getHostActivity().replaceMainFragment(AboutFragment.class);
				} else {
				
        		// Inverse microphone mute state
        		getApp().mediaManager.toggleMute();
        		
        		// The state is read after toggling, so the analytics event and the button colours
        		// reflect the new mute value.
        		MediaEventListener.AudioState audio = getApp().mediaManager.getAudioState();
        		
        		
				if (audio.microphoneMuted) {
					analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
												getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
												1L);			
				}
				else {
					analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
												getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
												1L);			
				}
        		
        		// Update flags and colors of all buttons
        		updateAudioState(audio);
				
				}
				
			}

        });

        
      
        dialerButton = (ImageButton) fragmentView.findViewById(R.id.imagebuttondialer2);    
		if(dialerButton != null) 
		{
			dialerButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImage));
			dialerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The dialer toggle works only in portrait; a tap in any other orientation
					// does nothing.
					if (ActiveCallDetailFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

						analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
								getHostActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
								getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
								1L);
                        // Flips the button's selected state. Selected shows the DTMF pane and
                        // hides the call info; deselected does the reverse.
                        ActiveCallDetailFragment.this.setButtonSelected(dialerButton, !dialerButton.isSelected());
                        setDtmfPaneVisible(dialerButton.isSelected());
					}
				}
			});
		}

		bluetoothButton = (ImageButton) fragmentView.findViewById(R.id.imagebuttonbluetooth);
		bluetoothButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImage));
		bluetoothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
						getHostActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
						getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1L);
				// toggleBluetooth comes from BlueToothControl. updateBluetoothButton then
				// refreshes the row and all button states for the new route.
				toggleBluetooth();
				updateBluetoothButton();
			}
		});
		
		speakerButton = (ImageButton) fragmentView.findViewById(R.id.imagebuttonspeaker);
		speakerButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImage));
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{

				// When Bluetooth carries the audio, it is toggled off before the speaker is
				// toggled. updateAudioState always shows the speaker unselected while the route is
				// Active.
				if(getRouteState() == AudioRouteState.Active)
					toggleBluetooth();

				// Toggle speaker button pushed state

				getApp().mediaManager.toggleSpeaker();
				
				MediaEventListener.AudioState audio = getApp().mediaManager.getAudioState();
				if (audio.speakerOn) {
					analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
												getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
												1L);					
				}
				else {
					analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
												getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
												1L);					
				}
        		
				// Update flags and colors of all buttons

				updateAudioState(audio);

			}
		});
		
		disconnectButton = (Button) fragmentView.findViewById(R.id.imagebuttondisconnect);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Make sure not to be triggered out of timing during intercept 
				if(!callEnding)
				{			
					analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
												getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
												1L);
					endCall();
				} 
			}
		});
		
		// Reset flags
		callEnding = false;
		callControlsLocked = false;
		
		phoneNumberEdit = (EditText)fragmentView.findViewById(R.id.number);
		numberOrNameEdit = (EditText)fragmentView.findViewById(R.id.number_or_name);
		contactAvatar = (ImageView)fragmentView.findViewById(R.id.imageviewavatar);
		
		Logger.info("FRAGMENT", "["+this.getClass().getName()+"]onCreateView > textviewPhoneNumber: "+this.phoneNumberEdit);
		
		durationView = (TextView)fragmentView.findViewById(R.id.textviewduration);
		
		// Connected, Ended and Idle calls compute the label from the connected time, and
		// updateDuration shows 0:00:00 when there is none. Other states show zeros and may warn
		// about low microphone gain.
		CallStatus cstate = getApp().callEventHandler.getCallState();
		if(cstate == CallStatus.Connected || cstate == CallStatus.Ended || cstate == CallStatus.Idle)
		{
			updateDuration();
		}
		else 
		{
			durationView.setText("0:00:00");
			
			int volume=AudioSettings.getInstance().getMicrophoneGainPercentage(true);
			// The notice appears for a gain from 0 to 59 percent. For example, 45 shows it and 60
			// does not.
			if (volume>=0 && volume<60)
			{				
				ActiveCallDetailFragment.this.getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
		                    	Toast.LENGTH_SHORT,Gravity.CENTER);
			}
			
		}
		
		// Quality and charge views are optional in the layout, so each is null-checked. Quality
		// starts as the measuring text with an empty rating until the first QUALITY broadcast
		// arrives.
		qualityText = (TextView) fragmentView.findViewById(R.id.call_quality_text);
		if(qualityText != null)
		{
			qualityText.setText(getAppResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
			qualityText.setVisibility(View.VISIBLE);
		}
		qualityRating = (RatingBar)fragmentView.findViewById(R.id.call_quality_value);
		if(qualityRating != null)
		{
			qualityRating.setRating(0.0f);
		}
		connectionFeeView = (TextView)fragmentView.findViewById(R.id.textviewConnectionFee);
		if(setupCharge != null && !setupCharge.isEmpty())
		{
			if(connectionFeeView != null)
				connectionFeeView.setText(setupCharge);
		}
		callingChargeView = (TextView)fragmentView.findViewById(R.id.textviewCallingCharge);
		if(callingChargeView != null)
		{
			if(charge != null && !charge.isEmpty())
			{
				callingChargeView.setText(charge);
			}
			else callingChargeView.setVisibility(View.GONE);
		}
		
		// The call-state label is looked up by resource name, so a layout without
		// textviewCallingState yields null and the label is skipped. Otherwise it starts GONE
		// until updateCallState shows it.
		callStateView = (TextView)fragmentView.findViewById(getAppResources().getIdentifier("textviewCallingState", "id", getAppPackageName()));
		if(callStateView != null)
		{
			callStateView.setVisibility(View.GONE);
		}
		// On a new instance callState is null, so this call counts as a change. It shows the state
		// label and, if the call is connected, starts the one-second ticks.
		updateCallState(getApp().callEventHandler.getCallState());
		
		bluetoothLayout = (LinearLayout)fragmentView.findViewById(R.id.linearLayoutBluetooth);
		
		key1Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton1);
		key1Button.setSoundEffectsEnabled(false);
		key1Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("1");
				insertDigit("1");
			}
		});
		
		key2Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton2);
		key2Button.setSoundEffectsEnabled(false);
		key2Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("2");
				insertDigit("2");
			}
		});
		
		key3Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton3);
		key3Button.setSoundEffectsEnabled(false);
		key3Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("3");
				insertDigit("3");
			}
		});
		
		key4Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton4);
		key4Button.setSoundEffectsEnabled(false);
		key4Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("4");
				insertDigit("4");
			}
		});
		
		key5Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton5);
		key5Button.setSoundEffectsEnabled(false);
		key5Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("5");
				insertDigit("5");
			}
		});
		
		key6Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton6);
		key6Button.setSoundEffectsEnabled(false);
		key6Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("6");
				insertDigit("6");
			}
		});
		
		key7Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton7);
		key7Button.setSoundEffectsEnabled(false);
		key7Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("7");
				insertDigit("7");
			}
		});
		
		key8Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton8);
		key8Button.setSoundEffectsEnabled(false);
		key8Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("8");
				insertDigit("8");
			}
		});
		
		key9Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton9);
		key9Button.setSoundEffectsEnabled(false);
		key9Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("9");
				insertDigit("9");
			}
		});
		
		key0Button = (ImageButton)fragmentView.findViewById(R.id.imagebutton0);
		key0Button.setSoundEffectsEnabled(false);
		key0Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("0");
				insertDigit("0");
			}
		});
		
		keyPoundButton = (ImageButton)fragmentView.findViewById(R.id.imagebuttonpound);
		keyPoundButton.setSoundEffectsEnabled(false);
		keyPoundButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("#");
				insertDigit("#");
			}
		});
		
		keyStarButton = (ImageButton)fragmentView.findViewById(R.id.imagebuttonstar);
		keyStarButton.setSoundEffectsEnabled(false);
		keyStarButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getApp().callEventHandler.sendDtmf("*");
				insertDigit("*");
			}
		});
		
		// Name and number are compared ignoring case. A name equal to the number is treated as no
		// name.
		String sContactNumber = getApp().callEventHandler.getPhoneNumber();
		String sContactName = getApp().callEventHandler.getContactName();
		
		if((sContactName != null)&&(numberOrNameEdit!=null)&&(sContactName.compareToIgnoreCase(sContactNumber) != 0))
		{
			Logger.info("ACTIVECALL", " -----====== SET Name: " + sContactName + " AS PHONE NUMBER ======-----");
			numberOrNameEdit.setText(sContactName);
			numberOrNameEdit.setTextIsSelectable(false);
			
			phoneNumberEdit.setText(sContactNumber);
			phoneNumberEdit.setVisibility(View.VISIBLE);
		}
		else 
		{
			// Layouts without numberOrNameEdit fall back to showing the number in phoneNumberEdit.
			if (numberOrNameEdit != null)
			{							
				Logger.info("ACTIVECALL", " -----====== SET PhoneNumber: " + sContactNumber + " AS PHONE NUMBER ======-----");					
				numberOrNameEdit.setText(sContactNumber);
				numberOrNameEdit.setTextIsSelectable(true);
				
				phoneNumberEdit.setText("");	
				// INVISIBLE rather than GONE. insertDigit checks for VISIBLE, so keypad digits
				// then go into numberOrNameEdit.
				phoneNumberEdit.setVisibility(View.INVISIBLE);
			}
			else
			{
				phoneNumberEdit.setText(sContactNumber);
				phoneNumberEdit.setVisibility(View.VISIBLE);
			}
		}
		TextView callTypeText = (TextView) fragmentView.findViewById(R.id.call_type);
		if (callTypeText != null) {
			// The call-type label is hidden for the SipGo application type and left as laid out
			// for the others.
			if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
				callTypeText.setVisibility(View.GONE);
			}
		}
		
		// Sets the Bluetooth row and the button colours before the view is returned.
		updateBluetoothButton();
        
		// Created here, started in onStart and stopped in onDestroy.
		volumeWatcher = new VolumeWatcher(getContext());
        
		// Charges and avatar are read while holding CLock. The finally block releases it even if
		// loading throws.
		CLock.getInstance().myLock();
		try
		{
			// Set connection fee
			updateCharges(getApp().callEventHandler.getSetupCharge(), getApp().callEventHandler.getCharge());
	
			// Load and set contact info
			contactInfo = getApp().contactsSync.loadAvatar(getApp().callEventHandler.getPhoneNumber());
			if(contactInfo != null)
			{
				// Small contact avatar
				if(getApp().storageManager.isEnabled(SettingKey.show_SmallContactAvatars) && contactInfo.thumbnail != null)
				{
					// Applies the thumbnail only when the small-avatar setting is on and a
					// thumbnail exists.
					contactAvatar.setImageBitmap(contactInfo.thumbnail);
				}
				
				// Large contact avatar
				if(getApp().storageManager.isEnabled(SettingKey.show_LargeContactAvatars) && contactInfo.picture != null)
				{
					// Checked after the thumbnail, so when both settings are on and both images
					// exist, the large picture is the one shown.
					contactAvatar.setImageBitmap(contactInfo.picture);
				}			
				
			}
				
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return fragmentView;
	}

	/** Contact information of the other party in the active call */
	private ContactInfo contactInfo;	
	
	/**
	 * Maps the inherited route state onto the Bluetooth row. Hide removes the row, Active and
	 * Inactive show it enabled, and NotClickable shows it disabled. An Active route also switches
	 * the speaker off if it was on. The button colours are then recomputed from the current audio
	 * state.
	 */
	void updateBluetoothButton()
	{
		switch(getRouteState())
		{
		case Hide:// Hide bluetooth
			bluetoothLayout.setVisibility(View.GONE);
			break;
		case Active:
		{
			// Show bluetooth
			bluetoothLayout.setVisibility(View.VISIBLE);
			
			bluetoothButton.setEnabled(true);
			
			if(getApp().mediaManager.getAudioState().speakerOn)
				getApp().mediaManager.toggleSpeaker();
			
		}
		break;
		
		case Inactive: // Update button
		{
			// Show bluetooth
			bluetoothLayout.setVisibility(View.VISIBLE);
			
			bluetoothButton.setEnabled(true);
		}
		break;
		
		case NotClickable:
		{
			// Show bluetooth
			bluetoothLayout.setVisibility(View.VISIBLE);
			
			bluetoothButton.setEnabled(false);
		}
		break;
		}
		this.updateAudioState(this.getApp().mediaManager.getAudioState());
	}

	/**
	 * Recomputes the selection and tint of the mic, speaker and Bluetooth buttons, with the mic
	 * following microphoneMuted. An Active Bluetooth route wins. Next, a tablet without a wired
	 * headset shows the speaker selected and leaves the Bluetooth button as it is. Next, a headset
	 * in use with the speaker on sets headsetAndSpeakerInUse. Otherwise the speaker mirrors
	 * speakerOn and Bluetooth is deselected. Example: a phone with headsetInUse and speakerOn both
	 * true gets the speaker selected and the flag set.
	 */
	public void updateAudioState(MediaEventListener.AudioState audioState)
	{
		
		setButtonSelected(micButton, audioState.microphoneMuted);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		
		if(this.getRouteState() == AudioRouteState.Active)
		{
			setButtonSelected(speakerButton, false);
			setButtonSelected(bluetoothButton,true);
		}
		else
			if (isTablet && (!AudioController.getInstance().isWiredHeadsetOn()))
			{
				setButtonSelected(speakerButton, true);
			}
			else
			{
				if (headsetInUse && audioState.speakerOn)
				{
					headsetAndSpeakerInUse = true;
					
					setButtonSelected(speakerButton, true);
				}
				else
				{
					setButtonSelected(speakerButton, audioState.speakerOn);
					setButtonSelected(bluetoothButton,false);
					headsetAndSpeakerInUse = false;
				}			
			}
	}
	
	/**
	 * Swaps the call info and the DTMF pane. It changes nothing unless both views exist in the
	 * current layout, and it needs getView() to be non-null, so it can run only after
	 * onCreateView.
	 */
	private void setDtmfPaneVisible(boolean visible){
		View callInfo =  this.getView().findViewById(R.id.callinfo);
		View dtmfPane = this.getView().findViewById(R.id.dtmf_pane);
		if (visible) {
			if (callInfo != null && dtmfPane != null) {
				callInfo.setVisibility(View.GONE);
				dtmfPane.setVisibility(View.VISIBLE);
				
			}
		} else {
			if (callInfo != null && dtmfPane != null) {
				callInfo.setVisibility(View.VISIBLE);
				dtmfPane.setVisibility(View.GONE);
			}
		}
	}

	
	
	/**
	 * Handles the system headset-plug broadcast, whose state extra is 0 for unplugged and 1 for
	 * plugged. Any other value, including the -1 default for a missing extra, changes no flags but
	 * still refreshes the buttons.
	 */
	private class HeadsetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            MediaEventListener.AudioState audioState = getApp().mediaManager.getAudioState();
            
			switch (intent.getIntExtra("state",-1)){
			case 0:
				//unplugged headphone
				Logger.verbose("onreceive", "off");
				// On a tablet, unplugging turns the speaker on and leaves headsetInUse true; on a
				// phone it marks the headset as not in use. In both cases the combined
				// headset-and-speaker flag is cleared.
				if (isTablet)				
				{
					audioState.speakerOn = true;
                    getApp().mediaManager.setSpeakerEnabled(true);
					headsetInUse=true;
				}
				else
					headsetInUse=false;
				headsetAndSpeakerInUse = false;
				
				break;
			case 1:
				//Headphone inserted				
				Logger.verbose("onreceive", "on");
				// Plugging in keeps the speaker on only if it had been on together with the
				// headset before. Otherwise audio is taken off the speaker.
				if (headsetAndSpeakerInUse)
				{
                    getApp().mediaManager.setSpeakerEnabled(true);
                    audioState.speakerOn = true;		
					
				}
				else
                {
                    getApp().mediaManager.setSpeakerEnabled(false);
                    audioState.speakerOn = false;
                }
				
				headsetInUse = true;

				break;
				
			}
			updateAudioState(audioState);
		}
		
	}
	/**
	 * Called when the view is active and shown
	 */
    @Override
    public void onResume()
    {
    	super.onResume();
		// Register the receiver for plugin and unplug audio headset intent    	
    	headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
    	headsetReceiver= new HeadsetReceiver();
    	// The receiver is registered on the application context, so onPause() must unregister it on the
    	// same context, or it leaks.
    	getActivity().getApplicationContext().registerReceiver(headsetReceiver,headsetFilter);    	    	      
  
		// For Ended or Idle calls the rest of the setup is skipped. onCallEnded is posted to the
		// UI thread on the fragment found under this class name's tag, and neither keep-screen-on
		// nor the proximity listener is set. onPause still unregisters the headset receiver
		// registered above.
		CallStatus cstate = getApp().callEventHandler.getCallState();
	
		//handle check cycle
		if (cstate==CallStatus.Ended||cstate==CallStatus.Idle)
		{
		    CallActivity.instance.runOnUiThread( new Runnable() 
		    {                                            
		        @Override
		        public void run() 
		        {	            
		        	// Get current ActiveCallFragment
		        	ActiveCallDetailFragment activeCall = (ActiveCallDetailFragment)CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallDetailFragment.class.getName());
		            if(activeCall != null)
		            	activeCall.onCallEnded();
		        }
		    });
	
			return;
		}
	
    	// Headset flags are restored from the arguments here, not from the saved state, so they
    	// replace any values onCreateView restored.
    	Bundle b = getArguments();
    	
		if (b != null)
		{
			headsetInUse = b.getBoolean("headsetInUse");
    		headsetAndSpeakerInUse = b.getBoolean("headsetAndSpeakerInUse");
    		
		}
		// Refreshes button colours with the restored flags before the screen is kept on.
		updateAudioState(this.getApp().mediaManager.getAudioState());
		
		// The screen stays on only between onResume() and onPause(). onPause() clears this flag.
		getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // Register for proximity sensor
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
 		// Only the first proximity sensor in the list is registered.
 		proximitySensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
 		synchronized (proximityListener)
		{
	 		// The listener is registered only when the setting is on and a proximity sensor
	 		// exists. onPause() checks the same condition, so changing the setting in between can leave
	 		// the listener registered.
	 		if( AudioSettings.getInstance().isProximitySensorEnabled() && proximitySensors != null && proximitySensors.size() > 0 )
			{
	 			Trace.log(this, "onResume - REGISTER PROXIMITY LISTENER **************");
	 			sensorManager.registerListener(proximityListener, proximitySensors.get(0),SensorManager.SENSOR_DELAY_NORMAL);
	 			proximityEnabled = true;
			}
 		}
    }
    	
    @Override
    public void onPause()
    {
    	super.onPause();

		// Undoes onResume in turn: the keep-screen-on flag, the headset receiver, the duration
		// ticks and the proximity listener.
		getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        //Unregister headset receiver
    	getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);    	
    	// Remove timer
		synchronized (timerHandler) {
			timerHandler.removeCallbacks(updateDurationTask);
		}
		// Unregisters under the same lock the listener uses and clears proximityEnabled, so an
		// event already being delivered is ignored.
		synchronized (proximityListener)
		{
			// Un-register proximity sensor
	 		if( AudioSettings.getInstance().isProximitySensorEnabled() && proximitySensors != null && proximitySensors.size() > 0 )
			{
	 			Trace.log(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
				sensorManager.unregisterListener(proximityListener);
				proximityEnabled = false;
			}
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	// Charge texts and headset flags are stored under the keys that onCreateView reads back.
    	outState.putString("setupcharge", connectionFeeView.getText().toString());
    	outState.putString("charge", callingChargeView.getText().toString());  
    	outState.putBoolean("headsetInUse", headsetInUse);
    	outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
    }
    /**
     * Starts watching volume changes of the current audio stream
     */
    @Override
    public void onStart() 
    {
        super.onStart();
        // volumeWatcher is null only if onCreateView has not run yet.
        if(this.volumeWatcher != null)
        {
        	volumeWatcher.watchVolume(AudioController.getInstance().getAudioStreamType(),this);		
        }
    }

    /**
     * Restores the default volume control stream
     */
    @Override
    public void onStop() 
    {
        super.onStop();
        Logger.info("CALL", "onStop() > setVolumeControlStream -> audioStreamType: AudioManager.USE_DEFAULT_STREAM_TYPE");
        // Hands the activity's volume keys back to the default stream when the fragment stops.
        getHostActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
		// Ensure screen is waked up    	
    	CallSessionManager.getInstance().setProximityLock(getHostActivity(), false);
    	
    	// Stops the watcher started in onStart.
    	if(this.volumeWatcher != null)
    	{
    		this.volumeWatcher.stopWatching();
    	}
    }
    
	/**
	 * Records a new call state and drives the duration timer. On a change it shows the state
	 * label, whose text comes from callEventHandler's current state rather than the argument, and
	 * a change to Connected restarts the ticks after one second. An unchanged Connected state also
	 * reschedules them, which pushes the next tick back by a second. It returns true only when the
	 * state changed to something other than Connected, and it does not stop the timer itself.
	 */
	public boolean updateCallState(CallStatus state)
	{	
		boolean stopTimer = false;
		if(this.callState != state)
		{
			if(callStateView != null) {
				callStateView.setText(getApp().callEventHandler.getCallState().toString());				
				if (!callStateView.isShown()) {
					callStateView.setVisibility(View.VISIBLE);					
				}				
			}
			this.callState = state;
			switch(this.callState)
			{
			case Connected:
			{
				synchronized (timerHandler) {
					timerHandler.removeCallbacks(updateDurationTask);
					// Reschedule running the task again
					timerHandler.postDelayed(updateDurationTask,1000);			
				}
				
			break;
			}
			default:
			{
				// Call is no longer connected
				stopTimer = true;
			}
			}
		}
		else 
		{
			if(state == CallStatus.Connected)
			{
				synchronized (timerHandler)
				{
					timerHandler.removeCallbacks(updateDurationTask);
					// Reschedule running the task again
					timerHandler.postDelayed(updateDurationTask, 1000);			
				}
			}
		}
		return stopTimer;
	}
	
	/**
	 * Stops the ticks and runs resetCallTask on delayHandler 1.5 seconds later. The call-ended
	 * broadcast and onResume, when the call has already ended, both call it.
	 */
	public void onCallEnded()
	{
		timerHandler.removeCallbacks(updateDurationTask);
		delayHandler.postDelayed(resetCallTask, 1500);
	}
	
    @Override
	public void onDestroyView()
	{
		// Tells the host activity that no call is shown before the view hierarchy is torn down.
		getHostActivity().setCallInProgress(false);
		
		super.onDestroyView();
	}
	
	private void endCall()
	{
		// Set first, so the disconnect button ignores further taps while the call is ending.
		callEnding = true;
		getApp().mediaManager.getAudioState().speakerOn = false;
		getApp().mediaManager.getAudioState().microphoneMuted = false;
		CallNotifications.getInstance().cancel();
		getApp().callEventHandler.endCall();
	}
	
	/**
	 * Shows the time elapsed since the call started as h:mm:ss
	 */
	private void updateDuration()
	{
		// Formats the time since callEventHandler's connected date as h:mm:ss. A missing
		// application, handler or date falls back to 0:00:00.
		MobileVoipApplication application = getApp();
		long startTime = 0L;
		boolean hasStartTime;
		if(application != null)
		{
			CallController communicationControl = getApp().callEventHandler;
			if(communicationControl != null)
			{
				if(communicationControl.getCallConnectedDate() != null)
				{
					startTime = communicationControl.getCallConnectedDate().getTime();
					hasStartTime = true;
				}
				else
				{
					hasStartTime = false;
				}
			}
			else
			{
				Logger.debug("FRAGMENT", "Unable to get AppCommunicationControl");
				hasStartTime = false;
			}
		}
		else
		{
			Logger.debug("FRAGMENT", "Unable to get MobileVoipApplication");
			hasStartTime = false;
		}
		
		if(hasStartTime)
		{
			// Example: 3,725,000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 -
			// 120 = 5, so the label reads 1:02:05.
			long elapsed = System.currentTimeMillis() - startTime;
			int hours = (int) elapsed / 3600000;
			int minutes = (int) elapsed / 60000 - hours * 60;
			int seconds = (int) elapsed / 1000 - hours * 3600 - minutes * 60;
			durationBuilder.setLength(0);
			durationBuilder.append(hours);
			durationBuilder.append(':');
			// Minutes and seconds are zero-padded to two digits; hours are neither padded nor
			// capped.
			if(minutes < 10)
			{
				durationBuilder.append('0');
			}
			durationBuilder.append(minutes);
			durationBuilder.append(':');
			if(seconds < 10)
			{
				durationBuilder.append('0');
			}
			durationBuilder.append(seconds);
			if(durationView != null)
			{
				durationView.setText(durationBuilder.toString());
			}
		}
		else
		{
			durationView.setText("0:00:00");
		}
	}
	
	
	/**
	 * Register special listeners for this fragment
	 * */	
	@Override
	protected void registerBroadcastReceivers( EnrichmentCallback registry )
	{		
		// Listen for bluetooth audio route requests
		registry.register("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST",  new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				// The route request is honoured only when isVisible() is true and Bluetooth power is on.
				if(ActiveCallDetailFragment.this.isVisible() && getPowerState() == BluetoothPowerState.BluetoothOn)
					requestBluetoothRoute();
			}
		});
		
		// The call state arrives as an int and goes through updateCallState, which also starts the
		// duration ticks when the call connects.
		registry.register("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE",  new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				
				// -1 marks a missing extra. Any other code is passed to CallStatus.fromCode.
				int val = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				if(val != -1)
					ActiveCallDetailFragment.this.updateCallState(CallStatus.fromValue(val));
					
			}
		});
		
		// Listen for charge information
		registry.register("finerae.MobileVoip.BroadcastId.CHARGE",  new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				// A null or empty charge hides its label in updateCharges.
				updateCharges(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"), intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
			}
		});
		
		// Listen for quality information
		registry.register("finerae.MobileVoip.BroadcastId.QUALITY",  new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				// A missing quality int defaults to 0, which updateQuality shows as one star.
				updateQuality(	intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"), 
								intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"), 
								intent.getIntExtra	 ("solredor.MobileVoip.Value.QUALITY_INT", 0));
			}
		});		
		
		// Listen for the end of the call
		registry.register("MobibleVoipApplication_Broadcast_Call_Ended", new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				// Logs the fragment name, then runs onCallEnded for the delayed reset.
				Logger.info("FRAGMENT", String.format("receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentName()));
				ActiveCallDetailFragment.this.onCallEnded();
			}			
		});
		
		// A Bluetooth button state change refreshes the row and all audio button colours.
		registry.register("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {		
				updateBluetoothButton();				
			}
			
		});
		
		// common items
		super.registerBroadcastReceivers(registry);
	}				
	
	/**
	 * Update connection fee and calling charge labels
	 */
	void updateCharges(String setupCharge, String charge)
	{
    	// A non-empty value is shown and made visible; null or empty hides its label. The two
    	// charges are handled independently.
    	if(setupCharge != null && setupCharge.compareTo("") != 0)
    	{
    		this.connectionFeeView.setText(setupCharge);
    		connectionFeeView.setVisibility(View.VISIBLE);
    	} 
    	else
			connectionFeeView.setVisibility(View.GONE);

    	if(charge != null && charge.compareTo("") != 0)
    	{
    		this.callingChargeView.setText(charge);
    		callingChargeView.setVisibility(View.VISIBLE);
    	}
    	else 
    	{
    		callingChargeView.setVisibility(View.GONE);    		
    	}
 	
	}
	
	/**
	 * Network quality and then call quality are written into the same label. A non-empty call
	 * quality replaces the network text, and an empty one hides the label whatever the network
	 * value was.
	 */
	void updateQuality(String networkQuality, String callQuality, int quality)
	{		
		if(this.qualityText != null)
		{
			// Set network quality			
	    	if(networkQuality != null && networkQuality.compareTo("") != 0)
	    	{
	    		this.qualityText.setText(networkQuality);
	    		qualityText.setVisibility(View.VISIBLE);
	    	} 
	    	else
	    		qualityText.setVisibility(View.GONE);
			
			// Set call quality			
	    	if(callQuality != null && callQuality.compareTo("") != 0)
	    	{
	    		this.qualityText.setText(callQuality);
	    		qualityText.setVisibility(View.VISIBLE);
	    	} 
	    	else
	    		qualityText.setVisibility(View.GONE);
		}
    	
    	// Set quality bar
    	if(qualityRating != null)
    	{
    		// Maps quality to stars: 0 to 1 gives one, 2 to 4 two, 5 to 6 three, 7 to 9 four and
    		// 10 five. Any other value leaves the rating unchanged. Example: quality 6 gives 3.0.
    		switch (quality) 
    		{
				case 0:
				case 1:
					{
						qualityRating.setRating(1.0f);
					}
					break;
				case 2:
				case 3:
				case 4:
					{
						qualityRating.setRating(2.0f);
					}
					break;
				case 5:
				case 6:
					{
						qualityRating.setRating(3.0f);
					}
					break;
				case 7:
				case 8:
				case 9:
					{
						qualityRating.setRating(4.0f);
					}
					break;
				case 10:
					{
						qualityRating.setRating(5.0f);
					}
					break;
			}
    	}
	}

/**
 * Types a keypad character into the visible caller field. A bare cursor inserts the digit, and a
 * selection is replaced by it. The cursor ends just after the digit, and contactsSync receives the
 * new text as its filter.
 */
private void insertDigit(String digit)
{	
	// phoneNumberEdit is used when VISIBLE and numberOrNameEdit otherwise, matching how
	// onCreateView laid out the caller labels.
	EditText EditBox=(this.phoneNumberEdit.getVisibility() == View.VISIBLE) ? this.phoneNumberEdit : numberOrNameEdit; 


	if( digit==null || digit.isEmpty()) return;
	// Without focus, the cursor is moved to the end, so the digit is appended.
	if (!EditBox.hasFocus()) EditBox.setSelection(EditBox.length());
	int position_start = EditBox.getSelectionStart();
	int position_end = EditBox.getSelectionEnd();
	if(position_start == position_end)
	{
		StringBuilder sb = new StringBuilder(EditBox.getText().toString());	
		// Example: text 12 with the cursor at 2 becomes 123 with the cursor at 3.
		sb.insert(position_start, digit);
		EditBox.setText(sb);
		EditBox.setSelection(++position_start);	
		
		// update ContactsSynch
		getApp().contactsSync.setFilter(EditBox.getText().toString());
	}
	else
	{
		if(position_start >= 0 && position_end >= 0 )
		{
			StringBuilder sb = new StringBuilder(EditBox.getText().toString());
			if(sb.length() > 0 && position_start < sb.length() && position_end <= sb.length()) {
				// Example: 12 with selection 0 to 2 and digit 5 becomes 5 with the cursor at 1.
				// Selections outside the text bounds are left untouched.
				sb.replace(position_start, position_end, digit);
				EditBox.setText(sb);
				EditBox.setSelection(++position_start);
				
				// update ContactsSynch
				getApp().contactsSync.setFilter(EditBox.getText().toString());
			}
		}			
	}		
	
}
		
	/**
	 * Forwards each volume change from VolumeWatcher to AudioController; the stream type is only
	 * logged.
	 */
	@Override
	public void onVolumeChanged(int audioStreamType, int volume) 
	{            
		Logger.info("CALL", "audioStreamType: "+audioStreamType+", volume: "+volume);
		AudioController.getInstance().onVolumeChanged(volume);
	} 

	/**
	 * Keeps the selected state and the tint in step: selected buttons get ActiveCallImageSelected
	 * and the others ActiveCallImage.
	 */
	private void setButtonSelected(ImageButton theButton, Boolean selected){
		theButton.setSelected(selected);
		if (selected){
			theButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImageSelected));
		} else {
			theButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ActiveCallImage));
		}
	}

}
