/*
 * Runs a device diagnose test, shows its progress and outcome as text, and lets the user mail a
 * report built from user, client, phone, display, permission and event-log sections. On M and
 * later, onActivityCreated first checks RECORD_AUDIO. The test is started through the app's
 * testManager only when that permission is granted or the system is older, and only if no restored
 * Finished flag says the test is done. Progress arrives as TEST_CHANGED broadcasts, whose handler
 * updates testInfo, finished, the text view and which buttons are visible. onResume shows a
 * progress dialog while the test runs, or the final result otherwise. testInfo and finished
 * survive pauses in the arguments bundle and in the saved instance state, and the handler,
 * onResume, onPause and sendReport do their main work between CLock myLock and myUnlock calls.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.SessionSteps;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.ReceiverRegistry;

public class DiagnoseFragment extends TabBaseFragment {

	/**
	 * Starts with an empty arguments bundle so that onPause and the non-running branch of onResume
	 * always find one to write TestInfo and Finished into and read them back.
	 */
	public DiagnoseFragment() {
		setArguments(new Bundle());
	}
	
	private TextView diagnoseText;
	private Button okButton;
	private Button okSendAnywayButton;
	private Button sendReportButton;
	private ProgressDialog loadingDialog;
	/**
	 * Latest test output shown after the permission section. It stays null until an inStep or
	 * finished_failed broadcast arrives or the value is restored from the arguments.
	 */
	private String testInfo;
	/**
	 * Becomes true after any TEST_CHANGED broadcast except one carrying inStep. It decides whether
	 * onActivityCreated starts the test again and whether button clicks release the tablet
	 * orientation lock.
	 */
	private boolean finished = false;

	/**
	 * Static accessor for the layout that onCreateView inflates.
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_diagnose;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutIds(), container, false);

		diagnoseText = (TextView) rootView.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
		// Lets the long diagnose text scroll inside the TextView itself.
		diagnoseText.setMovementMethod(new ScrollingMovementMethod());
		sendReportButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
		okButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOk);
		okSendAnywayButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

		sendReportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// With finished true a tablet may rotate freely again; with false it is re-pinned
				// to its current orientation.
				setOrientationUnlocked(finished);
				sendReport(false);
            }
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setOrientationUnlocked(finished);
				getHostActivity().popToFragment(new String[]{getFragmentName()});
			}
		});

		okSendAnywayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setOrientationUnlocked(finished);
				// Passing true makes the report start with "Diagnose OK".
				sendReport(true);
			}
		});

		// All three buttons start hidden. They appear only when onResume finds no test running or
		// a finished broadcast arrives.
		sendReportButton.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		okSendAnywayButton.setVisibility(View.GONE);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// The permission section shows at once, before any test output. Below API 23 it is an
		// empty string.
		diagnoseText.setText(buildPermissionInfo());
		super.onViewCreated(v, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseActivity activity = getHostActivity();

		// Stays false only on M and later with a host activity and RECORD_AUDIO denied. The test
		// then waits until the dialog path has been handled.
		boolean runStartTest = false;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activity != null)) {
			// request permission
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				Log.e("PERMISSION", "[" + getClass().getName() + "] onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
				// displays the permission explanation dialog
				getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Permission_Title),
						getAppResources().getString(R.string.Permission_Explanation_RecordAudio),
						new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Looks the host up again at click time instead of reusing the
								// variable captured when the dialog was built.
								BaseActivity activity = getHostActivity();
								// The permission is requested on the first ask, and again only when
								// the system would still show a rationale. Otherwise the request would
								// be denied silently, so the app settings page is opened instead.
								if ((activity != null) && (activity.isFirstPermissionRequest(Manifest.permission.RECORD_AUDIO)
										|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {
									// Records this fragment on the activity, then asks for
									// RECORD_AUDIO with request code 6.
									activity.pendingPermissionFragment = DiagnoseFragment.this;
									ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
								} else {
									// no rationale to show: open the app settings instead
									try
									{
										Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// The package: URI selects this app's own details page in
										// the system settings.
										details.setData((Uri.parse("package:" + getAppPackageName())));
										startActivity(details);}
									catch (ActivityNotFoundException e)
									{
										// Falls back to the general application list when no
										// activity handles the details page.
										Intent list = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
										startActivity(list);
									}
								}
							}
						}),
						new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));

			} else {
				runStartTest = true;
			}
		} else {
			runStartTest = true;
		}

		if (runStartTest) {
			// start test
			setOrientationUnlocked(false);
			if (savedInstanceState != null) {
				// A missing key reads as true, so a restored state without Finished does not
				// restart the test.
				finished = savedInstanceState.getBoolean("Finished", true);
			}
			// Example: on first creation there is no saved state and finished is false, so the
			// test starts. After a rotation that saved Finished as true, it is not started again.
			if (!finished) {
				startTest();
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reads the default display metrics of the host window. Only sendReport uses this section.
	 */
	private String buildDisplayInfo() {
		StringBuilder info = new StringBuilder();
		info.append("\n" + "DISPLAY INFORMATION:" + "\n\n");

		DisplayMetrics metrics = new DisplayMetrics();
		getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		info.append(getAppResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels) + "\n");

		String density = "";
		// Buckets by upper bound. A density of 2.625 is above 2.0 and at most 3.0, so XXHDPI;
		// anything above 4.0 is UNKNOWN.
		if(metrics.density <= 0.75)
			density = "LDPI";
		else if(metrics.density <= 1.0)
			density = "MDPI";
		else if(metrics.density <= 1.5)
			density = "HDPI";
		else if(metrics.density <= 2.0)
			density = "XHDPI";
		else if(metrics.density <= 3.0)
			density = "XXHDPI";
		else if(metrics.density <= 4.0)
			density = "XXXHDPI";
		else if(metrics.density > 4.0)
			density = "UNKNOWN";

		info.append(getAppResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + density + ")\n");
		info.append(getAppResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n");

		return info.toString();
	}

	/**
	 * Reports each of four permissions as GRANTED or DENIED. Below API 23 it returns an empty
	 * string, so callers can concatenate it without checking the version.
	 */
	private String buildPermissionInfo() {
		StringBuilder info = new StringBuilder();
		if (Build.VERSION.SDK_INT >= 23) {

            info.append("\n" + "PERMISSION INFORMATION:" + "\n\n");

            if (ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED)
                info.append("Permission: READ_CONTACTS - GRANTED" + "\n");
            else
                info.append("Permission: READ_CONTACTS - DENIED" + "\n");

            if (ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED)
                info.append("Permission: RECORD_AUDIO - GRANTED" + "\n");
            else
                info.append("Permission: RECORD_AUDIO - DENIED" + "\n");

            if (ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED)
                info.append("Permission: READ_CALL_LOG - GRANTED" + "\n");
            else
                info.append("Permission: READ_CALL_LOG - DENIED" + "\n");

            if (ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECEIVE_SMS)
                    == PackageManager.PERMISSION_GRANTED)
                info.append("Permission: RECEIVE_SMS - GRANTED" + "\n");
            else
                info.append("Permission: RECEIVE_SMS - DENIED" + "\n");
        }
		return info.toString();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Taken after super.onResume and released in the finally block even if a lookup throws.
		CLock.getInstance().myLock();
		Trace.enter();
		try {

			if (getApp().testManager.isTestRunning()) {
				// diagnose test is running
				
				if (loadingDialog == null) {
					// Shows an indeterminate, cancelable dialog. Cancelling clears loadingDialog
					// so that a later onResume can show a new one.
					loadingDialog = ProgressDialog.show(
							getActivity(), 
							getAppResources().getString(R.string.DiagnoseActivity_LoadingTitle), 
							getAppResources().getString(R.string.Global_DialogTextPleaseWait), true, true, 
							new DialogInterface.OnCancelListener() {
					
								@Override
								public void onCancel(DialogInterface dialog) {
									// The cancel callback takes the same lock before it clears the
									// shared field.
									CLock.getInstance().myLock();
									Trace.enter();
									try {
										loadingDialog = null;
									} finally {
										Trace.exit();
										CLock.getInstance().myUnlock();
									}
								}
							});
				}
			} else {
				// diagnose test has previously finished
	
				
				Bundle b = getArguments();
				if (b != null) {
					// Reads the value onPause stored. It may be null, and a null is shown as an
					// empty string below.
					testInfo = b.getString("TestInfo");
				}

				// Without the RECORD_AUDIO permission the test explanation replaces the test info.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getHostActivity() != null)) {
					if (ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
						testInfo = getAppResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
					}
				}
				// Rebuilds the text from scratch, so the permission section reflects any grant
				// made while the fragment was away.
				diagnoseText.setText(buildPermissionInfo() + ((testInfo != null) ? testInfo : ""));
				sendReportButton.setVisibility(View.GONE);
				// Same button layout as the finished_success broadcast: Ok and send-anyway shown,
				// send report hidden.
				okButton.setVisibility(View.VISIBLE);
				okSendAnywayButton.setVisibility(View.VISIBLE);
		
				if (loadingDialog != null) {
					// Closes a dialog left over from a test that has since stopped running.
					loadingDialog.cancel();
					loadingDialog = null;
				}
			}
		} finally {
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The state is also stored in the arguments bundle, not only in outState. The non-running
		// branch of onResume() reads TestInfo from there when the fragment comes back.
		Bundle args = getArguments();
		if (args != null) {
			// Stored before the lock is taken and before the test is cancelled, so the last known
			// output is kept for the next onResume.
			args.putString("TestInfo", testInfo);
			args.putBoolean("Finished", finished);
		}
		
		CLock.getInstance().myLock();
		Trace.enter();
		try {
			// Called on every pause, whether or not a test is running.
			getApp().testManager.cancelTest();
			
			if (loadingDialog != null) {
				loadingDialog.cancel();
				loadingDialog = null;
			}
		} finally {
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onDestroy() {
		// Leaving the fragment always lets a tablet rotate freely again.
		setOrientationUnlocked(true);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same two keys that onActivityCreated reads back.
		outState.putString("TestInfo", testInfo);
		outState.putBoolean("Finished", finished);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void registerBroadcastReceivers(EnrichmentCallback registry){
		super.registerBroadcastReceivers(registry);
		
		// Handle new Test states
		registry.register("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new ReceiverRegistry.IntentHandler() {
			@Override
			public void onIntent(Intent intent) {
				CLock.getInstance().myLock();
				Trace.enter();
				try {
					// Set first, so every outcome except inStep leaves it true, including an
					// absent state extra or a status the switch does not list.
					finished = true;
					
					// -1 is the default for an absent extra. In that case the switch is skipped
					// and only finished changes.
					int ordinalValue = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
					if (ordinalValue != -1) {
						SessionSteps.StepStatus state = SessionSteps.StepStatus.fromCode(ordinalValue);
						switch (state) {
						case inStep	:
							{
								// Each step refreshes the output from testManager and clears
								// finished. The buttons and the dialog are left as they are.
								testInfo = getApp().testManager.getOutput();
								diagnoseText.setText(buildPermissionInfo() + testInfo);
								finished = false;
							}
							break;
						case finished_failed :
							{
								// Example: output "X" becomes "X", a blank line, then the result
								// text.
								testInfo = getApp().testManager.getOutput() + "\n\n" + getAppResources().getString(R.string.DiagnoseActivity_ResultText);
								// From API 23 the permission section and an extra newline come
								// first. Below that, only testInfo is shown.
								if (Build.VERSION.SDK_INT >= 23) {
									diagnoseText.setText(buildPermissionInfo() + "\n" + testInfo);
								} else {
                                    diagnoseText.setText(testInfo);
								}
								// After a failure only the send report button is offered.
								sendReportButton.setVisibility(View.VISIBLE);
								okButton.setVisibility(View.GONE);
								okSendAnywayButton.setVisibility(View.GONE);
								if (loadingDialog != null) {
									loadingDialog.cancel();
									loadingDialog = null;
								}
							}
							break;
						// The success branch reuses testInfo as last stored by an inStep broadcast
						// or restored state; it is not re-read from testManager here.
						case finished_success	:
							diagnoseText.setText(buildPermissionInfo() + testInfo);
							sendReportButton.setVisibility(View.GONE);
							okButton.setVisibility(View.VISIBLE);
							okSendAnywayButton.setVisibility(View.VISIBLE);
			
							if (loadingDialog != null) {
								loadingDialog.cancel();
								loadingDialog = null;
							}
							break;
						default:
							break;
						}
					}
				} catch (Throwable t) {
					// Any throwable in the handler is only logged. The finally block still
					// releases the lock.
					Log.e("DIAGNOSE", "[" + getClass().getName() + "] receive() -> error: " + t);
				} finally {
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
	}
	
	/**
	 * Lists every phone-settings entry as "  - key : value" in the map's iteration order, leaving
	 * out the five keys tested below.
	 */
	private String buildClientSettingsInfo() {
		Map<String, ?> prefs = getApp().configurationStore.getPhoneSettingsMap();
		String clientSettingsInfo = "\n" + "CLIENT SERVER SETTINGS" + "\n\n";
		for (Entry<String, ?> entry : prefs.entrySet()) {
			String key = entry.getKey();
			Object obj = entry.getValue();
			
			// domain fronting and fingerprinting settings are left out
			if ((key.compareTo("AllowDomainFronting") != 0) && (key.compareTo("DomainFrontingLogging") != 0) && (key.compareTo("NumberOfFingerprints") != 0) && (key.compareTo("ContactsPerFingerprint") != 0) && (key.compareTo("AllowOverlapWithOtherFingerprints") != 0))
				clientSettingsInfo += "  - " + key + " : " + obj.toString() + "\n";
		}
		return clientSettingsInfo;
	}

	private String buildPhoneSettingsInfo() {
		// Needed only for the InvertProximitySensorValues default further down.
		String proximityName = getApp().configurationStore.IConfigurationStorageGetDeviceInfoProximitySensorName();
		
		String phoneInfo = "\n" + "PHONE DEFAULT SETTINGS" + "\n\n";
		// Boolean checks are written as 1 or 0. Other values go in through string concatenation.
		phoneInfo = phoneInfo + "  - UseSpecialSamsungAudioMangerFix : " + (solredor.MobileVoip.audio.DeviceInfo.isSamsungSpecialDevice()?"1":"0") + "\n";
		phoneInfo = phoneInfo + "  - OverruleVolumeControl : " + (solredor.MobileVoip.audio.DeviceInfo.getInstance().canUseLegacyAudio()?"1":"0") + "\n";
		phoneInfo = phoneInfo + "  - BoostSpeakerVolume : " + (solredor.MobileVoip.audio.DeviceInfo.getInstance().isSpecialManufacturer()?"1":"0") + "\n";
		phoneInfo = phoneInfo + "  - BoostMicrophoneVolume : " + (solredor.MobileVoip.audio.DeviceInfo.getInstance().isBoostSupported()?"1":"0") + "\n";
		phoneInfo = phoneInfo + "  - AudioManagerForRinging : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().getRingingAudioMode() + "\n";
		phoneInfo = phoneInfo + "  - 16kHzMicrophone : " + (solredor.MobileVoip.audio.DeviceInfo.getInstance().supportsVoipApi()?"1":"0")  + "\n";
		phoneInfo = phoneInfo + "  - MicrophoneGainPercentage : " + solredor.MobileVoip.audio.AudioSettings.getInstance().getMicrophoneGainPercentage(true)  + "\n";
		phoneInfo = phoneInfo + "  - PreferredAudioMethod : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().getPreferredAudioMethod()  + "\n";
		phoneInfo = phoneInfo + "  - InvertProximitySensorValues : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().getProximityInversionDefault(proximityName)  + "\n";
		phoneInfo = phoneInfo + "  - AudioManagerForSpeakerPhone : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().getSpeakerPhoneAudioMode(true)  + "\n";
		// This entry prints true or false, unlike the 1 or 0 entries above.
		phoneInfo = phoneInfo + "  - RequestAudioFocus : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().isSdkAboveEight()  + "\n";
		phoneInfo = phoneInfo + "  - AudioManagerModeForCall : " + solredor.MobileVoip.audio.DeviceInfo.getInstance().getCallAudioMode()  + "\n";
		return phoneInfo;
	}

	private String buildUserSettingsInfo() {
		// The map is typed with wildcards, so each entry is cast below on the assumption that its
		// keys are Strings.
		Map<?,?> prefs = getApp().configurationStore.getUserOverrideMap();
		String userSettingsInfo = "\n" + "USER SETTINGS" + "\n\n";
		for (Object obj : prefs.entrySet()) {
			@SuppressWarnings("unchecked")
			Entry<String, ?> entry = (Entry<String, ?>) obj;
			String key = entry.getKey();
			userSettingsInfo = userSettingsInfo  + "  - " + key + " : " + entry.getValue().toString()  + "\n";
		}
		return userSettingsInfo;
	}

	private String buildEventLogInfo() {
		// The same resource count both limits the fetch and appears in the header.
		int eventCount = getResources().getInteger(R.integer.eventsLimit);
		ArrayList<EventLog2.Event> eventLog = EventLog2.INSTANCE.getRecentEvents(eventCount);
		StringBuilder logInfo = new StringBuilder();
		logInfo.append("\n" + "LAST " + eventCount + " EVENTS:" + "\n\n");
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
		// A null list yields the header alone.
		if (eventLog != null) {
			for (EventLog2.Event event : eventLog)
				logInfo.append(dateFormat.format(event.time) + " " + event.info + "\n");
		}

		return logInfo.toString();
	}
	
	public void startTest() {
		// Starts only when no call is active and no test is running. Otherwise it does nothing and
		// shows no message.
		if ((solredor.MobileVoip.sms.CallSessionManager.getInstance().getActiveCallCount() == 0) &&
			!getApp().testManager.isTestRunning()) {
			
			// The host's proximity sensor description is passed to testManager as the test's
			// input.
			String proximityResult = getHostActivity().describeProximitySensor();
			getApp().testManager.startTest(proximityResult);
		}
	}
	
	@SuppressWarnings("deprecation")
	
	public void sendReport(boolean testSucceeded) {
		CLock.getInstance().myLock();
		Trace.enter();
		try {
			// May be null. Then a generic subject and a fixed address are used instead of the step
			// details.
			SessionSteps.StepDetails stepDetails = getApp().testManager.getResult();

			StringBuilder sb = new StringBuilder();
			if (testSucceeded) {
				sb.append("Diagnose OK");
			}
			// When step details exist, their report body leads the report, and their address and
			// subject are used for the mail.
			if (stepDetails != null) {
				// Converts "\n" to the system line separator. Each section below does the same
				// except the permission section.
				sb.append(stepDetails.reportBody.replace("\n",System.getProperty("line.separator")));
			}
			sb.append(buildUserSettingsInfo().replace("\n",System.getProperty("line.separator")));
			sb.append(buildClientSettingsInfo().replace("\n",System.getProperty("line.separator")));
			sb.append(buildPhoneSettingsInfo().replace("\n",System.getProperty("line.separator")));
			sb.append(buildDisplayInfo().replace("\n",System.getProperty("line.separator")));
			sb.append(buildPermissionInfo());
			sb.append(buildEventLogInfo().replace("\n",System.getProperty("line.separator")));

			Intent mailIntent = null;
			
			if (stepDetails != null) {
				mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("plain/text");
				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{stepDetails.emailAddress});
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, stepDetails.reportSubject);
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
			} else {
				// Example: model "ABC" on release "9" gives "TestReport: Android [ABC 9]".
				String subject = "TestReport: Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "]";
				
				mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("plain/text");
				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"testreport@mail.example"});
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

			}
			
			// The fragment is popped before the chooser starts, so the diagnose screen is left
			// whether or not a mail client is found.
			getHostActivity().popToFragment(new String[]{getFragmentName()});
			
			// When no activity can handle the send intent, the no-mail-client message is shown
			// instead.
			if ((mailIntent != null) && BaseActivity.canResolveIntent(getHostActivity(), mailIntent)) {
				try {
					// One analytics event is counted per send attempt whose intent resolves,
					// before the chooser opens.
					analyticsService.sendEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose),
							getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
							getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							(long)1);
					getHostActivity().startActivity(Intent.createChooser(mailIntent, getAppResources().getString(R.string.DiagnoseActivity_TextSendMail)));
				} catch (ActivityNotFoundException e) {

					// The same message is used whether resolving fails or starting the chooser
					// fails.
					getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
				}
			} else {
				getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
			}
		} finally {
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * On tablets only, this sets the requested orientation; phones are left untouched. Once the
	 * diagnose has finished the screen follows the sensor; until then it is pinned to the
	 * orientation currently in effect.
	 */
	private void setOrientationUnlocked(boolean finished) {
		if (getResources().getBoolean(R.bool.isTablet)) {
			if (finished) {
				getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// Only portrait and landscape are handled. Any other configuration value leaves
				// the requested orientation unchanged.
				int orientation = getResources().getConfiguration().orientation;
				switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					// Landscape is pinned with the sensor variant, so either landscape direction
					// is allowed, while portrait is pinned to plain portrait.
					getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				}
			}
		}
	}
}
