/*
 * Writes calls made through the app into the Android call log, and reads or deletes call log rows
 * on background threads. insertCallLog runs on the caller's thread: it resolves a contact id and a
 * photo id for the number, and it stores any charge inside the numberlabel column, which
 * RecentCallsTask later parses back out. Each start method creates a task, runs it on a new Thread
 * and records the pair in the shared threads map. Each task removes itself when it finishes, and
 * stopAll detaches every listener and interrupts every thread. setContext must be called first,
 * because every query goes through the stored Context.
 */
package shared.MobileVoip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ActivityCompat;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CallLogManager implements CallLogWriter {
    /**
     * Single shared instance. The constructor is private, and the tasks reach the context through
     * this field.
     */
    public static final CallLogManager instance = new CallLogManager();
    private Context context = null;
    /**
     * Maps each running task to the thread that executes it. Every access locks this map, because
     * tasks remove themselves from their own threads while stopAll may be iterating it.
     */
    private final HashMap<BaseTask, Thread> threads = new HashMap();
    /**
     * Holds the last result of loadRecentCalls, written through the synchronized setter. It is an
     * empty array after a run that read no rows or lacked permission.
     */
    private CallLogManager.CallLogEntry[] recentEntries = null;

    private CallLogManager() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns true once a row is inserted. Returns false when the call log permission is missing,
     * the contact lookup throws, or both insert attempts fail. A null charge stores the bare
     * label, while a charge of 150 stores "MobileVoip:150"; a null duration stores 0. The contact
     * and photo lookups run only for a non-empty name.
     */
    @Override
    @TargetApi(5)
    @SuppressLint({"NewApi"})
    public boolean insertCallLog(Date date, int type, String label, String phoneNumber, String name, Long charge, Long duration) {
        Trace.log(this, "InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", new Object[]{date.toString(), Integer.valueOf(type), label, phoneNumber, name, charge, duration});
        // On API 23 and later, a denied READ_CALL_LOG grant stops the method before any query.
        // With a null context the check is skipped, and the later resolver calls then throw and
        // end in false.
        if(Build.VERSION.SDK_INT >= 23 && this.context != null && ActivityCompat.checkSelfPermission(this.context, "android.permission.READ_CALL_LOG") == -1) {
            Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] " + "InsertCallLogCall" + "() -> We\'ve not been granted the " + "READ_CALL_LOG" + " permission");
            return false;
        } else {
            ContentValues values;
            Object photoId = null;
            // Stays "0" when no contact matches the number, and the inserted row then carries
            // raw_contact_id "0".
            Object rawContactId = "0";
            try {
                values = new ContentValues();
                if(name != null && !name.contentEquals("")) {
                    boolean contactsPermitted = true;
                    // A missing READ_CONTACTS grant only skips the lookups; the row is still
                    // inserted, without contact data.
                    if(Build.VERSION.SDK_INT >= 23 && this.context != null && ActivityCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") == -1) {
                        Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] " + "InsertCallLogCall" + "() -> We\'ve not been granted the " + "READ_CONTACTS" + " permission");
                        contactsPermitted = false;
                    }

                    if(contactsPermitted) {
                        ContentResolver resolver = this.context.getContentResolver();
                        // Filters phone rows by the URI-encoded number. When several rows match,
                        // the loop keeps the contact_id of the last one.
                        Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                        String[] projection = new String[]{"contact_id", "display_name", "data1"};
                        Cursor rawContacts = resolver.query(uri, projection, (String)null, (String[])null, (String)null);
                        int columnID = 0;
                        if(rawContacts != null) {
                            while(rawContacts.moveToNext()) {
                                columnID = rawContacts.getColumnIndex("contact_id");
                                rawContactId = rawContacts.getString(columnID);
                            }

                            rawContacts.close();
                        }

                        // Second step: turns the contact id into a raw contact id, again keeping
                        // the value from the last row read.
                        rawContacts = resolver.query(Data.CONTENT_URI, new String[]{"raw_contact_id", "photo_id"}, "contact_id = " + (String)rawContactId, (String[])null, (String)null);
                        if(rawContacts != null) {
                            while(rawContacts.moveToNext()) {
                                columnID = rawContacts.getColumnIndex("raw_contact_id");
                                rawContactId = rawContacts.getString(columnID);
                            }

                            rawContacts.close();
                        }

                        uri = Phone.CONTENT_URI;
                        projection = new String[]{"photo_id"};
                        String selection = "raw_contact_id=?";
                        // The id goes through Integer.parseInt, so a non-numeric value throws
                        // here, and the catch below returns false without inserting.
                        String[] selectionArgs = new String[]{Integer.toString(Integer.parseInt((String)rawContactId))};
                        Cursor photoCursor = resolver.query(uri, projection, selection, selectionArgs, (String)null);
                        if(photoCursor != null) {
                            // Only the first row's photo_id is used.
                            if(photoCursor.moveToFirst()) {
                                photoId = Integer.valueOf(photoCursor.getInt(0));
                            }

                            photoCursor.close();
                        }
                    }
                }
            } catch (Throwable lookupError) {
                Logger.verbose("MobileVoip", "", lookupError);
                return false;
            }

            try {
                if(name != null && !name.contentEquals("")) {
                    values.put("name", name);
                }

                if(phoneNumber != null) {
                    values.put("number", phoneNumber);
                }

                if(charge == null) {
                    values.put("numberlabel", "MobileVoip");
                } else {
                    values.put("numberlabel", "MobileVoip" + ":" + Long.toString(charge.longValue()));
                }

                if(duration == null) {
                    values.put("duration", Integer.valueOf(0));
                } else {
                    values.put("duration", duration);
                }

                if(photoId != null) {
                    values.put("photo_id", (Integer)photoId);
                }

                values.put("type", Integer.valueOf(type));
                values.put("date", Long.valueOf(date.getTime()));
                // If the provider rejects this insert, the catch below removes only this column
                // and inserts the remaining values once more.
                values.put("raw_contact_id", (String)rawContactId);
                this.context.getContentResolver().insert(Calls.CONTENT_URI, values);
                return true;
            } catch (Throwable insertError) {
                try {
                    // retry without the raw contact reference
                    values.remove("raw_contact_id");
                    this.context.getContentResolver().insert(Calls.CONTENT_URI, values);
                    return true;
                } catch (Throwable retryError) {
                    try {
                        Logger.verbose("MobileVoip", "", retryError);
                    } catch (Throwable logError) {
                        Logger.verbose("MobileVoip", "", logError);
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Reads the data15 blob of the Data row whose _id equals the given id and decodes it as a
     * bitmap. Returns null when the cursor is null, has no row, or the blob is null.
     */
    private Bitmap loadContactPhoto(int PhotoID) {
        String[] projection = new String[]{"data15"};
        ContentResolver contect_resolver = this.context.getContentResolver();
        Cursor cursor = contect_resolver.query(Data.CONTENT_URI, projection, "_id=?", new String[]{Integer.toString(PhotoID)}, (String)null);
        byte[] blob = null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                blob = cursor.getBlob(0);
            }

            cursor.close();
        }

        return blob != null?BitmapFactory.decodeByteArray(blob, 0, blob.length):null;
    }

    /**
     * Starts loading at most limit rows on a new thread; the returned task identifies this request
     * in the listener callbacks. The map entry is added before the thread starts, and removeTask
     * needs the same lock, so a task cannot try to remove itself before it is recorded.
     */
    public CallLogManager.RecentCallsTask startRecentCalls(CallLogManager.CallLogListener listener, int limit) {
        CallLogManager.RecentCallsTask t = new CallLogManager.RecentCallsTask(listener, limit);
        synchronized(this.threads) {
            Thread th = new Thread(t);
            this.threads.put(t, th);
            th.start();
            return t;
        }
    }

    /**
     * Same as the overload above with limit -1, which loadRecentCalls treats as no LIMIT clause.
     */
    public CallLogManager.RecentCallsTask startRecentCalls(CallLogManager.CallLogListener listener) {
        CallLogManager.RecentCallsTask t = new CallLogManager.RecentCallsTask(listener, -1);
        synchronized(this.threads) {
            Thread th = new Thread(t);
            this.threads.put(t, th);
            th.start();
            return t;
        }
    }

    /**
     * Starts deleting rows whose name or number equals uid and whose date lies between the two
     * dates; the deleted count arrives through onDeleted.
     */
    public CallLogManager.DeleteCallLogTask startDeleteCallLog(CallLogManager.CallLogListener listener, String uid, Date startDate, Date endDate) {
        CallLogManager.DeleteCallLogTask t = new CallLogManager.DeleteCallLogTask(listener, uid, startDate, endDate);
        synchronized(this.threads) {
            Thread th = new Thread(t);
            this.threads.put(t, th);
            th.start();
            return t;
        }
    }

    /**
     * Synchronized on the manager instance, which is a different lock from the one on the threads
     * map.
     */
    private synchronized void setRecentEntries(CallLogManager.CallLogEntry[] entries) {
        this.recentEntries = entries;
    }

    /**
     * Called by each task at the end of run. After stopAll has cleared the map, removing the
     * missing key does nothing.
     */
    private void removeTask(BaseTask task) {
        synchronized(this.threads) {
            this.threads.remove(task);
        }
    }

    /**
     * Clears each listener under that task's lock before interrupting its thread. run checks the
     * listener right before delivering, so a task that finishes after this point delivers nothing.
     */
    public void stopAll() {
        synchronized(this.threads) {
            Iterator iterator = this.threads.keySet().iterator();

            while(iterator.hasNext()) {
                BaseTask task = (BaseTask)iterator.next();
                Thread t = this.threads.get(task);

                try {
                    synchronized(task.lock) {
                        task.listener = null;
                    }

                    t.interrupt();
                } catch (Throwable error) {
                    Logger.verbose("MobileVoip", "", error);
                }
            }

            this.threads.clear();
        }
    }

    /**
     * Deletes matching call log rows on its own thread and reports how many were deleted.
     */
    public class DeleteCallLogTask extends BaseTask implements Runnable {
        private String callLogUID;
        Date startDate;
        Date endDate;

        public DeleteCallLogTask(CallLogManager.CallLogListener listener, String callLogUID, Date startDate, Date endDate) {
            this.listener = listener;
            this.callLogUID = callLogUID;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        public CallLogManager.CallLogListener getListener() {
            synchronized(this.lock) {
                return this.listener;
            }
        }

        /**
         * Delivers the count only if the listener is still set, then always deregisters itself,
         * even after an error. Errors are logged and are not reported to the listener.
         */
        @Override
        public void run() {
            try {
                int count = this.deleteEntries(this.callLogUID, this.startDate, this.endDate);
                CallLogManager.CallLogListener listener = this.getListener();
                if(listener != null) {
                    listener.onDeleted(this, count);
                }
            } catch (Throwable error) {
                Logger.verbose("MobileVoip", "run", error);
                error.printStackTrace();
            }

            CallLogManager.instance.removeTask(this);
            this.listener = null;
        }

        /**
         * Builds the selection from the task's fields rather than from the parameters; when called
         * from run, both carry the same values. BETWEEN includes both ends, so for start 1000 and
         * end 2000, rows dated exactly 1000 or 2000 are deleted. A null date throws here, and run
         * then only logs it. Returns 0 when no resolver is available.
         */
        private int deleteEntries(String callLogUID, Date startDate, Date endDate) {
            String where = "(name=? OR number=?) AND date BETWEEN " + this.startDate.getTime() + " AND " + this.endDate.getTime();
            // The same uid is bound to both placeholders, so a row matches when either its name
            // column or its number column equals uid.
            String[] whereArgs = new String[]{String.valueOf(this.callLogUID), String.valueOf(this.callLogUID)};
            ContentResolver resolver = CallLogManager.instance.context.getContentResolver();
            return resolver != null?resolver.delete(Calls.CONTENT_URI, where, whereArgs):0;
        }
    }

    /**
     * Reads recent call log rows, newest first, on its own thread and hands them to onRecentCalls.
     */
    public class RecentCallsTask extends BaseTask implements Runnable {
        private int limit;

        public RecentCallsTask(CallLogManager.CallLogListener listener, int limit) {
            this.listener = listener;
            this.limit = limit;
        }

        /**
         * Delivers only a non-null array. loadRecentCalls returns an empty array rather than null,
         * so the listener is called even when no rows were read or permission was missing.
         */
        @Override
        public void run() {
            try {
                CallLogManager.CallLogEntry[] entries = this.loadRecentCalls();
                if(entries != null) {
                    CallLogManager.CallLogListener listener = this.getListener();
                    if(listener != null) {
                        listener.onRecentCalls(this, entries);
                    }
                }
            } catch (Throwable error) {
                Logger.verbose("MobileVoip", "run", error);
                error.printStackTrace();
            }

            CallLogManager.instance.removeTask(this);
            this.listener = null;
        }

        /**
         * Each row becomes a CallLogEntry with its photo loaded synchronously, so every row costs
         * one extra query.
         */
        private CallLogManager.CallLogEntry[] loadRecentCalls() {
            ArrayList entries = new ArrayList();
            boolean permitted = true;
            if(Build.VERSION.SDK_INT >= 23 && CallLogManager.this.context != null && ActivityCompat.checkSelfPermission(CallLogManager.this.context, "android.permission.READ_CALL_LOG") == -1) {
                Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] " + "getRecentCalls" + "() -> We\'ve not been granted the " + "READ_CALL_LOG" + " permission");
                permitted = false;
            }

            if(permitted) {
                ContentResolver resolver = CallLogManager.instance.context.getContentResolver();
                // The LIMIT is appended to the sort order: a limit of 20 gives "date DESC LIMIT
                // 20", and -1 leaves just "date DESC".
                String limitClause = this.limit != -1?" LIMIT " + this.limit:"";
                Cursor cursor = resolver.query(Calls.CONTENT_URI, new String[]{"number", "date", "type", "name", "duration", "numberlabel", "photo_id"}, (String)null, (String[])null, "date DESC" + limitClause);
                if(cursor != null) {
                    int numberIndex = cursor.getColumnIndex("number");
                    int dateIndex = cursor.getColumnIndex("date");
                    int typeIndex = cursor.getColumnIndex("type");
                    int nameIndex = cursor.getColumnIndex("name");
                    int durationIndex = cursor.getColumnIndex("duration");
                    int labelIndex = cursor.getColumnIndex("numberlabel");
                    int photoIndex = cursor.getColumnIndex("photo_id");
                    if(cursor.getCount() > 0) {
                        while(cursor.moveToNext()) {
                            String name = cursor.getString(nameIndex);
                            String number = cursor.getString(numberIndex);
                            int type = cursor.getInt(typeIndex);
                            long duration = cursor.getLong(durationIndex);
                            long dateInt = cursor.getLong(dateIndex);
                            // -1 marks an entry that has no charge.
                            long charge = -1L;
                            String label = cursor.getString(labelIndex);
                            Integer photoId = Integer.valueOf(cursor.getInt(photoIndex));
                            // Only type 2, the outgoing-call type in CallLog.Calls, is checked for
                            // a charge. "MobileVoip:" is 11 characters long, so the length test
                            // requires at least one character after the colon. "MobileVoip:150"
                            // yields 150, while a non-numeric tail is logged and leaves -1.
                            if(type == 2 && label != null) {
                                try {
                                    if(label.length() > 11 && label.startsWith("MobileVoip:")) {
                                        charge = Long.parseLong(label.substring("MobileVoip".length() + 1));
                                    }
                                } catch (Throwable error) {
                                    Logger.verbose("MobileVoip", "getRecentCalls", error);
                                    charge = -1L;
                                }
                            }

                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(dateInt);
                            Bitmap photo = CallLogManager.this.loadContactPhoto(photoId.intValue());
                            // Entries are added in cursor order, which is already date descending.
                            CallLogManager.CallLogEntry entry = CallLogManager.this.new CallLogEntry(name, number, photo, type, duration, date, charge);
                            entries.add(entry);
                        }
                    }

                    cursor.close();
                }
            }

            // When nothing was read, an empty array rather than null is both cached and returned.
            CallLogManager.CallLogEntry[] result;
            if(entries.size() > 0) {
                result = new CallLogManager.CallLogEntry[entries.size()];
                entries.toArray(result);
            } else {
                result = new CallLogManager.CallLogEntry[0];
            }

            CallLogManager.this.setRecentEntries(result);
            return result;
        }
    }

    /**
     * Data holder for one call log row; charge is -1 when no charge was parsed.
     */
    public class CallLogEntry implements Comparable {
        public String name;
        public String number;
        public Bitmap photo;
        public int type;
        public long duration;
        public Calendar date;
        public long charge;

        @Override
        public int compareTo(Object another) {
            return this.compareEntries((CallLogManager.CallLogEntry)another);
        }

        public CallLogEntry(String name, String number, Bitmap photo, int type, long duration, Calendar date, long charge) {
            this.name = name;
            this.number = number;
            this.photo = photo;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.charge = charge;
        }

        /**
         * Orders newer dates first: with dates 2000 and 1000, the first entry gets -1. For equal
         * dates, an entry with a null name sorts after the other, names are compared
         * case-insensitively, and equal names fall back to comparing numbers. Equal numbers return
         * 1, so this method never returns 0.
         */
        public int compareEntries(CallLogManager.CallLogEntry entry) {
            if(this.date.getTimeInMillis() == entry.date.getTimeInMillis()) {
                if(this.name == null) {
                    return 1;
                }

                if(entry.name == null) {
                    return -1;
                }

                if(this.name != null && entry.name != null && this.name.toLowerCase().compareTo(entry.name.toLowerCase()) == 0) {
                    if(this.name == null) {
                        return 1;
                    }

                    if(entry.name == null) {
                        return -1;
                    }

                    if(this.number.toLowerCase().compareTo(entry.number.toLowerCase()) == 0) {
                        return 1;
                    }

                    return this.number.toLowerCase().compareTo(entry.number.toLowerCase());
                }

                return this.name.toLowerCase().compareTo(entry.name.toLowerCase());
            } else {
                return this.date.getTimeInMillis() > entry.date.getTimeInMillis()?-1:1;
            }
        }
    }

    /**
     * Shared base for the tasks. lock guards listener, so stopAll can clear it while a task thread
     * reads it through getListener.
     */
    public class BaseTask {
        protected final Object lock = new Object();
        protected CallLogManager.CallLogListener listener;

        public BaseTask() {
        }

        public CallLogManager.CallLogListener getListener() {
            synchronized(this.lock) {
                return this.listener;
            }
        }
    }

    /**
     * Both callbacks run on the task's worker thread, not on the thread that started the task.
     */
    public interface CallLogListener {
        void onRecentCalls(CallLogManager.RecentCallsTask task, CallLogManager.CallLogEntry[] entries);

        void onDeleted(CallLogManager.DeleteCallLogTask task, int count);
    }
}
