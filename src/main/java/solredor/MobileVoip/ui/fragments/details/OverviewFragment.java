/*
 * Lists the grouped key/value state held by the StateView singleton, one table per group, and
 * offers navigation to the state-change history. onCreateView wires a refresh button that reloads
 * the groups and a changes button that opens an EventListFragment with ListType set to
 * StateChanges. It then writes four SIM and network values into StateRegister under the "Phone"
 * group and loads the groups. Every StateRegister and StateView call here runs between CLock's
 * myLock and myUnlock, with the unlock in a finally block. The host must implement FlagListener
 * and NavigationListener, and visibility is reported through flagListener in onResume and
 * onDestroy.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.types.TraceType;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

public class OverviewFragment extends DetailFragment {

	// fields -----------------------------------------------------------
	private ListView groupList;
	private Button refreshButton;
	private Button changesButton;
	
	// Construction & initialization methods ---------------------------------------------
    public OverviewFragment() 
    {
		super();
		this.callType = ChannelType.Call;
		this.tabType = ScreenType.Overview;
	}

	// Static methods ----------------------------------------------------
	public static int getLayoutIds() 
	{
		return R.layout.detail_fragment_overview;
	}

	// Public methods ----------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
        Logger.info("VIEW", "Creating DetailOverview Fragment");        
        View rootView = inflater.inflate( getLayoutIds(), container, false );
        
        this.groupList = (ListView) rootView.findViewById( R.id.ListViewOverviewGroups );
        this.refreshButton = (Button) rootView.findViewById( R.id.ButtonOverviewRefresh );
        this.changesButton = (Button) rootView.findViewById( R.id.ButtonOverviewChanges );
        
        this.refreshButton.setOnClickListener( new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Builds a fresh snapshot and adapter each time, so new state appears only when
				// the user taps refresh.
				loadGroups();
			}
		});
        
        this.changesButton.setOnClickListener(new View.OnClickListener() 
        {	
  		  @Override
  		  public void onClick(View v) 
  		  {
  			  try
  			  {
	  		    // Create new fragment and transaction
  		        Bundle bundle = new Bundle();
  		        // EventListFragment reads this key from its arguments when it has no saved state.
  		        bundle.putInt( "ListType", TraceType.StateChanges.code );
	  		    // Uses the listener stored in onAttach; any failure while navigating is logged at
	  		    // verbose level and swallowed.
	  		    navigationListener.onNavigate( bundle, OverviewFragment.this, new EventListFragment(), DebugSettingsFragment.class, false );
  			  }
  			  catch (Throwable e)
  			  {
  				  Logger.verbose("MobileVoip", "", e);
  			  }
  		  }
        });

        
        try
        {
	        CLock.getInstance().myLock();
			// If any of these calls throws, the remaining values are skipped, the error is logged
			// at debug level, and the view is still created.
			StateRegister.instance.Set("Phone", "CountryCode", getApp().contactsSync.getSimMcc() );		
			StateRegister.instance.Set("Phone", "CountryCodeOperator", getApp().contactsSync.getNetworkMcc() );		
			StateRegister.instance.Set("Phone", "OperatorCode", getApp().contactsSync.getSimMnc() );		
			StateRegister.instance.Set("Phone", "IsoCountry", getApp().contactsSync.getSimCountryNumber() );		
        }
        catch (Throwable e)
        {
			Logger.debug("mv", e);        	
        }
        finally
        {
        	CLock.getInstance().myUnlock();
        }

        // Must come after groupList is found above, because loadGroups sets its adapter.
        this.loadGroups();
        return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Both this call and the one in onDestroy run while flagListener is set, since onDetach
		// clears it later in the lifecycle.
		this.flagListener.onDetailShown( true, this );
	}
	
	@Override
	public void onDestroy()
	{
		this.flagListener.onDetailShown( false, this );
		super.onDestroy();
	}

	private void loadGroups()
	{
		StateView.Group[] groups = null;
		
		CLock.getInstance().myLock();
		
		try
		{
			// Only the fetch of the groups array is done under the lock; the adapter reads that
			// array afterwards without it.
			groups = StateView.instance.GetGroups();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}		
		
		GroupAdapter adapter = new GroupAdapter( getActivity(), groups );
		this.groupList.setAdapter( adapter );		
	}
	
	@Override
	public void onAttach( Context activity ) 
	{
		super.onAttach( activity );
		
		// Both interfaces are checked on attach so that onResume, onDestroy and the changes button
		// can use the stored listeners without null checks.
		if ( !(activity instanceof TabBaseFragment.FlagListener) )
		{
			throw new ClassCastException( activity.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener" );
		}
		this.flagListener = (TabBaseFragment.FlagListener) activity;

		if ( !(activity instanceof TabBaseFragment.NavigationListener) )
		{
			throw new ClassCastException( activity.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener" );
		}
		this.navigationListener = (TabBaseFragment.NavigationListener) activity;
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		this.navigationListener = null;
		this.flagListener = null;		
	}
	
	// Secondary classes defintion ----------------------------------------------------
	public class GroupAdapter extends BaseAdapter
	{
		/**
		 * The array is used as given: position n maps to groups[n], and the item id is the
		 * position itself.
		 */
		private StateView.Group[] groups = null;
		private Context context = null;
		
		public GroupAdapter( Context context, StateView.Group[] group )
		{
			super();
			this.context = context;
			this.groups = group;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
		    if ( view == null ) 
		    {
		        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate( R.layout.listview_row_overview_group_item, parent, false );
		    }
		    
		    // Fill group data in Ui
		    StateView.Group group = this.groups[position];
		    TextView groupName = (TextView) view.findViewById( R.id.textViewOverviewGroupRowGroupName);
		    groupName.setText( group.name );
		    
		    // Fill group list items
		    TableLayout table = (TableLayout) view.findViewById( R.id.tableOverviewGroupRow );
		    // A recycled row still holds the previous group's table rows, so they are removed
		    // before this group's rows are added.
		    table.removeAllViews();
		    
		    // Each pair becomes three cells: the key with a colon, a one-space separator, then the
		    // value, e.g. "CountryCode:", " ", and the stored code.
		    for ( StateView.KeyValue keyValue : group.keyValues  )
		    {
		    	TableRow row = new TableRow( this.context );
		    	TextView name = new TextView( this.context );
		    	name.setText( keyValue.key + ":" );
		    	TextView separator = new TextView( this.context );
		    	separator.setText( " " );
		    	TextView value = new TextView( this.context );
		    	value.setText( keyValue.value );
		    	
		    	row.addView( name );
		    	row.addView( separator );
		    	row.addView( value );
		    	
		    	table.addView( row, new TableLayout.LayoutParams( android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT ) );
		    }
		    
		    
		    return view;
		}
		public int getCount() {
			return this.groups.length;
		}
		
		public Object getItem(int i) {
			return this.groups[i];
		}
		
		public long getItemId(int i)
		{
		    return i;
		}
	}
}
