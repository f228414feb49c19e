/*
 * Produces call sounds. Incoming ringing uses the default ringtone plus vibration, looped every
 * 500 ms until stopRinging. Ringback and short tones (busy, end, error, DTMF) use a lazily created
 * ToneGenerator on the system stream. startRinging saves the audio mode and stopRinging restores
 * it, so the two are meant to be called as a pair. Each short tone gets a ToneSession, and a
 * delayed runnable stops it unless a newer tone has replaced it.
 */
package solredor.MobileVoip.sms;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.services.CrashReporter;

public class ToneRinger implements ToneController 
{
	private ToneGenerator toneGenerator = null;
	private int volume = 100;
	
	private class ToneSession
	{
		public int toneType;
		public int durationMs;
		/**
		 * Cleared when a newer tone replaces this one, so this session's pending stop does
		 * nothing.
		 */
		public boolean active;
		
		public ToneSession(int tonetype, int duration)
		{
			this.toneType = tonetype;
			this.durationMs = duration;
			this.active = true;
		}
	}
	
	private Handler handler = new Handler();
	private final Object lock = new Object();
	private ToneSession currentTone = null;
	private Context context;
	private Ringtone ringtone = null;
	private Vibrator vibrator = null;
	
	private Handler ringHandler = new Handler();
	
	/**
	 * Re-posts itself every 500 ms while a ringtone exists and restarts the ringtone whenever it
	 * has finished. This loops the ringtone until stopRinging removes the callback.
	 */
	private final Runnable ringRunnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	    	if(ringtone != null)
	    	{
	    		if(!ringtone.isPlaying())
	    		{
	    			ringtone.play();
	    		}
	    		ringHandler.postDelayed(ringRunnable, 500);
	    	}
	    }
	};

	
	public ToneRinger(Context context)
	{
		this.context = context;
		initToneGenerator();
	}
	
	/**
     * this method is initializing the toneGenerator and sets the volume
     */
    private boolean initToneGenerator()
    {
        boolean result = true;
        //set Volume
        volume = AudioController.getInstance().getSpeakerVolume();
        if(volume < 80)
        	volume = 80;
        
        //init toneGenerator
        if(toneGenerator == null)
        {
            Log.i("TONE", "InitToneGenerator() -> m_iVolume: " + volume + ", audioType: " + AudioController.getInstance().getAudioStreamType());
            try
            {
                toneGenerator  = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
            }
            catch (Exception e)
            {
                String exception = this.getClass().getName() + ".InitToneGenerator() > Exception: " + e.toString();
                CrashReporter.log(exception);
                Log.e("ToneGenerator", exception);
                // On failure, callers skip their tone, and the next call tries to create the
                // generator again.
                result = false;
            }
        }
        return result;
    }
	
	
	@Override
	public void startRinging()
	{
		AudioController ac = AudioController.getInstance();
		
		ac.saveAndSetAudioMode(this.context);
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		
		// In silent mode nothing vibrates; the ringtone further down is started whatever the
		// ringer mode.
		if(ringerMode == AudioManager.RINGER_MODE_SILENT)
		{
			
		}
		else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE)
		{
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null)
			{
				// The first 500 ms is a delay. Repeating from index 1 then gives a cycle of 800 ms
				// vibration and 400 ms pause.
				long[] pattern = {500, 800, 400};
				vibrator.vibrate(pattern, 1);
			}
			
		}
		
		else if(ringerMode == AudioManager.RINGER_MODE_NORMAL)
		{
 			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null)
			{
				long[] pattern = {500, 800, 400};
				vibrator.vibrate(pattern, 1);
			}
			
		}
		
		// The default ringtone is looked up once and then cached for later rings.
		if(ringtone == null)
		{
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if(ringtoneUri != null)
			{
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			}
		}
		
		if(ringtone != null)
		{
    		if(!ringtone.isPlaying())
    		{
    			ringtone.play();
    		}
    		ringHandler.postDelayed(ringRunnable, 500);
		}
	}

	@Override
	public void stopRinging()
	{
		if(ringtone != null)
		{
			// The loop is removed before stopping; otherwise ringRunnable would start the ringtone
			// again within 500 ms.
			ringHandler.removeCallbacks(ringRunnable);
    		if(ringtone.isPlaying())
    		{
    			ringtone.stop();
    		}
		}
		
		if(vibrator != null)
		{
			vibrator.cancel();
		}
		
		// The audio mode is restored even when no ringtone or vibrator was active.
		AudioController.getInstance().restoreAudioMode(this.context);
	}
	
	@Override
	public void startRingback() 
	{
		if(initToneGenerator())
		{
            toneGenerator.startTone(35);
		}
	}

	@Override
	public void stopRingback() 
	{
		if(initToneGenerator())
		{
			toneGenerator.stopTone();
		}
	}

	@Override
	public void playBusyTone() 
	{
		playTone(40, 3000);
	}

	@Override
	public void playEndTone() 
	{
		playTone(32, 2000);
	}

	@Override
	public void playErrorTone()
	{
		playTone(21, 2000);
	}

	public void playDtmf(int keyCode)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Log.i("TONE", 
				"PlayDTMF() -> Volume: " + AudioController.getInstance().getSpeakerVolume() + 
				", audioType: " +  AudioController.getInstance().getAudioStreamType() + 
				", ringer mode: " + am.getRingerMode());
		if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			// DTMF plays only in normal ringer mode, for 20 ms, and the key code is used directly
			// as the tone type.
			playTone(keyCode, 20);
		}
	}

	
	private void playTone(int toneType, int durationMs)
	{
		synchronized(lock)
		{
			try
			{
				// The previous session is marked inactive so that its pending stop cannot cut off
				// the tone started next.
				if(currentTone != null)
				{
					if(initToneGenerator())
						this.toneGenerator.stopTone();
					currentTone.active = false;
					currentTone = null;
				}
				
				ToneSession newTone = new ToneSession(toneType, durationMs);
				if(initToneGenerator())
					this.toneGenerator.startTone(newTone.toneType);
				
				// The handler was created on the thread that built this object, so the stop runs
				// there.
				handler.postDelayed(new Runnable()
				{
					final ToneSession session = newTone;
					
					@Override
					public void run()
					{
						synchronized(lock)
						{
							// For example, a 3000 ms busy tone replaced at 1000 ms by a 2000 ms
							// error tone: the busy tone's stop at 3000 ms is skipped, and the
							// error tone's own stop at 3000 ms ends it.
							if(session.active)
							{
								stopCurrentTone();
							}
						}
					}
				}, newTone.durationMs);
				
				currentTone = newTone;
			}
			catch (Exception cex)
			{
				Log.e("ToneGenerator",("Error: " + cex.getMessage()));
			}
		}
	}
	
	private void stopCurrentTone()
	{
		synchronized(lock)
		{
			if(initToneGenerator())
				this.toneGenerator.stopTone();
			currentTone = null;
		}
	}
	
}
