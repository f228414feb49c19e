/*
 * Records typed, timestamped events in a SQLite table on a background thread. init must run first:
 * it creates the table and starts the EventWorker thread. log and enqueue hand events to the
 * worker's blocking queue, and they drop events before init or after shutdown. The worker traces
 * each event, passes it to a snapshot of the registered listeners, inserts it, and every so often
 * prunes old rows. getRecentEvents reads the newest rows on the caller's thread through its own
 * connection.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class EventLog2
{
	public static enum EventType {
		Application(0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		Unspecified(404);

		private final int code;

		EventType(int code)
		{
			this.code=code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Codes without a matching constant fall to Unspecified, and so does 404 itself.
		 */
		public static EventType fromCode(int code) {
			switch(code) {
				case 0: return EventType.Application;
				case 1: return EventType.Connectivity;
				case 2: return EventType.Phone;
				case 3: return EventType.User;
				case 4: return EventType.Creation;
				case 5: return EventType.VoipOut;
				case 6: return EventType.P2P;
				case 7: return EventType.C2DM;
				case 8: return EventType.VCCB;
				default: return EventType.Unspecified;
			}
		}

		/**
		 * Unspecified, code 404, hits no case and keeps the "???" tag.
		 */
		public String getTag()
		{
			String tag = "???";
			switch(code)
			{
				case 0: tag = "APP"; break;
				case 1: tag = "CON"; break;
				case 2: tag = "PHN"; break;
				case 3: tag = "USR"; break;
				case 4: tag = "CRT"; break;
				case 5: tag = "VOP"; break;
				case 6: tag = "P2P"; break;
				case 7: tag = "C2D"; break;
				case 8: tag = "VCB"; break;
			}
			return tag;
		}
	}

	/**
	 * The id is -1 until the event is read back from the table, where it takes the row's id.
	 */
	public class Event
	{
		public int id;
		public Date time;
		public EventType type;
		public String info;

		public Event(EventType type, String info)
		{
			init(-1, new Date(), type, info);
		}

		public Event(int id, Date time, int type, String info)
		{
			init(id, time, EventType.fromCode(type), info);
		}

		public Event(Date time, int type, String info)
		{
			init(-1, time, EventType.fromCode(type), info);
		}

		private void init(int id, Date time, EventType type, String info)
		{
			this.id = id;
			this.time = time;
			this.type = type;
			this.info = info;
		}
	}

	private Context context;
	private EventWorker worker = new EventWorker();
	private Thread workerThread = null;

	private final String databaseName = "scydoDbs";
	private final String tableName = "events";

	public static final EventLog2 INSTANCE = new EventLog2();

	private final ArrayList<EventListener> listeners;

	public EventLog2()
	{
		listeners = new ArrayList<EventListener>();
	}
	
	public void init(Context context)
	{
		// Only the first call takes effect, so the context from that call is the one kept.
		if(workerThread == null)
		{
			this.context = context;
			SQLiteDatabase db = null;
			try
			{
				db = openDatabase();
				db.execSQL ("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
			}
			catch (Throwable ex)
			{
				Logger.verbose("MobileVoip", "", ex);
			} finally {
				if(db != null) try {
					db.close();
				} catch(Throwable ex) {
					Logger.verbose("MobileVoip", "", ex);
				}
			}

			workerThread = new Thread(worker);
			workerThread.start();
		}
	}

	public void shutdown()
	{
		// Only queues the stop marker, so the worker ends after writing every event queued ahead
		// of it.
		worker.stop();
		workerThread = null;
	}

	public void log(EventType type, String info)
	{
		Event e = new Event(type, info);
		enqueue(e);
	}

	/**
	 * An event passed after shutdown, or before init, is silently dropped.
	 */
	public void enqueue(Event e)
	{
		if(workerThread != null)
			worker.enqueue(e);
	}

	private SQLiteDatabase openDatabase()
	{
		return context.openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
	}


	/**
	 * A single consumer owns the one database connection for the thread's whole life, so rows are
	 * inserted one at a time in queue order.
	 */
	private class EventWorker implements Runnable
	{
		private LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
		private boolean running = true;
		/**
		 * The worker compares against this instance by identity, so a stored event with the same
		 * fields does not stop it.
		 */
		public final Event stopMarker = new Event(null, 0, null);

		public void enqueue(Event e) {
			// running turns false once the marker is taken or an error ends the loop, and after
			// that new events are ignored.
			if(e != null && running) queue.add(e);
		}

		public void stop() {
			queue.add(stopMarker);
		}

		public void run()
		{
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				int count = 0;
				running = true;
				while(running) {
					Event e = queue.take();
					if(e == stopMarker) {
						running = false;
					} else {
						CLock.getInstance().myLock();
						try {
							Trace.log(this, "run - %s, %s, %s", DateFormat.getDateInstance().format(e.time), e.type, e.info);
						} finally {
							CLock.getInstance().myUnlock();
						}
						
						// Takes a snapshot so listeners are called without holding the list lock
						// and may add or remove listeners from inside onEvent.
						EventListener[] copy = listenersArray();
						for(EventListener r : copy) {
							r.onEvent(e);
						}

						ContentValues content = new ContentValues();
						// Stored as epoch milliseconds, which getRecentEvents reads back with
						// getLong.
						content.put("whn", e.time.getTime());
						content.put("type", e.type.getCode());
						content.put("info", e.info);
						long rowID = db.insert("events", null, content);

						count++;
						// Pruning runs after every 51 inserts, not on each one.
						if(count > 50) { // pruning after more than 50 new records!
							// Keeps rowids from rowID-100 up, so at most 101 rows remain. For
							// example, with rowID 500 every row below 400 is deleted.
							int deleted = db.delete("events", "rowid < " + Long.toString(rowID-100), null); // keep most recent 100
							CLock.getInstance().myLock();
							try {
								Trace.log(this, "run - deleting %d logs old than %d", deleted, rowID-100);
							} finally {
								CLock.getInstance().myUnlock();
							}
							count = 0;
						}
					}
				}
			} catch (Throwable ex) {
				Logger.verbose("MobileVoip", "", ex);
				// Any failure, in a listener or in the database, ends the worker for good.
				running = false;
			} finally {
				if(db != null) db.close();
			}
		}
	}

	public interface EventListener
	{
		public void onEvent(Event e);
	}

	public void addListener(EventListener listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(EventListener listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private EventListener[] listenersArray()
	{
		synchronized(listeners)
		{
			EventListener[] a = new EventListener[listeners.size()];
			a = listeners.toArray(a);
			return a;
		}
	}
        
	public ArrayList<Event> getRecentEvents(int maxCount)
	{
		ArrayList<Event> result = new ArrayList<Event>();
		
		SQLiteDatabase db = null;
		try
		{
			db = openDatabase();
			// The ORDER BY and LIMIT clauses ride in the table argument. For example, maxCount 10
			// yields the ten highest ids, newest first.
			Cursor cursor = db.query("events ORDER BY id desc LIMIT " + Integer.toString(maxCount) + ";", null, null, null, null, null, null);
			final int idxId = cursor.getColumnIndex("id");
			final int idxTime = cursor.getColumnIndex("whn");
			final int idxType = cursor.getColumnIndex("type");
			final int idxInfo = cursor.getColumnIndex("info");
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(idxId);
					long time = cursor.getLong(idxTime);
					int type = cursor.getInt(idxType);
					String info = cursor.getString(idxInfo);
					Event e = new Event(id, new Date(time), type, info);
					result.add(e);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Throwable ex)
		{
			Logger.verbose("MobileVoip", "", ex);
			// Callers get null on failure, but an empty list when the table has no rows.
			result = null;
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		return result;
	}
}
