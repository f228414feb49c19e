package solredor.MobileVoip.ui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class DialerSuggestionsTest {
    /**
     * Reads one text view per suggestion row, so names and numbers of the same rows can be
     * compared by index.
     */
    static List<String> suggestions(MainActivity main, int textId) {
        return Steps.rows((ListView) main.findViewById(R.id.predictive_contacts), textId);
    }

    /**
     * Waits for the worker threads only once, after the last button, so the search runs on the
     * whole input.
     */
    static void dial(MainActivity main, int... buttons) {
        for (int b : buttons) main.findViewById(b).performClick();
        AppHost.idle();
    }

    @Test
    public void typedDigitsSuggestContactsAndATapFillsTheNumber() {
        // Only this test grants the microphone permission; the other expects the same suggestions
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DeviceData.install();
        DeviceData.contact("Adam Ant", false, "+4940999888", Phone.TYPE_HOME);
        DeviceData.contact("Bob Bee", false, "+4930555111", Phone.TYPE_MOBILE);
        DeviceData.call("+4989555666", "Carl Cook", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60_000);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        // nothing typed: the last call is offered
        AppHost.until("last call offered", () -> suggestions(main, R.id.TextViewContactName).equals(Arrays.asList("Carl Cook")));

        // Only Adam Ant's name fits 2-3-2; Bob Bee and the last call drop out.
        dial(main, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton2); // "ADA" on the keypad
        AppHost.until("name matches", () -> suggestions(main, R.id.TextViewContactName).equals(Arrays.asList("Adam Ant")));
        assertEquals(Arrays.asList("+4940999888"), suggestions(main, R.id.TextViewPhoneNumber));

        // Row 0 is Adam Ant, the only match, so his number goes into the dial field.
        Steps.tap(main.findViewById(R.id.predictive_contacts), 0);
        assertEquals("+4940999888", ((EditText) main.findViewById(R.id.dialpad_edittext)).getText().toString());
    }

    @Test
    public void digitsMatchNumbersAsWellAsNames_noMatchShowsNothing_clearingBringsBackTheLastCall() {
        DeviceData.install();
        DeviceData.contact("Adam Ant", false, "+4940999888", Phone.TYPE_HOME);
        DeviceData.contact("Bob Bee", false, "+4930555111", Phone.TYPE_MOBILE);
        // A call with no name is offered under its number.
        DeviceData.call("+4989555666", null, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60_000);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        AppHost.until("last call offered", () -> suggestions(main, R.id.TextViewContactName).equals(Arrays.asList("+4989555666")));

        // 4940 is found in Adam Ant's number after the plus, though it fits no name.
        dial(main, R.id.imagebutton4, R.id.imagebutton9, R.id.imagebutton4, R.id.imagebutton0);
        AppHost.until("number matches", () -> suggestions(main, R.id.TextViewContactName).equals(Arrays.asList("Adam Ant")));
        // 49407 is in no name or number, so the list empties.
        dial(main, R.id.imagebutton7);
        AppHost.until("no match", () -> suggestions(main, R.id.TextViewContactName).isEmpty());
        // Five deletes remove the five typed digits, so the field is blank again.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.imagebuttondelete).performClick();
        AppHost.until("last call again", () -> suggestions(main, R.id.TextViewContactName).equals(Arrays.asList("+4989555666")));
    }
}
