/*
 * Builds a developer screen that shows display metrics and lets the user change audio, codec,
 * tracing, test-connection, UDP disruption and timer settings of the VoIP engine. onCreateView
 * inflates the layout and runs one init method per section. Each section wires its widgets
 * directly to a store: AudioSettings, the app's configurationStore together with Tracer,
 * Connections, CallControl or the app's call event handler. Trace, audio and record settings are
 * written as soon as a control changes. The test-connection fields and the enforced codec are read
 * into the widgets by loadSettings in onResume and written back by saveSettings in onPause. Most
 * engine and store accesses are wrapped in CLock's myLock and myUnlock, with the unlock in a
 * finally block so a thrown exception still releases the lock.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;
import GarleLin.Media.Media.TCodec;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.logging.Tracer;
import solredor.MobileVoip.sms.CallControlUi.UdpDisruptionSettings;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.types.TraceType;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment.NavigationListener;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class DebugSettingsFragment extends DetailFragment
{
	/**
	 * Sixteen uppercase hexadecimal digit characters, where index n holds the digit for the value
	 * n, from 0 to 15.
	 */
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Echo canceller selectors; the checked button mirrors the AudioSettings mode, where -1 is
	 * off, 0 is VCCB and 1 is native.
	 */
	private RadioGroup echoCancellerGroup;
	private RadioButton ecOffRadio, ecVccbRadio, ecNativeRadio;

	/**
	 * Audio method selectors mapped to the AudioSettings values -1 (unknown), 1 (SLES) and 0
	 * (Java).
	 */
	private RadioButton unknownAudioRadio, slesAudioRadio, javaAudioRadio;
	private RadioGroup audioMethodGroup;

	private Spinner codecSpinner;
	private CheckBox codecCheckBox;
	/**
	 * Supported codecs read from Media each time the view is created. The spinner adapter and
	 * loadSettings both index into this list by position, so its order defines the spinner
	 * positions.
	 */
	private ArrayList codecs;
	
	private TextView resolutionView;
	private TextView scaleFactorView;
	private TextView dpiView;

	private CheckBox vtpCheckBox, sslCheckBox;
	/**
	 * Each override checkbox enables its matching edit field, or the SSL and VTP pair. All of them
	 * are usable only while customSettingsCheckBox is checked.
	 */
	private CheckBox sslVtpOverrideCheckBox, vtpProxyOverrideCheckBox, gatewayOverrideCheckBox, sipAddressOverrideCheckBox, addressOverrideCheckBox, portOverrideCheckBox, customSettingsCheckBox;
	/**
	 * Free-text fields for the test connection overrides, plus the UDP disruption delay and
	 * duration passed to setUdpMonitor.
	 */
	private EditText vtpProxyEdit, gatewayEdit, sipAddressEdit, addressEdit, portEdit, udpDelayEdit, udpDurationEdit;

	private CheckBox logcatTraceCheckBox, fileTraceCheckBox, networkTraceCheckBox;
	private EditText traceAddressEdit, tracePortEdit;

	private CheckBox recordMicCheckBox;

	private Button audioTestButton;
	private Button crashButton;
	/**
	 * Holds the most recently started timer, so that its own onFinish can reach it through this
	 * field.
	 */
	private CountDownTimer countDownTimer;
	private EditText timerEdit;
	private Button timerStartButton;
	
	/**
	 * Sets the inherited channel and screen type that identify this fragment as the debug settings
	 * tab of a call channel.
	 */
	public DebugSettingsFragment()
	{
		callType = ChannelType.Call;
		tabType = ScreenType.DebugSettings;
	}
	
	/**
	 * Layout resource inflated by onCreateView, exposed statically so other code can reach it
	 * without an instance.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_debugsettings;
	}

    /**
     * The init calls only bind widgets and set their first state. onResume then runs loadSettings,
     * which overwrites the connection, UDP and codec widgets with stored values. initCodecViews
     * runs here, before onResume, because it fills codecs, which loadSettings iterates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Logger.info("VIEW", "Creating DebugSettings Fragment");

		View view = inflater.inflate(DebugSettingsFragment.getLayoutIds(), container, false);

		initMetricsViews(view);
		initEchoCancellerViews(view);
		initAudioMethodViews(view);
		initCodecViews(view);
		initRecordMicCheckBox(view);
		initTraceViews(view);
		initConnectionViews(view);
		initUdpDisruptionViews(view);
		initTimerViews(view);
		initOverviewButton(view);
		initEventListButton(view);
		initAudioTestButton(view);
		initCrashButton(view);
		
		return view;
	}
	
	/**
	 * Fills the three metric labels from the host activity's default display; each label is
	 * skipped when the layout lacks it.
	 */
	private void initMetricsViews(View view)
	{
		resolutionView = (TextView) view.findViewById(R.id.Resolution);
		scaleFactorView = (TextView) view.findViewById(R.id.ScaleFactor);
		dpiView = (TextView) view.findViewById(R.id.PixelsPerInch);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		if (resolutionView != null)
		{
			resolutionView.setText(getAppResources().getString(R.string.debug_resolution) + " " +
				Integer.toString(displayMetrics.widthPixels) + " x " + Integer.toString(displayMetrics.heightPixels));
		}
	
		if (scaleFactorView != null)
		{
			String densityText = "";
		
			// Picks the first bucket whose upper bound the density does not exceed. For example,
			// density 2.625 fails the checks at 0.75, 1.0, 1.5 and 2.0, then passes the check at
			// 3.0 and is shown as XXHDPI. Exactly 0.75 maps to LDPI, and anything above 4.0 maps
			// to UNKNOWN.
			if (displayMetrics.density <= 0.75)
			{
				densityText = "LDPI";
			}
			else if (displayMetrics.density <= 1.0)
			{
				densityText = "MDPI";		
			}
			else if (displayMetrics.density <= 1.5)
			{
				densityText = "HDPI";
			}
			else if (displayMetrics.density <= 2.0)
			{
				densityText = "XHDPI";
			}
			else if (displayMetrics.density <= 3.0)
			{
				densityText = "XXHDPI";
			}
			else if (displayMetrics.density <= 4.0)
			{
				densityText = "XXXHDPI";			
			}
			else if (displayMetrics.density > 4.0)
			{
				densityText = "UNKNOWN";
			}

			scaleFactorView.setText(getAppResources().getString(R.string.debug_scalefactor) + " " + 
				Float.toString(displayMetrics.density) + " (" + densityText + ")");
		}

		if (dpiView != null)
		{
			// Converts pixels to density-independent units. For example, a 1080 x 2160 display at
			// density 2.625 gives about 411.4 x 822.9 dp, shown next to the configuration's
			// smallest-width value.
			float logicalWidth = displayMetrics.widthPixels / displayMetrics.density;
			float logicalHeight = displayMetrics.heightPixels / displayMetrics.density;
			Logger.error("METRICS", "Width: dp" + logicalWidth + " Height: " + logicalHeight + "dp");
			int ssw_dp = getResources().getConfiguration().smallestScreenWidthDp;
			dpiView.setText(getAppResources().getString(R.string.debug_dpi) + " " + 
				Integer.toString(displayMetrics.densityDpi) + " ( sw" + ssw_dp +"dp -> " + logicalWidth + " x " + logicalHeight +" )");
		}
	}

	/**
	 * Shows the stored echo canceller mode and writes later user choices back to AudioSettings.
	 * The group's check runs before any listener is attached, so showing the stored mode does not
	 * write it back.
	 */
	private void initEchoCancellerViews(View view)
	{
		echoCancellerGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_EchoCanceller);
		int echoCancellerMode = AudioSettings.getInstance().getEchoCancellerMode();
		
		switch (echoCancellerMode) 
		{
		case -1:
			echoCancellerGroup.check(R.id.RadioButton_EC_Off);
			break;
		case 0:
			echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
			break;
		case 1:
			echoCancellerGroup.check(R.id.RadioButton_EC_Native);
			break;
		// Any other stored mode leaves the layout's default selection and writes nothing.
		default:
			break;
		}

		ecOffRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_Off);
		// Each listener acts only on the checked side. When the user picks a button, RadioGroup
		// unchecks the old one, and that callback is ignored, so one change writes exactly one
		// mode.
		ecOffRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					AudioSettings.getInstance().setEchoCancellerMode(-1);
				}
			}
		});

		ecVccbRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_VCCB);
		ecVccbRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					AudioSettings.getInstance().setEchoCancellerMode(0);
				}
			}
		});

		ecNativeRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_Native);
		// On API levels below 11 the native radio gets no listener and is disabled, so mode 1
		// cannot be chosen here. A stored mode of 1 is still shown checked by the switch above.
		if (Build.VERSION.SDK_INT >= 11)
		{
			ecNativeRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
					{
						AudioSettings.getInstance().setEchoCancellerMode(1);
					}
				}
			});
		}
		else
		{
			ecNativeRadio.setEnabled(false); // Only available from API 11, Android 3.0 or higher.
		}
	}

	/**
	 * Shows and edits the preferred audio method in the same way as the echo canceller: the stored
	 * value is checked first, then listeners are attached.
	 */
	private void initAudioMethodViews(View view)
	{
		int audioMethod = AudioSettings.getInstance().getPreferredAudioMethod();

		audioMethodGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_AudioMethode);

		// Three independent checks for -1, 1 and 0; any other stored value leaves the layout
		// default in place.
		if (audioMethod == -1)
		{
			audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
		}

		if (audioMethod == 1)
		{
			audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
		}

		if (audioMethod == 0)
		{
			audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
		}
		
		unknownAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_UnknownAudioMethode);
		// Writes happen only for the newly checked button, so switching from SLES to Java stores 0
		// once.
		unknownAudioRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{					
					AudioSettings.getInstance().setPreferredAudioMethod(-1);
				}
			}
		});

		slesAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_SLESAudioMethode);
		slesAudioRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{					
					AudioSettings.getInstance().setPreferredAudioMethod(1);
				}
			}
		});

		javaAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_JavaAudioMethode);
		javaAudioRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{					
					AudioSettings.getInstance().setPreferredAudioMethod(0);
				}
			}
		});
	}

	/**
	 * Loads the codec list under CLock and, when the layout has a spinner, shows that list through
	 * an inline adapter. The checkbox and spinner are only read in saveSettings and loadSettings.
	 */
	private void initCodecViews(View view)
	{
		CLock.getInstance().myLock();
		try
		{
			codecs = Media.getInstance().GetSupportedCodecs();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		codecCheckBox = (CheckBox) view.findViewById(R.id.Codec_checkbox);
		codecSpinner = (Spinner) view.findViewById(R.id.Codec_spinner);
		if (codecSpinner != null)
		{
			// Tints the spinner background with the ContentImage color, using SRC_ATOP so only the
			// opaque pixels of the drawable change.
			codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
			// Minimal adapter over the codecs list. Its observer methods do nothing, so the
			// spinner is never told about changes; the list is expected to stay fixed for the life
			// of this view.
			codecSpinner.setAdapter(new SpinnerAdapter() {
				
				// Reuses contentView when the spinner passes one, so it must be a TextView made
				// here. Each row shows the codec description and keeps the TCodec object as its
				// tag.
				public View getView(int position, View contentView, ViewGroup paramViewGroup) 
				{
					TextView v = (TextView) contentView;
					if (v == null)
					{
						v = new TextView(getActivity());
					}

					TCodec codec = (TCodec) getItem(position);
					v.setText(codec.getDescription());
					v.setTag(codec);
					return v;
				}
				
				// The drop-down list uses the same single-TextView rows as the closed spinner.
				public View getDropDownView(int position, View convertView,	ViewGroup parent) 
				{
					return getView(position, convertView, parent);
				}
				
				public void unregisterDataSetObserver(DataSetObserver paramDataSetObserver) {
				}
				
				public void registerDataSetObserver(DataSetObserver paramDataSetObserver) {
				}
				
				public boolean isEmpty() {
					return codecs.isEmpty();
				}
				
				public boolean hasStableIds() {
					return false;
				}
				
				public int getViewTypeCount() {
					return 1;
				}
				
				public int getItemViewType(int paramInt) {
					return 0;
				}
				
				// Ids come from the codec's hashCode. hasStableIds returns false, so the spinner
				// does not rely on these ids staying the same.
				public long getItemId(int position) {
					return codecs.get(position).hashCode();
				}
				
				public Object getItem(int position) {
					return codecs.get(position);
				}
				
				public int getCount() {
					return codecs.size();
				}
			});
		}
	}
	
	/**
	 * Mirrors the EnableMicRecording flag, which defaults to false. Each toggle stores the new
	 * value under CLock between Trace enter and exit.
	 */
	public void initRecordMicCheckBox(View view)
	{
		recordMicCheckBox = (CheckBox) view.findViewById(R.id.RecordMic_checkbox);
		recordMicCheckBox.setChecked(getApp().configurationStore.getBoolean("EnableMicRecording", false));
		recordMicCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					getApp().configurationStore.setBoolean("EnableMicRecording", isChecked);
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
	}

	/**
	 * Binds the three trace outputs and the network trace target. The edit fields get their stored
	 * values before the TextWatchers are added at the end, so filling them here does not write
	 * back to the store or reconfigure Tracer.
	 */
	private void initTraceViews(View view)
	{
		logcatTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_logcattrace);
		fileTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_filetrace);
		networkTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_networktrace);
		traceAddressEdit = (EditText) view.findViewById(R.id.edittext_networktraces_adress);
		tracePortEdit = (EditText) view.findViewById(R.id.edittext_networktraces_port);

		traceAddressEdit.setText(getApp().configurationStore.getString("NetworkTraces_IP", ""));
		// The port field shows 7600 when no port has been stored yet.
		tracePortEdit.setText(Integer.toString(getApp().configurationStore.getInt("NetworkTraces_port", 7600)));
		
		networkTraceCheckBox.setChecked(getApp().configurationStore.getBoolean("NetworkTraces_enabled", false));
		networkTraceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					// The address and port must be filled in before the setting is stored,
					// otherwise the box is unchecked again. That setChecked(false) re-enters this
					// listener through the else branch on the same thread, which stores disabled
					// and reconfigures. CLock is taken again while this thread already holds it,
					// so it has to allow re-entry by the holder. A port that is not a valid int
					// unchecks the box in the same way.
					if (isChecked)
					{
						// The address is checked only for being empty, so any non-empty text,
						// including spaces, passes this check.
						if (traceAddressEdit.getText().toString().isEmpty())
						{
							getApp().userAccountHandler.showDialog("Before enabling network traces fill in the IP-adress field",
								0, Gravity.CENTER);
							networkTraceCheckBox.setChecked(false);
							return;
						}
				
						if (tracePortEdit.getText().toString().isEmpty())
						{
							getApp().userAccountHandler.showDialog("Before enabling network traces fill in the port field",
								0, Gravity.CENTER);
							networkTraceCheckBox.setChecked(false);
							return;
						}

						int port;
						try
						{
							// parseInt accepts any int, such as 99999 or -1, and rejects text such
							// as 76a or a number above 2147483647; the dialog text for a rejected
							// port is the same as for an empty port.
							port = Integer.parseInt(tracePortEdit.getText().toString());
						}
						catch (NumberFormatException e)
						{
							getApp().userAccountHandler.showDialog("Before enabling network traces fill in the port field",
								0, Gravity.CENTER);
							networkTraceCheckBox.setChecked(false);
							return;
						}

						// The address, port and enabled flag are stored in that order, and only
						// then is configureNetwork called.
						getApp().configurationStore.put("NetworkTraces_IP", traceAddressEdit.getText().toString());
						getApp().configurationStore.setInt("NetworkTraces_port", port);
						getApp().configurationStore.setBoolean("NetworkTraces_enabled", true);
						Tracer.getInstance().configureNetwork();
					}
					else
					{
						networkTraceCheckBox.setChecked(false);
						getApp().configurationStore.setBoolean("NetworkTraces_enabled", false);
						Tracer.getInstance().configureNetwork();
					}
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		// Logcat tracing defaults to on when nothing is stored. Each toggle stores the flag and
		// then calls configureLogcat.
		logcatTraceCheckBox.setChecked(getApp().configurationStore.getBoolean("LogCatTraces_enabled", true));
		logcatTraceCheckBox	.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					getApp().configurationStore.setBoolean("LogCatTraces_enabled", isChecked);
					Tracer.getInstance().configureLogcat();
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		// File tracing defaults to off. Each toggle stores the flag and then calls configureFile.
		fileTraceCheckBox.setChecked(getApp().configurationStore.getBoolean("FileTraces_enabled", false));
		fileTraceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					getApp().configurationStore.setBoolean("FileTraces_enabled", isChecked);
					Tracer.getInstance().configureFile();
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});

		// Stores the address after every edit, including one that empties the field, and calls
		// configureNetwork each time, whether or not the network trace checkbox is checked.
		traceAddressEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try {
					getApp().configurationStore.put("NetworkTraces_IP", traceAddressEdit.getText().toString());
					Tracer.getInstance().configureNetwork();
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});

		// Stores the port after every edit that still parses as an int. Typing 7601 stores 7, 76,
		// 760 and 7601 in turn, calling configureNetwork each time. An empty or non-numeric field
		// keeps the last stored port.
		tracePortEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					int v = 0;
					try
					{
						v = Integer.parseInt(tracePortEdit.getText().toString());
					}
					catch (NumberFormatException e)
					{
						// Returning from inside the try still runs the finally block, so
						// Trace.exit and the CLock unlock happen on this path too.
						return;
					}

					getApp().configurationStore.setInt("NetworkTraces_port", v);
					Tracer.getInstance().configureNetwork();
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
	}

	/**
	 * Binds the test-connection widgets and keeps their enabled state consistent. A field can be
	 * edited only when custom settings is checked and its own override box is checked. The values
	 * themselves are moved by loadSettings and saveSettings.
	 */
	private void initConnectionViews(View view)
	{
		addressEdit = (EditText) view.findViewById(R.id.Input_Address);
		portEdit = (EditText) view.findViewById(R.id.Input_Port);
		sipAddressEdit = (EditText) view.findViewById(R.id.Input_Address_SP);
		gatewayEdit = (EditText) view.findViewById(R.id.Input_Gateway);
		vtpProxyEdit = (EditText) view.findViewById(R.id.Input_VTP_Proxy);
		sslCheckBox = (CheckBox) view.findViewById(R.id.SSL_checkbox);
		vtpCheckBox = (CheckBox) view.findViewById(R.id.VTP_checkbox);
		customSettingsCheckBox = (CheckBox) view.findViewById(R.id.use_custom_settings_checkbox);
		// This listener reads override checkboxes that are assigned further down. That is fine
		// because it runs only after a later user action or setChecked call, by which time all
		// fields are set.
		customSettingsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					addressEdit.setEnabled(false);
					portEdit.setEnabled(false);
					sipAddressEdit.setEnabled(false);
					gatewayEdit.setEnabled(false);
					vtpProxyEdit.setEnabled(false);
					addressOverrideCheckBox.setEnabled(false);
					portOverrideCheckBox.setEnabled(false);
					sipAddressOverrideCheckBox.setEnabled(false);
					gatewayOverrideCheckBox.setEnabled(false);
					vtpProxyOverrideCheckBox.setEnabled(false);
					sslVtpOverrideCheckBox.setEnabled(false);
					sslCheckBox.setEnabled(false);
					vtpCheckBox.setEnabled(false);
				}
				else
				{
					addressOverrideCheckBox.setEnabled(true);
					portOverrideCheckBox.setEnabled(true);
					sipAddressOverrideCheckBox.setEnabled(true);
					gatewayOverrideCheckBox.setEnabled(true);
					vtpProxyOverrideCheckBox.setEnabled(true);
					sslVtpOverrideCheckBox.setEnabled(true);
					addressEdit.setEnabled(addressOverrideCheckBox.isChecked());
					portEdit.setEnabled(portOverrideCheckBox.isChecked());
					sipAddressEdit.setEnabled(sipAddressOverrideCheckBox.isChecked());
					gatewayEdit.setEnabled(gatewayOverrideCheckBox.isChecked());
					vtpProxyEdit.setEnabled(vtpProxyOverrideCheckBox.isChecked());
					sslCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
					vtpCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
				}
				
			}
		});

		addressOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_Address_checkbox);
		// Toggles only the address field by this box's own state. While custom settings is
		// unchecked the box itself is disabled, so only a programmatic setChecked can reach this
		// path then.
		addressOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					addressEdit.setEnabled(false);
				}
				else
				{
					addressEdit.setEnabled(true);
				}			
			}
		});

		portOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_Port_checkbox);
		portOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					portEdit.setEnabled(false);
				}
				else
				{
					portEdit.setEnabled(true);
				}			
			}
		});

		sipAddressOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_Address_SP_checkbox);
		sipAddressOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					sipAddressEdit.setEnabled(false);
				}
				else
				{
					sipAddressEdit.setEnabled(true);
				}			
			}
		});

		gatewayOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_Gateway_checkbox);
		gatewayOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					gatewayEdit.setEnabled(false);
				}
				else
				{
					gatewayEdit.setEnabled(true);
				}			
			}
		});

		vtpProxyOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_VTP_Proxy_checkbox);
		vtpProxyOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					vtpProxyEdit.setEnabled(false);
				}
				else
				{
					vtpProxyEdit.setEnabled(true);
				}			
			}
		});

		// A single override box gates both the SSL and the VTP checkboxes together.
		sslVtpOverrideCheckBox = (CheckBox) view.findViewById(R.id.Input_SSL_VTP_checkbox);
		sslVtpOverrideCheckBox.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				{
					sslCheckBox.setEnabled(false);
					vtpCheckBox.setEnabled(false);
				}
				else
				{
					sslCheckBox.setEnabled(true);
					vtpCheckBox.setEnabled(true);
				}			
			}			
		});

		// Sets the first enabled state from whatever the layout checked, because the custom
		// settings listener only fires on a change. loadSettings later sets the state again from
		// the stored values.
		if (customSettingsCheckBox.isChecked())
		{
			addressOverrideCheckBox.setEnabled(true);
			portOverrideCheckBox.setEnabled(true);
			sipAddressOverrideCheckBox.setEnabled(true);
			gatewayOverrideCheckBox.setEnabled(true);
			vtpProxyOverrideCheckBox.setEnabled(true);
			sslVtpOverrideCheckBox.setEnabled(true);
			addressEdit.setEnabled(addressOverrideCheckBox.isChecked());
			portEdit.setEnabled(portOverrideCheckBox.isChecked());
			sipAddressEdit.setEnabled(sipAddressOverrideCheckBox.isChecked());
			gatewayEdit.setEnabled(gatewayOverrideCheckBox.isChecked());
			vtpProxyEdit.setEnabled(vtpProxyOverrideCheckBox.isChecked());
			sslCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
			vtpCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
		}
		else
		{
			addressEdit.setEnabled(false);
			portEdit.setEnabled(false);
			sipAddressEdit.setEnabled(false);
			gatewayEdit.setEnabled(false);
			vtpProxyEdit.setEnabled(false);
			addressOverrideCheckBox.setEnabled(false);
			portOverrideCheckBox.setEnabled(false);
			sipAddressOverrideCheckBox.setEnabled(false);
			gatewayOverrideCheckBox.setEnabled(false);
			vtpProxyOverrideCheckBox.setEnabled(false);
			sslVtpOverrideCheckBox.setEnabled(false);
			sslCheckBox.setEnabled(false);
			vtpCheckBox.setEnabled(false);
		}
	}

	/**
	 * Lets the user set or clear a UDP disruption with a delay and a duration through the app's
	 * call event handler.
	 */
	private void initUdpDisruptionViews(View view)
	{
		udpDelayEdit = (EditText) view.findViewById(R.id.inputSetUdpDiruptionDelay);
		udpDurationEdit	= (EditText) view.findViewById(R.id.inputSetUdpDiruptionDuration);

		Button b_SetUdpDiruption = (Button) view.findViewById(R.id.ButtonetUdpDiruptionSet);
		b_SetUdpDiruption.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CLock.getInstance().myLock();
				try 
				{
					// Integer.decode also takes hex and octal forms; for example, 0x10 becomes 16
					// and 010 becomes 8. Empty or non-numeric text throws, the error is logged at
					// debug level, and setUdpMonitor is not called.
					getApp().callEventHandler.setUdpMonitor(Integer.decode(udpDelayEdit.getText().toString()), Integer.decode(udpDurationEdit.getText().toString()));
				} 
				catch (Throwable err) 
				{
					Logger.debug("SetTestCallUdpDisruption", err);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		});

		Button b_ClearUdpDiruption = (Button) view.findViewById(R.id.ButtonetUdpDiruptionClear);
		b_ClearUdpDiruption.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CLock.getInstance().myLock();
				try
				{
					// A delay and duration of 0 clear the disruption. Any error is logged at debug
					// level.
					getApp().callEventHandler.setUdpMonitor(0, 0);
				} 
				catch (Throwable err) 
				{
					Logger.debug("SetTestCallUdpDisruption CLEAR", err);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		});	
	}
	
	/**
	 * Starts a one-shot countdown that marks the app's testTimer active until it runs out.
	 */
	private void initTimerViews(View view)
	{
		timerEdit = (EditText) view.findViewById(R.id.inputSetTime);

		timerStartButton = (Button) view.findViewById(R.id.ButtonTimerStart);
		timerStartButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					CLock.getInstance().myLock();
					try 
					{
						// The text is decoded as milliseconds with Integer.decode and ticks every
						// 1 ms with an empty onTick. For example, 5000 keeps testTimer active for
						// about five seconds.
						countDownTimer = new CountDownTimer(Integer.decode(timerEdit.getText().toString()), 1) 
							{
	
								public void onTick(long millisUntilFinished) 
								{
								}
	
								// Runs on expiry under CLock. It marks testTimer inactive and
								// cancels the timer held in the field, and any error is dropped
								// silently.
								public void onFinish() 
								{
									CLock.getInstance().myLock();
									try 
									{
										getApp().testTimer.setActive(false);
										countDownTimer.cancel();
									} 
									catch (Throwable err) {}
									finally 
									{
										CLock.getInstance().myUnlock();
									}
								}
						};
							
						countDownTimer.start();
						// testTimer is set active only after start succeeds. If the text fails to
						// decode, the exception is dropped silently, no timer starts and testTimer
						// stays as it was.
						getApp().testTimer.setActive(true);
					} 
					catch (Throwable err) {}
					finally 
					{
						CLock.getInstance().myUnlock();
					}
				}
			});
	}

	/**
	 * Opens OverviewFragment through navigationListener. A failure while wiring is logged at debug
	 * level, and a failure on click is logged at verbose level. A click after onDetach, when the
	 * listener is null, lands in that verbose log.
	 */
	private void initOverviewButton(View view)
	{
		try
		{
			Button b = (Button) view.findViewById(R.id.ButtonShowOverview);
			b.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						navigationListener.onNavigate(null, DebugSettingsFragment.this, new OverviewFragment(), null, false);
					}
					catch (Throwable ignore) 
					{
						Logger.verbose("MobileVoip", "", ignore);
					}
				}
			});
		}
		catch (Throwable ignore)
		{
			Logger.debug("mobilevoip", ignore);
		}	
	}

	/**
	 * Wires the event list button to showEventList, logging failures in the same way as the
	 * overview button.
	 */
	private void initEventListButton(View view)
	{
		try
		{
			Button b = (Button) view.findViewById(R.id.ButtonShowEventList);
			b.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						showEventList();
					}
					catch (Throwable ignore) 
					{
						Logger.verbose("MobileVoip", "", ignore);
					}
				}
			});
		}
		catch (Throwable ignore)
		{
			Logger.debug("mobilevoip", ignore);
		}	
	}

	/**
	 * Navigates to EventListFragment with two arguments: ListType, set to the Events trace type
	 * code, and ClientId, taken from the sNumber of a new CUniqueNr.
	 */
	public void showEventList()
	{
		IConfigurationStorage.CUniqueNr n = new IConfigurationStorage.CUniqueNr();
		Bundle args = new Bundle();
		args.putInt("ListType", TraceType.Events.code);
		args.putString("ClientId", n.sNumber);

		navigationListener.onNavigate(args, this, new EventListFragment(), null, false);
	}

	/**
	 * Runs the engine's TestFunction under CLock, with Trace enter and exit around it. The finally
	 * block unlocks even if the call throws.
	 */
	private void initAudioTestButton(View view)
	{
		audioTestButton = (Button) view.findViewById(R.id.ButtonTestAudio);
		audioTestButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CLock.getInstance().myLock();
				Trace.enter();
				try 
				{
					CGarleLin.getInstance().TestFunction();
				} 
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}
			}
		});
	}
	
	/**
	 * Throws an unchecked exception from the click handler on the UI thread. Nothing in this class
	 * catches it.
	 */
	private void initCrashButton(View view)
	{
		crashButton = (Button) view.findViewById(R.id.JavaCrash);
		crashButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				throw new RuntimeException();
			}
		});
	}

	/**
	 * Saves the pending connection and codec edits every time the fragment leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	
		saveSettings();
	}

	/**
	 * Writes the test-connection widgets and codec choice back to Connections and CallControl
	 * under CLock. The connection setters run only when at least one value differs from what is
	 * stored.
	 */
	public void saveSettings()
	{
		CLock.getInstance().myLock();
		try 
		{
			Connections.TestConnectionServer testConnectionServer = Connections.getInstance().GetTestConnectionServer();
			Connections.TestServiceProcessor testServiceProcessor = Connections.getInstance().GetTestServiceProcessor();
			Connections.TestVoipGateway testVoipGateway = Connections.getInstance().GetTestVoipGateway();
			
			// Starts from the stored port so that an unparsable field falls back to it; the catch
			// is left empty on purpose for that reason.
			int port = testConnectionServer.port;
			try
			{
				port = Integer.decode(portEdit.getText().toString());
			}
			catch (NumberFormatException e)
			{
			}

			// Any field that differs from the stored test settings rewrites all three test
			// connection records, even ones left untouched. An empty or non-numeric port field
			// keeps the stored port. The port is compared as a decoded int, so "0x1F" and "31"
			// count as equal.
			if ( ( customSettingsCheckBox.isChecked() != testConnectionServer.use_custom_settings) ||
					addressEdit.getText().toString().compareTo(testConnectionServer.address) != 0 ||
					addressOverrideCheckBox.isChecked() != testConnectionServer.overrule_address ||
					port != testConnectionServer.port ||
					portOverrideCheckBox.isChecked() != testConnectionServer.overrule_port ||
					sipAddressEdit.getText().toString().compareTo(testServiceProcessor.address) != 0 ||
					sipAddressOverrideCheckBox.isChecked() != testServiceProcessor.overrule_address ||
					gatewayEdit.getText().toString().compareTo(testVoipGateway.address) != 0  ||
					gatewayOverrideCheckBox.isChecked() != testVoipGateway.overrule_address ||
					vtpProxyEdit.getText().toString().compareTo(testConnectionServer.vtpProxy) != 0 ||
					vtpProxyOverrideCheckBox.isChecked() != testConnectionServer.overrule_vtpProxy ||
					sslCheckBox.isChecked() != testConnectionServer.ssl ||
					vtpCheckBox.isChecked() != testConnectionServer.vtp ||
					sslVtpOverrideCheckBox.isChecked() != testConnectionServer.overrule_ssl_vtp )
			{
				// The three test records are written together, each carrying the same custom
				// settings flag.
				Connections.getInstance().SetTestConnectionServer(	customSettingsCheckBox.isChecked(),
																	addressEdit.getText().toString(),
																	addressOverrideCheckBox.isChecked(),
																	port,
																	portOverrideCheckBox.isChecked(),
																	vtpProxyEdit.getText().toString(),
																	vtpProxyOverrideCheckBox.isChecked(),
																	sslCheckBox.isChecked(),
																	vtpCheckBox.isChecked(),
																	sslVtpOverrideCheckBox.isChecked() );
		
				Connections.getInstance().SetTestServiceProcessor(customSettingsCheckBox.isChecked(),
																	sipAddressEdit.getText().toString(),
																	sipAddressOverrideCheckBox.isChecked() );
	
				Connections.getInstance().SetTestVoipGateway(	customSettingsCheckBox.isChecked(),
																	gatewayEdit.getText().toString(),
																	gatewayOverrideCheckBox.isChecked());
			}

			// A codec is enforced only when the codec checkbox exists and is checked and the
			// spinner exists; in every other case the enforced codec is reset.
			if (codecCheckBox != null && codecCheckBox.isChecked() && codecSpinner != null)
			{
				TCodec codec = (TCodec)codecSpinner.getSelectedItem();
				CallControl.getInstance().SetEnforcedCodec(codec);
			}
			else
			{
				CallControl.getInstance().ResetEnforcedCodec();
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Reloads the stored settings each time the fragment comes to the foreground, replacing any
	 * unsaved widget state.
	 */
	@Override 
	public void onResume() 
	{ 
		super.onResume();

		loadSettings();
	}

	/**
	 * Copies the stored test connection, UDP disruption and enforced codec into the widgets under
	 * CLock, then sets which fields are enabled.
	 */
	public void loadSettings()
	{
		CLock.getInstance().myLock();
		try 
		{			
			Connections.TestConnectionServer testConnectionServer = Connections.getInstance().GetTestConnectionServer();
			Connections.TestServiceProcessor testServiceProcessor = Connections.getInstance().GetTestServiceProcessor();
			Connections.TestVoipGateway testVoipGateway = Connections.getInstance().GetTestVoipGateway();
			
			 // customSettingsCheckBox is set first, so its listener, if the value changes, still
			 // sees the override boxes' old states. The enablement block at the end corrects this.
			 customSettingsCheckBox.setChecked(testConnectionServer.use_custom_settings);
			 addressEdit.setText(testConnectionServer.address);
			 addressOverrideCheckBox.setChecked(testConnectionServer.overrule_address);
			 portEdit.setText(Integer.toString(testConnectionServer.port));
			 portOverrideCheckBox.setChecked(testConnectionServer.overrule_port);
			 sipAddressEdit.setText(testServiceProcessor.address);
			 sipAddressOverrideCheckBox.setChecked(testServiceProcessor.overrule_address);
			 gatewayEdit.setText(testVoipGateway.address);
			 gatewayOverrideCheckBox.setChecked(testVoipGateway.overrule_address);
			 vtpProxyEdit.setText(testConnectionServer.vtpProxy);
			 vtpProxyOverrideCheckBox.setChecked(testConnectionServer.overrule_vtpProxy);
			 sslCheckBox.setChecked(testConnectionServer.ssl);
			 vtpCheckBox.setChecked(testConnectionServer.vtp);
			 sslVtpOverrideCheckBox.setChecked(testConnectionServer.overrule_ssl_vtp);

			 // With no disruption state from the call event handler, both fields show 0.
			 UdpDisruptionSettings udpSettings = getApp().callEventHandler.getUdpMonitorState();
			 if (udpSettings != null)
			 {
				 udpDelayEdit.setText(Integer.toString(udpSettings.getDelay()));
				 udpDurationEdit.setText(Integer.toString(udpSettings.getDuration()));
			 }
			 else
			 {
				 udpDelayEdit.setText("0");
				 udpDurationEdit.setText("0");
			 }

			 // The stored codec is matched by codec, data rate, frame time and sample rate rather
			 // than by object identity. The first matching list entry is selected without
			 // animation. If nothing matches, the spinner keeps its current position while the
			 // checkbox stays checked.
			 TCodec enforcedCodec = CallControl.getInstance().GetEnforcedCodec();
			 if (enforcedCodec != null)
			 {
				 if (codecCheckBox != null)
				 {
					 codecCheckBox.setChecked(true);		 
				 }
				 for (int i=0; i < codecs.size(); i++ )
				 {
					 TCodec tc = (TCodec) codecs.get(i);
					 if ( enforcedCodec.getCodec() == tc.getCodec() &&
						 enforcedCodec.getDataRate() == tc.getDataRate() &&
						 enforcedCodec.getFrameTime() == tc.getFrameTime() &&
						 enforcedCodec.getSampleRate() == tc.getSampleRate())
					 {
						 if (codecSpinner != null)
						 {
							 codecSpinner.setSelection(i, false);
						 }
						 break;
					 }
				 }
			 }
			 else
			 {
				 if (codecCheckBox != null)
				 {
					 codecCheckBox.setChecked(false);
				 }
			 }
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		// Runs after the lock is released and sets which widgets are enabled again from the final
		// checkbox states. The setChecked calls above can fire listeners one at a time in an order
		// that leaves widgets out of step.
		if (customSettingsCheckBox.isChecked())
		{
			addressEdit.setEnabled(addressOverrideCheckBox.isChecked());
			portEdit.setEnabled(portOverrideCheckBox.isChecked());
			sipAddressEdit.setEnabled(sipAddressOverrideCheckBox.isChecked());
			vtpProxyEdit.setEnabled(vtpProxyOverrideCheckBox.isChecked());
			sslCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
			vtpCheckBox.setEnabled(sslVtpOverrideCheckBox.isChecked());
		}
		else
		{
			addressEdit.setEnabled(false);
			portEdit.setEnabled(false);
			sipAddressEdit.setEnabled(false);
			gatewayEdit.setEnabled(false);
			vtpProxyEdit.setEnabled(false);
			addressOverrideCheckBox.setEnabled(false);
			portOverrideCheckBox.setEnabled(false);
			sipAddressOverrideCheckBox.setEnabled(false);
			vtpProxyOverrideCheckBox.setEnabled(false);
			sslVtpOverrideCheckBox.setEnabled(false);
			sslCheckBox.setEnabled(false);
			vtpCheckBox.setEnabled(false);
		}
	}

	@Override
	public boolean handleBackPressed()
	{
		// If there are entries on getChildFragmentManager() (getBackStackEntryCount() > 0), back pops one. Otherwise it goes to the dialer
		// tab. The press is always reported as handled, even on failure.
		try {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            }
            else
            {
                TabBarController.getInstance().selectTab(this, ScreenType.Dialer);
            }
        } catch (Exception e) {
            Logger.debug("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }
        return true;
	}

	/**
	 * The host context must implement NavigationListener, or attaching throws ClassCastException.
	 * The listener is kept for the overview and event list navigation.
	 */
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
        if (activity instanceof NavigationListener)
		{
            navigationListener = (NavigationListener) activity;
        }
        else
		{
            throw new ClassCastException(activity.toString()
                    + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
	}

	/**
	 * Drops the navigation listener reference once the fragment is detached from its context.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
        navigationListener = null;
    }

	/**
	 * Hides the main_pane view; this does nothing if the view has not been created or has no such
	 * pane.
	 */
	@Override
	public void hideMainPane()
	{
		if (getView() != null)
		{
			View v = getView().findViewById(R.id.main_pane);
			if (v != null)
			{
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows main_pane again under the same conditions as hideMainPane.
	 */
	@Override
	public void showMainPane()
	{
		if (getView() != null)
		{
			View v = getView().findViewById(R.id.main_pane);
			if (v != null)
			{
				v.setVisibility(View.VISIBLE);
			}
		}
	}

}
