/*
 * Hosts the call section in a tab host whose tab strip is hidden, so the shown child fragment
 * changes only through showScreen. onCreateView builds the tabs and keys each one by its child's
 * class name. showScreen, getCurrentFragment and handleBackPressed all look children up by that
 * same tag in the child fragment manager. The chosen screen is kept in the arguments under
 * "BodyFragmentType", so a rebuilt view reopens the last screen. Back presses and visibility
 * changes go to whichever tab fragment is current.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.fragments.contacts.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.contacts.ContactsFragment;
import solredor.MobileVoip.ui.fragments.contacts.DialerFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.VoipStunt.R;

public class CallTabFragment extends TabBaseFragment {
	/**
	 * The tab host belongs to this instance. It is reassigned on every view creation.
	 */
	private FragmentTabHost tabHost;

	/**
	 * Marks every instance as the call channel for code that reads getCallType.
	 */
	public CallTabFragment() {
		super.callType = ChannelType.Call;
	}

	public static final CallTabFragment newInstance(ChannelType callType) {
		CallTabFragment fragment = new CallTabFragment();
		// An empty bundle is attached so getArguments is non-null, which lets showScreen store the
		// chosen screen and onCreateView restore it.
		Bundle b = new Bundle(1); 
		fragment.setArguments(b);
		return fragment;
	}

	public static int getLayoutIds() {
		return R.layout.fragment_container_calltab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info("CALLTABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

		// The inflated root is itself the tab host. It is set up with the child fragment manager,
		// so the tab fragments are nested under this fragment.
		tabHost = (FragmentTabHost)inflater.inflate(CallTabFragment.getLayoutIds(), container, false);
		tabHost.setup(this.getHostActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(tabHost.newTabSpec(DialerFragment.class.getName()).setIndicator(ScreenType.Dialer.toString()), DialerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(ContactsFragment.class.getName()).setIndicator(ScreenType.Contacts.toString()), ContactsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(CallHistoryFragment.class.getName()).setIndicator(ScreenType.History.toString()), CallHistoryFragment.class, null);
		// The debug tab exists only while the stored setting is enabled.
		if (getApp().storageManager.isEnabled(AppSettings.SettingKey.display_custom_testscreen))
			tabHost.addTab(tabHost.newTabSpec(DebugSettingsFragment.class.getName()).setIndicator(ScreenType.DebugSettings.toString()), DebugSettingsFragment.class, null);

		// Hiding the tab strip leaves showScreen as the only way to switch tabs.
		tabHost.getTabWidget().setVisibility(View.GONE);

		// Restoring happens after all tabs are added because setCurrentTabByTag can only select a
		// tag that already exists. For example, a stored History value selects the
		// CallHistoryFragment tab.
		final Bundle args = getArguments();
		if(args!=null) {
			final ScreenType screenTypes = (ScreenType)args.getSerializable("BodyFragmentType");
			if(screenTypes!=null) {
				this.showScreen(screenTypes);	
			}
		}

		return tabHost;
	}

	/**
	 * Records the screen in the arguments first. Then, for the dialer, contacts and history cases,
	 * it logs one analytics click and selects the tab whose tag is the matching class name. If it
	 * is called before onCreateView, tabHost is null and the resulting exception is logged instead
	 * of thrown. The same happens for a null screenType in the switch.
	 */
	public void showScreen(ScreenType screenType) {
		final Bundle args = getArguments();
		if(args!=null) {
			args.putSerializable("BodyFragmentType", screenType);
		}

		try {
			switch(screenType) {
			case Dialer:
				this.analyticsService.trackEvent(	this.getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Dialpad), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						1L);
				tabHost.setCurrentTabByTag(DialerFragment.class.getName());
				break;

			case Contacts:
				this.analyticsService.trackEvent(	this.getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Contacts), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						1L);
				tabHost.setCurrentTabByTag(ContactsFragment.class.getName());
				break;

			case History: 
				this.analyticsService.trackEvent(	this.getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Histoy), 
						this.getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						1L);
				tabHost.setCurrentTabByTag(CallHistoryFragment.class.getName());
				break;

			case DebugSettings:
				tabHost.setCurrentTabByTag(DebugSettingsFragment.class.getName());
				break;
			}
		} catch(Exception e) {
			Logger.debug("CALLTAB", "Error: " + e.getMessage());
		}
	}

	@Override
	public boolean handleBackPressed() {
		// The current tab tag is a class name, so the same string finds that tab's fragment in the
		// child manager.
		final TabBaseFragment topFragment = (TabBaseFragment)getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		if(topFragment!=null) {
			return topFragment.handleBackPressed();
		} else {
			// if no child fragments are loaded yet, handle it on your own
			final TabBaseFragment detailFragment = (TabBaseFragment)getChildFragmentManager().findFragmentByTag(ContactDetailsFragment.class.getName());
			if(detailFragment!=null) {
				return detailFragment.handleBackPressed();
			} else {
				// With neither child present, the base class answers false, so the press is not
				// consumed here.
				return super.handleBackPressed();
			}
		}
	}		

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		// Each change, in either direction, hides the soft keyboard of the current tab fragment if
		// one exists.
		final TabBaseFragment currentFragment = this.getCurrentFragment();
		if(currentFragment!=null) {
			currentFragment.hideKeyboard(isVisible);
		}
	}

	public TabBaseFragment getCurrentFragment() {
		// Returns null before the current tab's fragment is added. A child that is not a
		// TabBaseFragment fails the cast.
		return (TabBaseFragment)getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
