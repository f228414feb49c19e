/*
 * Shows one of two debug lists in a ListView, picked by a "ListType" int read from saved state or,
 * failing that, the fragment arguments. onCreate resolves the type. onCreateView then builds
 * either a StateChangeLog with a StateChangeAdapter or an EventLog with an EventAdapter. onPause
 * and onSaveInstanceState write the type back so a recreated fragment reopens the same list. Both
 * adapters fill the same row layout: state changes are colored per group name from a rotating
 * palette, and events by a fixed color per event type. onDestroyView removes the event log from
 * the EventLog2 singleton's listeners.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.Overview.StateView.StateChange;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.types.TraceType;
import solredor.VoipStunt.R;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.Event;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class EventListFragment extends DetailFragment {

    // Common fields ----------------------------------------------------
	private ListView eventList = null;
	
    // StateChanges fields ----------------------------------------------------
	private StateChangeLog stateChangeLog = null;
	/**
	 * Set only for the StateChanges list; refresh() never touches it.
	 */
	private StateChangeAdapter stateAdapter = null;

    // Events Fields ----------------------------------------------------
	private EventLog eventLog = null;
	/**
	 * Set only for the Events list; refresh() does nothing while it is null.
	 */
	private EventAdapter eventAdapter = null;

	// Internal data fields ---------------------------------------------
	private TraceType listType = TraceType.Unknown;

	
	// Construction & initialization methods ---------------------------------------------
	public EventListFragment() 
	{
		super();
		callType = ChannelType.Call;
		tabType = ScreenType.EventList;
		listType = TraceType.Unknown;
	}

	// Static methods ----------------------------------------------------
	public static int getLayoutIds() 
	{
		return R.layout.detail_fragment_eventlist;
	}

	// Public methods ----------------------------------------------------
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		  super.onCreate( savedInstanceState );
		  
		  // Saved state wins over arguments; the arguments are the first-run source, such as a
		  // bundle carrying ListType.
		  if ( savedInstanceState == null )
		  {
			  savedInstanceState = getArguments();
		  }
		  
		  this.listType = TraceType.Unknown;
		  
		  if ( savedInstanceState != null )
		  {
			  if ( savedInstanceState.containsKey("ListType") )
			  {
				  // The stored int is used as an index into TraceType.values(), so it is read as
				  // an ordinal; a value outside the enum's range throws
				  // ArrayIndexOutOfBoundsException.
				  this.listType = TraceType.values()[savedInstanceState.getInt("ListType")];
			  }
		  }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, 
                         ViewGroup container,
                         Bundle savedInstanceState) 
	{
		Logger.info("FAGMENT", "Creating EventListDetail Fragment");		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate( getLayoutIds(), container, false );
        
    	this.eventList = (ListView) rootView.findViewById( R.id.ListViewEventRows );
    	
        // Runs after onCreate, so listType is already resolved here.
        switch (this.listType )
        {
        default:
        	break;
        case StateChanges:
        	this.stateChangeLog = new StateChangeLog();
    		// The adapter keeps the list returned for the argument 100 and reads its rows from
    		// that list directly.
    		this.stateAdapter = new StateChangeAdapter( this.getActivity(), R.layout.listview_row_events_item, this.stateChangeLog.getStateChanges( 100 ) );
            this.eventList.setAdapter(this.stateAdapter);
        	break;
        case Events:
        	// The log receives this fragment and is kept in a field so onDestroyView can
        	// unregister it.
        	this.eventLog = new EventLog( this );
			List<Event> events = this.eventLog.loadEntries( 100 );
			this.eventAdapter = new EventAdapter( this.getActivity(), R.layout.listview_row_events_item, events );
	    	this.eventList.setAdapter(this.eventAdapter);
        	break;
        }
        
        return rootView;
	}

	public void refresh()
	{
		// Only the event list can be refreshed, and only after onCreateView has set both the list
		// view and the adapter; notifyDataSetChanged makes the list re-read the list held by the
		// adapter.
		if ( this.eventAdapter != null && this.eventList != null )
		{
			this.eventAdapter.notifyDataSetChanged();
			this.eventList.invalidate();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		Bundle args = getArguments();
		if ( args != null )
		{
			// Written into the arguments as well, so a fragment recreated from its arguments
			// without a saved-state bundle still reopens the same list type.
			args.putInt("ListType", this.listType.code );
		}
		else
		{
			Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!");
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The event log registered itself with the singleton when the view was made.
		if ( this.eventLog != null )
		{
			EventLog2.INSTANCE.removeListener( this.eventLog );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) 
	{
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads first, ahead of the arguments.
		outState.putInt("ListType", this.listType.code );
	}
	
	// Secondary classes defintion ----------------------------------------------------
	public class StateChangeAdapter extends ArrayAdapter
	{
		/**
		 * Kept beside the ArrayAdapter's own storage; getCount, getChange and getItem all read
		 * this field, and a null list counts as empty.
		 */
		private List<StateChange> changes = null;
		private int layoutResId;
		// UI Elements
		private TextView whenView = null;
		private TextView typeView = null;
		private TextView infoView = null;
		private LinearLayout row = null;
		// Color handling --
		private int colorValue = Color.DKGRAY;
		/**
		 * Maps each group name to a color for this adapter instance; a group keeps its color for
		 * the adapter's life, but which color it gets depends on the order in which rows are first
		 * drawn.
		 */
		private HashMap<String, Integer> colorMap = new HashMap<String, Integer>();
		
		@Override
		public Object getItem( int position )
		{
			return getChange( position );
		}
		
		public StateChangeAdapter( Context context, int layoutResourceId, List<StateChange> events ) 
		{
			super( context, layoutResourceId, events );
			this.layoutResId = layoutResourceId;
			this.changes = events;
		}
		
		public int getCount() 
		{
			return (this.changes == null) ? 0 : this.changes.size();
		}
		
		public StateChange getChange( int index )
		{
			return (this.changes == null) ? null : this.changes.get( index );
		}
		
		private int nextColor()
		{
			// Cycles through five colors: DKGRAY, BLUE, RED, MAGENTA, BLACK, then back to DKGRAY,
			// so the sixth new group repeats the first group's BLUE. Any other value falls to
			// default and is returned unchanged.
			switch ( this.colorValue )
			{
			case Color.BLACK:
				this.colorValue = Color.DKGRAY;
                break;
			case Color.DKGRAY:
				this.colorValue = Color.BLUE;
                break;
			case Color.BLUE:
				this.colorValue = Color.RED;
                break;
			case Color.RED:
				this.colorValue = Color.MAGENTA;
                break;
			case Color.MAGENTA:
				this.colorValue = Color.BLACK;
                break;
			default:
                break;
			}
			
			return this.colorValue;
		}
		
		private int colorFor( String code )
		{
			int result = Color.BLACK;
			
			// A new name takes the next palette color and is stored, so later rows of the same
			// group match. Example: groups A, B, A get BLUE, RED, BLUE.
			if ( this.colorMap.containsKey( code ) )
			{
				result = this.colorMap.get( code );
			}
			else
			{
				result = this.nextColor();
				this.colorMap.put( code, result );
			}
			
			return result;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View view = convertView;
			// With an empty list, the recycled view, possibly null, is returned as it came.
			if ( this.getCount() > 0 )
			{
				if (view == null) 
				{
					// Uses the enclosing fragment's inflater; the cast selects the
					// Fragment.getLayoutInflater(Bundle) overload.
					LayoutInflater vi = getLayoutInflater((Bundle) null);
					view = vi.inflate(this.layoutResId, parent, false);
				}
				
				StateChange change = this.getChange( position );
	
				if (change != null) 
				{
					this.whenView = (TextView) view.findViewById( R.id.event_when );
					this.typeView = (TextView) view.findViewById( R.id.event_type  );
					this.infoView = (TextView) view.findViewById( R.id.event_info  );
					this.row = (LinearLayout) view.findViewById( R.id.event_row  );
					
					int rowColor = this.colorFor( change.groupName );
					// The background comes from the group color, while the text is always white on
					// every palette color.
					this.row.setBackgroundColor( rowColor );
					
					try 
					{
						// The single "s" prints seconds unpadded, so 14:03:05 shows as "14:03:5".
						SimpleDateFormat formatter = new SimpleDateFormat( "d MMM. yyyy HH:mm:s" );
	
						this.whenView.setText( formatter.format( change.pointOfTime ) );
						this.whenView.setTextColor( Color.WHITE );
						this.typeView.setText( change.groupName );
						this.typeView.setTextColor( Color.WHITE );
						// Shows the change as key=value; for example, key "Mode" and value "On"
						// print "Mode=On".
						this.infoView.setText( String.format( "%s=%s", change.key, change.value ) );
						this.infoView.setTextColor( Color.WHITE );						
					}
					catch (ParseException e) 
					{
						throw new IllegalArgumentException();
					}
				}
			}
			
			return view;
		}
	}
	
	public class EventAdapter extends ArrayAdapter
	{
		private List<Event> events = null;
		private int layoutResId;
		// UI Elements
		private TextView whenView = null;
		private TextView typeView = null;
		private TextView infoView = null;
		private LinearLayout row = null;
		
		@Override
		public Object getItem( int position )
		{
			return this.getEvent( position );
		}
		
		public EventAdapter( Context context, int layoutResourceId, List<Event> events ) 
		{
			super( context, layoutResourceId, events );
			this.layoutResId = layoutResourceId;
			this.events = events;
		}
		
		public int getCount() 
		{
			return (this.events == null) ? 0 : this.events.size();
		}
		
		public Event getEvent( int index )
		{
			return (this.events == null) ? null : this.events.get( index );
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// These defaults apply to types that match no case below: white text on black.
			int foregroundColor = Color.WHITE;
			int backgroundColor = Color.BLACK;
			View view = convertView;
			
			if ( this.getCount() > 0 )
			{
				if (view == null) 
				{
					LayoutInflater vi = getLayoutInflater((Bundle) null);
					view = vi.inflate(this.layoutResId, parent, false);
				}
				
				Event event = this.getEvent( position );
	
				if (event != null) 
				{
					this.whenView = (TextView) view.findViewById( R.id.event_when );
					this.typeView = (TextView) view.findViewById( R.id.event_type  );
					this.infoView = (TextView) view.findViewById( R.id.event_info  );
					this.row = (LinearLayout) view.findViewById( R.id.event_row  );
					
					// Connectivity and C2DM use light backgrounds, so their text switches to
					// black; every other type keeps white text.
					switch (event.type) 
					{
					case Application:
						backgroundColor = Color.RED;
						break;
					case Connectivity:
						backgroundColor = Color.CYAN;
						foregroundColor = Color.BLACK;
						break;
					case P2P:
						backgroundColor = Color.DKGRAY;
						break;
					case User:
						backgroundColor = Color.MAGENTA;
						break;
					case C2DM:
						backgroundColor = Color.GREEN;
						foregroundColor = Color.BLACK;
						break;
					case VCCB:
						backgroundColor = Color.BLUE;
						break;
					default:
						break;
					}
					
					this.row.setBackgroundColor( backgroundColor );
					
					try 
					{
						SimpleDateFormat formatter = new SimpleDateFormat( "d MMM. yyyy HH:mm:s" );	
						this.whenView.setText( formatter.format( event.time ) );
						this.whenView.setTextColor( foregroundColor );
						// The type column shows the type's tag rather than the enum name.
						this.typeView.setText( event.type.getTag() );
						this.typeView.setTextColor( foregroundColor );
						this.infoView.setText( event.info );
						this.infoView.setTextColor( foregroundColor );						
					}
					catch (ParseException e) 
					{
						throw new IllegalArgumentException();
					}
				}
			}
			
			return view;
		}
	}	
}
