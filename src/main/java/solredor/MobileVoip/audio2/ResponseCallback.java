package solredor.MobileVoip.audio2;

/**
 * Told once per MicrophoneThread run when the thread stops; error is true when it stopped
 * because of a failure, and message then says which.
 */
public interface ResponseCallback {
	void onMicThreadStopped(boolean error, String message);
}
