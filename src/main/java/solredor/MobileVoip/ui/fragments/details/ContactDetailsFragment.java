/*
 * Shows one contact, or one call-history entry, as a list of its phone numbers above a list of its
 * past calls, and places calls from the chosen number. onCreate reads the contact keys from saved
 * state or arguments and resolves the contact through contactsSync. onCreateView then turns the
 * resolved numbers into rows, and onResume reloads contact and history, rebinds both lists and,
 * after layout, splits the free height between them. Tapping a row stores the selection and opens
 * the ActionSheet. A later broadcast carries the chosen call type, checks the runtime permission
 * that type needs, and then dials. The stored selection and call type stay in fields, so
 * dialSelectedNumber can place the same call later.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.adapters.CallLogAdapter;
import solredor.MobileVoip.adapters.PhoneNumberAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.NonWidgets.PhoneNumberItem;
import solredor.MobileVoip.NonWidgets.NotificationResources;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.types.ListType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.ActionSheet;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.contactcache.Contact;
import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * The host context must implement both TabBaseFragment.FlagListener and NavigationListener, which
 * onAttach enforces; flagListener is then used in onResume and onDestroy.
 */
public class ContactDetailsFragment extends DetailFragment {

    private TextView nameView;
    private ImageView avatarView, largeAvatarView;
    private ListView phoneList, historyList;
    private RelativeLayout detailsHolder;

    /**
     * Filled by loadContact and drawn only in onCreateView, and only when the matching avatar
     * setting is enabled.
     */
    private Bitmap avatarBitmap, largeAvatarBitmap;
    private String contactName, contactNumber, contactId;
    /**
     * Parallel arrays built by loadContact: numberTypes[i] is the label for numbers[i], and
     * numberTypes always has at least one slot.
     */
    private String[] numbers, numberTypes;

    /**
     * -1 means no row is highlighted; the BOTTOM_ACTION_SELECTOR_GONE handler resets it to this
     * value.
     */
    private int selectedPosition = -1;

    private PhoneNumberAdapter contactAdapter;
    private CallLogAdapter historyAdapter;
    /**
     * Rows are built only in onCreateView from numbers/numberTypes; refreshViews binds a new
     * adapter to this same list.
     */
    private ArrayList<PhoneNumberItem> contactItems = new ArrayList<PhoneNumberItem>();
    /**
     * Merged call log entries for every shown number, filled by loadHistory and sorted by the
     * entries' natural order.
     */
    private ArrayList<CallLogManager.CallLogEntry> historyItems = new ArrayList<CallLogManager.CallLogEntry>();
    /**
     * Static, so every instance of this fragment shares one value; onCreateView resets it to 0
     * whenever rows exist.
     */
    private static int lastPosition = 0;
    private Contact.ContactKind contactType = Contact.ContactKind.Unknown;
    /**
     * Contact shows all of a contact's numbers, History shows only the entry's number; this choice
     * also drives the list sizing in onResume.
     */
    private ListType detailType = ListType.Unknown;
    /**
     * Pixel height of one number row, read in onCreateView and used in onResume to size the phone
     * list.
     */
    private int itemHeight = 0;
    /**
     * Set by the action-selector broadcast and kept together with selectedItem, so a call held
     * back for a missing permission can be dialed later.
     */
    private String selectedCallType;
    private PhoneNumberItem selectedItem;

    /**
     * Static, so the layout id can be read without an instance; onCreateView inflates through it.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_contactdetails;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restored state wins over the fragment arguments; both bundles use the same keys that
        // saveState writes.
        Bundle args = savedInstanceState;
        if (savedInstanceState == null) {
            args = getArguments();
        }

        if (args != null) {
            // A missing key gives -1 and a missing ContactType gives 0; both are passed to
            // fromCode.
            detailType = ListType.fromCode(args.getInt("ContactDetailType", -1));
            switch (detailType) {
                case Contact:
                    contactType = Contact.ContactKind.fromCode(args.getInt("ContactType", 0));
                    switch (contactType) {
                        // Voip contacts are found by name and Phone contacts by id, so the field
                        // that is not used is cleared to keep loadContact from mixing the two.
                        case Voip:
                            contactId = null;
                            contactName = args.getString("ContactName");
                            break;
                        case Phone:
                            contactId = args.getString("ContactId");
                            contactName = null;
                            break;
                    }
                    break;

                // A history entry keeps both name and number, and the Unknown kind makes
                // loadContact search by name, then by number.
                case History:
                    contactType = Contact.ContactKind.Unknown;
                    contactName = args.getString("ContactName");
                    contactNumber = args.getString("ContactNumber");
                    break;
                default:
                    break;
            }
            // Runs before onCreateView, so numbers, labels and bitmaps are ready when the rows and
            // avatars are built.
            loadContact();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);


        phoneList =  v.findViewById(R.id.ListViewPhoneList);
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dialing needs a logged-on account; any other user state shows the login dialog
                // and leaves the selection unchanged.
                MobileVoipApplication app = (MobileVoipApplication) getHostActivity().getApplication();

                if (app.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                    selectedItem = (PhoneNumberItem) parent.getItemAtPosition(position);
                    if (selectedItem != null) {
                        selectedPosition = position;
                        // The adapter highlights the tapped row until the action sheet closes and
                        // the GONE broadcast clears it.
                        contactAdapter.setSelectedPosition(selectedPosition);
                        int[] item_position = new int[2];
                        int statusBarHeight = getStatusBarHeight();
                        view.getLocationOnScreen(item_position);
                        // getLocationOnScreen fills x into [0] and y into [1]; y minus the status
                        // bar height gives the position under the status bar, e.g. y 400 with a 60
                        // px bar gives 340.
                        ActionSheet.getInstance().show(getHostActivity(), item_position[1] - statusBarHeight, item_position[0], view.getHeight(), getNavigationBarHeight());
                        contactAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLoginRequiredDialog();
                }
            }
        });

        historyList = (ListView) v.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
        detailsHolder = v.findViewById(R.id.contact_details_holder);

        nameView = (TextView) v.findViewById(R.id.ContactDetailsTextViewName);
        // Holds number+label strings so that a repeated pair becomes one row: "555" Mobile twice
        // gives one row, while "555" Mobile and "555" Home give two.
        Vector<String> phoneTypesUsed = new Vector<String>();
        if (contactName != null) {
            nameView.setText(contactName);
        }
        if (numbers != null) {
            contactItems.clear();

            int index = 0;

            for (String s : numbers) {
                // Reads numberTypes at the same index as numbers, so loadContact must leave
                // numberTypes at least as long as numbers.
                if (!phoneTypesUsed.contains(s + numberTypes[index])) {
                    contactItems.add(new PhoneNumberItem(s, numberTypes[index]));
                    phoneTypesUsed.add(s + numberTypes[index]);
                }
                index += 1;
            }

            // Show small avatar
            if (getApp().storageManager.isEnabled(AppSettings.SettingKey.show_SmallContactAvatars)) {
                avatarView =  v.findViewById(R.id.ContactDetailsImageViewAvatar);
                avatarView.setVisibility(View.VISIBLE);
                if (avatarBitmap != null) {
                    avatarView.clearColorFilter();
                    avatarView.setImageBitmap(avatarBitmap);
                } else {
                    avatarView.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.PlaceholderAvatar));
                }
            }

            // Show large avatar
            if (getApp().storageManager.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars)) {
                // The large photo view is looked up by resource name in the app package at
                // runtime, not through a generated R id.
                largeAvatarView =  v.findViewById(getResources().getIdentifier("ContactDetailsLargePhoto", "id", getAppPackageName()));
                if (largeAvatarBitmap != null) {
                    largeAvatarView.setImageBitmap(largeAvatarBitmap);
                }
            }

            // Resets the shared static position whenever this contact has at least one row.
            if (contactItems.size() > 0) lastPosition = 0;
        }

        itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume reloads contact and history and rebinds both adapters, so changes made while
        // paused appear.
        refreshViews();

        // Tells the host that this detail is visible; onDestroy sends false for the same fragment.
        flagListener.onDetailShown(true, this);

        View v = getView();
        if (v != null) {
            // Posted so it runs after layout, when detailsHolder.getHeight() and
            // phoneList.getTop() return measured values and not 0.
            v.post(new Runnable() {
                @Override
                public void run() {
                    if(historyItems.size() > 0) {//If there are no contacts/calls to show there is nothing to show
                        // Height below the top of the phone list, e.g. holder 1200 px with the
                        // list at 200 px leaves 1000 px.
                        int availableHeight = detailsHolder.getHeight() - phoneList.getTop();
                        int phoneListHeight = 0;
                        int historyListHeight = 0;
                        switch (detailType) {
                            case Contact:
                                phoneListHeight = itemHeight;

                                // The phone list shows at most two rows: with itemHeight 100, one
                                // number gives 100, three give 200, and the history list then gets
                                // 1000 − 200 = 800.
                                if ((contactItems.size() * phoneListHeight) < 2 * phoneListHeight) {
                                    phoneListHeight *= contactItems.size();
                                } else {
                                    phoneListHeight *= 2;
                                }
                                historyListHeight = availableHeight - phoneListHeight;
                                break;
                            case History:
                                // History details always show one number row, so the history list
                                // gets the rest of the height.
                                phoneListHeight = itemHeight;
                                historyListHeight = availableHeight - phoneListHeight;
                                break;
                            // Any other detail type leaves both heights at 0, and these are still
                            // applied below.
                            default:
                                break;
                        }
                        RelativeLayout.LayoutParams phoneListParams = (RelativeLayout.LayoutParams) phoneList.getLayoutParams();
                        phoneListParams.height = phoneListHeight;
                        phoneList.setLayoutParams(phoneListParams);
                        RelativeLayout.LayoutParams historyListParams = (RelativeLayout.LayoutParams) historyList.getLayoutParams();
                        historyListParams.height = historyListHeight;
                        historyList.setLayoutParams(historyListParams);
                    }
                }
            });
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Writes the current values back into the arguments bundle, so onCreate reads them again
        // if the fragment is rebuilt without saved state.
        Bundle savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            saveState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        saveState(savedInstanceState);
    }

    /**
     * Null or empty strings are skipped, so readers get their defaults (null, 0, -1) instead of an
     * empty value.
     */
    private void saveState(Bundle savedInstanceState) {
        if (contactId != null && !contactId.isEmpty()) {
            savedInstanceState.putString("ContactId", contactId);
        }
        if (contactName != null && !contactName.isEmpty()) {
            savedInstanceState.putString("ContactName", contactName);
        }
        if (contactNumber != null && !contactNumber.isEmpty()) {
            savedInstanceState.putString("ContactNumber", contactNumber);
        }
        if (contactType != null) {
            savedInstanceState.putInt("ContactType", contactType.getCode());
        }
        if (detailType != null) {
            savedInstanceState.putInt("ContactDetailType", detailType.getCode());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs after onCreate and onCreateView, so restored values take effect at the
            // loadContact call in the next onResume.
            contactId = savedInstanceState.getString("ContactId", null);
            contactName = savedInstanceState.getString("ContactName", null);
            contactNumber = savedInstanceState.getString("ContactNumber", null);
            contactType = Contact.ContactKind.fromCode(savedInstanceState.getInt("ContactType", 0));
            detailType = ListType.fromCode(savedInstanceState.getInt("ContactDetailType", -1));
        }
    }

    @Override
    public void onDestroy() {

        // Reported before super.onDestroy so the host learns the detail is gone while the fragment
        // still exists.
        flagListener.onDetailShown(false, this);

        super.onDestroy();
    }

    /**
     * Queries contactsSync once per row number, using the contact name together with that number,
     * and merges the results. A null name leaves the previous history in place. If the app or
     * contactsSync is missing, the loop stops and keeps whatever was already added.
     */
    private void  loadHistory() {
        if (contactName != null) {
            historyItems.clear();

            for (int i = 0; i < contactItems.size(); i++) {
                String searchNumber = contactItems.get(i).number;
                
                if (searchNumber != null) {
                    
                    if (getApp() == null || getApp().contactsSync == null) break;
                    
                    ArrayList<CallLogManager.CallLogEntry> tmpItems = getApp().contactsSync.getHistoryCalls(contactName, searchNumber);
                    if (tmpItems != null && tmpItems.size() > 0) {
                        historyItems.addAll(tmpItems);
                    }
                }
            }

            if (historyItems.size() > 0) {
                // Sorting keeps calls from different numbers in one order instead of grouped by
                // number.
                Collections.sort(historyItems);
            }
        }
    }

    /**
     * loadContact must run before loadHistory because history lookups use the resolved
     * contactName; both adapters are rebuilt from scratch each time.
     */
    private void refreshViews() {

        loadContact();
        loadHistory();

        // Update data source of contacts
        contactAdapter = new PhoneNumberAdapter(getActivity(), R.layout.listview_row_contactdetails_item,
                contactItems, this);
        phoneList.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();


        if (historyItems != null && historyItems.size() > 0) {
            historyAdapter = new CallLogAdapter(getActivity(),
                    R.layout.listview_row_history_calldetails_item,
                    historyItems, true);
            historyList.setAdapter(historyAdapter);
            historyAdapter.notifyDataSetChanged();

            historyList.setVisibility(View.VISIBLE);
        } else {
            // With no calls the history list is removed from layout, and the posted sizing in
            // onResume is skipped.
            historyList.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the contact by its kind: Phone by id, Voip by name, and Unknown (history) by name
     * and then by dial number. If all of these fail, it builds a temporary Contact from the
     * number. It then fills the name, number, label and avatar fields that onCreateView and
     * loadHistory read.
     */
    private void loadContact() {

        Contact aContact = null;
        NotificationResources notifRes = NotificationResources.getInstance();

        if (getApp() != null && getApp().contactsSync != null && contactType != null) {
            switch(contactType) {
                case Phone:
                    if (contactId != null) aContact = getApp().contactsSync.getContactById(contactId);
                    break;
                case Voip:
                    if (contactName != null) aContact = getApp().contactsSync.findContactByName(contactName);
                    break;
                case Unknown://can only occur when coming from history
                    // Searching by name is skipped when the name is only the number, e.g. name
                    // "+4412" and number "+4412", so the search goes straight to the dial number.
                    if(contactName!= null && contactNumber != null && contactName.compareToIgnoreCase(contactNumber)!=0)
                    {
                        aContact = getApp().contactsSync.findContactByName(contactName);
                    }
                    if(contactNumber != null && aContact == null) {
                        aContact = getApp().contactsSync.findContactByDialNumber(contactNumber);
                    }

                    if(aContact == null){
                        aContact = new Contact();
                        // An entry with no name is shown under its number.
                        if(contactName==null || contactName.isEmpty()) {
                            contactName = contactNumber;
                        }
                        aContact.setName(contactName);

                        if (contactNumber != null) {
                            aContact.addNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
                        }
                    }
                    break;


            }

        }
        if (aContact != null) {
            // The resolved contact's name replaces the one passed in, and loadHistory and dialing
            // use it.
            contactName = aContact.getName();

            // At least one slot is kept, because the History branch below writes numberTypes[0]
            // even when the contact has no numbers.
            if (aContact.getPhoneNumbers().length > 0) {
                numberTypes = new String[aContact.getPhoneNumbers().length];
            } else {
                numberTypes = new String[1];
            }

            // Non-Contact views show only the entry's own number, labelled with the matching
            // stored number's label, or with the unspecified label if none matches.
            if (detailType != ListType.Contact) {
                for (Contact.ContactNumber currentNumber : aContact.getPhoneNumbers()) {
                    if (currentNumber.number.compareToIgnoreCase(contactNumber) == 0) {
                        numberTypes[0] = currentNumber.label;
                        break;
                    }
                }
                if (numberTypes[0] == null || numberTypes[0].isEmpty()) {
                    numberTypes[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
                }

                numbers = new String[1];
                numbers[0] = contactNumber;
            } else {
                // Contact views take every label in getPhoneNumbers order and every number from
                // getNumbers, so the two sources must list numbers in the same order.
                int type = 0;
                for (Contact.ContactNumber contactNumber : aContact.getPhoneNumbers()) {
                    numberTypes[type++] = contactNumber.label;
                }

                numbers = new String[aContact.getNumbers().size()];
                numbers = aContact.getNumbers().toArray(numbers);
            }

            // Load avatar
            if (!aContact.hasThumbnail()) {
                aContact.setThumbnail(getApp().contactsSync.getContactBitmap(aContact.getLookupKey()));
            }
            if (aContact.hasThumbnail()) avatarBitmap = aContact.getThumbnail();

            // Load large avatar
            if (getApp().storageManager.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars)) {
                if (!aContact.hasPhoto()) {
                    Bitmap lookupBitmap = notifRes.loadDisplayPhoto(aContact.getLookupKey());
                    if (lookupBitmap != null) {
                        aContact.setPhoto(lookupBitmap);
                        largeAvatarBitmap = aContact.getPhoto();
                    }
                } else {
                    largeAvatarBitmap = aContact.getPhoto();
                }
            }
        } else {
            // No contact found, e.g. a Phone kind without an id, gives an empty name instead of
            // null.
            contactName = "";
        }
    }

    /**
     * Reads the static field shared by all instances, not a value of this instance.
     */
    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int position) {
        lastPosition = position;
    }


    /**
     * Registers three handlers with the given registry: the chosen call action, the action sheet
     * closing, and call log changes.
     */
    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        Logger.warn("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

        registry.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                // The call type is compared ignoring case against "VOIP Call" and "Local Access";
                // other types dial with no permission check.
                selectedCallType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");

                // Broadcasts that arrive with no row selected are ignored.
                if (selectedItem != null) {

                    boolean permissionCheckFailed = false;

                    // Make sure we have permission to access the microphone for VOIP calls on
                    // android 6+.
                    if (selectedCallType.equalsIgnoreCase("VOIP Call")) {
                        if ((Build.VERSION.SDK_INT >= 23) && (getHostActivity() != null)) {
                            int hasPermissionMic = ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO);
                            if(hasPermissionMic == PackageManager.PERMISSION_DENIED) {
                                permissionCheckFailed = true;
                                Logger.debug("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                // For VOIP calls an explanation dialog comes first; only its OK
                                // button requests the permission or opens settings, and Cancel
                                // drops the call.
                                getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Permission_Title),
                                        getAppResources().getString(R.string.Permission_Explanation_RecordAudio),
                                        new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                BaseActivity mActivity = getHostActivity();
                                                // The request is made on first use or when a rationale
                                                // may be shown; otherwise the system would refuse
                                                // silently, so the user is sent to the app settings
                                                // instead. The pending fragment lets the activity route
                                                // the result back here.
                                                if (mActivity != null && (mActivity.isFirstPermissionRequest(Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO))) {
                                                    mActivity.pendingPermissionFragment = ContactDetailsFragment.this;

                                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                } else {
                                                    openAppSettings();
                                                }
                                            }
                                        }), new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            }
                        }
                    }

                    if (selectedCallType.equalsIgnoreCase("Local Access"))
                        if ((Build.VERSION.SDK_INT >= 23) && (getHostActivity() != null)) {
                            // Local Access calls need CALL_PHONE, which is requested at once with
                            // no explanation dialog.
                            int hasPermissionCall = ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CALL_PHONE);
                            if (hasPermissionCall == PackageManager.PERMISSION_DENIED) {
                                permissionCheckFailed = true;
                                Logger.debug("PERMISSION", "[" + getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                BaseActivity mActivity = getHostActivity();
                                if (mActivity != null && (mActivity.isFirstPermissionRequest(Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CALL_PHONE))) {
                                    mActivity.pendingPermissionFragment = ContactDetailsFragment.this;

                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                } else {
                                    openAppSettings();
                                }
                            }
                        }

                    // Dials at once only when no permission was missing; otherwise dialSelectedNumber
                    // can place the call later using the stored selection.
                    if (!permissionCheckFailed) {
                        CallSessionManager.getInstance().dialNumber("Contact Details", selectedCallType, selectedItem.number, contactName, getHostActivity());
                    }
                }
            }
        });


        registry.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                // Clears the row highlight when the action sheet closes; the stored selectedItem
                // is kept for a later dial.
                selectedPosition = -1;
                contactAdapter.setSelectedPosition(selectedPosition);
                contactAdapter.notifyDataSetChanged();
            }
        });

        registry.register("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                // A changed call log reloads contact and history and rebinds both lists.
                refreshViews();
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required; a host missing either one fails at attach with
        // ClassCastException instead of later.
        if (context instanceof TabBaseFragment.FlagListener) {
            flagListener = (TabBaseFragment.FlagListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName()+".OnDetailChangeListener");
        }

        if (context instanceof TabBaseFragment.NavigationListener) {
            navigationListener = (TabBaseFragment.NavigationListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName()+".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so that the detached fragment holds no reference to its former host.
        flagListener = null;
        navigationListener = null;
    }

    /**
     * Places the stored call with the last chosen call type. It does nothing when the call type or
     * name is null, and it reads selectedItem.number, so a row must have been selected first.
     */
    public void dialSelectedNumber(){
        if (selectedCallType != null && selectedItem.number != null && contactName != null){
            CallSessionManager.getInstance().dialNumber("Contact Details", selectedCallType, selectedItem.number, contactName, getHostActivity());
        }
    }
}
