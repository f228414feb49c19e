package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GarleLin.Overview.StateRegister;
import shared.MobileVoip.EventLog2;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

/** The test screen is switched on for builds on the test network (values-mcc001). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class OverviewTest {
    private MainActivity main;

    /**
     * Every click is followed by AppHost.idle, so callers never call it themselves.
     */
    private void tap(int id) { main.findViewById(id).performClick(); AppHost.idle(); }

    /** Each group the overview lists, with its "key: value" rows. */
    private Map<String, List<String>> groups() {
        ListView list = main.findViewById(R.id.ListViewOverviewGroups);
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no recycled view makes the adapter build each row fresh, so groups scrolled
            // out of sight are read too.
            View row = list.getAdapter().getView(i, null, list);
            ViewGroup table = row.findViewById(R.id.tableOverviewGroupRow);
            List<String> values = new ArrayList<String>();
            for (int r = 0; r < table.getChildCount(); r++) {
                ViewGroup cells = (ViewGroup) table.getChildAt(r);
                // Cell 0 is the key and cell 2 the value, and cell 1 is skipped. "Operator: 26201"
                // therefore means the key text already ends in the colon.
                values.add(((TextView) cells.getChildAt(0)).getText() + " " + ((TextView) cells.getChildAt(2)).getText());
            }
            // A LinkedHashMap keeps the groups in list order. If a group name repeats, its later
            // rows replace the earlier ones.
            groups.put(((TextView) row.findViewById(R.id.textViewOverviewGroupRowGroupName)).getText().toString(), values);
        }
        return groups;
    }

    /** The rows of the event list as "type info". */
    private List<String> events() {
        ListView list = main.findViewById(R.id.ListViewEventRows);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.event_type)).getText() + " " + ((TextView) row.findViewById(R.id.event_info)).getText());
        }
        return rows;
    }

    @Test
    public void theTesterReadsTheStateGroupsTheirChangesAndTheEvents() throws InterruptedException {
        main = AppHost.openDebugPage();
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator is set before the overview opens, so the Phone group is built from it.
        shadowOf(phone).setSimOperator("26201");
        tap(R.id.ButtonShowOverview);
        List<String> values = groups().get("Phone");
        // Operator 26201 is expected to split into country code 262 and operator code 01, shown
        // without its leading zero as 1.
        assertTrue(values.toString(), values.containsAll(Arrays.asList("Operator: 26201", "CountryCode: 262", "OperatorCode: 1")));

        // a value the engine registers shows after Refresh, and among the changes
        StateRegister.instance.Set("Call", "State", "Connected");
        tap(R.id.ButtonOverviewRefresh);
        // The whole group is compared, so the Call group must hold exactly this one row.
        assertEquals("[State: Connected]", groups().get("Call").toString());
        tap(R.id.ButtonOverviewChanges);
        List<String> changes = events();
        // In the change list the newest change comes last, unlike the event list below, which puts
        // the newest first.
        assertEquals("Call State=Connected", changes.get(changes.size() - 1));
        // Changes from opening the overview are listed as well, so the Phone values read above
        // appear here.
        assertTrue(changes.toString(), changes.contains("Phone CountryCode=262"));

        // Two back presses step back from the changes list and the overview to the debug page that
        // holds the radio button.
        main.onBackPressed();
        AppHost.idle();
        main.onBackPressed();
        AppHost.idle();
        // a change on the debug page is logged; the list shows the latest events, newest first
        tap(R.id.RadioButton_SLESAudioMethode);
        // The log entry is not written by the time the tap returns. This polls every 10 ms for up
        // to 5 seconds until the newest event is the audio-method change, and after that the
        // assertions report it.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (EventLog2.INSTANCE.getRecentEvents(1).get(0).info.startsWith("SetPreferredAudioMethod")) break;
        }
        tap(R.id.ButtonShowEventList);
        List<String> events = events();
        assertEquals("PHN SetPreferredAudioMethod ref: OpenSLES", events.get(0));
        // The event list shows at most 100 of the latest events.
        assertTrue(events.size() <= 100);
        assertTrue(events.toString(), events.contains("APP Voip base is Started"));
        // With the newest first, the log-on is expected above the base start that came before it.
        assertTrue(events.toString(), events.indexOf("USR User state: LoggedOn") < events.indexOf("APP Voip base is Started"));
    }
}
