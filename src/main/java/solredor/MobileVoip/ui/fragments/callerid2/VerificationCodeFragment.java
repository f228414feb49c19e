/*
 * Shows the wizard step where the user enters a verification code received by text or given in a
 * phone call, and reports the result to the app by broadcast. What the screen shows depends on the
 * wizard's verification type. Text shows a resend countdown with a progress dialog, a phone call
 * shows a redial countdown, and a code already at hand shows neither. The remaining countdown time
 * is written to the arguments bundle in onPause and read back in onCreateView, so the countdown
 * carries on after the view is rebuilt. Results arrive through broadcasts handled by refreshState.
 * Work on shared account state runs between CLock's myLock and myUnlock.
 */
package solredor.MobileVoip.ui.fragments.callerid2;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solredor.MobileVoip.sms.AccountActions.AlertContent;
import solredor.MobileVoip.sms.AccountActions.AlertContent.AlertResultCode;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Wizard for adding a CallerID.
 * Fragment where the user enters the verification code for a number
 */
public class VerificationCodeFragment extends TabBaseFragment {

    private TextView topInfoView;
    private TextView extraInfoView;
    private EditText codeInput;
    private Button submitButton;
    private Button resendButton;
    private Button redialButton;
    private ProgressDialog progressDialog;
    private VerificationWizardFragment details = null;
    /**
     * Only one timer reference is kept. Starting a resend or redial timer replaces it, and
     * onDestroyView cancels whichever one is current.
     */
    private CountDownTimer countdownTimer;
    /**
     * The validation request this screen has already handled. refreshState acts only on a request
     * object that differs from it, so one result is not reported twice. It is cleared whenever a
     * new code is submitted.
     */
    private AlertContent verifyResult;
    /**
     * Remaining countdown time in milliseconds. It is updated on each tick and saved to bundles,
     * and zero means the button can be used now.
     */
    private long smsTimeLeft = 0;
    private long phoneTimeLeft = 0;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_entercode;
    }

    /**
     * An empty arguments bundle is made up front so the timer values always have a place to be
     * stored in onPause() and reloaded in onCreateView().
     */
    public VerificationCodeFragment() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container,
                false);
        verifyResult = null;
        this.topInfoView = (TextView) view.findViewById(R.id.TextView_TopInfo);
        this.extraInfoView = (TextView) view.findViewById(R.id.TextView_ExtraInfo);
        codeInput = (EditText) view.findViewById(R.id.Input_VerifyCode);
        resendButton = (Button) view.findViewById(R.id.Button_Resend);
        redialButton = (Button) view.findViewById(R.id.Button_Redial);
        submitButton = (Button) view.findViewById(R.id.Button_SubmitVerifyCode);
        // When there is no saved state, the arguments bundle written in onPause() is used instead, so
        // the countdown carries on after the view is rebuilt.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // With no saved value, the defaults are 20 s before a text can be resent and 30 s
            // before a call can be redialed. The button handlers restart the timers with the same
            // lengths.
            smsTimeLeft = savedInstanceState.getLong("SmsTimerValue", 20000);
            phoneTimeLeft = savedInstanceState.getLong("PhoneTimerValue", 30000);
        }
        // onAttach runs before onCreateView, so details is already set when the type is read here.
        switch (details.getVerificationType()) {
            case Text:
                topInfoView.setText(getAppResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
                extraInfoView.setVisibility(View.VISIBLE);
                resendButton.setEnabled(false);
                resendButton.setVisibility(View.VISIBLE);
                // Resend stays disabled, and the progress dialog stays up, until the saved or
                // default time runs out.
                if (smsTimeLeft > 0) {
                    showProgress();
                    startResendTimer(smsTimeLeft);
                } else {
                    resendButton.setEnabled(true);
                }
                extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimeLeft));
                break;

            case PhoneCall:
                topInfoView.setText(getAppResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
                extraInfoView.setVisibility(View.VISIBLE);
                redialButton.setVisibility(View.VISIBLE);
                redialButton.setEnabled(false);
                if (smsTimeLeft > 0) {
                    startRedialTimer(phoneTimeLeft);
                } else {
                    resendButton.setEnabled(true);
                }
                extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimeLeft));
                // The current validation request is recorded under the lock, so refreshState will
                // not handle a result that existed before this screen opened.
                CLock.getInstance().myLock();
                verifyResult = getApp().userAccountHandler.getValidationRequest();
                CLock.getInstance().myUnlock();
                break;

            case Validate:
                topInfoView.setText(getAppResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
                CLock.getInstance().myLock();
                verifyResult = getApp().userAccountHandler.getValidationRequest();
                CLock.getInstance().myUnlock();
                break;

            default:
                break;
        }

        // Each button handler holds CLock for its whole body, and the finally block releases it
        // even if the account handler throws.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    submitCode();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        redialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    // Requests a new call to the same number, then blocks redial for another 30
                    // seconds.
                    getApp().userAccountHandler.startNarratorVerification(details.getPhoneNumber());
                    redialButton.setEnabled(false);
                    startRedialTimer(30000);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    analyticsService.trackEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
                            getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    // Requests a new text to the same number, then blocks resend for 20 seconds
                    // and shows the progress dialog.
                    getApp().userAccountHandler.startSmsVerification(details.getPhoneNumber());
                    resendButton.setEnabled(false);
                    showProgress();
                    startResendTimer(20000);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Saving into the arguments bundle lets onCreateView restore the timers even when it gets
        // no saved-state bundle. The progress dialog is dismissed and dropped, so it is built
        // again when needed.
        this.saveTimers(getArguments());
        this.hideProgress();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveTimers(outState);
    }

    /**
     * A null bundle is skipped; both values are stored in milliseconds.
     */
    private void saveTimers(Bundle outState) {
        if (outState != null) {
            outState.putLong("SmsTimerValue", smsTimeLeft);
            outState.putLong("PhoneTimerValue", phoneTimeLeft);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CLock.getInstance().myLock();
        try {
            // countdownTimer is null if no timer was started or the last one has finished. The
            // NullPointerException that results is caught and ignored.
            countdownTimer.cancel();
        } catch (Throwable ex) {
            // the timer may not have been started
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void submitCode() {
        // A non-empty code and a known phone number are both required. Otherwise a dialog appears
        // and focus goes back to the code field.
        if (codeInput.getText().toString().length() == 0 || details.getPhoneNumber() == null) {
            getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), 1, Gravity.CENTER);
            codeInput.requestFocus();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        CLock.getInstance().myLock();
        try {
            // Clearing verifyResult before validation starts lets refreshState treat the next
            // finished validation request as new.
            verifyResult = null;
            // No result comes back from this call; the outcome arrives later through the
            // VALIDATION_REQUEST_UPDATE broadcast.
            getApp().userAccountHandler.startValidationVerification(details.getPhoneNumber(), codeInput.getText().toString());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void showProgress() {
        // The dialog is built once, cancelable and with the phone number in its message, and is
        // reused while progressDialog is non-null.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), getAppResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle), String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), details.getPhoneNumber()), true, true);
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Dropping the reference makes the next showProgress build a fresh dialog for the
            // current activity.
            progressDialog = null;
        }
    }

    private void startResendTimer(long interval) {
        // Ticks once a second. onTick stores the remaining milliseconds and shows whole seconds;
        // for example, 14,300 ms left shows 14.
        countdownTimer = new CountDownTimer(interval, 1000) {
            public void onTick(long millisUntilFinished) {
                smsTimeLeft = millisUntilFinished;
                extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimeLeft / 1000));
            }

            // When the timer ends, resend is enabled, the counter is reset to zero and the
            // progress dialog is dismissed.
            public void onFinish() {
                CLock.getInstance().myLock();
                try {
                    countdownTimer.cancel();
                    countdownTimer = null;
                    resendButton.setEnabled(true);

                    smsTimeLeft = 0;
                    extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimeLeft));

                    hideProgress();
                } finally {
                    CLock.getInstance().myUnlock();
                }
                hideProgress();
            }
        };
        countdownTimer.start();
    }

    private void startRedialTimer(long interval) {
        // Follows the same pattern as the resend timer, but it drives the redial button and
        // phoneTimeLeft and shows no progress dialog.
        countdownTimer = new CountDownTimer(interval, 1000) {

            public void onTick(long millisUntilFinished) {
                phoneTimeLeft = millisUntilFinished;
                extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimeLeft / 1000));
            }

            public void onFinish() {
                CLock.getInstance().myLock();
                try {
                    countdownTimer.cancel();
                    countdownTimer = null;
                    redialButton.setEnabled(true);

                    phoneTimeLeft = 0;
                    extraInfoView.setText(String.format(getAppResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimeLeft));
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        };
        countdownTimer.start();

    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // Verification and validation updates both run the same check, because refreshState reads
        // both request objects.
        registry.register("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                VerificationCodeFragment.this.refreshState();
            }
        });

        registry.register("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                VerificationCodeFragment.this.refreshState();
            }
        });

        super.registerBroadcastReceivers(registry);
    }

    /**
     * A finished validation request that is new to this screen ends the step: success calls
     * completeVerification, and any other result goes to reportFailure. Separately, a verification
     * request that is finished and unsuccessful is reported on every update for as long as it
     * stays in that state.
     */
    private void refreshState() {
        CLock.getInstance().myLock();
        Trace.enter();
        try {
            AlertContent alertUser = getApp().userAccountHandler.getVerificationRequest();
            AlertContent retrieved = getApp().userAccountHandler.getValidationRequest();
            if (retrieved != null) {
                // Requests are compared by reference, not by content, so an object seen before is
                // skipped even if its fields changed.
                if (verifyResult == null || verifyResult != retrieved) {
                    if (retrieved.isFinished()) {
                        verifyResult = retrieved;
                        hideProgress();
                        if (retrieved.isSuccessful()) { //Success!
                            completeVerification();
                        } else {
                            reportFailure(retrieved.getResult(), retrieved.getPhoneNumber());
                        }
                    }
                }
            }
            if (alertUser != null) {
                if (alertUser.isFinished() && !alertUser.isSuccessful()) { //Error!
                    reportFailure(alertUser.getResult(), alertUser.getPhoneNumber());
                }
            }
        } finally
        {
            Trace.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Copies the account's phone list, applies the wizard's chosen type to the last entry only,
     * and saves the whole list back. It then broadcasts success with the number and the type's id.
     */
    public void completeVerification() {
        CLock.getInstance().myLock();
        try {
            UserAccount.PhoneNumberInfo info = getApp().userAccountHandler.getPhoneNumberInfo();
            UserAccount.PhoneInfo[] infos = new UserAccount.PhoneInfo[info.phoneVerifyInfoList.size()];
            // With three numbers in the list, only infos[2] gets the new type; an empty list saves
            // an empty array.
            for (int i = 0; i < infos.length; i++) {
                infos[i] = info.phoneVerifyInfoList.get(i).phoneInfo;
                if (i == infos.length - 1) {
                    infos[i].phoneNrType = details.getPhoneNumberType();

                }
            }
            getApp().userAccountHandler.setPhoneNumbers(infos, true);
        } finally {
            CLock.getInstance().myUnlock();
        }


        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", details.getPhoneNumber());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", details.getPhoneNumberType().getId());
        getHostActivity().sendBroadcast(intent);
    }

    /**
     * Invalid-code and lock-velocity results are ignored, so the user can try again on the same
     * screen. Already-verified, username-velocity and CLI-velocity results leave the back stack
     * alone and send rem as false. Any other result steps the wizard back inside this method,
     * which is why pop ends false.
     */
    private void reportFailure(AlertResultCode rcValidate, String text) {
        if (rcValidate == AlertResultCode.rcValidateInvalidCode || rcValidate == AlertResultCode.rcAccountLockVelocityExceeded) { //ignore
        } else {
            boolean pop = true;
            boolean rem = true;
            if (rcValidate == AlertResultCode.rcAlreadyVerified || rcValidate == AlertResultCode.rcAccountUsernameVelocityExceeded || rcValidate == AlertResultCode.rcAccountCliVelocityExceeded) {
                rem = false;
            } else {
                try {
                    FragmentManager mgr = details.getChildFragmentManager();
                    // Flag 0 pops down to the info step and keeps it. The flag 1 used below is
                    // POP_BACK_STACK_INCLUSIVE, which also removes the method step before the
                    // entry step is shown again.
                    if (mgr.findFragmentByTag(CallerIdInfoFragment.class.getName()) != null) mgr.popBackStack(CallerIdInfoFragment.class.getName(), 0);
                    else {
                        if (mgr.findFragmentByTag(VerificationMethodFragment.class.getName()) != null) {
                            mgr.popBackStack(VerificationMethodFragment.class.getName(), 1);
                            details.showEntryStep(true);
                        }
                    }
                    pop = false;
                } catch (Exception ex) {
                    // If stepping back throws, the error is logged at debug level and pop still
                    // ends false.
                    Logger.debug("VERIFY", "Error: " + ex.getMessage());
                    pop = false;
                }
            }

            // The failure broadcast tells the receiver whether to clean its back stack and whether
            // to remove the number. It also carries the number, the type id and the numeric result
            // code.
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", pop);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", rem);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", details.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", details.getPhoneNumberType().getId());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", rcValidate.getValue());

            getHostActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context host) {
        super.onAttach(host);
        // Same parent cast as in the info step: the parent must be a VerificationWizardFragment.
        this.details = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.details = null;
    }
}
