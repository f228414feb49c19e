// Stand-in for the device's SMS provider (the host's "sms" authority: content://sms/inbox and
// content://sms/sent), filled by the tests themselves, and the steps the message tests share
// (waiting for the app's worker threads, reading rows as shown). Not the app's code.
package solredor.MobileVoip.ui.fragments.details;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.contacts.MessagesFragment;
import solredor.VoipStunt.R;

/**
 * Both boxes share one table. The box column, taken from the last path segment of the URI, tells
 * the boxes apart.
 */
public class SmsData extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider and grants the app the SMS permissions it checks. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms";
        Robolectric.buildContentProvider(SmsData.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS);
    }

    /** A message in the device's inbox (box "inbox") or sent box ("sent"). */
    public static void add(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        // The box becomes the last path segment of the URI, and insert stores it as the row's box.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so every provider built by install starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, box TEXT, address TEXT, date INTEGER, body TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The box is bound first, ahead of the caller's own arguments, to match the "box=?" that
        // opens the where clause.
        java.util.List<String> boxAndArgs = new java.util.ArrayList<>(java.util.Arrays.asList(uri.getLastPathSegment()));
        if (args != null) boxAndArgs.addAll(java.util.Arrays.asList(args));
        return db.query("sms", projection, selection == null ? "box=?" : "box=? AND (" + selection + ")", boxAndArgs.toArray(new String[0]), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("box", uri.getLastPathSegment());
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0; // the device's messages belong to the default SMS app
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // An update is accepted but changes nothing.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // Steps the tests share

    /** The texts of one view with the given id in each row of the list, as shown. */
    public static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A list that is absent, has no adapter or is hidden reads as empty rather than failing.
        if (list == null || list.getAdapter() == null || !list.isShown()) return texts;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The rows are built fresh from the adapter, so rows outside the visible area are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Types into a field as the keyboard does: the text goes in at the cursor, at the end. */
    static void type(android.widget.EditText field, String text) {
        // The field takes focus before the text is added, as it would from a keyboard.
        field.requestFocus();
        field.append(text);
        field.setSelection(field.length());
        AppHost.idle();
    }

    /** Presses the button with this label on the dialog shown last. */
    static void press(String label) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the positive and negative buttons are searched, so a neutral button is never
        // pressed here.
        for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            // The latest dialog must be a support AlertDialog, or the cast fails.
            android.widget.Button b = ((android.support.v7.app.AlertDialog) dialog).getButton(which);
            if (b != null && label.contentEquals(b.getText())) {
                b.performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Long-presses the shown row of the list at this position and picks the context menu entry with this title. */
    static void longPress(ListView list, int position, String entry) {
        // getChildAt counts from the first visible row, so a position of 5 with row 3 at the top
        // gives child 2. The row must be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.performLongClick();
        AppHost.idle();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The context menu is expected as a platform AlertDialog, unlike the support dialog that
        // press handles.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are compared by their string form, so the title must match exactly.
            if (entry.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Taps the Messages tab of the home screen and waits for its list. */
    public static ListView openMessagesTab(MainActivity main) {
        // The first child of the tab layout is the strip of tab views, and index 1 is the second
        // tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        AppHost.idle();
        // shown gives null until the fragment is resumed and has a view, so this fails if the tab
        // did not open.
        return shown(main, MessagesFragment.class).getView().findViewById(R.id.ListViewHistory);
    }

    /** The fragment of this class that is shown (resumed), at any depth, or null. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        return find(main.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Null entries and fragments no longer added are skipped.
            if (f == null || !f.isAdded()) continue;
            // A match must also be resumed and have a view. Otherwise the search goes on into that
            // fragment's children, depth first and in list order.
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }
}
