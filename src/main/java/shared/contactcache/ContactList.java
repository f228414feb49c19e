/*
 * Holds loaded contacts as ContactEntry rows with id, name, starred text and numbers. It can
 * deep-copy itself or flatten all numbers into parallel name and number lists.
 */
package shared.contactcache;

import java.util.ArrayList;

public class ContactList implements Cloneable
{
	public ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
	
	public void clearEntries() { this.entries.clear(); }
	
	/**
	 * ContactEntry is an inner class and needs an enclosing list; the new entry is not added to
	 * entries, so the caller must add it.
	 */
	public ContactEntry newEntry()
	{
		return new ContactEntry();
	}

	public Object clone()
	{
		ContactList list = new ContactList();

		for(int entriesIndex = 0; entriesIndex < this.entries.size(); entriesIndex += 1)
		{
			list.entries.add((ContactEntry) this.entries.get(entriesIndex).clone());
		}

		return list;
	}

	/**
	 * Clears both output lists, then appends one name per number: entries A with two numbers and B
	 * with one give names A, A, B, numbers a1, a2, b1, and a return of 3.
	 */
	public int flattenNumbers(ArrayList<String> names, ArrayList<String> numbers)
	{
		int total = 0;

		for(int i = 0; i < this.entries.size(); i += 1)
		{
			total += this.entries.get(i).numbers.size();
		}

		names.clear();
		numbers.clear();

		// One name for each number
		for(int i = 0; i < this.entries.size(); i += 1)
		{
			for(int j = 0; j < this.entries.get(i).numbers.size(); j += 1)
			{
				names.add(this.entries.get(i).name);

				numbers.add(this.entries.get(i).numbers.get(j));
			}
		}

		return total;
	}

	public class ContactEntry implements Cloneable
	{
		public String starred = "";
		public String id = "";
		public String name = "";
		public ArrayList<String> numbers = new ArrayList<String>();
		public ArrayList<String> extras = new ArrayList<String>();

		public Object clone()
		{
			ContactEntry entry = new ContactEntry();

			entry.starred = this.starred;
			entry.id = this.id;
			entry.name = this.name;

			for(int i = 0; i < this.numbers.size(); i += 1)
			{
				entry.numbers.add(this.numbers.get(i));
			}

			for(int i = 0; i < this.extras.size(); i += 1)
			{
				entry.extras.add(this.extras.get(i));
			}

			return entry;
		}
	}
}
