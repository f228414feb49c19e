/*
 * Shows the contacts tab: a list filled from the app's contact store, a header child fragment and,
 * in layouts that have one, an empty detail pane. Every refresh path (resume, permission checks,
 * broadcasts, search text) ends in updateContent, reached through refreshContacts or
 * refreshAllContacts under the shared CLock. updateContent reads the store's current view (All,
 * Favorites, Phone, Voip), wraps the contacts in a ContactsAdapter and swaps it into the list. It
 * saves the first visible row per filter before the swap and restores it afterwards. Tapping a row
 * builds a bundle for a ContactDetailsFragment and passes it to the host's NavigationListener,
 * which onAttach requires. A hidden main pane is remembered so that a later refresh hides it
 * again.
 */
package solredor.MobileVoip.ui.fragments.contacts;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.adapters.ContactsAdapter;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.PhoneDataContract.ContactFilterType;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ListType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipStunt.R;

import java.util.Arrays;
import java.util.HashMap;

import shared.contactcache.Contact;
import shared.MobileVoip.ReceiverRegistry;
import shared.MobileVoip.EnrichmentCallback;

/**
 * Also serves as a SearchView query listener; both query callbacks push the text into the store's
 * filter and then refresh the list.
 */
public class ContactsFragment extends TabBaseFragment implements SearchView.OnQueryTextListener {
    /**
     * Static so the layout id can be read without an instance; onCreateView inflates this layout.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_contacts;
    }

    /**
     * Sets the fields inherited from TabBaseFragment that mark this tab as the contacts screen
     * using the Call channel.
     */
    public ContactsFragment() {
        super();
        callType = ChannelType.Call;
        tabType = ScreenType.Contacts;
    }

    private ListView contactList;
    private View emptyContactList;
    private View emptyDetailPane;
    /**
     * Last query applied to the store; it starts empty, so the query callbacks ignore an empty
     * query until some text has been applied.
     */
    private String searchText = "";
    /**
     * First visible row per filter view, read and written only under CLock; only non-negative rows
     * are stored, and a missing key reads as -1.
     */
    private HashMap<ContactFilterType, Integer> lastPositions = new HashMap<ContactFilterType, Integer>();
    private TextView errorText;

    /**
     * Found by tag or created in onCreateView; updateContent casts it to ContainerHeaderFragment
     * to ask whether search text is present.
     */
    private TabBaseFragment headerFragment = null;
    /**
     * Set by hideMainPane, which works only in portrait, and cleared by showMainPane;
     * updateContent checks it because it can make the list visible again.
     */
    private boolean mainPaneHidden = false;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        Logger.info("VIEW", "Creating Contacts Fragment");
        // Obtain handle to UI objects
        View lFragmentView = pInflater.inflate(getLayoutIds(), pContainer, false);
        // Clear search string
        getApp().contactsSync.applyFilter("", false);
        getApp().contactsSync.setFilter("");
        // Get fragment views
        emptyContactList = lFragmentView.findViewById(R.id.empty_contact_list);
        errorText = (TextView) lFragmentView.findViewById(R.id.MultipleContactsErrorMessage);
        contactList = (ListView) lFragmentView.findViewById(R.id.ListViewMultipleContact);
        // Fast scroll is turned on and kept visible, so the scroll thumb shows even when the list
        // is idle.
        contactList.setFastScrollEnabled(true);
        contactList.setFastScrollAlwaysVisible(true);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
                Logger.info("FRAGMENT", "contacts.onclick");
                ContactsFragment.this.onContactClicked(pAdapterView, pView, pPosition, pId);
            }
        });
        FragmentManager lFragmentManager = getChildFragmentManager();
        FragmentTransaction lTransaction = lFragmentManager.beginTransaction();
        // The header is looked up by tag first, so a restored child fragment is reused instead of
        // being stacked under a second copy; the transaction is committed only when a new header
        // was created.
        headerFragment = (TabBaseFragment) lFragmentManager.findFragmentByTag(ContainerHeaderFragment.class.getName());
        if (headerFragment == null) {
            headerFragment = ContainerHeaderFragment.newInstance();
            lTransaction.replace(R.id.header_pane, headerFragment, ContainerHeaderFragment.class.getName());
            lTransaction.commit();
        }
        emptyDetailPane = lFragmentView.findViewById(R.id.empty_detail_pane_text);
        // The empty placeholder is shown only when this layout has a detail pane and no detail
        // fragment already occupies it, for example on first entry into a two-pane layout.
        if (emptyDetailPane != null && getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
            Drawable logo = ContextCompat.getDrawable(getHostActivity(), R.drawable.ic_contact_acount_white_96dp);
            logo.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
            emptyDetailPane.setVisibility(View.VISIBLE);
        }
        /** Return the new view */
        return lFragmentView;
    }

    /**
     * On short screens the footer is hidden while the keyboard is up and shown again when it goes
     * away; the keyboard state is then passed to the header, or to the base class when there is no
     * header. Example: a 480 px tall display with a 500 px threshold hides the footer.
     */
    @Override
    public boolean handleKeyboardVisibility(boolean bVisible) {
        boolean lResult;
        if (headerFragment != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The small-screen threshold is read in pixels, the same unit as the display height it
            // is compared with.
            int smallHeight = (int) getResources().getDimension(R.dimen.small_screen_height);
            if (size.y <= smallHeight) {
                View rootView = getView();
                if (rootView != null) {
                    View footerPane = rootView.findViewById(R.id.footer_pane);
                    if (bVisible) {
                        footerPane.setVisibility(View.GONE);
                    } else {
                        footerPane.setVisibility(View.VISIBLE);
                    }
                }
            }
            lResult = headerFragment.handleKeyboardVisibility(bVisible);
        } else {
            lResult = super.handleKeyboardVisibility(bVisible);
        }
        return lResult;
    }

    /**
     * Acts only when pVisible is true: it checks the contacts permission, which may refresh the
     * list, and then forwards to the base class and the header. A false value is logged and
     * otherwise ignored.
     */
    @Override
    public void hideKeyboard(boolean pVisible) {
        Logger.warn("FRAGMENT", "[" + getClass().getName() + "] " + "Refresh Contacts -> bVisible: " + pVisible);
        if (pVisible) {
            requestContactsPermission(pVisible);
            super.hideKeyboard(pVisible);
            if (headerFragment != null) {
                headerFragment.hideKeyboard(pVisible);
            }
        }
    }

    /**
     * The store is asked to find contacts before the permission check, because a granted
     * permission refreshes the list straight away.
     */
    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        getApp().contactsSync.findContacts();
        requestContactsPermission(true);
        super.onActivityCreated(pSavedInstanceState);
    }

    /**
     * Returns -1 when no row has been saved for the view; updateContent treats -1 as "do not
     * scroll".
     */
    private int getLastPosition(ContactFilterType pView) {
        int localLastPosition = -1;
        CLock.getInstance().myLock();
        try {
            Trace.log(this, "getLastPosition - view=%s, position=%d", pView, localLastPosition);
            if (lastPositions.containsKey(pView)) {
                localLastPosition = lastPositions.get(pView);
            }
            return localLastPosition;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * On API 23 and above with a host activity, a denied READ_CONTACTS registers this fragment as
     * the activity's pending permission fragment and requests the permission with code 4, with no
     * refresh. Otherwise the list is refreshed from the cached contacts. Nothing happens when
     * pVisible is false.
     */
    private void requestContactsPermission(boolean pVisible) {
        boolean GotPermission = false;
        BaseActivity Activity = getHostActivity();

        Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "Check History Permission -> visible: " + pVisible);
        if (pVisible) {
            if (Build.VERSION.SDK_INT >= 23 && Activity != null) {
                if (ActivityCompat.checkSelfPermission(Activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED) {
                    Logger.debug("PERMISSION", "[" + getClass().getName() + "] " + "We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                    Activity.pendingPermissionFragment = this;
                    ActivityCompat.requestPermissions(Activity, new String[]{"android.permission.READ_CONTACTS"}, 4);
                } else {
                    /** We already have the right to read the Contacts */
                    GotPermission = true;
                }
            } else {
                /** Below API 23, or without an activity, no permission request is made */
                GotPermission = true;
            }
            /** We have now the read Contact rights -> load the contacts */
            if (GotPermission && getApp() != null) {
                refreshContacts(null);
            }
        }
    }

    /**
     * Negative rows are dropped, so an entry already saved for the view stays in place.
     */
    private void setLastPosition(ContactFilterType pView, int pPosition) {
        CLock.getInstance().myLock();
        try {
            Trace.log(this, "setLastPosition - view=%s, position=%d", pView, pPosition);
            if (pPosition >= 0) {
                lastPositions.put(pView, pPosition);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The item is read under CLock because the adapter behind the list is replaced under the same
     * lock. Phone contacts are passed by lookup key and Voip contacts by name. A null item or any
     * other kind still navigates, with a bundle that carries only ContactDetailType.
     */
    private void onContactClicked(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
        CLock.getInstance().myLock();
        Contact lCurrentContact;
        try {
            lCurrentContact = (Contact) pAdapterView.getItemAtPosition(pPosition);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Bind to selected contact
        Bundle lBundle = new Bundle();
        if (lCurrentContact != null) {
            switch (lCurrentContact.getKind()) {
                case Phone:
                    lBundle.putInt("ContactType", Contact.ContactKind.Phone.getCode());
                    lBundle.putString("ContactId", lCurrentContact.getLookupKey());
                    break;
                case Voip:
                    lBundle.putInt("ContactType", Contact.ContactKind.Voip.getCode());
                    lBundle.putString("ContactName", lCurrentContact.getName());
                    break;
                default:
                    break;
            }
        }
        // Hiding the placeholder before navigation clears the space for the detail fragment;
        // handleBackPressed shows it again when the last detail entry is popped.
        if (emptyDetailPane != null) {
            emptyDetailPane.setVisibility(View.GONE);
        }
        lBundle.putInt("ContactDetailType", ListType.Contact.getCode());
        ContactDetailsFragment lNewFragment = new ContactDetailsFragment();
        navigationListener.onNavigate(lBundle, this, lNewFragment, null, true);
    }

    /**
     * Only a RESULT_OK for request code 1983212 is handled, and that only traces the returned
     * contact URI.
     */
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        if (pResultCode == BaseActivity.RESULT_OK) {
            switch (pRequestCode) {
                case 1983212:
                    Uri contactData = pData.getData();
                    Trace.log(this, "contactData = %s", contactData);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "onResume()");
        // The list is rebuilt from the cached contacts on every resume, so changes made while the
        // tab was away appear.
        refreshContacts(null);
        // Binds this fragment to the tab bar singleton after the refresh.
        TabBarController.getInstance().bindFragment(this);
    }

    /**
     * Registers one handler per broadcast action, then lets the base class register its own.
     */
    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // Register for broadcasts on general purpose
        Logger.warn("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

        // A change in the current user's state can change what may be listed, so the cached
        // contacts are shown again.
        registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent pIntent) {
                refreshContacts(null);
            }
        });

        // A null filter or the Voip filter needs no permission; any other filter goes through the
        // same READ_CONTACTS check and request code 4 as requestContactsPermission. The list is
        // refreshed only when the permission is already held or not needed.
        registry.register("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent pIntent) {
                Logger.info("CONTACTS", "[" + getClass().getName() + "] " + "> receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
                ContactFilterType lSelectedFilterView = (ContactFilterType) pIntent.getSerializableExtra("SelectedFilterView");
                BaseActivity lActivity = getHostActivity();
                /** No permission is requested for VOIP contacts */
                boolean GotPermission = lSelectedFilterView == null || lSelectedFilterView == ContactFilterType.Voip;
                if ((Build.VERSION.SDK_INT >= 23) && !GotPermission && lActivity != null) {
                    if (ActivityCompat.checkSelfPermission(lActivity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED) {
                        Logger.debug("PERMISSION", "[" + getClass().getName() + "] " + "We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                        lActivity.pendingPermissionFragment = ContactsFragment.this;
                        ActivityCompat.requestPermissions(lActivity, new String[]{"android.permission.READ_CONTACTS"}, 4);
                    } else {
                        /** We already have the right to read the Contacts */
                        GotPermission = true;
                    }
                } else {
                    /** Below API 23, for VOIP contacts or without an activity no permission request is made */
                    GotPermission = true;
                }
                if (GotPermission) {
                    refreshContacts(null);
                }
            }
        });

        // With UpdateContacts true, the search text (empty when absent) becomes the store's filter
        // and the store's contacts are passed on explicitly. With false, null is passed, so
        // updateContent falls back to the store's pre-filtered contacts.
        registry.register("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent pIntent) {
                Logger.info("CONTACTS", "[" + getClass().getName() + "] " + "> receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
                boolean lUpdateContacts = pIntent.getBooleanExtra("UpdateContacts", false);
                Contact[] lContacts = null;
                if (lUpdateContacts) {
                    String lSearchText = pIntent.getStringExtra("SearchText");
                    if (lSearchText != null) {
                        getApp().contactsSync.setFilter(lSearchText);
                    } else {
                        getApp().contactsSync.setFilter("");
                    }
                    lContacts = getApp().contactsSync.getContacts();
                }
                refreshContacts(lContacts);
            }
        });

        // Forwards the chosen filter name; a missing extra is ignored.
        registry.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent pIntent) {
                String lFilteredName = pIntent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
                if (lFilteredName != null) {
                    setFilterByName(lFilteredName);
                }
            }
        });

        super.registerBroadcastReceivers(registry);

    }

    /**
     * A null argument shows the store's cached contacts; a non-null array is shown as given. Both
     * go through updateContent under the shared lock.
     */
    public void refreshContacts(Contact[] pContacts) {
        CLock.getInstance().myLock();
        try {
            // Update Content pane (most probably the list)
            ContactFilterType lCurrentFilter = getApp().contactsSync.getContactView();
            updateContent(lCurrentFilter, pContacts, false);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Same as refreshContacts(null) except that the reload flag makes updateContent take the
     * store's full getContacts result instead of its pre-filtered contacts.
     */
    public void refreshAllContacts() {
        CLock.getInstance().myLock();
        try {
            // Update Content pane (most probably the list)
            ContactFilterType lCurrentFilter = getApp().contactsSync.getContactView();
            updateContent(lCurrentFilter, null, true);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private ContactFilterType getCurrentFilter() {
        // This assumes the list's adapter is a ContactsAdapter, which updateContent only ever
        // installs.
        return ((ContactsAdapter) contactList.getAdapter()).getMode();
    }

    /**
     * Names are matched ignoring case, so "phone" selects Phone. An unknown name leaves the view
     * unchanged but still shows the confirmation. The list itself is not refreshed here.
     */
    public void setFilterByName(String pFilterName) {
        if (pFilterName.equalsIgnoreCase("Favorites")) {
            getApp().contactsSync.setContactView(ContactFilterType.Favorites);
        } else if (pFilterName.equalsIgnoreCase("Phone")) {
            getApp().contactsSync.setContactView(ContactFilterType.Phone);
        } else if (pFilterName.equalsIgnoreCase("VOIP Users")) {
            getApp().contactsSync.setContactView(ContactFilterType.Voip);
        } else if (pFilterName.equalsIgnoreCase("ALL Contacts")) {
            getApp().contactsSync.setContactView(ContactFilterType.All);
        }
        getApp().userAccountHandler.showDialog(getResources().getString(R.string.toast_contact_filter_set) + "\n" + pFilterName, Toast.LENGTH_SHORT, 0);
    }

    /**
     * Picks the source first: with pReloadAll the store's contacts, otherwise pContacts, or the
     * store's pre-filtered contacts when that is null. A non-empty result becomes a new adapter.
     * The view then decides whether the list, the empty text or the Voip error is shown.
     */
    private void updateContent(ContactFilterType pView, Contact[] pContacts, boolean pReloadAll) {
        ContactsAdapter localAdapter = null;
        Boolean lShowList = false;
        Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "updateContent() -> contentView: " + pView.toString() + ", contacts: " + pContacts + ", forced: " + pReloadAll);
        if (pReloadAll) {
            // Get contacts from store
            pContacts = getApp().contactsSync.getContacts();
        } else {
            if (pContacts == null) {
                // Retrieve the pre-filtered contact
                pContacts = getApp().contactsSync.getForcedContacts();
            }
        }
        // An empty array is treated like null: no adapter is built, and the views below show the
        // empty text.
        if (pContacts != null && pContacts.length > 0) {
            localAdapter = new ContactsAdapter(pView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(pContacts), true);
            if (emptyContactList != null) {
                emptyContactList.setVisibility(View.GONE);
            }
        } else {
            // The switch below shows the same text for any empty result in the views it allows.
            // This step adds to that only where the switch leaves the text alone, such as a Voip
            // view the account may not see.
            if (emptyContactList != null && ((ContainerHeaderFragment) headerFragment).hasSearchText()) {
                ((TextView) emptyContactList).setText(getHostActivity().getString(R.string.empty_search_result));
                emptyContactList.setVisibility(View.VISIBLE);
            }
        }
        // The row is saved under the old adapter's mode before the adapter is replaced, so each
        // filter keeps its own scroll. Example: scrolled to row 40 under Phone and then switching
        // to Favorites saves 40 under Phone, and Favorites restores its own entry.
        if (contactList != null && contactList.getAdapter() != null) {
            setLastPosition(getCurrentFilter(), contactList.getFirstVisiblePosition());
        }
        switch (pView) {
            case All:
            case Favorites:
            case Phone:
                if (localAdapter != null) {
                    lShowList = true;
                    contactList.setAdapter(localAdapter);
                    // The new adapter is told its data changed right after being set.
                    BaseAdapter lAdapter = (BaseAdapter) contactList.getAdapter();
                    lAdapter.notifyDataSetChanged();
                } else {
                    lShowList = false;
                    if (emptyContactList != null) {
                        ((TextView) emptyContactList).setText(getHostActivity().getString(R.string.empty_search_result));
                        emptyContactList.setVisibility(View.VISIBLE);
                    }
                }
                if (contactList != null) {
                    if (lShowList) {
                        contactList.setVisibility(View.VISIBLE);
                    } else {
                        contactList.setVisibility(View.INVISIBLE);
                    }
                }
                if (errorText != null) {
                    errorText.setVisibility(View.GONE);
                }
                break;
            case Voip:
                AccountActions.AccountDetails LocalAccountDetail = new AccountActions.AccountDetails();
                // The VOIP list is shown only when the account allows viewing VOIP contacts.
                // Otherwise the list is removed and an error with the reason filled in by that
                // check is shown.
                if (getApp().userAccountHandler.canHandleAction(AccountActions.UserAction.ViewVOIPContacts, LocalAccountDetail)) {
                    if (localAdapter != null) {
                        lShowList = true;
                        contactList.setAdapter(localAdapter);
                        BaseAdapter lAdapter = (BaseAdapter) contactList.getAdapter();
                        lAdapter.notifyDataSetChanged();
                    } else {
                        lShowList = false;
                        if (emptyContactList != null) {
                            ((TextView) emptyContactList).setText(getHostActivity().getString(R.string.empty_search_result));
                            emptyContactList.setVisibility(View.VISIBLE);
                        }
                    }
                    if (contactList != null) {
                        if (lShowList) {
                            contactList.setVisibility(View.VISIBLE);
                        } else {
                            contactList.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (errorText != null) {
                        errorText.setVisibility(View.GONE);
                    }
                } else {
                    // The error replaces the list only when both views exist in the layout; the
                    // reason comes from the account check above.
                    if (contactList != null && errorText != null) {
                        contactList.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getHostActivity().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + LocalAccountDetail.reason);
                    }
                }
                break;
            default:
                break;
        }
        // The saved row is restored only if the list is visible and has more items than that row.
        // Example: a saved row of 40 with a new list of 25 items is skipped, leaving the list at
        // its top.
        if (contactList != null && contactList.getVisibility() == View.VISIBLE) {
            int lLastPosition = getLastPosition(pView);
            if (lLastPosition != -1 && contactList.getAdapter() != null && contactList.getAdapter().getCount() > lLastPosition) { // avoid setting larger than item count
                contactList.setSelection(lLastPosition);
            }
        }
        // Hides the pane again because the switch above may have made the list visible.
        if (mainPaneHidden) {
            hideMainPane();
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        /** Apply the search text unless both it and the previous one are empty */
        if (query != null && ((!query.isEmpty()) || (!searchText.isEmpty()))) {
            getApp().contactsSync.setFilter(query);
            searchText = query;
            refreshContacts(null);
        }
        // Returning false leaves the SearchView's default submit action in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        /** Apply the search text unless both it and the previous one are empty */
        if (newText != null && ((!newText.isEmpty()) || (!searchText.isEmpty()))) {
            getApp().contactsSync.setFilter(newText);
            searchText = newText;
            refreshContacts(null);
        }
        // Returning false lets the SearchView carry out its default handling of the change.
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        Boolean lDidSomething = false;
        // With exactly one entry the pop removes the last detail fragment, so the empty
        // placeholder is shown before popping.
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        if (emptyDetailPane != null) {
            if (backStackCount == 1) {
                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }
        // Returns true only when an entry was popped; an exception from the pop is logged and
        // reported as not handled, which leaves the back press to the caller.
        if (backStackCount > 0) {
            try {
                getChildFragmentManager().popBackStack();
                lDidSomething = true;
            } catch (Exception ignored) {
                Logger.debug("CONTACTS", "onBackPressed() Failed -> error: " + ignored.getMessage());
            }
        }
        return lDidSomething;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof NavigationListener) {
            navigationListener = (NavigationListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped so the detached activity is not held.
        navigationListener = null;
    }

    @Override
    public void hideMainPane() {
        // Acts only in portrait and only when the view exists; in landscape nothing is hidden and
        // the flag stays unset.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View rootView = getView();
            if (rootView != null) {
                View fragment = rootView.findViewById(R.id.header_pane);
                if (fragment != null) {
                    fragment.setVisibility(View.GONE);
                }
                fragment = rootView.findViewById(R.id.ListViewMultipleContact);
                if (fragment != null) {
                    fragment.setVisibility(View.GONE);
                }
                if (emptyContactList != null) {
                    emptyContactList.setVisibility(View.GONE);
                }
                // The flag is set so that later calls to updateContent keep the header, list and
                // empty text hidden.
                mainPaneHidden = true;
            }
        }
    }

    @Override
    public void showMainPane() {
        // Shows the header and list in any orientation, even where updateContent had made the list
        // invisible; the empty-list text is not shown again here. The flag is cleared only when
        // the view exists.
        View rootView = getView();
        if (rootView != null) {
            View fragment = rootView.findViewById(R.id.header_pane);
            if (fragment != null) {
                fragment.setVisibility(View.VISIBLE);
            }
            fragment = rootView.findViewById(R.id.ListViewMultipleContact);
            if (fragment != null) {
                fragment.setVisibility(View.VISIBLE);
            }
            mainPaneHidden = false;
        }
    }
}
