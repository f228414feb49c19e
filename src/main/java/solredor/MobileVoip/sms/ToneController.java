// The interface of the call tones and ringer that CallController drives and ToneRinger implements.
package solredor.MobileVoip.sms;

public interface ToneController
{
	void startRinging();
	void stopRinging();
	void startRingback();
	void stopRingback();
	void playBusyTone();
	void playEndTone();
	void playErrorTone();
}
