package solredor.MobileVoip.ui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static List<String> rows(MainActivity main) {
        return Steps.rows((ListView) main.findViewById(R.id.ListViewHistory), R.id.history_calls_row_textview_contact);
    }

    @Test
    public void theUserBrowsesTheHistoryOpensACallAndRemovesANumber() {
        DeviceData.install();
        DeviceData.contact("Adam Ant", false, "+4940999888", Phone.TYPE_HOME);
        long now = System.currentTimeMillis();
        DeviceData.call("+4940999888", null, CallLog.Calls.OUTGOING_TYPE, now - 60_000); // no cached name: the contact's is shown
        DeviceData.call("+4940999888", "Adam Ant", CallLog.Calls.INCOMING_TYPE, now - 120_000);
        DeviceData.call("+4930123456", null, CallLog.Calls.MISSED_TYPE, now - DAY);
        DeviceData.call("+4989555666", "Bert Brown", CallLog.Calls.OUTGOING_TYPE, now - 5 * DAY);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttonhistory).performClick();
        AppHost.until("history named", () -> rows(main).contains("Adam Ant (2)"));
        // newest first; back-to-back calls with one number make one row with their count
        assertEquals(Arrays.asList("Adam Ant (2)", "+4930123456", "Bert Brown"), rows(main));

        Steps.tap(main.findViewById(R.id.ListViewHistory), 0);
        AppHost.until("details shown", () -> main.findViewById(R.id.ContactDetailsTextViewName) != null);
        assertEquals("Adam Ant", Steps.texts(main.findViewById(R.id.ContactDetailsTextViewName)).get(0));
        assertEquals(Arrays.asList("+4940999888"), ContactDetailsTest.column(main, R.id.ListViewPhoneList, R.id.phone_row_text));
        assertEquals(2, ((ListView) main.findViewById(R.id.ListViewHistoryDetailsCallsCalls)).getAdapter().getCount());
        main.onBackPressed();
        AppHost.idle();

        ListView list = main.findViewById(R.id.ListViewHistory);
        list.showContextMenuForChild(list.getChildAt(2));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppHost.until("row removed", () -> rows(main).equals(Arrays.asList("Adam Ant (2)", "+4930123456")));
        assertEquals(0, DeviceData.calls("+4989555666"));
        assertEquals(2, DeviceData.calls("+4940999888"));
    }

    @Test
    public void hiddenAndUnknownCallersOpenAsTheCodeBuildsThem() {
        DeviceData.install();
        long now = System.currentTimeMillis();
        DeviceData.call("-1", null, CallLog.Calls.INCOMING_TYPE, now - 60_000);
        DeviceData.call("+4930123456", null, CallLog.Calls.MISSED_TYPE, now - HOUR);
        DeviceData.call("-2", null, CallLog.Calls.INCOMING_TYPE, now - 2 * HOUR);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttonhistory).performClick();
        AppHost.until("history listed", () -> rows(main).size() == 3);
        // hidden callers show as "Private", a caller without a name as the number, neither with a number line
        assertEquals(Arrays.asList("Private", "+4930123456", "Private"), rows(main));
        assertEquals(Arrays.asList(), Steps.rows((ListView) main.findViewById(R.id.ListViewHistory), R.id.history_calls_row_textview_number));
        String[][] expected = {{"Private", "2"}, {"+4930123456", "1"}}; // name shown, calls listed
        for (int row = 0; row < 2; row++) {
            Steps.tap(main.findViewById(R.id.ListViewHistory), row);
            AppHost.until("details shown", () -> main.findViewById(R.id.ContactDetailsTextViewName) != null);
            assertEquals(expected[row][0], Steps.texts(main.findViewById(R.id.ContactDetailsTextViewName)).get(0));
            assertEquals(Arrays.asList("Other"), ContactDetailsTest.column(main, R.id.ListViewPhoneList, R.id.phone_row_text_label));
            assertEquals(Integer.parseInt(expected[row][1]), ((ListView) main.findViewById(R.id.ListViewHistoryDetailsCallsCalls)).getAdapter().getCount());
            main.onBackPressed();
            AppHost.idle();
        }
    }

    @Test
    public void aHiddenNewestCallLeavesTheOthersNamed() {
        DeviceData.install();
        DeviceData.contact("Adam Ant", false, "+4940999888", Phone.TYPE_HOME);
        long now = System.currentTimeMillis();
        DeviceData.call("-1", null, CallLog.Calls.INCOMING_TYPE, now - 60_000);
        DeviceData.call("+4940999888", null, CallLog.Calls.OUTGOING_TYPE, now - HOUR);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttonhistory).performClick();
        AppHost.until("history named", () -> rows(main).contains("Adam Ant"));
        assertEquals(Arrays.asList("Private", "Adam Ant"), rows(main));
    }

    @Test
    public void withoutTheCallLogPermissionTheHistoryStaysEmpty() {
        DeviceData.install();
        DeviceData.call("+4930123456", null, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttonhistory).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList(), rows(main));
        assertEquals(Arrays.asList("No calls yet"), Steps.texts(main.findViewById(R.id.empty_history_list)));
    }
}
