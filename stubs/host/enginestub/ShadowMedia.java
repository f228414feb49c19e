// Stand-in for the native engine libGarleLin (not rebuilt): Media's natives. There is no codec:
// the player gets silence and no codec is listed unless a test lists some. The microphone gain and
// speaker volume the app sets are kept for tests.
package enginestub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Media.Media;

@Implements(Media.class)
public class ShadowMedia {

    @Implementation
    protected void GetSamplesForPlayer(int count, short[] samples) {
        playerFrames.incrementAndGet();
        Arrays.fill(samples, 0, Math.min(count, samples.length), (short) 0);
    }

    @Implementation
    protected ArrayList GetSupportedCodecs() {
        Engine.sameRun();
        return new ArrayList<Media.TCodec>(codecs);
    }

    @Implementation
    protected void SetMicrophoneGainPercentage(int percentage) {
        Engine.sameRun();
        microphoneGain = percentage;
    }

    @Implementation
    protected void SetSpeakerVolumePercentage(int percentage) {
        Engine.sameRun();
        speakerVolume = percentage;
    }

    /** What the microphone thread hands over; kept for tests (at most the first second at 8 kHz). */
    @Implementation
    protected int MicrophoneData(short[] samples, int length) {
        for (int i = 0; i < length && microphoneSamples.size() < 8000; i++) microphoneSamples.add(samples[i]);
        return 0;
    }

    @Implementation
    protected void JavaAudioStopped(boolean stopped, String reason) {
        Engine.record("JavaAudioStopped " + stopped + " " + reason);
        audioStarted = false;
    }

    /** The engine stops the audio it started when its call ends (CallControl stand-in). */
    static void stopMicrophoneAndSpeaker() {
        if (audioStarted) Engine.later(() -> Engine.app().MediaStopMicrophoneAndSpeaker());
    }

    private static final List<Short> microphoneSamples = new CopyOnWriteArrayList<Short>();
    private static volatile boolean audioStarted;
    private static final java.util.concurrent.atomic.AtomicInteger playerFrames = new java.util.concurrent.atomic.AtomicInteger();
    private static final List<Media.TCodec> codecs = new CopyOnWriteArrayList<Media.TCodec>();
    private static volatile int microphoneGain = -1;
    private static volatile int speakerVolume = -1;

    static void reset() {
        codecs.clear();
        microphoneGain = -1;
        speakerVolume = -1;
        microphoneSamples.clear();
        audioStarted = false;
        playerFrames.set(0);
    }

    // Test hooks

    /** The codecs the engine lists from now on (none by default). */
    public static void setSupportedCodecs(Media.TCodec... supported) {
        Engine.sameRun();
        codecs.clear();
        codecs.addAll(Arrays.asList(supported));
    }

    /** The engine starts microphone and speaker for the running call (stopped again when the call ends). */
    public static void startMicrophoneAndSpeaker(int sampleRate) {
        Engine.sameRun();
        audioStarted = true;
        Engine.later(() -> Engine.app().MediaStartMicrophoneAndSpeaker(sampleRate, sampleRate, false));
    }

    /** The microphone samples that reached the engine (the first 8000). */
    public static List<Short> microphoneSamples() {
        Engine.sameRun();
        return new ArrayList<Short>(microphoneSamples);
    }

    /** How many frames the speaker has asked the engine for. */
    public static int playerFrames() {
        Engine.sameRun();
        return playerFrames.get();
    }

    /** True while the engine's audio is started and the app has not reported it stopped (JavaAudioStopped). */
    public static boolean audioRunning() {
        Engine.sameRun();
        return audioStarted;
    }

    /** The last microphone gain the app gave the engine, -1 if none. */
    public static int microphoneGain() {
        Engine.sameRun();
        return microphoneGain;
    }

    /** The last speaker volume the app gave the engine, -1 if none. */
    public static int speakerVolume() {
        Engine.sameRun();
        return speakerVolume;
    }
}
