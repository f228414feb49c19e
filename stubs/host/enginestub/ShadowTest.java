// Stand-in for the native engine libGarleLin (not rebuilt): Test's natives. The self-test reports
// its step (the data connection, as the app sees it) and then its result.
package enginestub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Test.Test;

@Implements(Test.class)
public class ShadowTest {
    private static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

    @Implementation
    protected int Start(int[] refOut, String connectionName) {
        int ref = Engine.request(refOut, "TestStart " + connectionName);
        Engine.later(() -> {
            boolean online = Engine.app().ConnectionsIsDataConnectionAvailable();
            if (cancelled.contains(ref)) return;
            Engine.app().TestTestDataEachStep(ref, "Data connection", online ? "OK" : "Failed");
            Engine.step();
            if (cancelled.contains(ref)) return;
            if (online) {
                Engine.app().TestResultOk(ref);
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
    }
}
