// Stand-in for the native engine libGarleLin (not rebuilt): Phone2PhoneControl's natives. A
// call-back call dials the A number, which connects while the B number rings, then both are
// connected; EndCall ends it. Charges are not known (server side) unless a test sets one.
package enginestub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.CallInformation.PhoneState;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

@Implements(Phone2PhoneControl.class)
public class ShadowPhone2PhoneControl {
    private static final class Call {
        final String a, b;
        volatile PhoneState aState = PhoneState.psDialing, bState = PhoneState.psIdle;
        volatile long connectedAt;

        Call(String a, String b) {
            this.a = a;
            this.b = b;
        }

        int secs(PhoneState state) {
            return state == PhoneState.psConnected ? (int) ((System.currentTimeMillis() - connectedAt) / 1000) : 0;
        }
    }

    private static final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();

    @Implementation
    protected boolean IsPhone2PhoneAllowed() {
        return true;
    }

    @Implementation
    protected int StartCall(int[] refOut, String aNumber, String bNumber) {
        int ref = Engine.request(refOut, "Phone2PhoneStartCall " + aNumber + " " + bNumber);
        Call call = new Call(aNumber, bNumber);
        calls.put(ref, call);
        Engine.later(() -> {
            update(ref, call);
            Engine.step();
            call.connectedAt = System.currentTimeMillis();
            call.aState = PhoneState.psConnected;
            call.bState = PhoneState.psRinging;
            update(ref, call);
            Engine.step();
            call.bState = PhoneState.psConnected;
            update(ref, call);
        });
        return 0;
    }

    private static void update(int ref, Call call) {
        if (calls.get(ref) == call) {
            Engine.app().Phone2PhoneControlCallUpdate(ref, call.a, call.aState.getId(), call.secs(call.aState), chargeValid, setupCharge, tariff, interval,
                    call.b, call.bState.getId(), call.secs(call.bState), chargeValid, setupCharge, tariff, interval);
        }
    }

    @Implementation
    protected int EndCall(int ref) {
        Engine.record("Phone2PhoneEndCall #" + ref);
        if (calls.remove(ref) != null) {
            Engine.later(() -> Engine.app().Phone2PhoneControlCallEnd(ref, IPhone2PhoneControl.EndCause.Normal.getId(),
                    IPhone2PhoneControl.EndLocation.ASide.getId()));
        }
        return 0;
    }

    @Implementation
    protected IPhone2PhoneControl.CallInformation GetInformation(int ref) {
        Engine.sameRun();
        Call call = calls.get(ref);
        return call == null ? null : new IPhone2PhoneControl.CallInformation(call.a, call.aState.getId(), call.secs(call.aState), chargeValid, setupCharge, tariff, interval,
                call.b, call.bState.getId(), call.secs(call.bState), chargeValid, setupCharge, tariff, interval);
    }

    static void reset() {
        calls.clear();
        chargeValid = false;
        setupCharge = tariff = 0;
        interval = 0;
    }

    private static volatile boolean chargeValid;
    private static volatile long setupCharge, tariff;
    private static volatile int interval;

    /** Both legs report this charge (micro-units of the account's currency; tariff per interval seconds). */
    public static void setCharge(long setupMicro, long tariffMicro, int intervalSecs) {
        Engine.sameRun();
        setupCharge = setupMicro;
        tariff = tariffMicro;
        interval = intervalSecs;
        chargeValid = true;
    }
}
