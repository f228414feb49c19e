// Stand-in for the native engine libGarleLin (not rebuilt): Media's natives. There is no codec:
// the player gets silence and no codec is listed.
package enginestub;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Media.Media;

@Implements(Media.class)
public class ShadowMedia {

    @Implementation
    protected void GetSamplesForPlayer(int count, short[] samples) {
        Arrays.fill(samples, 0, Math.min(count, samples.length), (short) 0);
    }

    @Implementation
    protected ArrayList GetSupportedCodecs() {
        return new ArrayList<Media.TCodec>();
    }
}
