// Stand-in for the device's speaker: the host's AudioTrack (Robolectric's shadow) plays only byte
// writes, and its 16-bit write(short[], int, int) takes nothing and returns 0. This shadow of that
// one method, registered in robolectric.properties, hands the samples to the host's track as the
// 16-bit PCM bytes they are, so they move its play head and reach its data listeners
// (ShadowAudioTrack.addAudioDataListener), and returns the count of samples taken.
package hostlauncher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class DeviceSpeaker extends ShadowAudioTrack {
    @Implementation
    protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        ByteBuffer pcm = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int bytes = native_write_byte(pcm.array(), 0, sizeInShorts * 2, AudioFormat.ENCODING_PCM_16BIT, true);
        return bytes < 0 ? bytes : bytes / 2;
    }
}
