// Host fix (not app code): Robolectric's own TabHost shadow fakes tabs and finds the tab widget only
// through the activity, which a FragmentTabHost inflated in onCreateView is not attached to yet.
// These shadows, empty (over the ViewGroup one), registered in robolectric.properties, let the
// framework's TabHost and TabSpec run as on a device.
package hostlauncher;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
