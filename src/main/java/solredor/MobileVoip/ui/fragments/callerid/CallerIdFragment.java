/*
 * Shows the account's phone numbers as a caller-id radio list and lets the user select, verify,
 * add or remove numbers. reloadPhoneList rebuilds phoneVerifyInfos from the account: the VOIPIn
 * number first if present, then the stored entries, then the fixed "No CallerId" and "Add
 * CallerId" rows. It hands that same list to CallerIdAdapter, which draws rows by position. Clicks
 * either call selectPhone to set the CLI or open VerificationWizardFragment, whose broadcasts come
 * back through checkPendingVerification and the Verification_Done handler. List edits go through
 * savePhoneNumbers then reloadPhoneList, with list access held under CLock's myLock/myUnlock.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.types.WizardStep;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Iterator;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public class CallerIdFragment extends TabBaseFragment {
    /**
     * The two fixed rows are always compared by identity (==), never by value. Because they are
     * static, every reload appends the same two instances. Both are built as unverified, so the
     * click handler has to test for them explicitly.
     */
    private static final UserAccount.PhoneVerifyInfo noCallerIdEntry = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "No CallerId"),false);
    private static final UserAccount.PhoneVerifyInfo addCallerIdEntry = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "Add CallerId"),false);
    private ListView phoneListView;
    /**
     * Set by the Verification_Done handler on success or rcAlreadyVerified.
     * checkPendingVerification uses it to auto-select the number once the account reports it
     * verified, then resets it to "".
     */
    private String lastVerifiedPhone;
    /**
     * The entry whose number equals the account's current caller id; null means the "No CallerId"
     * radio is checked. reloadPhoneList recomputes it each time.
     */
    private UserAccount.PhoneVerifyInfo selectedInfo;
    /**
     * Passed straight into CallerIdAdapter by showList, so adapter positions and list indexes
     * match; the click handler and getView both index this list by position.
     */
    private ArrayList<UserAccount.PhoneVerifyInfo> phoneVerifyInfos = new ArrayList<>(6);

    public static int getLayoutIds() {
        return R.layout.fragment_callerid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        if(savedInstanceState == null) {
            getArguments();
        }

        this.phoneListView = ((ListView) view.findViewById(R.id.pnListViewPhoneList));

        this.phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // The adapter wraps this same list, so the clicked position indexes it directly.
                final UserAccount.PhoneVerifyInfo info = CallerIdFragment.this.phoneVerifyInfos.get(position);

                // Verified numbers and the two fixed rows take the selection/add path. Any real
                // number that is not yet verified goes to the verification wizard instead.
                if (info.verified||(info == addCallerIdEntry) || (info == noCallerIdEntry))
                {

                    if (info == addCallerIdEntry)
                    {
                        // The row count includes the two fixed rows and the VOIPIn row when
                        // present. For example, VOIPIn plus 4 stored numbers gives 1+4+2 = 7 rows,
                        // so adding is refused; without VOIPIn the limit is 5 stored numbers.
                        if (parent.getCount() >= 7)
                        {
                            getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), 1, 0);
                        }
                        else {
                            Bundle verificationBundle = new Bundle();
                            // The wizard starts at the addCallerId step with no number, since the
                            // user enters a new one there.
                            verificationBundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", WizardStep.addCallerId.getCode());

                            analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd),
                                    getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            navigationListener.onNavigate(verificationBundle, CallerIdFragment.this, new VerificationWizardFragment(), null, true);
                        }
                    }
                    else
                    {
                        // Reached for verified numbers and for noCallerIdEntry; selectPhone tells
                        // the two apart.
                        selectPhone(info);
                    }

                } else {
                    // The wizard starts at method selection and is given the number and its type
                    // id, so the Verification_Done broadcast can name the same entry back.
                    Bundle verificationBundle = new Bundle();
                    verificationBundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", WizardStep.verificationSelectMethod.getCode());
                    verificationBundle.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", info.phoneInfo.phoneNr);
                    verificationBundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", info.phoneInfo.phoneNrType.getId());

                    analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify),
                        getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    navigationListener.onNavigate(verificationBundle, CallerIdFragment.this, new VerificationWizardFragment(), null, true);
                }
            }
        });

        this.phoneListView.setOnCreateContextMenuListener(new View
                .OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo alertInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The row's tag is set in CallerIdAdapter.getView to the entry it draws, so the
                // menu acts on that entry rather than on a position.
                final UserAccount.PhoneVerifyInfo verifyInfo = (UserAccount.PhoneVerifyInfo) alertInfo.targetView.getTag();
                // Removal is offered only for stored numbers. VOIPIn comes from the account's
                // VoipInNr rather than the stored list, and the fixed rows and untagged rows are
                // excluded.
                if ((verifyInfo != noCallerIdEntry) && (verifyInfo != addCallerIdEntry) && (verifyInfo != null) && (verifyInfo.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn))
                    menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            CLock.getInstance().myLock();
                            try {
                                if (verifyInfo == CallerIdFragment.this.selectedInfo)
                                    CallerIdFragment.this.selectedInfo = null;
                                CallerIdFragment.this.phoneVerifyInfos.remove(verifyInfo);

                                analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                        getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove),
                                        getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                                Logger.info("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                // Saving must come before reloading, because reloadPhoneList
                                // rebuilds from the account; reversed, the removed number would
                                // reappear.
                                CallerIdFragment.this.savePhoneNumbers();
                                CallerIdFragment.this.reloadPhoneList();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                            return true;
                        }
                    });
            }
        });


        reloadPhoneList();

        return view;
    }

    /**
     * This sends every number except VOIPIn entries to the account. If the current username is
     * non-empty and no longer matches any listed number, VOIPIn included (case-insensitive), the
     * caller id is reset to none so it cannot point at a removed number.
     */
    private void savePhoneNumbers()
    {
        CLock.getInstance().myLock();
        try {
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            String callerId = getApp().userAccountHandler.getCallerId();
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerId);

            boolean useCallerID = false;
            ArrayList<UserAccount.PhoneInfo> list = new ArrayList<UserAccount.PhoneInfo>();


            // Fixed rows and entries without phoneInfo are skipped. VOIPIn entries are not sent,
            // but they still count as a match for the current caller id.
            for ( UserAccount.PhoneVerifyInfo pvi : this.phoneVerifyInfos )
            {
                if (pvi.phoneInfo != null && pvi != noCallerIdEntry && pvi != addCallerIdEntry)
                {
                    if (pvi.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn)
                    {
                        list.add(pvi.phoneInfo);
                    }

                    // The match ignores case, so a caller id "ABC" keeps a listed "abc".
                    if ((callerId != null) &&
                        (callerId.compareToIgnoreCase(pvi.phoneInfo.phoneNr) == 0))
                    {
                        useCallerID = true;
                    }
                }
            }


            // The array is sized to the list, so an empty list still sends a zero-length array to
            // setPhoneNumbers.
            UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[list.size()];
            list.toArray(phoneInfos);

            if ((phoneInfos != null) && (phoneInfos.length > 0)) {
                Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: "+phoneInfos[0].phoneNr );
            }

            getApp().userAccountHandler.setPhoneNumbers(phoneInfos, false);

            // A null or empty caller id is left alone; only a non-empty one with no match is
            // cleared.
            if ((callerId != null) && (callerId.compareTo("")!=0) && (useCallerID==false)) {
                /* Change to no caller id*/
                getApp().userAccountHandler.setCli("", false);
            }

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Choosing noCallerIdEntry clears the CLI, and a verified entry sets it to that number; an
     * unverified entry changes nothing but the reload. reloadPhoneList then recomputes
     * selectedInfo from getCallerId, so the checked radio follows the account's caller id after
     * setCli rather than the assignment made here.
     */
    private void selectPhone(UserAccount.PhoneVerifyInfo phoneNrInfo) {
        CLock.getInstance().myLock();
        try {
            if (phoneNrInfo == noCallerIdEntry)
            {
                selectedInfo = null;
                getApp().userAccountHandler.setCli("", true);
            }
            else
            if (phoneNrInfo.verified)
            {
                selectedInfo = phoneNrInfo;
                getApp().userAccountHandler.setCli(phoneNrInfo.phoneInfo.phoneNr, false);
            }

            reloadPhoneList();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        super.registerBroadcastReceivers(registry);
        // A verification status change from the account triggers checkPendingVerification, which
        // may auto-select the number recorded in lastVerifiedPhone.
        registry.register("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new ReceiverRegistry.IntentHandler() {
            public void onIntent(Intent intent) {
                CallerIdFragment.this.checkPendingVerification();
            }
        });


        registry.register("MobibleVoipApplication_Broadcast_Verification_Done", new ReceiverRegistry.IntentHandler() {
            public void onIntent(Intent intent) {
                CallerIdAdapter adapter = ((CallerIdAdapter) CallerIdFragment.this.phoneListView.getAdapter());
                String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                // When the type extra is missing, -1 is passed to PhoneNumberType.parse.
                UserAccount.PhoneNumberType type = UserAccount.PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                boolean success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
                boolean cleanBackstack = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
                // removeNumber defaults to true, so a failed verification drops the number unless
                // the sender says otherwise.
                boolean removeNumber = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
                AccountActions.AlertContent.AlertResultCode rc = AccountActions.AlertContent.AlertResultCode.fromCode(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", AccountActions.AlertContent.AlertResultCode.rcUnknown.getValue()));
                int numbers = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    UserAccount.PhoneVerifyInfo pvi = adapter.getItem(i);
                    if (pvi.phoneInfo != null) {
                        numbers++;
                        if (numbers >= 5) {
                            break;
                        }
                    }
                }
                boolean savePns = false;
                // Only a failed verification with a number changes the list. With removeNumber,
                // the entry matching both number and type is removed and the list saved. Without
                // it, the unchanged list is saved again.
                if (!success && phoneNumber != null) {
                    UserAccount.PhoneVerifyInfo info = null;
                    if (removeNumber) {
                        info = CallerIdFragment.this.findPhoneVerifyInfo(phoneNumber, type, true);
                        if (info != null) {
                            savePns = CallerIdFragment.this.phoneVerifyInfos.remove(info);
                        }
                    } else {
                        savePns = true;
                    }
                    if (savePns) {
                        Logger.info("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        CallerIdFragment.this.savePhoneNumbers();
                        CallerIdFragment.this.reloadPhoneList();
                    } else {
                        Logger.error("FRAGMENT", "[" + getClass().getName() + "] number: " + phoneNumber + " not removed!");
                    }
                }
                // On success, or when asked, the whole child back stack holding the wizard is
                // popped.
                if (success || cleanBackstack) {
                    CallerIdFragment.this.popBackstack();
                }
                // Selection is not made here. The number is remembered until the
                // PHONE_VERIFICATION_UPDATE broadcast shows it verified in the account.
                if (success || rc == AccountActions.AlertContent.AlertResultCode.rcAlreadyVerified) {
                    CallerIdFragment.this.lastVerifiedPhone = phoneNumber;
                }
            }
        });
    }

    /**
     * Returns the first entry whose number matches ignoring case, and, when checkType is true,
     * whose type is also identical. Returns null when none match; entries without phoneInfo are
     * never matched.
     */
    private UserAccount.PhoneVerifyInfo findPhoneVerifyInfo(String phoneNumber, UserAccount.PhoneNumberType type, boolean checkType) {
        CLock.getInstance().myLock();
        try {
            Iterator<UserAccount.PhoneVerifyInfo> iterator = this.phoneVerifyInfos.iterator();
            while (iterator.hasNext()) {
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = iterator.next();
                if (phoneVerifyInfo.phoneInfo != null) {

                    if (phoneVerifyInfo.phoneInfo.phoneNr.equalsIgnoreCase(phoneNumber) &&
                        ( (phoneVerifyInfo.phoneInfo.phoneNrType == type) || (!checkType)) )
                    {
                        return phoneVerifyInfo;
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        return null;
    }

    /**
     * Scans the account's list rather than the local one, using a case-sensitive match. Only the
     * first entry with lastVerifiedPhone's number is considered. If it is verified, it is selected
     * and the marker cleared; if not, the marker stays for a later update. While lastVerifiedPhone
     * is null or "", nothing matches. The list is reloaded in every case.
     */
    private void checkPendingVerification() {
        for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : getApp().userAccountHandler.getPhoneNumberInfo().phoneVerifyInfoList) {


            if (!phoneVerifyInfo.phoneInfo.phoneNr.equals(lastVerifiedPhone)) {
                continue;
            }
            if (phoneVerifyInfo.verified) {
                selectPhone(phoneVerifyInfo);
                this.lastVerifiedPhone = "";
            }
            break;
        }
        reloadPhoneList();
    }

    /**
     * Rows are rebuilt in a fixed order: VOIPIn, stored numbers, No CallerId, Add CallerId.
     * selectedInfo is matched to the caller id with a case-sensitive equals, and a later stored
     * match overwrites an earlier VOIPIn match. phoneNumberListener is told about the account info
     * on every reload.
     */
    private void reloadPhoneList() {
        CLock.getInstance().myLock();
        try {
            this.selectedInfo = null;
            this.phoneVerifyInfos.clear();
            String callerId = getApp().userAccountHandler.getCallerId();
            UserAccount.PhoneNumberInfo info = getApp().userAccountHandler.getPhoneNumberInfo();
            if (info.VoipInNr != null && info.VoipInNr.length() > 0) {
                // The VOIPIn row is rebuilt on each reload and is always marked verified, so it
                // can be selected without the wizard.
                UserAccount.PhoneVerifyInfo value = new UserAccount.PhoneVerifyInfo(
                        new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn, info.VoipInNr), true);

                if (value.phoneInfo.phoneNr.equals(callerId)) {
                    this.selectedInfo = value;
                }

                this.phoneVerifyInfos.add(value);
            }
            for (UserAccount.PhoneVerifyInfo pvi : info.phoneVerifyInfoList) {
                if (pvi.phoneInfo.phoneNr.equals(callerId)) {
                    this.selectedInfo = pvi;
                }
            }
            this.phoneVerifyInfos.addAll(info.phoneVerifyInfoList);


            this.phoneVerifyInfos.add(noCallerIdEntry);
            this.phoneVerifyInfos.add(addCallerIdEntry);

            showList(this.phoneVerifyInfos);

            phoneNumberListener.onPhoneNumberSelected(this, info);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * A new adapter is made over the same list instance each time, with hideNotVerified false, so
     * unverified labels stay visible.
     */
    private void showList(ArrayList<UserAccount.PhoneVerifyInfo> list) {
        CallerIdAdapter adapter = new CallerIdAdapter(getActivity(),R.layout.listview_row_callerid_item, list,false);
        this.phoneListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts only when the child back stack is non-empty; otherwise it returns false and leaves back
     * handling to the caller. The last non-null fragment in the child manager gets the first
     * chance to handle the press. If it declines, one entry is popped, and a failure there is
     * logged and reported as unhandled.
     */
    @Override
    public boolean handleBackPressed() {
        Boolean isHandled = false;
        FragmentManager fm = this.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            android.support.v4.app.Fragment currentFragment = null;
            java.util.List<Fragment> fragments = fm.getFragments();

            if (fragments != null) {
                for (android.support.v4.app.Fragment frag:fragments) {
                    if (frag == null) {
                        // A null slot keeps the previous fragment, so a trailing null cannot clear
                        // the candidate.
                        frag = currentFragment;
                    }
                    currentFragment = frag;
                }
            }

            if (currentFragment != null) {
                isHandled = ((TabBaseFragment)currentFragment).handleBackPressed();
            }

            if (!isHandled) {
                try {
                    fm.popBackStack();
                    isHandled = true;
                }
                catch (Exception ex) {
                    Logger.debug("VERIFY","onBackPressed() Failed -> error: "+ex.getMessage());
                }
            }
        }
        return isHandled;
    }

    /**
     * Called when verification ends. Any exception from the pop, such as popBackStackImmediate's
     * IllegalStateException after state is saved, is logged and swallowed.
     */
    private void popBackstack() {
        try
        {
            FragmentManager fm = this.getChildFragmentManager();

            // pop back to (and including) the first back stack entry
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), 1);
            }
        }
        catch (Exception ex)
        {
            Logger.debug("VERIFY","Error: "+ex.getMessage());
        }
    }

    /**
     * The host context must implement both NavigationListener and PhoneNumberListener; otherwise
     * attachment fails with a ClassCastException. Clicks and reloads call these listeners.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.navigationListener = (TabBaseFragment.NavigationListener) context;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }

        try {
            this.phoneNumberListener = (TabBaseFragment.PhoneNumberListener) context;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnUpdateVerifiedNumberListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.navigationListener = null;
        this.phoneNumberListener = null;
    }

    /**
     * Hides the main pane only in portrait, leaving it visible in landscape; showMainPane restores
     * it in any orientation.
     */
    @Override
    public void hideMainPane() {
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if ((mainPane != null)) {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if ((mainPane != null)) {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws each row from the fragment's phoneVerifyInfos by position instead of getItem; showList
     * makes these the same list. The radio state reads the fragment's selectedInfo.
     */
    private class CallerIdAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {

        private boolean hideNotVerified = false;

        public CallerIdAdapter(Context context, int resourceId, ArrayList<UserAccount.PhoneVerifyInfo> pvis, boolean hideNotVerified) {
            super(context, resourceId, pvis);
            this.hideNotVerified = hideNotVerified;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                // Inflates only when no recycled row is given; a recycled row is reused and all
                // its fields are reset below.
                LayoutInflater vi = CallerIdFragment.this.getLayoutInflater((Bundle) null);
                v = vi.inflate(R.layout.listview_row_callerid_item, parent,false);
            }

            UserAccount.PhoneVerifyInfo phoneVerifyInfo = CallerIdFragment.this.phoneVerifyInfos.get(position);
            // The tag lets the context menu find the entry behind a long-pressed row.
            v.setTag(phoneVerifyInfo);


            TextView phoneType = (TextView) v.findViewById(R.id.phone_type);
            TextView phoneNumber = (TextView) v.findViewById(R.id.phone_number);
            TextView phoneVerified = (TextView) v.findViewById(R.id.phone_verified);
            TextView phoneNotVerified = (TextView) v.findViewById(R.id.phone_notverified);
            ImageView ivRadioIcon = (ImageView) v.findViewById(R.id.pr_radio_icon);
            RelativeLayout phonerowlayout = (RelativeLayout) v.findViewById(R.id.phonerowlayout);

            // Unlike the No CallerId row, the add row shows an add icon in place of a radio.
            if (phoneVerifyInfo == addCallerIdEntry) {
                phoneNumber.setVisibility(View.GONE);
                phoneVerified.setVisibility(View.GONE);
                phoneNotVerified.setVisibility(View.GONE);

                phoneType.setText(getAppResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                ivRadioIcon.setImageResource(R.drawable.ic_add_white_48dp);
                phonerowlayout.setBackgroundColor(ContextCompat.getColor(getHostActivity(), R.color.ListRowDisabled));
            } else if (phoneVerifyInfo == noCallerIdEntry) {
                phoneNumber.setVisibility(View.GONE);
                phoneVerified.setVisibility(View.GONE);
                phoneNotVerified.setVisibility(View.GONE);

                phoneType.setText(getAppResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                phonerowlayout.setBackgroundColor(ContextCompat.getColor(getHostActivity(), R.color.ListRowDisabled));

                // No CallerId is checked exactly when no entry matched the caller id.
                if (CallerIdFragment.this.selectedInfo == null)
                    ivRadioIcon.setImageResource(R.drawable.btn_radio_checked_24dp);
                else
                    ivRadioIcon.setImageResource(R.drawable.btn_radio_unchecked_24dp);
            } else {
                phoneNumber.setVisibility(View.VISIBLE);
                phoneType.setText(phoneVerifyInfo.phoneInfo.phoneNrType.toString());
                phoneNumber.setText(phoneVerifyInfo.phoneInfo.phoneNr);
                // A verified row is checked only if it is the very instance held in selectedInfo;
                // an unverified row gets a disabled radio.
                if (phoneVerifyInfo.verified) {
                    phoneNotVerified.setVisibility(View.GONE);
                    phoneVerified.setVisibility(View.VISIBLE);

                    if (phoneVerifyInfo == CallerIdFragment.this.selectedInfo)
                        ivRadioIcon.setImageResource(R.drawable.btn_radio_checked_24dp);
                    else
                        ivRadioIcon.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                } else {
                    phoneNotVerified.setVisibility(View.VISIBLE);
                    phoneVerified.setVisibility(View.GONE);
                    ivRadioIcon.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }

                // For VOIPIn, both status labels are hidden after being set above, leaving only
                // the radio.
                if ( phoneVerifyInfo.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn )
                {
                    phoneVerified.setVisibility(View.GONE);
                    phoneNotVerified.setVisibility(View.GONE);
                }
            }

            // Runs after all branches, so it overrides any not-verified label set above.
            if (hideNotVerified) phoneNotVerified.setVisibility(View.GONE);

            return v;
        }
    }
}
