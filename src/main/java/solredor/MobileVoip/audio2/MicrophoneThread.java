/*
 * Captures mono 16-bit PCM from the device microphone on its own thread and hands each 20 ms frame
 * to Media.MicrophoneData. run tries the voice-communication source first and the plain mic source
 * second, each through initRecorder followed by recordLoop, then reports the outcome through
 * listener.onMicThreadStopped. The recorder, running and stopRequested are shared with stop(),
 * which may be called from another thread. Creating, reading and releasing the recorder all happen
 * under the global CLock, so stop cannot release it in the middle of a read. stopRequested lets a
 * stop that arrives before run keep the recorder from ever being created.
 */
package solredor.MobileVoip.audio2;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.services.CrashReporter;
import solredor.VoipStunt.R;

public class MicrophoneThread implements Runnable {

	Context context;

	/**
	 * Called by stop() with no error and again at the end of run() with the error flag and text; a
	 * null listener only skips those calls.
	 */
	ResponseCallback listener;
	/**
	 * Text of the last failure, set by initRecorder or recordLoop and passed to the listener; run
	 * resets it to empty when it starts.
	 */
	String error;
	String tag;
	int sampleRate;
	/**
	 * Samples per read, 0 until initRecorder sets it to sampleRate / 50, which is 20 ms of audio:
	 * 16000 Hz gives 320 samples.
	 */
	int frameSize;

	AudioRecord recorder;
	/**
	 * True while capture should go on; run derives it from stopRequested, stop() clears it under
	 * CLock, and recordLoop checks it before each read.
	 */
	boolean running;
	/**
	 * Volatile so a stop() on another thread is seen by run and initRecorder; run clears it at the
	 * end so the object can be run again.
	 */
	private volatile boolean stopRequested = false;

	public MicrophoneThread(int sampleRate, Context context, ResponseCallback listener) {
		this.listener = listener;
		this.sampleRate = sampleRate;
		this.frameSize = 0;
		this.context = context;
		this.running = false;
		this.tag = "media_recorder";
		this.error = "";
	}

	/**
	 * Shuts down on a separate thread, so the caller never blocks while the recorder drains.
	 * running is cleared under CLock, so initRecorder sees it either before or after it creates
	 * the recorder, never halfway. If no recorder exists yet, running is cleared and the stop
	 * request is recorded, and initRecorder then refuses to create one.
	 */
	public void stop()
	{
		Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) (" + recorder + ")");
		stopRequested = true;
		if (recorder != null)
		{
			new Thread(new Runnable() {
				public void run()
				{
					CLock.getInstance().myLock();

					running = false;
					try
					{
						if (recorder != null)
						{
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
							{
								recorder.stop();
								Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Waiting");
								while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
								{
									android.os.SystemClock.sleep(5);
								}
							}

							Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Releasing");
							recorder.release();
							recorder = null;

							if (listener != null)
							{
								Logger.info(tag, "[" + this.getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
								listener.onMicThreadStopped(false, "");
							}
							Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() - Stopped");
						}
					}
					catch (Throwable e)
					{
						Logger.wtf(tag, "Exception while stopping player: " + e.toString());
					}

					CLock.getInstance().myUnlock();
				}
			}).start();
		}
		else
		{
			running = false;
			Logger.info(tag, "[" + this.getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + recorder);
		}
	}

	/**
	 * Runs on the capture thread and always ends by calling the listener, whether capture ended
	 * normally, failed to start or threw.
	 */
	@Override
	public void run() {

		boolean error = false;
		// A stop() that came before run started leaves running false, so initRecorder will refuse
		// to build a recorder.
		running = !stopRequested;
		this.tag = "media_recorder [" + Thread.currentThread().getId() + "] ";
		this.error = "";

		try
		{
			// If the voice-communication source fails, initRecorder has already released anything
			// it built, so the plain mic source starts from no recorder.
			if (initRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION))
				error = recordLoop();
			else if (initRecorder(MediaRecorder.AudioSource.MIC))
				error = recordLoop();
			else
			{
				error = true;
				running = false;
			}
		}
		catch (Throwable e)
		{
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run() Exception occured in Microphone thread: " + e.toString());
			error = true;
			running = false;
		}

		// On failure the recorder is released here and the echo canceller mode goes back to 1, the
		// value used with the voice-communication source.
		if (error)
		{
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run() Error occured, cleanup AudioRecord, error: " + this.error);
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}
			AudioSettings.getInstance().setEchoCancellerMode(1);
		}

		// The callback and the reset of stopRequested happen as one step under CLock, so other
		// CLock holders never see one without the other.
		CLock.getInstance().myLock();
		if (listener != null)
		{
			Logger.info(tag, "[" + this.getClass().getName() + "] > run(), MicThread is STOPPED!!");
			listener.onMicThreadStopped(error, this.error);
		}
		else
			Logger.debug(tag, "[" + this.getClass().getName() + "] > run(), No interface mic stopped!!");
		stopRequested = false;

		CLock.getInstance().myUnlock();
	}

	/**
	 * Builds and starts an AudioRecord for one source; returns false with error set when a step
	 * fails, and afterwards sends a statistics record of the attempt.
	 */
	private boolean initRecorder(int MicSource) {
		int bufferSize = 0x1800;
		boolean Success = true;

		// The plain mic source runs with echo canceller mode 0, the voice-communication source
		// with mode 1.
		if (MicSource == MediaRecorder.AudioSource.MIC)
			AudioSettings.getInstance().setEchoCancellerMode(0);
		else
			AudioSettings.getInstance().setEchoCancellerMode(1);

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// One frame is 20 ms: 8000 Hz gives 160 samples, 48000 Hz gives 960.
		frameSize = sampleRate / 50;

		int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		Success = true;
		// The default 0x1800 is kept when the platform minimum is between 1 and 0x1000, a larger
		// minimum replaces it, and the two error codes fail the attempt. Example: a minimum of
		// 3584 keeps 0x1800; a minimum of 7680 is used as it is.
		if ((iAndroidMinBufferSize <= 0) || (iAndroidMinBufferSize > 0x1000))
		{
			if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE)
			{
				error = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
				bufferSize = iAndroidMinBufferSize;
				Success = false;
			}
			else if (iAndroidMinBufferSize == AudioRecord.ERROR)
			{
				error = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
				bufferSize = iAndroidMinBufferSize;
				Success = false;
			}
			else {
				bufferSize = iAndroidMinBufferSize;
				Success = true;
			}
		}

		CLock.getInstance().myLock();

		if (Success)
		{
			if (running && !stopRequested)
			{
				try
				{
					// The size passed is twice bufferSize, so the default 0x1800 becomes 0x3000.
					recorder = new AudioRecord(MicSource, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1);
					if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
					{
						error = "[Recorder] ERROR: Invalid argument used, iMicSource :" + MicSource + ", iSampleFreq: " + this.sampleRate + " iBufferSize: " + (bufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + recorder.getState() + "]";
						Success = false;
					}
				}
				catch (IllegalArgumentException e)
				{
					error = "[Recorder] ERROR: Invalid argument used, iMicSource :" + MicSource + ", iSampleFreq: " + this.sampleRate + " iBufferSize: " + (bufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
					CrashReporter.log(this.getClass().getName() + ".Mic() ->" + error);
					Success = false;
				}
			}
			else
			{
				error = "[Recorder] ERROR: AudioRecorder allready stopped before initialising, due to an error";
				Success = false;
			}

			if (Success)
			{
				try
				{
					recorder.startRecording();
					Success = true;
				}
				catch (IllegalStateException e)
				{
					error = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
					CrashReporter.log(this.getClass().getName() + ".Mic() ->" + error);
					Success = false;
					// Released on failure so the next source attempt in run starts without a
					// recorder.
					recorder.release();
					recorder = null;
				}
			}
			else
			{
				Logger.wtf(tag, "[" + this.getClass().getName() + ".InitRecorder()] " + error);
				if (recorder != null)
				{
					recorder.release();
					recorder = null;
				}
			}
		}

		CLock.getInstance().myUnlock();

		CLock.getInstance().myLock();
		// The record is sent for failed attempts too; Result then carries the error text, and
		// after a min-buffer error the buffer size is that negative code doubled.
		KeyValueDataMessageBuilder cDataBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), MicSource);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), this.sampleRate);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), frameSize);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), bufferSize<<1);
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioSettings.getInstance().getEchoCancellerMode());
		cDataBuilder.Add( context.getResources().getString(R.string.StatisticsBuilderKey_Result), Success?"[Recorder] Initialization successful":error);
		cDataBuilder.Send();
		cDataBuilder.Release();
		CLock.getInstance().myUnlock();

		return Success;
	}

	/**
	 * Reads one frame about every 20 ms until running is cleared or a read returns an error code,
	 * passing each full read to Media; returns true only for a read error.
	 */
	private boolean recordLoop() {
		boolean abStopRecording = false;
		boolean bError = false;
		this.error = "";

		short[] ai16Buffer;
		ai16Buffer = new short[frameSize];

		long startTime = System.currentTimeMillis();
		long expectedTime = 20L;

		try {
			Thread.sleep(expectedTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		while (!abStopRecording && running) {
			long endTime = System.currentTimeMillis();
			// Example: startTime 1000 and endTime 1005 give correctionTime 15, so the thread
			// sleeps 15 ms and endTime becomes 1018, aiming the next wake at 1038.
			long correctionTime = expectedTime - (endTime - startTime);
			if (correctionTime > 0L) {
				try {
					Thread.sleep(correctionTime);
				} catch (InterruptedException ignored) {
				}

				endTime += correctionTime - 2L;
			}

			int read = 0;
			// The read happens under CLock and only while running, so stop(), which clears running
			// under the same lock, cannot release the recorder during a read.
			CLock.getInstance().myLock();
			if (running)
			{
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					read = recorder.read(ai16Buffer, 0, frameSize);
			}
			CLock.getInstance().myUnlock();

			// A read of 0 is only logged and the loop goes on; ERROR_INVALID_OPERATION and
			// ERROR_BAD_VALUE end it with an error.
			if (running && (read > 0)) {
				CLock.getInstance().myLock();
				Media.getInstance().MicrophoneData(ai16Buffer, read);
				CLock.getInstance().myUnlock();

				startTime = endTime;
			} else {
				if (read == android.media.AudioRecord.ERROR_INVALID_OPERATION) {
					abStopRecording = true;
					bError = true;
					error = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
					Logger.debug(tag, error);
					recorder.release();
				} else if (read == android.media.AudioRecord.ERROR_BAD_VALUE) {
					abStopRecording = true;
					bError = true;
					error = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
					Logger.debug(tag, error);
					recorder.release();
				} else {
					Logger.info(tag, "[" + this.getClass().getName() + "] > StartRecorder() -> READING 0 bytes???.");
				}

				startTime = endTime;
			}
		}
		Logger.info(tag, "[" + this.getClass().getName() + "] > StartRecorder() -> not running anymore, stopped.");
		return bError;
	}
}
