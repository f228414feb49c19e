/*
 * Shows the verification-method step of a wizard, where the user chooses text message, phone call,
 * or an already received code to verify a phone number. onAttach takes the parent fragment as the
 * presenter, and the click handlers and onResume then read the phone number from it. The text and
 * call options first start a request on userAccountHandler while holding CLock. Every option then
 * records an analytics event, stores the chosen channel on the presenter and asks it to show the
 * enter-code step. onResume and setPhoneNumber both write the number into the same label.
 */
package solredor.MobileVoip.ui.fragments.callerid2;

import GarleLin.CLock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

public class VerificationMethodFragment extends TabBaseFragment {

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers and onResume rely on the
     * fragment being attached.
     */
    private VerificationWizardFragment presenter = null;
    /**
     * The three clickable option rows; each gets its own click handler in onCreateView.
     */
    private RelativeLayout textOptionLayout, phoneCallLayout, codeLayout;
    private ImageView textIcon, phoneCallIcon, codeIcon;
    private TextView phoneNumberView;

    /**
     * Static so the layout id can be read without an instance; onCreateView inflates this layout.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_selectmethod;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                              final ViewGroup container,
                              Bundle savedInstanceState) {
        View result;

        // Passing false leaves attaching the view to the fragment machinery, which adds the
        // returned view to container.
        result = inflater.inflate(getLayoutIds(), container, false);

        textOptionLayout = (RelativeLayout)result.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        phoneCallLayout = (RelativeLayout)result.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        codeLayout = (RelativeLayout)result.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        phoneNumberView = (TextView)result.findViewById(R.id.TextViewPhoneNumberToVerify);
        
        textIcon = (ImageView)result.findViewById(R.id.ButtonVerificationTypeSelectionText);
        // Each icon is tinted with the ContentImage colour, and getHostActivity must be available
        // while the view is being created.
        textIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));
        
        phoneCallIcon = (ImageView)result.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
        phoneCallIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));
        
        codeIcon = (ImageView)result.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
        codeIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));

        textOptionLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                // A null number makes the click do nothing: no request, no analytics and no step
                // change. An empty string passes this check, unlike the non-empty test in
                // onResume.
                if (presenter.getPhoneNumber() != null) {

                    // The request to userAccountHandler runs under the shared CLock. The finally block
                    // releases the lock even if the request throws, so other holders are not left
                    // blocked.
                    CLock.getInstance().myLock();
                    try {
                        getApp().userAccountHandler.startSmsVerification(presenter.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    // One click is counted after the request returns. If startSmsVerification
                    // throws, the finally block still unlocks, but the event is not tracked and
                    // the step does not change.
                    analyticsService.trackEvent(
                            getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    applyVerificationType(AccountActions.AlertContent.AlertChannel.Text);
                }
            }
        });

        phoneCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                
                if (presenter.getPhoneNumber() != null) {

                    // Same lock and release pattern as the text option, here starting narrator
                    // verification.
                    CLock.getInstance().myLock();
                    try {
                        getApp().userAccountHandler.startNarratorVerification(presenter.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    analyticsService.trackEvent(
                            getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    applyVerificationType(AccountActions.AlertContent.AlertChannel.PhoneCall);
                }
            }
        });

        codeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // This option sends no request. It only moves to the enter-code step with the
                // Validate channel.
                if (presenter.getPhoneNumber() != null)
                {
                    analyticsService.trackEvent(
                            getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    applyVerificationType(AccountActions.AlertContent.AlertChannel.Validate);
                }
            }
        });

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on presenter being set, so it needs onAttach to have run. A null or empty number
        // leaves the label with whatever text it already has.
        String phoneNumber = presenter.getPhoneNumber();
        // The label is the localized prefix, two spaces, then the number, matching the format in
        // setPhoneNumber.
        if (phoneNumber != null && !phoneNumber.isEmpty())
            phoneNumberView.setText(getAppResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify)+"  "+phoneNumber);
    }

    /**
     * Shared by all three options. The channel is stored on the presenter first, and only then is
     * the next step requested.
     */
    private void applyVerificationType(AccountActions.AlertContent.AlertChannel alertType) {
        presenter.setVerificationType(alertType);
        presenter.showEnterCodeStep();
    }

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must be a VerificationWizardFragment, or this cast throws ClassCastException.
        // With no parent fragment, presenter stays null and later clicks would fail.
        presenter = (VerificationWizardFragment)getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops a detached fragment from holding on to the wizard.
        presenter = null;
    }

	/**
	 * Calling this before onCreateView has no effect because the view does not exist yet. The
	 * number is used as given, and null is not checked.
	 */
	public void setPhoneNumber(String phoneNumber) {
        if (phoneNumberView != null)
            phoneNumberView.setText(getAppResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify)+"  "+phoneNumber);
    }
}
