/*
 * Matches a phone number against a cached contact list on background threads and reports the
 * matching contacts to an avatar listener. setContacts replaces the list under the list's own
 * lock, and each MatchTask holds that lock for its whole search, so a search never sees a
 * half-replaced list. startSearch records each task with its thread in the tasks map. Tasks remove
 * themselves when done, and cancelAll clears every callback and interrupts every thread.
 */
package shared.MobileVoip;

import solredor.MobileVoip.NonWidgets.NotificationResources;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.EventQueue;
import shared.contactcache.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactMatcher {
	public static final ContactMatcher instance = new ContactMatcher();
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	private final HashMap<EventQueue.AvatarTask, Thread> tasks = new HashMap<EventQueue.AvatarTask, Thread>();

	private ContactMatcher() {}

	/**
	 * Copies the elements of the given list, so later changes to the caller's list are not seen
	 * here.
	 */
	public void setContacts(List<Contact> phoneContacts) {
		synchronized (contacts) {
			contacts.clear();
			contacts.addAll(phoneContacts);
		}
	}

	/**
	 * Returns the task at once. The result arrives later, on the task's own thread, through
	 * onAvatarLoaded; the query serves as the task's key.
	 */
	public EventQueue.AvatarTask startSearch(EventQueue.AvatarListener callback, String query) {
		MatchTask t = new MatchTask(callback, query);
		synchronized (this.tasks) {
			Thread th = new Thread(t);
			tasks.put(t, th);
			th.start();
		}

		return t;
	}

	private void removeTask(EventQueue.AvatarTask task) {
		synchronized (this.tasks) {
			tasks.remove(task);
		}
	}

	/**
	 * Every key can be cast to MatchTask because only startSearch adds entries. Clearing the
	 * callback under the task's lock stops a task that finishes later from delivering.
	 */
	public void cancelAll() {
		synchronized (tasks) {
			for (EventQueue.AvatarTask task : tasks.keySet()) {
				MatchTask matchTask = (MatchTask) task;
				try {
					synchronized (matchTask.lock) {
						matchTask.callback = null;
					}
					tasks.get(task).interrupt();
				} catch (Throwable error) {
					Logger.verbose("MobileVoip", "", error);
				}
			}
			tasks.clear();
		}
	}

	public class MatchTask implements EventQueue.AvatarTask {
		private EventQueue.AvatarListener callback;
		private String query;
		private final Object lock = new Object();

		public MatchTask(EventQueue.AvatarListener callback, String query) {
			this.callback = callback;
			this.query = query;
		}

		@Override
		public String getKey() {
			return this.query;
		}

		public EventQueue.AvatarListener getCallback() {
			synchronized (lock) {
				return this.callback;
			}
		}

		/**
		 * The callback receives null when nothing matched. An error is logged and no callback is
		 * made. The task always deregisters itself afterwards.
		 */
		@Override
		public void run() {
			try {
				EventQueue.ContactInfo[] matches = findMatches(query);
				EventQueue.AvatarListener callback = getCallback();
				if (callback != null) {
					callback.onAvatarLoaded(this, matches);
				}
			} catch (Throwable tr) {
				Logger.verbose("MobileVoip", "", tr);
			}

			instance.removeTask(this);
			callback = null;
		}

		/**
		 * Compares digits only. An identical digit string is a full match. Otherwise, a number
		 * matches partially when both digit strings are longer than 4 and one ends with the other,
		 * for example query 4915112345 against stored 15112345. Partial matches are used only when
		 * there are no full matches.
		 */
		private EventQueue.ContactInfo[] findMatches(String query) {

			synchronized (contacts) {

				// check full matches
				List<EventQueue.ContactInfo> fullMatches = new ArrayList<EventQueue.ContactInfo>();
				List<EventQueue.ContactInfo> matched = new ArrayList<EventQueue.ContactInfo>();
				String searchTarget = PhoneNumber.extractDigits(query);
				for (Contact contact : contacts) {
					for( String number : contact.getNumbers() ) {
						String extractedDigits = PhoneNumber.extractDigits(number);

						if (searchTarget.contentEquals(extractedDigits)) {
							EventQueue.ContactInfo result = new EventQueue.ContactInfo(
									contact.getLookupKey(),
									contact.getName(),
									number,
									extractedDigits,
									NotificationResources.getInstance().loadContactPhoto(contact.getLookupKey()),
									contact.getPhoto());

							fullMatches.add(result);
							Trace.log(this, "findMatch - Full Match=%s", result);

						} else if (extractedDigits.length() > 4 && searchTarget.length() > 4 && (searchTarget.endsWith(extractedDigits) || extractedDigits.endsWith(searchTarget))) {
							// partial match => keep all number combinations
							EventQueue.ContactInfo result = new EventQueue.ContactInfo(
									contact.getLookupKey(),
									contact.getName(),
									number,
									extractedDigits,
									NotificationResources.getInstance().loadContactPhoto(contact.getLookupKey()),
									contact.getPhoto());
							matched.add(result);
							Trace.log(this, "findMatch - End Match=%s", result);
						}
					}
				}

				// Sorts partial matches longest label first, then drops every match whose label is
				// the ending of a longer label. For example, if labels "2345" and "12345" both
				// matched, the "2345" entry is removed.
				if (fullMatches.size() == 0 && matched.size() > 0) {
					// check lowest common number ending
					// => filter out all pairs which endings pointing to same contacts
					Collections.sort(matched, new Comparator() {
						@Override
						public int compare(Object paramT1, Object paramT2) {
							return compareByLength((EventQueue.ContactInfo) paramT1, (EventQueue.ContactInfo) paramT2);
						}

						public int compareByLength(EventQueue.ContactInfo result1, EventQueue.ContactInfo result2) {
							return result2.label.length() - result1.label.length();
						}
					});

					List<EventQueue.ContactInfo> toBeRemoved = new ArrayList<EventQueue.ContactInfo>();

					for (EventQueue.ContactInfo result1 : matched) {

						if( toBeRemoved.contains(result1)) {
							continue;
						}

						for (EventQueue.ContactInfo result2 : matched) {

							if (result1 == result2 ) {
								continue;
							}

							// Only a strictly shorter label can be removed, so two equal labels
							// both stay.
							if( result1.label.length() >= result2.label.length()) {
								continue;
							}

							if( result2.label.endsWith(result1.label)) {
								// add shorter end to be removed
								toBeRemoved.add(result1);
							}
						}
					}
					matched.removeAll(toBeRemoved);
				} else if( fullMatches.size() > 0 ) {
					matched = fullMatches;
				}else{
					// With no match of either kind, matched becomes null, and the method returns
					// null rather than an empty array.
					matched = null;
				}

				EventQueue.ContactInfo[] matches = null;
				if (matched != null && matched.size() > 0) {
					matches = matched.toArray(new EventQueue.ContactInfo[matched.size()]);

					// load photos
					for( EventQueue.ContactInfo result : matched ){
						// Reloads the picture by result id only for results that already have one.
						// The matches array holds the same objects, so the reload shows up in the
						// returned array.
						if(result.picture != null) {
							result.picture = NotificationResources.getInstance().loadContactPhoto(result.id);
						}
					}
				}

				return matches;
			}
		}
	}
}
