/*
 * Gives access to native audio functions through one lazily created instance. The functions cover
 * echo-canceller frame tracing, filling player sample buffers, passing microphone samples, and
 * mute, gain and volume settings. TCodec is a plain holder for one codec's numeric parameters and
 * its description.
 */
package GarleLin.Media;

import java.util.ArrayList;

public class Media {
	private static Media instance = null;

	private Media() {
	}
	/**
	 * Init runs once, right after construction on the first call, so every caller gets an
	 * initialised instance.
	 */
	public static Media getInstance() {
	    if(instance == null) {
	    	instance = new Media();
	    	instance.Init();
	    }
	    return instance;
	
	}
	public native int GetEchoCancellerSamplesPerFrame();
	public native boolean GetEchoCancellerTraceFrame( short samples[], short samples2[] );
	public native void GetSamplesForPlayer( int count, short samples[] );
	
	public native  int Init();
	public native  void    SetEchoCancellerTraceMaxBufferSize(int size );
	public native  void    JavaAudioStopped(boolean stopped, String reason );
	public native  void    SwitchAudioMethod();

	public native  void    MuteMicrophone(boolean mute );
	public native  void    SetMicrophoneGainPercentage(int percentage);
	public native  void    SpeakerBufferPlayedEmptyDetected();

	public native  void    SetSpeakerVolumePercentage(int percentage );


	public native  int  	MicrophoneData(short samples[], int length );

	/**
	 * The ArrayList is raw, so elements come back as Object and need a cast before use.
	 */
	public native ArrayList GetSupportedCodecs();
	
	/**
	 * All fields are private and are set only by the constructor, so a TCodec never changes after
	 * it is created.
	 */
	public static class TCodec
	{
		private int	codec;
		private int	dataRate;
		private int	sampleRate;
		private int frameTime;
		private String	description;

		public TCodec(int codec,  int dataRate, int sampleRate, int frameTime, String description)
		{
			this.codec = codec;
			this.dataRate = dataRate;
			this.sampleRate = sampleRate;
			this.frameTime = frameTime;

			this.description = description;
		}

		public int getCodec()
		{
			return codec;
		}

		public int getDataRate()
		{
			return dataRate;
		}

		public int getSampleRate()
		{
			return sampleRate;
		}

		public int getFrameTime()
		{
			return frameTime;
		}

		public String getDescription()
		{
			return description;
		}
	}

}
