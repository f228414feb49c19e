// Stand-in for the native engine libGarleLin (not rebuilt): P2P's natives. Incoming sessions come
// from other users through the provider's server, so only a test starts one (incomingSession);
// the app's answer is logged.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;

@Implements(P2P.class)
public class ShadowP2P {

    @Implementation
    protected int EndSession(int ref, String sessionData) {
        Engine.record("EndSession #" + ref + " " + sessionData);
        return 0;
    }

    @Implementation
    protected int EndSessionWithResult(int ref, int callResult, String sessionData) {
        Engine.record("EndSession #" + ref + " " + IP2P.CallResult.parse(callResult) + " " + sessionData);
        return 0;
    }

    // Test hooks

    /** Another party calls this user; returns the session's reference. */
    public static int incomingSession(String otherParty, String otherPartyName) {
        int[] ref = new int[1];
        Engine.request(ref, "incoming session from " + otherParty);
        Engine.later(() -> Engine.app().P2PIncommingSession(ref[0], IP2P.SessionType.sessionTypeCall.getId(), otherParty, otherPartyName, ""));
        return ref[0];
    }

    /** The other party ends the session. */
    public static void endSession(int ref, String otherParty, IP2P.SessionResult result) {
        Engine.later(() -> Engine.app().P2PEndSession(ref, IP2P.SessionType.sessionTypeCall.getId(), otherParty, result.getId(), ""));
    }
}
