/*
 * Plays mono 16-bit PCM pulled from Media.GetSamplesForPlayer through an AudioTrack on its own
 * thread. run tries the voice-call stream and then the music stream, each time calling initPlayer,
 * which requests audio focus and builds and starts the track, and then playLoop. playLoop writes
 * one 20 ms frame about every 20 ms, tops the track up when fewer than 5 frames are queued and
 * waits longer when more than 7 are. stop() tears the track down on a separate thread under the
 * global CLock, and every call into Media is bracketed by CLock too. run ends by reporting through
 * listener.onSpeakerThreadStopped.
 */
package solredor.MobileVoip.audio2;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.services.CrashReporter;
import solredor.VoipStunt.R;

public class SpeakerThread implements Runnable {

	private Context context;
	/**
	 * Notified only at the end of run, with the error flag and text; stop() does not call it.
	 */
	private ResponseHandler listener;

	private String tag;
	private String error;

	/**
	 * Samples per frame, set by initPlayer to sampleRate / 50, so 8000 Hz gives 160.
	 */
	private int frameSize;
	private int sampleRate;

	private AudioTrack track;
	private boolean running;
	/**
	 * Set only when stop() finds no track yet; run copies it into running and resets it at once.
	 */
	private volatile boolean stopRequested = false;

	public SpeakerThread(int sampleRate, Context context, ResponseHandler listener) {
		this.sampleRate = sampleRate;
		this.frameSize = 0;
		this.context = context;
		this.listener = listener;
		this.running = false;
		this.tag = "media_player";
		this.track = null;
		this.error = "";
	}

	/**
	 * Returns at once. With a track, a new thread takes CLock, clears running, pauses, flushes and
	 * stops the track, waits until it leaves the playing state and releases it. Without a track
	 * only the flags change, which keeps a later initPlayer from building one.
	 */
	public void stop()
	{
		Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() AudioTrack (SPEAKER) (" + track + ")");
		if (track != null)
		{
			new Thread(new Runnable() {
				public void run()
				{
					CLock.getInstance().myLock();

					running = false;
					try
					{
						if (track != null)
						{
							Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Flushing");
							if (track.getState() == AudioTrack.STATE_INITIALIZED)
							{
								// Pausing and flushing before stop discards the queued audio
								// instead of letting it play out.
								track.pause();
								track.flush();
								track.stop();

								Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Waiting");
								while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
									android.os.SystemClock.sleep(5);
								}
							}

							Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Releasing");
							track.release();
							track = null;

							Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Stopped");
						}
					}
					catch (Throwable e) {
						Logger.wtf(tag, "[" + this.getClass().getName() + "] > Exception while stopping player: " + e.toString());
						CrashReporter.log(this.getClass().getName() + ".run() > Exception while stopping player: " + e.toString());
						// Released even after an exception, so track ends null on every path
						// through this thread.
						if (track != null)
						{
							track.release();
							track = null;
						}
					}

					CLock.getInstance().myUnlock();
				}
			}).start();
		}
		else
		{
			stopRequested = true;
			running = false;
			Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + track);
		}
	}

	@Override
	public void run() {
		// Starts true, so a failure of both initPlayer calls, or an exception before playLoop
		// returns, is reported as an error; only playLoop can make it false.
		boolean error = true;

		tag = "media_player [" + Thread.currentThread().getId() + "] ";
		running = !stopRequested;
		stopRequested = false;
		this.error = "";

		Logger.info(tag, "[" + this.getClass().getName() + "] > run() - Start the Speaker thread");
		try
		{
			// The voice-call stream is tried first; a failed initPlayer has already released its
			// track and abandoned focus before the music stream is tried.
			if (initPlayer(AudioManager.STREAM_VOICE_CALL))
				error = playLoop();
			else if (initPlayer(AudioManager.STREAM_MUSIC))
				error = playLoop();
			else
				running = false;
		}
		catch (Throwable e)
		{
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run() Exception occured in Speaker thread: " + e.toString());
			running = false;
		}

		if (error)
		{
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run() Error occured, cleanup AudioTrack, error: " + this.error);
			if (track != null)
			{
				track.release();
				track = null;
			}
		}

		CLock.getInstance().myLock();
		if (listener != null)
		{
			Logger.info(tag, "[" + this.getClass().getName() + "] > run(), SpeakerThread is STOPPED!!");
			listener.onSpeakerThreadStopped(error, this.error);
		}
		else
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run(), No interface speaker stopped!!");

		CLock.getInstance().myUnlock();
	}

	/**
	 * Requests focus, builds an AudioTrack with a buffer of at least 120 ms, sets full volume and
	 * starts playback; returns false with error set on any failure, then sends a statistics
	 * record.
	 */
	private boolean initPlayer(int StreamType)
	{
		int bufferSize = 0;
		boolean success = false;

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int iMinBufSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );

		frameSize = sampleRate /50;

		success = true;

		// Any minimum below 320 fails, whether it is one of the error codes or a small positive
		// value.
		if ((iMinBufSize < 320)) {
			if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
				error = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
				bufferSize = iMinBufSize;
				success = false;
			} else if (iMinBufSize == AudioTrack.ERROR) {
				error = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
				bufferSize = iMinBufSize;
				success = false;
			} else {
				error = "[Player] ERROR: Buffer size too small, size: " + iMinBufSize;
				Logger.error(tag, error);
				bufferSize = iMinBufSize;

				success = false;
			}
		}
		else {
			/* Half the minimum buffer rounded up to whole frames, but at least 120 ms */
			bufferSize = (iMinBufSize >> 1) + frameSize;
			// Example at 8000 Hz with frameSize 160 and a minimum of 1024: (512 + 160) / 160 * 160
			// = 640, below 120 ms = 960 samples, so 960 is used and the track is built with 1920.
			bufferSize /= frameSize;
			bufferSize *= frameSize;

			int ExpectedSpeakerBufferSizeInMS = 120;
			int ExpectedSpeakerBufferSizeInSamples = (this.sampleRate * ExpectedSpeakerBufferSizeInMS) / 1000;
			if (bufferSize < ExpectedSpeakerBufferSizeInSamples)
				bufferSize = ExpectedSpeakerBufferSizeInSamples;
			Logger.info(tag, "<<+++ Speakerbuffersize @" + this.sampleRate + " Hz = " + bufferSize + " bytes " + (bufferSize * 1000 / this.sampleRate) + " ms +++>>");

			success = true;
		}

		CLock.getInstance().myLock();

		if (success)
		{
			// Focus comes before the track is built; each failure path below calls
			// abandonAudioFocus again.
			if (AudioController.getInstance().requestAudioFocus(StreamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				error = "[Player] ERROR: Request AudioFocus ["+StreamType+"] NOT GRANTED!";
				Logger.wtf(tag, "[" + this.getClass().getName() + ".Speaker()] " + error);

				success = false;
			}

			// running false here means stop() has already run, so no track is built.
			if (success && running)
			{
				try
				{
					track = new AudioTrack(StreamType, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1, AudioTrack.MODE_STREAM);
					if (track.getState() != AudioTrack.STATE_INITIALIZED)
					{
						error = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType + ", iSampleFreq = " + this.sampleRate + ", iBufferSize = " + (bufferSize << 1) + " (iAndroidMinBufferSize: " + iMinBufSize + ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + track.getState() + "]";
						success = false;
					}
				}
				catch (IllegalArgumentException e)
				{
					error = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType + ", iSampleFreq = " + this.sampleRate + ", iBufferSize = " + (bufferSize << 1) + " (iAndroidMinBufferSize: " + iMinBufSize + ") , Reason: " + e.toString();
					success = false;
				}
			}
			else
			{
				error = "[Player] ERROR: AudioTrack allready stopped before initialising, due to an error";
				success = false;
			}

			if (success)
			{
				Logger.info(tag, "[" + this.getClass().getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);
				// Full gain is set with setVolume from API 21 on and with setStereoVolume below
				// it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Logger.info(tag, "[" + this.getClass().getName() + "] > Speaker() -> call setVolumeLvl21()");
					setVolumeLvl21();
				}
				else
				{
					Logger.info(tag, "[" + this.getClass().getName() + "] > Speaker() -> call setVolumeLvl3()");
					setVolumeLvl3();
				}
				AudioController.getInstance().setAudioStreamType(StreamType);

				try
				{
					track.play();
					success = true;
				}
				catch (IllegalStateException e)
				{
					error = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();
					success = false;
					track.release();
					track = null;
					AudioController.getInstance().abandonAudioFocus();
				}
			}
			else
			{
				Logger.wtf(tag, "[" + this.getClass().getName() + ".InitPlayer()] " + error);
				if (track != null)
				{
					track.release();
					track = null;
				}

				AudioController.getInstance().abandonAudioFocus();
			}

		}

		CLock.getInstance().myUnlock();

		CLock.getInstance().myLock();
		// Sent after every attempt; Result holds the error text when it failed.
		KeyValueDataMessageBuilder cDataBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), StreamType);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), this.sampleRate);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), this.frameSize);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), bufferSize<<1);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_Result), success?"[Player] Initialization successful":error);
		cDataBuilder.Send();
		cDataBuilder.Release();
		CLock.getInstance().myUnlock();

		return success;
	}

	/**
	 * Returns true only when write or getPlaybackHeadPosition report a failure; a short write of
	 * any other size ends the loop without an error.
	 */
	private boolean playLoop()
	{
		Logger.info(tag, "[" + this.getClass().getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");

		System.gc();

		// With StartTime 0 the first pacing check finds far more than 20 ms elapsed, so the first
		// timed write follows the headroom writes without a sleep.
		long StartTime = 0L;
		long SamplesPlayed = 0;
		int LastPlayPosition = 0;

		long SamplesWritten = 0;

		short ai16Buffer[] = new short[this.frameSize];
		boolean abStopSpeaker = false;
		boolean bError = false;

		int iHeadRoomFrames = 5;

		// Writes up to 5 frames from Media to the track ahead of the timed loop.
		for (int i = 0; i < iHeadRoomFrames; i++) {
			if (running) {
				CLock.getInstance().myLock();
				Media.getInstance().GetSamplesForPlayer(this.frameSize, ai16Buffer);
				CLock.getInstance().myUnlock();
				if (track != null)
					SamplesWritten += Math.max(track.write(ai16Buffer, 0, this.frameSize), 0);
			}
		}
		while(!abStopSpeaker && running)
		{
			// result stays 0 when the track is gone or stopped, which then ends the loop through
			// the short-write branch.
			int result = 0;

			CLock.getInstance().myLock();
			Media.getInstance().GetSamplesForPlayer(this.frameSize, ai16Buffer);
			CLock.getInstance().myUnlock();

			if (running)
			{
				if ((track != null) && (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
				{
					result = track.write(ai16Buffer, 0, this.frameSize);
				}
				else {
					Logger.info(tag, "[" + this.getClass().getName() + "]Not playing anymore -> stop");
				}

				// Any count other than a full frame breaks the outer loop; only the three error
				// codes also set bError.
				if (result != this.frameSize)
				{
					if( result == android.media.AudioTrack.ERROR_INVALID_OPERATION ) {
						error = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
						abStopSpeaker = true;
						bError = true;
					}
					else if( result == android.media.AudioTrack.ERROR_BAD_VALUE ) {
						error = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
						abStopSpeaker = true;
						bError = true;
					}
					else if( result == android.media.AudioTrack.ERROR_DEAD_OBJECT) {
						error = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
						abStopSpeaker = true;
						bError = true;
					}
					else
					{
						error = "[Player] ERROR: No bytes are written?";
					}

					Logger.error(tag, "AudioTrack.write -> " + error);
					break;
				}
				// write() with a short array returns a count of samples. Because the audio is
				// mono, this matches the head position in frames, so SamplesWritten and
				// SamplesPlayed share one unit.
				if( result > 0 ) {
					SamplesWritten += result;
				}
			}

			long fTime = System.currentTimeMillis();
			// Sleeps the rest of 20 ms since StartTime: StartTime 1000 and now 1006 give a 14 ms
			// sleep, and fTime becomes 1020.
			long correctionTime = 20 - (fTime - StartTime);
			if ((!abStopSpeaker) && (correctionTime > 0L)) {
				try {
					Thread.sleep(correctionTime);
				} catch (InterruptedException ignored) { }

				fTime += (correctionTime - 0L);
			}

			int iNewPlayBackPos;
			if ((!abStopSpeaker) && (running))
			{
				try
				{
					iNewPlayBackPos = track.getPlaybackHeadPosition();
				}
				catch (IllegalStateException e)
				{
					error = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
					abStopSpeaker = true;
					bError = true;
					Logger.error(tag, error);
					iNewPlayBackPos = LastPlayPosition;
				}
			}
			else
				iNewPlayBackPos = LastPlayPosition;


			// SamplesPlayed and the headroom are updated only when the head has moved since the
			// last pass.
			if ((!abStopSpeaker) && (iNewPlayBackPos != LastPlayPosition))
			{
				SamplesPlayed += iNewPlayBackPos - LastPlayPosition;
				LastPlayPosition = iNewPlayBackPos;

				// Example with frameSize 160: 2400 written and 1760 played leave 640 ahead, 4
				// frames, so one more frame is written below.
				long SamplesAhead = SamplesWritten-SamplesPlayed;

				if ((SamplesAhead/this.frameSize) < iHeadRoomFrames)
				{
					int iFramesForHeadRoom = iHeadRoomFrames - (int) (SamplesAhead / this.frameSize);

					// Exactly zero samples ahead means the track ran dry, and Media is told so.
					if (running && (SamplesAhead == 0))
					{
						Logger.error(tag, "<* Speaker played empty detected *>" + ((float)SamplesAhead/(float)this.frameSize)+" frames ahead PlayPos ="+iNewPlayBackPos);

						CLock.getInstance().myLock();
						Media.getInstance().SpeakerBufferPlayedEmptyDetected();
						CLock.getInstance().myUnlock();
					}

					// A short write here breaks only this top-up loop; the error codes also set
					// abStopSpeaker, which ends the outer loop at its next check.
					for (int iFrame = 0; iFrame < iFramesForHeadRoom; iFrame++) {
						if (running) {
							CLock.getInstance().myLock();
							Media.getInstance().GetSamplesForPlayer(this.frameSize, ai16Buffer);
							CLock.getInstance().myUnlock();
						}

						result = 0;
						if (running) {
							if ((track != null) && (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
								result = track.write(ai16Buffer, 0, this.frameSize);
							else {
								Logger.info(tag, "[" + this.getClass().getName() + "]Not playing anymore -> stop");
							}
							if (result != this.frameSize) {
								if( result == android.media.AudioTrack.ERROR_INVALID_OPERATION ) {
									error = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
									abStopSpeaker = true;
									bError = true;
								}
								else if( result == android.media.AudioTrack.ERROR_BAD_VALUE ) {
									error = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
									abStopSpeaker = true;
									bError = true;
								}
								else if( result == android.media.AudioTrack.ERROR_DEAD_OBJECT) {
									error = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
									abStopSpeaker = true;
									bError = true;
								}
								else
								{
									error = "[Player] ERROR: No bytes are written?";
								}

								Logger.error(tag, "AudioTrack.write -> " + error);
								break;
							}
							if( result > 0 ) {
								SamplesWritten += result;
							}
						}
					}
				}


				// More than 7 frames ahead, for example 1200 samples with frameSize 160, adds a
				// wait of up to 20 ms counted from fTime, slowing writes until the head catches
				// up.
				if ((!abStopSpeaker) && (SamplesAhead > this.frameSize*7))
				{
					if (running)
					{
						long writeTime = System.currentTimeMillis();
						long headRoomCorrectionTime = 20 - (writeTime - fTime);
						if (headRoomCorrectionTime > 0) {
							try {
								Thread.sleep(headRoomCorrectionTime);
							} catch (InterruptedException ignored) {
							}
							writeTime += (headRoomCorrectionTime - 0);
						}
						fTime = writeTime;
					}
				}
				// The next pacing is measured from the end of this cycle's sleeps.
				StartTime = fTime;
			}
			else
				StartTime = fTime;

		}

		Logger.info(tag, "[" + this.getClass().getName() + "] > Speaker() -> not running anymore, stopped.");
		return bError;
	}



	/**
	 * Sets unity gain with setVolume; a failure is only logged.
	 */
	private void setVolumeLvl21()
	{
		float v = 1.0f;

		Logger.info(tag, "[" + this.getClass().getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(v));
		if (track != null)
		{
			int res = track.setVolume(v);
			if (res == AudioTrack.ERROR_INVALID_OPERATION)
				Logger.debug(tag, "[" + this.getClass().getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
		}
	}

	/**
	 * Sets unity gain on both channels with setStereoVolume; a failure is only logged.
	 */
	private void setVolumeLvl3()
	{
		float v = 1.0f;

		Logger.info(tag, "[" + this.getClass().getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(v));
		if (track != null)
		{
			int res = track.setStereoVolume(v, v);
			if (res == AudioTrack.ERROR_INVALID_OPERATION)
				Logger.debug(tag, "[" + this.getClass().getName() + "] > Speaker() -> setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
		}
	}

}
