/*
 * Runnable that reads every phone-number row from the contacts provider, sorted by display name,
 * and builds a ContactList. Consecutive rows with the same contact id form one entry. run loads
 * the list and then passes it to the listener on the same thread.
 */
package shared.contactcache.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import shared.contactcache.ContactList;
import shared.contactcache.ContactListener;

/* Load of contacts */
public class ContactLoader implements Runnable
{
	private ContactList contacts = new ContactList();

	private ContactListener listener;
	
	Context context;

	public ContactLoader(ContactListener listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}

	public void run()
	{
		loadContacts();

		listener.onContactsLoaded(contacts);
	}

	void loadContacts()
	{
		 this.contacts.clearEntries();

		Cursor cursor = this.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

		ContactList.ContactEntry entry = null;

		String lastId = null;

		if(cursor != null)
		{
			// Rows with a null or empty number are skipped, and a new entry starts only when the
			// id differs from the previous kept row, so ids 7, 7, 9 give two entries, the first
			// with two numbers.
			while(cursor.moveToNext())
			{
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

				if(number != null &&
				   number.compareTo("") != 0)
				{
					if(lastId == null ||
					   id.compareTo(lastId) != 0)
					{
						if(entry != null)
						{
							contacts.entries.add(entry);
						}

						entry = contacts.newEntry();

						entry.id = id;

						entry.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

						/* Check if the user marked this contact as a Favorite */
						entry.starred = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

						lastId = id;
					}

					entry.numbers.add(number);
				}
			}
		}

		// An entry is only stored when the next id begins, so the last one is added here after the
		// loop.
		if(entry != null)
		{
			contacts.entries.add(entry);
		}

		if(cursor != null)
		{
			cursor.close();
		}
	}
}
