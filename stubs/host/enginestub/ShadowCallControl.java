// Stand-in for the native engine libGarleLin (not rebuilt): CallControl's natives. A dialled
// number rings, then connects; the user's EndCall ends it without further callbacks, as the app
// goes idle by itself. No codec or server: a test can hang up from the far end, and start the
// call's audio (ShadowMedia.startMicrophoneAndSpeaker), which the end of the call stops.
package enginestub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;

@Implements(CallControl.class)
public class ShadowCallControl {
    private static final Set<Integer> activeCalls = ConcurrentHashMap.newKeySet();
    private static volatile int lastCall;
    private static volatile Media.TCodec enforcedCodec;

    /** The String is the dialled number. */
    @Implementation
    protected int StartCall(int[] refOut, String number, int codec1, int codec2, int codec3, int codec4) {
        int ref = Engine.request(refOut, "StartCall " + number);
        activeCalls.add(ref);
        lastCall = ref;
        Engine.later(() -> {
            if (activeCalls.contains(ref)) Engine.app().CallcontrolRinging(ref);
            Engine.step();
            if (activeCalls.contains(ref)) Engine.app().CallcontrolConnected(ref);
        });
        return 0;
    }

    @Implementation
    protected int EndCall(int ref) {
        Engine.record("EndCall #" + ref);
        if (activeCalls.remove(ref)) ShadowMedia.stopMicrophoneAndSpeaker();
        return 0;
    }

    @Implementation
    protected int SendDtmf(int ref, String digits) {
        Engine.record("SendDtmf #" + ref + " " + digits);
        return 0;
    }

    @Implementation
    protected boolean IsVoipCallAllowed() {
        return true;
    }

    @Implementation
    protected void SetEnforcedCodec(Media.TCodec codec) {
        Engine.sameRun();
        enforcedCodec = codec;
    }

    @Implementation
    protected Media.TCodec GetEnforcedCodec() {
        Engine.sameRun();
        return enforcedCodec;
    }

    @Implementation
    protected void ResetEnforcedCodec() {
        Engine.sameRun();
        enforcedCodec = null;
    }

    static void reset() {
        activeCalls.clear();
        lastCall = 0;
        enforcedCodec = null;
    }

    // Test hooks

    /** The reference of the last call started. */
    public static int lastCall() {
        Engine.sameRun();
        return lastCall;
    }

    /** The far end hangs up the last call (end cause 1, normal). */
    public static void hangUp() {
        Engine.sameRun();
        int ref = lastCall;
        if (activeCalls.remove(ref)) {
            ShadowMedia.stopMicrophoneAndSpeaker();
            Engine.later(() -> Engine.app().CallcontrolEnd(ref, 1));
        }
    }
}
