/*
 * Shows the shared event log as a list. onCreate loads up to a resource-defined number of recent
 * events from the EventLog2 singleton and registers this activity as its listener. Later events
 * arrive through onEvent, are posted to the activity's Handler and inserted at the front of the
 * same list the adapter draws, so the newest event is on top. EventAdapter renders one row per
 * event, colouring background and text by event type. onDestroy unregisters the listener and nulls
 * the handler and adapter, so events arriving afterwards are dropped.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.VoipStunt.R;

import shared.MobileVoip.EventLog2.Event;
import shared.MobileVoip.EventLog2.EventListener;

import static shared.MobileVoip.EventLog2.INSTANCE;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventLog extends ListActivity implements EventListener {
    private EventAdapter adapter;
    private ArrayList<Event> events = new ArrayList<Event>();

    /**
     * Created with the activity, so it posts to the thread that built the activity; onDestroy sets
     * it to null to stop further posts.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText edit = new EditText(this);
        edit.setSelection(edit.getText().length());

        // The limit comes from a resource so the number of events loaded at start can change
        // without code changes.
        int eventsLimit = getResources().getInteger(R.integer.eventsLimit);
        events = INSTANCE.getRecentEvents(eventsLimit);
        // A null result is replaced by an empty list so the adapter and EventAdder always have a
        // list to work on.
        if (events == null)
            events = new ArrayList<Event>();
        INSTANCE.addListener(this);

        // The adapter receives the very list stored in events, so EventAdder's insertions are what
        // the adapter counts and draws.
        adapter = new EventAdapter(this, MobileApplication.eventRowLayout, events);
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        INSTANCE.removeListener(this);

        // With adapter null, runnables already queued do nothing; with handler null, onEvent stops
        // posting new ones.
        adapter = null;
        handler = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }

    @Override
    public void onEvent(Event event) {
        // The list is never changed here; the work is posted so every change to events happens on
        // the handler's thread.
        if (handler != null)
            handler.post(new EventAdder(event));
    }

    private class EventAdder implements Runnable {
        private Event event;

        public EventAdder(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            // Guards against runnables that were queued before onDestroy cleared the adapter.
            if (adapter != null) {
                events.add(0, event); // insert at the beginning of the list
                adapter.notifyDataSetChanged();
                getListView().invalidate();
            }
        }
    }

    public class EventAdapter extends ArrayAdapter {
        private LinearLayout rowLayout;
        /**
         * These fields are reassigned on every getView call, so they only ever refer to the views
         * of the last row bound.
         */
        private TextView titleView, detailView, timeView;

        private List<Event> events;
        private int layoutRes;

        public int getCount() {
            return events == null ? 0 : events.size();
        }

        public Object getItem(int position) {
            return getEvent(position);
        }

        public Event getEvent(int position) {
            // Expects position to be within 0..size-1; get throws otherwise.
            return events == null ? null : events.get(position);
        }

        public EventAdapter(Context context, int layoutRes, List<Event> events) {
            super(context, layoutRes, events);

            this.layoutRes = layoutRes;
            this.events     = events;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a new row only when no recycled row is offered; a recycled row keeps its
            // earlier text and colours until they are set again below.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutRes, parent, false);
            }

            // Black background and white text are the defaults for any event type the switch does
            // not list.
            int background = 0xFF000000, foreground = 0xFFFFFFFF;

            Event event = getEvent(position);
            if (event != null) {
                timeView = (TextView) view.findViewById(MobileApplication.eventTimeViewId);
                titleView = (TextView) view.findViewById(MobileApplication.eventTitleViewId);
                detailView = (TextView) view.findViewById(MobileApplication.eventDetailViewId);
                rowLayout = (LinearLayout) view.findViewById(MobileApplication.eventRowViewId);

                // Connectivity and C2DM rows get bright backgrounds, so their text colour is also
                // switched to black.
                switch (event.type) {
                    case Application:    background = 0xFFFF0000; break; // red
                    case VCCB:           background = 0xFF0000FF; break; // blue
                    case User:           background = 0xFFFF00FF; break; // magenta
                    case P2P:            background = 0xFF444444; break; // dark gray
                    case Connectivity:   background = 0xFF00FFFF; foreground = 0xFF000000; break; // cyan
                    case C2DM:           background = 0xFF00FF00; foreground = 0xFF000000; break; // green
                }

                rowLayout.setBackgroundColor(background);

                // getDateInstance formats only the date part of event.time, in the default locale.
                timeView.setText(DateFormat.getDateInstance().format(event.time));
                timeView.setTextColor(foreground);
                titleView.setText(event.type.getTag());
                titleView.setTextColor(foreground);
                detailView.setText(event.info);
                detailView.setTextColor(foreground);
            }

            return view;
        }
    }
}
