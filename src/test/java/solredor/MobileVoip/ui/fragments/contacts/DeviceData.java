// Stand-in for the device's contacts and call log providers (the host's ContactsContract and CallLog
// authorities), filled by the tests themselves: one in-memory SQLite table of data rows (the phone
// rows, and the rows an app adds to raw contacts of its own account, which join the contact of their
// name as the provider aggregates them), one of raw contacts, one of account settings and one of
// calls, answering the queries and writes the app makes. Not the app's code.
package solredor.MobileVoip.ui.fragments.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceData extends ContentProvider {
    private SQLiteDatabase db;
    /**
     * Static so contact() can number contacts without an instance. onCreate resets it, so each
     * install numbers from 1.
     */
    private static int nextContact;

    /** Registers the providers and grants the app the permissions to read them. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        // One provider answers both authorities, listed with ';' as ProviderInfo allows.
        info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
        Robolectric.buildContentProvider(DeviceData.class).create(info);
        // Tests that need a denial must deny after calling install, or this grant overrides it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    /** A device contact with numbers given as pairs of number and Phone.TYPE_* code. */
    public static void contact(String name, boolean starred, Object... numbersAndTypes) {
        // The contact id, raw contact id and lookup key share one number, and every number row of
        // the contact carries it.
        int id = ++nextContact;
        // Numbers and types must come in pairs; an odd count throws on the missing type.
        for (int i = 0; i < numbersAndTypes.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("contact_id", id);
            v.put("raw_contact_id", id);
            v.put("lookup", "key" + id);
            v.put("display_name", name);
            v.put("starred", starred ? 1 : 0);
            v.put("data1", (String) numbersAndTypes[i]);
            v.put("data2", (Integer) numbersAndTypes[i + 1]);
            // No mimetype is given, so the column default makes these phone rows. contact_id is
            // set, so insert does not join them.
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /** A call log row, as the phone would write it (name is the cached name, may be null). */
    public static void call(String number, String name, int type, long date) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("type", type);
        v.put("date", date);
        // Every call lasts 60 seconds.
        v.put("duration", 60);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    public static int calls(String number) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, "number=?", new String[] {number}, null)) {
            return c.getCount();
        }
    }

    @Override
    public boolean onCreate() {
        nextContact = 0;
        // A fresh in-memory database for each created provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " lookup TEXT, display_name TEXT, starred INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER, data3 TEXT,"
                + " photo_id INTEGER, data15 BLOB, mimetype TEXT DEFAULT '" + Phone.CONTENT_ITEM_TYPE + "')");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, name TEXT,"
                + " duration INTEGER, numberlabel TEXT, photo_id INTEGER, raw_contact_id TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) return "calls";
        String first = uri.getPathSegments().get(0);
        // On the contacts authority, every path other than raw_contacts and settings maps to the
        // data table.
        return first.equals("raw_contacts") || first.equals("settings") ? first : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            if (path.get(0).equals("contacts")) {
                if (path.size() > 1) // a contact's photo: none stored
                    return new MatrixCursor(projection == null ? new String[] {"data15"} : projection);
                // The contact list is derived from the data rows: one row per distinct contact_id,
                // name, starred flag and lookup key.
                return db.query("(SELECT DISTINCT contact_id AS _id, display_name, starred, lookup FROM data)",
                        projection, selection, args, null, null, sort);
            }
            if (path.size() > 1 && path.get(1).equals("phones")) { // data/phones[/filter/<number>]: the phone rows only
                // Segment 3 is the number, matched exactly against data1.
                if (path.size() == 4)
                    return db.query("data", projection, "mimetype=? AND data1=?", new String[] {Phone.CONTENT_ITEM_TYPE, path.get(3)}, null, null, sort);
                // The mimetype argument goes first because its placeholder comes first in the
                // combined selection. The caller's selection is wrapped in parentheses, so an OR
                // in it cannot bypass the mimetype condition.
                List<String> phoneArgs = new ArrayList<>(Arrays.asList(Phone.CONTENT_ITEM_TYPE));
                if (args != null) phoneArgs.addAll(Arrays.asList(args));
                selection = selection == null ? "mimetype=?" : "mimetype=? AND (" + selection + ")";
                args = phoneArgs.toArray(new String[0]);
            }
        }
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only rows without a contact_id are joined, so rows from contact() are stored as given.
        if (table(uri).equals("data") && !values.containsKey("contact_id")) join(values);
        long id = db.insert(table(uri), null, values);
        // Insert and delete notify observers of the URI; update does not.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /**
     * A row added to a raw contact joins the contact of its name: the name row the device contact
     * of that name, the other rows the contact that their raw contact's name row joined.
     */
    private void join(ContentValues values) {
        // A name row looks up a phone row with the same display name. Any other row looks up its
        // raw contact's name row, so that name row must be inserted first. With no match, the row
        // is stored without a contact.
        boolean nameRow = StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"));
        String sql = "SELECT contact_id, display_name, starred, lookup FROM data WHERE "
                + (nameRow ? "display_name" : "raw_contact_id") + "=? AND mimetype=? LIMIT 1";
        String[] args = nameRow ? new String[] {values.getAsString("data1"), Phone.CONTENT_ITEM_TYPE}
                : new String[] {values.getAsString("raw_contact_id"), StructuredName.CONTENT_ITEM_TYPE};
        try (Cursor c = db.rawQuery(sql, args)) {
            if (c.moveToFirst()) {
                values.put("contact_id", c.getLong(0));
                values.put("display_name", c.getString(1));
                values.put("starred", c.getInt(2));
                values.put("lookup", c.getString(3));
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Sends no change notification, unlike insert and delete.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
