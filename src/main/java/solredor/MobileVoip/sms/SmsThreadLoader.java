/*
 * Answers requests for SMS conversation lists asynchronously. getConversations and
 * refreshConversations queue a PendingRequest and, when no load is under way, ask the manager's
 * SMS storage for all messages; the storage answers through onListResult, which hands the list to
 * groupingTask on a new thread. That task merges messages with matching numbers, looks up a phone
 * or VoIP contact for each group, sorts groups newest first and answers the queue through
 * replyToAll. The pendingRequests list doubles as the lock for the shared state, and listeners are
 * called on the grouping thread while that lock is held.
 */
package solredor.MobileVoip.sms;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.SmsStorage.SmsMessage2;
import shared.MobileVoip.ResultCallback;
import shared.MobileVoip.PhoneNumber;
import shared.contactcache.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Loads every stored SMS, groups them by phone number into conversations and answers queued
 * listeners once grouping ends. State runs idle -> fetching -> grouping -> resolved, and
 * replyToAll drops it back to idle.
 */
public class SmsThreadLoader implements ResultCallback
{
	/**
	 * Supplies the SMS storage that startFetching asks, and the phone and VoIP contacts that the
	 * grouping task searches for names.
	 */
	PhoneDataControl manager;

	public SmsThreadLoader(PhoneDataControl manager)
	{
		this.manager = manager;
	}


	private ResolveState state = ResolveState.idle;
	private ArrayList<Conversation2> conversations; 

	private ArrayList<SmsMessage2> fetchedSms;
	/**
	 * Besides queuing callers waiting for a result, this list is the lock object taken around
	 * state, fetchedSms, conversations and the queue itself.
	 */
	private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();


	class PendingRequest
	{
		public PendingRequest(Object requester, ConversationListener listener,
				PhoneNumber number)
		{
			super();
			this.requester = requester;
			this.listener = listener;
			this.number = number;
		}

		public Object requester;
		public ConversationListener listener;
		public PhoneNumber number;
		/**
		 * Set only by getConversations; null means the caller wants every conversation, which is
		 * also what refreshConversations requests.
		 */
		public ArrayList<PhoneNumber> numbers;
	}

	/**
	 * Answers every queued request with the conversations for its numbers and isOk always true,
	 * then empties the queue so each request is answered only once.
	 */
	private void replyToAll()
	{
		Logger.info("SMSTHREAD", "[" + getClass().getName() + "] replyToAll()");
	
		synchronized(pendingRequests)
		{
			for (PendingRequest req : pendingRequests)
			{
				// Listeners run on the grouping thread with the lock held and state still
				// resolved, so a listener that calls getConversations from here gets the list
				// straight back instead of being queued.
				req.listener.onConversationsReady(req.requester, true, conversationsFor(req.numbers));
			}
			pendingRequests.clear();
		}

		// With state back at idle, the next getConversations or refreshConversations call starts a
		// fresh fetch rather than returning the stored list.
		state = ResolveState.idle;
	}
	
	private HashMap<PhoneNumber, ArrayList<SmsMessage2>> conversationsByContact = new HashMap<PhoneNumber, ArrayList<SmsMessage2>>();


	private Runnable groupingTask = new Runnable()
	{
		// Returns the first entry whose number matches: equal digits by compareDigits, or, when
		// both digit strings are longer than 4, one ending with the other. So 12345678 joins
		// 4412345678, but 5678 joins only an exact match.
		private  Map.Entry<PhoneNumber, ArrayList<SmsMessage2>> findMatchingEntry(
				String phoneNumberDigits)
		{
			Iterator<Entry<PhoneNumber, ArrayList<SmsMessage2>>> iterator = conversationsByContact
					.entrySet().iterator();
			Map.Entry<PhoneNumber, ArrayList<SmsMessage2>> thisNumberPair = null;
			boolean found = false;
			while (iterator.hasNext())
			{
				thisNumberPair = iterator.next();
				if (thisNumberPair.getKey().compareDigits(phoneNumberDigits) == 0

						|| 

						//otherwise match when one number ends with the other
						(phoneNumberDigits.length() > 4 
						&& thisNumberPair.getKey().getDigits().length() > 4
						&& 

						(phoneNumberDigits.endsWith(thisNumberPair.getKey().getDigits()) 
								|| thisNumberPair.getKey().getDigits().endsWith(phoneNumberDigits) 
								))
						)			
				{
					found = true;
					break;
				}
			}

			// After a full scan without a match the variable still holds the last entry visited,
			// so it must be cleared here.
			if (!found)
			{
				thisNumberPair = null;
			}

			return thisNumberPair;
		}
		
		@Override
		public void run()
		{
			ArrayList<Conversation2> newConversations = new ArrayList<Conversation2>();
			Logger.info("SMSTHREAD", "[" + getClass().getName() + "] run() -> resolveState: " + state 
					+ ", fetchedSmsArrayList size: " + fetchedSms.size());
			/*
			 * do the grouping here
			 */
			ArrayList<SmsMessage2> allSmss;
			synchronized(pendingRequests)
			{
				allSmss = fetchedSms;
			}
			
			if (allSmss != null)
			{
				ArrayList<Contact> allContacts = new ArrayList<Contact>();
				manager.loadPhoneContactsByFilter(allContacts, "", false);
				manager.loadVoipContactsByFilter(allContacts, "", false);

				conversationsByContact.clear();
				for (SmsMessage2 sms : allSmss)
				{
					// A message failing anywhere in this block is logged at debug level and left
					// out; the rest are still grouped.
					try
					{
						Map.Entry<PhoneNumber, ArrayList<SmsMessage2>> entryThisContact = findMatchingEntry(
								sms.phoneNumber.getDigits());
						ArrayList<SmsMessage2> messages;
						// No matching group yet, so this message's number becomes a new key; later
						// messages with matching numbers join its list.
						if (entryThisContact == null)
						{
							messages = new ArrayList<SmsStorage.SmsMessage2>();
							conversationsByContact.put(sms.phoneNumber, messages);
						}
						else
						{
							messages = entryThisContact.getValue();
						}

						messages.add(sms);
					}
					catch (Exception ex)
					{
						Logger.debug("mobilevoip", ex);
					}
				}

				for (Entry<PhoneNumber, ArrayList<SmsMessage2>> thisContact : conversationsByContact
						.entrySet())
				{
					Conversation2 source = new Conversation2(thisContact.getKey(),
							findContact(thisContact.getKey().getDigits(), allContacts));
					source.addMessages(thisContact.getValue());
					newConversations.add(source);
				}
				
				// Sort by: latest sms first
				Collections.sort(newConversations, new 
						Comparator<Conversation2>()
						{
							@Override
							public int compare(Conversation2 lhs,
									Conversation2 rhs)
							{
								// Arguments are swapped so dates sort descending; every group
								// holds at least one message, so getLatestMessage has an element
								// to return.
								return rhs.getLatestMessage().date.compareTo(lhs.getLatestMessage().date);
							} 
						});
			}

			synchronized(pendingRequests)
			{
				Logger.info("SMSTHREAD", "[" + getClass().getName() + "] run() -> resolveState: " + state 
						+ ", ** UPDATE lastConversations **");
				conversations = newConversations;
				
				state = ResolveState.resolved;
				replyToAll();
			}
		}

		// Exact digit matches win over suffix matches (both longer than 4 digits); among several
		// contacts of the same tier the one returned follows HashSet iteration order, and null
		// means no contact matched.
		private Contact findContact(String phoneDigits,
				ArrayList<Contact> allContacts)
		{
			HashSet<Contact> likelyContacts = new HashSet<Contact>(); 
			HashSet<Contact> notLikelyContacts = new HashSet<Contact>();
			for (Contact c : allContacts)
			{
				for (String n : c.getNumbers())
				{
					String phoneDigits2 = PhoneNumber.extractDigits(n);
					if (phoneDigits.contentEquals(phoneDigits2))
					{
						likelyContacts.add(c);
						continue;
					}
					
					if (phoneDigits2.length()>4 && phoneDigits.length() > 4
							&& 
						(phoneDigits2.endsWith(phoneDigits) || phoneDigits.endsWith(phoneDigits2)))
					{
						notLikelyContacts.add(c);
					}
				}
			}

			Contact result = null;
			if (likelyContacts != null && likelyContacts.size()>0)
			{
				result = likelyContacts.iterator().next();
			} else
				if (notLikelyContacts != null && notLikelyContacts.size()>0)
				{
					result = notLikelyContacts.iterator().next();
				}
			return result;
		}
	};


	public interface ConversationListener
	{
		void onConversationsReady(Object requester, boolean isOk, ArrayList<Conversation2> conversations);
	}






	@SuppressWarnings("unused")
	private Thread groupingThread = null;

	enum ResolveState
	{
		idle,
		fetching,
		grouping,
		resolved
	}


	/*
	 * Fetches the messages again; the listener is called once they are grouped.
	 */ 
	public void refreshConversations(Object requester, ConversationListener listener)
	{
		Logger.info("SMSTHREAD", "[" + getClass().getName() + "] RefreshConversations() -> resolveState: " + state);
		synchronized (pendingRequests)
		{
			// Unlike getConversations, a resolved state also starts a new fetch; while fetching or
			// grouping, the request simply joins the run already under way and is answered with
			// it.
			switch (state)
			{
			case idle:
			case resolved:
				state = ResolveState.fetching;
				startFetching();
				// fall through
			case fetching:
			case grouping:
				//Add to all store requests listener when listener done
				pendingRequests.add(new PendingRequest(requester, listener, null));
				break;

			}
		}
	}
	
	
	public ArrayList<Conversation2> getAllConversations(Object requester, ConversationListener listener)
	{
		return getConversations(requester, listener, (ArrayList<PhoneNumber>) null);
	}
	
	/**
	 * Returns the list at once only when state is resolved; otherwise it queues the listener and
	 * returns null, and null also comes back when no conversation matches the numbers.
	 */
	public ArrayList<Conversation2> getConversations(Object requester, ConversationListener listener, ArrayList<PhoneNumber> numbers)
	{
		ArrayList<Conversation2> result = null;
		Logger.info("SMSTHREAD", "[" + getClass().getName() + "] GetConversations() -> resolveState: " + state);
		synchronized(pendingRequests)
		{
			switch (state)
			{
			case idle:
				state = ResolveState.fetching;
				startFetching();
				// fall through
			case fetching:
			case grouping:
				//Add to all store requests listener when listener done
				PendingRequest pending = new PendingRequest(requester, listener, null);
				pending.numbers = numbers;
				pendingRequests.add(pending);
				break;
			case resolved:
				result = conversationsFor(numbers);
				break;
			}
		}
		return result;
	}


	/**
	 * The conversations matching any of the numbers, each added once per number it matches, or
	 * null if none matches. Without numbers, all conversations.
	 */
	private ArrayList<Conversation2> conversationsFor(ArrayList<PhoneNumber> numbers)
	{
		if (numbers == null)
		{
			// Hands back the stored list itself, so callers share it with the loader until the
			// next grouping replaces it.
			return conversations;
		}
		ArrayList<Conversation2> result = null;
		for (Conversation2 conv : conversations)
		{
			for (PhoneNumber num : numbers)
			{
				if (conv.matchesNumber(num))
				{
					if (result == null)
					{
						result = new ArrayList<>();
					}
					result.add(conv);
				}
			}
		}
		return result;
	}


	/**
	 * Runs with the lock held and state already fetching, so if the storage answers on this same
	 * thread, onListResult re-enters the lock and still sees fetching.
	 */
	private void startFetching()
	{
		Logger.info("SMSTHREAD", "[" + getClass().getName() + "] startFetching()");
		// The storage answers through onListResult; the state stays fetching until
		// then.
		manager.getSmsStorage().getAllSms(null, this);
		//state is still fetching 
	}


	/** Receives the messages fetched by the sms storage.
	 */
	@Override
	public void onListResult(Object requester,
			ArrayList<SmsMessage2> smsArrayList)
	{
		Logger.info("SMSTHREAD", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> resolveState: " + state + ", smsArrayList size: " + smsArrayList.size());
		synchronized (pendingRequests)
		{
			switch (state)
			{

			// Only the fetching state accepts a result; one arriving in any other state is
			// dropped. Each accepted result starts a new grouping thread.
			case fetching:
				state = ResolveState.grouping;
				fetchedSms = smsArrayList;
				groupingThread = new Thread(groupingTask);
				groupingThread.start();
				break;
			}

		}
	}

	/**
	 * Messages are kept oldest first, so the latest is the last element; at least one message must
	 * be added before getLatestMessage, getDisplayName or matchesNumber, which index size minus
	 * one.
	 */
	public static class Conversation2
	{
		private ArrayList<SmsMessage2> messages = new ArrayList<SmsStorage.SmsMessage2>();
		
		public Conversation2(PhoneNumber phoneNumber, Contact contact) {
			super();
			this.contact = contact;
		}


		public String getDisplayName()
		{
			if(hasContact())
				return contact.getName();
			else
				return getLatestMessage().phoneNumber.getRaw();
		}
		
		public boolean matchesNumber(PhoneNumber number)
		{
			return getLatestMessage().phoneNumber.matches(number);
		}

		private Contact contact;

		public void addMessages(ArrayList<SmsMessage2> arrayList)
		{
			// Each call re-sorts the whole list ascending by date, so messages added in any order
			// end up oldest first.
			messages.addAll(arrayList);
			//By date
			Collections.sort(messages, 
					new Comparator<SmsStorage.SmsMessage2>(){

						@Override
						public int compare(SmsMessage2 lhs, SmsMessage2 rhs)
						{
							return lhs.date.compareTo(rhs.date);
						}});
		}

		public SmsMessage2 getLatestMessage()
		{
			return messages.get(messages.size()-1);
		}

		public boolean hasContact() {
			return contact != null;
		}

		public ArrayList<SmsMessage2> getMessages() {
			return messages;
		}

	}


	@Override
	public void onBoolResult(Object requester, boolean result)
	{
	}


	@Override
	public void onBoolLongResult(Object requester, boolean result,
			long lValue)
	{
	}


	@Override
	public void onIntResult(Object requester, int result)
	{
	}
}
