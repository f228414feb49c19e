package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.Sms.ISms;
import GarleLin.UserAccount.UserAccount;
import enginestub.Engine;
import enginestub.ShadowSms;
import shared.MobileVoip.PhoneNumber;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.sms.SmsStorage.SmsMessage2;
import solredor.MobileVoip.sms.CallControlUi.ContactEntry;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.contacts.DeviceData;
import solredor.MobileVoip.ui.fragments.contacts.MessagesFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private static final String BOB = "+31612345678";

    /**
     * Contacts and messages are installed before the app starts so its first load finds them.
     */
    private static MainActivity signedIn() {
        DeviceData.install();
        DeviceData.contact("Bob Baker", false, BOB, Phone.TYPE_MOBILE);
        DeviceData.contact("Zoe Zed", false, "+4930123456", Phone.TYPE_MOBILE);
        SmsData.install();
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        return main;
    }

    private static View newMessage(MainActivity main) {
        SmsData.openMessagesTab(main);
        SmsData.shown(main, MessagesFragment.class).getView().findViewById(R.id.imageButtonNewMessage).performClick();
        AppHost.idle();
        return SmsData.shown(main, ComposeMessageFragment.class).getView();
    }

    private static List<String> bubbles(View compose) {
        return SmsData.rows(compose.findViewById(R.id.layout_history_sms_listview_sms), R.id.history_details_sms_row_textview_text);
    }

    /** Each bubble's state as its status icon shows it: sent, sending (blinking), failed, or received (none). */
    private static List<String> states(View compose) {
        ListView list = compose.findViewById(R.id.layout_history_sms_listview_sms);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.history_details_sms_row_imageview_status);
            // A hidden icon counts as none and reads as received; the error drawable marks failed;
            // a running animation marks sending.
            int res = icon.getVisibility() != View.VISIBLE ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
            states.add(res == 0 ? "received" : res == R.drawable.ic_sms_error_color_24dp ? "failed"
                    : icon.getAnimation() != null ? "sending" : "sent");
        }
        return states;
    }

    private static List<String> names(ContactsTextView to) {
        List<String> names = new ArrayList<>();
        // Each chip as "name number"; a typed number is its own name, as in "0612000111
        // 0612000111".
        for (Object o : to.getObjects()) names.add(((ContactEntry) o).name + " " + ((ContactEntry) o).number);
        return names;
    }

    @Test
    public void theUserReadsTheConversationsAndOpensOne() {
        long now = System.currentTimeMillis();
        MainActivity main = signedIn();
        SmsData.add("sent", BOB, "Hello Bob", now - 3 * DAY);
        SmsData.add("inbox", BOB, "Hi there", now - 2 * DAY);
        SmsData.add("inbox", "+4915550001", "Lunch?", now - DAY);

        ListView list = SmsData.openMessagesTab(main);
        // Three messages from two numbers make two conversations.
        AppHost.until("conversations listed", () -> SmsData.rows(list, R.id.history_sms_row_textview_contact).size() == 2);
        // newest first, the contact's name where the number is one of a contact
        assertEquals(Arrays.asList("+4915550001", "Bob Baker"), SmsData.rows(list, R.id.history_sms_row_textview_contact));
        // Each preview is the newest message of its conversation: "Hi there" is newer than "Hello
        // Bob".
        assertEquals(Arrays.asList("Lunch?", "Hi there"), SmsData.rows(list, R.id.history_sms_row_textview_preview));

        // Row 1 is Bob's, since the other number's message is newest.
        View compose = openConversation(main, list, 1);
        AppHost.until("bubbles shown", () -> bubbles(compose).size() == 2);
        assertEquals(Arrays.asList("Hello Bob", "Hi there"), bubbles(compose));
        // Bubbles run oldest first; the received one has no status icon.
        assertEquals(Arrays.asList("sent", "received"), states(compose));
    }

    @Test
    public void theUserWritesToAContactAndANumberAndTheMessagesAreKept() {
        MainActivity main = signedIn();
        UserAccount.getInstance().SetCli("+31611111111", false); // the account has a caller ID
        View compose = newMessage(main);
        ContactsTextView to = compose.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText text = compose.findViewById(R.id.layout_history_sms_edittext_text);

        SmsData.type(to, "Bo"); // the contacts are looked up while the user types
        AppHost.until("contacts found", () -> to.getAdapter() != null);
        SmsData.type(to, "b");
        // "Bob" matches only Bob Baker.
        AppHost.until("suggestion found", () -> to.getAdapter().getCount() == 1);
        assertEquals("Bob Baker", ((ContactEntry) to.getAdapter().getItem(0)).name);
        to.showDropDown(); // the host's window has no focus, on which the list would open by itself
        to.setListSelection(0);
        to.performCompletion();
        // A number typed after the chip becomes a second recipient.
        SmsData.type(to, "0612000111");
        SmsData.type(text, "Hello there");
        assertEquals(Arrays.asList("Bob Baker " + BOB, "0612000111 0612000111"), names(to));
        // 160 characters per part less the 11 of "Hello there" leaves 149 in one part.
        assertEquals("149/1", ((TextView) compose.findViewById(R.id.layout_history_sms_textview_counter)).getText().toString());

        compose.findViewById(R.id.layout_history_sms_button_send).performClick();
        // One bubble per recipient.
        AppHost.until("both sent", () -> states(compose).equals(Arrays.asList("sent", "sent")));
        assertEquals(Arrays.asList("Hello there", "Hello there"), bubbles(compose));
        assertEquals("", text.getText().toString());
        String requests = Engine.requests().toString();
        assertTrue(requests, requests.contains("SendSms " + BOB + " Hello there") && requests.contains("SendSms 0612000111 Hello there"));

        // A fresh start, so the list must come from the app's own store.
        main.finish();
        MainActivity again = AppHost.start();
        AppHost.openDrawerEntry(again, "Home"); // a new start shows the log-in screen first
        ListView list = SmsData.openMessagesTab(again);
        AppHost.until("kept", () -> SmsData.rows(list, R.id.history_sms_row_textview_preview).size() == 2);
        // the contact's name stays after the lookup in the compose screen
        List<String> names = SmsData.rows(list, R.id.history_sms_row_textview_contact);
        // The order of the two rows is not checked, as both messages are sent in the same moment.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Bob Baker", "0612000111")));
        assertEquals(Arrays.asList("Hello there", "Hello there"), SmsData.rows(list, R.id.history_sms_row_textview_preview));
    }

    @Test
    public void aMessageNeedsTextAndARecipientAsksOnceForACallerIdAndIsSentAgainWhenItFailed() {
        MainActivity main = signedIn();
        View compose = newMessage(main);
        EditText text = compose.findViewById(R.id.layout_history_sms_edittext_text);
        View send = compose.findViewById(R.id.layout_history_sms_button_send);

        send.performClick();
        AppHost.idle();
        // The text is checked before the recipient.
        assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoMessage), AppHost.toast());
        SmsData.type(text, "Ping");
        send.performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoRecipient), AppHost.toast());
        TextView counter = compose.findViewById(R.id.layout_history_sms_textview_counter);
        // 161 characters need two parts: 2 × 153 − 161 = 145 left.
        text.setText(new String(new char[161]).replace('\0', 'x'));
        assertEquals("145/2", counter.getText().toString()); // two parts of 153
        text.setText("Ping");
        // 160 − 4 = 156 left in one part.
        assertEquals("156/1", counter.getText().toString());

        // a typed number that is not yet a chip becomes one when sent; without a caller ID the
        // app asks first, and "Later" and "OK" send it all the same
        SmsData.type((EditText) compose.findViewById(R.id.layout_history_sms_edittext_recipient), "0612000111");
        // The engine fails the next send.
        ShadowSms.setSmsResult(ISms.SmsResult.Failed);
        send.performClick();
        AppHost.idle();
        // Nothing is sent while the caller-ID question is open.
        assertTrue(Engine.requests().toString(), !Engine.requests().toString().contains("SendSms"));
        SmsData.press(main.getString(R.string.Global_ButtonTextLater));
        SmsData.press(main.getString(R.string.Global_ButtonTextOk));
        AppHost.until("failed", () -> states(compose).equals(Arrays.asList("failed")));
        assertEquals(Arrays.asList("Ping"), bubbles(compose));
        SmsData.press(main.getString(R.string.close)); // the engine's error

        ShadowSms.setSmsResult(ISms.SmsResult.Success);
        // Resending adds a new bubble and keeps the failed one.
        SmsData.longPress(compose.findViewById(R.id.layout_history_sms_listview_sms), 0, main.getString(R.string.context_menu_resend_message));
        AppHost.until("sent again", () -> states(compose).equals(Arrays.asList("failed", "sent")));
        // Exactly two sends to this number: the failed one and the resend.
        assertEquals(2, Engine.requests().stream().filter(r -> r.startsWith("SendSms 0612000111 Ping")).count());
    }

    /** The messages the app keeps for this number in its own store (-1 while the store is not made yet). */
    private static int stored(MainActivity main, String number) {
        // Opened read-only; a store or table not yet made throws, and -1 keeps a wait going.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("SmsData").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT _id FROM sms4 WHERE bnr=?", new String[] {number})) {
            return c.getCount();
        } catch (SQLiteException notYet) {
            return -1;
        }
    }

    /**
     * Writes into the app's own store directly as a successful outgoing message, without the
     * engine.
     */
    private static void keep(MainActivity main, String number, String body, long date) {
        ((MobileVoipApplication) main.getApplication()).contactsSync.insertSms(new SmsMessage2(new PhoneNumber(number),
                new Date(date), body, SmsMessage2.SmsResult.sendResponseSuccess, SmsMessage2.SmsDirection.outgoing));
    }

    @Test
    public void theUserCopiesAndRemovesAMessageAndRemovesAConversation() {
        long now = System.currentTimeMillis();
        MainActivity main = signedIn();
        keep(main, BOB, "One", now - 2 * DAY);
        keep(main, BOB, "Two", now - DAY);
        keep(main, "+4915550001", "Other", now - 3 * DAY);
        // Waits until all three writes are in the store before the list is opened.
        AppHost.until("kept", () -> stored(main, BOB) == 2 && stored(main, "+4915550001") == 1);

        ListView list = SmsData.openMessagesTab(main);
        AppHost.until("listed", () -> SmsData.rows(list, R.id.history_sms_row_textview_contact).size() == 2);
        // Row 0 is Bob's, since "Two" is newer than "Other".
        View compose = openConversation(main, list, 0);
        ListView bubbles = compose.findViewById(R.id.layout_history_sms_listview_sms);
        AppHost.until("bubbles shown", () -> bubbles(compose).size() == 2);
        assertEquals(Arrays.asList("One", "Two"), bubbles(compose));

        SmsData.longPress(bubbles, 0, main.getString(R.string.context_menu_copy_text));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("One", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        SmsData.longPress(bubbles, 1, main.getString(R.string.context_menu_remove_message));
        AppHost.until("message removed", () -> bubbles(compose).equals(Arrays.asList("One")));
        // Removing the bubble also removes the message from the store.
        assertEquals(1, stored(main, BOB));

        main.onBackPressed();
        AppHost.idle();
        ListView back = SmsData.shown(main, MessagesFragment.class).getView().findViewById(R.id.ListViewHistory);
        AppHost.until("list again", () -> SmsData.rows(back, R.id.history_sms_row_textview_contact).size() == 2);
        // Bob's conversation is newest, so it stays first.
        assertEquals(Arrays.asList("Bob Baker", "+4915550001"), SmsData.rows(back, R.id.history_sms_row_textview_contact));
        SmsData.longPress(back, 1, main.getString(R.string.context_menu_remove_conversation));
        AppHost.until("conversation removed", () -> SmsData.rows(back, R.id.history_sms_row_textview_contact).equals(Arrays.asList("Bob Baker")));
        // Removing the conversation deletes its messages from the store.
        assertEquals(0, stored(main, "+4915550001"));
    }

    @Test
    public void theListIsEmptyOrJoinsTheFormsOfANumberAndLeavesTheDevicesMessagesToItsApp() {
        MainActivity main = signedIn();
        ListView list = SmsData.openMessagesTab(main);
        View empty = SmsData.shown(main, MessagesFragment.class).getView().findViewById(R.id.empty_conversation_list);
        AppHost.until("empty", () -> empty.getVisibility() == View.VISIBLE);

        SmsData.add("inbox", "+4915550001", "Lunch?", System.currentTimeMillis() - DAY);
        // The same number in two forms; the list joins them into one conversation.
        SmsData.add("inbox", "004915550001", "Still on?", System.currentTimeMillis());
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(0).performClick(); // the Call tab
        // Coming back to the tab reloads the list with the new messages.
        SmsData.openMessagesTab(main);
        AppHost.until("listed", () -> SmsData.rows(list, R.id.history_sms_row_textview_contact).size() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(Arrays.asList("Still on?"), SmsData.rows(list, R.id.history_sms_row_textview_preview));
        SmsData.longPress(list, 0, main.getString(R.string.context_menu_remove_conversation));
        // These are the device's messages, so removal is refused with a pointer to the default
        // app.
        AppHost.until("refused", () -> main.getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp).equals(AppHost.toast()));
        // The row stays, under the form of the number of its newest message.
        assertEquals(Arrays.asList("004915550001"), SmsData.rows(list, R.id.history_sms_row_textview_contact));
    }

    @Test
    public void theMessageCallTypeOfTheDialerAndOfAContactOpensANewMessageToTheNumber() {
        MainActivity main = signedIn();
        Spinner types = main.findViewById(R.id.call_type);
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if ("Message".equals(((CallType) types.getAdapter().getItem(i)).getValue())) types.setSelection(i);
        AppHost.idle();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0612000111");
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();
        ComposeMessageFragment compose = SmsData.shown(main, ComposeMessageFragment.class);
        assertNotNull(compose);
        assertEquals(Arrays.asList("0612000111 0612000111"),
                names(compose.getView().findViewById(R.id.layout_history_sms_edittext_recipient)));

        main.onBackPressed();
        AppHost.idle();
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        // The two installed contacts.
        AppHost.until("contacts listed", () -> SmsData.rows(main.findViewById(R.id.ListViewMultipleContact), R.id.TextViewContactName).size() == 2);
        // Row 0 is Bob Baker, as the recipient checked below shows.
        tap(main.findViewById(R.id.ListViewMultipleContact), 0);
        AppHost.until("details shown", () -> main.findViewById(R.id.ListViewPhoneList) != null);
        tap(main.findViewById(R.id.ListViewPhoneList), 0);
        // The number's action sheet lists the call types.
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if ("Message".equals(((CallType) sheet.getAdapter().getItem(i)).getValue())) tap(sheet, i);
        compose = SmsData.shown(main, ComposeMessageFragment.class);
        assertNotNull(compose);
        assertEquals(Arrays.asList("Bob Baker " + BOB), names(compose.getView().findViewById(R.id.layout_history_sms_edittext_recipient)));
    }

    /** Taps a conversation, again while the list reloads and a tap finds no conversation, as a user would. */
    private static View openConversation(MainActivity main, ListView list, int position) {
        AppHost.until("conversation opened", () -> {
            tap(list, position);
            return SmsData.shown(main, ComposeMessageFragment.class) != null;
        });
        return SmsData.shown(main, ComposeMessageFragment.class).getView();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppHost.idle();
    }
}
