/*
 * Runs a phone keypad screen. Digit keys edit a number field and play DTMF tones, a spinner
 * chooses the call type, and a list under the keypad shows recent call history when the field is
 * empty or contacts that match the typed digits. Each edit passes the field's digits-only text to
 * the app's dialer filter, and the list is rebuilt through updateContactView, which holds a global
 * lock while it reads the filter result. Calls go through placeCall, which needs a logged-on
 * account; a microphone or phone permission prompt shown first cancels that tap's dial. The typed
 * number, cursor and chosen call type are saved on pause and restored on resume. Broadcast
 * handlers keep the spinner and list in step with call-type picks, user-state changes, filter
 * results and call-log changes.
 */
package solredor.MobileVoip.ui.fragments.contacts;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import solredor.MobileVoip.adapters.CallTypeAdapter;
import solredor.MobileVoip.adapters.ContactsAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.NonWidgets.CallTypeProvider;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.PhoneDataContract;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.sms.ToneRinger;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipStunt.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import shared.contactcache.Contact;
import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

public class DialerFragment extends TabBaseFragment
{
    /**
     * One adapter shared by every instance, so it survives view rebuilds. onCreateView builds it
     * only while it is still null, and loadCallTypes replaces it whenever the user state changes.
     */
    private static CallTypeAdapter adapter;
    private EditText dialpadEditText;
    private ImageButton digitButton0, digitButton1, digitButton2,
            digitButton3, digitButton4, digitButton5, digitButton6,
            digitButton7, digitButton8, digitButton9, deleteButton;
    private Button callButton;
    private ImageButton starButton, poundButton;
    /**
     * Set by long-presses on * and # to form the two-step gesture handled by those keys'
     * long-click listeners.
     */
    private boolean poundArmed;
    private boolean starArmed;
    private Spinner mCallTypeSpinner;
    /**
     * Created in onCreateView; playDtmf relies on it for every keypad tone.
     */
    private ToneRinger tonePlayer = null;
    /**
     * Name of the saved call type, read from the activity's preferences in onResume and matched by
     * refreshCallTypes to pick a spinner row. It shadows the inherited callType, which the
     * constructor sets to ChannelType.Call.
     */
    private String callType;

    /**
     * Points at whichever instance created its view most recently, because onCreateView assigns it
     * each time.
     */
    public static DialerFragment instance;
    /**
     * Absent or hidden in some layouts, so most list updates first check it for null or
     * visibility.
     */
    private ListView dialerPredictiveContactsListview;

    /**
     * Marks the tab as the dialer screen on the call channel. The saved call-type name starts null
     * until onResume reads it.
     */
    public DialerFragment()
    {
        super();
        this.callType = null;

        this.tabType = ScreenType.Dialer;
        super.callType = ChannelType.Call;

        // Start with empty arguments.
        this.setArguments(new Bundle());
    }

    /**
     * Layout resource inflated by onCreateView.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_dialer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info("VIEW", "Creating Dialer Fragment");
        // The layout is inflated unattached (false) because the fragment host adds the returned
        // view to the container itself.
        final View v = inflater.inflate(DialerFragment.getLayoutIds(), container, false);
        instance = this;

        this.dialerPredictiveContactsListview = (ListView) v.findViewById(R.id.predictive_contacts);

        // List wiring happens only when the layout shows the list. Name matching is switched on
        // and an empty filter is applied, so the list starts from the unfiltered state.
        if (this.dialerPredictiveContactsListview != null && this.dialerPredictiveContactsListview.getVisibility() == View.VISIBLE)
        {
            this.getApp().dialerSync.setMatchByName(true);
            this.getApp().dialerSync.applyFilter("", true);
            this.dialerPredictiveContactsListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                {
                    Contact contact = (Contact) arg0.getItemAtPosition(position);

                    if (contact != null)
                    {
                        ArrayList<String> numbers = contact.getNumbers();

                        // Only the contact's first number is used; a contact with no numbers, or
                        // with a null or empty first number, is ignored.
                        if (numbers.size() > 0 && (numbers.get(0) != null && !numbers.get(0).isEmpty()))
                        {
                            if (dialpadEditText != null)
                            {
                                // The number goes into the field before the permission check
                                // because placeCall dials the field text, not the contact. If the
                                // prompt appears, the number stays typed for a later tap.
                                dialpadEditText.setText(numbers.get(0));

                                boolean permissionShown = false;

                                // Do we need to check for permission for the Microphone?
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null && ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO) ==
                                        PackageManager.PERMISSION_DENIED)
                                {
                                    Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                    // Display a dialog with a button pointing to the settings screen.
                                    getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Permission_Title),
                                            getAppResources().getString(R.string.Permission_Explanation_RecordAudio),
                                            new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            BaseActivity bA = DialerFragment.this.getHostActivity();

                                                            // The system dialog is requested on the first ask and
                                                            // while Android still allows a rationale. Otherwise it
                                                            // routes to the settings screen, where the user can
                                                            // grant the permission by hand.
                                                            if (bA != null && (bA.isFirstPermissionRequest(Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(bA, Manifest.permission.RECORD_AUDIO)))
                                                            {
                                                                // Recording this fragment lets the activity hand the
                                                                // permission result back to it. Request code 2 is
                                                                // used for RECORD_AUDIO both here and in the
                                                                // call-button path.
                                                                bA.pendingPermissionFragment = DialerFragment.this;
                                                                ActivityCompat.requestPermissions(bA, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                            }
                                                            else
                                                            {
                                                                try
                                                                {
                                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                    // The package URI opens this app's own details page.
                                                                    // If no activity handles it, the catch falls back to
                                                                    // the general list of applications.
                                                                    intent.setData(Uri.parse("package:" + getAppPackageName()));
                                                                    startActivity(intent);
                                                                }
                                                                catch (ActivityNotFoundException e)
                                                                {
                                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }
                                                    }),
                                            new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));


                                    // Flags that a prompt was shown, so the dial below is skipped
                                    // and the user must tap the row again after granting.
                                    permissionShown = true;

                                }

                                // Only dial through if a permission hasn't just been requested.
                                if (!permissionShown)
                                {
                                    // Selected contacts are the call-history rows built in
                                    // updateContent, so this picks which analytics action is
                                    // counted.
                                    if (contact.getSelected())
                                    {
                                        analyticsService.sendEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_LastCalledContact),
                                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                                    }
                                    else
                                    {
                                        analyticsService.sendEvent(getHostActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_PredictiveContact),
                                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                                    }

                                    // The contact name is only passed along with the call; the
                                    // number dialled is the field text set above.
                                    placeCall(contact.getName());
                                }
                            }
                        }
                    }
                }
            });

            // Snaps the list to a whole row once scrolling comes to rest.
            this.dialerPredictiveContactsListview.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                public void onScrollStateChanged(final AbsListView view, int scrollState)
                {
                    if (scrollState == SCROLL_STATE_IDLE)
                    {
                        if (view != null)
                        {
                            // Posting defers the snap to a later pass of the view's message queue
                            // instead of running it inside the scroll-state callback.
                            view.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    View item = DialerFragment.this.dialerPredictiveContactsListview.getChildAt(0);

                                    int index = DialerFragment.this.dialerPredictiveContactsListview.getFirstVisiblePosition();

                                    // Moves on to the next row when more than half of the top row
                                    // is scrolled off. Example: row height 100 and top -60 gives
                                    // 60 > 50, so index goes up by one; top -40 keeps the current
                                    // row.
                                    if ((item != null) && (- item.getTop()) > item.getHeight() / 2)
                                    {
                                        index++;
                                    }

                                    DialerFragment.this.dialerPredictiveContactsListview.smoothScrollToPosition(index);

                                    // Only re-select with a delay when a single row is taller than two thirds of the list.
                                    if (item != null && (item.getHeight() * 15) > DialerFragment.this.dialerPredictiveContactsListview.getHeight() * 10)
                                    {
                                        // Example: list height 300 and row height 210 give 210*15
                                        // = 3150 > 300*10 = 3000, so the delayed re-select runs; a
                                        // 190 row gives 2850 and it is skipped.
                                        final int position = index;

                                        DialerFragment.this.dialerPredictiveContactsListview.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The zero-distance smooth scroll is issued right
                                                // before setSelection, 20 ms after the smooth scroll
                                                // started above, and then setSelection jumps
                                                // straight to the chosen row.
                                                DialerFragment.this.dialerPredictiveContactsListview.smoothScrollBy(0, 0);
                                                DialerFragment.this.dialerPredictiveContactsListview.setSelection(position);
                                            }
                                        }, 20);
                                    }
                                }
                            });
                        }
                    }
                }

                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount)
                {
                }
            });

        }

        mCallTypeSpinner = (Spinner) v.findViewById(R.id.call_type);
        // Tints the spinner background with the content image colour; SRC_ATOP keeps the
        // drawable's shape and replaces its colour.
        mCallTypeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

        mCallTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // Every selection change is written at once, so the stored preference follows the
                // spinner. The BOTTOM_ACTION_SELECTOR broadcast also reaches this path through
                // setSelection.
                saveCallType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // For SipGo - hide Call Type Selection Spinner
        if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
        {
            mCallTypeSpinner.setVisibility(View.GONE);
        }

        dialpadEditText = (EditText) v.findViewById(R.id.dialpad_edittext);
        // A phone input type, so a soft keyboard opened on the field would offer a dial pad
        // layout.
        dialpadEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // The tone player needs a context, so it is created here along with the view.
        this.tonePlayer = new ToneRinger(getContext());

        // Digit keys 1 to 9 and 0 share one pattern: insert the character at the cursor, then play
        // the tone whose index equals the digit. The platform click sound is turned off because
        // each press plays its own tone.
        digitButton1 = (ImageButton) v.findViewById(R.id.imagebutton1);
        digitButton1.setSoundEffectsEnabled(false);
        digitButton1.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "1";
                insertDigit(SOURCE);
                playDtmf(1);
            }
        });
        digitButton2 = (ImageButton) v.findViewById(R.id.imagebutton2);
        digitButton2.setSoundEffectsEnabled(false);
        digitButton2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "2";
                insertDigit(SOURCE);
                playDtmf(2);
            }
        });
        digitButton3 = (ImageButton) v.findViewById(R.id.imagebutton3);
        digitButton3.setSoundEffectsEnabled(false);
        digitButton3.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "3";
                insertDigit(SOURCE);
                playDtmf(3);
            }
        });
        digitButton4 = (ImageButton) v.findViewById(R.id.imagebutton4);
        digitButton4.setSoundEffectsEnabled(false);
        digitButton4.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "4";
                insertDigit(SOURCE);
                playDtmf(4);
            }
        });
        digitButton5 = (ImageButton) v.findViewById(R.id.imagebutton5);
        digitButton5.setSoundEffectsEnabled(false);
        digitButton5.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "5";
                insertDigit(SOURCE);
                playDtmf(5);
            }
        });
        digitButton6 = (ImageButton) v.findViewById(R.id.imagebutton6);
        digitButton6.setSoundEffectsEnabled(false);
        digitButton6.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "6";
                insertDigit(SOURCE);
                playDtmf(6);
            }
        });
        digitButton7 = (ImageButton) v.findViewById(R.id.imagebutton7);
        digitButton7.setSoundEffectsEnabled(false);
        digitButton7.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "7";
                insertDigit(SOURCE);
                playDtmf(7);
            }
        });
        digitButton8 = (ImageButton) v.findViewById(R.id.imagebutton8);
        digitButton8.setSoundEffectsEnabled(false);
        digitButton8.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "8";
                insertDigit(SOURCE);
                playDtmf(8);
            }
        });
        digitButton9 = (ImageButton) v.findViewById(R.id.imagebutton9);
        digitButton9.setSoundEffectsEnabled(false);
        digitButton9.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "9";
                insertDigit(SOURCE);
                playDtmf(9);
            }
        });
        digitButton0 = (ImageButton) v.findViewById(R.id.imagebutton0);
        digitButton0.setSoundEffectsEnabled(false);
        // Long-press on 0 inserts a plus sign and plays no tone. Returning true consumes the
        // event, so the plain click does not also insert a 0.
        digitButton0.setLongClickable(true);
        digitButton0.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "0";
                insertDigit(SOURCE);
                playDtmf(0);
            }
        });
        digitButton0.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                String SOURCE = "+";
                insertDigit(SOURCE);
                return true;
            }
        });
        poundButton = (ImageButton) v.findViewById(R.id.imagebuttonpound);
        poundButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "#";
                insertDigit(SOURCE);
                // The # key uses tone index 11; * uses 10 below.
                playDtmf(11);
            }
        });
        // Long-pressing * and then # opens the debug settings when the test screen is enabled.
        poundButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Gesture trace: a long-press on * sets poundArmed, then a long-press on # with
                // the test screen setting enabled opens debug settings. A long-press on # that is
                // not armed sets starArmed instead, and the next long-press on * only clears that
                // flag.
                if (poundArmed
                        && getApp().storageManager.isEnabled(AppSettings.SettingKey.display_custom_testscreen))
                {

                    // Disarmed before the switch, so the next attempt needs the whole * then #
                    // sequence again.
                    poundArmed = false;
                    try
                    {
                        TabBarController.getInstance().selectTab(DialerFragment.this, ScreenType.DebugSettings);
                    }
                    catch (Throwable e)
                    {
                        // Any failure of the tab switch is logged at verbose level, and the dialer
                        // stays on screen.
                        Logger.verbose("MobileVoip", "", e);
                    }
                }
                else
                    starArmed = true;
                return true;
            }
        });
        starButton = (ImageButton) v.findViewById(R.id.imagebuttonstar);
        starButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String SOURCE = "*";
                insertDigit(SOURCE);
                playDtmf(10);
            }
        });
        starButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // When starArmed is set from an earlier # long-press, this press only clears it,
                // so the sequence has to start again with a fresh * long-press.
                if (starArmed)
                    starArmed = false;
                else
                    poundArmed = true;
                return true;
            }
        });
        callButton = (Button) v.findViewById(R.id.imagebuttoncall);
        callButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens while the spinner has no selection.
                CallType curCallType = (CallType) mCallTypeSpinner.getSelectedItem();
                if (curCallType != null)
                {
                    // Both checks below run on every tap; either one sets permissionShown and
                    // stops the dial. Call types are matched by their display name ignoring case,
                    // so "voip call" also matches.
                    boolean permissionShown = false;

                    // Is it VoIP Call and need we to check for permission for the Microphone?
                    if (curCallType.getName().
                            equalsIgnoreCase("VOIP Call") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null && ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_DENIED)
                    {
                        Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                        // Display a dialog with a button pointing to the settings screen.
                        getApp().userAccountHandler.showConfirmDialog(getAppResources().getString(R.string.Permission_Title),
                                getAppResources().getString(R.string.Permission_Explanation_RecordAudio),
                                new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                BaseActivity bA = DialerFragment.this.getHostActivity();

                                                if (bA != null && (bA.isFirstPermissionRequest(Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(bA, Manifest.permission.RECORD_AUDIO)))
                                                {
                                                    // The activity hands the result back to this
                                                    // fragment; request code 2 again stands for
                                                    // RECORD_AUDIO.
                                                    bA.pendingPermissionFragment = DialerFragment.this;
                                                    ActivityCompat.requestPermissions(bA, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                }
                                                else
                                                {
                                                    openAppSettings();
                                                }
                                            }
                                        }),
                                new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));


                        permissionShown = true;

                    }

                    // Is it Local Access Call and need we to check for permission for the Phone Call?
                    if (curCallType.getName()
                            .equalsIgnoreCase("Local Access") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null && ActivityCompat.checkSelfPermission(getHostActivity(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                    {
                        Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                        // Unlike the VOIP case, there is no explanatory dialog: the system prompt
                        // with request code 7 is raised at once, or the settings page opens when
                        // Android no longer offers the prompt.
                        BaseActivity bA = getHostActivity();

                        if (bA != null && (bA.isFirstPermissionRequest(Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(bA, Manifest.permission.CALL_PHONE)))
                        {
                            bA.pendingPermissionFragment = DialerFragment.this;
                            ActivityCompat.requestPermissions(bA, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        }
                        else
                        {
                            openAppSettings();
                        }

                        permissionShown = true;

                    }

                    // Place call only if a permission hasn't just been requested.
                    if (!permissionShown)
                    {
                        Editable commandEditable = dialpadEditText.getText();
                        String command = null;
                        // An empty field does nothing. Otherwise the typed text is looked up in
                        // the contact cache so that a known number carries its contact name into
                        // placeCall; an unknown number passes null.
                        if (commandEditable != null && !commandEditable.toString().isEmpty())
                        {
                            command = commandEditable.toString();

                            Contact contact = getApp().contactsSync.findContactByDialNumber(command);

                            placeCall(contact != null ? contact.getName() : null);
                        }
                    }
                }
            }
        });
        // A single tap removes one character before the cursor, or the selected range.
        OnClickListener bcl = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteDigit();
            }
        };
        OnLongClickListener bcll = new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Long-press clears the field. The filter then gets an empty string and the list
                // goes back to call history.
                dialpadEditText.setText("");
                getApp().dialerSync.applyFilter(
                        dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""),
                        true);
                updateContactView(false);
                return true;
            }
        };
        deleteButton = (ImageButton) v.findViewById(R.id.imagebuttondelete);
        deleteButton.setOnClickListener(bcl);
        deleteButton.setOnLongClickListener(bcll);
        // The delete icon gets the same content image colour as the spinner background.
        deleteButton.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.ContentImage));

        // On the first view the states Unknown and null always differ, so loadCallTypes builds the
        // shared adapter. Later views reuse it.
        if (adapter == null)
        {
            loadCallTypes(getHostActivity(), IUserAccount.UserState.Unknown, null);
        }

        return v;
    }

    /**
     * Tone index 0 to 9 plays the matching digit, 10 plays * and 11 plays #, as used by the keypad
     * listeners.
     */
    void playDtmf(int dtmf)
    {
        tonePlayer.playDtmf(dtmf);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Activity activity = this.getActivity();

        // Reads the name saved by saveCallType under the key "calltype". A missing key leaves the
        // name the field already held.
        String callType = activity.getPreferences(Context.MODE_PRIVATE).getString("calltype", null);

        if (callType != null)
            this.callType = callType;

        // Re-selects the saved call type, but only when the account handler reports a user-state
        // change.
        refreshCallTypes();

        // The number and cursor position saved in onPause are restored here. This keeps the typed
        // text across tab switches and view rebuilds.
        final String number = getApp().callEventHandler.getDialerNumber();
        // Number and cursor come from the app-wide call event handler, which onPause filled and
        // which outlives this view.
        int cursorAdjust = getApp().callEventHandler.getCursorPosition();

        if (number != null)
        {
            dialpadEditText.setText(number);

            // The same digits-only form used on every edit: "+1 (555) 0#" becomes "+15550".
            getApp().dialerSync.applyFilter(number.replaceAll("[^0-9,+]", ""), true);

            Logger.info("DIALER", "[" + this.getClass().getName() + "] > onResume() -> updateContactView() clearList: " + (number.length() == 0));
            updateContactView(false);

            // The saved cursor is clamped to the restored text. Example: cursor 8 on a 5-character
            // number is set to 5. A saved position of 0 leaves the cursor where setText put it.
            if (cursorAdjust > 0)
            {
                int tempCursorAdjust = cursorAdjust;
                if (dialpadEditText.getText().length() < tempCursorAdjust)
                    tempCursorAdjust = dialpadEditText.getText().length();

                dialpadEditText.setSelection(tempCursorAdjust);
            }
        }
        else
        {
            updateContactView(false);
        }

        hideKeyboard(true);

        // Keeps the soft keyboard hidden while the dialer is shown, because the keypad is the
        // input. onPause puts the mode back to unspecified.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Registers this fragment with the tab bar controller each time it resumes.
        TabBarController.getInstance().bindFragment(this);

    }

    @Override
    public void onPause()
    {
        Activity activity = this.getActivity();

        // Puts the soft input mode back to unspecified, undoing the always-hidden mode set in
        // onResume, so other screens are not affected.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

        // The call type is written synchronously here, so onResume can read it even when the
        // activity is rebuilt.
        saveCallType();
        dialpadEditText.clearFocus();

        // Cursor and text are stored before super.onPause; onResume reads both back and clamps the
        // cursor to the text length.
        getApp().callEventHandler.setCursorPosition(dialpadEditText.getSelectionStart());

        getApp().callEventHandler.setDialerNumber(dialpadEditText.getText().toString(), null);

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        super.registerBroadcastReceivers(registry);

        Logger.warn("FRAGMENT", "[DailerFragment] - registerBroadcastReceivers: Register receivers");

        // Selects the spinner row whose text matches the broadcast value ignoring case, and stops
        // at the first match. With no match, or a missing extra, the selection stays as it is.
        registry.register("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new ReceiverRegistry.IntentHandler() {

            public void onIntent(Intent intent) {
                String callTypeVal = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");
                for (int countCallType = 0; countCallType < mCallTypeSpinner.getCount(); countCallType++) {
                    if (mCallTypeSpinner.getItemAtPosition(countCallType).toString().equalsIgnoreCase(callTypeVal)) {
                        mCallTypeSpinner.setSelection(countCallType);
                        break;
                    }
                }

            }
        });

        registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new ReceiverRegistry.IntentHandler() {

            public void onIntent(Intent intent) {
                // Both states fall back to Unknown when the extra is missing. If both fall back,
                // they are equal and loadCallTypes keeps the current adapter.
                IUserAccount.UserState currentState = IUserAccount.UserState
                        .parse(intent.getIntExtra(
                                "solredor.MobileVoip.Value.CURRENT_USER_STATE",
                                IUserAccount.UserState.Unknown.getId()));

                IUserAccount.UserState previousState = IUserAccount.UserState
                        .parse(intent.getIntExtra(
                                "solredor.MobileVoip.Value.PREVIOUS_USER_STATE",
                                IUserAccount.UserState.Unknown.getId()));
                // loadCallTypes compares the states carried by the broadcast. refreshCallTypes
                // then compares the account handler's own current and previous states before
                // binding the adapter to the spinner.
                loadCallTypes(getHostActivity(), currentState, previousState);
                refreshCallTypes();
            }
        });

        registry.register("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", new ReceiverRegistry.IntentHandler() {

            @Override
            public void onIntent(Intent intent) {
                Logger.info("DIALER", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_DIALER_CONTACT_FILTER_CHANGED -> call updateContactView()");

                // Acts only when the list is on screen. Keyboard input that filled the field is
                // followed by hiding the keyboard, so the keypad stays the input.
                if (DialerFragment.this.dialerPredictiveContactsListview != null && DialerFragment.this.dialerPredictiveContactsListview.getVisibility() == View.VISIBLE) {
                    updateContactView(false);

                    // hide the keyboard if the user typed but hasn't closed it
                    if (dialpadEditText.hasFocus())
                        hideKeyboard(true);
                }
            }
        });

        registry.register("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new ReceiverRegistry.IntentHandler() {

            @Override
            public void onIntent(Intent intent) {

                Logger.info("CALLLOG", "DIALER -> Call Log Changed");

                // On Android 6 and later a missing READ_CALL_LOG grant raises the system prompt
                // with request code 3 instead of refreshing. The list is refreshed only when the
                // permission is already granted or not needed.
                BaseActivity bA = getHostActivity();

                // If we haven't been granted READ_CALL_LOG permission, request it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bA != null && ActivityCompat.checkSelfPermission(bA, Manifest.permission.READ_CALL_LOG) ==
                        PackageManager.PERMISSION_DENIED) {
                    Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] receive() <BROADCASTID_CALL_LOG_CHANGED> -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");

                    bA.pendingPermissionFragment = DialerFragment.this;
                    ActivityCompat.requestPermissions(bA, new String[]{Manifest.permission.READ_CALL_LOG}, 3);
                }
                else {
                    updateContactView(false);
                }
            }
        });

    }

    /**
     * Puts one character at the cursor or over the selection, then refreshes the filter. Null or
     * empty input is ignored.
     */
    private void insertDigit(String toInsert)
    {
        if ((toInsert == null) || (toInsert.isEmpty()))
            return;

        // Without focus the cursor moves to the end, so keypad taps append. updateContent clears
        // focus whenever the cursor sits at the end after a rebuild.
        if (!dialpadEditText.hasFocus())
            dialpadEditText.setSelection(dialpadEditText.length());

        int selectionStart = dialpadEditText.getSelectionStart();
        int selectionEnd = dialpadEditText.getSelectionEnd();

        // Collapsed cursor case. Example: "1234" with the cursor at 2 and input "9" gives "12934",
        // with the cursor then at 3.
        if (selectionStart == selectionEnd)
        {
            StringBuilder newString = new StringBuilder(dialpadEditText.getText().toString());

            newString.insert(selectionStart, toInsert);

            dialpadEditText.setText(newString);

            // Adding one to the start is right because every caller inserts a single character.
            dialpadEditText.setSelection(selectionStart + 1);

            // This path refilters and asks dialerSync to find contacts, but does not rebuild the
            // list itself. The list is refreshed when DIALER_CONTACT_FILTER_CHANGED arrives.
            if (dialerPredictiveContactsListview != null && dialerPredictiveContactsListview.getVisibility() == View.VISIBLE)
            {
                getApp().dialerSync.applyFilter(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);

                getApp().dialerSync.findContacts();
            }
        }
        else if (selectionStart >= 0 && selectionEnd >= 0)
        {
            // Replace the selected text with the new digit
            StringBuilder builder = new StringBuilder(dialpadEditText.getText().toString());

            // Selection case. Example: "1234" with 1 to 3 selected and input "9" gives "194", with
            // the cursor at 2. The bounds test skips empty text and selections past the end.
            if (builder.length() > 0 && selectionStart < builder.length() && selectionEnd <= builder.length())
            {
                builder.replace(selectionStart, selectionEnd, toInsert);

                dialpadEditText.setText(builder);

                dialpadEditText.setSelection(selectionStart + 1);

                // This branch refilters and rebuilds the list directly, without the visibility
                // check used for a collapsed cursor. updateContent still returns early when the
                // list is missing or gone.
                getApp().dialerSync.applyFilter(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);
                updateContactView(false);
            }
        }
    }

    /**
     * Removes the character before the cursor, or the selected range. Without focus it acts on the
     * end of the text, matching insertDigit's append behaviour.
     */
    private void deleteDigit()
    {
        int selectionStart;
        int selectionEnd;

        if (dialpadEditText.hasFocus())
        {
            selectionStart = dialpadEditText.getSelectionStart();
            selectionEnd = dialpadEditText.getSelectionEnd();
        }
        else
        {
            selectionStart = dialpadEditText.getText().length();
            selectionEnd = dialpadEditText.getText().length();
        }

        // if there is only a cursor placed, remove the last digit
        // otherwise, remove the selection
        if (selectionStart == selectionEnd)
            selectionStart = selectionStart - 1;

        // Example: "1234" without focus gives start 3 and end 4, so "4" is removed and the cursor
        // lands at 3. An empty field gives start -1, so nothing happens. A selection from 1 to 3
        // leaves "14".
        if (selectionStart >= 0 && selectionEnd >= 0)
        {
            StringBuilder builder = new StringBuilder(dialpadEditText.getText().toString());

            int length = builder.length();

            if (length > 0 && selectionStart < length && selectionEnd <= length)
            {

                builder.replace(selectionStart, selectionEnd, "");

                dialpadEditText.setText(builder);

                // The cursor stays where the removed text began.
                dialpadEditText.setSelection(selectionStart);

                // Like insertDigit, only the filter is updated here; the list follows when the
                // filter-changed broadcast arrives.
                if (dialerPredictiveContactsListview != null && dialerPredictiveContactsListview.getVisibility() == View.VISIBLE)
                {
                    getApp().dialerSync.applyFilter(
                            dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""),
                            true);

                    getApp().dialerSync.findContacts();
                }

            }
        }
    }

    /**
     * Reads the dialer filter's current view type and rebuilds the list while holding the shared
     * CLock. The finally block releases the lock even if the rebuild throws. Every caller in this
     * file passes false.
     */
    private void updateContactView(final boolean clearList)
    {
        Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContactView() -> clearList: " + clearList);

        // The lock spans both the filter read and the adapter rebuild, so the view type and the
        // contact data are taken together.
        CLock.getInstance().myLock();

        try {
            PhoneDataContract.ContactFilterType resultFilter = getApp().dialerSync.getContactView();

            updateContent(resultFilter, clearList);

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * With an empty field the list shows call history; otherwise it shows the contacts dialerSync
     * found. The resulting rows go into a new ContactsAdapter each time.
     */
    private void updateContent(PhoneDataContract.ContactFilterType contentView, boolean clearList)
    {
        Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContent() -> contentView: " + contentView + ", clearList: " + clearList);

        if (clearList)
        {
            // Removing the adapter empties the list without building new rows.
            dialerPredictiveContactsListview.setAdapter(null);
        }
        else
        {
            if (dialerPredictiveContactsListview == null || dialerPredictiveContactsListview.getVisibility() == View.GONE)
                return;

            Contact[] predictiveContacts = null;

            BaseAdapter listAdapterFilter = null;

            ArrayList<Contact> listContactWithFT = new ArrayList<Contact>();

            if (dialpadEditText.getText().toString() == null || dialpadEditText.getText().toString().isEmpty())
            {
                // Nothing typed: show the call history instead of predictions.
                ArrayList<PhoneDataContract.CallLogEntry> tmpHistoryPhoneDataControl = null;

                if (predictiveContacts == null)
                {
                    Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContent() -> getApp().mPhoneDataControl.GetHistorySequenceCalls()");

                    // History comes from contactsSync, newest handling being up to that source;
                    // removeDuplicates below keeps its order.
                    tmpHistoryPhoneDataControl = getApp().contactsSync.getHistorySequenceCalls();

                    if (tmpHistoryPhoneDataControl != null && tmpHistoryPhoneDataControl.size() > 0)
                    {
                        // Keep only the first history entry per name
                        tmpHistoryPhoneDataControl = removeDuplicates(tmpHistoryPhoneDataControl);

                        int i = 0, count = tmpHistoryPhoneDataControl.size();
                        for (; i < count; i++)
                        {
                            // Entries without a number are skipped, because they cannot be dialled
                            // from the list.
                            if (tmpHistoryPhoneDataControl.get(i).number == null || tmpHistoryPhoneDataControl.get(i).number.isEmpty())
                                continue;

                            Contact mContact = new Contact();
                            mContact.setName(tmpHistoryPhoneDataControl.get(i).name);
                            mContact.addNumber(tmpHistoryPhoneDataControl.get(i).number);
                            // The selected flag marks history rows; onItemClick uses it to tell
                            // history taps from prediction taps in analytics.
                            mContact.setSelected(true);
                            // The number slot holds a formatted date and time, for display in the
                            // row. The real number is the one added with addNumber, which is what
                            // onItemClick dials.
                            mContact.setNumber(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                    DateFormat.SHORT).format(tmpHistoryPhoneDataControl.get(i).date.getTime()));
                            mContact.setKind(tmpHistoryPhoneDataControl.get(i).kind);
                            listContactWithFT.add(mContact);

                            // On a tablet the whole call history is shown; on a phone only the most recent entry
                            if (!getResources().getBoolean(R.bool.isTablet))
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // With text typed but no matching contacts, predictiveContacts stays null and the
                // empty history list is shown, which leaves the list blank.
                if (getApp().dialerSync.hasContacts())
                    predictiveContacts = getApp().dialerSync.getContacts();
            }

            if (predictiveContacts != null)
            {
                // The last adapter argument is true for prediction rows and false for history
                // rows.
                listAdapterFilter = new ContactsAdapter(contentView, getApp(),
                        R.layout.listview_row_dialer_predictivecontact_item, Arrays.asList(predictiveContacts), true);

                if (listAdapterFilter != null)
                {
                    dialerPredictiveContactsListview.setAdapter(listAdapterFilter);
                    listAdapterFilter.notifyDataSetChanged();
                }
            }
            else
            {
                listAdapterFilter = new ContactsAdapter(contentView, getApp(),
                        R.layout.listview_row_dialer_predictivecontact_item, listContactWithFT, false);

                if (listAdapterFilter != null)
                {
                    dialerPredictiveContactsListview.setAdapter(listAdapterFilter);
                    listAdapterFilter.notifyDataSetChanged();
                }
            }

            // Focus is dropped when the cursor is collapsed at the end of the text. Later keypad
            // taps then append, because insertDigit and deleteDigit act on the end when the field
            // has no focus.
            if (dialpadEditText.getSelectionStart() == dialpadEditText.getSelectionEnd() && dialpadEditText.getText().length() == dialpadEditText.getSelectionStart())
                dialpadEditText.clearFocus();

        }
    }

    /**
     * Keeps the first entry for each name, in the original order. Example: entries named A, B, A
     * give A, B. All entries with a null name also share one key, so only the first of them is
     * kept.
     */
    private ArrayList<PhoneDataContract.CallLogEntry> removeDuplicates(
            ArrayList<PhoneDataContract.CallLogEntry> initialList)
    {
        ArrayList<PhoneDataContract.CallLogEntry> returnList = new ArrayList<PhoneDataContract.CallLogEntry>();
        Map<String, PhoneDataContract.CallLogEntry> alreadyIn = new HashMap<String, PhoneDataContract.CallLogEntry>();
        for (PhoneDataContract.CallLogEntry callHistory : initialList)
        {
            if (!alreadyIn.containsKey(callHistory.name))
            {
                alreadyIn.put(callHistory.name, callHistory);
                returnList.add(callHistory);
            }
        }
        return returnList;
    }

    /**
     * Binds the shared adapter to the spinner and selects the row named by the saved call type.
     * This happens only when the account handler reports a user-state change; otherwise the
     * spinner keeps its current adapter and selection.
     */
    private void refreshCallTypes()
    {
        if (mCallTypeSpinner != null && adapter != null)
        {
            IUserAccount.UserState currentState = ((MobileVoipApplication) getHostActivity()
                    .getApplication()).userAccountHandler.getUserState();

            IUserAccount.UserState previousState = ((MobileVoipApplication) getHostActivity()
                    .getApplication()).userAccountHandler.getPreviousUserState();

            if (previousState != currentState)
            {
                // Defaults to the first row. Example: rows "VOIP Call" and "Local Access" with a
                // saved "local access" select row 1; an unknown or null name keeps row 0.
                int selectedIdx = 0;
                if (adapter.getCount() > 0 && callType != null)
                {
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        if (adapter.getItem(i).getName().equalsIgnoreCase(callType))
                        {
                            selectedIdx = i;
                            break;
                        }
                    }
                }
                // Rebinding the adapter also picks up a list that loadCallTypes has just rebuilt.
                mCallTypeSpinner.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                mCallTypeSpinner.setSelection(selectedIdx);
            }
        }
    }

    /**
     * Static, so it can fill the shared adapter before any instance exists. It rebuilds only when
     * the two states differ and keeps the old adapter otherwise.
     */
    public static void loadCallTypes(final BaseActivity activity,
                                     IUserAccount.UserState currentState,
                                     IUserAccount.UserState previousState)
    {
        // Repopulate the calltypes if the userstate has changed.
        if (previousState != currentState)
        {
            // The available call types come from CallTypeProvider for the given activity.
            ArrayList<CallType> callTypes = CallTypeProvider.getInstance().buildCallTypes(activity, true);

            // Add a place holder if needed.
            if (callTypes.size() <= 0)
            {
                // With no call types, one placeholder row carries the "not logged in" text.
                // saveCallType refuses to store that name when it is the selected row.
                callTypes.add(new CallType(null,
                        activity.getString(R.string.not_loggedin_possible_call_types),
                        null, null));
            }

            // The built-in simple spinner row layout is used for the closed spinner.
            adapter = new CallTypeAdapter(
                    activity,
                    android.R.layout.simple_spinner_item,
                    callTypes);
        }
    }

    /**
     * Stores the selected call type's name under "calltype" in the activity's private preferences,
     * where onResume reads it.
     */
    private void saveCallType()
    {
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit();

        if (mCallTypeSpinner.getSelectedItem() != null)
        {
            CallType curCallType = (CallType) mCallTypeSpinner
                    .getSelectedItem();
            // The placeholder row's text is never stored as the selected type, so a logged-out
            // session does not overwrite the saved choice.
            if (!curCallType
                    .getName()
                    .equalsIgnoreCase(
                            getAppResources().getString(
                                    R.string.not_loggedin_possible_call_types)))
            {
                editor.putString("calltype", curCallType.getName());
            }
        }
        else
        {
            // With nothing selected but exactly one row, that row's name is stored, whether it is
            // a real type or the placeholder.
            if (mCallTypeSpinner.getCount() == 1)
            {
                editor.putString("calltype",
                        ((CallType) mCallTypeSpinner
                                .getItemAtPosition(0))
                                .getName()
                );
            }
        }
        // commit writes synchronously, so the value is on disk before onPause returns.
        editor.commit();
    }

    /**
     * Dials the field text with the spinner's call type, passing contactName (possibly null)
     * along. When the account is not logged on, it shows the login dialog instead.
     */
    private void placeCall(String contactName)
    {
        IUserAccount.UserState state = ((MobileVoipApplication) getHostActivity().getApplication()).userAccountHandler.getUserState();

        // Only the LoggedOn state may dial; any other state, including Unknown, leads to the login
        // dialog.
        if (state == IUserAccount.UserState.LoggedOn)
        {
            // Use the call type currently selected in the spinner.
            CallType curCallType = (CallType) mCallTypeSpinner.getSelectedItem();

            Editable commandEditable = dialpadEditText.getText();

            if (curCallType != null && commandEditable != null)
            {
                // The session manager gets "Dialer" as the source, the call type name, the raw
                // field text (symbols such as * and # included), the contact name and the host
                // activity.
                CallSessionManager.getInstance().dialNumber("Dialer", curCallType.getName(), commandEditable.toString(), contactName, getHostActivity());

                // For Local Access, Message and Top Up the field, the stored number and the stored
                // cursor are all cleared, so onResume does not bring the number back. Other types,
                // such as VOIP Call, keep the number typed.
                if (curCallType.getName().equalsIgnoreCase("Local Access")) {
                    getApp().callEventHandler.setDialerNumber("", null);
                    getApp().callEventHandler.setCursorPosition(0);
                    dialpadEditText.setText("");
                }
                else if (curCallType.getName().equalsIgnoreCase("Message")) {
                    getApp().callEventHandler.setDialerNumber("", null);
                    getApp().callEventHandler.setCursorPosition(0);
                    dialpadEditText.setText("");
                }
                else if (curCallType.getName().equalsIgnoreCase("Top Up")) {
                    getApp().callEventHandler.setDialerNumber("", null);
                    getApp().callEventHandler.setCursorPosition(0);
                    dialpadEditText.setText("");
                }
            }
        }
        else
        {
            showLoginRequiredDialog();
        }
    }

    /**
     * Public entry that repeats the call button's final step: look up the typed number's contact
     * and place the call. An empty field does nothing.
     */
    public void dialTypedNumber()
    {
        Editable commandEditable = dialpadEditText.getText();
        String command = null;
        if (commandEditable != null && !commandEditable.toString().isEmpty())
        {
            command = commandEditable.toString();

            Contact contact = getApp().contactsSync.findContactByDialNumber(command);

            placeCall(contact != null ? contact.getName() : null);
        }
    }

    /**
     * Public entry for other code to rebuild the list from the current filter state.
     */
    public void refreshContacts()
    {
        this.updateContactView(false);
    }
}
