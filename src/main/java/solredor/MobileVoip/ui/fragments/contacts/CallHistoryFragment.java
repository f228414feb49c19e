/*
 * Shows the call history tab: a list of call log entries fetched from the app's contactsSync,
 * where a tap opens contact details and a long press removes that contact's calls. onAttach keeps
 * the host as navigationListener. onActivityCreated refreshes the call log and fetches the history
 * if READ_CALL_LOG is granted. onResume then binds it to the list, and a CALL_LOG_CHANGED
 * broadcast fetches and rebinds it. The history field is shared by the adapter and by the click
 * and context-menu handlers, which index it by list position. When the permission is denied, the
 * fragment is stored on the host activity as pendingPermissionFragment and the permission is
 * requested with request code 3.
 */
package solredor.MobileVoip.ui.fragments.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.sms.PhoneDataContract.CallLogEntry;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ListType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.adapters.HistoryCallsAdapter;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipStunt.R;

import java.util.ArrayList;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * History tab screen
 */
public class CallHistoryFragment extends TabBaseFragment
{

    /* Elements */
    private ListView listView;
    /**
     * Placeholder for the detail pane while no details fragment is open; it is null when the
     * inflated layout has no empty_detail_pane_text view, so every use checks for null.
     */
    private View emptyDetailPane;
    /**
     * Shown when there is no history or the fetched list is empty, and hidden once at least one
     * entry is bound.
     */
    private View emptyHistoryView;

    /* Data */
    private ArrayList<CallLogEntry> history;


    /**
     * Get layout
     * @return layout id
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_call_history;
    }


    /**
     * Constructor
     */
    public CallHistoryFragment()
    {
        // The tab identity fields come from TabBaseFragment, and history stays null until
        // checkHistoryPermission or loadHistory fetches it.
        callType = ChannelType.Call;
        tabType = ScreenType.History;
        history = null;
    }

    /** Creates the fragments view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        Logger.info("VIEW", "Creating Calls Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyHistoryView = view.findViewById(R.id.empty_history_list);

        listView = ((ListView) view.findViewById(R.id.ListViewHistory));
        listView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // A position past the end of the current list, for example after the list was
                // replaced between drawing and tapping, is ignored.
                if (history == null || history.size() <= position)
                    return;

                CallLogEntry entry = history.get(position);

                Bundle bundle = new Bundle();

                // ContactDetailsFragment receives these keys as its arguments, and
                // removeCallsForNumber later reads "ContactNumber" back to find open details for a
                // number.
                bundle.putString("ContactName", entry.name);
                bundle.putString("ContactNumber", entry.number);
                // Both "ContactDetailType" and "Contact" carry the same History code.
                bundle.putInt("ContactDetailType", ListType.History.getCode());
                bundle.putInt("Contact", ListType.History.getCode());

                // The placeholder is hidden before navigating so the details fragment takes its
                // place.
                if (emptyDetailPane != null)
                    emptyDetailPane.setVisibility(View.GONE);

                // Navigation is handed to the host activity through the listener set in onAttach.
                navigationListener.onNavigate(bundle, CallHistoryFragment.this, new ContactDetailsFragment(), null, true);
            }
        });

        listView.setOnCreateContextMenuListener(new ListView.OnCreateContextMenuListener(){
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;

                if (history == null || history.size() <= info.position)
                    return;

                // A stale position after the list shrinks is ignored, like the size check in the
                // click handler.
                final CallLogEntry entry = history.get(info.position);

                // Adds a single item with group 0, id 1 and order 1 that removes this entry's
                // calls.
                MenuItem myMenuItem = contextMenu.add(0, 1, 1, R.string.context_menu_remove_call_history);

                myMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                         {
                             public boolean onMenuItemClick(MenuItem item)
                             {
                                 // Open details for the number are closed first, then the calls
                                 // are deleted over the span from entry.date to entry.lastDate,
                                 // both in epoch milliseconds from Date.getTime().
                                 removeCallsForNumber(entry.number);
                                 getApp().contactsSync.deleteAllCallsFrom(entry.number , entry.date.getTime(), entry.lastDate.getTime());
                                 return true;
                             }
                         }
                );
            }
        });


        emptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);
        // The placeholder is shown only when no child fragment already occupies detail_pane, such
        // as a details fragment restored by the child fragment manager.
        if (emptyDetailPane != null && getChildFragmentManager().findFragmentById(R.id.detail_pane) == null)
        {
            Drawable drawable = ContextCompat.getDrawable(getHostActivity(), R.drawable.ic_contact_acount_white_96dp);
            drawable.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
            emptyDetailPane.setVisibility(View.VISIBLE);
        }

        return view;
    }


    /**
     * Remove calls for number
     * @param number number
     */
    private void removeCallsForNumber(String number)
    {
        // Scans the child fragments for ContactDetailsFragment instances whose "ContactNumber"
        // argument exactly equals number (compareTo of 0). A missing key reads as "", so it
        // matches only an empty number.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null || fragmentManager.getFragments() == null)
            return;

        FragmentTransaction ft = fragmentManager.beginTransaction();

        for (Fragment fragment : fragmentManager.getFragments())
            if (fragment instanceof ContactDetailsFragment)
            {
                Bundle bundle = ((ContactDetailsFragment)fragment).getArguments();
                if (bundle == null)
                    continue;
                String number1 = bundle.getString("ContactNumber", "");
                if (number.compareTo(number1) == 0)
                {
                    try
                    {
                        // Each matching fragment pops the top entry of the child back stack once.
                        // popBackStack is asynchronous, and any exception it throws is only
                        // logged.
                        fragmentManager.popBackStack();
                    }
                    catch (Exception ex)
                    {
                        Logger.debug("VERIFY", "Error: " + ex.getMessage());
                    }
                }
            }


        ft.commit();
    }


    /** Register to receive broadcast messages */
    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry)
    {
        // The base class registers its own receivers first.
        super.registerBroadcastReceivers(registry);

        //
        // Broadcast Receiver for call log change
        //
        registry.register("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new ReceiverRegistry.IntentHandler(){
            @Override
            public void onIntent(Intent intent)
            {
                Logger.info("CALLLOG", "Call Log Changed");

                BaseActivity activity = getHostActivity();

                // Runtime permission checks apply only from API 23 (M). Below that, or with no
                // host activity, the history is fetched directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                {
                    Logger.debug("PERMISSION", "[" + getClass().getName() + "] receive() <BROADCASTID_CALL_LOG_CHANGED> -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");
                    // The activity gets this fragment before the request, which uses the same code
                    // 3 as checkHistoryPermission.
                    activity.pendingPermissionFragment = CallHistoryFragment.this;
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_CALL_LOG}, 3);
                } else
                {
                    // The list is re-fetched on every change, and a null result leaves the current
                    // adapter in place.
                    history = getApp().contactsSync.getHistorySequenceCalls();
                    if (history != null)
                        setHistoryAdapter(history);
                }

            }
        });

    }



    /** Updates the call log and loads the history if permitted */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Update call log
        getApp().contactsSync.refreshCallLog();

        // Check permission
        checkHistoryPermission(true);

        // The base class's onActivityCreated runs only after the call log refresh and the
        // permission check above.
        super.onActivityCreated(savedInstanceState);
    }


    /** Checks the history permission when the flag is set */
    @Override
    public void hideKeyboard(boolean isVisible)
    {
        // The permission check runs only when isVisible is true; other calls just pass through to
        // the base class.
        checkHistoryPermission(isVisible);

        super.hideKeyboard(isVisible);
    }


    /** Verify Permission to view history and if ok, load the history */
    private void checkHistoryPermission(boolean executeCheck)
    {
        // Stays false when the check is skipped or the permission is denied, and then history is
        // left unchanged.
        boolean historyOK = false;
        BaseActivity activity = getHostActivity();

        Logger.info("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + executeCheck);

        if (executeCheck)
        {
            // Same API 23 and denied-permission test as the broadcast handler. A null activity
            // skips the request and counts as permitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
            {
                Logger.debug("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
                activity.pendingPermissionFragment = this;
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_CALL_LOG}, 3);
            }
            else
                historyOK = true;

            // history is only fetched here, not displayed. onResume() or a later broadcast binds it to
            // the list.
            if (historyOK && getApp() != null)
                history = getApp().contactsSync.getHistorySequenceCalls();
        }
    }

    /** Shows the loaded history and binds the fragment to the tab bar */
    @Override
    public void onResume()
    {
        // A null history here means it was never fetched, for example because the permission was
        // denied. In that case only the empty view is shown and the list keeps whatever adapter it
        // had.
        super.onResume();

        // Load History
        if (history != null)
            setHistoryAdapter(history);
        else
        if (emptyHistoryView != null)
            emptyHistoryView.setVisibility(View.VISIBLE);

        // Bind fragment to tab control
        TabBarController.getInstance().bindFragment(this);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    /** Load the history adapter */
    private void setHistoryAdapter(ArrayList<CallLogEntry> history)
    {
        // Every caller passes the history field itself after a null check, so the parameter and
        // this.history are the same list, and the adapter is built on this.history.
        if (history != null)
        {
            HistoryCallsAdapter adapter = new HistoryCallsAdapter(getApp(), R.layout.listview_row_history_calls, this.history, CallHistoryFragment.this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        else
            listView.setAdapter(null);

        // For example, a fetched list of 0 entries shows emptyHistoryView, while a list of 5 hides
        // it.
        if (this.history.size() > 0)
        {
            if (emptyHistoryView != null)
                emptyHistoryView.setVisibility(View.GONE);
        }
        else
        if (emptyHistoryView != null)
            emptyHistoryView.setVisibility(View.VISIBLE);

    }


    /** Load history if permission is given */
    public void loadHistory()
    {
        // Unlike checkHistoryPermission, this never requests the permission. A denial is only
        // logged, and a granted permission fetches and binds the list at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null && ActivityCompat.checkSelfPermission(getHostActivity(), android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
        {
            Logger.debug("PERMISSION", "[" + getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");
        } else
        {
            if (getApp() != null)
            {
                history = getApp().contactsSync.getHistorySequenceCalls();
                if (history != null)
                    setHistoryAdapter(history);
            }
        }
    }


    /** Handle back button pressed */
    @Override
    public boolean handleBackPressed()
    {
        // Returns true only when a child back-stack entry was popped, and false when the stack was
        // empty or the pop threw.
        Boolean retVal = false;

        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        // With exactly one entry, popping it empties the detail pane, so the placeholder is shown
        // first. For example, a count of 1 shows the placeholder, pops and returns true, while a
        // count of 0 returns false.
        if (emptyDetailPane != null && backStackCount == 1)
            emptyDetailPane.setVisibility(View.VISIBLE);

        if (backStackCount > 0)
        {
            try
            {
                // If popBackStack throws, the error is logged and retVal stays false.
                getChildFragmentManager().popBackStack();
                retVal = true;
            }
            catch (Exception ex)
            {
                Logger.debug("HISTORY", "onBackPressed() Failed -> error: " + ex.getMessage());
            }
        }
        return retVal;
    }


    /** Keeps the context as navigation listener */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // The host context must implement NavigationListener, otherwise attaching throws
        // ClassCastException.
        if (activity instanceof NavigationListener)
            navigationListener = (NavigationListener)activity;
        else
            throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() +".OnItemSelectedListener");
    }


    /** Releases the navigation listener */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it was detached from.
        navigationListener = null;
    }


    /** Hides the main pane in portrait orientation */
    @Override
    public void hideMainPane()
    {
        // The list is hidden only in portrait, so in landscape it stays visible.
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null)
        {
            View view = getView().findViewById(R.id.ListViewHistory);
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }


    /** Shows the main pane again */
    @Override
    public void showMainPane()
    {
        // Unlike hideMainPane, this restores the list in any orientation.
        if (getView() != null)
        {
            View view = getView().findViewById(R.id.ListViewHistory);
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
    }
}
