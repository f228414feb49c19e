/*
 * Takes media-engine callbacks: it starts and stops the audio thread, turns playout quality into
 * broadcast strings, and handles audio route switches. Speaker and mute choices live in AudioState
 * and are applied again after a route switch, or on the next start if a switch was requested. The
 * constructor ignores its argument, so setContext and setNetworkInfo must be called before these
 * callbacks run. routeRequested is set by a method switch and cleared by a stop.
 */
package solredor.MobileVoip.sms;

import GarleLin.Media.Media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.audio.AudioThreadController;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.VoipStunt.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class MediaController implements MediaEventListener 
{
	// Keeps the last 10 microphone measurement results
	private class MeasurementHistory extends ArrayList
	{
		/**
		 * Seeds the history with the stored last result. When nothing is stored this is an empty
		 * string, so the list is never empty after construction.
		 */
		public MeasurementHistory() 
		{
			String szResult = MobileApplication.instance.configurationStore.getString("LastMicrophoneMeasurementResult", "");
			addMeasurement(szResult);
		}
		
		public boolean addMeasurement(String szResult)
		{
			boolean bResult = false;
			// The list is capped at 10. With 10 entries, adding an eleventh removes index 0 first,
			// so the size stays at 10.
			if(size() < 10)
			{
				bResult = super.add(szResult);
			}
			else
			{
				this.remove(0);
				bResult = super.add(szResult);
			}
			return bResult;
		}
		
		/**
		 * Sends every plain add through the cap. A non-String argument throws ClassCastException.
		 */
		@Override
		public boolean add(Object szResult)
		{
			return addMeasurement((String) szResult);
		}
	}
	
	MeasurementHistory measurements = new MeasurementHistory();
	
	private AudioState audioState = new AudioState();


	private Context context;
	private NetworkInfo2 networkInfo;

	private boolean routeRequested = false;

	/**
	 * The context stays null until setContext is called.
	 */
	public MediaController(Context context)
	{
	}
	
	public void setNetworkInfo(NetworkInfo2 info)
	{
		this.networkInfo = info;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void release()
	{
	}
	
	@Override
	public void IMediaStartMicrophoneAndSpeaker(int iTxSampleRate, int iRxSampleRate, boolean bEchoCancellation)
	{
		Trace.log(this, "IMediaStartMicrophoneAndSpeaker api: " + 
				android.os.Build.VERSION.SDK_INT + ", max api: " + android.os.Build.VERSION_CODES.M);
		
		// The permission check runs only on API 23 and later and only when a context is set. On
		// denial the call returns without starting audio.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if((context != null) && ((ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO))) == (PackageManager.PERMISSION_DENIED))
			{
				String msg = "[" + this.getClass().getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission";
				Logger.debug("PERMISSION", msg);
				return;
			}
		}
		
		AudioThreadController.getInstance().start(iTxSampleRate, iRxSampleRate, context);
		
		// A route switch that arrived before the start is carried out now: the route request is
		// broadcast again and the stored speaker and mute state is reapplied.
		if(routeRequested)
		{
			Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
			context.sendBroadcast(intent);
			this.setSpeakerEnabled(this.audioState.speakerOn);
			this.setMicrophoneMuted(this.audioState.microphoneMuted);
		}
	}

	@Override
	public void IMediaStopMicrophoneAndSpeaker()
	{
		Trace.log(this, "IMediaStopMicrophoneAndSpeaker");
		AudioThreadController.getInstance().stop();
		
		// Cleared so that the next start does not repeat the route broadcast unless another method
		// switch arrives first.
		routeRequested = false;
	}
	
	@Override
	public void IMediaStreamPlayoutQuality(int iQuality)
	{
		Trace.log(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);
		
		String szNetworkQuality;
		String szAppQuality;

		// Values 0–4 map to poor, 5–6 to fair, 7–9 to good and 10 to excellent; anything else
		// gives unknown with an empty call-quality string. For example, 3 on a cellular connection
		// yields poor plus the prompt to switch to Wi-Fi.
		switch (iQuality) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			szNetworkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
			// Needs setNetworkInfo to have been called, but only for the poor range.
			switch(networkInfo.getInternetConnectionType()) {
			case connectionTypeCellular:
				szAppQuality = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
				break;
			default:
				szAppQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
				break;
			}
			break;
		case 5:
		case 6:
			szNetworkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
			szAppQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
			break;
		case 7:
		case 8:
		case 9:
			szNetworkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
			szAppQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
			break;
		case 10:
			szNetworkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
			szAppQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
			break;
		default:
			szNetworkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
			szAppQuality = "";
			break;
		}
		
		Intent i = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
		i.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", szNetworkQuality);
		i.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", szAppQuality);
		i.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
		context.sendBroadcast(i);
	}

	@Override
	public void IMediaAudioMethodSwitched(int iMethod) {
		Trace.enter();
		try {
			Trace.log(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);
			
			// Set before the broadcast so that a later IMediaStartMicrophoneAndSpeaker reapplies
			// the route.
			routeRequested = true;
			
			setSpeakerEnabled(audioState.speakerOn);
			setMicrophoneMuted(audioState.microphoneMuted);
			
	    	// Method 1 selects echo-canceller mode 0, and every other method selects mode 1.
	    	switch (iMethod) {
	    		case 1:
	    			AudioSettings.getInstance().setEchoCancellerMode(0);
	    			break;
	    		default:
	    			AudioSettings.getInstance().setEchoCancellerMode(1);
	    			break;
	    	}
			
			Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
			context.sendBroadcast(intent);
			
		}
		finally {
			Trace.exit();
		}
	}
	
	public void setSpeakerEnabled(boolean enabled)
	{
		// The flag is stored before it is applied, so toggleSpeaker and later route switches read
		// the latest choice.
		this.audioState.speakerOn = enabled;
		AudioSettings.getInstance().applyAudioSettingsForSpeakerPhone(enabled);
	}
	
	public void toggleSpeaker()
	{
		setSpeakerEnabled(!audioState.speakerOn);
	}
	
	public void setMicrophoneMuted(boolean muted)
	{
		this.audioState.microphoneMuted = muted;
		
		Media.getInstance().MuteMicrophone(muted);
	}
	
	public void toggleMute()
	{
		setMicrophoneMuted(!audioState.microphoneMuted);
	}
	
	public AudioState getAudioState()
	{
		return this.audioState;
	}
}
