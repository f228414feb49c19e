/*
 * The app's log-in screen: MainActivity/DrawerBaseActivity/TabBaseFragment/CallController open it,
 * AppUserControl refills its SIP provider list through fillSipProviderSpinner().
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AccountActions.DialogContent.DialogButton;
import solredor.MobileVoip.sms.AppUserControl;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.HomeFragment;
import solredor.VoipStunt.R;

public class LoginFragment extends DetailFragment {

    private Spinner providerSpinner;
    private EditText userNameField;
    private EditText passwordField;

    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }

    public LoginFragment() {
        title = "Log In";
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        title = getResources().getString(R.string.LayoutSettings_ButtonTextLogIn);

        providerSpinner = (Spinner) view.findViewById(R.id.login_provider);
        userNameField = (EditText) view.findViewById(R.id.login_username);
        passwordField = (EditText) view.findViewById(R.id.login_password);

        Button loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOn();
            }
        });

        View registerLink = view.findViewById(R.id.login_register);
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new RegistrationFragment());
            }
        });

        getApp().userAccountHandler.getSipProviders();
        fillSipProviderSpinner();
        return view;
    }

    /**
     * Refills the provider list from the last list AppUserControl received; the list is hidden while
     * there is none. The engine is asked for a new list once, when the screen is built.
     */
    public void fillSipProviderSpinner() {
        if (providerSpinner == null || getApp() == null) {
            return;
        }
        String[] providers = getApp().userAccountHandler.getLastSipProviders();
        ArrayList<String> items = new ArrayList<String>();
        if (providers != null) {
            for (String provider : providers) {
                items.add(provider);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(adapter);
        providerSpinner.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the fields as the registration screen does, stores the account and starts the log-on.
     * The outcome arrives as a CURRENT_USER_STATE broadcast.
     */
    private void logOn() {
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        AppUserControl userControl = getApp().userAccountHandler;

        if (userName.length() == 0) {
            userControl.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return;
        }
        if (password.length() == 0) {
            userControl.showConfirmDialog(getAppResources().getString(R.string.Global_DialogTitleWarning), getAppResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return;
        }

        String provider = null;
        if (providerSpinner != null && providerSpinner.getSelectedItem() != null) {
            provider = providerSpinner.getSelectedItem().toString();
        }

        hideKeyboard(false);
        CLock.getInstance().myLock();
        try {
            if (userControl.setUserAccount(userName, password, provider, null, 0, null, 0)) {
                int result = userControl.startSignIn(userName);
                Logger.info("LOGIN", "[" + getClass().getName() + "] startSignIn result=" + result);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        super.registerBroadcastReceivers(registry);

        // Once logged on, the drawer's home entry replaces this screen.
        registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                BaseActivity activity = getHostActivity();
                if (userState == IUserAccount.UserState.LoggedOn && activity instanceof DrawerBaseActivity) {
                    // A completed log-on ends the first run: the next start opens Home.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("FirstTimeRun", false).apply();
                    ((DrawerBaseActivity) activity).selectFragment(HomeFragment.class);
                }
            }
        });
    }
}
