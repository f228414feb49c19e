/*
 * Builds and runs a side navigation drawer that activities extend. initDrawer reads parallel
 * resource arrays of titles, action-bar titles and icons, keeps only the entries whose storage
 * settings are enabled, and builds two DrawerAdapter lists: one for the logged-on state and one
 * for the logged-off state. It also adds a header showing user name, label, balance and version,
 * and attaches a toggle to the action bar. updateForUserState chooses which list is shown; it runs
 * at the end of initDrawer, on every resume and when a user-state broadcast arrives. Row clicks go
 * through onDrawerItemClick, which maps the row to a DrawerItem and asks showFragment to display
 * its target fragment class. Most account reads and header writes happen while the CLock global
 * lock is held.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.AccountActions.DialogContent.DialogButton;
import solredor.MobileVoip.sms.AccountActions.UserAction;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.AppSettings.SettingKey;
import solredor.MobileVoip.sms.AppUserControl;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.details.AboutFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.HomeFragment;
import solredor.MobileVoip.ui.widgets.drawer.adapter.DrawerAdapter;
import solredor.MobileVoip.ui.widgets.drawer.model.DrawerItem;
import solredor.VoipStunt.R;

import java.util.ArrayList;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry.IntentHandler;

/**
 * Base for activities with a navigation drawer. Subclasses call initDrawer once their
 * layout with drawer_layout and list_slidermenu is set, because most members here expect the
 * drawer, adapters and header to exist.
 */
public abstract class DrawerBaseActivity extends BaseActivity {

	/**
	 * Inflated by addDrawerHeader and null until initDrawer runs; onResume, fillHeader, the
	 * balance broadcast and onDrawerItemClick all check it for null.
	 */
	private View headerView;
	/**
	 * Points at loggedOnAdapter or loggedOffAdapter, and only updateForUserState sets it.
	 * updateHeader infers the logged-off flag by comparing it with loggedOffAdapter.
	 */
	private DrawerAdapter activeAdapter;
	/**
	 * Built once in initDrawer from the logged-on entries that pass their settings checks; it is
	 * also the comparison target when leaving the logged-on state.
	 */
	private DrawerAdapter loggedOnAdapter;
	private DrawerAdapter loggedOffAdapter;
	/**
	 * Read in onCreate; openForgotUsername and openForgotPassword compare it case-insensitively
	 * with a fixed name to choose which page to open.
	 */
	protected String brandName;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Created only when both an action bar and a drawer layout exist, so every use checks it for
	 * null first.
	 */
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here, before any subclass calls initDrawer, so brandName is set before any drawer
		// listener can use it.
		brandName = getResources().getString(R.string.hello);
	}

	@Override
	protected void onResume() {
		// headerView exists only after initDrawer has run. Until then, the header refresh
		// is skipped and only super.onResume runs. The header is refreshed before super.onResume.
		if (headerView!=null) 
		{
			final TextView tvBalance = (TextView) headerView.findViewById(R.id.balance);
			AppUserControl userAccountHandler = ((MobileVoipApplication) this.getApplication()).userAccountHandler;

			if(userAccountHandler.getBalanceInfo().text != null) {
				tvBalance.setText(userAccountHandler.getBalanceInfo().text);
			}
			else {
				tvBalance.setText("");
			}
			if(userAccountHandler.getBalanceInfo().balanceLow) {
				tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
			}
			else {
				tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
			}

			// Visibility follows the show_balance setting each time, so a change to that setting
			// shows up on the next resume.
			if(getMobileVoipApplication().storageManager.isEnabled(AppSettings.SettingKey.show_balance))
			{
				tvBalance.setVisibility(View.VISIBLE);
			}
			else
			{
				tvBalance.setVisibility(View.GONE);
			}

			// Reapplies the adapter and header for the state read at resume. A logout while the
			// activity was in the background therefore still swaps the list.
			updateForUserState(getMobileVoipApplication().userAccountHandler.getUserState());
		}

		super.onResume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Aligns the toggle's indicator with the drawer's restored open or closed state; the
		// toggle is null if initDrawer did not create one.
		if(drawerToggle != null)
		{
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.info("ACTIVITY", "[" + this.getClass().getName()
				+ "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");

		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// Forwarded so the toggle can update its indicator for the new configuration.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null) {
			// The toggle consumes the home button tap to open or close the drawer. Other items
			// fall through to the superclass.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Called whenever we call on invalidateOptionsMenu()
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// When the superclass returns false the menu is not shown, so the items are left untouched
		// and false is returned.
		if (super.onPrepareOptionsMenu(menu)) {

			if (drawerLayout != null) {
				// If the nav drawer is open, hide action items related to the
				// content view
				boolean drawerClosed = !drawerLayout.isDrawerOpen(drawerList);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem menuItem = menu.getItem(i);
					switch (menuItem.getItemId()) {
					// The balance and active call items keep their visibility whatever the drawer
					// state; every other item follows drawerClosed.
					case R.id.item_action_balance:
					case R.id.item_active_call:
						break;
					default:
						menuItem.setVisible(drawerClosed);
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Only LoggedOn selects the logged-on list; every other state selects the logged-off list and
	 * the logged-off header. Any exception is logged at debug level and swallowed, so a failure
	 * here does not reach the broadcast handler or onResume.
	 */
	private void updateForUserState(IUserAccount.UserState state) {
		Trace.enter();
		try {
			switch (state) {
			case LoggedOn:
				Logger.verbose("MobileVOIP", String.format("Setting drawer for logged on state (%s)", state.toString()));
				activeAdapter = loggedOnAdapter;
				fillHeader(headerView, false);
				break;

			default:
				// True only when the logged-on list is currently active. Staying logged off, or
				// the first call from initDrawer, where activeAdapter is still null, leaves the
				// back stack alone.
				if (activeAdapter == loggedOnAdapter)
				{
					// leaving the logged on state: clear the whole back stack
					final FragmentManager supportFragmentManager = getSupportFragmentManager();
					if (supportFragmentManager.getBackStackEntryCount() > 0)
					{
						// Popping to the first entry's name with the inclusive flag removes that
						// entry and everything above it.
						supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
				Logger.verbose("MobileVOIP", String.format("Setting drawer for logged off state (%s)", state.toString()));
				activeAdapter = loggedOffAdapter;
				fillHeader(headerView, true);
				break;
			}
			// Swapping the adapter is what replaces the visible rows; assigning activeAdapter
			// alone would not redraw the list.
			drawerList.setAdapter(activeAdapter);

		} catch (Exception e) {
			Logger.debug("DRAWER", "Error: " + e.getMessage());
		} finally {
			Trace.exit();
		}

	}
	@Override
	public void updateHeader() {
		// Before initDrawer both references are null, so the flag is true, but fillHeader then
		// does nothing because headerView is also null.
		fillHeader(headerView, activeAdapter == loggedOffAdapter);
	}

	private void addDrawerHeader(ListView drawerList) {

		final LayoutInflater inflater = getLayoutInflater();
		// The list is passed as parent so the header gets list layout params, and attachToRoot is
		// false because addHeaderView attaches it below.
		headerView = inflater.inflate(R.layout.sliding_menu_header, drawerList,
				false);
		// The header is first filled as logged on. The updateForUserState call at the end of
		// initDrawer corrects it for the real state.
		fillHeader(headerView, false);

		// isSelectable false keeps the header from being picked. The header still occupies list
		// position 0, which shifts every row position the click listener receives by one.
		drawerList.addHeaderView(headerView, null, false);
		return;
	}

	/**
	 * Fills the four header text views; a null header only takes and releases the lock. The
	 * logged-off branch shows the not-logged-on text and clears label and balance; the logged-on
	 * branch reads name, label and balance from the account handler.
	 */
	private void fillHeader(View headerView, boolean loggedOff) 
	{
	    // the account getters are read under the global lock
	    CLock.getInstance().myLock();
	    try
	    {
	        if (headerView!=null)
	        {
	            final TextView tvName = (TextView) headerView.findViewById(R.id.name);
	            final TextView tvLabel = (TextView) headerView.findViewById(R.id.label);
	            final TextView tvBalance = (TextView) headerView.findViewById(R.id.balance);
	            final TextView tvVersion = (TextView) headerView.findViewById(R.id.version);

	            final AppUserControl userAccountHandler = ((MobileVoipApplication) this
	                    .getApplication()).userAccountHandler;

	            try {
	                // For a versionName of "2.1" the view shows "v2.1"; an empty name leaves the
	                // version text as it is. A missing package is only printed, and the rest of
	                // the header is still filled.
	                String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	                if(!versionName.isEmpty()) tvVersion.setText("v" + versionName);
	            } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
	            }

	            //set the application type
	            if(getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer)
	            {
	                // INVISIBLE keeps the label's space in the layout; nothing in this class makes
	                // it visible again.
	                tvLabel.setVisibility(View.INVISIBLE);
	            }

	            if(loggedOff) {
	                tvName.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
	                tvLabel.setText("");
	                tvBalance.setText("");
	            }
	            else {
	                final IUserAccount.UserAccountInfo accInfo = userAccountHandler.getAccountInfo();
	                // A null account info keeps the previous name, and a null label name keeps the
	                // previous label text.
	                if(accInfo != null) 
	                {
	                    tvName.setText(accInfo.sUserName);
	                }

	                if(userAccountHandler.getLabelName() != null) {
	                    tvLabel.setText(userAccountHandler.getLabelName());
	                }

	                if(userAccountHandler.getBalanceInfo().text != null) {
	                    tvBalance.setText(userAccountHandler.getBalanceInfo().text);
	                }
	                else {
	                    tvBalance.setText("");
	                }
	                if(userAccountHandler.getBalanceInfo().balanceLow) {
	                    tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
	                }
	                else {
	                    tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
	                }
	            }
	        }
	    }
	    finally
	    {
	        CLock.getInstance().myUnlock();
	    }
	} 

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a closed or absent drawer lets the activity
		// handle back normally.
		if( (drawerLayout!= null) && (drawerLayout.isDrawerOpen(drawerList)) )
		{
			drawerLayout.closeDrawer(drawerList);
		}
		else
		{
			super.onBackPressed();
		}
		return;
	}

	@Override
	protected void registerBroadcastReceivers(EnrichmentCallback registry) {
		super.registerBroadcastReceivers(registry);

		// The state arrives as an int extra; a missing extra yields -1, which is passed to parse.
		// The result is applied while the global lock is held, the same lock initDrawer holds
		// around its own call.
		registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new IntentHandler() {
			@Override
			public void onIntent(Intent intent) {

			    CLock.getInstance().myLock();
			    Trace.enter();
			    
				try {

					final IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
					updateForUserState(userState);
				}
				finally
				{
					Trace.exit();
					CLock.getInstance().myUnlock();
				}

			}
		});

		registry.register("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new IntentHandler() {

			@Override
			public void onIntent(Intent intent) {
				// Only a true flag extra triggers an update; a broadcast without it, or with
				// false, is ignored.
				if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false))
				{
					CLock.getInstance().myLock();
					try
					{
						if((headerView!=null))
						{
							final TextView tvBalance = (TextView) headerView.findViewById(R.id.balance);

							final String balanceInfo = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");
							if(tvBalance != null)
							{
								// Text longer than one character is shown, while an empty or
								// one-character value clears the view. For example "-" clears it,
								// and "5.00" is shown with the low or normal balance colour.
								if(balanceInfo.length() > 1)
								{
									tvBalance.setText(balanceInfo);
									if(getMobileVoipApplication().userAccountHandler.getBalanceInfo().balanceLow)
									{
										tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
									}
									else
									{
										tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
									}
								}
								else
								{
									tvBalance.setText("");
								}

								// Visibility is reapplied here as in onResume, so the setting is
								// honoured whether or not text was set.
								if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.show_balance))
								{
									tvBalance.setVisibility(View.VISIBLE);
								}
								else
								{
									tvBalance.setVisibility(View.GONE);
								}
							}
						}
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}

			}
		});
		registry.register("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new IntentHandler() {

			@Override
			public void onIntent(Intent intent) {
				// Shows the caller ID screen only if the active list holds an entry targeting
				// CallerIdFragment. In the logged-off list, or with caller_id disabled, nothing
				// happens.
				selectFragment(CallerIdFragment.class);
			}
		});
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
	AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			TextView title = (TextView) view.findViewById(R.id.hamburger_item_title); 
			if(title!=null)
			{
			}
			// position is the raw list position, header included; onDrawerItemClick adjusts it.
			onDrawerItemClick(position);
		}

	}

	protected void initDrawer()
	{
		// The title, action-bar title and icon arrays are parallel: index i in each describes the
		// same entry, and the switches below give each index its fixed meaning.
		String[] navMenuTitles = this.getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_on);
		String[] navLoggedOffMenuTitles = this.getResources().getStringArray(R.array.nav_drawer_items_loggedoff);
		String[] loggedOnMenuTitles = this.getResources().getStringArray(R.array.actionbar_title_items_loggedon);
		String[] loggedOffMenuTitles = this.getResources().getStringArray(R.array.actionbar_title_items_loggedoff);
		TypedArray navMenuIcons = this.getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);
		TypedArray navLoggedOffMenuIcons = this.getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_off);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.list_slidermenu);

		//if the proximity sensor is not enabled change the icon and the setting
		if(!AudioSettings.getInstance().isProximitySensorEnabled())
		{
			// Only the logged-on titles and icons have a proximity-off variant; the logged-off
			// arrays are the same either way.
			navMenuTitles = this.getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_off);						
			navMenuIcons = this.getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);
		}

		//fixed the width of the drawer
		ViewGroup.LayoutParams layoutParams = drawerList.getLayoutParams();
		// Converts 320 density-independent pixels to pixels with rounding. At density 2.0 that is
		// 320 × 2.0 + 0.5 = 640.5, which truncates to 640.
		layoutParams.width = (int) (320 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		drawerList.setLayoutParams(layoutParams);

		ArrayList<DrawerItem> navDrawerItems = new ArrayList<DrawerItem>();    
		ArrayList<DrawerItem> navLoggedOffDrawerItems = new ArrayList<DrawerItem>();

		// listener carries over between iterations, but every case that adds an entry assigns it
		// first, so a stale listener is never stored.
		View.OnClickListener listener = null;
		boolean enableDrawerEntry;

		//for "logged on" state
		for (int i = 0; i < navMenuTitles.length; i++) {

			enableDrawerEntry = true;

			switch (i) {
			case 0:
				//home 
				listener = null;
				enableDrawerEntry = true;
				//Analytics 
				analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu),
						getResources().getString(R.string.AnalyticsEventAction_MenuHome), 
						getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);			
				break;
			case 1:
				//buy credit  
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.buy_credit))
				{
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							CLock.getInstance().myLock();
							Trace.enter();
							try
							{
								getMobileVoipApplication().userAccountHandler.reset();
							}
							finally
							{
								Trace.exit();
								CLock.getInstance().myUnlock();
							}
						}
					};

					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;
			case 2:
				//caller ID
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.caller_id))
				{
					listener = null;
					enableDrawerEntry = true;
				} else
				{
					enableDrawerEntry = false;
				}
				break;
			case 3:
				//local access
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.local_access))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;
			case 4:
				//volume control
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.show_volumecontrol))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;					

			case 5:
				//proximity sensor
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.proximity))
				{
					// the entry's own position: entries left out above shift it below index 5
					final int proximityPosition = navDrawerItems.size();
					listener = new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							CLock.getInstance().myLock();
							Trace.enter();
							try
							{
								// Flips the stored proximity setting, then tells the user the new
								// state in a dialog.
								boolean bProximityState = !AudioSettings.getInstance().isProximitySensorEnabled();
								AudioSettings.getInstance().setProximitySensorEnabled(bProximityState);
								final String msg = "Proximity Sensor is "+ (bProximityState==true? "enabled" : "disabled");
								getMobileVoipApplication().userAccountHandler.showDialog(msg, 1, 0);

								// Reads the entry from whichever adapter is active when clicked,
								// at the position saved while building the logged-on list.
								final DrawerItem item = (DrawerItem) activeAdapter.getItem(proximityPosition);
								if (item!=null)
								{					
									TypedArray navMenuIcons;
									if(bProximityState){
										navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);
										item.setTitle(getResources().getString(R.string.ProximitySensorOn));
										// Icon index 5 is the proximity entry's slot in both icon
										// arrays, matching case 5 of this loop.
										item.setIconRes(navMenuIcons.getResourceId(5, -1));
									}
									else{
										navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);
										item.setTitle(getResources().getString(R.string.ProximitySensorOff));
										item.setIconRes(navMenuIcons.getResourceId(5, -1));
									}
									// The item is written back and the adapter reassigned so the
									// list redraws with the new title and icon.
									activeAdapter.replaceItem(item, proximityPosition);
									drawerList.setAdapter(activeAdapter); 						
								}
							}
							finally
							{
								Trace.exit();
								CLock.getInstance().myUnlock();
							}
						}
					};
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;

			case 6:
				//diagnose
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.diagnose))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;					

			case 7:
				//feedback
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.feedback))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;
			case 8:
				//share
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.share))
				{
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							CLock.getInstance().myLock();
							Trace.enter();
							try
							{
								shareApp();
							}
							finally
							{
								Trace.exit();
								CLock.getInstance().myUnlock();
							}
						}
					};
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;
			case 9:
				//log out
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						CLock.getInstance().myLock();
						Trace.enter();
						try
						{
							// Sign-out runs while the lock is held.
							getMobileVoipApplication().userAccountHandler.signOut();
						}
						finally
						{
							Trace.exit();
							CLock.getInstance().myUnlock();
						}
						// Navigating to the login page happens after the lock is released; the
						// logged-on list has no log-in entry to select, so it is shown directly.
						showFragment(LoginFragment.class, drawerLayout, drawerList, getString(R.string.LayoutSettings_ButtonTextLogIn));
					}
				};

				enableDrawerEntry = true;
				break;

			case 10:
				//policy link
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {

						openPolicyLink(getString(R.string.app_name));

					}
				};

				enableDrawerEntry = true;
				break;

			case 11:
				//exit 
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						showExitDialog();
					}
				};

				enableDrawerEntry = true;
				break;

			default:
				listener = null;
				enableDrawerEntry = false;
				break;
			}

			if(enableDrawerEntry)
			{
				// Each entry combines index i from the three arrays with the fragment class from
				// loggedOnFragment(i). That class is null for entries that act only through their
				// listener.
				navDrawerItems.add(new DrawerItem(loggedOnMenuTitles[i],
						navMenuTitles[i], navMenuIcons.getResourceId(i, -1), loggedOnFragment(i), listener));
			}		   
		}

		//for "logged off" state
		for (int i = 0; i < navLoggedOffMenuTitles.length; i++) {

			enableDrawerEntry = true;

			switch (i) {
			// Same index scheme as the logged-on loop, driven by the logged-off arrays.
			case 0:
				//home 
				listener = null;
				enableDrawerEntry = true;

				//Analytics 
				analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu),
						getResources().getString(R.string.AnalyticsEventAction_MenuHome), 
						getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				break;
			case 1:
				//sign in 
				listener = null;
				enableDrawerEntry = true;
				break;

			case 2:
				//Forgot user name  
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.forgot_username))
				{
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							openForgotUsername();
						}
					};

					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;

			case 3:
				//Forgot password
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.forgot_password))
				{
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							openForgotPassword();
						}
					};

					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;

			case 4:
				//diagnose
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.diagnose))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;

			case 5:
				//feedback
				if(getMobileVoipApplication().storageManager.isEnabled(SettingKey.feedback))
				{
					listener = null;
					enableDrawerEntry = true;
				}
				else
				{
					enableDrawerEntry = false;
				}
				break;

			case 6:
				//policy link
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {

						openPolicyLink(getString(R.string.app_name));

					}
				};

				enableDrawerEntry = true;
				break;

			case 7:
				//exit 
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						showExitDialog();
					}
				};

				enableDrawerEntry = true;
				break;

			default:
				listener = null;
				enableDrawerEntry = false;
				break;
			}
			if(enableDrawerEntry)
			{
				// The loop length comes from navLoggedOffMenuTitles, so loggedOffMenuTitles and
				// navLoggedOffMenuIcons must have at least as many elements.
				navLoggedOffDrawerItems.add(new DrawerItem(loggedOffMenuTitles[i], 
						navLoggedOffMenuTitles[i], navLoggedOffMenuIcons.getResourceId(i, -1), loggedOffFragment(i), listener));
			}
		}

		// Recycled only after both loops have read every icon id; the proximity click handler
		// obtains its own arrays later.
		navMenuIcons.recycle();
		navLoggedOffMenuIcons.recycle();

		// setting the nav drawer list item click listener
		drawerList.setOnItemClickListener(new SlideMenuClickListener());

		// add side menu header
		addDrawerHeader(drawerList);

		// The application context is passed, so the adapters do not hold this activity.
		loggedOnAdapter = new DrawerAdapter(getApplicationContext(), navDrawerItems);
		loggedOffAdapter = new DrawerAdapter(getApplicationContext(), navLoggedOffDrawerItems);

		
		// updateForUserState catches its own exceptions, so the unlock below is reached after it
		// returns.
		CLock.getInstance().myLock();
		Logger.verbose("MobileVOIP", "Setting initial drawer");
		updateForUserState(((MobileVoipApplication)this.getApplication()).userAccountHandler.getUserState());
		CLock.getInstance().myUnlock();

		ActionBar actionBar = getSupportActionBar();
        if(actionBar != null && drawerLayout!=null)
        {
	        // The shadow is drawn on the edge given by the gravity value, which is the same value
	        // onDrawerItemClick checks.
	        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true); 
			
			// The two string ids are the descriptions the toggle uses for the open and close
			// actions.
			drawerToggle = new ActionBarDrawerToggle(this,
	                drawerLayout, R.string.hello, R.string.app_name
	                ) {
				
				@Override
	        	public void onDrawerClosed(View drawerView) {
					//Analytics
					analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
							getResources().getString(R.string.AnalyticsEventAction_MenuClosed), 
							getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);			 
	            }
				
				@Override
	        	public void onDrawerOpened(View drawerView) {
					//Analytics
					analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
							getResources().getString(R.string.AnalyticsEventAction_MenuOpened), 
							getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	            }			 
			};
			// Registering the toggle as listener lets it follow drawer slides and makes the two
			// analytics overrides run.
			drawerLayout.setDrawerListener(drawerToggle);
        }
	}

	public void shareApp()
	{
	    final String sApp=getResources().getString(R.string.hello).toLowerCase();
	    final String sBrand="www."+ sApp+".com";
	    final  String sURL="http://"+sBrand;
	    final  String sMessage = (getResources().getString(R.string.share_Message)+ sBrand);
	    
	    final Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, sApp);
	    sendIntent.putExtra(Intent.EXTRA_TITLE, sMessage+"\r\n"+sURL);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, sMessage+ "\r\n"+sURL);
	    sendIntent.setType("text/plain");
	    // Resolution is checked first, and the launch is still wrapped in a catch; either failure
	    // shows the same share-failed dialog.
	    if (canResolveIntent((Context) this, sendIntent))
	    {
	        try
	        {
	            startActivity(Intent.createChooser(sendIntent, "Share "+ sApp));
	        }
	        catch (ActivityNotFoundException e)
	        {
	            getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), 1, 0);
	        }
	    }
	    else
	    {
	        getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), 1, 0);
	    }
	}
	
	public void openForgotUsername()
	{
		// Nothing happens when the handler does not allow this action.
		if(getMobileVoipApplication().userAccountHandler.canHandleAction(UserAction.ForgotUsername))
		{
			Intent forgotUsernamePassword = null;

			// The brand name picks the page to open. Both the unresolvable case and the launch
			// failure show the website-failed dialog.
			if(brandName != null && brandName.equalsIgnoreCase("mobicalls"))
			{
				forgotUsernamePassword = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.dialer-one.example/mobile/retrieve_username"));
			}
			else
			{
				forgotUsernamePassword = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.dialer-two.example/mobile/forgotpassword/index.php"));						
			}

			if (canResolveIntent((Context) this, forgotUsernamePassword)) 
			{
				try
				{
					startActivity(forgotUsernamePassword);	
				}
				catch (ActivityNotFoundException e)
				{
					getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
				}	
			}
			else
			{
				getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
			}
		} 
	}

	public void openForgotPassword()
	{
		if(getMobileVoipApplication().userAccountHandler.canHandleAction(UserAction.ForgotPassword))
		{
			Intent forgotUsernamePassword = null;

			// Same brand check as openForgotUsername; only the page path for that brand differs.
			if(brandName != null && brandName.equalsIgnoreCase("mobicalls"))
			{
				forgotUsernamePassword = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.dialer-one.example/mobile/retrieve_password"));
			}
			else
			{
				forgotUsernamePassword = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.dialer-two.example/mobile/forgotpassword/index.php"));						
			}

			if (canResolveIntent((Context) this, forgotUsernamePassword)) 
			{
				try
				{
					startActivity(forgotUsernamePassword);	
				}
				catch (ActivityNotFoundException e)
				{
					getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
				}	
			}
			else
			{
				getMobileVoipApplication().userAccountHandler.showDialog(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
			}
		}
	}

	/**
	 * Maps a logged-on array index to its fragment class. Indexes 1, 5 and 8 to 11 return null,
	 * because those entries act only through their click listener.
	 */
	@SuppressWarnings("rawtypes")
	private Class<?> loggedOnFragment(int position)
	{			
		Class clazz = null;

		switch (position) 
		{
		case 0:
			clazz = HomeFragment.class;
			break;
		case 2:
			clazz = CallerIdFragment.class;
			break;
		case 3:
			clazz = LocalAccessFragment.class;
			break;
		case 4:
			clazz = AboutFragment.class;
			break;
		case 6:
			clazz = DiagnoseFragment.class;
			break;
		case 7:
			clazz = FeedbackFragment.class;
			break;
		}

		return clazz;
	}

	/**
	 * Maps a logged-off array index to its fragment class. Indexes 2, 3, 6 and 7 return null,
	 * because those entries act only through listeners.
	 */
	@SuppressWarnings("rawtypes")
	private Class<?> loggedOffFragment(int position)
	{			
		Class clazz = null;

		switch (position) 
		{
		case 0:
			clazz = HomeFragment.class;
			break;
		case 1:
			clazz = LoginFragment.class;
			break;
		case 4:
			clazz = DiagnoseFragment.class;
			break;
		case 5:
			clazz = FeedbackFragment.class;
			break;
		}

		return clazz;
	}

	public void selectFragment(Class<?> fragmentClass)
	{
		// The first item whose target class matches wins, and its adapter index is passed on. With
		// no match nothing happens.
		for(int i=0; i < activeAdapter.getCount(); i++){

			DrawerItem item = (DrawerItem) activeAdapter.getItem(i);

			if(item.getTargetClass() == fragmentClass)
			{
				onDrawerItemClick(i);
				break;
			}  
		}
	}

	/**
	 * Displaying fragment view for selected nav drawer list item
	 * */
	private void onDrawerItemClick(int position) {

		CLock.getInstance().myLock();
		// The adapter reference is read under the lock, and the local copy is used for the rest of
		// the method, so a concurrent swap cannot change which list is used partway through.
		final DrawerAdapter adapter = this.activeAdapter;
		CLock.getInstance().myUnlock();

		if(headerView!=null)
		{
			// the header takes index 0 of the list, so skip it for the adapter index
			if(drawerLayout!=null  && drawerLayout.isDrawerOpen(8388611))
			{
				position--;
			}
		}
		// Positions at or past the adapter's count, after the adjustment, are ignored.
		if(position < adapter.getCount()){ 

			DrawerItem item = (DrawerItem) adapter.getItem(position);

			// Analytics, selection and closing the drawer happen only when showFragment
			// reports success.
			if (item!=null && showFragment(item.getTargetClass(), drawerLayout, drawerList, item.getTitle()) )
			{
				//Analytics
				analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu), 
						item.getKey(),
						getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);    

				// Runs the entry's extra action with a null view; every listener built in
				// initDrawer ignores its view argument.
				item.handleClick(null);

				//selects the item at the position (if it is clickable)
				drawerList.setSelection(position);

				// close drawer, except for the proximity sensor entry
				if(drawerLayout!=null &&
						!item.getKey().contains(getResources().getString(R.string.ProximitySensor)))
				{

					drawerLayout.closeDrawer(drawerList);
				}
			}
		}		
	}

	/**
	 * Chooses a policy link string by comparing the app name case-insensitively against fixed
	 * names. A null name, an unresolvable intent or a failed launch each show the same warning
	 * dialog with a single OK button.
	 */
	private void openPolicyLink(String appName)
	{
		Uri policyLink = null;

		if(appName != null)
		{	    		
			if(appName.compareToIgnoreCase("mobicalls") ==0)
			{
				policyLink = (Uri.parse(getResources().getString(R.string.PolicyLink_KeyCollect)));
			}
			else if(appName.compareToIgnoreCase("sipgo") == 0 ||
					appName.compareToIgnoreCase("softdialer") == 0 ||
					appName.compareToIgnoreCase("yourdialer") == 0)
			{
				policyLink = (Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont)));
			}
			else
			{					
				policyLink = (Uri.parse(getResources().getString(R.string.PolicyLink_Solredor)));
			}

			Intent policies = new Intent(Intent.ACTION_VIEW, policyLink);

			// Resolution is checked before starting, and the catch below still handles a launch
			// that fails.
			if (canResolveIntent((Context) this, policies)) 
			{
				try
				{
					startActivity(policies);	
				}
				catch (ActivityNotFoundException e)
				{
					getMobileVoipApplication().userAccountHandler.showConfirmDialog(getString(R.string.Global_DialogTitleWarning), 
							getString(R.string.AppUserControl_OpenWebsiteFailed),
							new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
							null);	
				}		    	
			}
			else
			{
				getMobileVoipApplication().userAccountHandler.showConfirmDialog(getString(R.string.Global_DialogTitleWarning), 
						getString(R.string.AppUserControl_OpenWebsiteFailed),
						new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
						null);	
			}
		}
		else
		{
			getMobileVoipApplication().userAccountHandler.showConfirmDialog(getString(R.string.Global_DialogTitleWarning), 
					getString(R.string.AppUserControl_OpenWebsiteFailed),
					new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
					null);	
		}
	}
}
