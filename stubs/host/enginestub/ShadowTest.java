// Stand-in for the native engine libGarleLin (not rebuilt): Test's natives. The self-test reports
// its step (the data connection, as the app sees it) and then its result (failed when offline, or
// with the texts a test set).
package enginestub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Test.Test;

@Implements(Test.class)
public class ShadowTest {
    private static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    private static volatile String[] failure;

    @Implementation
    protected int Start(int[] refOut, String connectionName) {
        int ref = Engine.request(refOut, "TestStart " + connectionName);
        Engine.later(() -> {
            boolean online = Engine.app().ConnectionsIsDataConnectionAvailable();
            if (cancelled.contains(ref)) return;
            Engine.app().TestTestDataEachStep(ref, "Data connection", online ? "OK" : "Failed");
            Engine.step();
            if (cancelled.contains(ref)) return;
            String[] texts = failure;
            if (online && texts == null) {
                Engine.app().TestResultOk(ref);
            } else if (texts != null) {
                Engine.app().TestResultFailed(ref, false, true, texts[0], texts[1], texts[2]);
            } else {
                Engine.app().TestResultFailed(ref, false, false, "", "", "");
            }
        });
        return 0;
    }

    @Implementation
    protected void Cancel(int ref) {
        Engine.record("TestCancel #" + ref);
        cancelled.add(ref);
    }

    static void reset() {
        cancelled.clear();
        failure = null;
    }

    // Test hooks

    /** The self-test fails with these texts of the provider's test server, in ITestResultFailed's order. */
    public static void failWith(String explanation, String legalText, String subject) {
        Engine.sameRun();
        failure = new String[] {explanation, legalText, subject};
    }
}
