// Stand-in for the native engine libGarleLin (not rebuilt): StateRegister's natives. Values are
// kept in memory (see ShadowStateView, which reads them back).
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Overview.StateRegister;

@Implements(StateRegister.class)
public class ShadowStateRegister {

    @Implementation
    protected void Set(String group, String key, String value) {
        ShadowStateView.set(group, key, value);
    }

    @Implementation
    protected void Set(String group, String key, int value) {
        ShadowStateView.set(group, key, String.valueOf(value));
    }

    @Implementation
    protected void Set(String group, String key, float value) {
        ShadowStateView.set(group, key, String.valueOf(value));
    }
}
