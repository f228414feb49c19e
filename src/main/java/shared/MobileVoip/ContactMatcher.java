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
	private final HashMap<EventQueue.QueryTask, Thread> tasks = new HashMap<EventQueue.QueryTask, Thread>();

	private ContactMatcher() {}

	public EventQueue.QueryTask startSearch(EventQueue.QueryCallback callback, String query) {
		MatchTask t = new MatchTask(callback, query);
		synchronized (this.tasks) {
			Thread th = new Thread(t);
			tasks.put(t, th);
			th.start();
		}

		return t;
	}

	private void removeTask(EventQueue.QueryTask task) {
		synchronized (this.tasks) {
			tasks.remove(task);
		}
	}

	public void cancelAll() {
		synchronized (tasks) {
			for (Thread t : tasks.values()) {
				try {
					t.stop();
				} catch (Throwable error) {
					Logger.verbose("MobileVoip", "", error);
				}
			}
			tasks.clear();
		}
	}

	public class MatchTask implements EventQueue.QueryTask {
		private EventQueue.QueryCallback callback;
		private String query;
		private final Object lock = new Object();

		public MatchTask(EventQueue.QueryCallback callback, String query) {
			this.callback = callback;
			this.query = query;
		}

		@Override
		public String getQuery() {
			return this.query;
		}

		public EventQueue.QueryCallback getCallback() {
			synchronized (lock) {
				return this.callback;
			}
		}

		@Override
		public void run() {
			try {
				EventQueue.MatchResult[] matches = findMatches(query);
				EventQueue.QueryCallback callback = getCallback();
				if (callback != null) {
					callback.onMatches(this, matches);
				}
			} catch (Throwable tr) {
				Logger.verbose("MobileVoip", "", tr);
			}

			instance.removeTask(this);
			callback = null;
		}

		private EventQueue.MatchResult[] findMatches(String query) {

			synchronized (contacts) {

				// check full matches
				List<EventQueue.MatchResult> fullMatches = new ArrayList<EventQueue.MatchResult>();
				List<EventQueue.MatchResult> matched = new ArrayList<EventQueue.MatchResult>();
				String searchTarget = PhoneNumber.extractDigits(query);
				for (Contact contact : contacts) {
					for( String number : contact.getNumbers() ) {
						String extractedDigits = PhoneNumber.extractDigits(number);

						if (searchTarget.contentEquals(extractedDigits)) {
							EventQueue.MatchResult result = new EventQueue.MatchResult(
									contact.getLookupKey(),
									contact.getName(),
									number,
									extractedDigits,
									NotificationResources.getInstance().loadBitmap(contact.getLookupKey()),
									contact.getThumbnail());

							fullMatches.add(result);
							Trace.log(this, "findMatch - Full Match=%s", result);

						} else if (extractedDigits.length() > 4 && searchTarget.length() > 4 && (searchTarget.endsWith(extractedDigits) || extractedDigits.endsWith(searchTarget))) {
							// partial match => keep all number combinations
							EventQueue.MatchResult result = new EventQueue.MatchResult(
									contact.getLookupKey(),
									contact.getName(),
									number,
									extractedDigits,
									NotificationResources.getInstance().loadBitmap(contact.getLookupKey()),
									contact.getThumbnail());
							matched.add(result);
							Trace.log(this, "findMatch - End Match=%s", result);
						}
					}
				}

				if (fullMatches.size() == 0 && matched.size() > 0) {
					// check lowest common number ending
					// => filter out all pairs which endings pointing to same contacts
					Collections.sort(matched, new Comparator() {
						@Override
						public int compare(Object paramT1, Object paramT2) {
							return compareByLength((EventQueue.MatchResult) paramT1, (EventQueue.MatchResult) paramT2);
						}

						public int compareByLength(EventQueue.MatchResult result1, EventQueue.MatchResult result2) {
							return result2.digits.length() - result1.digits.length();
						}
					});

					List<EventQueue.MatchResult> toBeRemoved = new ArrayList<EventQueue.MatchResult>();

					for (EventQueue.MatchResult result1 : matched) {

						if( toBeRemoved.contains(result1)) {
							continue;
						}

						for (EventQueue.MatchResult result2 : matched) {

							if (result1 == result2 ) {
								continue;
							}

							if( result1.digits.length() >= result2.digits.length()) {
								continue;
							}

							if( result2.digits.endsWith(result1.digits)) {
								// add shorter end to be removed
								toBeRemoved.add(result1);
							}
						}
					}
					matched.removeAll(toBeRemoved);
				} else if( fullMatches.size() > 0 ) {
					matched = fullMatches;
				}else{
					matched = null;
				}

				EventQueue.MatchResult[] matches = null;
				if (matched != null && matched.size() > 0) {
					matches = matched.toArray(new EventQueue.MatchResult[matched.size()]);

					// load photos
					for( EventQueue.MatchResult result : matched ){
						if(result.photo != null) {
							result.photo = NotificationResources.getInstance().loadBitmap(result.lookupKey);
						}
					}
				}

				return matches;
			}
		}
	}
}
