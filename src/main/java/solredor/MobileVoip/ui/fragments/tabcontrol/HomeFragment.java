/*
 * Builds a tabbed home screen whose pages come from a list of TabPage entries held by
 * TabPagerAdapter. onViewCreated always adds a Call tab, adds a Message tab when the sms setting
 * is on, and adds a MobileTopUp tab only when the user is logged on, the show_mobile_top_up
 * setting is on and the account handler permits the top-up action. The adapter is registered as
 * page-change listener on the SlidingTabLayout, and its onPageSelected calls setVisiblePage, which
 * toggles fragment visibility and reports to analytics. A user-state broadcast and onResume both
 * run onUserStateChanged, which adds or removes the top-up tab at run time, while onPause and
 * onResume carry the selected tab index and title through the fragment arguments. The pager,
 * adapter and tab layout are static fields assigned in onViewCreated, so that method has to run
 * before the others that use them.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.fragments.contacts.ContainerFragment;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public class HomeFragment extends TabBaseFragment
{
    /**
     * Static, so these three are shared by every instance of the class and hold whatever the most
     * recent onViewCreated assigned.
     */
    private static TabPagerAdapter adapter;
    private static ViewPager viewPager;
    private static SlidingTabLayout tabLayout;

    public HomeFragment()
    {
        super();
        title = "Home";
        // An empty arguments bundle is attached at construction so that onPause has somewhere to
        // store the selected tab and title for onResume to read back.
        if (getArguments() == null)
            setArguments(new Bundle());
    }

    /**
     * The inflated layout has to contain the pager and sliding_tabs views that onViewCreated looks
     * up by id.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_tabcontrol;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(getLayoutIds(), container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The tab fragments are nested in this fragment, and addTab searches this manager for an
        // existing fragment of a channel type before it creates a new one.
        FragmentManager fragmentManager = getChildFragmentManager();

        // An empty details object is passed to the permission check; the same check is made again
        // in onUserStateChanged whenever the login state is re-applied.
        AccountActions.AccountDetails accountDetails = new AccountActions.AccountDetails();

        boolean smsEnabled = getApp().storageManager.isEnabled(AppSettings.SettingKey.sms);
        boolean topUpAllowed = getApp().storageManager.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
        boolean isUserPermitted = getApp().userAccountHandler.canHandleAction(AccountActions.UserAction.MobileTopUp,accountDetails);

        // Replaces the "Home" title set in the constructor with the localized string.
        title = getResources().getString(R.string.tabcontrol_fragment_title);

        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onViewCreated() <<<<<<<<<<");

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");
        adapter = new TabPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive, so with at most three tabs (Call,
        // Message, top-up) all of them stay instantiated.
        viewPager.setOffscreenPageLimit(2);
        // Call is added first and so always sits at position 0; Message follows it when sms is on,
        // and the top-up tab comes after both.
        adapter.addTab(ChannelType.Call);
        if (smsEnabled) {
            adapter.addTab(ChannelType.Message);
        }
        boolean isTabAvailable = hasTabFor(ChannelType.MobileTopUp);
        // The top-up tab is only shown while the user is logged on
        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: "+topUpAllowed+" IsUserPermitted: "+ isUserPermitted+" isTabAvailable: "+isTabAvailable);

        // The top-up tab is added only when the user is logged on and both the setting and the
        // account permission allow it; in every other state, any top-up page is released and its
        // entry dropped.
        if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn ) {
            Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
            if (topUpAllowed && isUserPermitted)
                adapter.addTab(ChannelType.MobileTopUp);
        } else {
            Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> current state: " + getApp().userAccountHandler.getUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage");

            // The ChannelType code serves as the pager position here; getItem returns null when
            // that position is at or past the end of the list, and the destroy step is then
            // skipped.
            Fragment fragment = adapter.getItem(ChannelType.MobileTopUp.getCode());
            if(fragment !=null) adapter.destroyItem(viewPager,ChannelType.MobileTopUp.getCode(),fragment);

            // removeTab does nothing when the list holds no top-up entry.
            adapter.removeTab(ChannelType.MobileTopUp);
        }

        // The strip is hidden only when neither optional tab can ever appear. For example, with
        // sms off and the top-up setting on but the user logged off, only Call is shown and the
        // strip stays visible.
        if (!smsEnabled && !topUpAllowed) {
            tabLayout.setVisibility(View.GONE);
        }

        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
        // Bound only after this view's tab list is final.
        tabLayout.setViewPager(viewPager);

        Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
        // Page changes reported by the tab layout reach the adapter's onPageSelected, which
        // switches fragment visibility.
        tabLayout.setOnPageChangeListener(adapter);
        // Refreshes the pager because the tabs were added after setAdapter was called.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The fragment's own arguments outlive its view, so the index and title written here are
        // still available in onResume.
        Bundle arguments = getArguments();
        if (arguments != null) {
            int seletctedTab;
            seletctedTab = viewPager.getCurrentItem();


            // Put data in bundle to restore in onResume()
            arguments.putInt("SelectedTab", seletctedTab);
            arguments.putCharSequence("Title", title);
            Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > seletctedTab: " + seletctedTab);

        }
        else {
            Logger.error("TABCONTROL", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobileVoipApplication app = (MobileVoipApplication) getHostActivity().getApplication();
        // Re-applies the current login state on each resume, so the top-up tab matches it before
        // the saved index is restored below.
        onUserStateChanged(app.userAccountHandler.getUserState().getId());

        Bundle arguments = getArguments();
        if (arguments != null) {
            int seletctedTab;
            seletctedTab = arguments.getInt("SelectedTab",-1);
            title = arguments.getCharSequence("Title");

            // -1 means, no value is available
            if (seletctedTab >= 0) {
                // If the top-up tab was removed in between, a saved index of 2 with only two tabs
                // left is clamped by ViewPager to the last page, 1.
                viewPager.setCurrentItem(seletctedTab);
                Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > seletctedTab: " + seletctedTab);
            }
        }
        // Called last, after the tab and title have been restored.
        getHostActivity().updateHeader();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // viewPager is still null when no view has been created yet; the title is stored either
        // way.
        if (viewPager != null) {
            outState.putInt("SelectedTab", viewPager.getCurrentItem());
        }
        outState.putCharSequence("Title", title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Linear scan of the adapter's tab list that skips null entries.
     */
    private boolean hasTabFor(ChannelType type) {
        // traverse the tab pages
        for (TabPage tabPage : adapter.getTabPages()) {
            if (tabPage != null && tabPage.getTabType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list position of the first tab of the given type, or -1 when none exists;
     * onUserStateChanged calls it only after hasTabFor has confirmed the tab is present.
     */
    private int indexOfTab(ChannelType type) {
        List<TabPage> tabPages = adapter.getTabPages();
        for (int i = 0; i < tabPages.size(); i++) {
            TabPage tabPage = tabPages.get(i);
            if (tabPage != null && tabPage.getTabType() == type) {
                return i;
            }
        }
        return -1;
    }

    public void forwardToCurrentFragment(TabBaseFragment fragment)
    {
        // The selected page's fragment is cast to ContainerFragment, and a null result is skipped.
        ContainerFragment targetFragment = ((ContainerFragment) adapter.getItem(viewPager.getCurrentItem()));
        if ( targetFragment != null)
            targetFragment.setDetailFragment(fragment);
    }

    public ChannelType getCurrentTabType()
    {
        // Reads the callType field of the fragment on the selected page.
        ChannelType res = ((TabBaseFragment) adapter.getItem(viewPager.getCurrentItem())).callType;
        return res;
    }

    /**
     * Moves the pager to the first tab of the given type. adapterIndex counts every entry, null
     * ones included, so it stays equal to the list position.
     */
    public void selectTab(ChannelType type) {
        if (adapter == null) return;

        boolean pageFound = false;

        int adapterIndex = 0;
        // traverse the tab pages
        for (TabPage tabPage : adapter.getTabPages()) {
            if (tabPage != null && tabPage.getTabType() == type) {
                if (tabPage.getFragment() == null) {
                    adapter.getItem(adapterIndex);
                }
                // Without a pager the loop keeps scanning and ends with pageFound still false, so
                // the miss is only logged.
                if (viewPager != null) {
                    viewPager.setCurrentItem(adapterIndex);
                    pageFound = true;
                    break;
                }
            }

            adapterIndex++;
        }

        if (pageFound == false) {
            Logger.verbose("TABCTRL","TabPage NOT found! ("+type.toString()+")");
        }
    }

    public TabBaseFragment getCurrentTabPage() {
        return ((TabBaseFragment) adapter.getItem(viewPager.getCurrentItem()));
    }

    /**
     * Override this method to register intent for the actual fragment
     *
     * @param registry Intent registry
     */
    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // call base implementation
        super.registerBroadcastReceivers(registry);

        // register user state changes
        registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                // Falls back to -1 when the extra is missing; any id that does not parse to
                // LoggedOn takes the branch that hides the top-up tab.
                int userStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE",-1);
                onUserStateChanged(userStateId);
            }
        });
    }

    // User state has changed: show or hide the mobile top-up tab
    private void onUserStateChanged(int userStateId) {
        boolean isAllowed = getApp().storageManager.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
        AccountActions.AccountDetails accountDetails = new AccountActions.AccountDetails();
        boolean isUserPermitted = getApp().userAccountHandler.canHandleAction(AccountActions.UserAction.MobileTopUp,accountDetails);

        // Stops a second top-up tab from being added when LoggedOn is reported more than once, for
        // example from both onResume and the broadcast.
        boolean isTopUpAded = hasTabFor(ChannelType.MobileTopUp);

        IUserAccount.UserState userState = IUserAccount.UserState.parse(userStateId);

        if (userState == IUserAccount.UserState.LoggedOn) {
            Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < LOGGED ON, show MobileTopUp");

            // After the tab is added, the pager is refreshed and the strip is re-bound so the new
            // page gets a tab title.
            if (isAllowed && isUserPermitted && !isTopUpAded) {
                Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < Add MobileTopUp Tab");
                adapter.addTab(ChannelType.MobileTopUp);
                adapter.notifyDataSetChanged();
                tabLayout.setViewPager(viewPager);
            }
        } else {

            Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] > receive() < LOGGED OFF, hide MobileTopUp ("+ adapter.getCount()+")");

            if (isTopUpAded) {
                // The position is looked up rather than assumed, because the top-up tab sits at 1
                // without Message and at 2 with it.
                int topUpIndex = indexOfTab(ChannelType.MobileTopUp);
                Fragment fragment = adapter.getItem(topUpIndex);
                // The page is released through the adapter before its entry is dropped from the
                // list.
                if(fragment !=null) adapter.destroyItem(viewPager,topUpIndex,fragment);

                adapter.removeTab(ChannelType.MobileTopUp);
                // If the removed tab or one after it was selected, the selection moves one tab to
                // the left. While nothing has been selected yet, selectedPosition stays -1 and
                // ViewPager clamps the index to 0.
                if(adapter.selectedPosition>=topUpIndex) adapter.selectedPosition--;
                adapter.notifyDataSetChanged();
                tabLayout.setViewPager(viewPager);
                // Example: with tabs Call, Message and top-up and the top-up tab selected (2),
                // topUpIndex is 2, selectedPosition drops to 1 and the pager shows Message.
                viewPager.setCurrentItem(adapter.selectedPosition);
                Logger.info("TABCONTROL", "[" + this.getClass().getName() + "] > receive() -> REMOVED from tabs (" + adapter.getCount() + ")");
            }
        }
    }

    /**
     * Adapter backed by an ordered list of TabPage entries. As page-change listener it also tracks
     * the visible position, so it can tell the old fragment it is hidden and the new one it is
     * shown.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Kept so that addTab can look for fragments this manager already holds.
         */
        FragmentManager fragmentManager ;
        /**
         * -1 means no page has been made visible yet; setVisiblePage then only shows the new
         * page.
         */
        private int selectedPosition;

        /**
         * The order of this list is the pager order; getItem, getPageTitle and getCount all read
         * it by position.
         */
        private List<TabPage> tabPages;

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;

            if (tabPages == null) {
                tabPages = new ArrayList<TabPage>();
            }
            else {
                tabPages.clear();
            }

            selectedPosition = -1;
        }

        public List<TabPage> getTabPages() {
            return tabPages;
        }

        public void addTab(ChannelType type) {

            Fragment fragment = null;
            String title = "";

            // Reuses a fragment of the same channel type that the manager already holds, so a
            // rebuilt tab gets that same fragment back instead of a second copy; every non-null
            // fragment found there is cast to TabBaseFragment.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fr : fragments) {
                    if (fr != null && ((TabBaseFragment) fr).getCallType() == type) {
                        fragment = fr;
                        break;
                    }
                }
            }

            // Each of the three types gets a localized title; Call uses its own fragment class,
            // while Message and MobileTopUp each get a ContainerFragment.
            switch (type) {
                case Call: {
                    title = getAppResources().getString(R.string.tab_title_call);
                    if (fragment == null) {
                        fragment = CallTabFragment.newInstance(type);
                    }
                    break;
                }
                case Message: {
                    title = getAppResources().getString(R.string.tab_title_message);
                    if (fragment == null) {
                        fragment = ContainerFragment.newInstance(type,false);
                    }
                    break;
                }
                case MobileTopUp: {
                    title = getAppResources().getString(R.string.tab_title_topup);
                    if (fragment == null) {
                        fragment = ContainerFragment.newInstance(type,false);
                    }
                    break;
                }
            }

            TabPage tabPage = TabPage.create(fragment, title, type);
            tabPages.add(tabPage);
        }

        /**
         * Removes only the first entry of the type, and the break stops iteration right after the
         * list has changed, so the iterator is never advanced over a modified list.
         */
        public void removeTab(ChannelType type) {
            for (TabPage tabPage : tabPages) {
                if (tabPage.getTabType() == type) {
                    tabPages.remove(tabPage);
                    break;
                }
            }
        }

        @Override
        public Fragment getItem(int i) {

            Fragment fragment = null;
            String name = null;

            // A position at or past the count yields null rather than an exception;
            // forwardToCurrentFragment and the top-up removal code check for that null.
            if (tabPages != null && i < getCount()) {
                fragment = tabPages.get(i).getFragment();
                name = tabPages.get(i).getTitle();
            }

            if (fragment != null) {
                Logger.info("ADAPTER", "[" + this.getClass().getName() + "] >>>>>>>>  getItem > pos: " + i + " fragment: " + fragment.getClass().getName() + " name: " + name);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = tabPages.get(position).getTitle();
            Logger.info("ADAPTER", "[" + this.getClass().getName() + "] >>>>>>>>  getPageTitle > pos: " + position +
                " name: " + title);
            return title;
        }

        @Override
        public int getCount() {
            return tabPages.size();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.info("ADAPTER", "[" + this.getClass().getName() + "] >>>>>>>>  onPageSelected("+Integer.toString(position)+") <<<<<<<<<<");

            setVisiblePage(position);
        }

        // POSITION_NONE makes the pager recreate its pages on every notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Example: moving from Call (0) to Message (1) calls onVisibilityChanged(false) on the
         * page at 0, then onVisibilityChanged(true) on the page at 1, and selectedPosition becomes
         * 1.
         */
        public void setVisiblePage(int position) {
            if (selectedPosition >= 0 ) {
                TabBaseFragment visibleTab = (TabBaseFragment) getItem(selectedPosition);
                Logger.info("ADAPTER", "[" + this.getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(position) + "), old visible page: " + selectedPosition + " fragment: " + visibleTab.getClass().getName());
                visibleTab.onVisibilityChanged(false);
            }

            TabBaseFragment visibleTabPage = (TabBaseFragment) getItem(position);
            Logger.info("ADAPTER", "[" + this.getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(position) + "), set visible page: " + position + " fragment: " + visibleTabPage.getClass().getName());
            visibleTabPage.onVisibilityChanged(true);

            // onUserStateChanged reads this value to shift the selection when a tab before or at
            // it is removed.
            selectedPosition = position;

            // track analytics
            Logger.info("FRAGMENT", "["+this.getClass().getName()+"], Current fragment name: "+visibleTabPage.getFragmentName());

            String fragmentName;
            // if tab is a container take the fragments name behind the actual tab
            if (visibleTabPage instanceof  ContainerFragment) {
                fragmentName = ((ContainerFragment)visibleTabPage).getBodyFragmentTag();
            } else {
                fragmentName = visibleTabPage.getFragmentName();
            }

            // One event is logged per page shown: the action is the channel type name and the
            // value is 1. The screen name that follows uses the body tag for container pages.
            analyticsService.trackEvent(
                    getHostActivity().getResources().getString(R.string.AnalyticsCategories_TabControl), // Category
                    visibleTabPage.getCallType().toString(), // Action
                    getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), // Label
                    1L); // Value

            analyticsService.trackScreen(fragmentName);
        }
    }

    /**
     * Pairs a tab's fragment with its title and channel type.
     */
    public static class TabPage {
        private Fragment fragment;
        private String title;
        private ChannelType tabType;

        public final static TabPage create(Fragment fragment, String title, ChannelType type) {
            TabPage tabPage = new TabPage(fragment, title, type);

            Logger.info("ADAPTER", "[" + tabPage.getClass().getName() + "] >>>>>>>>  newInstance > fragment: " + fragment.getClass().getName() + " name: "+title);

            return tabPage;
        }

        public TabPage() {
            fragment = null;
            title = null;
            tabType = null;
        }

        public TabPage(Fragment fragment, String title, ChannelType type) {
            this.fragment = fragment;
            this.title = title;
            tabType = type;
        }

        /**
         * A missing fragment is created once as a ContainerFragment for the stored type and kept,
         * so later calls return the same instance.
         */
        public Fragment getFragment() {
            if (fragment == null) {
                fragment = ContainerFragment.newInstance(tabType,false);
            }
            return fragment;
        }

        public String getTitle() {
            return title;
        }

        public ChannelType getTabType() {
            return tabType;
        }
    }
}
