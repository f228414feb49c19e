/*
 * Builds a feedback form with an issue-type spinner, a username field, a length-limited text field
 * with a remaining-character counter, and a submit button. Submit checks the fields and then calls
 * userAccountHandler.sendFeedback under the shared CLock. The outcome is read back in
 * refreshSubmitStatus, from onResume() and from the SUBMIT_FEEDBACK_UPDATE receiver, which shows a
 * progress dialog, a thank-you toast and pop, or a retry dialog. The views are found in
 * onCreateView, the spinner is filled in onViewCreated, and onResume then restores the chosen
 * position from the arguments Bundle, sets the username and applies the length filters.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;

import java.util.ArrayList;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public class FeedbackFragment extends TabBaseFragment {
    /**
     * Feedback text limit in characters. It sets both the input filter in onResume() and the remaining
     * count shown by updateCounter.
     */
    final int maxLength = 250;
    /**
     * Found in onCreateView and filled with an adapter in onViewCreated, so onResume and onPause
     * run only after both have set it.
     */
    private Spinner issueSpinner;
    private EditText usernameInput;
    private EditText feedbackInput;

    private TextView counterView;
    private Button submitButton;
    /**
     * Null whenever no dialog is held; hideProgress resets it to null, so the next showProgress
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;
    private ArrayAdapter<IssueItem> issueAdapter;
    /**
     * One entry per EIssueType in values() order, so a list index equals a spinner position; the
     * retry button in refreshSubmitStatus relies on this.
     */
    private ArrayList<IssueItem> issueItems;

    /**
     * An empty Bundle here means getArguments() is not null by default, which lets onPause store
     * the spinner position and onResume read it back.
     */
    public FeedbackFragment() {
        super();
        // Argumente speichern
        this.setArguments(new Bundle());
    }

    /**
     * Pairs an issue type with the id of its display string. ArrayAdapter shows each item through
     * toString(). As an inner class it reaches the fragment's resources through
     * FeedbackFragment.this.
     */
    public class IssueItem {
        private int resourceId;
        private UserAccount.EIssueType issueType;

        public IssueItem(UserAccount.EIssueType issueType, int resourceId) {
            this.resourceId = resourceId;
            this.issueType = issueType;
        }

        public UserAccount.EIssueType getIssueType() {
            return issueType;
        }

        /**
         * The string is looked up each time the row is drawn, not stored. A resourceId of 0, which
         * getIdentifier returns for a missing name, makes getString throw
         * Resources.NotFoundException.
         */
        public String toString() {
            return FeedbackFragment.this.getAppResources().getString(resourceId);
        }
    }


    /**
     * Static, so the layout id can be read without an instance; onCreateView inflates it without
     * attaching to the container.
     */
    public static int getLayoutIds() {
        return solredor.VoipStunt.R.layout.fragment_feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(getLayoutIds(), container, false);

        // Dropdownbox Betreff
        issueSpinner = (Spinner) rootView.findViewById(solredor.VoipStunt.R.id.issue_spinner);
        // Tints the spinner background with the ContentImage colour; SRC_ATOP keeps the drawable's
        // shape and alpha and replaces only its colour.
        issueSpinner.getBackground().setColorFilter(ContextCompat.getColor(getHostActivity(), solredor.VoipStunt.R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        issueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only logs the height of the selected row's view; the chosen issue is read from
                // the spinner at submit time, not here.
                Logger.debug("FRAGMENT", "Height = " + Integer.toString(view.getHeight()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        usernameInput = (EditText) rootView.findViewById(solredor.VoipStunt.R.id.Input_Username);
        // Shows the soft keyboard when the username field gains focus and hides it when focus
        // leaves, using this field's window token.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(usernameInput, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
                }
            }
        });

        feedbackInput = (EditText) rootView.findViewById(solredor.VoipStunt.R.id.Input_Feedback);

        feedbackInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Activate character counter
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override    public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }
            @Override    public void onTextChanged(CharSequence s, int start, int before, int count) {    }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including text set or cut by the LengthFilter, so the
                // counter follows each change.
                updateCounter(maxLength);
            }
        });


        // Absenden Button vorbelegen
        submitButton = (Button) rootView.findViewById(solredor.VoipStunt.R.id.Button_SubmitFeedback);
        submitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only if both text fields are non-empty and an issue is selected;
                // whitespace-only text counts as filled in.
                if ((!usernameInput.getText().toString().equals("")) &&
                        (!feedbackInput.getText().toString().equals("")) &&
                        (issueSpinner.getSelectedItem() != null)) {
                    // The analytics event and sendFeedback run under the shared CLock. The
                    // finally releases it even if tracking or submitting throws.
                    CLock.getInstance().myLock();
                    try {
                        // Counts one click, with the issue type's toString() in square brackets
                        // inside the event action, so each issue type is tracked as its own
                        // action.
                        analyticsService.trackEvent(getHostActivity().getResources().getString(solredor.VoipStunt.R.string.AnalyticsCategories_Feedback),
                                getHostActivity().getResources().getString(solredor.VoipStunt.R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((IssueItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]",
                                getHostActivity().getResources().getString(solredor.VoipStunt.R.string.AnalyticsEventLabel_TotalClicks),
                                Long.valueOf(1));
                        // Only starts the submission; success or failure is handled later by
                        // refreshSubmitStatus, which reads the state from getFeedbackControl().
                        getApp().userAccountHandler.sendFeedback(feedbackInput.getText().toString(), ((IssueItem) issueSpinner.getSelectedItem()).getIssueType(), usernameInput.getText().toString());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
                else {
                    // Checks run in a fixed order, username, then feedback text, then the spinner,
                    // so only the first missing item gets focus and a message. The two text fields
                    // share one message.
                    if (usernameInput.getText().toString().equals("")) {
                        usernameInput.requestFocus();
                        getApp().userAccountHandler.showDialog(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                    else if (feedbackInput.getText().toString().equals("")) {
                        feedbackInput.requestFocus();
                        getApp().userAccountHandler.showDialog(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    } else {
                        getApp().userAccountHandler.showDialog(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                }
            }
        });

        // Counter für maximale Zeichenanzahl im Text initialisieren
        counterView = (TextView) rootView.findViewById(solredor.VoipStunt.R.id.Feedback_counter);

        // The counter view only gets a value on the first edit, when updateCounter runs from the
        // TextWatcher.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Spinner Items anlegen
        this.issueItems = new ArrayList<IssueItem>();
        for (UserAccount.EIssueType issueType : UserAccount.EIssueType.values()) {
            issueItems.add(
                    new IssueItem(
                            issueType,
                            getAppResources().getIdentifier("FeedbackActivity_Enum_" + issueType.name(), "string", getAppPackageName())
                    )
            );
        }
        issueAdapter = new ArrayAdapter<IssueItem>(getActivity(), solredor.VoipStunt.R.layout.dropdown_item, issueItems);
        issueSpinner.setAdapter(issueAdapter);
        // Tells the spinner to redraw from the new list right after it is attached.
        issueAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Bundle args = getArguments();
        if (args != null) {
            // Keeps the selection in the fragment arguments, which outlive the view. onResume() reads it
            // back from here.
            args.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the position under the same key as onPause, but into the saved-state Bundle
        // rather than the arguments.
        outState.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Submit-Status aktualisieren
        refreshSubmitStatus();

        // Restores the issue chosen before, saved by onPause() into the arguments Bundle. With no saved
        // value, it falls back to the id of issueTypeNotListed. That id is used directly as a
        // spinner position, so it only fits while the enum ids match their values() order.
        Bundle args = getArguments();
        UserAccount.EIssueType defaultIssueType = UserAccount.EIssueType.issueTypeNotListed;
        int issueTypePos = defaultIssueType.getId();
        if (args != null) {
            issueTypePos = args.getInt("IssueTypePos", defaultIssueType.getId()); // Wenn IssueType in Argumenten
            // The spinner is set only when the arguments exist and the view has been created.
            if (issueSpinner != null) {
                issueSpinner.setSelection(issueTypePos);
            }
        }


        // Wenn angemeldet dann nehme dessen Username
        CLock.getInstance().myLock();
        try {
            // A logged-on user's name fills the field and cannot be edited. Otherwise the field is
            // cleared, so a name typed before a pause is lost on every resume.
            if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                usernameInput.setText(getApp().userAccountHandler.getAccountInfo().sUserName);
                usernameInput.setEnabled(false);
            } else {
                usernameInput.setText("");
                usernameInput.setEnabled(true);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Zeichenanzahl des Usernamen begrenzen
        InputFilter[] FilterArray = new InputFilter[1];
        // Usernames are cut to 40 characters and feedback to maxLength; a LengthFilter also cuts
        // pasted text that would go past the limit.
        FilterArray[0] = new InputFilter.LengthFilter(40);
        usernameInput.setFilters(FilterArray);
        // Zeichenanzahl der Message begrenzen
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        feedbackInput.setFilters(FilterArray);
    }

    // Update Zeichenanzahl
    private void updateCounter(int max) {
        // Shows the characters left, e.g. 250 - 12 typed = "238". It stays at zero or more because
        // of the LengthFilter set in onResume().
        counterView.setText(String.format("%d", max - feedbackInput.getText().toString().length()));
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // Each broadcast with this action reruns refreshSubmitStatus, so the dialogs follow the
        // submission state while the receiver is registered.
        registry.register("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                refreshSubmitStatus();
            }
        });
    }

    /**
     * Reacts to the current feedback submission only while it is not yet consumed. Every state
     * except Idle ends in submission.markStateHandled(), so a later broadcast for the same state repeats no
     * toast, dialog or fragment close. Runs from onResume() and from the SUBMIT_FEEDBACK_UPDATE receiver.
     */
    private void refreshSubmitStatus() {
        try {
            // The lock is taken inside the try, and the finally always calls myUnlock, even if
            // getFeedbackControl() or a dialog call throws.
            CLock.getInstance().myLock();
            AccountActions.Submission submission = getApp().userAccountHandler.getFeedbackControl();
            if (!submission.isStateHandled()) {
                switch (submission.getSubmissionState()) {
                    // Idle hides any progress dialog left from an earlier submission, so a reset
                    // state leaves no spinner on screen.
                    case Idle:
                        hideProgress();
                        break;
                    case WaitResponse:
                        // WaitResponse shows the progress dialog, or keeps it up on a repeated
                        // update, while the answer is pending.
                        showProgress();
                        break;
                    case Submitted:
                        hideProgress();
                        getApp().userAccountHandler.showDialog(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        // Passes this fragment's own name to popToFragment after the thank-you
                        // toast.
                        getHostActivity().popToFragment(new String[]{this.getFragmentName()});
                        break;
                    case Error: {
                        hideProgress();
                        // The Error dialog offers Retry, which sends again, and Back, which has a
                        // null listener and does nothing but close.
                        getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressTitle), getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressError),
                                new AccountActions.DialogContent.DialogButton(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressRetry),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CLock.getInstance().myLock();
                                                try {
                                                    // Retry reads the fields as they are when clicked,
                                                    // not as they were at the first submit. It maps the
                                                    // spinner position to issueItems by index, which
                                                    // holds because the two are in the same order.
                                                    getApp().userAccountHandler.sendFeedback(feedbackInput.getText().toString(), issueItems.get(issueSpinner.getSelectedItemPosition()).getIssueType(), usernameInput.getText().toString());
                                                } finally {
                                                    CLock.getInstance().myUnlock();
                                                }
                                            }
                                        }),
                                new AccountActions.DialogContent.DialogButton(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressBack), null)
                        );
                    }
                    break;
                }
                // Marks the state as consumed after any branch, Idle included, so the same state
                // is not acted on twice.
                submission.markStateHandled();
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void hideProgress()
    {
        // Calling this with no dialog does nothing. Dismissing only a showing dialog avoids
        // dismissing one twice, and the null reset makes showProgress build a fresh one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void showProgress()
    {
        if (progressDialog == null) {
            // Indeterminate and cancelable. Cancelling it, for example with Back, calls cancel()
            // on the current submission under CLock.
            progressDialog = ProgressDialog.show(getHostActivity(), getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressTitle),
                    getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressMessage), true, true, new ProgressDialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CLock.getInstance().myLock();
                            try {
                                getApp().userAccountHandler.getFeedbackControl().cancel();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    });
        }
        // A dialog that is held but hidden is shown again. The message is reset on every call, so
        // a repeated WaitResponse leaves the same text.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(getAppResources().getString(solredor.VoipStunt.R.string.FeedbackActivity_ProgressMessage));
    }
}
