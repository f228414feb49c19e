/*
 * Collects a country, a local number and a number type for a caller ID and hands them to the
 * parent wizard fragment. The country is picked as a single token in the country field; adding or
 * removing that token sets or clears the selected country and writes its calling code into the
 * prefix field. On resume the form can be prefilled by splitting the wizard's stored number into a
 * country code and a local part. If no country is selected yet, one is taken from the SIM's
 * country or the account's country code. Pressing verify checks the fields, stores prefix plus
 * number and the type on the wizard, and moves it to the method step.
 */
package solredor.MobileVoip.ui.fragments.callerid2;

import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import solredor.MobileVoip.sms.AccountActions.DialogContent.DialogButton;
import solredor.MobileVoip.sms.Countries.Country;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipStunt.R;

import java.util.ArrayList;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Wizard of adding a CallerID.
 * Fragment for Entering Information about the Phone Number
 */
public class CallerIdInfoFragment extends TabBaseFragment implements TokenCompleteTextView.TokenListener {

    private EditText phoneNumberEdit;
    private CountryTextView countryView;
    private EditText prefixEdit;
    private Button verifyButton;
    private Button moreInfoButton;
    private Spinner typeSpinner;
    private ArrayAdapter<CharSequence> typeAdapter;
    /**
     * Country whose code is in the prefix field. While it is null, verify only shows a dialog
     * asking for a country. It is set by selectCountry and cleared by clearCountry.
     */
    private Country selectedCountry;
    /**
     * Parent wizard, taken from getParentFragment in onAttach and cleared in onDetach. Both the
     * verify handler and the prefill path read or write the number through it.
     */
    private VerificationWizardFragment details = null;

    /**
     * Digits left after the matched country code is removed from the wizard's number. It stays
     * null until detectCountryCode finds a match.
     */
    private String localNumber = null;
    private Country matchedCountry = null;
    /**
     * Set by the wizard through setNeedsPrefill. Nothing in this class resets it, so while it is
     * true every resume tries to fill the form again.
     */
    private boolean needsPrefill = false;

    //TokenListener
    @Override
    public void onTokenRemoved(Object token) {
        // The token is cast to Country, so the country field must only hold Country objects.
        clearCountry((Country) token);
    }

    @Override
    public void onTokenAdded(Object token) {
        selectCountry((Country) token);
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        phoneNumberEdit = (EditText) view.findViewById(R.id.phone_number);
        prefixEdit = (EditText) view.findViewById(R.id.CallerIDPhoneNumberPrefix);
        verifyButton = (Button) view.findViewById(R.id.button_verify);
        moreInfoButton = (Button) view.findViewById(R.id.button_moreinfo);
        typeSpinner = (Spinner) view.findViewById(R.id.spinner_callerid_type);
        countryView = (CountryTextView) view.findViewById(R.id.textview_callerid_country);
        phoneNumberEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        typeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.type_array, R.layout.dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        typeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

        // Duplicates are allowed, but the token limit of one keeps at most one country in the
        // field. The token stays expanded, and suggestions start after one typed character.
        countryView.allowDuplicates(true);
        countryView.allowCollapse(false);
        countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);
        // Every text change sends the COUNTRY_CHANGED broadcast. The receiver registered below
        // answers it by refreshing the country field.
        countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getHostActivity().sendBroadcast(intent);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignore
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //ignore
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: country, then number, then type. Each failed check
                // shows one dialog and stops the click.
                if (selectedCountry != null) {
                    String phoneNumber = phoneNumberEdit.getText().toString();
                    if (phoneNumber == null || phoneNumber.isEmpty()) {
                        getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), 1, Gravity.CENTER);
                        return;
                    }
                    // The number is appended to the prefix text exactly as typed; for example,
                    // "+31" and "612345678" give "+31612345678". Nothing is stripped here.
                    String fullPhoneNumber = prefixEdit.getText().toString() + phoneNumber;
                    UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
                    if (typeSpinner.getSelectedItem() != null) {
                        // The spinner's item text must equal a PhoneNumberType constant name,
                        // because valueOf throws IllegalArgumentException for any other string.
                        phoneNumberType = UserAccount.PhoneNumberType.valueOf(typeSpinner.getSelectedItem().toString());
                        analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                    } else {
                        getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), 1, Gravity.CENTER);
                        return;
                    }

                    // This needs details, which is set only while the fragment is attached; it is
                    // null after onDetach().
                    details.setPhoneNumber(fullPhoneNumber, prefixEdit.getText().toString());
                    details.setPhoneNumberType(phoneNumberType);
                    // The wizard moves on only after both the number and the type are stored on
                    // it.
                    details.showSelectMethodStep();
                } else {
                    getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), 1, Gravity.CENTER);
                }
            }

        });
        moreInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo),
                        getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                // The message is formatted with the account's user name, and the dialog's OK
                // handler is empty.
                getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.RegistrationActivity_Moreinfo), String.format(getAppResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong),
                                getApp().userAccountHandler.getAccountInfo().sUserName),
                        new DialogButton(
                                getResources().getString(R.string.Global_ButtonTextOk),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        ), null);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three fields are prefilled only when three things hold: the wizard's number split at
        // a known country code, a non-empty local part remains, and the wizard already has a
        // number type.
        if (this.needsPrefill) {
            detectCountryCode();
            if (this.localNumber != null && !this.localNumber.isEmpty() && this.matchedCountry != null && this.details.getPhoneNumberType() != null) {
                // Selects the spinner entry that matches the string form of the wizard's type.
                int indexPos = this.findSpinnerPosition(typeSpinner, this.details.getPhoneNumberType().toString());
                typeSpinner.setSelection(indexPos);
                phoneNumberEdit.setText(this.localNumber);
                // Adding the token fires onTokenAdded, which calls selectCountry and fills in the
                // prefix from the matched country.
                countryView.addObject(this.matchedCountry);
            }
        }

        // This fallback runs only while no country is selected, for example when prefill did not
        // add a token. The SIM's ISO country is tried first, then the account's numeric country
        // code.
        try {
            TelephonyManager manager = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if( manager != null && selectedCountry == null )
            {
                String CountryID= manager.getSimCountryIso();
                // A null or empty ISO string counts as no SIM country.
                if( CountryID != null && !CountryID.contentEquals("") )
                {
                    selectedCountry = getApp().configurationStore.findCountry(CountryID);
                }
                else {
                    //Use details form the users account
                    int iCountryCode = UserAccount.getInstance().GetCurrentCountryCode();
                    selectedCountry = getApp().configurationStore.getCountryByCode(iCountryCode);
                }

                if( selectedCountry != null )
                {
                    // If the found country has no code, selectCountry sets selectedCountry back to
                    // null and leaves the prefix unchanged.
                    countryView.addObject(selectedCountry);
                    selectCountry(selectedCountry);
                }
            }
        } catch (Throwable error) {
            // Any error, such as a failing telephony lookup, is only logged at verbose level, and
            // the form is left without a country.
            Logger.verbose("mobilevoip", "onCreate - Exception caught", error);
        }
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        super.registerBroadcastReceivers(registry);
        // Pairs with the text watcher in onCreateView: each country text change ends up refreshing
        // the country field.
        registry.register("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                countryView.refresh();
            }
        });
    }

    /**
     * Keeps the country only when it has a code, and writes "+" plus that code into the prefix
     * field. A country without a code leaves selectedCountry null and the prefix as it was. A null
     * country throws on the code check.
     */
    public void selectCountry(Country country) {
        selectedCountry = country;
        if( selectedCountry.code != null )
        {
            prefixEdit.setText("+"+selectedCountry.code);
            countryView.clearFocus();
        }
        else {
            selectedCountry = null;
        }
    }

    /**
     * The removed token itself is ignored; the selection and the prefix are cleared whatever it
     * was.
     */
    public void clearCountry(Country country) {
        selectedCountry = null;
        prefixEdit.setText("");
    }


    @Override
    public void onAttach(Context host) {
        super.onAttach(host);
        // This cast requires the fragment to be a child of a VerificationWizardFragment; any other
        // parent throws ClassCastException here.
        this.details = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.details = null;
    }

    // Splits the wizard's phone number into the longest matching country calling code and the local part
    private void detectCountryCode() {
        // When there is nothing to split or no code matches, localNumber and matchedCountry keep
        // the values from any earlier run.
        if (this.details == null || this.details.getPhoneNumber() == null || this.details.getPhoneNumber().isEmpty()) {
            return;
        }
        // The plus is removed first, so the digits can be compared with country codes stored
        // without one; selectCountry adds the plus back only for display.
        String number = PhoneNumberUtils.normalizeNumber(this.details.getPhoneNumber().replace("+", ""));
        ArrayList<Country> countries = (ArrayList<Country>) getApp().configurationStore.getCountries();
        Country match = null;
        // The longest matching code wins. For "12685551234", with codes "1" and "1268" both
        // matching, "1268" is kept and the local part becomes "5551234".
        for (Country country : countries) {
            if (country.code != null && number.startsWith(country.code)) {
                if (match == null || match.code.length() < country.code.length()) {
                    match = country;
                }
            }
        }
        if (match != null) {
            this.localNumber = number.substring(match.code.length());
            this.matchedCountry = match;
        }
    }

    /**
     * The flag must be set before onResume to affect that resume.
     */
    public void setNeedsPrefill(boolean needsPrefill) {
        this.needsPrefill = needsPrefill;
    }
}
