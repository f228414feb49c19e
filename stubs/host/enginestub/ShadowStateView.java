// Stand-in for the native engine libGarleLin (not rebuilt): StateView's natives. The state register
// is an in-memory map of groups and keys plus the list of changes.
package enginestub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Overview.StateView;

@Implements(StateView.class)
public class ShadowStateView {
    private static final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
    private static final List<StateView.StateChange> changes = new ArrayList<StateView.StateChange>();

    static synchronized void set(String group, String key, String value) {
        Engine.sameRun();
        Map<String, String> values = groups.get(group);
        if (values == null) {
            values = new LinkedHashMap<String, String>();
            groups.put(group, values);
        }
        if (!String.valueOf(value).equals(values.put(key, value))) {
            changes.add(new StateView.StateChange(group, new Date(), key, value));
        }
    }

    @Implementation
    protected StateView.Group[] GetGroups() {
        Engine.sameRun();
        synchronized (ShadowStateView.class) {
            List<StateView.Group> result = new ArrayList<StateView.Group>();
            for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
                List<StateView.KeyValue> keyValues = new ArrayList<StateView.KeyValue>();
                for (Map.Entry<String, String> value : group.getValue().entrySet()) {
                    keyValues.add(new StateView.KeyValue(value.getKey(), value.getValue()));
                }
                result.add(new StateView.Group(group.getKey(), keyValues.toArray(new StateView.KeyValue[keyValues.size()])));
            }
            return result.toArray(new StateView.Group[result.size()]);
        }
    }

    /** The latest changes, oldest first. */
    @Implementation
    protected StateView.StateChange[] GetStateChanges(int maxCount) {
        Engine.sameRun();
        synchronized (ShadowStateView.class) {
            List<StateView.StateChange> latest = changes.subList(Math.max(0, changes.size() - Math.max(0, maxCount)), changes.size());
            return latest.toArray(new StateView.StateChange[latest.size()]);
        }
    }

    static synchronized void reset() {
        groups.clear();
        changes.clear();
    }
}
