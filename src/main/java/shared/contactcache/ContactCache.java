/*
 * Process-wide singleton that loads device contacts once on a background thread and shares the
 * result. requestContacts holds CLock while it acts on the state. When Idle it starts the load and
 * queues the listener; while Loading it queues the listener; in both cases it returns null and the
 * listener is called back later. Once Loaded it returns a copy. onContactsLoaded stores the
 * result, notifies the queued listeners and then drops them.
 */
package shared.contactcache;

import GarleLin.CLock;

import android.content.Context;

import java.util.HashSet;

import shared.contactcache.loader.LoaderFactory;

public class ContactCache implements ContactListener
{
	private static ContactCache instance = null;
	
	LoadState state = LoadState.Idle;
	ContactList contacts = new ContactList();
	private HashSet<ContactListener> listeners = new HashSet<ContactListener>();

	private ContactCache ()
	{

	}

	public static ContactCache getInstance()
	{
		if(instance == null)
		{
			instance = new ContactCache();
		}
		return instance;
	}

	void setState(LoadState state)
	{
		this.state = state;
	}

	public ContactList requestContacts(ContactListener listener, Context context)
	{
		ContactList list = null;

		CLock.getInstance().myLock();

		switch(this.state)
		{
			case Idle:
			{
				this.contacts.clearEntries();

				setState(LoadState.Loading);

				// The listener is queued before the thread starts, so the loader's callback finds
				// it in the set.
				Runnable runnableLoader = LoaderFactory.create(this, context);

				Thread t = new Thread(runnableLoader);

				listeners.add(listener);

				t.start();

				CLock.getInstance().myUnlock();

				break;
			}

			case Loaded:
			{
				list = (ContactList) this.contacts.clone();

				CLock.getInstance().myUnlock();

				break;
			}

			case Loading:
			{
				listeners.add(listener);

				CLock.getInstance().myUnlock();

				break;
			}

			default:
			{
				CLock.getInstance().myUnlock();

				break;
			}
		}

		return list;
	}

	@Override
	public void onContactsLoaded(ContactList contacts)
	{
		CLock.getInstance().myLock();

		setState(LoadState.Loaded);

		// Every queued listener receives this stored list itself, while later requestContacts
		// callers each get their own clone.
		this.contacts = (ContactList) contacts.clone();

		for(ContactListener listener : listeners)
		{
			if(listener != null)
			{
				listener.onContactsLoaded(this.contacts);
			}
		}

		listeners.clear();

		CLock.getInstance().myUnlock();
	}

	private enum LoadState
	{
		Idle(0), Loading(1), Loaded(2);

		@SuppressWarnings("unused")
		private final int code;
		private LoadState(int code) {this.code = code;}
	}
}
