/*
 * Keeps app-specific data rows under the app's own account in step with the phone numbers of the
 * device contacts, on one low-priority worker thread. attach() starts the worker, and
 * requestUpdate() wakes it. waitForUpdate() spaces runs apart with an interval that grows when
 * requests come early and shrinks when they come late. Each run, syncContacts(), reads phone rows
 * and app rows sorted by display name and groups them by name. For each group it queues inserts,
 * deletes and aggregation updates, which applyBatch() sends to the provider, while block(),
 * unblock() and cancel() steer the worker through checkBlocked().
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import solredor.MobileVoip.logging.Logger;
import solredor.VoipStunt.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/*
 * Mirrors the phone numbers of the device contacts into app-specific data rows
 * under the app's own account, on a low-priority background thread.
 */
public class ContactEnricher extends ContactEnricher2 {
	/**
	 * Set by attach(); syncContacts() takes the resolver, resource strings and AccountManager from
	 * it, so attach() must come before any run.
	 */
	private Context context = null;
	/**
	 * Monitor for the handshake in which requestUpdate() and cancel() set flags and notify, and
	 * waitForUpdate() waits.
	 */
	private final Object updateLock = new Object();
	private boolean cancelled = false;
	private boolean updatePending = false;
	/**
	 * Monitor for block() and unblock(); blocked tells the worker to hold, and blockReleased is a
	 * one-shot signal that waitForUnblock() consumes.
	 */
	private final Object blockLock = new Object();
	private boolean blocked = false;
	private boolean blockReleased = false;
	/**
	 * Starts at 0, so the first request is far past the interval and runs at once: the computed
	 * wait is negative, inTime stays false and the interval is halved and then clamped back to 10
	 * seconds.
	 */
	private long lastRunTime = 0;
	private long retryIntervalMs = 10000;
	private Thread enrichThread;
	/**
	 * Per-name-group state: ids of the last phone row and the last app row seen in the group;
	 * clearState() resets them at each group boundary.
	 */
	private String phoneRawContactId = null;
	private String otherRawContactId = null;
	private String phoneContactId = null;
	private String otherContactId = null;
	/**
	 * Display names of the current row and the row after it, compared to find where a name group
	 * ends.
	 */
	private String currentName = null;
	private String nextName = null;

	@Override
	public void attach(Context context) {
		this.context = context;
		// Reset so the loop of the new worker runs even after an earlier cancel().
		cancelled = false;
		// One worker thread per attach. It loops until cancel() sets cancelled, and it logs and
		// swallows every failure so the loop survives a bad run.
		enrichThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!cancelled) {
						waitForUpdate();
						// cancel() sets updatePending as well as cancelled, so a waiting worker
						// wakes up and reaches this exit.
						if (cancelled) {
							continue;
						}
						try {
							Logger.info("enrich thrd", "Start");
							syncContacts();
							Logger.info("enrich thrd", "Done");
							// Only a run that completes sets lastRunTime, so after a failed run
							// the interval is still measured from the last good run.
							lastRunTime = System.currentTimeMillis();
						} catch (Throwable ex) {
							Logger.debug("Exception while enriching contacts", ex);
						}
					}
				} catch (Throwable ex) {
					Logger.debug("Exception while running enriching contacts thread", ex);
				}
			}
		});
		enrichThread.setPriority(Thread.MIN_PRIORITY);
		enrichThread.start();
	}

	/**
	 * Blocks the worker until requestUpdate() sets updatePending, then keeps waiting until retryIntervalMs
	 * has passed since lastRunTime. Each request that arrives too early doubles the interval,
	 * capped at 8 hours. A request that arrives after the interval has passed halves it, down to
	 * 10 seconds.
	 */
	private void waitForUpdate() {
		boolean inTime = false;
		long theTimeInterval = -1;
		synchronized (updateLock) {
			do {
				// On the first pass a pending request skips the wait. Later passes, with
				// theTimeInterval set, do a timed wait for the remaining time; updatePending is
				// still true, so the inner loop then exits.
				if (!updatePending || (theTimeInterval > -1)) {
					do {
						try {
							if (theTimeInterval == -1) {
								updateLock.wait();
							} else {
								updateLock.wait(theTimeInterval);
							}
						} catch (InterruptedException ex) {
							Logger.debug("waitOnUpdateSignal", ex);
						}
					} while (!updatePending);
				}
				// Example: with retryIntervalMs at 10000 and the last run 4000 ms ago,
				// theTimeInterval is 6000, so the worker sleeps about 6 s and checks again; inTime
				// is true, and the interval then doubles to 20000.
				long timeDiff = System.currentTimeMillis() - lastRunTime;
				theTimeInterval = retryIntervalMs - timeDiff;
				if (theTimeInterval > 0) {
					inTime = true;
				}
			} while (!cancelled && theTimeInterval > 0);
			// Several requestUpdate() calls made while waiting fold into the single run that follows.
			updatePending = false;
			// inTime stays true when any pass found the request early, even if the later timed
			// wait made it late.
			if (inTime) {
				retryIntervalMs *= 2;
				if (retryIntervalMs > 8 * 60 * 60 * 1000) { // 8 hours
					retryIntervalMs = 8 * 60 * 60 * 1000;
				}
			} else {
				retryIntervalMs /= 2;
				if (retryIntervalMs < 10 * 1000) { // 10 seconds
					retryIntervalMs = 10 * 1000;
				}
			}
		}
	}

	/**
	 * Consumes the release flag so that a later block() needs a new unblock() to continue.
	 */
	private void waitForUnblock() {
		synchronized (blockLock) {
			// Loops so that a spurious or interrupted wakeup waits again until unblock() sets the
			// flag.
			while (!blockReleased) {
				try {
					blockLock.wait();
				} catch (InterruptedException ex) {
					Logger.debug("waitOnBlockReleaseSignal", ex);
				}
			}
			blockReleased = false;
		}
	}

	@Override
	public void requestUpdate() {
		Logger.info("enrich thrd", "Update");
		synchronized (updateLock) {
			updatePending = true;
			// The flag stays set, so a request made while the worker is busy syncing is seen at
			// its next waitForUpdate().
			updateLock.notify();
		}
	}

	/**
	 * Sets cancelled and wakes the worker, then calls unblock() so a worker held in checkBlocked is
	 * also released and can see cancelled.
	 */
	@Override
	public void cancel() {
		Logger.info("enrich thrd", "Cancel");
		synchronized (updateLock) {
			updatePending = true;
			cancelled = true;
			updateLock.notifyAll();
		}
		unblock();
	}

	/**
	 * Holds the worker at its next checkBlocked until unblock() is called. A run already inside
	 * applyBatch is not interrupted.
	 */
	@Override
	public void block() {
		Logger.info("enrich thrd", "Block");
		synchronized (blockLock) {
			blocked = true;
			blockReleased = false;
		}
	}

	/**
	 * Clears blocked and sets the one-shot release; if no worker is waiting, the flag stays set
	 * until block() clears it or waitForUnblock() consumes it.
	 */
	@Override
	public void unblock() {
		Logger.info("enrich thrd", "Unblock");
		synchronized (blockLock) {
			blocked = false;
			blockReleased = true;
			blockLock.notify();
		}
	}

	/**
	 * Called by the worker before the query and before each batch. It holds while blocked and
	 * turns cancellation into an InterruptedException that ends the run, which the worker loop
	 * catches.
	 */
	private void checkBlocked() throws InterruptedException {
		while (blocked) {
			Logger.info("enrich thrd", "checkBlock - blocked");
			waitForUnblock();
			Logger.info("enrich thrd", "checkBlock - unblocked");
		}
		if (cancelled) {
			throw new InterruptedException("Contact enrichment was stopped");
		}
	}

	/**
	 * One query returns all phone rows and app rows ordered by display name, so the rows of a name
	 * are adjacent. Each group's phone numbers are compared with its mirrored numbers, and the
	 * queued operations are flushed when a batch would pass 480.
	 */
	private void syncContacts() throws InvalidObjectException, InterruptedException {
		ContentResolver cr = context.getContentResolver();
		String accountType = context.getString(R.string.AccountType);
		String mimeType = context.getString(R.string.MimeType);
		String name = context.getString(R.string.app_name);
		AccountManager am = AccountManager.get(context.getApplicationContext());
		Account[] accounts = am.getAccountsByType(accountType);

		ContentValues contentValues = new ContentValues();

		// With no account of this type yet, one is created, made visible for ungrouped contacts
		// and set to sync automatically. accounts is then read again so that accounts[0] can own
		// new raw contacts.
		if (accounts.length == 0) {
			Account account = new Account(name, accountType);
			// A failure here throws, and the worker loop catches it, ending this run.
			if (!am.addAccountExplicitly(account, "enrichContacts", null)) {
				throw new InvalidObjectException("Unable to create account");
			}
			ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			contentValues.clear();
			contentValues.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
			contentValues.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			contentValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
			if (client != null) {
				try {
					client.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), contentValues);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			accounts = am.getAccountsByType(accountType);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		}

		ArrayList<String> peIdPhoneNumbers = new ArrayList<String>();
		ArrayList<String> peIdNumbers = new ArrayList<String>();
		ArrayList<String> insertPhoneNumbers = new ArrayList<String>();
		ArrayList<String> deletePeIdNumbers = new ArrayList<String>();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// The column indexes below are read in this array's order, so both must change together.
		final String[] FIELDS = new String[] {
			ContactsContract.Contacts.Data.MIMETYPE,
			ContactsContract.Contacts.Data.RAW_CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.LABEL,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Contacts.DISPLAY_NAME,
		};

		int index = 0;
		int mimeIndex = -1;
		int idIndex = -1;
		int dataIndex = -1;
		int peIdIndex = -1;
		int contactIdIndex = -1;
		int nameIndex = -1;

		checkBlocked();

		operations.clear();
		// The DISPLAY_NAME ASC ordering keeps each name's rows together, which the grouping below
		// relies on.
		final Cursor data = cr.query(
			ContactsContract.Data.CONTENT_URI,
			FIELDS,
			ContactsContract.Contacts.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
			" OR " + ContactsContract.Contacts.Data.MIMETYPE + " = '" + mimeType + "'",
			null,
			ContactsContract.Contacts.DISPLAY_NAME + " ASC");

		if (data != null) {
			mimeIndex = data.getColumnIndex(FIELDS[index++]);
			idIndex = data.getColumnIndex(FIELDS[index++]);
			dataIndex = data.getColumnIndex(FIELDS[index++]);
			peIdIndex = data.getColumnIndex(FIELDS[index++]);
			contactIdIndex = data.getColumnIndex(FIELDS[index++]);
			nameIndex = data.getColumnIndex(FIELDS[index++]);
		}

		// Clears per-group fields that may hold values from an earlier run.
		clearState(peIdPhoneNumbers, peIdNumbers);

		if (data != null) {
			while (data.moveToNext()) {
				// The next row's name is peeked at to detect the last row of a name group. On the
				// last row, nextName is "" so the group is always flushed.
				if (data.isLast()) {
					currentName = data.getString(nameIndex);
					nextName = "";
				} else {
					currentName = data.getString(nameIndex);
					// A row without a name that is not the last row is skipped and joins no group.
					if (currentName == null) {
						continue;
					}
					// Steps forward to read the next name and back again, so the loop's moveToNext
					// still visits that next row.
					data.moveToNext();
					nextName = data.getString(nameIndex);
					if (nextName == null) {
						nextName = "";
					}
					data.moveToPrevious();
				}

				// Phone rows give device numbers and app rows give already mirrored numbers, read
				// from the LABEL column; the last row of each kind sets the group's ids.
				if (data.getString(mimeIndex).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					peIdPhoneNumbers.add(data.getString(dataIndex));
					phoneRawContactId = data.getString(idIndex);
					phoneContactId = data.getString(contactIdIndex);
				} else if (data.getString(mimeIndex).contentEquals(mimeType)) {
					peIdNumbers.add(data.getString(peIdIndex));
					otherRawContactId = data.getString(idIndex);
					otherContactId = data.getString(contactIdIndex);
				}

				// A change of name ends the group: its lists are compared, operations are queued,
				// and the state is cleared.
				if (!nextName.contentEquals(currentName)) {

					if ((phoneRawContactId == null) && (otherRawContactId == null)) {
						clearState(peIdPhoneNumbers, peIdNumbers);
						continue;
					}

					// Removes duplicate phone numbers through a set; the order of the list is not
					// kept.
					HashSet<String> set = new HashSet<String>();
					set.addAll(peIdPhoneNumbers);
					peIdPhoneNumbers.clear();
					peIdPhoneNumbers.addAll(set);

					// Example: phone numbers {A, B} and mirrored numbers {B, C} give inserts {A}
					// and deletes {C}; B already matches and needs nothing.
					insertPhoneNumbers.clear();
					deletePeIdNumbers.clear();
					for (String searchStr : peIdNumbers) {
						if (!peIdPhoneNumbers.contains(searchStr)) {
							deletePeIdNumbers.add(searchStr);
						}
					}
					for (String searchStr : peIdPhoneNumbers) {
						if (!peIdNumbers.contains(searchStr)) {
							insertPhoneNumbers.add(searchStr);
						}
					}
					// Flushes the queue before this group adds to it if the total could pass 480;
					// the +2 covers the raw contact and name rows that the new-raw-contact branch
					// adds. A failed batch stops the scan.
					if ((insertPhoneNumbers.size() + deletePeIdNumbers.size() + operations.size() + 2) > 480) {
						checkBlocked();
						if (!applyBatch(operations)) {
							break;
						}
					}

					if ((insertPhoneNumbers.size() == 0) && (deletePeIdNumbers.size() == 0)) {
						// numbers already match: keep the two raw contacts joined
						if (phoneRawContactId != null) {
							if (otherRawContactId != null) {
								// Queued only when the phone and app raw contacts sit under
								// different contact ids.
								if (!otherContactId.contentEquals(phoneContactId)) {
									contentValues.clear();
									contentValues.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
									contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawContactId);
									contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, otherRawContactId);
									{
										ContentProviderOperation.Builder builder = ContentProviderOperation
											.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
										builder.withValues(contentValues);
										operations.add(builder.build());
									}
								}
							}
						}
						clearState(peIdPhoneNumbers, peIdNumbers);
						continue;
					}

					// This name already has mirrored rows or an app raw contact, so numbers are
					// added to that raw contact and stale ones removed.
					if ((peIdNumbers.size() > 0) || (otherRawContactId != null)) {
						for (String phone : insertPhoneNumbers) {
							contentValues.clear();
							contentValues.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, otherRawContactId);
							contentValues.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, mimeType);
							contentValues.put(ContactsContract.Data.DATA2, name);
							contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone);
							contentValues.put(ContactsContract.Data.DATA1, phone);
							{
								ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValues(contentValues);
								operations.add(builder.build());
							}
						}
						for (String phone : deletePeIdNumbers) {
							{
								ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
								// A row is matched by the number in DATA1 or DATA3, the app name
								// in DATA2 and the group's contact id.
								builder.withSelection(
									"(" + ContactsContract.Data.DATA1 + " = ?" +
										" OR " + ContactsContract.Data.DATA3 + " = ?)" +
										" AND " + ContactsContract.Data.DATA2 + " = ?" +
										" AND " + ContactsContract.Data.CONTACT_ID + " = ?",
									new String[] { String.valueOf(phone), String.valueOf(phone), name, String.valueOf(otherContactId) });
								operations.add(builder.build());
							}
						}

						// With no phone numbers left for the name, the app raw contact itself is
						// deleted.
						if (peIdPhoneNumbers.size() == 0) {
							{
								ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
								builder.withSelection(
									ContactsContract.RawContacts._ID + " = ?",
									new String[] { String.valueOf(otherRawContactId) });
								operations.add(builder.build());
							}
						}
					} else // no own numbers and no own raw contact for this contact yet
					{
						ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ContactsContract.RawContacts.CONTENT_URI);
						builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
						builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
						operations.add(builder.build());
						// Later inserts point at the new raw contact by its index in the batch,
						// since its id exists only once applyBatch runs. The flush check above
						// keeps the raw contact and its rows in one batch.
						int backRefIndex = operations.size() - 1;
						{
							ContentProviderOperation.Builder builder2 = ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI);
							builder2.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefIndex);
							builder2.withValue(
								ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
							builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, currentName);
							operations.add(builder2.build());
						}
						for (String phone : peIdPhoneNumbers) {
							{
								ContentProviderOperation.Builder builder2 = ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI);
								builder2.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, backRefIndex);
								builder2.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, mimeType);
								builder2.withValue(ContactsContract.Data.DATA2, name);
								builder2.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone);
								builder2.withValue(ContactsContract.Data.DATA1, phone);
								operations.add(builder2.build());
							}
						}
					}
					clearState(peIdPhoneNumbers, peIdNumbers);
				}
			}
			// Sends whatever the last groups queued; after a failed batch the list is already
			// empty.
			if (operations.size() > 0) {
				checkBlocked();
				applyBatch(operations);
			}
			data.close();
		}
	}

	/**
	 * Resets every per-group field and list, both between groups and before the scan.
	 */
	private void clearState(ArrayList<String> peIdPhoneNumbers, ArrayList<String> peIdNumbers) {
		phoneRawContactId = null;
		otherRawContactId = null;
		phoneContactId = null;
		otherContactId = null;
		peIdPhoneNumbers.clear();
		peIdNumbers.clear();
		currentName = null;
		nextName = null;
	}

	/**
	 * Returns true only when the provider accepts the batch. The list is cleared either way, so
	 * the operations of a failed batch are dropped and not retried in this run.
	 */
	private boolean applyBatch(ArrayList<ContentProviderOperation> operations) {
		boolean success = false;
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			success = true;
			operations.clear();
		} catch (Exception ex) {
			Logger.info("enrich thrd", "Batch process failed");
			success = false;
			operations.clear();
		}
		return success;
	}
}
