/*
 * Runs a setup wizard whose pages sit in one ViewFlipper. The wizard collects the user's own phone
 * number, shows the SIM and network countries, and can end by calling a receiver number passed in
 * the fragment arguments. onCreateView inflates the pages, gives the flipper to the static
 * WizardNavigator and wires each button to a showStep jump. onResume refreshes the state that can
 * change between visits: the receiver number, the countries, and whether the start button is
 * offered. Entering the number page goes through prefillPhoneNumber and leaving it forward goes
 * through validatePhoneNumber. wizardFinished is the single exit, shared by the finish button and
 * the call image.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.Countries;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.logging.Logger;
import solredor.VoipStunt.R;
import shared.MobileVoip.EnrichmentCallback;

import java.security.InvalidParameterException;

public class LocalAccessFragment extends TabBaseFragment 
{
    /**
     * Makes sure an arguments bundle exists from construction on, so a creator can put values such
     * as "phonenumber" straight into getArguments() before onResume reads them.
     */
    public LocalAccessFragment()
    {
        if (getArguments() == null) setArguments(new Bundle());
    }

    /**
     * Static so the layout resource can be looked up without an instance; onCreateView inflates
     * exactly this layout.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_localaccess_wizard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle)
    {
        rootView = inflater.inflate(getLayoutIds(), container, false);

        flipper = (ViewFlipper) rootView.findViewById(R.id.layout_local_access_view_flipper);
        // WizardNavigator keeps the flipper in a static field, so it always drives the most
        // recently inflated view; showStep must not run before this line has, or flipper is null.
        LocalAccessFragment.WizardNavigator.setFlipper(flipper);

        Drawable drawableLeft = ContextCompat.getDrawable(getHostActivity(), R.drawable.ic_arrow_back_white_36dp);
        drawableLeft.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);
        Drawable drawableRight=  ContextCompat.getDrawable(getHostActivity(), R.drawable.ic_arrow_forward_white_36dp);
        drawableRight.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        explainedImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImage.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));

        headerF1 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        headerF2 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        headerF3 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        headerF4 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        headerF5 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        headerF6 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        getStartedButton = (Button) rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // When the account cannot handle the LocalAccess action the click does nothing;
                // onResume also hides this button in that case.
                if (getApp().userAccountHandler.canHandleAction(AccountActions.UserAction.LocalAccess))
                {
                    analyticsService.sendEvent(getHostActivity().getResources()
                                    .getString(R.string.AnalyticsCategories_LocalAccess),
                            getHostActivity().getResources()
                                    .getString(R.string.AnalyticsEventAction_LocalAccessStart),
                            getHostActivity().getResources()
                                    .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    // Prefill runs before the jump so the number page (index 2) opens already
                    // populated.
                    prefillPhoneNumber();
                    WizardNavigator.showStep(LocalAccessFragment.WizardNavigator.Step.LocalAccessSetupStep1);
                }
            }
        });
        moreInfoText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                analyticsService.sendEvent(getHostActivity().getResources()
                                .getString(R.string.AnalyticsCategories_LocalAccess),
                        getHostActivity().getResources()
                                .getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getHostActivity().getResources()
                                .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // The explanation page sits at index 1, between the intro and the first setup
                // page.
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessExplained);
            }
        });

        backButton = (Button) rootView.findViewById(R.id.layout_local_access_button_back_f2);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both this button and the number page's previous button return to the intro
                // (index 0), not to the explanation page.
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupIntro);
            }
        });

        previousButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        previousButtonF3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupIntro);
            }
        });

        nextButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f3);
        nextButtonF3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The number page can only be left forward when validatePhoneNumber accepts the
                // input; otherwise it has shown a toast and the wizard stays on index 2.
                if (validatePhoneNumber())
                    WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep2);
            }
        });

        phoneNumberEdit = (EditText) rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    // Make sure user can always see what he's typing, independent of the input method's focus mode chosen.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    // Revert window soft keyboard handling
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard when focus leaves the field, so it does not stay open
                    // over the later pages.
                    imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        previousButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        previousButtonF4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Prefill runs again on the way back; it reloads the number stored by
                // validatePhoneNumber, and the SIM-number dialog is not offered twice because
                // phoneNumberPrefilled stays true until the next onResume.
                prefillPhoneNumber();
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep1);
            }
        });

        nextButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f4);
        nextButtonF4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The two country pages only display values filled in onResume, so their next
                // buttons advance without any check.
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep3);
            }
        });

        simCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        previousButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        previousButtonF5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep2);
            }
        });

        nextButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f5);
        nextButtonF5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep4);
            }
        });

        callingCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);
        previousButtonF6 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        previousButtonF6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep3);
            }
        });

        finishButton = (Button) rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finish and the call image both end with callNow true; a call is only attempted
                // when onResume found a receiver number in the arguments.
                wizardFinished(true);
            }
        });

        callImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        callImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                wizardFinished(true);
            }
        });

        // These summary views are filled elsewhere: the receiver in onResume, the phone number in
        // validatePhoneNumber, and both countries in onResume.
        receiverValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        receiverText  = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        phoneNumberValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountryValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountryValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);
        howDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        return rootView;
    }

    /**
     * Ends the wizard by hiding the keyboard, thanking the user, marking the wizard complete and
     * sending analytics. It then optionally places the call and pops this fragment. The permission
     * branch returns early, so in that case neither the call nor the pop happens here.
     */
    void wizardFinished(boolean callNow) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The number field may still hold focus and keep the keyboard open, so it is hidden before
        // the dialog appears.
        imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        getApp().userAccountHandler.showDialog(getHostActivity().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard),
                                  1, 0);
        getApp().callEventHandler.setWizardCompleted();

        analyticsService.sendEvent(getHostActivity().getResources()
                        .getString(R.string.AnalyticsCategories_LocalAccess),
                getHostActivity().getResources()
                        .getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getHostActivity().getResources()
                        .getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

        // receiverValueText is empty whenever onResume found no "phonenumber" argument, so the
        // call step is skipped and only the pop runs.
        if (callNow && !receiverValueText.getText().toString().isEmpty())
        {
            BaseActivity context = getHostActivity();
            // On Android 6.0 or greater:
            // -> explicitly require CALL_PHONE permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null)
            {
                // Below Android 6.0 this check is skipped entirely, as it is when there is no host
                // activity, and the call goes ahead directly.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                {
                    Logger.debug("PERMISSION", "[" + getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");

                    // Request access to CALL_PHONE permission
                    context.pendingPermissionFragment = this;
                    ActivityCompat.requestPermissions(context, new String[] {android.Manifest.permission.CALL_PHONE }, 7);
                    return;
                }
            }


            // Place the call...
            getApp().callEventHandler.handleLocalAccess(getHostActivity(), receiverValueText.getText().toString(), "");
        }

        Logger.info("FRAGMENT", String.format("Removing LocalAccessFragment with tag %s", getFragmentName()));
        // Pops back to this fragment's own name, which takes the wizard off the stack once the
        // call has been handed over or skipped.
        getHostActivity().popToFragment(new String[] {getFragmentName()});
    }

    /**
     * Accepts any input longer than two characters, with no format check: "12" is rejected with a
     * toast, while "123" is accepted. On success it stores the number in the call handler as the
     * user's own number and copies it to the summary page.
     */
    boolean validatePhoneNumber()
    {
        boolean hasValidNumber = false;

        if (phoneNumberEdit.getText().length() > 2)
        {
            getApp().callEventHandler.setOwnNumber(phoneNumberEdit.getText().toString());
            phoneNumberValueText.setText(phoneNumberEdit.getText());
            hasValidNumber = true;
        }
        else
        {
            Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
            hasValidNumber = false;
        }

        return hasValidNumber;
    }

    /**
     * Fills the number field, preferring the number already stored in the call handler over the
     * SIM's line number. If the two differ, it asks the user whether to switch to the SIM number,
     * at most once per onResume.
     */
    protected void prefillPhoneNumber()
    {
        String simPhoneNumber = null;

        try
        {
            // On Android 6.0 or greater:
            // -> explicitly require READ_SMS permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null && ActivityCompat.checkSelfPermission(getHostActivity(), android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager tMgr = (TelephonyManager) getHostActivity().getSystemService(Context.TELEPHONY_SERVICE);
                simPhoneNumber = tMgr.getLine1Number();
            }

            // A stored number wins when it is longer than one character; for example a stored "5"
            // is ignored, and a SIM number, if known, is used instead.
            if (getApp().callEventHandler.getOwnNumber().length() > 1)
            {
                phoneNumberEdit.setText(getApp().callEventHandler.getOwnNumber());
                // The dialog needs a non-empty SIM number that differs from the stored one, and no
                // earlier prefill or offer since the last onResume.
                if (simPhoneNumber != null && simPhoneNumber.length() > 0 &&
                    getApp().callEventHandler.getOwnNumber().compareTo(simPhoneNumber) != 0 && !phoneNumberPrefilled)
                {
                    phoneNumberPrefilled = true;
                    // Copied into a final local so the Yes listener can put it into the field; No
                    // passes a null listener and leaves the stored number in place.
                    final String number = simPhoneNumber;
                    getApp().userAccountHandler.showConfirmDialog(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(getResources().getString(R.string.LocalAccessActivity_HelpText), simPhoneNumber),
                            new AccountActions.DialogContent.DialogButton(
                                    getResources().getString(R.string.Global_ButtonTextYes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            phoneNumberEdit.setText(number);
                                        }
                                    }),
                                    new AccountActions.DialogContent.DialogButton(
                                            getResources().getString(R.string.Global_ButtonTextNo),
                                            null));
                }
            }
            else if (simPhoneNumber != null && simPhoneNumber.length() > 0)
            {
                // With no usable stored number the SIM number goes in directly, with no dialog,
                // and later visits in this resume will not offer it again.
                phoneNumberPrefilled = true;
                phoneNumberEdit.setText(simPhoneNumber);
            }
        }
        catch (Throwable throwable)
        {
            // Any failure while reading the SIM number or showing the dialog is only logged, and
            // the field keeps whatever text it had.
            Logger.debug("FRAGMENT", "Unable to get phone number, error: " + throwable.toString());
        }
    }


    /**
     * Moves the shared static flipper between pages. Each Step index must match the position of
     * its page among the flipper's children in the layout.
     */
    public static class WizardNavigator {
        private enum Step {
            LocalAccessSetupIntro(0),
            LocalAccessExplained(1),
            LocalAccessSetupStep1(2),
            LocalAccessSetupStep2(3),
            LocalAccessSetupStep3(4),
            LocalAccessSetupStep4(5),
            LocalAccessOverview(6),
            ;

            private final int index;

            Step(int index) {
                this.index = index;
            }

            public int getIndex() {
                return index;
            }

            /**
             * Inverse of getIndex for 0 to 6; any other displayed child index throws
             * InvalidParameterException.
             */
            public static Step fromIndex(int stepIndex) {
                Step step;
                switch (stepIndex) {
                    case 0:
                        step = LocalAccessSetupIntro;
                        break;
                    case 1:
                        step = LocalAccessExplained;
                        break;
                    case 2:
                        step = LocalAccessSetupStep1;
                        break;
                    case 3:
                        step = LocalAccessSetupStep2;
                        break;
                    case 4:
                        step = LocalAccessSetupStep3;
                        break;
                    case 5:
                        step = LocalAccessSetupStep4;
                        break;
                    case 6:
                        step = LocalAccessOverview;
                        break;
                    default:
                        throw new InvalidParameterException();
                }
                return step;
            }
        }


        /**
         * Static, so it outlives the fragment view and always points to the flipper from the most
         * recent onCreateView.
         */
        static ViewFlipper flipper;

        static void setFlipper(ViewFlipper flipper) {
            WizardNavigator.flipper = flipper;
        }

        public static void showStep(Step step) {
            // A target index at or beyond the child count is silently ignored and the flipper
            // stays where it is.
            if (step.getIndex() < flipper.getChildCount()) {
                Step currentStep = Step.fromIndex(flipper.getDisplayedChild());
                // Example: with child 4 (Step3) displayed and Step1 (index 2) requested, stepDelta
                // is -2 and showPrevious runs twice; requesting Step4 (index 5) instead gives 1
                // and a single showNext.
                int stepDelta = step.getIndex() - currentStep.getIndex();

                if (stepDelta < 0) {
                    for (int i = 0; i > stepDelta; i--) {
                        flipper.showPrevious();
                    }
                } else if (stepDelta > 0) {
                    for (int i = 0; i < stepDelta; i++) {
                        flipper.showNext();
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resetting here lets prefillPhoneNumber offer the SIM number once again on each visit.
        phoneNumberPrefilled = false;

        Bundle bundle = getArguments();

        // A "phonenumber" argument turns on the receiver row and the call image on the summary
        // page; without it they are removed from the layout and the receiver text is cleared,
        // which wizardFinished reads as "no call".
        if (bundle != null && bundle.getString("phonenumber") != null)
        {
            receiverValueText.setText(bundle.getString("phonenumber"));
            receiverValueText.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.VISIBLE);
            receiverText.setVisibility(View.VISIBLE);
        }
        else
        {
            receiverValueText.setText("");
            receiverValueText.setVisibility(View.GONE);
            callImage.setVisibility(View.GONE);
            receiverText.setVisibility(View.GONE);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getHostActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Countries are looked up by the SIM's ISO code; when the configuration store has no
        // match, the call handler's stored name is shown instead.
        Countries.Country country = getApp().configurationStore.findCountry(telephonyManager.getSimCountryIso());
        if (country != null)
        {
            simCountryText.setText(country.name);
            simCountryValueText.setText(country.name);
        }
        else
        {
            simCountryText.setText(getApp().callEventHandler.getSimCountryName());
            simCountryValueText.setText(getApp().callEventHandler.getSimCountryName());
        }

        // The calling country uses the network's ISO code, not the SIM's, so the two can differ
        // while roaming.
        country = getApp().configurationStore.findCountry(telephonyManager.getNetworkCountryIso());
        if (country != null)
        {
            callingCountryText.setText(country.name);
            callCountryValueText.setText(country.name);
        }
        else
        {
            callingCountryText.setText(getApp().callEventHandler.getCallCountryName());
            callCountryValueText.setText(getApp().callEventHandler.getCallCountryName());
        }


        // Check local access product permission...
        AccountActions.AccountDetails details = new AccountActions.AccountDetails();
        // details is passed in so that, on refusal, the handler can report a reason that selects
        // the explanatory text below.
        boolean permission = getApp().userAccountHandler.canHandleAction(
                AccountActions.UserAction.LocalAccess, details);

        if (permission)
            howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessage);
        else
        {
            // The reason is compared with a string resource: the "no phone country" reason gets
            // the no-SIM message, and any other refusal gets the generic sorry message.
            if (getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(details.reason))
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            else
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageSorry);

            // Nothing in this class sets the button visible again, so once hidden it stays hidden
            // for the life of this view.
            getStartedButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        // Only delegates; no wizard state depends on start.
        super.onStart();
    }

    @Override
    public void onStop()
    {
        // Only delegates; the static flipper reference is not cleared on stop.
        super.onStop();
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry)
    {
        // Logs at warn level, then leaves registration entirely to the base class.
        Logger.warn("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");

        super.registerBroadcastReceivers(registry);
    }

    /**
     * Places the same call as wizardFinished, but without the permission check, the empty-receiver
     * check or the fragment pop.
     */
    public void placeCall()
    {
        // Place the call...
        getApp().callEventHandler
                .handleLocalAccess(getHostActivity(), receiverValueText.getText().toString(), "");
    }

    /**
     * Inflated layout holding every wizard page; set once in onCreateView.
     */
    View     rootView;

    /**
     * Boxed flag: reset to false in onResume, and set to true once a SIM number has been applied
     * or offered.
     */
    Boolean               phoneNumberPrefilled;

    //
    // WIZARD:
    //
    ViewFlipper  flipper;

    //
    // Intro
    //
    TextView     moreInfoText;
    /**
     * Hidden by onResume when the account lacks LocalAccess permission.
     */
    Button       getStartedButton;
    Button       backButton;

    ImageView    explainedImage;

    Button       previousButtonF3;
    Button       nextButtonF3;
    /**
     * Own-number input; read by validatePhoneNumber, and its window token is used to hide the
     * keyboard.
     */
    EditText     phoneNumberEdit;

    Button       previousButtonF4;
    Button       nextButtonF4;
    TextView     simCountryText;

    Button       previousButtonF5;
    Button       nextButtonF5;
    TextView     callingCountryText;

    Button       previousButtonF6;
    Button       finishButton;

    ImageView    callImage;
    /**
     * Receiver number from the arguments; an empty value means wizardFinished places no call.
     */
    TextView     receiverValueText;
    TextView     receiverText;
    TextView     phoneNumberValueText;
    TextView     simCountryValueText;
    TextView     callCountryValueText;
    TextView     howDescriptionText;

    /**
     * Header views of the six pages, looked up in onCreateView.
     */
    RelativeLayout headerF1;
    RelativeLayout headerF2;
    RelativeLayout headerF3;
    RelativeLayout headerF4;
    RelativeLayout headerF5;
    RelativeLayout headerF6;
}
