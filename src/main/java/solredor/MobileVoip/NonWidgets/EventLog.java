package solredor.MobileVoip.NonWidgets;

import android.app.ListActivity;
import android.os.Handler;

import java.util.ArrayList;

import shared.MobileVoip.EventLog2;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;

/**
 * Adds itself to the EventLog2 singleton on construction. Its fragment removes it when its view
 * is destroyed; finalize removes it too, but runs only once the singleton no longer holds it.
 */
public class EventLog extends ListActivity implements EventLog2.EventListener {

	Handler handler = new Handler();
	EventListFragment detailsFragment;
	private ArrayList<EventLog2.Event> entries = new ArrayList<EventLog2.Event>();

	public EventLog(EventListFragment detailsFragment) {
		this.detailsFragment = detailsFragment;
		EventLog2.INSTANCE.addListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			EventLog2.INSTANCE.removeListener(this);
		} finally {
			super.finalize();
		}
	}

	@Override
	public void onEvent(EventLog2.Event entry) {
		if (handler != null) {
			// onEvent may arrive on any thread; posting keeps every change to entries on the
			// handler's thread.
			handler.post(new EntryPoster(entry));
		}
	}

	public ArrayList<EventLog2.Event> loadEntries(int limit) {
		// Replaces the whole list, and pending EntryPosters then add to the new list.
		entries = EventLog2.INSTANCE.getRecentEvents(limit);
		return entries;
	}

	private class EntryPoster implements Runnable {
		private EventLog2.Event entry;

		public EntryPoster(EventLog2.Event entry) {
			this.entry = entry;
		}

		@Override
		public void run() {
			// Index 0 puts the newest event first, so entries stay newest-first after loadEntries
			// fills them.
			entries.add(0, entry);
			detailsFragment.refresh();
		}
	}
}
