/*
 * Lets a user pick a provider from a server-supplied list, fill in account details and submit a
 * new-user registration, with progress and result dialogs along the way. The chosen provider is
 * held in brandId, productId, wxxProductId and label. Those values and the form entries are
 * written to the arguments bundle on pause or save and read back in onCreate(). Three broadcasts
 * drive it. PROVIDER_LIST_STATE feeds the loading dialogs and the list adapter, REGISTRATION
 * delivers the outcome to onRegistrationResult(), and COUNTRY_CHANGED refreshes the country field.
 * In portrait, list taps, the labels button and back presses switch between the provider list pane
 * and the form pane according to detailVisible.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.providers.ProviderRegistry;
import solredor.MobileVoip.providers.VoipProvider;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AccountActions.DialogContent.DialogButton;
import solredor.MobileVoip.sms.AppUserControl;
import solredor.MobileVoip.sms.Countries;
import solredor.MobileVoip.sms.Countries.Country;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Fragment which provide user registration functionality
 */
public class RegistrationFragment extends TabBaseFragment implements TokenCompleteTextView.TokenListener {

    /**
     * Rebuilt on every updateProviderList() call; the list click handler reads the tapped entry
     * back through it by position.
     */
    private ProviderAdapter adapter;

    /**
     * Display name of the chosen provider. validateInput() blocks registration while it is null or
     * empty, and the rates button picks its page from it.
     */
    private String label = null;
    /**
     * Filled only by restoreState() and applied in onResume() when non-empty. A blank saved phone
     * number falls back to the SIM line number, and a blank user name leaves the field as it is.
     */
    private String savedUserName = null;
    private String savedPhoneNumber = null;

    private TextView headerText = null;

    private EditText userNameField = null;
    private EditText passwordField = null;
    private EditText repeatPasswordField = null;

    private EditText emailField = null;

    private CountryTextView countryView = null;

    private EditText phonePrefixField = null;

    private EditText phoneField = null;

    private Button registerButton = null;

    private Button ratesButton = null;

    private Button labelsButton = null;
    private ListView providerList = null;
    private View mainPane = null;
    private View detailPane = null;

    /**
     * One dialog shared by the provider-loading message and the registration wait message.
     * dismissDialog() nulls it, so the next show creates a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * Server provider list; stays null until the account handler returns one.
     */
    private ArrayList<AccountActions.NamedEntry> providers = null;

    /**
     * defaultWxxSet turns true once onResume() applies the fixed default product. It hides the
     * loading dialog, changes back handling and shows labelsButton on the form.
     * displayProviderHint holds back the help dialog until the list is opened. loadingProviders is
     * true from a Receiving state until resetProgress().
     */
    private boolean defaultWxxSet = false;
    private boolean displayProviderHint = false;
    private boolean loadingProviders = false;

    /**
     * Set through the single country token. Its id is sent with the registration and its code
     * fills the prefix field.
     */
    private Country selectedCountry = null;
    /**
     * The value -1 means no provider yet. A list tap copies the entry's flags, count and sortOrder
     * into brandId, productId and wxxProductId.
     */
    private int brandId = -1;
    private int productId = -1;
    private int wxxProductId = -1;

    /**
     * Tells which pane portrait shows: true for the form, false for the provider list.
     */
    private Boolean detailVisible = false;

    /**
     * Static, so the layout id can be had without an instance; onCreateView() inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_register_label;
    }

    /**
     * The title set here is replaced by the localized string in onCreateView(). The empty bundle
     * gives saveState() somewhere to write.
     */
    public RegistrationFragment() {
        title = "Registration";
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring runs only when the system passes saved state, and args then switches to the
        // arguments bundle where saveState() stored the values. On a first creation args stays
        // null and nothing is restored.
        Bundle args = savedInstanceState;
        if (savedInstanceState != null) {
            args = getArguments();
        }

        if (args != null) {
            restoreState(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Trace.log(this, "onCreateView - Start");

        title = getResources().getString(R.string.register_fragment_title);

        View view = inflater.inflate(getLayoutIds(), container, false);

        providerList = (ListView) view.findViewById(R.id.ListViewSelectLabel);

        mainPane = view.findViewById(R.id.main_pane);
        detailPane = view.findViewById(R.id.detail_pane);

        // In portrait, picking a provider also hides the list and opens the form.
        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountActions.NamedEntry p = adapter.getProvider(position);

                brandId = p.flags;
                productId = p.count;
                wxxProductId = p.sortOrder;
                label = p.name;

                // compareToIgnoreCase("") differs from 0 for any non-empty label, so only a real
                // name updates the header.
                if (label != null && label.compareToIgnoreCase("") != 0) {
                    headerText.setText(String.format(getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
                }

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                }
            }
        });

        headerText = (TextView) view.findViewById(R.id.RegistrationTextViewHeader);

        userNameField = (EditText) view.findViewById(R.id.RegistrationEditTextUserName);

        passwordField = (EditText) view.findViewById(R.id.RegistrationEditTextPassword);
        repeatPasswordField = (EditText) view.findViewById(R.id.RegistrationEditTextRepeatPassword);

        passwordField.addTextChangedListener(passwordWatcher);
        repeatPasswordField.addTextChangedListener(passwordWatcher);

        emailField = (EditText) view.findViewById(R.id.RegistrationEditTextEmail);
        countryView = (CountryTextView) view.findViewById(R.id.textview_registration_country);

        AccountManager am = AccountManager.get(getApp());

        for (Account account : am.getAccountsByType("com.google")) {
            Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
            if (emailPattern.matcher(account.name).matches()) {
                emailField.setText(account.name, TextView.BufferType.EDITABLE);
                break;
            }
        }

        countryView.allowDuplicates(true);
        countryView.allowCollapse(false);
        countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The country field accepts a single token. Adding or removing it calls onTokenAdded() or onTokenRemoved(), which
        // set or clear selectedCountry and the dialing prefix.
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);
        countryView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text edit broadcasts COUNTRY_CHANGED. The receiver registered below then
                // calls countryView.refresh() outside of the text-change callback.
                Intent localIntent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getHostActivity().sendBroadcast(localIntent);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phonePrefixField = (EditText) view.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);

        phoneField = (EditText) view.findViewById(R.id.RegistrationEditTextPhoneNumber);

        registerButton = (Button) view.findViewById(R.id.RegistrationButtonRegister);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput() shows a warning for the first rule that fails and returns false,
                // so nothing is sent in that case.
                if (validateInput()) {

                    String number;
                    // Builds the submitted number. For example, prefix "+44" with entry
                    // "7700900000" gives "+447700900000", while an entry that already starts with
                    // "+44" is sent as typed. An empty prefix field makes startsWith("") true, so
                    // the entry is sent unchanged.
                    if (phoneField.getText().toString().contentEquals("")) {
                        // No phone number set by user, keep empty
                        number = "";
                    } else if (phoneField.getText().toString().startsWith(phonePrefixField.getText().toString())) {
                        // Phone number probably already completed with country prefix
                        number = phoneField.getText().toString();
                    } else {
                        // Phone number does not contain country prefix
                        number = phonePrefixField.getText().toString() + phoneField.getText().toString();
                    }

                    // selectedCountry is non-null here because validateInput() only passes when it
                    // and its name are set. The outcome arrives later through the REGISTRATION
                    // broadcast.
                    getApp().userAccountHandler.createMvUser(wxxProductId, productId, brandId, userNameField.getText().toString(), passwordField.getText().toString(), selectedCountry.id, emailField.getText().toString(), number);

                    // Despite the argument, this shows the registration wait dialog;
                    // resetProgress() in onRegistrationResult() dismisses it.
                    setLoading(false);
                }
            }
        });

        ratesButton = (Button) view.findViewById(R.id.RegistrationButtonRates);

        ratesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A few known labels map to fixed pages. Any other label builds the host from the
                // label with blanks removed, so "My Voip" yields "MyVoip" in a .com address.
                if (label != null) {
                    Uri ratesUri;
                    if (label.compareToIgnoreCase("discountvoip uk") == 0) {
                        ratesUri = Uri.parse("https://www.rates-portal.example/rates");
                    } else if (label.compareToIgnoreCase("voipcheapcom") == 0) {
                        ratesUri = Uri.parse("http://www.voiceline.example/mobile_info/");
                    } else if (label.compareToIgnoreCase("voipcheapuk") == 0) {
                        ratesUri = Uri.parse("http://www.voiceline-uk.example/mobile_info/");
                    } else if (label.compareToIgnoreCase("sparvoip") == 0) {
                        // Replace blanks with nothing
                        ratesUri = Uri.parse(String.format("http://www.%s.de/mobile_info/", label.replace(" ", "")));
                    } else if (label.compareToIgnoreCase("nonoh") == 0) {
                        // Replace blanks with nothing
                        ratesUri = Uri.parse(String.format("http://www.%s.net/mobile_info/", label.replace(" ", "")));
                    } else {
                        // Replace blanks with nothing
                        ratesUri = Uri.parse(String.format("http://www.%s.com/mobile_info/", label.replace(" ", "")));
                    }
                    final Intent ratesIntent = new Intent(Intent.ACTION_VIEW, ratesUri);

                    // The view intent is started only if some activity can handle it. A failed
                    // resolution and an ActivityNotFoundException both show the same warning.
                    boolean intentIsResolved = BaseActivity.canResolveIntent(getHostActivity(), ratesIntent);

                    if (intentIsResolved) {
                        try {
                            getHostActivity().startActivity(ratesIntent);
                        } catch (ActivityNotFoundException e) {
                            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    } else {
                        getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                } else {
                    // No provider chosen yet, so the user is asked to pick one.
                    getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        labelsButton = (Button) view.findViewById(R.id.RegistrationButtonLabels);

        // findViewById returns null when the inflated layout has no such button, so the handler is
        // attached only when it exists.
        if (labelsButton != null) {
            labelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;

                    // Opening the list brings back the loading dialog while providers are still
                    // arriving; otherwise it shows the help hint that was held back.
                    if (loadingProviders) {
                        showLoadingDialog();
                    } else if (displayProviderHint) {
                        showProviderHelp();
                    }
                }
            });
        }

        Trace.log(this, "onCreateView - End");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The selection updates up to myUnlock() run under CLock's lock, the same one
        // onProviderListState() takes around its updates.
        CLock.getInstance().myLock();

        // No provider chosen yet: use the default one
        if (wxxProductId == -1) {
            // Fixed default product id. Setting defaultWxxSet and detailVisible with it makes the
            // form the first pane shown.
            wxxProductId = 142;
            if (wxxProductId > -1) {
                defaultWxxSet = true;
                detailVisible = true;
            }
        }

        // Fetched only while the list is null; later refreshes come from the Received broadcast.
        // With no list and the list pane showing, loading mode starts.
        if (providers == null) {
            providers = getApp().userAccountHandler.getProviderList();
        }

        if (providers != null) {
            updateProviderList(providers);
        } else if (!detailVisible) {
            setLoading(true);
        }

        // Resolves brandId, productId and label for the current wxxProductId, which after the
        // default or a restore came from no list tap.
        applyProviderSelection();

        // Still waiting for the registration result: show the progress dialog again
        if (getApp().userAccountHandler.getRegistrationResult().mCreating) {
            setLoading(false);
        }

        CLock.getInstance().myUnlock();

        // The telephony and field prefills run inside this try; any Throwable is logged and the
        // rest of the block is skipped.
        try {

            TelephonyManager tm = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                // A saved number takes priority over the SIM line number.
                if (savedPhoneNumber != null && (!savedPhoneNumber.isEmpty())) {
                    phoneField.setText(savedPhoneNumber);
                } else {
                    phoneField.setText(tm.getLine1Number());
                }


                // If the defined phone number does contain the
                // country code, remove it from the input field as the field has placeholder
                // for the country code
                if (phoneField.getText().toString().startsWith(phonePrefixField.getText().toString())) {
                    // For example, prefix "+31" and number "+31612345678" leave "612345678". An
                    // empty prefix field makes startsWith("") true, and substring(0) leaves the
                    // number unchanged.
                    phoneField.setText(phoneField.getText().toString().substring(phonePrefixField.getText().toString().length()));
                }

                // The country comes from the SIM's ISO code only when none was restored.
                // addObject() adds the token and selectCountry() sets the prefix, after the
                // stripping step above has already run.
                if (selectedCountry == null) {
                    String countryCode = tm.getSimCountryIso();

                    if (countryCode != null && !countryCode.contentEquals("")) {
                        Countries.Country countrySim = getApp().configurationStore.findCountry(countryCode);
                        if (countrySim != null) {
                            selectedCountry = countrySim;
                            countryView.addObject(selectedCountry);
                            selectCountry(selectedCountry);
                        }
                    }
                }
            }

            // If there is a saved username
            if (savedUserName != null && (!savedUserName.isEmpty())) {
                userNameField.setText(savedUserName);
            }

            // If the label is defined, set it as header
            if (label != null && (!label.isEmpty())) {
                headerText.setText(String.format(getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
            }

            // Pane switching applies only in portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                updatePaneVisibility();
            }

        } catch (Throwable ex) {
            Logger.verbose("mobilevoip", "onCreate - Exception caught", ex);
        }
    }

    /**
     * Shows exactly one of the two panes according to detailVisible. With the default product,
     * labelsButton appears only on the form so the user can reach the list.
     */
    private void updatePaneVisibility() {
        if (mainPane != null && detailPane != null) {
            if (!detailVisible) {
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);
                if (defaultWxxSet && labelsButton != null) {
                    labelsButton.setVisibility(View.GONE);
                }
            } else {
                mainPane.setVisibility(View.GONE);
                detailPane.setVisibility(View.VISIBLE);
                if (defaultWxxSet && labelsButton != null) {
                    labelsButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Searches the server list first; the first entry whose sortOrder equals wxxProductId wins.
     * The registry fallback has no break, so its last match wins. If neither matches, the fields
     * keep their earlier values and only the header may change.
     */
    private void applyProviderSelection() {

        boolean hintRequired = true;
        if (providers != null) {
            for (AccountActions.NamedEntry p : providers) {
                if (p.sortOrder == wxxProductId) {
                    brandId = p.flags;
                    productId = p.count;
                    wxxProductId = p.sortOrder;
                    label = p.name;
                    hintRequired = false;
                    break;
                }
            }
        }

        if (hintRequired) {
            // Provider not found in the server provider list: fall back to the locally known providers
            ProviderRegistry providerRegistry = ProviderRegistry.getInstance();
            for (VoipProvider p : providerRegistry.getProviders()) {
                if (p.getWxxProductId() == wxxProductId) {
                    brandId = p.getBrandId();

                    productId = p.getProductId();
                    wxxProductId = p.getWxxProductId();

                    label = p.getName();
                }
            }
        }

        // If the label is defined, set it as header
        if (label != null && label.compareToIgnoreCase("") != 0) {
            headerText.setText(String.format(getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
        }
    }

    /**
     * Closes any dialog and ends loading mode. Idle, Received and registration results all call
     * it.
     */
    private void resetProgress() {
        dismissDialog();
        loadingProviders = false;
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * With true it enters loading mode and shows the loading dialog only when no default product
     * is set, so the preset form is not covered. With false it shows the registration wait dialog,
     * reusing any open dialog and replacing its message.
     */
    private void setLoading(boolean set) {
        if (set) {
            loadingProviders = true;
            if (!defaultWxxSet) {
                showLoadingDialog();
            }
        } else {
            if (progressDialog == null) {
                progressDialog = ProgressDialog
                        .show(getActivity(), getResources().getString(R.string.hello),
                                getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage),
                                true, true);
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
        }
    }

    /**
     * Same reuse pattern; the message is set again because a reused dialog may still show the
     * registration text.
     */
    private void showLoadingDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog
                    .show(getActivity(), getResources().getString(R.string.hello),
                            getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage), true, true);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    /**
     * A null list clears the ListView's adapter.
     */
    private void updateProviderList(ArrayList<AccountActions.NamedEntry> prov) {

        if (prov != null) {
            adapter = new ProviderAdapter(getApp(), R.layout.listview_row_provider_item, prov);

            providerList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            providerList.setAdapter(null);
        }
    }

    /**
     * Cancels the pending provider list request and stores the current state into the arguments.
     */
    @Override
    public void onPause() {
        super.onPause();
        getApp().userAccountHandler.cancelProviderList();
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        saveState();
    }

    /**
     * All state is written into the fragment's own arguments bundle, not the outState passed to
     * onSaveInstanceState(). The constructor sets an empty bundle, so the arguments are always present. On
     * recreation, onCreate() reads them back through getArguments().
     */
    private void saveState() {
        Bundle args = getArguments();

        if (args != null) {
            // Keep the detail pane open if one of its fields has focus
            if (headerText.hasFocus()
                    || userNameField.hasFocus()
                    || passwordField.hasFocus()
                    || repeatPasswordField.hasFocus()
                    || phonePrefixField.hasFocus()
                    || emailField.hasFocus()
                    || phoneField.hasFocus()
                    || countryView.hasFocus()) {
                detailVisible = true;
            }

            args.putBoolean("DetailVisible", detailVisible);
            args.putInt("Brand", brandId);
            args.putInt("Product", productId);
            args.putInt("WxxProduct", wxxProductId);
            args.putString("Label", label);
            args.putString("UserName", userNameField.getText().toString());
            args.putString("PhoneNumber", phoneField.getText().toString());
            // putSerializable requires Country to be Serializable; restoreState() casts it back.
            args.putSerializable("Country", selectedCountry);
            args.putBoolean("DefaultWxxSet", defaultWxxSet);
            args.putBoolean("DisplayProviderHint", displayProviderHint);
        }
    }

    private void restoreState(Bundle args) {
        if (args != null) {
            // Missing keys fall back to defaults. Brand and Product become 0, but WxxProduct
            // becomes -1, so onResume() then applies the default provider.
            this.detailVisible = args.getBoolean("DetailVisible", false);
            this.brandId = args.getInt("Brand");
            this.productId = args.getInt("Product");
            this.wxxProductId = args.getInt("WxxProduct", -1);
            this.label = args.getString("Label");
            this.savedUserName = args.getString("UserName");
            this.savedPhoneNumber = args.getString("PhoneNumber");
            this.selectedCountry = (Country) args.getSerializable("Country");
            this.defaultWxxSet = args.getBoolean("DefaultWxxSet");
            this.displayProviderHint = args.getBoolean("DisplayProviderHint");
        }
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // Three receivers are registered: provider list state, registration result and country
        // text change.
        registry.register("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new ReceiverRegistry.IntentHandler() {

            @Override
            public void onIntent(Intent intent) {
                onProviderListState(intent);
            }
        });

        registry.register("solredor.Scydo.BroadCastId.REGISTRATION", new ReceiverRegistry.IntentHandler() {

            @Override

            public void onIntent(Intent intent) {
                // Missing extras fall back to a false result, error code 0 and null strings.
                boolean creationResult = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int creationErrorCode = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String creationResultText = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String creationHeaderText = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                onRegistrationResult(creationResult, creationErrorCode, creationResultText, creationHeaderText);
            }
        });
        registry.register("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new ReceiverRegistry.IntentHandler() {

            @Override
            public void onIntent(Intent intent) {
                countryView.refresh();
            }
        });
    }

    private boolean validateInput() {
        boolean result = false;

        if (label == null || label.length() == 0) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (userNameField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (userNameField.getText().toString().length() < 4) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (userNameField.getText().toString().length() > 39) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (passwordField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (emailField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else if (!emailField.getText().toString().contains("@") || !emailField.getText().toString().contains(".")) {
            getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        } else {
            // The last rule needs a selected country that has a name.
            if (selectedCountry != null && selectedCountry.name != null) {
                // Everything OK for activating the user.
                result = true;
            } else {
                getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_SelectYourCountryToast), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        }
        return result;
    }

    /**
     * Called from the REGISTRATION receiver; it first closes the wait dialog. The analytics
     * activity falls back to BaseActivity.lastInstance when no current instance is set.
     */
    void onRegistrationResult(boolean result, int errorCode, String resultText, String headerText) {
        resetProgress();

        BaseActivity activity = BaseActivity.instance != null ? BaseActivity.instance : BaseActivity.lastInstance;

        if (result) {
            getActivity();

            // -1 equals Activity.RESULT_OK.
            getActivity().setResult(-1);

            getApp().callEventHandler.setRegistrationPending(false);
            final AppUserControl appUserControl = getApp().userAccountHandler;

            if (activity != null) {
                analyticsService.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }

            final BaseActivity finalActivity = activity;
            // The success message is formatted with the entered user name and the provider label.
            // The buy-credit button acts only when the user is logged on: it tracks an event and
            // calls reset(). The close button does nothing.
            getApp().userAccountHandler.showConfirmDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), label), new DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                        if (finalActivity != null) {
                            analyticsService.trackEvent(finalActivity.getResources().getString(R.string.AnalyticsCategories_Registration),
                                    finalActivity.getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                    finalActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                        }
                        appUserControl.reset();
                    }
                }
            }), new DialogButton(getResources().getString(R.string.close), null));

            // Then asks the host activity to pop to the fragment named by getFragmentName().
            BaseActivity hostActivity = getHostActivity();
            hostActivity.popToFragment(new String[]{getFragmentName()});
        } else {
            // A failure is logged with its text and code, for example "Create result: <text>
            // (12)". The dialog shows the header and text from the broadcast.
            EventLog2.INSTANCE.log(EventLog2.EventType.Creation, String.format("Create result: %s (%d)", resultText, errorCode));

            if (activity != null) {
                analyticsService.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }

            getApp().userAccountHandler.showConfirmDialog(headerText, resultText, new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }


    /**
     * Called from onTokenAdded() and onResume(). Code "49" puts "+49" in the prefix field. A null
     * code clears the selection again and leaves the prefix field as it was.
     */
    public void selectCountry(final Country country) {

        selectedCountry = country;

        if (selectedCountry.code != null) {
            phonePrefixField.setText("+" + selectedCountry.code);
        } else {
            selectedCountry = null;
        }
    }

    /**
     * The argument is not used; any removal clears both the selection and the prefix.
     */
    public void clearCountry(Country country) {
        selectedCountry = null;

        phonePrefixField.setText("");
    }

    @Override
    public void onTokenRemoved(Object country) {
        clearCountry((Country) country);
    }

    @Override
    public void onTokenAdded(Object country) {
        selectCountry((Country) country);
    }

    /**
     * Text watcher which is called if the password changes
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0) {
                repeatPasswordField.setTextColor(ContextCompat.getColor(getHostActivity(), R.color.ContentTextIncorrect));
            } else {
                repeatPasswordField.setTextColor(ContextCompat.getColor(getHostActivity(), R.color.ContentText));
            }
        }
    };

    /**
     * Acts only in portrait and returns true when the press was consumed; false leaves it to the
     * host. With the default product it moves from the list to the form, closing the loading
     * dialog. Without it, it moves from the form to the list and shows any held-back hint.
     */
    @Override
    public boolean handleBackPressed() {
        boolean handled = false;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (defaultWxxSet) {
                if (!detailVisible) {
                    if (loadingProviders) {
                        dismissDialog();
                    }
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);

                    detailVisible = true;
                    handled = true;
                }
            } else {
                if (detailVisible) {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;
                    if (displayProviderHint) {
                        showProviderHelp();
                    }
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Shows the provider help. Only the second DialogButton slot gets a button; the first is null.
     */
    private void showProviderHelp() {
        getApp().userAccountHandler.showConfirmDialog(getResources().getString(R.string.RegistrationActivity_Hint), getResources().getString(R.string.RegistrationActivity_ProviderHelp), null, new DialogButton(getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok), null));
    }

    /**
     * A missing extra becomes -1 before fromValue() maps it. Idle ends loading and Receiving
     * starts it. Received ends loading and rebuilds the list. Without a default product the help
     * appears at once; with one, the hint is held back in displayProviderHint and the selection is
     * resolved against the new list.
     */
    public void onProviderListState(Intent intent) {

        CLock.getInstance().myLock();

        AccountActions.ReceiveState state = AccountActions.ReceiveState.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));

        switch (state) {
            case Idle:
                resetProgress();
                break;

            case Receiving:
                setLoading(true);
                break;

            case Received:
                resetProgress();
                providers = getApp().userAccountHandler.getProviderList();
                if (providers != null) {
                    updateProviderList(providers);
                    if (!defaultWxxSet) {
                        showProviderHelp();
                    } else {
                        displayProviderHint = true;
                        applyProviderSelection();
                    }
                }
                break;
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * List adapter that marks the first row of each run of providers sharing a first letter.
     */
    public class ProviderAdapter extends ArrayAdapter {

        private List<AccountActions.NamedEntry> providerItems;
        private int rowLayoutId;
        private String lastLetter = null;
        private String currentLetter = null;

        /**
         * Counts non-null entries during construction and serves as the position key in
         * sectionIndex.
         */
        int itemCount = 0;

        /**
         * Maps a row position to the letter shown above it; lint's suggestion to use a sparse
         * array is suppressed.
         */
        @SuppressLint("UseSparseArrays")
        HashMap<Integer, String> sectionIndex = new HashMap<Integer, String>();

        @Override
        public Object getItem(int position) {
            return getProvider(position);
        }

        /**
         * A row starts a section when its first character differs, ignoring case, from the
         * previous section's letter. For example "Alpha", "apex", "Beta" give {0: "A", 2: "B"}, so
         * "apex" joins the A section.
         */
        public ProviderAdapter(Context context, int textViewResourceId, List<AccountActions.NamedEntry> items) {
            super(context, textViewResourceId, items);
            rowLayoutId = textViewResourceId;
            providerItems = items;

            for (AccountActions.NamedEntry entry : providerItems) {
                if (entry != null && entry.toString() != null) {
                    currentLetter = entry.toString().substring(0, 1);

                    if (lastLetter == null || lastLetter.compareToIgnoreCase(currentLetter) != 0) {
                        sectionIndex.put(itemCount, currentLetter);
                        lastLetter = currentLetter;
                    }
                    itemCount++;
                }
            }
        }

        /**
         * Plain positional lookup; getItem() forwards here.
         */
        public AccountActions.NamedEntry getProvider(int position) {
            return providerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are inflated only when the ListView has no view to recycle. The inflater comes
            // from the fragment's getLayoutInflater(null) rather than from the adapter's context.
            if (v == null) {
                LayoutInflater layout = getLayoutInflater((Bundle) null);
                v = layout.inflate(rowLayoutId, null);
            }

            // At a section start the row shows the upper-cased letter and the separator line;
            // other rows hide both, which also clears them on recycled views.
            View providerLine = v.findViewById(R.id.ProviderLine);
            TextView providerName = (TextView) v.findViewById(R.id.TextViewProviderName);
            TextView indexLetter = (TextView) v.findViewById(R.id.TextViewIndexLetter);

            AccountActions.NamedEntry p = getProvider(position);

            if (p != null) {
                providerName.setText(p.name);

                if (sectionIndex.containsKey(position) && sectionIndex.get(position) != null) {
                    indexLetter.setVisibility(View.VISIBLE);
                    providerLine.setVisibility(View.VISIBLE);
                    indexLetter.setText(sectionIndex.get(position).toUpperCase());
                } else {
                    indexLetter.setVisibility(View.GONE);
                    providerLine.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }
}
