/*
 * Keeps in memory a list of records that each hold a name, nickname, organisation and phones, and
 * calls every registered listener after each add. Records keep their arrival order. getRecords
 * hands out a new array of them. clear empties the list without notifying anyone. The filter
 * starts as All.
 */
package solredor.MobileVoip.sms;

import android.content.Context;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class NotificationHub implements EventQueue 
{	
	private ArrayList<Record> entries;
	private ArrayList<Listener> listeners;
	private Filter filter;

	private Context context;
	
	public NotificationHub(Context context, MobileApplication application)
	{
		this.entries = new ArrayList<Record>();
		this.listeners = new ArrayList<Listener>();
		this.filter = Filter.All;
		this.context = context;
	}

	@Override
	public void add(String firstName, String lastName, String nickname, 
			String organisation,
			int phoneCount, String[] phones, int[] types)
	{
		entries.add(new Record(firstName, lastName, nickname, organisation, phoneCount, phones, types));
		// Listeners are called synchronously on the caller's thread, with this hub as the
		// argument, after the record is in the list.
		notifyListeners();
	}
	
	@Override
	public void clear()
	{
		// Unlike add, this does not notify the listeners.
		entries.clear();
	}
	
	private void notifyListeners()
	{
		for (Listener listToNotify : listeners) {
			listToNotify.onChanged(this);			
		}
	}
	
	@Override
	public Record[] getRecords()
	{
		// The array is sized to the list, so toArray fills this array in place and callers get a
		// snapshot separate from the live list.
		Record[] array = new EventQueue.Record[entries.size()];
		entries.toArray(array);
		return array;
	}

	@Override
	public void addListener(Listener listener) {
		// A listener that is already present, by equals, is not added again, so each one is
		// notified once per add.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
}
