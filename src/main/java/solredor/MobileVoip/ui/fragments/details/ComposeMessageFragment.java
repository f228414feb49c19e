/*
 * Lets the user pick recipients, type a text message and send it, while showing the stored message
 * history for those recipients in a list. Recipients are tokens in an auto-completing field, and
 * its suggestions are rebuilt from the app's contact search whenever the last typed entry changes.
 * Adding or removing a token, a focus change on the recipient field and resuming all reload the
 * stored message list through updateView. A broadcast handler rebuilds the displayed list from the
 * app's SMS threads, merging matching conversations in date order. The draft text and recipient
 * numbers go into the argument Bundle on pause and into the saved state, under the keys "msg",
 * "number" and "new", which onCreate reads back before the views are built.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.CallControlUi.CharacterCounter;
import solredor.MobileVoip.sms.CallControlUi.ContactEntry;
import solredor.MobileVoip.sms.SmsThreadLoader.Conversation2;
import solredor.MobileVoip.sms.SmsStorage.SmsMessage2;
import solredor.MobileVoip.ui.fragments.contacts.ContainerFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment.FlagListener;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment.PositionListener;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.FilterableArrayAdapter;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipStunt.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ReceiverRegistry;
import shared.contactcache.Contact;

/**
 * Acts as the token listener of its own recipient field, so token changes arrive in onTokenAdded
 * and onTokenRemoved and end in updateView.
 */
public class ComposeMessageFragment extends DetailFragment implements TokenCompleteTextView.TokenListener 
{
    /**
     * Static, so every instance of this fragment shares one counter object; updateCharCounter
     * fills and reads it between the CLock lock and unlock calls.
     */
    private static final CharacterCounter charCounter = new CharacterCounter();
    private ListView messageList;
    private ContactsTextView recipientField;
    private EditText messageInput;
    private TextView counterView;
    private ImageButton sendButton;
    /**
     * Message list last loaded or merged; updateView replaces it on a single-peer lookup, the
     * loaded-data handler replaces it only when threads exist, and it stays null until one of them
     * runs.
     */
    private ArrayList<SmsMessage2> messages;
    /**
     * Set on the first send attempt and never moved forward afterwards; it reaches the history
     * lookup only when more than one peer is given.
     */
    private Date lastSendDate;
    /**
     * Length currently enforced by the input filter; starting at 0 means the first counter update
     * installs a filter as soon as the reported maximum differs from 0.
     */
    private int maxMessageLength = 0;
    /**
     * True for screen densities up to DENSITY_TV; selects adjust-pan as the soft-input mode when
     * the message input changes focus.
     */
    private boolean isSmallScreen = false;

    /**
     * Comma-separated recipient numbers, read from state only when it is flagged "new"; turned
     * into tokens when the view is built.
     */
    private String pendingNumber = null;
    /**
     * Draft text placed into the message input when the view is built.
     */
    private String pendingMessage = null;

    public ComposeMessageFragment()
    {
        super();

        // Guarantees a Bundle exists, so that onPause() can always write state into it and onCreate(Bundle) has
        // something to fall back on.
        if (this.getArguments() == null)
        {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Static so the layout id can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_compose_message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Saved state wins over the arguments; because the constructor always supplies an argument
        // Bundle, one of the two is normally present.
        super.onCreate(savedInstanceState);

        Bundle state = savedInstanceState;
        if (state == null)
        {
            state = this.getArguments();
        }

        if (state != null)
        {
            boolean newMessage = state.getBoolean("new");

            // The number is read only when "new" is true, and saveStateToBundle always writes
            // "new" as false, so after any save only the draft text comes back here while the
            // stored number is ignored.
            if (newMessage)
            {
                this.pendingNumber = state.getString("number");
            }

            this.pendingMessage = state.getString("msg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info("VIEW", "Creating ComposeMessage Fragment");

        // Clears the contact filter before the recipient field exists, so the suggestion search
        // starts from an empty term.
        getApp().messagesSync.applyFilter("", false);
        getApp().messagesSync.setFilter("");

        View mMainView = inflater.inflate(getLayoutIds(), container, false);

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        // DENSITY_TV is 213 dpi, so ldpi, mdpi and tvdpi devices count as small here while hdpi
        // (240) and above do not.
        this.isSmallScreen = displayMetrics.densityDpi <= DisplayMetrics.DENSITY_TV;

        // Init layout elements
        this.messageList = (ListView) mMainView.findViewById(R.id.layout_history_sms_listview_sms);
        this.recipientField = (ContactsTextView) mMainView.findViewById(R.id.layout_history_sms_edittext_recipient);
        this.messageInput = (EditText) mMainView.findViewById(R.id.layout_history_sms_edittext_text);
        this.counterView = (TextView) mMainView.findViewById(R.id.layout_history_sms_textview_counter);
        this.sendButton = (ImageButton) mMainView.findViewById(R.id.layout_history_sms_button_send);

        this.sendButton.setColorFilter(ContextCompat.getColor(this.getHostActivity(), R.color.ContentImage));
        
        // Configure them
        this.recipientField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Duplicate tokens are refused and the field never collapses, so every chosen recipient
        // stays shown as a token.
        this.recipientField.allowDuplicates(false);
        this.recipientField.allowCollapse(false);
        this.recipientField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                String inputText = s.toString();

                // Only the text after the last comma is used as the search term; a comma hit is
                // skipped by two characters, matching a comma followed by a space. For "Anna, jo"
                // the comma is at 4, the start becomes 6 and the term is "jo". For "Anna," the
                // start 6 exceeds the length 5, the substring is skipped and the whole text
                // "Anna," is searched.
                int contactStartIndex = inputText.lastIndexOf(',');

                if (contactStartIndex == -1)
                    contactStartIndex = 0;
                else
                    contactStartIndex += 2;

                if (contactStartIndex <= inputText.length())
                    inputText = inputText.substring(contactStartIndex, inputText.length());

                // An empty term leaves the current suggestions as they are; otherwise the filter
                // is applied, contacts are searched and the adapter is rebuilt through
                // refreshContactList.
                if (inputText != null && !inputText.isEmpty())
                {
                    ComposeMessageFragment.this.getApp().messagesSync.applyFilter(inputText, true);
                    ComposeMessageFragment.this.getApp().messagesSync.findContacts();
                    ComposeMessageFragment.this.refreshContactList();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }                
        });
        this.recipientField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Show footer
                ComposeMessageFragment.this.messageInput.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.sendButton.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);
                
                Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);

                ComposeMessageFragment.this.updateView();
            }
        });
        this.recipientField.setTokenListener(this);
        
        this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Show footer
                ComposeMessageFragment.this.messageInput.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.sendButton.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);
                
                // Both branches apply the same mode for a given screen: small screens pan the
                // window above the keyboard, others leave the soft-input mode unspecified; gaining
                // or losing focus only changes the log text.
                if (hasFocus)
                {
                    if (ComposeMessageFragment.this.isSmallScreen)
                    {
                        Logger.info("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    else
                    {
                        Logger.info("SoftInputMode", "Setting unspecified (focus)");
                        ComposeMessageFragment.this.getActivity().getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                }
                else
                {
                    if (ComposeMessageFragment.this.isSmallScreen)
                    {
                        Logger.info("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    else
                    {
                        Logger.info("SoftInputMode", "Setting unspecified");
                        ComposeMessageFragment.this.getActivity().getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                }
            }
        });
        this.messageInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                // Every edit recomputes the remaining characters and the message count and may
                // replace the length filter.
                ComposeMessageFragment.this.updateCharCounter();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }                
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ComposeMessageFragment.this.sendMessage();
                // The analytics event counts every tap with a value of 1, whether or not
                // sendMessage actually sent anything.
                ComposeMessageFragment.this.analyticsService.sendEvent(
                        ComposeMessageFragment.this.getHostActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        ComposeMessageFragment.this.getHostActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage),
                        ComposeMessageFragment.this.getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1l
                );
            }
        });
        
        // Always scrolls to the newest row and stacks rows from the bottom, like a chat
        // transcript.
        this.messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.messageList.setStackFromBottom(true);

        // Init values
        if (this.pendingNumber != null && !this.pendingNumber.isEmpty())
        {
            this.recipientField.clear();
            
            if (this.pendingNumber != null && !this.pendingNumber.isEmpty())
            {
                // Each number becomes a token named after the matching contact, or after the
                // number itself. Java's split drops trailing empty strings, so a value like
                // "123,456," with the trailing comma written by saveStateToBundle yields just the
                // two numbers 123 and 456.
                String[] numbers = this.pendingNumber.split(",");
                
                for (String number : numbers)
                {
                    this.addRecipient(this.resolveContactName(number), number);
                }                
            }
        }

        if (this.pendingMessage != null && !this.pendingMessage.isEmpty())
        {
            // Setting the text fires the watcher added above, so the counter and length filter are
            // brought up to date with the restored draft.
            this.messageInput.setText(pendingMessage);
        }

        return mMainView;
    }

    @Override
    public boolean handleKeyboardVisibility(boolean visibility)
    {
        // Returns true only when an enclosing ContainerFragment is found and reports itself
        // visible; otherwise the keyboard change is ignored and false is returned. The loop climbs
        // parent by parent, stopping at the first ContainerFragment or at the top.
        boolean retVal = false;

        Fragment tabFragment = this.getParentFragment();
        boolean containerVisible = false;  
        
        // Walk up in the hierarchy until the containing ContainerFragment is found
        while (tabFragment != null)  
        {
            if (tabFragment instanceof ContainerFragment)
            {
                containerVisible = ((ContainerFragment) tabFragment).getVisibleFlag();
                break;
            }
            
            tabFragment = tabFragment.getParentFragment();
        }
        
        if (containerVisible)
        {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The threshold below is the small_screen_height dimension in pixels divided by the
            // density and cut to an int; for 720 pixels at density 2.0 that is 360, compared
            // against this display height in pixels.
            int height = size.y;
            
            // Keyboard gone: the parent is told to show its footer, and on short displays the four
            // input views are shown again explicitly. The direct parent is cast to
            // TabBaseFragment, so a parent of another type would throw ClassCastException here.
            if (!visibility)
            {
                // Keyboard is no longer present -> show footer
                this.positionListener.onFooterVisibilityChanged((TabBaseFragment) this.getParentFragment(), View.VISIBLE);
                
                // Show the footer views manually if we are on a small screen
                if (height <= (int)(this.getResources().getDimension(R.dimen.small_screen_height)/this.getResources().getDisplayMetrics().density))
                {
                    // Show footer
                    this.messageInput.setVisibility(View.VISIBLE);
                    this.counterView.setVisibility(View.VISIBLE);
                    this.sendButton.setVisibility(View.VISIBLE);
                    this.recipientField.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Recipient field focused: the parent footer is hidden, and on short displays the
                // message input, counter and send button are hidden too, leaving only the
                // recipient field and the list.
                if (this.recipientField.hasFocus())
                {
                    // The recipients have focus -> show recipients, hide footer
                    this.positionListener.onFooterVisibilityChanged((TabBaseFragment) this.getParentFragment(), View.GONE);
                    
                    // Hide the footer views manually if we are on a small screen
                    if (height <= (int)(this.getResources().getDimension(R.dimen.small_screen_height)/this.getResources().getDisplayMetrics().density))
                    {
                        // Hide footer
                        this.messageInput.setVisibility(View.GONE);
                        this.counterView.setVisibility(View.GONE);
                        this.sendButton.setVisibility(View.GONE);
                    }
                }
                else if (this.messageInput.hasFocus())
                {
                    // Hide the recipients manually if we are on a small screen
                    if (height <= (int)(this.getResources().getDimension(R.dimen.small_screen_height)/this.getResources().getDisplayMetrics().density))
                    {
                        // Hide recipients
                        this.recipientField.setVisibility(View.GONE);
                    }
                    
                    // The message field has focus -> hide recipients and footer
                    this.positionListener.onFooterVisibilityChanged((TabBaseFragment) this.getParentFragment(), View.GONE);
                }
            }
            
            retVal = true;
        }
        
        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Writes the draft and recipient numbers into the system's saved state, which onCreate
        // prefers over the arguments.
        this.saveStateToBundle(outState);
    }

    @Override
    protected void registerBroadcastReceivers(final EnrichmentCallback registry)
    {
        // Fires when SMS data has been loaded; rebuilds the shown list from the app's threads for
        // the current recipients.
        registry.register("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent)
            {
                Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_SMSBNR_LOADED ");
                
                // Peers come from the tokens, or, without tokens, from the raw field text with
                // commas removed and split on semicolons. In both paths an entry equal to the one
                // just before it is skipped, so "111;111;222" gives 111 and 222, while
                // "111;222;111" keeps all three.
                ArrayList<PhoneNumber> peers = new ArrayList<PhoneNumber>();
                String lastAddedNumber = "";

                if (ComposeMessageFragment.this.hasRecipients())
                {
                    for (ContactEntry entry : ComposeMessageFragment.this.getRecipients())
                    {
                        if (!entry.number.contentEquals(lastAddedNumber))
                        {
                            peers.add(new PhoneNumber(entry.number));
                            lastAddedNumber = entry.number;
                        }
                    }
                }
                else
                {
                    // With no tokens and no text there are no peers, so the handler returns early
                    // and the displayed list is left as it is.
                    if (ComposeMessageFragment.this.recipientField.getText() == null
                            || ComposeMessageFragment.this.recipientField.getText().toString().isEmpty())
                    {
                        Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                        return;
                    }

                    String rawText = ComposeMessageFragment.this.recipientField.getText().toString().replaceAll(",", "").trim();
                    String[] rawEntries = rawText.split(";");
                    String entry;
                    for (String rawEntry : rawEntries)
                    {
                        entry = rawEntry.trim();
                        if (!entry.contentEquals(lastAddedNumber))
                        {
                            peers.add(new PhoneNumber(entry));
                            lastAddedNumber = entry;
                        }
                    }
                }

                Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > receive() -> call getApp().mPhoneDataControl.getSmsHistory() for nr: "
                        + lastAddedNumber + " (" + (peers != null ? peers.size() : 0) + ")");
                
                ArrayList<Conversation2> conv = ComposeMessageFragment.this.getApp().contactsSync.getSmsThreads();

                // Every thread matching any peer adds all its messages; the TreeMap keys them by
                // date, so the merged list comes out in ascending date order, and messages sharing
                // a date keep the order they were met in. Threads A with messages at 10:00 and
                // 10:05 and B with one at 10:02 give 10:00, 10:02, 10:05.
                SortedMap<Date, ArrayList<SmsMessage2>> byDate = new TreeMap<Date, ArrayList<SmsMessage2>>();
                // With no threads, messages keeps its previous value, so the last loaded list is
                // shown again, or the list view is emptied when that value is still null.
                if (conv != null && conv.size() > 0)
                {
                    for (Conversation2 c : conv)
                    {
                        Boolean match = false;
                        for (PhoneNumber peer : peers)
                        {
                            if (c.matchesNumber(peer))
                            {
                                match = true;
                            }
                        }
                        if (match)
                        {
                            for (SmsMessage2 m : c.getMessages())
                            {
                                ArrayList<SmsMessage2> temp = byDate.get(m.date);
                                if (temp == null)
                                {
                                    temp = new ArrayList<SmsMessage2>();
                                    byDate.put(m.date, temp);
                                }
                                temp.add(m);
                            }
                        }
                    }

                    ArrayList<SmsMessage2> all = new ArrayList<SmsMessage2>();
                    for (ArrayList<SmsMessage2> ms : byDate.values())
                    {
                        for (SmsMessage2 m : ms)
                        {
                            all.add(m);
                        }
                    }
                    ComposeMessageFragment.this.messages = all;
                }
                
                ComposeMessageFragment.this.showMessages(ComposeMessageFragment.this.messages);
            }
        });
        
        // Rebuilds the suggestion adapter each time the contact search result changes.
        registry.register("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent)
            {
                Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");                
                ComposeMessageFragment.this.refreshContactList();
            }        
        });
        
        super.registerBroadcastReceivers(registry);

        // Runs the current draft through all the checks in sendMessage, exactly as a tap on the
        // send button does, but without the analytics event.
        registry.register("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                ComposeMessageFragment.this.sendMessage();
            }
        });
        
        super.registerBroadcastReceivers(registry);
    }

    @Override
    public void onResume()
    {
        Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > onResume()");
        super.onResume();
        
        // Tells the host that a detail is shown before reloading, paired with the false sent from
        // onDestroy.
        this.flagListener.onDetailShown(true, this);

        // Load messages to show
        this.updateView();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();

        // Puts the parent footer and all four input views back to visible, undoing any hiding by
        // handleKeyboardVisibility, then stores the draft and recipients in the argument Bundle,
        // the fallback onCreate reads when no saved state exists.
        this.positionListener.onFooterVisibilityChanged((TabBaseFragment) this.getParentFragment(), View.VISIBLE);

        // Show footer
        this.messageInput.setVisibility(View.VISIBLE);
        this.counterView.setVisibility(View.VISIBLE);
        this.sendButton.setVisibility(View.VISIBLE);
        this.recipientField.setVisibility(View.VISIBLE);

        Bundle bundle = this.getArguments();

        if (bundle != null)
        {
            this.saveStateToBundle(bundle);
        }
    }

    /**
     * Recipient numbers are joined with a trailing comma, as in "123,456,"; without tokens no
     * number is written, so an earlier value under "number" stays in the Bundle. "new" is always
     * set to false, which makes onCreate skip the number on the next read.
     */
    private void saveStateToBundle(Bundle outState)
    {
        if (this.messageInput != null && this.messageInput.getText() != null)
        {
            outState.putString("msg", this.messageInput.getText().toString());
        }

        if (this.recipientField != null && this.recipientField.getText() != null)
        {
            if (this.hasRecipients())
            {
                StringBuilder recipientBuilder = new StringBuilder();

                for (ContactEntry recipient : this.getRecipients())
                {
                    recipientBuilder.append(recipient.number);
                    recipientBuilder.append(',');
                }

                if (recipientBuilder != null)
                {
                    outState.putString("number", recipientBuilder.toString());
                }
            }
        }

        outState.putBoolean("new", false);
    }

    @Override
    public void onDestroy()
    {
        // Cleared before the base call, to mirror onResume(), which sets the flag after its base call.
        this.flagListener.onDetailShown(false, this);
        super.onDestroy();
    }
    

    @Override
    public void onTokenRemoved(Object token) {
        // Casts each token to ContactEntry and forwards it; both callbacks end in updateView.
        this.onRecipientRemoved((ContactEntry) token);
    }

    @Override
    public void onTokenAdded(Object token)
    {
        this.onRecipientAdded((ContactEntry) token);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    
    private void sendMessage()
    {
        // Sending needs a logged-on user and permission for SendMessage; a logged-off user gets
        // the login dialog, and when the action is not allowed nothing is sent but the keyboard is
        // still hidden. An empty text shows the no-message dialog before any recipient is checked.
        if (((MobileVoipApplication)this.getHostActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
        {
            if (this.getApp().userAccountHandler.canHandleAction(AccountActions.UserAction.SendMessage))
            {
                String sms = messageInput.getText().toString();

                if (sms.length() > 0)
                {
                    ArrayList<ContactEntry> recipientList = this.getRecipients();

                    if (recipientList.size() > 0)
                    {
                        // Records only the first send attempt of this fragment; later sends leave
                        // it unchanged.
                        if (this.lastSendDate == null)
                        {
                            this.lastSendDate = new Date();
                        }

                        // The draft is cleared only when sendSms returns eNoError; with any other
                        // code the text stays for another try.
                        if (this.getApp().callEventHandler.sendSms(recipientList, sms, this.getHostActivity()) == ErrorCode.eNoError)
                        {
                            // Clear the input after a successful send
                            messageInput.setText("");
                        }
                    }
                    else
                    {

                        // No tokens: if the field holds text, focus is cleared and the token list
                        // is read again, and only if it is still empty is the raw text used.
                        String sRecipient = recipientField.getText().toString();
                        if (sRecipient != null && !sRecipient.isEmpty()) {
                            recipientField.clearFocus();

                            recipientList = this.getRecipients();
                            if (recipientList.size() > 0) {
                                if (this.lastSendDate == null) {
                                    this.lastSendDate = new Date();
                                }

                                if (this.getApp().callEventHandler.sendSms(recipientList, sms, this.getHostActivity()) == ErrorCode.eNoError) {
                                    // Clear the input after a successful send
                                    messageInput.setText("");
                                }
                            } else {
                                // Get all recipient strings
                                if (sRecipient != null && !sRecipient.isEmpty())
                                {
                                    // Commas are dropped and entries split on semicolons, each
                                    // trimmed and used as both name and number with an empty
                                    // label; "0170 1; 0171 2" gives the entries "0170 1" and "0171
                                    // 2".
                                    String rawText = sRecipient.replaceAll(",", "").trim();
                                    String[] entries = rawText.split(";");

                                    for (String entry : entries) {
                                        recipientList.add(new ContactEntry(entry.trim(), entry.trim(), ""));
                                    }

                                    if (this.lastSendDate == null) {
                                        this.lastSendDate = new Date();
                                    }

                                    if (this.getApp().callEventHandler.sendSms(recipientList, sms, this.getHostActivity()) == ErrorCode.eNoError) {
                                        // Clear the input after a successful send
                                        messageInput.setText("");
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Neither tokens nor text: the no-recipient dialog is shown and
                            // nothing is sent.
                            String msg = this.getAppResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient);
                            this.getApp().userAccountHandler.showDialog(msg, 1, Gravity.CENTER);
                        }

                    }
                }
                else
                {
                    String msg = this.getAppResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage);
                    this.getApp().userAccountHandler.showDialog(msg, 1, Gravity.CENTER);
                }
            }

            // Hides the keyboard after every attempt by a logged-on user, whatever the outcome of
            // the checks above.
            InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        }
        else
        {
            this.showLoginRequiredDialog();
        }
    }
 
    /**
     * Builds a token with no label and adds it to the recipient field.
     */
    private void addRecipient(String contactName, String contactNumber)
    {
        ContactEntry recipient = new ContactEntry(contactName, contactNumber, null);
        this.recipientField.addObject(recipient);
    }

    private ArrayList<ContactEntry> getRecipients()
    {
        // Copies the field's tokens into a new list, so callers such as sendMessage can append to
        // the result without changing the field's own token list.
        ArrayList<ContactEntry> recipients = new ArrayList<ContactEntry>();
        
        for (Object recipient : this.recipientField.getObjects())
        {
            recipients.add((ContactEntry) recipient);
        }
        
        return recipients;
    }
    
    private void updateCharCounter()
    {
        // All reads and writes of the static counter sit between myLock and myUnlock on the CLock
        // singleton.
        CLock.getInstance().myLock();
        
        String content = messageInput.getText().toString();

        // getSmsInfo fills the shared counter from the text and its length; the view then shows
        // the characters left and the message count, so "12/2" means 12 characters left across 2
        // messages.
        this.getApp().callEventHandler.getSmsInfo(content, content.length(), charCounter);

        counterView.setText(String.format("%d/%d",
                charCounter.characterCountLeft,
                charCounter.smsCount));
        
        // The length filter is replaced only when the reported maximum changes, so ordinary typing
        // keeps the existing filter.
        if (maxMessageLength != charCounter.characterCountMax)
        {
            maxMessageLength = charCounter.characterCountMax;
            messageInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxMessageLength)});  
        }

        CLock.getInstance().myUnlock();
    }

    private String resolveContactName(String number)
    {
        Contact contact = this.getApp().messagesSync.findContactByDialNumber(number);
        // Falls back to the number itself when no contact matches the dial number, so a token
        // always has a display name.
        String contactName = contact != null ? contact.getName() : number;
        
        return contactName;        
    }

    private boolean hasRecipients()
    {
        // Counts tokens only; text typed but not turned into a token does not count here.
        return (this.recipientField.getObjects().size() > 0);
    }
    
    private void refreshContactList()
    {
        // Each phone number of each contact becomes its own suggestion, so a contact with two
        // numbers appears twice; the initial capacity allows two numbers per contact. A null
        // result keeps the current adapter.
        Contact [] contactList = this.getApp().messagesSync.getForcedContacts();
        
        if (contactList != null)
        {
            ArrayList<ContactEntry> contactSource = new ArrayList<ContactEntry>(contactList.length * 2);
            
            for (Contact contact : contactList)
            {
                Contact.ContactNumber[] phoneNumbers = contact.getPhoneNumbers();
                
                for (Contact.ContactNumber phoneNumber : phoneNumbers)
                {
                    contactSource.add(new ContactEntry(contact.getName(), phoneNumber.number, phoneNumber.label));
                }
            }
            
            ContactSuggestionAdapter adapter = new ContactSuggestionAdapter(this.getApp(),
                    R.layout.listview_row_dialer_predictivecontact_item, contactSource);
            this.recipientField.setAdapter(adapter);
        }        
    }
    
    private void updateView()
    {
        //load recipient
        if (this.hasRecipients())
        {
            ArrayList<PhoneNumber> peers = new ArrayList<PhoneNumber>();
            
            for (ContactEntry entry : this.getRecipients())
            {
                peers.add(new PhoneNumber(entry.number));
            }

            if (peers.size() == 1)
            {
                Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                
                // Load conversation for single recipient
                this.messages = this.getApp().contactsSync.getSmsHistory(peers.size() > 1 ? this.lastSendDate : null, peers);
            }        
        }
        else
        {
            ArrayList<PhoneNumber> peers = new ArrayList<PhoneNumber>();
            String sEntry = this.recipientField.getText().toString();
            if (sEntry != null && !sEntry.isEmpty()) {
                peers.add(new PhoneNumber(sEntry));
                if (peers.size() == 1) {
                    Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");

                    // Load conversation for single recipient
                    this.messages = this.getApp().contactsSync.getSmsHistory(peers.size() > 1 ? this.lastSendDate : null, peers);

                }
            }

                // The result is only stored in messages; the list view is filled by showMessages
                // from the loaded-data handler.
                Logger.info("MESSAGE", "[" + this.getClass().getName()
                        + "] > updateView() -> recipients: " + recipientField.getText());

        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
    {
        // The row's tag, set in SmsLogAdapter.getView, supplies the message for all three items.
        final SmsMessage2 message = (SmsMessage2) v.getTag();
		
		// Copies the message body to the clipboard under the "SMS" label.
		menu.add(0, 1, 1, R.string.context_menu_copy_text).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                copyToClipboard("SMS", message.body);
				return true;
			}
		});

		// Deletes the message from storage by its phone number and message id.
		menu.add(0, 2, 1, R.string.context_menu_remove_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ComposeMessageFragment.this.getApp().contactsSync.deleteSmsById(message.phoneNumber, (long) message.messageId);
				return true;
			}
		});

		// Puts the body into the input, replacing any draft, then runs the full sendMessage checks
		// against the current recipients.
		menu.add(0, 3, 1, R.string.context_menu_resend_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ComposeMessageFragment.this.messageInput.setText(message.body);
				ComposeMessageFragment.this.sendMessage();
				return true;
			}
		});
		super.onCreateContextMenu(menu, v, menuInfo);
	}
    
    private void showMessages(ArrayList<SmsMessage2> messageList)
    {
        // A null list sets a null adapter, which empties the list view; otherwise a new adapter
        // wraps the list passed in.
        Logger.info("MESSAGE", "[" + this.getClass().getName() + "] > fillView() -> messages: " + (messageList != null ? messageList.size() : 0));

        SmsLogAdapter adapter;
        if (messageList != null)
        {
            adapter = new SmsLogAdapter(getActivity(), R.layout.listview_row_composemessage_message, messageList);
        }
        else
        {
            adapter = null;
        }
        this.messageList.setAdapter(adapter);
    }
    
    /**
     * Renders each message as a bubble; the view fields are overwritten on every getView call and
     * hold only the views of the row bound last.
     */
    private class SmsLogAdapter extends ArrayAdapter 
	{
        private Context context;
        private TextView bodyView;
        private TextView dateView;
        private ImageView statusView;
        private int layoutId;
        private List<SmsMessage2> messageList;
        private Animation blinkAnimation;
        
		public SmsLogAdapter(Context context, int textViewResourceId, List<SmsMessage2> objects) 
		{
			super(context, textViewResourceId, objects);
			
			this.context = context;
			this.layoutId = textViewResourceId;
			this.messageList = objects;
			
			// Fades between 40% and full opacity every half second, reversing without end; only
			// rows in the sendRequestSuccess state use it.
			this.blinkAnimation = new AlphaAnimation(0.4f, 1.0f);
	        this.blinkAnimation.setDuration(500); // duration - half a second
	        this.blinkAnimation.setInterpolator(new AccelerateInterpolator());
	        this.blinkAnimation.setRepeatMode(Animation.REVERSE);
	        this.blinkAnimation.setRepeatCount(Animation.INFINITE);
		}
		
		@Override
		public Object getItem(int position) 
		{
			return this.getMessage(position);
		}
		
		@Override
		public int getCount() 
		{
			// A null list counts as empty, so the list view asks for no rows.
			return (this.messageList == null ? 0 : this.messageList.size());
		}

		public SmsMessage2 getMessage(int position)
		{
			return (this.messageList == null ? null : this.messageList.get(position));
		}
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflate a new row view if there is none to recycle
			if (convertView == null) 
			{
				convertView = ComposeMessageFragment.this.getLayoutInflater((Bundle) null).inflate(this.layoutId, parent, false);
			}			
			
			SmsMessage2 sms = this.getMessage(position);
			if (sms != null)
			{				
				this.bodyView = (TextView) convertView.findViewById(R.id.history_details_sms_row_textview_text);
				this.dateView = (TextView) convertView.findViewById(R.id.history_details_sms_row_textview_date);
				this.statusView = (ImageView) convertView.findViewById(R.id.history_details_sms_row_imageview_status);

                bodyView.setGravity(Gravity.START);
                dateView.setGravity(Gravity.START);
                dateView.setTextColor(ContextCompat.getColor(this.context, R.color.ContentSubText));

                bodyView.setBackgroundResource(R.drawable.sms_cloud_send);
                bodyView.getBackground().setColorFilter(ContextCompat.getColor(ComposeMessageFragment.this.getHostActivity(), R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                bodyView.setTextColor(ContextCompat.getColor(this.context, R.color.SMSSendText));
                bodyView.setLinkTextColor(ContextCompat.getColor(this.context, R.color.ContentTextLink));

				Logger.verbose("SmsLogAdapter", "SmsLogAdapter.getView(), position: "
						+ position + ", sms: " + sms.body + ", result: "
						+ sms.result);

				// Failures and unknown show the error icon; a successful request blinks the
				// success icon, a successful response shows it still, and received messages hide
				// the icon.
				switch (sms.result) 
				{
                    case sendRequestFailed:
                    case sendResponseFailed:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                        break;

                    case sendRequestSuccess:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusView.setAnimation(this.blinkAnimation);
                        break;

                    case sendResponseSuccess:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusView.setAnimation(null);
                        break;

                    case receiveSuccess:
                        bodyView.setGravity(Gravity.END);
                        dateView.setGravity(Gravity.END);
                        bodyView.setBackgroundResource(R.drawable.sms_cloud_receive);
                        bodyView.getBackground().setColorFilter(ContextCompat.getColor(ComposeMessageFragment.this.getHostActivity(), R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);

                        statusView.setVisibility(View.GONE);
                        statusView.setAnimation(null);
                        bodyView.setTextColor(ContextCompat.getColor(this.context, R.color.SMSReceivedText));
                        bodyView.setLinkTextColor(ContextCompat.getColor(this.context, R.color.ContentTextLink));
                        break;

                    case unknown:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                        break;
				}

                // Linkify.ALL turns web addresses, e-mail addresses, phone numbers and map
                // addresses in the body into links.
                bodyView.setAutoLinkMask(Linkify.ALL);
                bodyView.setText(sms.body);
                // Date and time are formatted in the default locale's medium style.
                dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.MEDIUM).format(sms.date));
			}

			// Attach the message to the view for the context menu
			convertView.setTag(sms);
            // Each bound row is registered for the context menu, whose handler reads the tag set
            // just above.
            ComposeMessageFragment.this.registerForContextMenu(convertView);
            return convertView;
		}
	}
    
    /**
     * Supplies recipient suggestions, matching by contact name or by the digits of the number.
     */
    private class ContactSuggestionAdapter extends FilterableArrayAdapter<ContactEntry>
    {
        public ContactSuggestionAdapter(Context context, int resource, List<ContactEntry> objects) 
        {
            super(context, resource, objects);
        }
        
        @Override
        protected boolean matches(ContactEntry obj, String filter)
        {
            boolean retVal = false;
            
            // A case-insensitive name substring matches first; otherwise filter and number are
            // both reduced to digits. For the filter "+49 (30)" the digits are "4930", which the
            // number "+49 30 1234" with digits "49301234" contains. A filter with no digits, such
            // as "ann", can only match by name.
            String filterString = filter.toLowerCase();
            String obj1 = obj.name.toLowerCase();
            
            if (obj1.contains(filterString))
            {
                retVal = true;
            }
            else
            {
                String obj1String = obj.number.toLowerCase();
                
                filterString = filter.replaceAll("[^0-9]", "");

                if (filterString.length() > 0)
                {
                    obj1String = obj1String.replaceAll("[^0-9]", "");
                    
                    if (obj1String.contains(filterString))
                    {
                        retVal = true;
                    }
                }
            }

            return retVal;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Create new view only if no view to recycle
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // The row inflated here is the predictive message contact row, not the layout
                // passed to the constructor.
                convertView = inflater.inflate(
                        R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            ContactEntry entry = getItem(position);

            TextView contactNameView = (TextView) convertView.findViewById(R.id.TextViewContactName);
            TextView phoneLabelView = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);

            // Shows the name on the first line and the number on the second, prefixed with the
            // label when one exists, as in "mobile: 0123"; a null label shows only the number.
            if (entry.label != null)
            {
                contactNameView.setText(entry.name);
                phoneLabelView.setText(String.format("%s: %s", entry.label, entry.number));
            }
            else
            {
                contactNameView.setText(entry.name);
                phoneLabelView.setText(entry.number);
            }

            return convertView;
        }

    };

    public void onRecipientAdded(ContactEntry token)
    {
        // Both token callbacks only reload the message list, so the token itself is not used.
        this.updateView();
    }

    public void onRecipientRemoved(ContactEntry token)
    {
        this.updateView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Determine the caller and attach the corresponding listener(s)
        if (context instanceof FlagListener)
        {
            this.flagListener = (FlagListener) context;            
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement "
                    + this.getClass().getName() + ".OnDetailChangeListener");
        }
        
        if (context instanceof PositionListener)
        {
            this.positionListener = (PositionListener) context;            
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement "
                    + this.getClass().getName() + ".OnFooterVisibilityListener");
        }        
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        
        // Drops the host references; onPause and onDestroy, which use them, run before onDetach.
        this.flagListener = null;
        this.positionListener = null;
    }

}
