// Stand-in for the native engine libGarleLin (not rebuilt): LocalAccess's natives. Local access
// numbers come only from the provider's server: a request is answered with the number a test set,
// else with an error. The own number and the wizard flag are kept.
package enginestub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;

@Implements(LocalAccess.class)
public class ShadowLocalAccess {
    private static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    private static volatile String accessNumber;
    private static volatile String ownNumber = "";
    private static volatile boolean wizardCompleted;
    private static volatile int requestResult;
    private static volatile ILocalAccess.ELocalAccessResult error = ILocalAccess.ELocalAccessResult.Unspecified;

    @Implementation
    protected int RequestLocalAccessNumber(int[] refOut, String number, int countryCode, int flags) {
        int ref = Engine.request(refOut, "RequestLocalAccessNumber " + number + " " + countryCode);
        if (requestResult != 0) return requestResult;
        String answer = accessNumber;
        ILocalAccess.ELocalAccessResult refusal = error;
        Engine.later(() -> {
            if (cancelled.remove(ref)) return;
            if (answer != null) {
                Engine.app().LocalAccessResultOk(ref, answer);
            } else {
                Engine.app().LocalAccessResultError(ref, refusal.getId(), "");
            }
        });
        return 0;
    }

    @Implementation
    protected int CancelRequest(int ref) {
        cancelled.add(ref);
        return 0;
    }

    @Implementation
    protected boolean IsLocalAccessAllowed() {
        return true;
    }

    @Implementation
    protected String GetOwnNumber() {
        Engine.sameRun();
        return ownNumber;
    }

    @Implementation
    protected void SetOwnNumber(String number) {
        Engine.sameRun();
        ownNumber = number == null ? "" : number;
    }

    @Implementation
    protected boolean GetWizardCompleted() {
        Engine.sameRun();
        return wizardCompleted;
    }

    @Implementation
    protected void SetWizardCompleted() {
        Engine.sameRun();
        wizardCompleted = true;
    }

    static void reset() {
        cancelled.clear();
        accessNumber = null;
        ownNumber = "";
        wizardCompleted = false;
        requestResult = 0;
        error = ILocalAccess.ELocalAccessResult.Unspecified;
    }

    /** The local access number the next requests are answered with; null answers with an error. */
    public static void setLocalAccessNumber(String number) {
        Engine.sameRun();
        accessNumber = number;
    }

    /** The error the requests are answered with while no number is set (Unspecified by default). */
    public static void setLocalAccessError(ILocalAccess.ELocalAccessResult result) {
        Engine.sameRun();
        error = result;
    }

    /** The code RequestLocalAccessNumber returns from now on (0 accepts the request; e.g. 9000, 9001 refuse it). */
    public static void setRequestResult(int code) {
        Engine.sameRun();
        requestResult = code;
    }
}
