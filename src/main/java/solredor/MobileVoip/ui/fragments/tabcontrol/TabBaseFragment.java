/*
 * Common base for the app's tab and detail fragments. It logs lifecycle callbacks, reaches the
 * host activity and application through the outermost parent fragment, and offers helpers for
 * showing fragments, dialogs, the clipboard, settings and system bar sizes. onResume and onPause
 * work as a pair. Resume tracks the screen, sets the action bar title and registers the broadcast
 * receivers that subclasses add in registerBroadcastReceivers. Pause unregisters them and stores
 * showDetailFragment in the arguments. createFragment maps layout ids to concrete fragments, and
 * hooks such as handleBackPressed and onVisibilityChanged let containers pass events down to their
 * children.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.callerid2.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationCodeFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationMethodFragment;
import solredor.MobileVoip.ui.fragments.contacts.MessagesFragment;
import solredor.MobileVoip.ui.fragments.contacts.TopUpFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.AboutFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.VoipStunt.R;

import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public abstract class TabBaseFragment extends Fragment  {
	/**
	 * Set through setTitle. onResume copies it to the action bar only when it is non-null.
	 */
	public CharSequence title;
	/**
	 * Created lazily on the first resume that is not marked removed, and reused after that.
	 * onPause unregisters through it, so a resume must have run first.
	 */
	private ReceiverRegistry receiverRegistry = null;
	/**
	 * When true, onResume pops the back stack instead of setting the title and registering
	 * receivers.
	 */
	private boolean removed = false;
	/**
	 * Persisted under "ShowDetailFragment", both in the arguments on pause and in the saved state.
	 */
	protected boolean showDetailFragment = false;
	/**
	 * Subclasses overwrite this in their constructors; CallTabFragment sets it to Call.
	 */
	protected ChannelType callType = ChannelType.Unknown;
	protected ScreenType tabType = ScreenType.Unknown;
	protected AnalyticsTracker analyticsService;
	protected NavigationListener navigationListener; 
	protected IndexListener indexListener; 
	protected PositionListener positionListener; 
	protected PhoneNumberListener phoneNumberListener;
	protected  FlagListener flagListener;

	public void setTitle(String value) {
		title = value;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);
		// Runs after attach, so the host activity and application are reachable here. The tracker
		// is then used by onResume and by subclasses such as CallTabFragment.showScreen.
		analyticsService = this.getApp().getServices();
	}
	
	/**
	 * Passes the keyboard change down to the child fragments that answer true to both isVisible() and isAdded().
	 * It stops at the first child that returns true. Each such child is cast to TabBaseFragment,
	 * so any other fragment type there fails the cast.
	 */
	public boolean handleKeyboardVisibility(boolean visible) {
		if(getChildFragmentManager() != null) {
			List<Fragment> childFragments = getChildFragmentManager().getFragments();
			if(childFragments!=null && childFragments.size() > 0) {
				Iterator<Fragment> it = childFragments.iterator();
				while(it.hasNext()) {
					Fragment current = it.next();
					if(current!=null && current.isVisible() && current.isAdded()) {
						Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + visible + ") <<<<<<<<<< (" + current.getClass().getName() + ")");
						if(((TabBaseFragment)current).handleKeyboardVisibility(visible)) {
							return true;
						}
					}					
				} 
			} 
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}

	@Override
	public void onAttach(Context activity) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info("FRAGMENT", "[" + getClass().getName() + "], Current fragment name: " + getFragmentName());
		
		// Screens are tracked by fully qualified class name, but container and tab-control
		// fragments are skipped. For example,
		// solredor.MobileVoip.ui.fragments.tabcontrol.CallTabFragment contains ".tabcontrol", so
		// only its child screens are tracked.
		if(!getFragmentName().toLowerCase().contains(".container") && !(getFragmentName().toLowerCase().contains(".tabcontrol"))) {
			this.analyticsService.trackScreen(this.getFragmentName());
		}

		// Asks the host activity to rebuild its options menu on every resume.
		this.getHostActivity().invalidateOptionsMenu();

		if (this.removed) {
			Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
			// Popping immediately applies the back-stack change right away; a failure is only
			// logged.
			try {
				// Go back
				getFragmentManager().popBackStackImmediate();

			} catch (Exception ex) {
				Logger.debug("FRAGMENT", "Error: " + ex.getMessage());
			}
		} else {
			Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

			// Set the new title
			if(this.title!=null) {
				ActionBar bar = this.getHostActivity().getSupportActionBar();
				if(bar!=null) {
					bar.setTitle(this.title);
					View v = this.getHostActivity().getWindow().getDecorView();
				}
			}

			// The registry needs an activity, so it is built here rather than when the fragment is
			// constructed.
			if (this.receiverRegistry==null) {
				this.receiverRegistry = new ReceiverRegistry(getActivity());
			}

			// Subclasses add their receivers first, then the registry registers all of them
			// together.
			this.registerBroadcastReceivers(this.receiverRegistry);
			this.receiverRegistry.registerReceivers();
		}
	}

	@Override
	public void onPause() {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		// Undoes the registration made in onResume, so the receivers are active only while the
		// fragment is resumed.
		this.receiverRegistry.unregisterReceivers();

		// Writing into the arguments bundle keeps the flag with the fragment even when no
		// saved-state bundle is produced.
		Bundle args = getArguments();
		if (args!=null){
			args.putBoolean("ShowDetailFragment", this.showDetailFragment);
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");
		super.onSaveInstanceState(outState);
		if (outState!=null){
			outState.putBoolean("ShowDetailFragment", this.showDetailFragment);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onActivityCreated() <<<<<<<<<<");
		super.onActivityCreated(savedInstanceState);
	}

	/***************************************************************************************
	 * Helpers
	 ***************************************************************************************/
	protected BaseActivity getHostActivity(){
		// This climbs through the parent links from getParentFragment() up to the outermost fragment and takes
		// that fragment's getActivity(). A nested child therefore gets the same activity as its root. The
		// loop always runs at least once, so topFragment is never null after it.
		Fragment fragment = this;
		Fragment topFragment = null;
		
		while(fragment != null) { 
			Fragment currentFragment = fragment;
			fragment = fragment.getParentFragment();
			topFragment = currentFragment;
		}

		if (topFragment!=null){
			return (BaseActivity)topFragment.getActivity();
		} else {
			return (BaseActivity)this.getActivity();
		}
	}

	public Resources getAppResources(){
		return this.getHostActivity().getResources();
	}

	public ChannelType getCallType(){
		return this.callType;
	}

	public ScreenType getTabType(){
		return this.tabType;
	}

	/**
	 * Returns null when no host activity is found, and getAppPackageName passes that null on.
	 */
	protected MobileVoipApplication getApp() {
		Activity activity = getHostActivity();
		MobileVoipApplication app = null;
		if (activity != null){
			app = (MobileVoipApplication)activity.getApplication();			
		}

		return app;
	}

	protected String getAppPackageName() {
		MobileVoipApplication app = getApp();
		String ret = null;
		if(app != null) {
			ret = app.getPackageName();
		}
		
		return ret;
	}

	/**
	 * Hook that subclasses override to add receivers to the registry; the base version only logs.
	 * It is called on every resume that is not marked removed, before registerReceivers.
	 */
	protected void registerBroadcastReceivers(
			EnrichmentCallback registry) {
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
	}

	/***************************************************************************************
	 * Fragment management stuff
	 ***************************************************************************************/
	public String getFragmentName()
	{
		// The fully qualified class name, which onResume uses both for logging and as the
		// analytics screen name.
		return getClass().getName();
	}

	/**
	 * This maps a layout id to a new fragment and returns null for an unknown id.
	 * fragment_mobiletopup returns a TopUpFragment. fragment_volume_control returns an AboutFragment.
	 */
	public static TabBaseFragment createFragment(int fragId) {
		// Each call builds a new instance. For example, R.layout.fragment_login yields a new
		// LoginFragment, which showLoginRequiredDialog casts back to that type.
		TabBaseFragment fragment = null;
		switch(fragId) {
		// MENU
		case R.layout.fragment_mobiletopup: {
			TopUpFragment mobiletopup =  new TopUpFragment();
			fragment = mobiletopup;
		}
		break;
		case R.layout.fragment_login: {
			fragment =  new LoginFragment();
		}
		break;
		case R.layout.fragment_volume_control: {
			fragment =  new AboutFragment();
		}
		break;

		// Calltab
		case R.layout.detail_fragment_activecall: {
			fragment =  new ActiveCallDetailFragment();
		}
		break;
		case R.layout.detail_fragment_overview: {
			fragment =  new OverviewFragment();
		}
		break;
		case R.layout.detail_fragment_eventlist: {
			fragment =  new EventListFragment();
		}
		break;
		case R.layout.detail_fragment_callback: {
			fragment =  new Phone2PhoneCallFragment();
		}
		break;
		case R.layout.detail_fragment_contactdetails: {
			fragment =  new ContactDetailsFragment();
		}
		break;
		case R.layout.detail_fragment_debugsettings: {
			fragment =  new DebugSettingsFragment();
		}
		break;

		// Messagetab
		case R.layout.detail_fragment_compose_message: {
			fragment =  new ComposeMessageFragment();
		}
		break;
		case R.layout.fragment_messages: {
			fragment =  new MessagesFragment();
		}
		break;

		// Tabcontrols
		case R.layout.fragment_tabcontrol: {
			fragment =  new HomeFragment();
		}
		break;
		// Add Callerid
		case R.layout.wizard_fragment_add_callerid_enterinformation: {
			fragment =  new CallerIdInfoFragment();
		}
		break;
		case R.layout.wizard_fragment_verification_selectmethod: {
			fragment =  new VerificationMethodFragment();
		}
		break;
		case R.layout.wizard_fragment_verification_entercode: {
			fragment =  new VerificationCodeFragment();
		}
		break;
		}

		return fragment;
	}

	/**
	 * The default options-menu hooks add nothing and report every item as not handled.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// Returns true, if the back button is handeled
	public boolean handleBackPressed() {
		// False means the press is not consumed here. CallTabFragment falls back to this when it
		// finds no child fragment.
		return false;
	}
	
	/**
	 * Does nothing until this fragment has a view. Otherwise it hides the soft keyboard for that
	 * view's window with no flags.
	 */
	public void hideKeyboard(boolean isVisible) {
		if(this.getView() != null) {
			InputMethodManager imm = (InputMethodManager)getHostActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		}
	}

	protected void copyToClipboard(String label, String message) {
		// Null or empty text is not copied. Any error from the clipboard service is swallowed, so
		// copying never throws.
		if(message!=null && !message.isEmpty()) {
			try {
				final ClipboardManager clipboard = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard!=null) {
					final ClipData cd = android.content.ClipData.newPlainText(label, message);
					clipboard.setPrimaryClip(cd);
				}
			} catch(Throwable t) { 
			}
		}
	}		

	protected void showFragment(TabBaseFragment fragment) {
		// Uses the activity's top-level fragment manager, not this fragment's child manager, so
		// the new fragment replaces whatever fills main_pane. The class name serves as both tag
		// and back-stack name, so back navigation returns to the replaced content.
		final FragmentTransaction transaction = this.getHostActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
		transaction.addToBackStack(fragment.getClass().getName());
		transaction.commit();
	}
	
	protected int getStatusBarHeight() { 
		int ret = 0; 
		Rect rectangle = new Rect(); 
		Window window = this.getHostActivity().getWindow(); 
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle); 
		// A zero top edge of the visible frame means nothing occupies the top of the window, so 0
		// is returned without reading the system dimension.
		if(rectangle.top > 0) { 
			int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android"); 
			if (resourceId > 0) { 
				ret = this.getResources().getDimensionPixelSize(resourceId); 
			} 
		} 
		return ret; 
	} 

	protected int getNavigationBarHeight() { 
		int ret = 0;
		int resourceId = 0;
		// The system dimension name depends on orientation. If the resource cannot be found, its
		// id is 0 and the method returns 0.
		if (this.getHostActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resourceId = this.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		} else {
			resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		}
		
		if (resourceId > 0) { 
			ret = this.getResources().getDimensionPixelSize(resourceId); 
		} 
		
		return ret; 
	} 

	protected void showLoginRequiredDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getHostActivity());

		// set title
		alertDialogBuilder.setTitle(this.getAppResources().getString(R.string.AppUserControl_PermissionDialogTitle));

		// set dialog message
		alertDialogBuilder.setMessage(this.getAppResources().getString(R.string.AppUserControl_NotLoggedOn));

		alertDialogBuilder.setCancelable(true);

		/*
		 * Login button pressed.
		 */
		alertDialogBuilder.setPositiveButton(this.getAppResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener() {
			// The Login button opens a new LoginFragment in the main pane through showFragment,
			// then closes the dialog.
			public void onClick(DialogInterface dialog,int id) {
				final LoginFragment fragment = (LoginFragment)TabBaseFragment.createFragment(R.layout.fragment_login);
				showFragment(fragment);
				dialog.cancel();
			}
		});

		alertDialogBuilder.setNegativeButton(this.getAppResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		final AlertDialog alertDialog = alertDialogBuilder.create();		
		alertDialog.show();
	}

	protected void openAppSettings() {
		// Opens the details page for this app's package. If no activity handles that intent, it
		// falls back to the general list of installed apps.
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + this.getAppPackageName()));
			startActivity(intent);
		} catch(ActivityNotFoundException e) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}
	
	/**
	 * Placeholders that only log; subclasses that own a main pane override them.
	 */
	public void showMainPane() {
		Logger.debug("FRAGMENT", "[" + getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
	}
	
	public void hideMainPane() {
		Logger.debug("FRAGMENT", "[" + getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
	}
	
	protected int findSpinnerPosition(Spinner spinner, String string) {
		// Returns the index of the last item equal to the string, or 0 when none matches, so an
		// unmatched value selects the first entry. For example, items [a, b, a] searched for "a"
		// give 2.
		int ret = 0;
		for(int i = 0;  i < spinner.getCount(); i++){
			if(spinner.getItemAtPosition(i).equals(string)) {
				ret = i;
				continue;
			}
		}

		return ret;
	}
	
	/**
	 * Listener types for the protected fields above. Each callback receives the source fragment,
	 * so an implementation can tell which fragment raised the event.
	 */
	public interface NavigationListener {
		void onNavigate(Bundle args, TabBaseFragment source, TabBaseFragment destination, Class<?> fragmentClass, Boolean isPrimary);
	}
	
	public interface IndexListener {
		void onDetailVisibilityChanged(int visibility, TabBaseFragment source);
	}
	
	public interface FlagListener {
		void onDetailShown(Boolean shown, TabBaseFragment source);
	}

	public interface PositionListener {
		void onFooterVisibilityChanged(TabBaseFragment source, int visibility);
	}

	public interface PhoneNumberListener {
		void onPhoneNumberSelected(TabBaseFragment source, UserAccount.PhoneNumberInfo phoneNumberInfo);
	}
	
	/**
	 * The default does nothing; CallTabFragment overrides it to hide its current tab's keyboard.
	 */
	public void onVisibilityChanged(boolean isVisible) {
	}
}
