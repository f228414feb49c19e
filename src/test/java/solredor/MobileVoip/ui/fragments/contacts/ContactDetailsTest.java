package solredor.MobileVoip.ui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.sms.CallControlUi;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
    private static final long HOUR = 3600_000L;

    private MainActivity openAdam() {
        DeviceData.install();
        DeviceData.contact("Adam Ant", false, "+4940999888", Phone.TYPE_HOME, "+491701112222", Phone.TYPE_WORK);
        DeviceData.contact("Zoe Zed", false, "+4930123456", Phone.TYPE_MOBILE);
        long now = System.currentTimeMillis();
        DeviceData.call("+4940999888", "Adam Ant", CallLog.Calls.OUTGOING_TYPE, now - HOUR);
        DeviceData.call("+491701112222", null, CallLog.Calls.MISSED_TYPE, now - 2 * HOUR);
        DeviceData.call("+4930123456", "Zoe Zed", CallLog.Calls.INCOMING_TYPE, now - 3 * HOUR);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        AppHost.until("contacts listed", () -> ContactsTest.names(main).size() == 2);
        Steps.tap(main.findViewById(R.id.ListViewMultipleContact), 0);
        AppHost.until("details shown", () -> main.findViewById(R.id.ContactDetailsTextViewName) != null);
        return main;
    }

    static List<String> column(MainActivity main, int listId, int textId) {
        return Steps.rows((ListView) main.findViewById(listId), textId);
    }

    @Test
    public void theUserOpensAContactAndCallsOneOfItsNumbersOverVoip() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openAdam();
        assertEquals("Adam Ant", Steps.texts(main.findViewById(R.id.ContactDetailsTextViewName)).get(0));
        assertEquals(Arrays.asList("+4940999888", "+491701112222"), column(main, R.id.ListViewPhoneList, R.id.phone_row_text));
        assertEquals(Arrays.asList("Home", "Work"), column(main, R.id.ListViewPhoneList, R.id.phone_row_text_label));
        // the calls with either number, newest first; Zoe's call is not among them
        assertEquals(Arrays.asList("+4940999888", "+491701112222"),
                column(main, R.id.ListViewHistoryDetailsCallsCalls, R.id.history_calls_row_textview_phonenumber));

        Steps.tap(main.findViewById(R.id.ListViewPhoneList), 1);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        assertEquals("VOIP Call", ((CallType) sheet.getAdapter().getItem(0)).getValue());
        Steps.tap(sheet, 0);
        // no caller ID yet: the app asks for one, and "Later" makes the call all the same
        assertEquals("Caller ID needed", Steps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        Steps.press("Later");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("VOIP Call", call.getStringExtra("MobibleVoipCallActivity_Call_Type"));
        assertEquals("+491701112222", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Adam Ant", call.getStringExtra("MobibleVoipCallActivity_Name"));
    }

    @Test
    public void withoutTheMicrophoneAVoipCallExplainsAndLeadsToTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS);
        MainActivity main = openAdam(); // the start asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Steps.tap(main.findViewById(R.id.ListViewPhoneList), 0);
        Steps.tap(ShadowDialog.getLatestDialog().findViewById(R.id.actionlist), 0);
        assertEquals(Arrays.asList("Permission needed", "Calls need the microphone. Allow it in the settings.", "Cancel", "OK"),
                Steps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        shadowOf(main).clearNextStartedActivities();
        Steps.press("OK");
        // the system asks the first time; after that, with no rationale to show, the settings open
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        Steps.tap(main.findViewById(R.id.ListViewPhoneList), 0);
        Steps.tap(ShadowDialog.getLatestDialog().findViewById(R.id.actionlist), 0);
        Steps.press("OK");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getData().getSchemeSpecificPart());
        assertEquals(null, shadowOf(main).getNextStartedActivity()); // no call
    }

    /** Picks a call type on the sheet that tapping the number opened. */
    private static void choose(MainActivity main, String type) {
        Steps.tap(main.findViewById(R.id.ListViewPhoneList), 0);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (type.equals(((CallType) sheet.getAdapter().getItem(i)).getValue())) {
                Steps.tap(sheet, i);
                return;
            }
        throw new AssertionError(type + " not offered");
    }

    @Test
    public void callBackWantsAVerifiedCallerIdAndMessageOpensTheMessageTabForTheNumber() {
        MainActivity main = openAdam();
        shadowOf(main).clearNextStartedActivities();
        choose(main, "Call Back");
        assertEquals(Arrays.asList("Hint", "A call back needs a verified caller ID.", "Later", "Add now"),
                Steps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Steps.press("Later");
        assertEquals(null, shadowOf(main).getNextStartedActivity()); // no call without a caller ID

        choose(main, "Message");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        List<Object> to = ((ContactsTextView) main.findViewById(R.id.layout_history_sms_edittext_recipient)).getObjects();
        assertEquals("+4940999888", ((CallControlUi.ContactEntry) to.get(0)).number);
    }
}
