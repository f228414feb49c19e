/*
 * Stores SMS messages in a local SQLite table and reads them back merged with the device's inbox
 * and sent box. Each public method wraps one operation in a Runnable task and starts it on a new
 * thread. The task opens its own SmsDbActions, runs one database action, reports through a
 * ResultCallback with the caller's token passed back unchanged, and closes the helper.
 * SmsDatabaseHelper owns the table schema and its version migration, while SmsMessage2 carries a
 * message and SmsField selects which columns an update writes. Results arrive on the worker
 * thread, and calls made back to back run concurrently with no guaranteed order.
 */
package solredor.MobileVoip.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import solredor.MobileVoip.logging.Logger;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCallback;

import java.util.ArrayList;
import java.util.Date;

public class SmsStorage {
    private Context context;
    /**
     * Receives the results of insert, update and both deletes; getAllSms takes its own listener
     * instead.
     */
    private ResultCallback listener;

    public SmsStorage(Context context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

   /**
    * The caller gets onBoolLongResult with the new row id, or onBoolResult(true) when the task
    * decides the message must not be written.
    */
   public void insertSms(Object token, final SmsMessage2 sms) {
        Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] insertSms()");

        Runnable worker = new InsertSmsTask(context, token, listener, sms);

       Thread thread = new Thread(worker);
       thread.start();
    }

    /**
     * Only the columns named in fields are written; the outcome arrives as onBoolResult.
     */
    public void updateSms(Object token, final SmsMessage2 smsMessage, final SmsField fields[]) {
        Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] updateSms()");

        Runnable worker = new UpdateSmsTask(context, token, listener, smsMessage, fields);

        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * The listener parameter shadows the field, so the list goes to this listener and not to the
     * one given to the constructor; it receives null only when the database cannot be opened.
     */
    public void getAllSms(Object token, ResultCallback listener) {
        Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] create GetAllSmsMessages() thread");

        Runnable worker = new GetAllSmsTask(context, token, listener);

        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * Removes every local row whose bnr column equals the raw form of the number and reports the
     * count through onIntResult; the device's own inbox and sent box are not touched.
     */
    public void deleteSmsByNumber(final Object token, final PhoneNumber phoneNumber) {
        Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] run() -> create DeleteSms()");

        Runnable worker = new DeleteSmsTask(context, token, listener, phoneNumber.getRaw());

        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * The long is boxed to Long, which selects the id constructor of DeleteSmsTask; the deleted
     * row count arrives through onIntResult.
     */
    public void deleteSmsById(Object token, long messageId) {
        Runnable worker = new DeleteSmsTask(context, token, listener, messageId);

        Thread thread = new Thread(worker);
        thread.start();
    }

    private class InsertSmsTask implements  Runnable {
        private Context context;
        Object token;
        ResultCallback listener;
        SmsMessage2 message;

        public  InsertSmsTask(Context context,  Object token, ResultCallback listener, SmsMessage2 message) {
            this.context = context;
            this.token = token;
            this.listener = listener;
            this.message = message;
        }

        @Override
        public void run() {
            Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] InsertSms() -> call dbsActions.Open()");

            try {
                boolean ok = false;

                // A message that already has an id, such as one read back by getAll with id 12, or
                // any incoming one is not stored again; the caller still gets true, but through
                // onBoolResult rather than onBoolLongResult, so the listener has to handle both.
                if (message.messageId != -1 || message.direction == SmsMessage2.SmsDirection.incomming) {
                    listener.onBoolResult(token, true);
                    return;
                }

                SmsDbActions dbsActions = new SmsDbActions(context);

                // When open fails the callback gets false and -1; an exception inside the try is
                // only logged.
                if (dbsActions.open()) {
                    long rowId = dbsActions.insert(message);
                    // SQLiteDatabase.insert returns -1 when the row cannot be written, so -1 means
                    // failure; the row id is passed to the callback either way.
                    ok = (rowId != -1);

                    listener.onBoolLongResult(token, ok, rowId);
                } else {
                    listener.onBoolLongResult(token, false, -1);
                }

                // Closing happens only after the callback; an exception thrown earlier in the try
                // skips it.
                dbsActions.close();
            } catch (Throwable err) {
                Logger.verbose("mobilevoip", "insertsms", err);
            }
        }
    }

    private class UpdateSmsTask implements  Runnable {
        private Context context;
        Object token;
        ResultCallback listener;
        SmsMessage2 message;
        SmsField fields[];

        public  UpdateSmsTask(Context context,  Object token, ResultCallback listener, SmsMessage2 message, SmsField[] fields) {
            this.context = context;
            this.token = token;
            this.listener = listener;
            this.message = message;
            this.fields = fields;
        }

        @Override
        public void run() {
            // An id below zero, such as the default -1, means the message was never stored, so
            // there is no row to match.
            if(message.messageId < 0) {
                Logger.info("SMSSTORAGE", "[" + getClass().getName() + "] run() -> call mSmsStorageItf.ISmsStorageUpdateSmsResult");
                listener.onBoolResult(token, false);
                return;
            }

            Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] run() -> call dbsActions.Open()");

            SmsDbActions dbsActions = new SmsDbActions(context);

            if (dbsActions.open()) {
                try {
                    boolean ok = dbsActions.update(message, fields);
                    listener.onBoolResult(token, ok);
                } catch (Throwable err) {
                    Logger.verbose("mobilevoip", "updatesms", err);
                    // Any failure inside update still produces a callback, and the finally block
                    // closes the helper on every path after a successful open.
                    listener.onBoolResult(token, false);
                } finally {
                    dbsActions.close();
                }
            } else {
                listener.onBoolResult(token, false);
            }
        }
    }

    private class GetAllSmsTask implements  Runnable {

        private Context context;
        Object token;
        ResultCallback listener;

        public GetAllSmsTask(Context context,  Object token, ResultCallback listener) {
            this.context = context;
            this.token = token;
            this.listener = listener;
        }

        @Override
        public void run() {
            Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] run() -> call dbsActions.Open()");

            SmsDbActions dbsActions = new SmsDbActions(context);

            if (dbsActions.open()) {
                // getAll catches its own errors and always returns a list, possibly partial, so a
                // null result from this task can only mean that open failed.
                ArrayList<SmsMessage2> messages = dbsActions.getAll();
                listener.onListResult(token, messages);
                dbsActions.close();
            } else {
                listener.onListResult(token, null);
            }
        }
    }

    /**
     * Exactly one of phoneNumber and messageId is set by the constructors; run deletes by number
     * whenever phoneNumber is non-null.
     */
    private class DeleteSmsTask implements Runnable {
        private Context context;
        Object token;
        ResultCallback listener;
        String phoneNumber;
        Long messageId;

        public DeleteSmsTask(Context context, Object token, ResultCallback listener, String phoneNumber) {
            this.context = context;
            this.token = token;
            this.listener = listener;
            this.phoneNumber = phoneNumber;
            messageId = null;
        }

        public DeleteSmsTask(Context context, Object token, ResultCallback listener, Long messageId) {
            this.context = context;
            this.token = token;
            this.listener = listener;
            this.phoneNumber = null;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] run() -> dbsActions.Open()");

            SmsDbActions dbsActions = new SmsDbActions(context);

            if (dbsActions.open()) {
                // Stays 0 when nothing matched or the delete threw, because both delete methods
                // swallow their errors.
                int i = 0;

                if (phoneNumber != null) {
                    i = dbsActions.deleteByNumber(phoneNumber);
                } else {
                    i = dbsActions.deleteById(messageId);
                }

                listener.onIntResult(token, i);

                dbsActions.close();
            } else {
                listener.onIntResult(token, 0);
            }
        }
    }

    /**
     * Every task creates its own instance; open must succeed first because insert, update, the
     * deletes and getAll all use the database it assigns.
     */
    private class SmsDbActions {
        private Context context;

        public SmsDbActions(Context context) {
            this.context = context;
        }

        private SmsDatabaseHelper sqliteOpenHelper;
        private SQLiteDatabase database;

        public boolean open() {
            boolean ret = true;

            try {
                sqliteOpenHelper = new SmsDatabaseHelper(context);

                // Each task opens on its own thread; one at a time, or a second first open runs onCreate
                // again on the table the first just made, fails, and its message is never stored.
                synchronized (SmsStorage.class) { database = sqliteOpenHelper.getWritableDatabase(); }
            } catch (Throwable err) {
                ret = false;
                Logger.verbose("SmsStorage", "Open Failed", err);
            }


            return ret;
        }

        public void close() {
            // Closing the helper also closes the database it handed out, so the instance cannot be
            // reused afterwards.
            sqliteOpenHelper.close();
        }

        public long insert(SmsMessage2 message) {
            ContentValues contentValue = new ContentValues();
            // The number is stored in its raw form, while update writes the digits form for the
            // same column.
            contentValue.put("bnr", message.phoneNumber.getRaw());
            contentValue.put("date", message.date.getTime());
            contentValue.put("sms", message.body);
            contentValue.put("result", message.result.getCode());
            contentValue.put("direction", message.direction.getCode());

            // messageId is not written; the autoincrement primary key assigns a new id, which
            // becomes the returned row id.
            return database.insert(SmsDatabaseHelper.SMS_DBSMS, null, contentValue);
        }

        public boolean update(SmsMessage2 message, SmsField[] fields) {
            ContentValues contentValue = new ContentValues();

            // Example: fields {message, date} fills only sms and date, leaving the other columns
            // unchanged; a duplicate entry just puts the same value again.
            for (SmsField field : fields) {
                switch (field) {
                    case bnr:
                        contentValue.put("bnr", message.phoneNumber.getDigits());
                        break;
                    case message:
                        contentValue.put("sms", message.body);
                        break;
                    case date:
                        contentValue.put("date", message.date.getTime());
                        break;
                    case result:
                        contentValue.put("result", message.result.getCode());
                        break;
                    case direction:
                        contentValue.put("direction", message.direction.getCode());
                        break;
                }
            }

            // The id is concatenated as a number into the where clause; the result is true only
            // when exactly one row changed, so an id with no row gives false. An empty fields
            // array leaves the values empty, which SQLiteDatabase.update rejects with an exception
            // that UpdateSmsTask catches and reports as false.
            return database.update(SmsDatabaseHelper.SMS_DBSMS, contentValue, SmsDatabaseHelper.SMS_ID + "=" + message.messageId, null) == 1;
        }

        public int deleteById(long id) {
            int ret = 0;

            try {
                // Returns the number of deleted rows, or 0 when the id matches nothing or the
                // delete throws.
                ret = database.delete(SmsDatabaseHelper.SMS_DBSMS, SmsDatabaseHelper.SMS_ID + "=" + id, null);
            } catch (Throwable err) {
                Logger.verbose("MobileVoip", "", err);
            }

            return ret;
        }

        public int deleteByNumber(String number) {
            int ret = 0;

            try {
                // The number is bound as a selection argument, so it must match the stored bnr
                // text exactly.
                ret = database.delete(SmsDatabaseHelper.SMS_DBSMS, SmsDatabaseHelper.SMS_BNR + "=?", new String[] {number});
            } catch (Throwable err) {
                Logger.verbose("MobileVoip", "", err);
            }

            return ret;
        }

        public ArrayList<SmsMessage2> getAll() {
            // Query the local database, the device Inbox, and the device Sent box
            // all messages are merged into one list

            Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] getAllSmsMessages() -> Query the database and the inbox / sent box for all messages");

            // Query the internal db
            Uri smsUriInbox = Uri.parse("content://sms/inbox");
            Uri smsUriSent = Uri.parse("content://sms/sent");

            ContentResolver smsResolver = context.getContentResolver();
            
            Cursor inboxCursor = null;
            Cursor sentCursor = null;
            Cursor cursor = null;
            int index_Id, index_Address, index_Date, index_Body;

            ArrayList<SmsMessage2> smsAll = new ArrayList<>();

            try {
                // Distinct query over every column of the local table, newest date first.
                cursor = database.query(true,SmsDatabaseHelper.SMS_DBSMS,
                        new String[] {SmsDatabaseHelper.SMS_ID, SmsDatabaseHelper.SMS_BNR, SmsDatabaseHelper.SMS_DATE, SmsDatabaseHelper.SMS_SMS, SmsDatabaseHelper.SMS_RESULT, SmsDatabaseHelper.SMS_DIRECTION},
                        null, null,
                        null, null, SmsDatabaseHelper.SMS_DATE + " desc", null);

                int cnt = 0;
                // An empty table leaves the cursor unable to move to the first row, so no local
                // rows are added and cnt stays 0.
                if (cursor != null && cursor.moveToFirst()) {
                    index_Id = cursor.getColumnIndex(SmsDatabaseHelper.SMS_ID);
                    index_Address = cursor.getColumnIndex(SmsDatabaseHelper.SMS_BNR);
                    int index_Date1 = cursor.getColumnIndex(SmsDatabaseHelper.SMS_DATE);
                    int index_Body1 = cursor.getColumnIndex(SmsDatabaseHelper.SMS_SMS);
                    int index_Result = cursor.getColumnIndex(SmsDatabaseHelper.SMS_RESULT);
                    int index_Direction = cursor.getColumnIndex(SmsDatabaseHelper.SMS_DIRECTION);

                    do {
                        // Rows with a null id are skipped and not counted.
                        if (!cursor.isNull(index_Id)) {

                            smsAll.add(new SmsMessage2(
                                    cursor.getInt(index_Id),
                                    new PhoneNumber(cursor.getString(index_Address)),
                                    new Date(cursor.getLong(index_Date1)),
                                    cursor.getString(index_Body1),
                                    SmsMessage2.SmsResult.fromCode(cursor.getInt(index_Result)),
                                    SmsMessage2.SmsDirection.fromCode(cursor.getInt(index_Direction))));

                            cnt++;
                        }
                    } while (cursor.moveToNext());
                }

                Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] getAllSmsMessages() -> Found: " + cnt + " messages in database (local)");

                int inboxCount = 0;

                // Below API 23 the permission is granted at install time
                boolean mayGetSmsFromPhone = false;
                // Any result other than PERMISSION_DENIED counts as allowed, and a null context
                // also passes, so both device queries below run in those cases.
                if (Build.VERSION.SDK_INT < 23 || context == null ||
                        ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_DENIED)
                {
                    mayGetSmsFromPhone = true;
                }

                if (mayGetSmsFromPhone) {
                    inboxCursor = smsResolver.query(smsUriInbox, null, null, null, null);

                    if (inboxCursor != null && inboxCursor.moveToFirst()) {
                        index_Id = inboxCursor.getColumnIndexOrThrow("_id");
                        index_Address = inboxCursor.getColumnIndexOrThrow("address");
                        index_Date = inboxCursor.getColumnIndexOrThrow("date");
                        index_Body = inboxCursor.getColumnIndexOrThrow("body");

                        do {
                            if (!inboxCursor.isNull(index_Id)) {
                                // Inbox rows always get receiveSuccess and incoming; their id
                                // comes from the device provider rather than the local table, so
                                // messageId alone does not tell which source a message came from.
                                smsAll.add(new SmsMessage2(inboxCursor.getInt(index_Id),
                                        new PhoneNumber(inboxCursor.getString(index_Address)),
                                        new Date(inboxCursor.getLong(index_Date)),
                                        inboxCursor.getString(index_Body),
                                        SmsMessage2.SmsResult.receiveSuccess,
                                        SmsMessage2.SmsDirection.incomming));
                                
                                inboxCount++;
                            }
                        } while (inboxCursor.moveToNext());
                    }

                    Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] getAllSmsMessages() -> Found: " + inboxCount + " messages in inbox (phone)");
                } else {
                    Logger.debug("PERMISSION", "["+ getClass().getName() + "] getAllSmsMessages() -> We've not been granted the READ_SMS permission");
                }

                // The same counter is reset and reused for the sent box.
                inboxCount = 0;
                if (mayGetSmsFromPhone) {
                    sentCursor = smsResolver.query(smsUriSent, null, null, null, null);

                    if (sentCursor != null && sentCursor.moveToFirst()) {
                        index_Id = sentCursor.getColumnIndexOrThrow("_id");
                        index_Address = sentCursor.getColumnIndexOrThrow("address");
                        index_Date = sentCursor.getColumnIndexOrThrow("date");
                        index_Body = sentCursor.getColumnIndexOrThrow("body");

                        do {
                            if (!sentCursor.isNull(index_Id)) {
                                // Sent rows always get sendResponseSuccess and outgoing, whatever
                                // their real delivery state.
                                smsAll.add(new SmsMessage2(sentCursor.getInt(index_Id),
                                        new PhoneNumber(sentCursor.getString(index_Address)),
                                        new Date(sentCursor.getLong(index_Date)),
                                        sentCursor.getString(index_Body),
                                        SmsMessage2.SmsResult.sendResponseSuccess,
                                        SmsMessage2.SmsDirection.outgoing));

                                inboxCount++;
                            }
                        } while (sentCursor.moveToNext());
                    }
                }

                Logger.info("SMSSTORAGE", "["+ getClass().getName() + "] getAllSmsMessages() -> Found: " + inboxCount + " messages in sent (phone)");
            } catch (Throwable err) {
                Logger.verbose("MobileVoip", "", err);
            } finally {
                // Each cursor is closed here on success and on error alike, and only if its query
                // got far enough to create it.
                if (cursor != null) cursor.close();
                if (inboxCursor != null) inboxCursor.close();
                if (sentCursor != null) sentCursor.close();
            }

            return smsAll;
        }
    }

    private class SmsDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Opening a database stored under a lower version number makes SQLiteOpenHelper call
         * onUpgrade before the first use.
         */
        private final static int SMS_DBVERSION = 4;

        private final static String SMS_DBSMS = "sms4";

        private final static String SMS_BNR = "bnr";
        private final static String SMS_DATE = "date";
        private final static String SMS_SMS = "sms";
        private final static String SMS_RESULT = "result";
        private final static String SMS_DIRECTION = "direction";
        private final static String SMS_ID = "_id";

        /**
         * The _id column autoincrements, so ids of deleted rows are not handed out again.
         */
        private final static String UC_CREATE_DBSMS = "create table " + SMS_DBSMS + " (" +
                SMS_ID + " integer primary key autoincrement, "+SMS_BNR + " text not null, " + SMS_DATE + " long not null, " + SMS_SMS + " text not null, " + SMS_RESULT + " integer not null, " + SMS_DIRECTION + " integer not null);";

        private final static String UC_DROP_DBSMS = "DROP TABLE IF EXISTS sms";
        private final static String UC_DROP_DBSMS4 = "DROP TABLE IF EXISTS sms4";

        public SmsDatabaseHelper(Context context) {
            // All tasks share the same database name, so each new helper opens the same file.
            super (context, "SmsData", null, SMS_DBVERSION);
        }

        @Override
        public void onCreate (SQLiteDatabase db) {
            db.execSQL(UC_CREATE_DBSMS);
        }

        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 3 to 4 keeps data; any other old version is wiped by the
            // else branch.
            if (oldVersion == 3 && newVersion == 4) {
                // create only the missing table
                try {
                    db.execSQL(UC_CREATE_DBSMS);

                    // then upgrate the old table

                    db.execSQL("insert into " + SMS_DBSMS + " ("+ SMS_BNR + ", " + SMS_DATE + ", " + SMS_SMS + ", " + SMS_RESULT + ", " + SMS_DIRECTION + ") select "+SMS_BNR + ", " + SMS_DATE + ", " + SMS_SMS + ", " + SMS_RESULT + ", " + 1 +" from sms");
                    db.execSQL(UC_DROP_DBSMS);
                } catch (Throwable err) {
                    // On any failure both tables are dropped and an empty one created, so every
                    // stored message is lost.
                    Logger.verbose("mobilevoip", "dbsupgrade", err);

                    // clean up in case of error
                    db.execSQL(UC_DROP_DBSMS);
                    db.execSQL(UC_DROP_DBSMS4);

                    db.execSQL(UC_CREATE_DBSMS);
                }

            } else {
                // in any other case the upgrade is a destroy and create db
                db.execSQL(UC_DROP_DBSMS);
                db.execSQL(UC_DROP_DBSMS4);

                onCreate(db);
            }
        }
    }

    public static class SmsMessage2 {
        public enum SmsResult {
            sendRequestSuccess(0),
            sendRequestFailed(1),
            sendResponseSuccess(2),
            sendResponseFailed(3),
            unknown(4),

            receiveSuccess(5),
            ;

            private final int code;

            private SmsResult(int c) {
                code = c;
            }

            public int getCode() {
                return code;
            }

            /**
             * Codes without a case, such as 4 or 9, yield unknown.
             */
            public static SmsResult fromCode(int c) {
                SmsResult result = unknown;

                switch (c) {
                    case 0:
                        result = sendRequestSuccess;
                        break;
                    case 1:
                        result = sendRequestFailed;
                        break;
                    case 2:
                        result = sendResponseSuccess;
                        break;
                    case 3:
                        result = sendResponseFailed;
                        break;

                    case 5:
                        result = receiveSuccess;
                        break;
                }

                return result;
            }
        }

        public enum SmsDirection {
            incomming(0),
            outgoing(1),
            ;

            private final int code;

            private SmsDirection(int c) {
                code = c;
            }

            public int getCode() {
                return code;
            }

            public static SmsDirection fromCode(int c) {
                // Any code other than 0 yields outgoing; for example, 7 becomes outgoing.
                SmsDirection result = outgoing;

                switch (c) {
                    case 0:
                        result = incomming;
                        break;
                    case 1:
                        result = outgoing;
                        break;
                }

                return result;
            }
        }

        /**
         * -1 marks a message that is not stored yet; insertSms writes only such messages and
         * updateSms rejects them.
         */
        public int messageId = -1;

        public PhoneNumber phoneNumber;
        public Date date;
        public String body;
        public SmsResult result;
        public SmsDirection direction;

        public SmsMessage2(int messageId, PhoneNumber number, Date date, String body, SmsResult result, SmsDirection direction) {
            this.messageId = messageId;

            // A null number is replaced by PhoneNumber.EMPTY, so later getRaw and getDigits calls
            // always have an object to use.
            if (number != null) {
                this.phoneNumber = number;
            } else {
                this.phoneNumber = PhoneNumber.EMPTY;
            }
            this.date = date;
            this.body = body;
            this.result = result;
            this.direction = direction;
        }

        /**
         * Leaves messageId at -1, which makes the message eligible for insertSms.
         */
        public SmsMessage2(PhoneNumber number, Date date, String body, SmsResult result, SmsDirection direction) {
            this.date = date;
            this.body = body;
            this.result = result;
            this.direction = direction;

            if (number != null) {
                this.phoneNumber = number;
            } else {
                this.phoneNumber = PhoneNumber.EMPTY;
            }
        }
    }


    /**
     * Selects the columns an update writes; message maps to the sms column and bnr to the number.
     */
    public enum SmsField {
        bnr,
        date,
        message,
        result,
        direction,
    }
}
