package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.ui.widgets.drawer.model.DrawerItem;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorTest {
    private static final String ON = "Proximity sensor: on", OFF = "Proximity sensor: off";

    /**
     * Looks up the drawer entry with this title as the list adapter holds it.
     */
    private static DrawerItem entry(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        // The drawer's title list leaves out header views but adapter positions count them, so the
        // header count is added. A title not in the drawer gives indexOf -1 and so a wrong
        // position.
        return (DrawerItem) list.getAdapter().getItem(AppHost.drawer(main).indexOf(title) + list.getHeaderViewsCount());
    }

    /** Taps the entry, and tells whether the drawer then started to close. */
    private static boolean tapClosesDrawer(MainActivity main, String title) {
        // Every state change during the tap is kept. STATE_SETTLING among them means the drawer
        // began to slide.
        final List<Integer> states = new ArrayList<Integer>();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        DrawerLayout.SimpleDrawerListener listener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        };
        drawer.addDrawerListener(listener);
        AppHost.openDrawerEntry(main, title);
        // Removed so that later taps in the same test are not recorded.
        drawer.removeDrawerListener(listener);
        return states.contains(DrawerLayout.STATE_SETTLING);
    }

    /**
     * Works on a copy, so the caller's list stays as it was. If `from` is absent, indexOf gives -1
     * and set throws.
     */
    private static List<String> with(List<String> titles, String from, String to) {
        List<String> result = new ArrayList<String>(titles);
        result.set(result.indexOf(from), to);
        return result;
    }

    @Test
    public void theUserSwitchesTheSensorOffAndOnFromTheDrawer() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        List<String> before = AppHost.drawer(main);
        assertTrue(before.toString(), before.contains(ON));
        assertEquals(R.drawable.ic_nav_proximity_on, entry(main, ON).getIconRes());
        assertTrue(AudioSettings.getInstance().isProximitySensorEnabled());

        assertFalse("this entry leaves the drawer open", tapClosesDrawer(main, ON));
        assertEquals(with(before, ON, OFF), AppHost.drawer(main));
        assertEquals(R.drawable.ic_nav_proximity_off, entry(main, OFF).getIconRes());
        assertFalse(AudioSettings.getInstance().isProximitySensorEnabled());
        // Off is stored as 0. The -1 default tells a missing key apart from a stored value.
        assertEquals(0, MobileApplication.instance.configurationStore.getInt("EnableProximitySensor", -1));
        assertEquals("Proximity Sensor is disabled", AppHost.toast());

        AppHost.openDrawerEntry(main, OFF);
        assertEquals(before, AppHost.drawer(main));
        assertEquals(R.drawable.ic_nav_proximity_on, entry(main, ON).getIconRes());
        assertTrue(AudioSettings.getInstance().isProximitySensorEnabled());
        assertEquals("Proximity Sensor is enabled", AppHost.toast());
    }

    @Test
    public void aNewStartBuildsTheEntryFromTheStoredSettingAndOtherEntriesCloseTheDrawer() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        // Tapping the "on" entry turns the sensor off and stores that, so the next start must
        // build the "off" entry from storage.
        AppHost.openDrawerEntry(main, ON);
        main.finish();

        main = AppHost.start();
        assertTrue(AppHost.drawer(main).contains(OFF));
        assertEquals(R.drawable.ic_nav_proximity_off, entry(main, OFF).getIconRes());

        // Unlike the proximity entry, an ordinary entry starts the drawer closing.
        assertTrue(tapClosesDrawer(main, "Volume control"));
    }
}
