/*
 * Keeps the phone-side data that the VoIP app's screens show, and hands it back either from a
 * cache or through broadcast intents once background work finishes. It covers five areas: the
 * recent call log, grouped into runs of consecutive calls to the same number; contact avatars,
 * looked up one call-log entry at a time; SMS insert, update and delete callbacks plus
 * conversation loading; contacts merged from the device provider and from the VoIP record source;
 * and SIM and network operator codes, used to judge roaming. attach must run before start, because
 * start and the contact loaders use the settings, data source and enricher it stores. callLogLock
 * guards the call-log and avatar state. contactsLock guards the published contacts array and the
 * throttler's started or stopped state. The smsStorage monitor guards the pending SMS list.
 */
package solredor.MobileVoip.sms;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.NotificationResources;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.EventQueue.AvatarTask;
import solredor.MobileVoip.sms.EventQueue.Record;
import solredor.MobileVoip.sms.EventQueue.ContactInfo;
import solredor.MobileVoip.sms.SmsStorage.SmsField;
import solredor.MobileVoip.sms.SmsStorage.SmsMessage2;
import solredor.MobileVoip.sms.SmsThreadLoader.Conversation2;
import solredor.MobileVoip.sms.SmsThreadLoader.ConversationListener;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.ContactEnricher2;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCallback;
import shared.contactcache.Contact;

/**
 * Registered as the listener or callback for call-log queries, avatar searches, SMS storage
 * results and VoIP record changes, so most results reach this class on other threads through the
 * overridden methods below.
 */
public class PhoneDataControl implements EventQueue.AvatarListener,
		EventQueue.Listener, PhoneDataContract, ResultCallback {

	/**
	 * Number and name of the active local access call, read once from the activity's preferences;
	 * either value may be null when the preference was never written.
	 */
	private class LocalAccessEntry {
		String number;
		String name;

		public LocalAccessEntry(String number, String name) {
			this.number = number;
			this.name = name;
		}

		public String getNumber() {

			return number;
		}

		public String getName() {

			return name;
		}

	}

	public enum ViewSource {
		Unknown, Dialer, Contacts, Messages
	};

	/**
	 * Raw recent calls in the order the call-log manager returned them; getHistoryCalls filters
	 * this list by name and number.
	 */
	private ArrayList<CallLogManager.CallLogEntry> callLogs = new ArrayList<CallLogManager.CallLogEntry>();
	private ArrayList<SmsMessage2> pendingSmsList = new ArrayList<>();

	/**
	 * Display rows built from callLogs, where each run of consecutive calls with the same raw
	 * number collapses into one row with a count.
	 */
	private ArrayList<CallLogEntry> callLogEntries = new ArrayList<CallLogEntry>();

	private ArrayList<Conversation2> smsThreads = new ArrayList<>();
	/**
	 * Replaced wholesale by each onListResult callback.
	 */
	private ArrayList<SmsMessage2> smsBnrList = new ArrayList<SmsMessage2>();
	private Countries settings;
	private EventQueue dataSource;
	/**
	 * Chooses what matchesContact compares: true matches the filter against the keypad-digit
	 * label, false matches it against the display name.
	 */
	private boolean matchByName = false;

	/**
	 * Last published contact list; null both before the first load and when a load found no
	 * contacts, so an empty result makes getContacts schedule another load.
	 */
	private Contact[] contacts = null;
	private ContactFilterType currentView = ContactFilterType.All;
	/**
	 * View type the contacts array was built for, compared with currentView to decide whether the
	 * cache still fits.
	 */
	private ContactFilterType loadedView;
	/**
	 * Idle, Resolving or Resolved; while Resolving, no second recent-calls request is started.
	 */
	private ResolveState resolveState = ResolveState.Idle;
	private Context context;
	private MobileApplication application = null;
	private ThrottledScheduler throttler = new ThrottledScheduler();
	/**
	 * Position in callLogEntries reached by the sequential avatar lookup.
	 */
	private int index;
	/**
	 * Number of the entry currently being looked up during the avatar walk; only a result for this
	 * key advances the walk.
	 */
	private String currentNumber = null;
	/**
	 * Most recently requested avatar number; only a result for this key triggers the AVATAR_LOADED
	 * broadcast.
	 */
	private String avatarNumber = "";
	private String storedNumber = null;
	/**
	 * Filter string the contacts array was built with; it is compared by reference, so it matches
	 * only the same object that setFilter stored and loadContacts copied.
	 */
	private String loadedFilter = "";
	/**
	 * Null until resolveCountryPrefix runs, which getCountryPrefix uses to resolve it lazily.
	 */
	private String countryPrefix = null;
	private String filter = "";
	/**
	 * True makes the contact loaders use the V2 variants, which build one contact per number and
	 * match on name, keypad label or number; applyFilter sets it.
	 */
	private Boolean simpleLoad = false;

	private CallLogObserver callLogObserver;
	private ContactObserver contactObserver;
	/**
	 * Keyed by phone number and holding only the first contact of each search result; lookups and
	 * writes happen under callLogLock.
	 */
	private HashMap<String, ContactInfo> avatarCache = new HashMap<String, ContactInfo>();
	private final Object callLogLock = new Object();
	private final Object syncLock = new Object();
	private final SmsStorage smsStorage;
	private SmsThreadLoader smsThreadLoader;
	private Object smsLock = new Object();
	private final Object contactsLock = new Object();
	private ViewSource source = ViewSource.Unknown;

	private ContactEnricher2 contactEnricher;

	/**
	 * The storage receives this object as its result callback. resolveState starts as Idle, so the
	 * cancelResolving call leaves it unchanged here.
	 */
	public PhoneDataControl(Context context, MobileApplication application) {
		this.context = context;
		this.application = application;
		smsStorage = new SmsStorage(this.context, this);
		smsThreadLoader = new SmsThreadLoader(this);
		NotificationResources.getInstance().init(context);
		cancelResolving();
	}

	/**
	 * Stores the collaborators that start, stop and the contact loaders dereference without null
	 * checks.
	 */
	public void attach(AccountActions accountActions, Countries settings,
			EventQueue dataSource, ContactEnricher2 contactEnricher) {
		this.settings = settings;
		this.dataSource = dataSource;
		this.contactEnricher = contactEnricher;
	}

	/**
	 * Sets which screen this instance serves, which in turn picks the broadcast action in
	 * loadContacts. It then restarts the throttler and listens for VoIP record changes, call-log
	 * changes and contact changes.
	 */
	public void start(ViewSource source) {
		this.source = source;
		resolveCountryPrefix();
		// Under contactsLock so onChanged and ReloadTask see the throttler and listener state
		// change together.
		synchronized (contactsLock) {
			throttler.start();
			dataSource.addListener(this);
		}
		callLogObserver = new CallLogObserver(new Handler());
		contactObserver = new ContactObserver(new Handler());
		NotificationResources res = NotificationResources.getInstance();
		res.registerObserver(contactObserver);
		context.getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, true, callLogObserver);
		// Only the Contacts screen restores its saved view; a missing key falls back to Favorites,
		// while an empty or unrecognised value leaves currentView as it was.
		if (source == ViewSource.Contacts) {
			try {
				String strView = settings.getString("contactsView", ContactFilterType.Favorites.toString());
				if (strView != null && strView.compareTo("") != 0) {
					if (strView.compareTo(ContactFilterType.All.toString()) == 0)
						currentView = ContactFilterType.All;
					else if (strView.compareTo(ContactFilterType.Favorites.toString()) == 0)
						currentView = ContactFilterType.Favorites;
					else if (strView.compareTo(ContactFilterType.Voip.toString()) == 0)
						currentView = ContactFilterType.Voip;
					else if (strView.compareTo(ContactFilterType.Phone.toString()) == 0)
						currentView = ContactFilterType.Phone;
				}
			} catch (Throwable th) {
				Logger.verbose("mobilevoip", "", th);
			}
		} else {
			currentView = ContactFilterType.All;
		}
		// Asks the enricher for a fresh pass each time a screen starts.
		contactEnricher.requestUpdate();
	}

	/**
	 * Stopping the throttler cancels any pending reload. Saving the view under contactsLock keeps
	 * it consistent with a load that is publishing at the same time.
	 */
	public void stop() {
		if (callLogObserver != null)
			context.getContentResolver().unregisterContentObserver(
					callLogObserver);
		if (contactObserver != null)
			context.getContentResolver().unregisterContentObserver(
					contactObserver);
		synchronized (contactsLock) {
			throttler.stop();
			settings.put("contactsView", currentView.toString());
			dataSource.removeListener(this);
		}
	}

	/**
	 * Starts an asynchronous query for the 50 most recent calls unless one is already running; the
	 * result arrives in onRecentCalls. When READ_CALL_LOG is denied, nothing happens and
	 * resolveState is left unchanged.
	 */
	public void refreshCallLog() {
		// Check required Permission (only supported from Android 6.0 (API
		// level 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
				Logger.debug("PERMISSION", "[" + this.getClass().getName()
						+ "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
				return;
			}
		}
		synchronized (callLogLock) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "RefreshCallLog - mCallLogResolveState=%s",
						resolveState.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}
			// Resolving has no case, so repeated change notifications during a query do not start
			// a second query.
			switch (resolveState) {
			case Idle:
				shared.MobileVoip.CallLogManager.instance.startRecentCalls(this,
						50);
				resolveState = ResolveState.Resolving;
				break;
			case Resolved:
				shared.MobileVoip.CallLogManager.instance.startRecentCalls(this,
						50);
				resolveState = ResolveState.Resolving;
				break;
			}
		}
	}

	private class CallLogObserver extends ContentObserver {

		public CallLogObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Changes this app caused itself are ignored. An external change first records any
			// pending local access call, then reloads the log.
			if (!selfChange) {
				insertLocalAccessCall();
				refreshCallLog();
			}
		}
	}

	/**
	 * Turns a local access call that was stored in preferences into an outgoing call-log entry
	 * dated now. Entries with a null or empty number are not written.
	 */
	private void insertLocalAccessCall() {
		LocalAccessEntry lae = getRunningLocalAccessNumber();

		if (lae != null) {
			String number = lae.getNumber();
			String name = lae.getName();

			if (number != null && !number.isEmpty()) {
				Logger.log("LOCALACCESS", "updateLocalAccessCall() -> insert entry to CallLog, number: " + number
						+ ", name: " + name);

				CallLogManager.instance.insertCallLog(new Date(), CallLog.Calls.OUTGOING_TYPE,
						application.getAppVersion(), number, name, null, null);
			}
		}
	}

	/**
	 * Prefers the current activity and falls back to the last one. A non-null entry is returned
	 * whenever preferences exist, even if both stored values are null or empty.
	 */
	public LocalAccessEntry getRunningLocalAccessNumber() {
		BaseActivity activity = BaseActivity.instance;
		if (activity == null)
			activity = BaseActivity.lastInstance;

		Logger.log("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);

		String number = null, name = null;

		if (null != activity) {

			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {

				number = prefs.getString("ActiveLocalAccessNumber", null);
				name = prefs.getString("ActiveLocalAccessName", null);

				// make sure that the values will not be reused by setting the values back to empty
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ActiveLocalAccessNumber", "");
				editor.putString("ActiveLocalAccessName", "");
				editor.commit();

				LocalAccessEntry la = new LocalAccessEntry(number, name);
				return la;
			}
		}

		return null;
	}

	private class ContactObserver extends ContentObserver {

		public ContactObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Every contact change, including self changes, posts a throttled phone reload under
			// the "TPCU" key, so bursts of changes collapse into one reload.
			schedulePhoneReload();
		}
	}

	/**
	 * Used so that a query abandoned mid-flight lets the next caller start a new one instead of
	 * waiting forever in Resolving.
	 */
	public void cancelResolving() {
		if (resolveState == ResolveState.Resolving) {
			resolveState = ResolveState.Idle;
		}
	}

	/**
	 * Returns a shallow copy of the grouped rows only when the log is Resolved; otherwise it
	 * returns null. From Idle it also starts the query, so callers should read again after the
	 * CALL_LOG_CHANGED broadcast.
	 */
	public ArrayList<CallLogEntry> getHistorySequenceCalls() {
		ArrayList<CallLogEntry> callLogEntriesClone = null;
		synchronized (callLogLock) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", source.name(),
						resolveState.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}
			switch (resolveState) {
			case Idle:
				resolveState = ResolveState.Resolving;
				shared.MobileVoip.CallLogManager.instance.startRecentCalls(this,
						50);
				break;
			case Resolved:
				callLogEntriesClone = (ArrayList<CallLogEntry>) callLogEntries
						.clone();
				break;
			case Resolving:
				// do nothing
			}
			return callLogEntriesClone;
		}
	}

	/**
	 * Returns the raw calls that belong to one history item, or null while the log is not resolved
	 * or permission is missing. Example with name "Ann" and number "123": a call named Ann to 123
	 * matches. A call named Ann to 456 does not, and because the first branch already took it, the
	 * later branches never test it.
	 */
	public ArrayList<CallLogManager.CallLogEntry> getHistoryCalls(String name,
			String number) {
		// Check required Permission (only supported from Android 6.0 (API
		// level 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
				Logger.debug("PERMISSION", "[" + this.getClass().getName()
						+ "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
				return null;
			}
		}

		ArrayList<CallLogManager.CallLogEntry> ids = null;
		synchronized (callLogLock) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name,
						resolveState.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}
			switch (resolveState) {
			case Idle:
				shared.MobileVoip.CallLogManager.instance.startRecentCalls(this,
						50);
				resolveState = ResolveState.Resolving;
				break;
			case Resolved:
				ids = new ArrayList<CallLogManager.CallLogEntry>();

				// The branches are exclusive and tried in order: name and number both equal;
				// number equal to the name, for rows that were named by their number; the
				// "Private" item, whose calls have an empty, "-1" or "-2" name and number; and
				// finally a number match for calls whose name differs.
				for (Iterator<CallLogManager.CallLogEntry> iterator = callLogs.iterator(); iterator
						.hasNext();) {

					CallLogManager.CallLogEntry c = iterator.next();

					if (name != null && c.name != null
							&& c.name.compareTo(name) == 0) {
						if (number != null && c.number != null
								&& c.number.compareTo(number) == 0) {
							ids.add(c);
						}
					} else if (name != null && c.number != null
							&& c.number.compareTo(name) == 0) {
						ids.add(c);
					}
					// we also need the private calls
					else if (name != null
							&& name.compareTo("Private") == 0 && (c.name == null
							|| c.name.length() == 0 || (c.name != null && (c.name.contentEquals("-1") || c.name
							.contentEquals("-2") ))) && (c.number == null || c.number.length() == 0 ||
							(c.number != null && (c.number.contentEquals("-1")
					|| c.number.contentEquals("-2"))))) {
						ids.add(c);
					}
					// we also need calls without any name info
					else if (number != null && c.number != null
							&& c.number.compareTo(number) == 0) {
						ids.add(c);
					}
				}
				break;
			case Resolving:
				// do nothing
			}
			return ids;
		}
	}

	/**
	 * Rebuilds both lists from scratch, marks the log Resolved, starts the avatar walk, and
	 * broadcasts CALL_LOG_CHANGED after releasing the lock. Example: calls to A, A, B, A produce
	 * rows A (two calls), B and A; the repeated A row takes the date of its later call.
	 */
	@Override
	public void onRecentCalls(shared.MobileVoip.CallLogManager.RecentCallsTask task, shared.MobileVoip.CallLogManager.CallLogEntry[] calls) {
		synchronized (callLogLock) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "(%s) CallLogResolved - calls.size=%d", source.name(),
						calls == null ? 0 : calls.length);
			} finally {
				CLock.getInstance().myUnlock();
			}
			callLogs.clear();
			callLogEntries.clear();
			resolveState = ResolveState.Resolved;
			String lastNumber = null;
			if (calls != null) {
				for (shared.MobileVoip.CallLogManager.CallLogEntry entry : calls) {
					callLogs.add(entry);
					String name = entry.number;
					String number = entry.number;

					// The row shows the contact name when one exists and otherwise the number; a
					// name that is empty, "-1" or "-2" becomes "Private" with an empty number.
					if ((entry.name != null && entry.name.length() != 0)) {
						name = entry.name;
						number = entry.number;
					}

					if (name.length() == 0
							|| (name.contentEquals("-1") || name.contentEquals("-2"))) {
						name = "Private";
						number = "";
					}

					// Grouping compares the raw entry.number, not the display number. The extra
					// call's type is stored under the new count, so types records the type of each
					// call after the first.
					if (lastNumber != null
							&& lastNumber.compareTo(entry.number) == 0) {
						CallLogEntry lastEntry = callLogEntries
								.get(callLogEntries.size() - 1);

						lastEntry.date = entry.date;
						lastEntry.count = lastEntry.count + 1;
						lastEntry.types.put(lastEntry.count, entry.type);
					} else {
						CallLogEntry entry2 = new CallLogEntry(number, name,
								entry.date, entry.type, entry.photo);
						callLogEntries.add(entry2);
						lastNumber = entry.number;
					}
				}
			}
			// Runs under callLogLock, so the walk's index and currentNumber are set before any
			// avatar callback can read them.
			loadFirstAvatar();
		}
		Intent intent = new Intent(
				"solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Needs WRITE_CALL_LOG. The deletion runs asynchronously and onDeleted reloads the log
	 * afterwards.
	 */
	public void deleteAllCallsFrom(String name, Date from, Date to) {
		// Check required Permission (only supported from Android 6.0 (API
		// level 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
				Logger.debug("PERMISSION", "[" + this.getClass().getName()
						+ "] deleteAllCallsFrom() -> We've not been granted the READ_CALL_LOG permission");
				return;
			}
		}

		shared.MobileVoip.CallLogManager.instance.startDeleteCallLog(this, name, from, to);
	}

	/**
	 * Reloads through refreshCallLog, which starts a query only from Idle or Resolved.
	 */
	@Override
	public void onDeleted(shared.MobileVoip.CallLogManager.DeleteCallLogTask task, int numDeleted) {
		CLock.getInstance().myLock();
		try {
			Trace.log(this, "Deleted %d records from callog", numDeleted);
		} finally {
			CLock.getInstance().myUnlock();
		}
		refreshCallLog();
	}

	/**
	 * Returns whatever is cached right now, which may be null, and always starts a new search so
	 * the cache gets refreshed. Numbers of one or two characters are skipped, while a null number
	 * still reaches the search.
	 */
	public ContactInfo loadAvatar(String number) {
		// Numbers shorter than three characters are skipped.
		if (number != null && number.length() < 3) {
			return null;
		} else {
			synchronized (callLogLock) {
				avatarNumber = number;
				shared.MobileVoip.ContactMatcher.instance.startSearch(this,
						number);
				return avatarCache.get(number);
			}
		}
	}

	/**
	 * Caches the first match, broadcasts AVATAR_LOADED when this key is the last requested one,
	 * and advances the call-log walk when the key is the entry being processed. The walk therefore
	 * moves one search at a time, driven by these callbacks.
	 */
	@Override
	public void onAvatarLoaded(AvatarTask req, ContactInfo[] contacts) {
		synchronized (callLogLock) {
			if (contacts != null && contacts.length > 0)
				avatarCache.put(req.getKey(), contacts[0]);

			if (req.getKey() != null) {
				if (req.getKey().contentEquals(avatarNumber)) {
					Intent intent = new Intent(
							"solredor.MobileVoip.BroadCastId.AVATAR_LOADED");

					context.sendBroadcast(intent);
				}
				if (currentNumber != null
						&& req.getKey().contentEquals(currentNumber)) {
					loadNextAvatar();
				}
			}
		}
	}

	/**
	 * Lock shared with the avatar writer; it is re-entrant when loadNextAvatar calls this while
	 * already holding callLogLock.
	 */
	public ContactInfo getCachedAvatar(String number) {
		synchronized (callLogLock) {
			return avatarCache.get(number);
		}
	}

	/**
	 * Hands the matcher every phone contact first, so the searches started by the walk have data
	 * to match against. An empty call log starts no walk; onRecentCalls still broadcasts.
	 */
	private void loadFirstAvatar() {
		index = 0;
		ArrayList<Contact> phoneContacts = new ArrayList<Contact>();
		loadPhoneContacts(phoneContacts, "", false, null, null);
		shared.MobileVoip.ContactMatcher.instance.setContacts(phoneContacts);

		if (callLogEntries.size() > index) {
			currentNumber = callLogEntries.get(index).number;
			if (currentNumber == null || currentNumber.length() < 3)
				loadNextAvatar();
			else
				loadAvatar(currentNumber);
		}
	}

	/**
	 * Moves to the next entry whose number has at least three characters. Example: rows "12" and
	 * "5551234" — "12" is skipped, "5551234" is searched, and its result moves index to 2, which
	 * equals the size. At that point every row whose number has a cached avatar takes the
	 * contact's name, and CALL_LOG_CHANGED is broadcast.
	 */
	private void loadNextAvatar() {
		index++;
		while (index < callLogEntries.size()) {
			currentNumber = callLogEntries.get(index).number;

			if (currentNumber == null || currentNumber.length() < 3) {
				index++;
			} else {
				loadAvatar(currentNumber);
				break;
			}
		}
		if (index == callLogEntries.size()) {

			for (CallLogEntry callLogEntry : callLogEntries) {
				ContactInfo contactInfo = getCachedAvatar(callLogEntry.number);

				if (contactInfo != null)
					callLogEntry.name = contactInfo.name;

			}

			Intent intent = new Intent(
					"solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
			context.sendBroadcast(intent);
		}
	}

	/*================================
	 * SMS
	 *================================*/
	public SmsStorage getSmsStorage() {
		// Gives callers direct access to the storage; results of calls they make there do not pass
		// through this object's pending-list handling.
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " getSmsStorage()");
		return smsStorage;
	}

	/**
	 * The message is passed as both data and key, so onBoolLongResult receives the same object
	 * back.
	 */
	@Override
	public void insertSms(SmsMessage2 sms) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " insertSms() -> sms: " + sms.toString());
		smsStorage.insertSms(sms, sms);
	}

	/**
	 * On success the returned code becomes the message id. An update requested while the id was
	 * still negative sat in pendingSmsList and is replayed now with the real id. If the insert
	 * failed, the id stays negative and updateSms parks the message again.
	 */
	@Override
	public void onBoolLongResult(Object key, boolean result, long code) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]" + " ISmsStorageInsertSmsResult()"
				+ " -> success: " + result);

		// Same monitor as updateSms, so a status update cannot slip between the removal from the
		// pending list and the id being assigned.
		synchronized (smsStorage) {
			SmsMessage2 sms = (SmsMessage2) key;
			boolean needsUpdate = pendingSmsList.remove(sms);

			if (result) {
				sms.messageId = (int) code;

				refreshSmsHistory();

				handleSmsChanged(sms.phoneNumber);
			}

			if (needsUpdate)
				updateSms(sms);
		}
	}

	/*================================
	SMS History
	================================*/
	public ArrayList<SmsMessage2> getSmsHistory(Date date, ArrayList<PhoneNumber> bnrs) {

		ArrayList<SmsMessage2> smsList = null ;

		if (null != bnrs && 0 != bnrs.size()) {
			ArrayList<Conversation2> threads = null;

			String dateString = "?";
			if (null != date)
				dateString = date.toString();

			Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "] getSmsHistory()"
					+ " -> using date: " + dateString + ", nr(s): " + bnrs.size() + " -> getSmsConversation()");

			threads = getSmsConversation(bnrs);
			if (null != threads && 0 < threads.size()) {
				SortedMap<Date, ArrayList<SmsMessage2>> tempMap = new TreeMap<Date, ArrayList<SmsMessage2>>();

				for (Conversation2 smsThread : threads) {
					ArrayList<SmsMessage2> messages = smsThread.getMessages();
					for (SmsMessage2 smsRecord : messages) {

						ArrayList<SmsMessage2> list = tempMap.get(smsRecord.date);
						if (null == list) {
							list = new ArrayList<SmsMessage2>();
							tempMap.put(smsRecord.date, list);
						}

						list.add(smsRecord);
					}
				}

				smsList = new ArrayList<SmsMessage2>();
				SortedMap<Date, ArrayList<SmsMessage2>> mapToUse;

				// tailMap includes its bound, so a message dated exactly at date is returned; a
				// null date returns the full history.
				if (null == date)  mapToUse = tempMap;
				else               mapToUse = tempMap.tailMap(date);

				for (ArrayList<SmsMessage2> list : mapToUse.values()) {
					for (SmsMessage2 smsRecord : list)
						smsList.add(smsRecord);
				}
			}
		}

		return smsList;

	}

	/*================================
	 Delete SMS
	================================*/
	public void deleteSms(PhoneNumber bnr) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " deleteSms() -> bnr: " + bnr.getDigits());
		smsStorage.deleteSmsByNumber(bnr, bnr);
	}

	/**
	 * Uses the same key convention as deleteSms, so onIntResult handles both.
	 */
	public void deleteSmsById(PhoneNumber bnr, long id) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " deleteSms() -> bnr: " + bnr.getDigits());
		smsStorage.deleteSmsById(bnr, id);
	}

	/**
	 * A message without an id yet (negative) is queued until its insert completes. Otherwise only
	 * the result field is written to storage.
	 */
	@Override
	public void updateSms(SmsMessage2 sms) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " updateSmsResult() -> sms id: " + sms.messageId);

		synchronized (smsStorage) {
			if (sms.messageId < 0)
				pendingSmsList.add(sms);
			else {
				SmsField[] fields = { SmsField.result };
				smsStorage.updateSms(sms, sms, fields);
			}
		}
	}

	/**
	 * The key is cast to SmsMessage2, so storage calls that report here must pass a message as the
	 * key.
	 */
	@Override
	public void onBoolResult(Object key, boolean result) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " ISmsStorageUpdateSmsResult() -> success: " + result);
		if (result) {
			refreshSmsHistory();

			SmsMessage2 sms = (SmsMessage2) key;
			if (null != sms && !sms.phoneNumber.isEmpty())
				handleSmsChanged(sms.phoneNumber);
		}
	}

	/**
	 * A positive count reloads the conversations. Zero deletions shows a long centred dialog
	 * instead of reloading.
	 */
	@Override
	public void onIntResult(Object key, int result) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " ISmsStorageDeleteSmsResult() -> deleted: " + result);

		if (result > 0) {
			refreshSmsHistory();
			handleSmsChanged((PhoneNumber)key);
		} else {
			application.userAccountHandler.showDialog(context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp),
					Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

	/**
	 * Replaces the list reference, then tells receivers through SMSBNR_LOADED.
	 */
	@Override
	public void onListResult(Object key, final ArrayList<SmsMessage2> smsList) {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");

		synchronized (smsLock) {

		}


		smsBnrList = smsList;

		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
		context.sendBroadcast(intent);

	}

	/**
	 * Reloads every conversation in the background; when ready, it replaces smsThreads and sends
	 * both SMS_LOADED and SMSBNR_LOADED.
	 */
	public void refreshSmsHistory() {

		Logger.info("APPPHONECONTROL",
				"[" + this.getClass().getName() + "]"
						+ " RefreshSmsHistory()");

		smsThreadLoader.refreshConversations(null, new ConversationListener() {
			@Override
			public void onConversationsReady(Object key, boolean result,
									   ArrayList<Conversation2> smsThreads) {

				Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]" +
						" RefreshSmsHistory() -> result: " + result +
						", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + smsThreads.size() + " messages");

				PhoneDataControl.this.smsThreads = smsThreads;

				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
				Intent intent2 = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
				context.sendBroadcast(intent);
				context.sendBroadcast(intent2);

			}
		});


	}

	private void handleSmsChanged(PhoneNumber bnr) {
	}

	/**
	 * Returns the live list reference, which each loader callback replaces rather than modifies.
	 */
	public ArrayList<Conversation2> getSmsThreads() {
		return smsThreads;
	}

	/**
	 * Returns what the loader has available right away. The listener later replaces smsThreads and
	 * broadcasts SMS_LOADED.
	 */
	public ArrayList<Conversation2> loadSmsConversations() {
		Logger.info("APPPHONEDATACTRL", "[" + this.getClass().getName() + "]" +
				" getSmsConversations() -> call mSmsThreads.GetConversations (1)");

		return smsThreadLoader.getAllConversations(null, new ConversationListener() {
			@Override
			public void onConversationsReady(Object key, boolean result, ArrayList<Conversation2> smsThreads) {
				Logger.info("APPPHONEDATACTRL", "[" + this.getClass().getName() + "]" +
						" OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");

				PhoneDataControl.this.smsThreads = smsThreads;

				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
				context.sendBroadcast(intent);
			}
		});

	}

	/**
	 * Returns null instead of an empty list, so callers check only for null. The listener stores
	 * the filtered conversations in smsThreads as well.
	 */
	public ArrayList<Conversation2> getSmsConversation(ArrayList<PhoneNumber> arrayListOfBnrs) {
		Logger.info("APPPHONEDATACTRL", "[" + this.getClass().getName() + "]" +
				" getSmsConversation() -> call mSmsThreads.GetConversations (3)");

		ArrayList<Conversation2> threads = smsThreadLoader.getConversations(null, new ConversationListener() {
			@Override
			public void onConversationsReady(Object key, boolean result, ArrayList<Conversation2> smsThreads) {
				Logger.info("APPPHONEDATACTRL", "[" + this.getClass().getName() + "]" +
						" OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");

				PhoneDataControl.this.smsThreads = smsThreads;

				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
				context.sendBroadcast(intent);
			}
		}, arrayListOfBnrs);

		if (null != threads && 0 < threads.size())
			return threads;
		else
			return null;

	}

	/*================================
	Contacts
	================================*/
	private final Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			loadContacts();
		}
	};

	/**
	 * Debounces work per string key on a single java.util.Timer thread: posting a key again before
	 * its task runs cancels the old task and schedules the new one. Example: three posts under
	 * "TPCU" 500 ms apart with a 2000 ms delay produce one run, 2000 ms after the third post.
	 */
	static private class ThrottledScheduler {
		private final HashMap<String, TimerTask> scheduledTasks = new HashMap<String, TimerTask>();
		private Timer timer = new Timer();

		public void post(String taskId, Runnable command, long delay) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "post - groupId=%s,temperTime=%d",
						taskId, delay);
			} finally {
				CLock.getInstance().myUnlock();
			}
			synchronized (scheduledTasks) {
				TimerTask task = scheduledTasks.get(taskId);
				if (task != null) {
					CLock.getInstance().myLock();
					try {
						Trace.log(this, "Cancel last waiting task %s for groupId=%s", task, taskId);
					} finally {
						CLock.getInstance().myUnlock();
					}
					// cancel returns false once the task has started, and the entry stays in the
					// map until run finishes, so posts made during that window are dropped.
					boolean cancelled = task.cancel();
					// If we cannot cancel the task, it is already running. Let
					// it run.
					if (!cancelled) {
						CLock.getInstance().myLock();
						try {
							Trace.log(this, "Task with groupId=%s is running NOW so forget this post", task, taskId);
						} finally {
							CLock.getInstance().myUnlock();
						}
						return;
					}
					// Removes cancelled tasks from the timer's queue so they do not pile up during
					// long bursts.
					if (timer != null)
						timer.purge();
				}
				task = new ScheduledGroupTask(command, taskId);
				scheduledTasks.put(taskId, task);
				CLock.getInstance().myLock();
				try {
					Trace.log(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", task, taskId,
							delay);
				} finally {
					CLock.getInstance().myUnlock();
				}
				// After stop() the timer is null: the task never runs and is taken out of the map
				// again.
				if (timer != null)
					timer.schedule(task, delay);
				else
					scheduledTasks.remove(taskId);
			}
		}

		/**
		 * A cancelled Timer cannot schedule again, so each start needs a new one.
		 */
		public void start() {
			timer = new Timer();
		}

		/**
		 * Discards all scheduled tasks; isStopped reports true from here until the next start.
		 */
		public void stop() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}

		public boolean isStopped() {
			return timer == null;
		}

		/**
		 * Removes its own key after running, so the next post under that key schedules fresh work
		 * instead of trying to cancel a finished task.
		 */
		private class ScheduledGroupTask extends TimerTask {
			private Runnable task;
			private String groupId;

			public ScheduledGroupTask(Runnable task, String groupId) {
				this.task = task;
				this.groupId = groupId;
			}

			@Override
			public void run() {
				task.run();
				synchronized (scheduledTasks) {
					scheduledTasks.remove(groupId);
				}
			}
		}
	}

	/**
	 * The view changes immediately, and a load is scheduled only if the cached array was built for
	 * a different view or filter.
	 */
	public void setContactView(ContactFilterType view)
	{
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " setContactView() -> mCurrentContactView: "
				+ currentView.toString() + ", contactView: " + view.toString());
		if (view != currentView) {
			currentView = view;
		}
		cacheContacts(view);
	}

	public ContactFilterType getContactView() {
		return currentView;
	}

	/**
	 * Returns the cached array only when it matches both the current view and the current filter
	 * object. Otherwise it schedules a load 5 ms out and returns null; the finished load announces
	 * itself through the screen's broadcast.
	 */
	public Contact[] getContacts() {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " getContacts() -> mCurrentContactView: " + currentView
				+ ", mLoadedContactView: " + loadedView);

		if (loadedView == currentView
				&& (contacts != null && loadedFilter == filter))
			return contacts;
		else {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "AppPhoneDataControl - getContacts()");
			} finally {
				CLock.getInstance().myUnlock();
			}
			scheduleContactLoad();
		}
		return null;
	}

	public boolean hasContacts() {
		return contacts != null;
	}

	/**
	 * Like getContacts, but ignores which view the cache was built for.
	 */
	public Contact[] getForcedContacts() {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " getForcedContacts() -> mCurrentContactView: " + currentView
				+ ", mLoadedContactView: " + loadedView);

		if (contacts != null && loadedFilter == filter)
			return contacts;
		else {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "AppPhoneDataControl - getForcedContacts()");
			} finally {
				CLock.getInstance().myUnlock();
			}
			scheduleContactLoad();
		}
		return null;
	}

	/**
	 * Schedules a load only when the filter object differs from the one the cache was built with;
	 * a view change alone does not trigger one here.
	 */
	public void findContacts() {
		Logger.info("APPPHONECONTROL", "[" + this.getClass().getName() + "]"
				+ " findContacts() -> mCurrentContactView: " + currentView
				+ ", mLoadedContactView: " + loadedView);

		if (loadedFilter != filter) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "AppPhoneDataControl - findContacts()");
			} finally {
				CLock.getInstance().myUnlock();
			}
			scheduleContactLoad();

		}
	}

	/**
	 * The V2 path ignores onlyFavorites.
	 */
	public void loadPhoneContactsByFilter(ArrayList<Contact> contactList,
										   String filter, boolean onlyFavorites) {
		if (simpleLoad)
			loadPhoneContactsV2(contactList, filter);
		else
			loadPhoneContacts(contactList, filter, onlyFavorites, null, null);
	}

	public void loadPhoneContactsByIds(ArrayList<Contact> contactList, String filter, boolean onlyFavorites, String[] ids)
	{
		if (simpleLoad)
			loadPhoneContactsV2(contactList, filter);
		else
			loadPhoneContacts(contactList, filter, onlyFavorites, ids, null);
	}

	/**
	 * Queries the phone provider and appends one Contact per person to contactList. Returns
	 * without adding anything when READ_CONTACTS is denied. Rows come sorted by name and then
	 * number, so rows of the same person arrive next to each other and can be merged.
	 */
	public void loadPhoneContacts(ArrayList<Contact> contactList,
			String filter, boolean onlyFavorites, String[] ids, String number) {
		CLock.getInstance().myLock();
		try {
			Trace.log(this,
					"loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s",
					filter, onlyFavorites, ids);
		} finally {
			CLock.getInstance().myUnlock();
		}
		// Check required Permission (only supported from Android 6.0 (API level
		// 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
				Logger.debug("PERMISSION", "[" + this.getClass().getName()
						+ " - " + source.toString()
						+ "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
				return;
			}
		}

		NotificationResources res = NotificationResources.getInstance();

		Cursor cursor = null;
		try {
			// user supplied filters are passed as bound arguments
			ArrayList<String> selectionArgs = new ArrayList<String>();
			String selection = "";
			// Example: filter "an", onlyFavorites true and ids {"7","9"} give the text "<name> !=
			// '' and <name> like ?  and <starred> = 1 and <number> != ''  and <id> in (7, 9)" with
			// the argument "%an%".
			if (filter != null && filter.compareTo("") != 0) {
				selection = res.getDisplayNameColumn() + " like ?  and ";
				selectionArgs.add("%" + filter + "%");
			}
			String selectionNumber = "";
			if (number != null && !number.contentEquals("")) {
				selectionNumber = res.getNumberColumn() + " like ? and ";
				selectionArgs.add("%" + number + "%");
			}
			String favorite = "";
			if (onlyFavorites) {
				favorite = res.getStarredColumn() + " = 1 and ";
			}
			selection = res.getDisplayNameColumn() + " != '' and " + selection + favorite
					+ selectionNumber + res.getNumberColumn() + " != '' ";
			if (ids != null) {
				selection = selection + " and " + res.getContactIdColumn()
						+ " in (";
				boolean first = true;
				for (String id : ids) {
					if (!first)
						selection = selection + ", ";
					selection = selection + id;
					first = false;
				}
				selection = selection + ")";
			}
			String[] projection = new String[] { res.getContactIdColumn(),
					res.getDisplayNameColumn(), res.getNumberColumn(), res.getPhoneTypeColumn(),
					res.getPhoneLabelColumn() };
			Contact contact = null;
			String lastNumber = null;
			String lastId = null;
			if (context != null) {
				String sort = res.getDisplayNameColumn() + "," + res.getNumberColumn() + " ASC";
				cursor = context
						.getContentResolver()
						.query(res.getPhoneContentUri(), projection, selection,
								selectionArgs.toArray(new String[selectionArgs.size()]),
								sort);
			}
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int nameIdx = cursor.getColumnIndex(res.getDisplayNameColumn());
					String displayName = cursor.getString(nameIdx);
					int lookupKeyIdx = cursor.getColumnIndex(res.getContactIdColumn());
					String lookupKey = cursor.getString(lookupKeyIdx);
					String label = getPhoneLabel(cursor);
					String id = displayName;
					if (res.groupsByContactId())
						id = lookupKey;
					// The grouping key is the display name unless the provider groups rows by
					// contact id. A new key flushes the previous contact and resets lastNumber.
					if (lastId == null || id.compareTo(lastId) != 0) {

						lastId = id;
						if (contact != null) {
							contact.setKind(Contact.ContactKind.Phone);
							addContact(contactList, contact);
						}
						contact = new Contact();
						contact.setName(displayName);
						contact.setLookupKey(lookupKey);
						// Starred is set from the request, not read from the row, so contacts from
						// a non-favorite load are never marked starred.
						contact.setStarred(onlyFavorites);
						lastNumber = null;
					}
					int colIdx = cursor.getColumnIndex(res.getNumberColumn());
					String numberString = cursor.getString(colIdx);
					// Only consecutive duplicates are skipped; the number sort puts equal numbers
					// of one person next to each other.
					if (lastNumber == null
							|| lastNumber.compareTo(numberString) != 0) {
						lastNumber = numberString;
						if (contact != null) {
							contact.setFlag(isNumberInCountry(numberString));
							contact.addNumber(numberString, label);
						}
					}
				}

				// Flushes the last contact, which the loop only emits when the key changes.
				if (contact != null) {
					contact.setKind(Contact.ContactKind.Phone);
					addContact(contactList, contact);
				}
			}
		} catch (Throwable e) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "%s", e);
			} finally {
				CLock.getInstance().myUnlock();
			}
			Logger.verbose("MobileVoip", "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Reads every phone row without a selection, makes one Contact per row, and keeps the rows
	 * that match. A null or empty filter adds nothing. Example: "Bob" gets the keypad label "262",
	 * which the filter "262" matches when matchByName is set.
	 */
	private void loadPhoneContactsV2(ArrayList<Contact> contactList,
			String filter) {
		CLock.getInstance().myLock();
		try {
			Trace.log(this, "loadPhoneContactsV2 -> filter=%s ", filter);
		} finally {
			CLock.getInstance().myUnlock();
		}
		// Check required Permission (only supported from Android 6.0 (API level
		// 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
				Logger.debug("PERMISSION", "[" + this.getClass().getName()
						+ " - " + source.toString()
						+ "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
				return;
			}
		}

		NotificationResources res = NotificationResources.getInstance();

		String[] projection = new String[] { res.getContactIdColumn(),
				res.getDisplayNameColumn(), res.getNumberColumn(), res.getPhoneTypeColumn() };
		String filterPlain = Contact.normalizeNumber(filter, true);
		Cursor cursor = null;
		try {
			String sort = res.getDisplayNameColumn() + "," + res.getNumberColumn() + " ASC";
			if (filter != null) {
				if (!filter.isEmpty()) {
					if (context != null) {
						cursor = context
								.getContentResolver()
								.query(res.getPhoneContentUri(), projection, null,
										null, sort);
					}
					if (cursor != null && cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							int nameIdx = cursor
									.getColumnIndex(res.getDisplayNameColumn());
							String displayName = cursor.getString(nameIdx);
							int lookupKeyIdx = cursor.getColumnIndex(res
									.getContactIdColumn());
							String lookupKey = cursor.getString(lookupKeyIdx);
							String label = getPhoneLabel(cursor);
							int colIdx = cursor.getColumnIndex(res
									.getNumberColumn());
							String numberString = cursor.getString(colIdx);

							Contact contact = new Contact();
							contact.setName(displayName);
							String keypadLabel = android.telephony.PhoneNumberUtils
									.convertKeypadLettersToDigits(displayName);
							if (keypadLabel != null && !keypadLabel.isEmpty()) {
								keypadLabel = keypadLabel.replaceAll("[^0-9]", "");
								contact.setLabel(keypadLabel);
							}
							contact.setLookupKey(lookupKey);
							contact.setFlag(isNumberInCountry(numberString));
							Contact.ContactNumber number = contact.addNumber(
									numberString, label);

							// Allow for alphabetic matches for Contacts only
							if (matchesContact(contact.getName(), contact.getLabel(), filter) ||
									(number.number.replaceAll(" ", "").contains(filter)) ||
									(!number.formatted.isEmpty() && number.formatted.contains(filterPlain))) {
								contact.setKind(Contact.ContactKind.Phone);
								addContact(contactList, contact);
							}
						}

					}
				}
			}
		} catch (Throwable e) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "%s", e);
			} finally {
				CLock.getInstance().myUnlock();
			}
			Logger.verbose("MobileVoip", "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Falls back to the unspecified-type string. A custom type uses the stored label column when
	 * that column exists; any other type uses the provider's type label. Any error keeps the
	 * fallback.
	 */
	private String getPhoneLabel(Cursor cursor) {
		String label = context.getResources().getString(
				R.string.CManagedContactQueryNew_UNSPECIFIED);
		try {
			NotificationResources res = NotificationResources.getInstance();
			int typeIdx = cursor.getColumnIndex(res.getPhoneTypeColumn());
			int labelIdx = cursor.getColumnIndex(res.getPhoneLabelColumn());
			int type = cursor.getInt(typeIdx);
			if (!res.isCustomPhoneType(type) || labelIdx < 0) {
				label = res.getPhoneTypeLabel(type, context);
			} else {
				label = cursor.getString(labelIdx);
			}
		} catch (Throwable th) {
			CLock.getInstance().myLock();
			try {
				Trace.log(this, "%s", th);
			} finally {
				CLock.getInstance().myUnlock();
			}
			Logger.verbose("MobileVoip", "", th);
		}
		return label;
	}

	/**
	 * Keeps the VoIP source in step with the phone loader's simpleLoad choice.
	 */
	void loadVoipContactsByFilter(ArrayList<Contact> contactList,
			String filter, boolean onlyFavorites) {
		if (simpleLoad)
			loadVoipContactsV2(contactList, filter);
		else
			loadVoipContacts(contactList, filter, onlyFavorites, (String) null);
	}

	/**
	 * Adds nothing when only favorites are requested. Otherwise it matches the filter
	 * case-insensitively against first name, last name and nickname. A number filter decides both
	 * whether a record qualifies and which of its numbers are added. Example name: "Ann", "Al" and
	 * "Lee" become "Ann Al Lee".
	 */
	private void loadVoipContacts(ArrayList<Contact> contactList,
			String filter, boolean onlyFavorites, String number) {
		if (!onlyFavorites) {
			Record[] allContacts;
			CLock.getInstance().myLock();
			try {
				// The record snapshot is taken under the global lock; the loop then runs on that
				// array without holding it.
				allContacts = dataSource.getRecords();
			} finally {
				CLock.getInstance().myUnlock();
			}
			String filterUpper = null;
			if (filter != null)
				filterUpper = filter.toUpperCase();
			for (Record fxContact : allContacts) {
				if (filter == null || filter.compareTo("") == 0
						|| fxContact.firstName.toUpperCase().contains(filterUpper)
						|| fxContact.lastName.toUpperCase().contains(filterUpper)
						|| (fxContact.nickname != null
								&& fxContact.nickname.toUpperCase().contains(filterUpper))) {
					boolean ok = true;
					if (number != null && !number.contentEquals("")) {
						ok = false;
						for (Record.NumberEntry entry : fxContact.phoneNumbers) {
							if (entry.number.contains(number)) {
								ok = true;
							}
						}
					}
					if (ok) {
						Contact contact = new Contact();
						if (fxContact.nickname == null || fxContact.nickname.compareTo("") == 0)
							contact.setName(fxContact.firstName + " " + fxContact.lastName);
						else
							contact.setName(fxContact.firstName + " " + fxContact.nickname + " " + fxContact.lastName);
						for (Record.NumberEntry entry : fxContact.phoneNumbers) {
							if (number == null || number.contentEquals("")
									|| entry.number.contains(number))
								contact.addNumber(entry.number, entry.type.name());
						}
						contact.setKind(Contact.ContactKind.Voip);
						addContact(contactList, contact);
					}
				}
			}
		}
	}

	/**
	 * Builds one Contact for each matching number, so a record with two matching numbers yields
	 * two entries. A null or empty filter adds nothing.
	 */
	private void loadVoipContactsV2(ArrayList<Contact> contactList,
			String filter) {
		Record[] allContacts;
		CLock.getInstance().myLock();
		try {
			allContacts = dataSource.getRecords();
		} finally {
			CLock.getInstance().myUnlock();
		}
		String filterPlain = Contact.normalizeNumber(filter, true);
		for (Record fxContact : allContacts) {
			if (filter != null && !filter.contentEquals("")) {
				for (Record.NumberEntry number : fxContact.phoneNumbers) {
					String formatedNumber = Contact.formatNumber(number.number);
					// Allow for alphabetic matches for VoIP contacts only
					if (matchesContact(fxContact.getDisplayName(), fxContact.getKeypadNumber(), filter) ||
							(number.number.replaceAll(" ", "").contains(filter)) ||
							(!formatedNumber.isEmpty() && formatedNumber.contains(filterPlain))) {
						String label = number.number;
						label = label.replaceAll(" ", "");
						Contact contact = new Contact();
						contact.setName(fxContact.getDisplayName());
						contact.setLabel(fxContact.getKeypadNumber());
						contact.addNumber(number.number, number.type.name());
						contact.setKind(Contact.ContactKind.Voip);
						addContact(contactList, contact);
					}
				}
			}
		}
	}

	/**
	 * Plain append with no duplicate check; the callers' ordering is what the list keeps.
	 */
	private void addContact(ArrayList<Contact> contactList, Contact newContact) {
		contactList.add(newContact);

	}

	/**
	 * Example with filter "26": when matching by name, a label "262" matches and an empty filter
	 * matches nothing; otherwise a name such as "Ann 26" matches and an empty filter matches
	 * everything.
	 */
	private boolean matchesContact(String name, String label, String filter)
	{
		if (matchByName)
		{
			if ((null == filter) || filter.isEmpty())
				return false;

			if (label.toUpperCase().contains(filter.toUpperCase()))
				return true;
		}
		else
		{
			if ((null == filter) || filter.isEmpty())
				return true;

			if (name.toUpperCase().contains(filter.toUpperCase()))
				return true;
		}
		
		return false;
	}

	public void setMatchByName(boolean enable)
	{
		this.matchByName = enable;
	}
	
	/**
	 * Runs on the timer thread. It takes currentView and filter once at the start, so values
	 * changed during the load are recorded as different from loadedView and loadedFilter, and the
	 * next cache check reloads.
	 */
	private void loadContacts() {

		ContactFilterType filterView = currentView;
		String filter = this.filter;
		Logger.info("APPPHONEDATACTRL",
				"[" + this.getClass().getName() + " - " + source.toString()
						+ "] loadContacts() -> loadView: "
						+ filterView.toString() + " filter: " + filter);

		ArrayList<Contact> contactList = new ArrayList<Contact>();

		switch (filterView) {
		case All:
			// With an empty filter, favorites load first and then every contact, so favorites head
			// the list and appear again in the full part. A null filter skips the favorites pass.
			if (filter != null && filter.isEmpty()) {
				loadPhoneContactsByFilter(contactList, filter, true);
				loadVoipContactsByFilter(contactList, filter, true);
			}
			loadPhoneContactsByFilter(contactList, filter, false);
			loadVoipContactsByFilter(contactList, filter, false);
			break;
		case Favorites:
			loadPhoneContactsByFilter(contactList, filter, true);
			loadVoipContactsByFilter(contactList, filter, true);
			break;
		case Voip:
			loadVoipContactsByFilter(contactList, filter, false);
			break;
		case Phone:
			loadPhoneContactsByFilter(contactList, filter, false);
			break;
		}

		// Publishes the array, view and filter together so readers under contactsLock never see a
		// mixed state.
		synchronized (contactsLock) {
			if (contactList.size() > 0) {
				contacts = new Contact[contactList.size()];
				contactList.toArray(contacts);
			} else {
				contacts = null;
			}
			loadedView = filterView;
			loadedFilter = filter;
		}

		// The broadcast action depends on the screen that started this instance; Unknown sends
		// none.
		switch (this.source) {
			case Contacts: {
				String broadcastEvent;
				if (filter != null && !filter.isEmpty())
					broadcastEvent = "solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED";
				else
					broadcastEvent = "solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED";
				broadcastContactsChanged(broadcastEvent, filterView);
				break;
			}
			case Messages: {
				String broadcastEvent = "solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED";
				broadcastContactsChanged(broadcastEvent, filterView);
				break;
			}
			case Dialer: {
				String broadcastEvent = "solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED";
				broadcastContactsChanged(broadcastEvent, filterView);
				break;
			}
		}
	}

	/**
	 * Reads every contact with its first phone number, or an empty number, regardless of view,
	 * filter or favorites. One extra query runs per contact. A failure is reported as an analytics
	 * event, and the contacts collected up to that point are returned.
	 */
	public ArrayList<Contact> loadContactsHeadless() {
		ArrayList<Contact> headlessContacts = new ArrayList<Contact>();

		// Check required Permission (only supported from Android 6.0 (API level
		// 23):
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& context != null) {
			if (ActivityCompat.checkSelfPermission(
					context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
				Logger.debug(
						"PERMISSION",
						"["
								+ this.getClass().getName()
								+ "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
				return headlessContacts;
			}
		}

		try {
			ContentResolver contentResolver = context.getContentResolver();
			String sortOrder = "display_name COLLATE NOCASE ASC";
			Cursor cursor = contentResolver
					.query(Contacts.CONTENT_URI, null, null, null, sortOrder);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String id = cursor.getString(cursor
								.getColumnIndex(BaseColumns._ID));
						String name = cursor.getString(cursor
								.getColumnIndex(Contacts.DISPLAY_NAME));
						Cursor c_number = contentResolver
								.query(Phone.CONTENT_URI, null,
										Phone.CONTACT_ID + " = ?",
										new String[] { id }, null);

						String number = "";
						if (c_number != null) {
							if (c_number.moveToFirst()) {
								number = c_number.getString(c_number
										.getColumnIndex(Phone.NUMBER));
								if (number == null)
									number = "";
							}
							c_number.close();
						}
						Contact contact = new Contact();
						contact.setName(name);
						contact.addNumber(number);
						headlessContacts.add(contact);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			BaseActivity activity = BaseActivity.instance;
			if (activity == null)
				activity = BaseActivity.lastInstance;

			activity.getServices().trackEvent(activity.getResources().getString(
					R.string.AnalyticsCategories_Contacts), activity
					.getResources().getString(
							R.string.AnalyticsEventAction_LoadContactsHeadless),
					e.getMessage(), (long) 1);
		}
		return headlessContacts;
	}

	/**
	 * Runs under contactsLock so the cache check sees a consistent array, view and filter.
	 */
	private void cacheContacts(ContactFilterType filter) {
		synchronized (contactsLock) {
			if (contacts == null || filter != loadedView
					|| loadedFilter != this.filter) {
				CLock.getInstance().myLock();
				try {
					Trace.log(this, "AppPhoneDataControl - cacheContacts()");
				} finally {
					CLock.getInstance().myUnlock();
				}
				scheduleContactLoad();
			}
		}
	}

	/**
	 * The 5 ms delay under a single key merges calls made together into one load.
	 */
	private void scheduleContactLoad() {
		throttler.post("CL", reloadTask, 5);
	}

	/**
	 * The extra tells receivers which view the list was built for.
	 */
	private void broadcastContactsChanged(String broadCastEvent,
			ContactFilterType eSelectedFilter) {
		Intent intent = new Intent(broadCastEvent);

		intent.putExtra("SelectedFilterView", eSelectedFilter);

		Logger.info(
				"APPPHONEDATACTRL",
				"[" + this.getClass().getName() + " - " + source.toString()
						+ "] broadcastContactsChanged() -> broadCastEvent: <"
						+ broadCastEvent + "> eSelectedFilter: "
						+ eSelectedFilter);

		context.sendBroadcast(intent);
	}

	public Bitmap getContactBitmap(String lookupKey) {
		return NotificationResources.getInstance().loadContactPhoto(lookupKey);
	}

	/**
	 * Changes from the VoIP source after stop are ignored; the stopped check runs under the same
	 * lock that start and stop use.
	 */
	@Override
	public void onChanged(EventQueue source) {
		synchronized (contactsLock) {
			if (throttler.isStopped())
				return;
		}
		scheduleVoipReload();
	}

	/**
	 * Phone and VoIP reloads use separate keys, so a burst of one kind cannot cancel a pending
	 * reload of the other.
	 */
	private void scheduleVoipReload() {
		throttler.post("TVCU", new ReloadTask(ContactFilterType.Voip), 2000);
	}

	private void schedulePhoneReload() {
		throttler.post("TPCU", new ReloadTask(ContactFilterType.All), 2000);
	}

	/**
	 * Posted by the change handlers with a 2 s debounce. It drops the cache only when the changed
	 * kind is visible, then asks for a load through the 5 ms "CL" key. Phone-side changes also
	 * request an enrichment pass.
	 */
	private class ReloadTask implements Runnable {
		private ContactFilterType viewType;

		public ReloadTask(ContactFilterType viewType) {
			this.viewType = viewType;
		}

		@Override
		public void run() {
			synchronized (contactsLock) {
				if (throttler.isStopped())
					return;
			}
			if (currentView == ContactFilterType.All || currentView == viewType) {
				contacts = null;
				CLock.getInstance().myLock();
				try {
					Trace.log(this, "AppPhoneDataControl - %s -> run()", source.toString());
				} finally {
					CLock.getInstance().myUnlock();
				}
				scheduleContactLoad();
			}
			if (viewType == ContactFilterType.All) {
				contactEnricher.requestUpdate();
			}
		}
	}

	/**
	 * Also switches simpleLoad back off.
	 */
	public void setFilter(String filter) {
		applyFilter(filter, false);
	}

	/**
	 * Only records the values; the next getContacts, findContacts or setContactView call notices
	 * the changed filter and schedules the load.
	 */
	public void applyFilter(String filter, boolean forceLocal) {
		this.filter = filter;
		simpleLoad = forceLocal;
	}

	/**
	 * Maps the SIM's ISO country to the app's country id; returns -1 when there is no SIM country,
	 * no matching country, or any error.
	 */
	public int getSimCountryNumber() {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE));
			String countryIso = telephonyManager.getSimCountryIso();
			if (countryIso != null && countryIso.contentEquals("") == false) {
				Countries.Country country = settings.findCountry(countryIso);
				if (country != null) {
					return country.id;
				}
			}
		} catch (Throwable th) {
		}
		return -1;
	}

	/**
	 * Parses the first three characters of the SIM operator string, which per the telephony API is
	 * MCC followed by MNC; returns -1 when it is missing or not numeric.
	 */
	@Override
	public int getSimMcc() {
		try {
			if (getSimMccString() != null)
				return Integer.parseInt(getSimMccString());
			else
				return -1;
		} catch (Throwable th) {
			return -1;
		}
	}

	private String getSimMccString() {
		TelephonyManager tel = ((TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE));
		String result = tel.getSimOperator();
		// Records the raw operator string in the state register on every call, including empty
		// results.
		StateRegister.instance.Set("Phone", "Operator", result);
		if (result == null || result.compareTo("") == 0
				|| result.length() < 3) {
			return null;
		}
		return result.substring(0, 3);
	}

	/**
	 * Example: operator "12345" gives MCC 123 and MNC "45", which parses to 45; a string of three
	 * or fewer characters gives -1.
	 */
	@Override
	public int getSimMnc() {
		try {
			String mnc = getSimMncString();
			if (mnc != null)
				return Integer.parseInt(mnc);
			else
				return -1;
		} catch (Throwable th) {
			Logger.verbose("mobilevoip", "getMobileOperatorCode", th);
		}
		return -1;
	}

	private String getSimMncString() {
		TelephonyManager tel = ((TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE));
		String result = tel.getSimOperator();
		if (result == null || result.compareTo("") == 0
				|| result.length() <= 3) {
			return null;
		}
		return result.substring(3, result.length());
	}

	/**
	 * Same split as the SIM version, applied to the registered network's operator string.
	 */
	private String getNetworkMccString() {
		TelephonyManager tel = ((TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE));
		String result = tel.getNetworkOperator();
		if (result == null || result.compareTo("") == 0
				|| result.length() < 3) {
			return null;
		}
		return result.substring(0, 3);
	}

	public int getNetworkMcc() {
		try {
			if (getNetworkMccString() != null)
				return Integer.parseInt(getNetworkMccString());
			else
				return -1;
		} catch (Throwable th) {
			Logger.verbose("mobilevoip", "getMobileCountryCodeOperator", th);
		}
		return -1;
	}

	public Contact getContactById(String id) {
		ArrayList<Contact> phoneContacts = new ArrayList<Contact>();
		loadPhoneContactsByIds(phoneContacts, "", false, new String[] { id });
		if (phoneContacts.size() == 1)
			return phoneContacts.get(0);
		return null;
	}

	public Contact findContactByName(String name) {

		Contact contact = null;

		ArrayList<Contact> phoneContacts = new ArrayList<Contact>();
		ArrayList<Contact>    spContacts = new ArrayList<Contact>();
		ArrayList<Contact>  unitContacts = new ArrayList<Contact>();

		loadPhoneContactsByFilter(phoneContacts, "", false);
		loadVoipContactsByFilter(spContacts, "", false);

		unitContacts.addAll(phoneContacts);
		unitContacts.addAll(spContacts);

		if (unitContacts.size() == 1)
		{
			contact = unitContacts.get(0);
		}
		else if (unitContacts.size() > 1)
		{
			for (Contact unitContact : unitContacts) {
				if (0 == unitContact.getName().compareToIgnoreCase(name)) {
					contact = unitContact;
					break;
				}
			}
		}
		return contact;
	}

	public Contact findContactByDialNumber(String phoneNumber)
	{
		Contact contact = null;

		String testNumber = phoneNumber.replaceAll("[^0-9,+]", "");

		ArrayList<Contact> phoneContacts = new ArrayList<Contact>();
		ArrayList<Contact>    spContacts = new ArrayList<Contact>();
		ArrayList<Contact>  unitContacts = new ArrayList<Contact>();

		loadPhoneContactsByFilter(phoneContacts, "", false);
		loadVoipContactsByFilter(spContacts, "", false);

		unitContacts.addAll(phoneContacts);
		unitContacts.addAll(spContacts);

		//Sortiere die Liste
		Collections.sort(unitContacts);

		if (unitContacts.size() > 0)
		{
			for (Contact unitContact : unitContacts) {
				Iterator<String> iter = unitContact.getNumbers().iterator();
				while (iter.hasNext()) {
					String unitNumber = iter.next();
					unitNumber = unitNumber.replaceAll("[^0-9,+]", "");

					if (0 == unitNumber.compareToIgnoreCase(testNumber)) {
						return unitContact;
					}
				}
			}
		}

		return contact;
	}

	/**
	 * Checks run in order: no network MCC means no mobile network; a SIM MCC that differs from the
	 * network MCC means roaming; a missing SIM MNC means no valid operator. Example: SIM "12345"
	 * on network "67890" is roaming. Each getter queries the telephony service again.
	 */
	@Override
	public RoamingStatus getNetworkStatus() {
		// in airplane mode there isn't a mobile network connection
		if (getNetworkMcc() == -1)
			return RoamingStatus.no_mobile_network;

		// roaming when the SIM country differs from the network country
		if (getSimMcc() != getNetworkMcc())
			return RoamingStatus.roaming;

		if (getSimMnc() == -1)
			return RoamingStatus.no_valid_Operator;
		else
			return RoamingStatus.not_roaming;
	}

	/**
	 * countryPrefix becomes "" when nothing matches, and stays "" with no countries listed only if
	 * the code was -1.
	 */
	void resolveCountryPrefix() {
		int countryCode = getSimCountryNumber();
		if (countryCode == -1) {
			countryPrefix = "";
		}
		// Every country that does not match writes "", and the loop stops at the first match, so a
		// later match always overwrites an earlier empty value.
		for (Countries.Country fxCountry : settings.getCountries()) {
			if (fxCountry.id == countryCode) {
				countryPrefix = fxCountry.code;
				break;
			} else {
				countryPrefix = "";
			}
		}
	}

	/**
	 * Resolves only on first use; after that the cached value stays until start resolves it again.
	 */
	String getCountryPrefix() {
		if (countryPrefix == null)
			resolveCountryPrefix();
		return countryPrefix;
	}

	/**
	 * Only numbers written in international form, starting with 00 or +, can count as outside the
	 * country; national numbers and inputs shorter than two characters return true. Example with
	 * prefix "44": "0044 123" becomes "44123" and returns true, while "+1 555" becomes "1555" and
	 * returns false.
	 */
	boolean isNumberInCountry(String numberString) {
		boolean partOfCountry = true;
		if (numberString.length() >= 2) {
			// Keeps only digits and '+' before the international-form check.
			Pattern p = Pattern.compile("[^0-9\\+]");
			numberString = numberString.replaceAll(p.toString(),
					"");

			if (numberString.length() >= 2) {
				String perfix = numberString.substring(0, 2);

				if (perfix.compareTo("00") == 0
						|| (numberString.substring(0, 1)).compareTo("+") == 0) {
					perfix = Pattern.compile("00").toString();
					numberString = numberString.replaceFirst(perfix, "");
					perfix = Pattern.compile("\\+").toString();
					numberString = numberString.replaceFirst(perfix, "");

					// With an empty prefix startsWith is always true, so every number counts
					// as in the country.
					if (numberString.startsWith(getCountryPrefix())) {
						partOfCountry = true;
					} else {
						partOfCountry = false;
					}
				}

			}
		}
		return partOfCountry;
	}
}
