package solredor.MobileVoip.ui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * One starred contact and one lower-case name, so the list shows both favourites-first
     * ordering and case-blind ordering.
     */
    private MainActivity openContacts() {
        DeviceData.install();
        DeviceData.contact("Zoe Zed", false, "+4930123456", Phone.TYPE_MOBILE);
        DeviceData.contact("Adam Ant", true, "+4940999888", Phone.TYPE_HOME);
        DeviceData.contact("bert Brown", false, "+4989555666", Phone.TYPE_WORK);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        AppHost.until("contacts listed", () -> names(main).size() > 0);
        return main;
    }

    static java.util.List<String> names(MainActivity main) {
        return Steps.rows((ListView) main.findViewById(R.id.ListViewMultipleContact), R.id.TextViewContactName);
    }

    @Test
    public void theUserBrowsesSearchesFiltersAndAddsContacts() {
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.ListViewMultipleContact);
        // favourites on top, then everyone by name, with the index letters
        assertEquals(Arrays.asList("Adam Ant", "Adam Ant", "bert Brown", "Zoe Zed"), names(main));
        // One index letter per group: the duplicate Adam does not add a second "A", and "bert"
        // gives "B".
        assertEquals(Arrays.asList("A", "B", "Z"), Steps.rows(list, R.id.TextViewContactIndexLetter));

        main.findViewById(R.id.imagebuttonsearch).performClick();
        ((EditText) main.findViewById(R.id.edittextsearchinput)).setText("zo");
        AppHost.until("search narrows", () -> names(main).equals(Arrays.asList("Zoe Zed")));

        main.findViewById(R.id.imagebuttoncontactfilter).performClick(); // clears the search
        AppHost.until("everyone again", () -> names(main).size() == 4);
        // The same click also opens the filter dialog.
        ListView filters = ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list);
        Steps.tap(filters, 0); // Favorites
        AppHost.until("favourites only", () -> names(main).equals(Arrays.asList("Adam Ant")));

        // Without a registered editor for this insert intent, nothing is started and the user gets
        // the toast checked in the other test.
        Intent add = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "host.contacts";
        editor.activityInfo.name = "Editor";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(add, editor);
        main.findViewById(R.id.imagebuttoncontactadd).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, started.getData());
    }

    @Test
    public void theAppMarksTheDeviceContactsUnderItsOwnAccount() {
        openContacts();
        Context app = RuntimeEnvironment.getApplication();
        // Only the rows the app added carry this type. The device's own rows default to the phone
        // type, so they do not match.
        String mimeType = app.getString(R.string.MimeType);
        List<String> marked = new ArrayList<>();
        // The marking lands after the list has loaded, so the query repeats until all three rows
        // are there. The list is cleared on every pass so a partial pass leaves nothing behind.
        AppHost.until("contacts marked", () -> {
            marked.clear();
            try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] {"display_name", "data1", "data2"}, "mimetype=?", new String[] {mimeType}, "display_name")) {
                while (c.moveToNext()) marked.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
            return marked.size() == 3;
        });
        // Sorted by SQLite's default binary collation, so "bert" comes after "Zoe". Names come
        // from the device contacts that the rows joined.
        assertEquals(Arrays.asList("Adam Ant +4940999888 Voice Phone", "Zoe Zed +4930123456 Voice Phone", "bert Brown +4989555666 Voice Phone"), marked);
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.AccountType));
        // Marking three contacts must leave exactly one account, not one per contact.
        assertEquals(1, accounts.length);
        assertEquals("Voice Phone", accounts[0].name);
        assertTrue("the contacts sync adapter's authority", ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
    }

    @Test
    public void theFilterNarrowsTheListAsTheCodeDecides() {
        MainActivity main = openContacts();
        // In the order the filter dialog lists them.
        String[] labels = {"Favorites", "Phone", "VOIP Users", "ALL Contacts"};
        String[][] expected = {{"Adam Ant"}, {"Adam Ant", "bert Brown", "Zoe Zed"}, {}, {"Adam Ant", "Adam Ant", "bert Brown", "Zoe Zed"}};
        for (int choice = 0; choice < 4; choice++) { // Favorites, Phone, VOIP Users (none on the account), ALL
            main.findViewById(R.id.imagebuttoncontactfilter).performClick();
            Steps.tap(ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list), choice);
            java.util.List<String> want = Arrays.asList(expected[choice]);
            // The wait message names the choice and the expected list, so a timeout says which
            // filter failed.
            AppHost.until("filter " + choice + " shows " + want, () -> names(main).equals(want));
            // Only the filter with no matches shows the empty-list text.
            if (choice == 2) assertEquals(Arrays.asList("No contacts found"), Steps.texts(main.findViewById(R.id.empty_contact_list)));
            // The toast ties each position in the dialog to its label.
            assertEquals(Arrays.asList("Contact filter set:\n" + labels[choice]), Steps.texts(ShadowToast.getLatestToast().getView()));
        }
    }

    @Test
    public void aSearchWithoutMatchSaysSo_andAddWithoutAnEditorTellsTheUser() {
        MainActivity main = openContacts();
        main.findViewById(R.id.imagebuttonsearch).performClick();
        ((EditText) main.findViewById(R.id.edittextsearchinput)).setText("xyz");
        AppHost.until("no match", () -> names(main).isEmpty());
        assertEquals(Arrays.asList("No contacts found"), Steps.texts(main.findViewById(R.id.empty_contact_list)));
        ((EditText) main.findViewById(R.id.edittextsearchinput)).setText(""); // the header keeps the text process-wide

        // Cleared so the null check below reflects only the add click.
        shadowOf(main).clearNextStartedActivities();
        // This test registers no editor, so nothing can handle the insert intent.
        main.findViewById(R.id.imagebuttoncontactadd).performClick();
        AppHost.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Steps.texts(ShadowToast.getLatestToast().getView()).contains("Could not open the new contact screen."));
    }

    @Test
    public void withoutTheContactsPermissionNothingIsRead() {
        DeviceData.install();
        DeviceData.contact("Zoe Zed", false, "+4930123456", Phone.TYPE_MOBILE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = AppHost.start();
        // The app asks for the permission at start. The request is checked through the activity it
        // starts.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertTrue(Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).contains(Manifest.permission.READ_CONTACTS));
        AppHost.signIn(main, "alice", "secret");
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        // The broadcast marks a finished load, so the empty list asserted next is that load's
        // result and not a load still running.
        AppHost.until("a load done", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED".equals(i.getAction())));
        assertEquals(Arrays.asList(), names(main));
    }
}
