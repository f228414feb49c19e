/*
 * Runs the microphone and speaker as two separate threads and tracks each with its own
 * ThreadState. start() and stop() only request changes, and each thread reports back through
 * onMicThreadStopped or onSpeakerThreadStopped. Those callbacks move the state on, launch a
 * restart that was put off while the thread was still stopping, and, once both threads are down,
 * pass the combined error flag and message to Media.JavaAudioStopped. Both threads receive this
 * object as their callback, so the two callbacks share the stopped flags and the error fields.
 */
package solredor.MobileVoip.audio;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import solredor.MobileVoip.audio2.MicrophoneThread;
import solredor.MobileVoip.audio2.ResponseCallback;
import solredor.MobileVoip.audio2.ResponseHandler;
import solredor.MobileVoip.audio2.SpeakerThread;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.CrashReporter;

import shared.MobileVoip.MobileApplication;

public class AudioThreadController implements
		ResponseCallback,
		ResponseHandler {

	/* singleton object */
	private static AudioThreadController instance = null;
	
	MicrophoneThread micThread;
	SpeakerThread speakerThread;
	/**
	 * These rates are stored only when start() arrives while a thread is still stopping. The
	 * stopped callback later reads them to launch the replacement thread. The idle path passes the
	 * rate straight to the new thread instead.
	 */
	int m_iMicSampleRate;
	int m_iSpeakerSampleRate;
	
	/**
	 * stateStoppingStarting means a stop is still in progress and a start is already queued. Only
	 * the stopped callback moves a thread out of stateStopping or stateStoppingStarting.
	 */
	ThreadState micState = ThreadState.stateIdle;
	ThreadState speakerState = ThreadState.stateIdle;
	Context context = null;
	/**
	 * These flags are true while the thread is not running. Whichever callback finds the other
	 * flag already true is the last to stop, and it notifies Media.
	 */
	private boolean speakerStopped = true;
	private boolean micStopped = true;
	/**
	 * These fields collect errors from both threads for the final Media notification and are reset
	 * on each start().
	 */
	private boolean errorOccurred = false;
	private String errorMessage = "";
	
	private AudioThreadController() {
	}

	public static AudioThreadController getInstance() {
		if (instance == null) {
			instance = new AudioThreadController();
		}
		
		return instance;
	}
	
	enum ThreadState {
		stateIdle,
		stateRunning,
		stateStopping,
		stateStoppingStarting
	}

	/**
	 * If a thread is still stopping, the new rate is saved and the start is postponed. In
	 * stateRunning or stateStoppingStarting the call does nothing, so the rate is ignored. For
	 * example, start(8000) and then start(16000) during one stop restarts the thread at 8000.
	 */
	public void start(int iMicSampleRate, int iSpeakerSampleRate, Context c) {
		this.context = c;
		errorOccurred = false;
		errorMessage = "";
		
	    switch( this.micState )
	    {
	        case stateIdle:
	            {
	                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > Start() -> create CMicThread (state: stateIdle)");
	                this.micThread = new MicrophoneThread(iMicSampleRate, this.context, this);
	                Thread threadMic = new Thread(this.micThread);
	                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > Start() -> start Microphone thread");
	                threadMic.start();
	                this.micState = ThreadState.stateRunning;
	                this.micStopped = false;
	            }
	            break;

	        case stateStopping: this.m_iMicSampleRate = iMicSampleRate; this.micState = ThreadState.stateStoppingStarting; break;
	        case stateStoppingStarting: break;
	        case stateRunning: break;
	    }

	    switch( this.speakerState )
	    {
	        case stateIdle:
	            {
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > Start() -> create CSpeakerThread (r92)");
	            this.speakerThread = new SpeakerThread(iSpeakerSampleRate, this.context, this);
	            Thread threadSpeaker = new Thread(this.speakerThread);
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > Start() -> start Speaker thread - m_cSpeakerThread: " + 
	            			this.speakerThread + "(" + threadSpeaker + ")");
	            threadSpeaker.start();
	            this.speakerState = ThreadState.stateRunning;
	            this.speakerStopped = false;
	            }
	            break;

	        case stateStopping: this.m_iSpeakerSampleRate = iSpeakerSampleRate; this.speakerState = ThreadState.stateStoppingStarting; break;
	        case stateStoppingStarting: break;
	        case stateRunning: break;
	    }
	}

	/**
	 * Running threads are only asked to stop, and the move to idle happens in the callback. Moving
	 * stateStoppingStarting back to stateStopping cancels a queued restart.
	 */
	public void stop() {
	    switch( this.micState )
	    {
	        case stateIdle: break;
	        case stateStopping: break;
	        case stateStoppingStarting: this.micState = ThreadState.stateStopping; break;

	        case stateRunning:
	            {
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + 
	            		"] > Stop() -> stop Microphone thread, m_cMicThread: " + this.micThread);
	            this.micThread.stop();
	            this.micState = ThreadState.stateStopping;
	            }
	            break;
	    }

	    switch( this.speakerState )
	    {
	        case stateIdle: break;
	        case stateStopping: break;
	        case stateStoppingStarting: this.speakerState = ThreadState.stateStopping; break;

	        case stateRunning:
	            {
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + 
	            		"] > Stop() -> stop Speaker thread, m_cSpeakerThread: " + this.speakerThread);
	            this.speakerThread.stop();
	            this.speakerState = ThreadState.stateStopping;
	            }
	            break;
	    }
	}

	@Override
	public void onMicThreadStopped(boolean errorOccured, String error) {
	    Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > IMicThread_Stopped() -> m_bPlayerStopped: " + this.speakerStopped + 
	    		", errorOccured: " + errorOccured + ", error: " + error);
	    // The message is kept only while the speaker is still running. So when the speaker has
	    // already stopped, a mic error sets errorOccurred but leaves the earlier message, which
	    // may still be empty.
	    if( errorOccured )
	    {
	        this.errorOccurred = errorOccured;
	        if( !this.speakerStopped )
	            this.errorMessage = error;
	    }

	    this.micStopped = true;

	    // The speaker has already finished, so this callback is the last of the pair and reports
	    // the end of Java audio under CLock.
	    if( this.speakerStopped )
	    {
	    	CLock.getInstance().myLock();
	    	Trace.enter();
	    	try {
	    		Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: " + this.micState + ")");
	            Media.getInstance().JavaAudioStopped(this.errorOccurred,this.errorMessage);
			} finally {
	            Trace.exit();
	            CLock.getInstance().myUnlock();
			}
	    }

	    switch( this.micState )
	    {
	        case stateIdle: break;

	        // stateRunning here means the thread ended without stop() being called. On error,
	        // handleAudioError calls stop(), which briefly sets micState to stateStopping and also
	        // stops the speaker. The next line then forces micState to idle.
	        case stateRunning:
	            if( errorOccured )
	                handleAudioError(error);
	            this.micState = ThreadState.stateIdle;
	            break;

	        // This runs the start that was queued during the stop, using the rate saved in
	        // start().
	        case stateStoppingStarting:
	            {
	                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting");
	                this.micThread = new MicrophoneThread(this.m_iMicSampleRate, this.context, this);
	                Thread threadMic = new Thread(this.micThread);
	                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + 
	                		"] > IMicThread_Stopped() -> start new Microphone thread!, m_cMicThread: " + this.micThread + "(" + threadMic + ")");
	                threadMic.start();
	                this.micState = ThreadState.stateRunning;
	                this.micStopped = false;
	                break;
	            }

	        case stateStopping:
	            this.micState = ThreadState.stateIdle;
	            break;
	    }
	}

	@Override
	public void onSpeakerThreadStopped(boolean errorOccured, String error) {
	    Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > ISpeakerThread_Stopped() -> m_bRecorderStopped: " + 
	    		this.micStopped + ", errorOccured: " + errorOccured + ", error: " + error);
	    // This follows the same rule as the mic callback: the message is kept only while the
	    // microphone is still running.
	    if( errorOccured )
	    {
	        this.errorOccurred = errorOccured;
	        if( !this.micStopped )
	            this.errorMessage = error;
	    }

	    this.speakerStopped = true;
	    // The microphone has already finished, so this callback is the last to stop and notifies
	    // Media.
	    if( this.micStopped )
	    {
	    	CLock.getInstance().myLock();
	    	Trace.enter();
	    	try {
	    		Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > ISpeakerThread_Stopped() -> stop Java Audio!");
	    		Media.getInstance().JavaAudioStopped(this.errorOccurred,this.errorMessage);
	    	} finally {
	            Trace.exit();
	            CLock.getInstance().myUnlock();
	    	}
	    }

	    switch( this.speakerState )
	    {
	        case stateIdle: break;
	        // An unrequested end with an error runs handleAudioError, whose stop() also stops the
	        // microphone. The state is then forced to idle.
	        case stateRunning:
	            if( errorOccured )
	                handleAudioError(error);
	            this.speakerState = ThreadState.stateIdle;
	            break;

	        // This runs the queued restart with the rate saved in start().
	        case stateStoppingStarting:
	        {
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + 
	            		"] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
	            this.speakerThread = new SpeakerThread(this.m_iSpeakerSampleRate, this.context, this);
	            Thread threadSpeaker = new Thread(this.speakerThread);
	            Logger.info("MICSPEAKER", "[" + this.getClass().getName() + 
	            		"] > ISpeakerThread_Stopped() -> start new Speaker thread!, m_cSpeakerThread: " + this.speakerThread + 
	            		"(" + threadSpeaker + ")");
	            threadSpeaker.start();
	            this.speakerState = ThreadState.stateRunning;
	            this.speakerStopped = false;
	            break;
	        }

	        case stateStopping:
	            this.speakerState = ThreadState.stateIdle; break;
	    }
	}

	/**
	 * Reports the failure, stops both threads through stop(), and tells the call event handler if
	 * one is set, passing an empty string.
	 */
	private void handleAudioError(String error) {
		
		CrashReporter.log(this.getClass().getName() + ".speakerMicErrorOccuredWhileRunning() > " +
				"Failed to initialize audiotrack. You can not hear the " +
				"other party. (" + error + ")");
		Logger.error("MICSPEAKER", "[" + this.getClass().getName() + "] > speakerMicErrorOccuredWhileRunning()");
		stop();
		if (MobileApplication.instance.callEventHandler != null) {
			MobileApplication.instance.callEventHandler.onAudioFailure("");
        }
	}
}
