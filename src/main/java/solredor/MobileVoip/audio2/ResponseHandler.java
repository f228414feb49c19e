package solredor.MobileVoip.audio2;

/**
 * Told once per SpeakerThread run when the thread stops; error is true when it stopped because
 * of a failure, and message then says which.
 */
public interface ResponseHandler {
	void onSpeakerThreadStopped(boolean error, String message);
}
