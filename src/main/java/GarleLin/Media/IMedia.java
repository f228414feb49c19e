package GarleLin.Media;

/**
 * Callbacks of the native media module that start and stop the platform audio.
 */
public interface IMedia {
	/**
	 * The microphone and speaker rates are passed separately, so the two may differ.
	 */
	public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRate, int iSpeakerSampleRate, boolean bEnableEchoCanceller);
	public void IMediaStopMicrophoneAndSpeaker();

	/**
	 * iQualityPercentage runs from 0 to 10.
	 */
	public void IMediaStreamPlayoutQuality(int iQualityPercentage);
	public void IMediaAudioMethodSwitched(int iAudioMethod);
}
