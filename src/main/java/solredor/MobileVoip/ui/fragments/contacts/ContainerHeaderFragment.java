package solredor.MobileVoip.ui.fragments.contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterDialog;
import solredor.VoipStunt.R;

/**
 * Header bar for the contacts screen, holding the search, add-contact and filter buttons.
 */
public class ContainerHeaderFragment extends TabBaseFragment {

    // String variable to hold the search text
    private static String searchText;
    // This is the search button
    private ImageButton searchButton;
    // Search input field - this is the view that is used to search for contacts.
    private EditText searchInput;
    // This allows to reference the dialog that is used to add a filter for the contacts
    private ContactFilterDialog filterPopup;
    // This allows to reference the 'Add Contact' button
    private ImageButton addContactButton;
    // This allows to reference the 'Filter Contact' button
    private ImageButton filterButton;


    /**
     * Initialize our instance with the values of the current context
     *
     * @return fragment with bundled parameters
     */
    public static final ContainerHeaderFragment newInstance() {
        Logger.info("CONTAINER", "ContainerHeaderFragment > newInstance");
        ContainerHeaderFragment myExtendedFragment = new ContainerHeaderFragment();
        return myExtendedFragment;
    }

    public ContainerHeaderFragment() {
        Logger.info("CONTAINER", "Constructor Container Footer Fragment");

    }

    public static int getLayoutIds() {
        return R.layout.fragment_container_header;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {


        View rootView = inflater.inflate(ContainerHeaderFragment.getLayoutIds(),
                container, false);

        // Start: Search button handling
        searchButton = (ImageButton) rootView.findViewById(R.id.imagebuttonsearch);
        // The tint is applied here, which needs an attached host activity.
        searchButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));

        searchInput = (EditText) rootView.findViewById(R.id.edittextsearchinput);
        // When the user presses the search button, we should show the search input field and set the focus in it
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Search Contact");
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                analyticsService.trackEvent
                        (getHostActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1));
            }
        });

        // When the user removes the focus from the edit control - we say that he has finished searching.
        // If there is no text present in the control we should hide it again.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchInput.clearFocus();
                    if(searchInput.getText() == null || searchInput.getText().length() == 0) {
                        searchInput.setVisibility(View.GONE);
                    }
                    // Losing focus ends the search. An empty field is hidden again and the soft
                    // keyboard is dismissed. Gaining focus shows the keyboard implicitly.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                else{
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Now we want to listen for any text changed and force the contact list and callType log list
        // to be filtered using the current string.
        searchInput.addTextChangedListener(new TextWatcher() {
                                               // The text from before each edit is kept so that a
                                               // broadcast is sent only when the text really
                                               // changed.
                                               String previousText = "";

                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                   Logger.info("CONTAINER", "[" + getClass().getName() + "] > onTextChanged() -> s: '" + s + "' before: " + before + ", count: " + count);
                                               }

                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                   previousText = s.toString();
                                                   Logger.info("CONTAINER", "[" + getClass().getName() + "] > beforeTextChanged() -> s: '" + s + "' count: " + count + ", after: " + after);
                                               }

                                               public void afterTextChanged(Editable s) {
                                                   Logger.info("CONTAINER", "[" + getClass().getName() + "] > afterTextChanged() -> old: '" + previousText + "', new: '" + s.toString() + "'");
                                                   // searchText is static, so the query survives
                                                   // recreation of this fragment. applyActionBarButtons
                                                   // restores it into the field.
                                                   searchText = s.toString();
                                                   if (previousText.compareTo(s.toString()) != 0) {
                                                       // Prepare broadcast intent
                                                       Intent broadcastIntent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
                                                       broadcastIntent.putExtra("UpdateContacts", true);
                                                       broadcastIntent.putExtra("SearchText", s.toString());
                                                       getHostActivity().sendBroadcast(broadcastIntent);
                                                   }
                                               }
                                           }

        );
        // End: Search button handling

        // Start: Navigate to the system 'add new contact' screen
        addContactButton = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactadd);
        addContactButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Add Contact");

                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // Resolvability is checked first, and the catch covers the activity disappearing
                // between that check and the start. Both paths show the same failure toast, with
                // different second arguments.
                if (BaseActivity.canResolveIntent(getHostActivity(), addContactIntent)) {
                    try {
                        analyticsService.trackEvent
                                (getHostActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                        getHostActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
                                        getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1));
                        getHostActivity().startActivity(addContactIntent);
                    } catch (ActivityNotFoundException ex) {
                        getApp().userAccountHandler.showDialog(getAppResources()
                                .getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 1, 0);
                    }
                } else {
                    getApp().userAccountHandler.showDialog(getAppResources()
                            .getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 0, 0);
                }

            }
        });
        // End: Navigate to the system 'add new contact' screen

        // Start: Filter button handling
        filterPopup = ContactFilterDialog.create(getHostActivity());
        filterButton = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactfilter);
        filterButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));
        filterButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Show the contact filter popup menu
             */
            @Override
            public void onClick(View v) {
                Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Filter Contact");

                // De-select current search
                searchInput.setText("");
                searchInput.setVisibility(View.GONE);

                int[] location = new int[2];
                int statusBarHeight = getStatusBarHeight();
                // Position the popup under the icon
                v.getLocationOnScreen(location);
                analyticsService.trackEvent
                        (getHostActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1));
                // This allows to define the area where the popup menu is allowed to show
                filterPopup.showAt(location[1] - statusBarHeight, location[0] + v.getWidth(), v.getHeight(), getNavigationBarHeight());
            }
        });
        // End: Filter button handling

        // Hide the keyboard again and set the focus to the containing layout
        this.hideKeyboard(true);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > ");

        // Hide the keyboard again and set the focus to the containing layout
        this.hideKeyboard(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > ");

        filterPopup.dismiss();
    }

    /**
     * This function hides the keyboard
     */
    @Override
    public void hideKeyboard(boolean isVisible) {
        // With false this does nothing: the base hideKeyboard is skipped and the buttons are not
        // reset.
        if (isVisible) {
            super.hideKeyboard(isVisible);

            Intent intent = new Intent();
            intent.putExtra("ShowActionBarButtons", true);
            intent.putExtra("SearchButtonVisible", true);
            intent.putExtra("AddContactButtonVisible", true);
            intent.putExtra("FilterContactButtonVisible", true);
            applyActionBarButtons(intent);
        }
    }

    private void applyActionBarButtons(Intent intent) {
        Boolean addContactVisible = false;
        Boolean searchButtonVisible = false;
        Boolean filterContactVisible = false;

        if (intent == null) {
            Logger.debug("MobileVOIP", "Missing intent for showing ActionBar Buttons");
            return;
        }

        // Show the relevant buttons in the action bar
        searchButtonVisible = intent.getBooleanExtra("SearchButtonVisible", false);
        addContactVisible = intent.getBooleanExtra("AddContactButtonVisible", false);
        filterContactVisible = intent.getBooleanExtra("FilterContactButtonVisible", false);

        // Clear and reset search buttons
        searchInput.setVisibility(View.GONE);

        Logger.info("CONTAINER", "[" + getClass().getName() + "] > showActionBarButtons() > search: "
                + Boolean.toString(searchButtonVisible) + ", add contact: " + Boolean.toString(addContactVisible)
                + ", filter contact: " + Boolean.toString(filterContactVisible));
        // Start: search
        if (searchButtonVisible) {
            searchButton.setVisibility(View.VISIBLE);
            // If there is existing search text, show the control
            String userSearchText = ContainerHeaderFragment.searchText;
            Logger.error("SEARCH", "SearchText: " + userSearchText);

            if (userSearchText == null || userSearchText.length() == 0) {
                searchInput.setVisibility(View.GONE);
            } else {
                // setText fires the text watcher, which re-broadcasts the restored query if it
                // differs from what the field held.
                searchInput.setText(userSearchText);
                searchInput.setVisibility(View.VISIBLE);
            }

        } else {
            // When search is disabled, the contacts search filter is cleared as well. searchText
            // keeps its value.
            getApp().contactsSync.setFilter("");
            searchButton.setVisibility(View.GONE);
        }
        // End: search

        // Start: Add Contact
        if (addContactVisible) {
            this.addContactButton.setVisibility(View.VISIBLE);
        } else {
            this.addContactButton.setVisibility(View.GONE);
        }
        // End: Add Contact

        // Start: Filter Contact
        if (filterContactVisible) {
            filterButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.GONE);
        }
        // End: Filter Contact
    }

    /**
     * Reads the live field, not the static searchText. Returns false before the view is created.
     */
    public boolean hasSearchText() {
        boolean hasText = false;

        if (searchInput != null) {
            Editable searchText = searchInput.getText();
            if (searchText != null) {
                if (!searchText.toString().isEmpty()) {
                    hasText = true;
                }
            }
        }

        return hasText;
    }


}
