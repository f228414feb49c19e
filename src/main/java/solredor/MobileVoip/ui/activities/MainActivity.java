/*
 * Hosts the app's main pane and detail panes as fragments, and ties the action bar's active-call
 * counter and balance/login item to application state. On creation it checks runtime permissions,
 * places a login fragment (first run) or a home fragment in the main pane, and handles the
 * launching intent. A tel: intent becomes a call that either goes out at once or is postponed
 * behind a progress dialog until a user-state broadcast reports the user as logged on. Broadcast
 * handlers registered through the EnrichmentCallback refresh the options menu, update the static
 * logged-on and active-call flags, and drive the buy-credit flow. Fragments report navigation,
 * detail and footer visibility, and phone-number picks through the TabBaseFragment listener
 * interfaces implemented here, while most UI changes run between CLock's myLock and myUnlock.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.AppUserControl;
import solredor.MobileVoip.sms.CallControlUi;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.types.ActionType;
import solredor.MobileVoip.ui.fragments.contacts.ContainerFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.HomeFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * MainActivity houses all the fragments.
 */
public class MainActivity extends MobileApplicationTabActivity implements TabBaseFragment.IndexListener,
		TabBaseFragment.FlagListener, TabBaseFragment.NavigationListener,
    TabBaseFragment.PositionListener, TabBaseFragment.PhoneNumberListener {

  /**
   * Static reference set to the newest instance at the start of onCreate; nothing in this class
   * clears it.
   */
  public static MainActivity current;
  /**
   * One fragment instance per class, reused by displayMainFragment. It is static, so it is shared
   * by every MainActivity instance, and no entry is ever removed here.
   */
  private static final HashMap<Class<?>, TabBaseFragment> fragmentCache = new HashMap<Class<?>, TabBaseFragment>();

  /**
   * Mirrors the user state reported by the CURRENT_USER_STATE_CHANGED broadcast: true only while
   * the account handler reports LoggedOn.
   */
  private static boolean loggedOn = false;
  /**
   * Set from the ACTIVE_CALL_COUNT broadcast: true when the count extra is above zero. The menu
   * itself reads the count from CallSessionManager, not from this flag.
   */
  private static boolean hasActiveCalls = false;
  /**
   * Null whenever no progress dialog exists. showProgressDialog creates it lazily, and both
   * dismissProgressDialog and the cancel listener reset it to null.
   */
  private ProgressDialog progressDialog;
  /**
   * Number waiting for a successful login. A non-null value is what hasPostponedCall reports;
   * dialPostponedCall or cancelling the progress dialog clears it.
   */
  private String postponedNumber = null;
  /**
   * Read only by the progress dialog's cancel listener to choose which cancel message to show, and
   * reset to null there.
   */
  private CallControlUi.SmsRequest pendingSmsInfo = null;
  /**
   * Becomes true once runtime permissions have been requested. It is saved and restored under
   * "PermissionsChecked" so a recreated activity does not ask again.
   */
  private boolean permissionsChecked = false;

  /**
   * Attached to the active-calls action view in updateActiveCallsMenu, and only while that view is
   * visible.
   */
  private View.OnClickListener activeCallsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The lock is taken before Trace.enter and released in finally, so a failing startCallScreen
      // or tracking call cannot leave CLock held.
      CLock.getInstance().myLock();
      Trace.enter();
      try {
        startCallScreen();

        // Tracking
        analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
            getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
            getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

      }
      finally {
        Trace.exit();
        CLock.getInstance().myUnlock();
      }
    }
  };

  /**
   * Attached to the balance action view on every menu update. When logged on, it records a click
   * and calls reset on the account handler, but only if the buy_credit setting is enabled;
   * otherwise nothing happens. When not logged on, it opens the login fragment instead.
   */
  private View.OnClickListener balanceClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      CLock.getInstance().myLock();
      Trace.enter();
      try {
        if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
          if (getMobileVoipApplication().storageManager.isEnabled(AppSettings.SettingKey.buy_credit)) {
            analyticsTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
                getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            ((MobileVoipApplication) getApplication()).userAccountHandler.reset();
          }
        } else
          switchToFragment(LoginFragment.class);
      } finally {
        Trace.exit();
        CLock.getInstance().myUnlock();
      }
    }
  };

  /**
   * Only logs; all setup waits for onCreate, when a context and saved state are available.
   */
  public MainActivity() {
    Logger.info("ACTIVITY", "Constructing MainActivity");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Assigned before anything else so the static reference already points at this instance for
    // the rest of onCreate.
    current = this;
    Logger.info("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");
    // Restored before requestPermissions runs, so a recreated activity (for example after
    // rotation) skips the permission prompt it already showed.
    if (savedInstanceState != null)
      permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
    // Runs before super.onCreate and setContentView; it only shows dialogs and system permission
    // requests and touches no views of this activity.
    requestPermissions(savedInstanceState);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    getMobileVoipApplication().startGooglePlayServices(this);
    // After super.onCreate, fragments kept from a previous instance are already back in the main
    // pane. The launching intent is therefore handled only on a fresh start; later intents arrive
    // through onNewIntent.
    if (isMainPaneEmpty()) handleIncomingIntent(getIntent());
    initDrawer();
    initMainFragment();
    // An "activecall" extra set to true opens ActiveCallDetailFragment in the details view once
    // the main fragment is in place.
    if (getIntent().getBooleanExtra("activecall", false)) {
      Logger.info("CALL", "Restoring active call");
      broadcastDetailsView(ActiveCallDetailFragment.class, null, null, true);
    }
    Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > onCreate: used heap memory: " + describeMemoryUsage());
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void registerBroadcastReceivers(EnrichmentCallback registry)
  {
    // Captured so the anonymous handlers can pass the activity itself; inside them `this` is the
    // handler object.
    final MainActivity activity = this;

    registry.register("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW",
      new ReceiverRegistry.IntentHandler() {
        @Override
        public void onIntent(Intent _intent)
        {
          switchToDetailsView(activity, _intent);
        }
    });

    registry.register("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
      new ReceiverRegistry.IntentHandler() {
        @Override
        public void onIntent(Intent _intent)
        {
          // A missing extra reads as false, so the menu is refreshed only when the sender
          // explicitly flags a current-balance update.
          if (_intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false)) {
            CLock.getInstance().myLock();
            try {
              invalidateOptionsMenu();
            } finally {
              CLock.getInstance().myUnlock();
            }
          }
        }
    });

    registry.register("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
      new ReceiverRegistry.IntentHandler() {
        @Override
        public void onIntent(Intent _intent)
        {
          // A missing count reads as 0, which clears the flag. Example: count 1 sets it to true,
          // count 0 or no extra sets it to false.
          if (_intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0) > 0)
            hasActiveCalls = true;
          else hasActiveCalls = false;
          // invalidateOptionsMenu makes the platform call onCreateOptionsMenu again, which
          // re-reads the live call count.
          CLock.getInstance().myLock();
          try {
            invalidateOptionsMenu();
          } finally {
            CLock.getInstance().myUnlock();
          }
        }
    });

    registry.register("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
      new ReceiverRegistry.IntentHandler() {
        @Override
        public void onIntent(Intent _intent)
        {
          // handleBuyCreditRequest takes CLock itself, so no lock is taken here.
          handleBuyCreditRequest();
        }
    });

    registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
      new ReceiverRegistry.IntentHandler() {
        @Override
        public void onIntent(Intent _intent)
        {
          // The menu is refreshed before the state check, so the balance item switches between
          // balance text and login icon whatever the new state is.
          CLock.getInstance().myLock();
          try {
            invalidateOptionsMenu();
          }
          finally {
            CLock.getInstance().myUnlock();
          }
          // This is where a postponed call completes: once logged on, any number stored by
          // postponeCall is dialled. In any other state the flag is cleared but the postponed
          // number and its dialog are kept.
          if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            loggedOn = true;
            if (hasPostponedCall()){
              // this.getClass() here is the anonymous handler's class, so the logged name is that
              // of the handler, not of MainActivity.
              Logger.warn("ACTIVITY", "[" + this.getClass().getName() + "] receive - Starting postponed call after user logged on");
              dialPostponedCall();
            }
          }
          else loggedOn = false;
        }
    });
    // The base class registers its own handlers after the ones above.
    super.registerBroadcastReceivers(registry);
  }

  /**
   * Init main fragment. Main fragment is used as a container for all
   * fragments in main pane.
   */
  private void initMainFragment() {
    // A new fragment is created only when the main pane is empty and no fragment is tagged with
    // the class name of the expected screen.
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction t = manager.beginTransaction();

    // Check if main fragment exists
    Fragment mainFragment = manager.findFragmentById(R.id.main_pane);
    // A first run starts on the login layout; every other start uses the home layout.
    if (isFirstTimeRun()) {
      if (manager.findFragmentByTag(LoginFragment.class.getName()) == null)
        if (mainFragment == null)
          mainFragment = TabBaseFragment.createFragment(LoginFragment.getLayoutIds());
    }
    else {
      if (manager.findFragmentByTag(HomeFragment.class.getName()) == null)
        if (mainFragment == null)
          mainFragment = TabBaseFragment.createFragment(HomeFragment.getLayoutIds());
    }
    // Tagging by runtime class name is the convention used throughout: displayMainFragment,
    // onNavigate and updateBalanceMenu all look fragments up by class name.
    t.replace(R.id.main_pane, mainFragment, mainFragment.getClass().getName());
    t.commit();
  }

  /**
   * Shows a fragment of the given class in the main pane, reusing the instance cached for that
   * class or creating one through its no-argument constructor.
   */
  public void displayMainFragment(Class<?> fragmentClass) {
    TabBaseFragment mainFragment = null;
    if (fragmentCache.containsKey(fragmentClass)) {
      mainFragment = fragmentCache.get(fragmentClass);
    }
    else
    {
      try {
        // Needs a public no-argument constructor and a TabBaseFragment subtype. Any failure,
        // including a failed cast, is caught as Throwable, logged at verbose level, and leaves the
        // current screen unchanged.
        mainFragment = (TabBaseFragment) fragmentClass.newInstance();
        // Only successfully created instances are cached, so a failing class is retried on the
        // next call.
        fragmentCache.put(fragmentClass, mainFragment);
      }
      catch (Throwable e) {
        Logger.verbose("MobileVOIP", "Could not create fragment", e);
      }
    }
    if (mainFragment != null) {
      FragmentManager manager = getSupportFragmentManager();

      Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > displayMainFragment > Add fragment: " + mainFragment.getClass().getName());
      FragmentTransaction t = manager.beginTransaction();
      t.replace(R.id.main_pane, mainFragment, mainFragment.getClass().getName());
      // Every main fragment except home goes on the back stack, so Back returns to the previous
      // main fragment while home stays the root.
      if (mainFragment.getClass().getName() != HomeFragment.class.getName())
        t.addToBackStack(mainFragment.getClass().getName());
      t.commit();
    }
  }

  /**
   * Inflate the menu; this adds items to the action bar if it is present.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Both menus are inflated on every call because invalidateOptionsMenu from the broadcast
    // handlers rebuilds the menu from scratch.
    Logger.verbose("ACTIVITY", "Setting menu");
    getMenuInflater().inflate(R.menu.active_calls, menu);
    getMenuInflater().inflate(R.menu.balance, menu);
    // The menu updates read shared call and account state, so they run under CLock. Returning true
    // keeps the menu visible.
    CLock.getInstance().myLock();
    try {
      updateActiveCallsMenu(menu);
      updateBalanceMenu(menu);
    } finally {
      CLock.getInstance().myUnlock();
    }
    return true;
  }

  /**
   * When logged on, shows the balance text (empty if the account has none) in the low or normal
   * colour, hides the login icon, and shows the text only if the show_balance setting is on. When
   * logged off, clears and hides the text and shows the login icon, unless the login screen is
   * already present.
   */
  private void updateBalanceMenu(Menu menu) {
    Logger.verbose("ACTIVITY", "Setting menu balance");
    if (menu != null) // To be sure that it doesn't return NullPointerException
    {
      MenuItem iconMenu = menu.findItem(R.id.item_action_balance);
      iconMenu.setVisible(true);
      iconMenu.setEnabled(true);
      // The action view can be null before the layout is inflated; then only the item's visibility
      // and enabled state change.
      RelativeLayout itemLayout = (RelativeLayout) iconMenu.getActionView();
      if (itemLayout != null) {
        TextView balanceText = (TextView) itemLayout.findViewById(R.id.actionbar_balance);
        ImageView loginImage = (ImageView) itemLayout.findViewById(R.id.actionbar_login);
        // The same listener is set in both states; the listener decides between buying credit and
        // opening the login screen when clicked.
        itemLayout.setOnClickListener(balanceClickListener);
        if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
          AppUserControl userAccountHandler = ((MobileVoipApplication) getApplication()).userAccountHandler;
          if (userAccountHandler.getBalanceInfo().text != null)
            balanceText.setText(userAccountHandler.getBalanceInfo().text);
          else balanceText.setText("");
          if (userAccountHandler.getBalanceInfo().balanceLow == true)
            balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
          else balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
          loginImage.setVisibility(View.GONE);
          if (getMobileVoipApplication().storageManager.isEnabled(AppSettings.SettingKey.show_balance))
            balanceText.setVisibility(View.VISIBLE);
          else balanceText.setVisibility(View.GONE);
        }
        else {
          // When the login fragment is already in place, the whole balance item is hidden, because
          // its login icon would lead to the same screen.
          Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
          balanceText.setText("");
          balanceText.setVisibility(View.GONE);
          if (loginFragment != null) {
            loginImage.setVisibility(View.GONE);
            iconMenu.setVisible(false);
          }
          else loginImage.setVisibility(View.VISIBLE);
        }
      }
    }
    else Trace.log("updateBalanceInfo skipped, MENU is not yet created?");
  }

  private void updateActiveCallsMenu(Menu menu) {
    Logger.verbose("ACTIVITY", "Setting menu active calls");
    // The count is turned into text so it can be shown directly. Integer.toString never returns
    // null or an empty string, so only the "0" test below decides visibility. Example: 2 calls
    // show "2"; 0 calls hide the item.
    String number = Integer.toString(CallSessionManager.getInstance().getActiveCallCount());
    Logger.verbose("ACTIVITY", " - Value: " + number);
    boolean showActiveCall =  (number != null && !number.isEmpty() && !number.equalsIgnoreCase("0")) ? true : false;
    if (menu != null) // To be sure that it doesn't return NullPointerException
    {
      MenuItem activeCallMenu = menu.findItem(R.id.item_active_call);
      RelativeLayout itemLayout = (RelativeLayout) activeCallMenu.getActionView();
      if (itemLayout != null) {
        ImageView notifImageView = (ImageView) itemLayout.findViewById(R.id.actionbar_notifcation_imageview);
        TextView notifTextView = (TextView) itemLayout.findViewById(R.id.actionbar_notifcation_textview);
        // The text is set even when the item is about to be hidden, so it is already current when
        // the item shows again.
        notifTextView.setText(number);
        if (showActiveCall) {
          itemLayout.setVisibility(View.VISIBLE);
          itemLayout.setOnClickListener(activeCallsClickListener);
          notifTextView.setVisibility(View.VISIBLE);
          notifImageView.setVisibility(View.VISIBLE);
        }
        else {
          itemLayout.setVisibility(View.GONE);
          notifTextView.setVisibility(View.GONE);
          notifImageView.setVisibility(View.GONE);
        }
        // Item visibility and enabled state follow the count, but only when the action view
        // exists.
        activeCallMenu.setVisible(showActiveCall);
        activeCallMenu.setEnabled(showActiveCall);
      }
    }
    else Trace.log("updateActiveCalls skipped, MENU is not yet created?");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    item.getItemId();

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onMainPaneVisibilityChanged(boolean visible) {
    // Main-pane visibility changes are passed on to the base class's keyboard handling.
    handleKeyboardVisibility(visible);
  }

  @Override
  protected void onStart() {
    Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( Title: " + getIntent().getStringExtra("Title")+ " )");
    super.onStart();
  }

  @Override
  protected void onResume() {
    Logger.info("ACTIVITY",  "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
    // Marks this as the foreground instance; onPause clears it and keeps the last one in
    // lastInstance.
    instance = this;
    // Once the main activity is in the foreground, any splash screen instance still alive is
    // finished.
    if (SplashScreenActivity.instance != null)
      SplashScreenActivity.instance.finish();
    super.onResume();
  }

  @Override
  protected void onPause() {
    Logger.info("ACTIVITY",  "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
    instance = null;
    lastInstance = this;
    super.onPause();
  }

  @Override
  protected void onStop() {
    Logger.info("ACTIVITY",   "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Uses the same key that onCreate and onRestoreInstanceState read.
    savedInstanceState.putBoolean("PermissionsChecked", permissionsChecked);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // A missing bundle resets the flag, so a fresh state asks for permissions again.
    if (savedInstanceState != null)
      permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
    else permissionsChecked = false;
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStartupComplete() {

  }

  @Override
  protected void onNewIntent(Intent intent) {
    Logger.warn("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls (push-notification checks, the ViewType lookup, the
    // onStart log) see this new intent. It is then handled even when the main pane already has a
    // fragment.
    setIntent(intent);
    handleIncomingIntent(intent);
  }

  /**
   * Handles an intent only when both action and scheme are non-empty. Since Intent.getScheme comes
   * from the data URI, data is non-null on that path. The URI is URL-decoded, so "tel:%2B123"
   * becomes "tel:+123", while an unencoded "+" becomes a space.
   */
  private void handleIncomingIntent(Intent incomingIntent) {
    if (incomingIntent != null) {
      Uri data = incomingIntent.getData();
      String action = incomingIntent.getAction();
      String scheme = incomingIntent.getScheme();
      if (action != null && !action.isEmpty() && scheme != null && !scheme.isEmpty()) {
        String phoneNumber = null;
        phoneNumber = decodeUrl(data.toString());
        if (action.contentEquals("android.intent.action.CALL_PRIVILEGED")
          || action.contentEquals(android.content.Intent.ACTION_DIAL)
          || action.contentEquals(android.content.Intent.ACTION_VIEW)) {
          if (scheme.contentEquals("tel")) {        // Used when dialing from phone, contacts, browser
            // checks if the number is valid, and only if true, starts the postponed call
            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.startsWith("tel:")) {
              // Strips the "tel:" prefix: "tel:123" gives "123".
              String toPhoneNumber = phoneNumber.substring(4);
              // A privileged call intent is placed right away according to login state; dial and
              // view intents first ask the user to confirm.
              if (action.contentEquals("android.intent.action.CALL_PRIVILEGED")) {
                Logger.warn("ACTIVITY", "Start background call to " + toPhoneNumber);
                startCallByState(toPhoneNumber);
              }
              else {
                Logger.warn("ACTIVITY", "Asking to confirm call to " + toPhoneNumber);
                confirmCall(toPhoneNumber);
              }
            }
          }
        }
        else if (action.contentEquals(android.content.Intent.ACTION_CALL_BUTTON)) {
          // Used when clicking on the call button of the phone
        }
        else if (action.contentEquals(android.content.Intent.ACTION_SENDTO)) {
          // "sms:" is tested before "smsto:". Example: "smsto:123" starts with "sms" but not
          // "sms:", so the second branch strips six characters and leaves "123".
          if (phoneNumber != null && phoneNumber.startsWith("sms")) {
            if (phoneNumber.startsWith("sms:"))
              phoneNumber = phoneNumber.substring(4);
            else if (phoneNumber.startsWith("smsto:"))
              phoneNumber = phoneNumber.substring(6);
            // The request takes the stripped number as both number and address, with the body from
            // the "sms_body" extra (null if absent).
            CallControlUi.SmsRequest smsInfo = new CallControlUi.SmsRequest();
            smsInfo.number = phoneNumber;
            smsInfo.address = phoneNumber;
            smsInfo.body = incomingIntent.getStringExtra("sms_body");
          }
        }
      }
    }
  }

  /**
   * Yes starts the call by state; No has no listener, so the dialog simply closes.
   */
  private void confirmCall(final String phoneNumber) {
    getMobileVoipApplication().userAccountHandler.showConfirmDialog("Call", "Call " + phoneNumber + "?",
        new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startCallByState(phoneNumber);
          }
        }),
        new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null));
  }

  /**
   * Returns null only if UTF-8 is rejected; handleIncomingIntent checks for null before using the
   * result.
   */
  protected String decodeUrl(String urlToDecode) {
    String decodedUrl = null;
    try {
      decodedUrl = URLDecoder.decode(urlToDecode, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.verbose("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
    }
    return decodedUrl;
  }

  /**
   *  start the outgoing call according to user logging state
   *
   * - if the user is not logged on, the call is postponed until the login completes
   */
  private void startCallByState(String phoneNumber) {
    // Logged on places the call now. Logged off or failed postpones it if the account can handle a
    // VoIP call, and otherwise shows the cancel message. No internet, any other state, and a
    // missing application or account handler all postpone the call.
    if (getApplication() != null && ((MobileVoipApplication) getApplication()).userAccountHandler != null) {
      switch (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState()) {
      case LoggedOn:
        placeCallFromPreferences(phoneNumber);
        break;
      case LoggedOff:
      case LoggedOnFailed:
        if (((MobileVoipApplication) getApplication()).userAccountHandler.canHandleAction(AccountActions.UserAction.CallVoip)) {
          postponeCall(phoneNumber);
        }
        else {
          String message = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall);
          ((MobileVoipApplication) getApplication()).userAccountHandler.showDialog(message, 0, Gravity.CENTER);
        }
        break;
      case NoInternet:
        ((MobileVoipApplication) getApplication()).userAccountHandler.canHandleAction(AccountActions.UserAction.CallVoip);
        postponeCall(phoneNumber);
        break;
      default:
        postponeCall(phoneNumber);
      }
    } else {
      Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
      postponeCall(phoneNumber);
    }
  }

  /**
   * Shows a progress dialog and keeps the number until the user is logged on.
   *
   * @param phoneNumber
   *          Phone number
   */
  private void postponeCall(String phoneNumber) {
    // Only one progress dialog exists, so a second postponed call replaces both the shown message
    // and the stored number; only the latest number is dialled after login.
    CLock.getInstance().myLock();
    try {
      Trace.log(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
      String title = getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle);
      // The message format takes the app string R.string.hello and the phone number.
      String message =
          String.format(
              getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
              getResources().getString(R.string.hello), phoneNumber);
      showProgressDialog(title, message);
      this.postponedNumber = phoneNumber;
    }
    finally {
      CLock.getInstance().myUnlock();
    }
  }

  private boolean hasPostponedCall() {
    return (postponedNumber != null) ? true : false;
  }

  private void dialPostponedCall() {
    // The dialog is dismissed first, and the number is cleared only after placeCallFromPreferences
    // has read it.
    dismissProgressDialog();
    placeCallFromPreferences(postponedNumber);
    postponedNumber = null;
  }

  private void placeCallFromPreferences(String phoneNumber) {
    String type = null;
    // getPreferences returns this activity's private preference file. The number is stored under
    // "nr" on every call, even when no call type is set.
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    type = sharedPref.getString("calltype", null);
    SharedPreferences.Editor edit = sharedPref.edit();
    edit.putString("nr", phoneNumber);
    edit.commit();

    // "VOIP Call" and "Call Back" go through startCall, and "Local Access" goes through
    // CallSessionManager. A missing or unknown "calltype" dials nothing. The type is compared
    // ignoring case.
    if (type != null) {
      if (type.equalsIgnoreCase("VOIP Call") || type.equalsIgnoreCase("Call Back")) {
        startCall(type, phoneNumber, null);
      }
      else if (type.equalsIgnoreCase("Local Access")) {
        CallSessionManager.getInstance().dialNumber("Posponed", type, phoneNumber, "", this);
      }
    }
  }


  /**
   * This method requests to hide the progress dialog
   */
  private void dismissProgressDialog() {
    // The reference is reset so the next showProgressDialog builds a fresh dialog.
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
    }
  }

  /**
   * this method shows a dialog if not already displayed
   * to inform the user that we are doing something
   *
   * @param title
   * @param message
   */
  private void showProgressDialog(String title, String message) {
    // Creates an indeterminate, cancelable dialog only once. Cancelling it shows a message that
    // depends on whether an SMS and/or a call was pending, then clears both along with the dialog
    // reference, so a later login dials nothing.
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(this, title, message, true, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // If SMS is postponed and cancelled by user
          if (pendingSmsInfo != null && postponedNumber != null) {
            ((MobileVoipApplication) getApplication()).userAccountHandler.showDialog(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall),
                1, Gravity.CENTER);
          }
          // else if SMS is postponed and cancel by user
          else if (pendingSmsInfo != null && postponedNumber == null) {
            ((MobileVoipApplication) getApplication()).userAccountHandler.showDialog(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS),
                1, Gravity.CENTER);
          }
          else {
            ((MobileVoipApplication) getApplication()).userAccountHandler.showDialog(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
                1, Gravity.CENTER);
          }
          pendingSmsInfo = null;
          postponedNumber = null;
          progressDialog = null;
        }
      });
    }
    // A dialog that already exists is reused: it is shown again if hidden and only its message is
    // updated, while the title stays the first one.
    if (!progressDialog.isShowing())
      progressDialog.show();

    progressDialog.setMessage(message);
  }

  /**
   * Does nothing while the activity is finishing. Without a target class, the target goes into the
   * source's own child manager. With one, it goes into the nearest ancestor of exactly that class;
   * if no ancestor matches, nothing happens.
   */
  @Override
  public void onNavigate(Bundle data, TabBaseFragment source, TabBaseFragment target, Class<?> targetClazz, Boolean clearAllFragmentsInStack) {
    // Handle item selection
    if(!this.isFinishing()) {
      // Check from where the call came, and if a class
      // is specified then look for it.
      TabBaseFragment top = null;
      android.support.v4.app.FragmentManager manager = null;
      if(targetClazz == null) {
        top = source;
        manager = top.getChildFragmentManager();
      }
      else {
        top = findFragmentOfClass(source, targetClazz);
        if(top != null)
          manager = top.getChildFragmentManager();
      }

      if(manager != null) {
        FragmentTransaction t = manager.beginTransaction();

        if(data != null)
          target.setArguments(data);

        // Pop the back stack when the target fragment is already present.
        boolean clear = clearAllFragmentsInStack;
        // When clearing is asked for and a fragment with the target's class tag already exists,
        // exactly one back-stack entry is popped before the replace.
        if(clear) {
          Fragment f = manager.findFragmentByTag(target.getClass().getName());
          if(f != null) {
            try {
              manager.popBackStack();
            }
            catch (Exception e) {
              Logger.debug("MAIN", "Error: " + e.getMessage() );
            }
          }
        }

        try {
          // Failures here, such as committing after state was saved, are logged at debug level
          // rather than thrown.
          t.replace(R.id.detail_pane, target, target.getClass().getName());
          t.addToBackStack(target.getTag());
          t.commit();
        }
        catch (Exception e) {
          Logger.debug("MAIN", "Error: " + e.getMessage() );
        }
      }
    }
  }

  @Override
  public void onDetailShown(Boolean shown, TabBaseFragment source) {
    // Showing details hides the parent's main pane, and hiding them shows it again; a source
    // without a parent fragment is ignored.
    if(source != null && source.getParentFragment() != null) {
      if(shown)
        ((TabBaseFragment) source.getParentFragment()).hideMainPane();
      else
        ((TabBaseFragment) source.getParentFragment()).showMainPane();
    }
  }

  @Override
  public void onDetailVisibilityChanged(int visibility, TabBaseFragment source) {
    // Class names must match exactly (ignoring case), so a subclass of ContainerFragment is logged
    // and not forwarded, unlike onFooterVisibilityChanged, which uses instanceof.
    if(source.getClass().getName().equalsIgnoreCase((ContainerFragment.class.getName())))
      ((ContainerFragment) source).setDetailVisibility(visibility);
    else
      Logger.debug("ACTIVITY", "onContainerItemChanged received '" + source.getClass().getName()
          + "' instead of '" + ContainerFragment.class.getName() + "'");
  }

  @Override
  public void onPhoneNumberSelected(TabBaseFragment source, UserAccount.PhoneNumberInfo value) {
    // Only the source's direct children are searched, and only the first
    // VerificationWizardFragment receives the number. A null fragment list is skipped.
    List<Fragment> fragments = source.getChildFragmentManager().getFragments();
    if(fragments != null) {
      for(Fragment fragment : fragments) {
        if(fragment instanceof VerificationWizardFragment) {
          ((VerificationWizardFragment) fragment).updatePhoneNumber(value);
          break;
        }
      }
    }
  }

  /**
   * Walks up from the source's parent, never the source itself, to the nearest ancestor whose
   * class equals the target exactly. Example: source inside a container inside a home fragment,
   * target home: the container does not match, the home fragment does and is returned. With no
   * match the loop ends on null, which is returned.
   */
  private TabBaseFragment findFragmentOfClass(TabBaseFragment source, Class<?> targetClazz) {
    Fragment fragment = source.getParentFragment();
    if(fragment != null) {
      do {
        if(fragment != null && fragment.getClass() == targetClazz)
          break;

        fragment = fragment.getParentFragment();
      } while (fragment != null);
    }

    return (TabBaseFragment) ((fragment != null && fragment.getClass() != targetClazz) ? null : fragment);
  }

  /**
   * Acts only when purchase is not allowed, not cancelled, and billing is not supported. If the
   * product is allowed, it opens the website, with a message naming the label when one exists.
   * Otherwise it shows a dialog chosen by billing state. In every case that passes the first
   * check, startPurchase is called at the end, still under CLock.
   */
  public void handleBuyCreditRequest() {
    String dialogTitle = null;
    String dialogMessage = null;
    String dialogOkMsg = null;
    String dialogCancelMsg = null;

    CLock.getInstance().myLock();
    try {
      MobileVoipApplication app = (MobileVoipApplication) getApplication();

      AccountActions.BillingController buyCreditRequest = app.userAccountHandler.getBuyCreditRequest();
      if (buyCreditRequest != null) {
        Trace.log(this, "[MainActivity] buyCreditRequest state = %s", buyCreditRequest.getBillingState().name());

        if (!buyCreditRequest.isPurchaseAllowed()
            && !buyCreditRequest.isCancelled() && !buyCreditRequest.isBillingSupported())
        {
          if (buyCreditRequest.isProductAllowed()) {
            AppUserControl userAccountHandler = ((MobileVoipApplication) getApplication()).userAccountHandler;
            if (userAccountHandler.getLabelName() != null && !userAccountHandler.getLabelName().isEmpty()) {
              app.userAccountHandler.openWebsiteWithMessage(String.format(getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), userAccountHandler.getLabelName()));
            }
            else
              app.userAccountHandler.openWebsite();
          }
          else {
            dialogOkMsg = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
            dialogCancelMsg = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

            switch (buyCreditRequest.getBillingState()) {
            case Error:
              dialogTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
              // For Error and PurchaseFailed, the product id serves as the message body, followed
              // by the buy-credit text; OK then opens the website.
              dialogMessage = buyCreditRequest.getProductId();
              break;
            case PurchaseFailed:
              dialogTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
              dialogMessage = buyCreditRequest.getProductId();
              break;
            case PurchaseOk:
              dialogTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification);
              dialogMessage = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification);
              app.userAccountHandler.showConfirmDialog(dialogTitle, dialogMessage,
                  new AccountActions.DialogContent.DialogButton(dialogOkMsg, null), null);
              // PurchaseOk already showed its own one-button dialog, so clearing the title skips
              // the generic dialog below.
              dialogTitle = null; // Set it to null to avoid showing any dialog
              break;
            default:
              break;
            }

            if (dialogTitle != null) {
              dialogMessage += " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);
              app.userAccountHandler.showConfirmDialog(dialogTitle, dialogMessage,
                  new AccountActions.DialogContent.DialogButton(dialogOkMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      ((MobileVoipApplication) getApplication()).userAccountHandler.openWebsite();
                    }
                  }), new AccountActions.DialogContent.DialogButton(dialogCancelMsg, null));
            }
          }

          buyCreditRequest.startPurchase();
        }
      }
    }
    finally {
      CLock.getInstance().myUnlock();
    }
  }

  private boolean isMainPaneEmpty() {
    // True when no fragment occupies the main pane.
    return (getSupportFragmentManager().findFragmentById(R.id.main_pane) != null) ? false : true;
  }

  private void requestPermissions(Bundle savedInstanceState) {
    // Runtime permissions exist only from Android 6.0 (API 23), and the whole block runs at most
    // once while permissionsChecked stays false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (permissionsChecked == false) {
        List<String> permissions = new ArrayList<String>();
        List<String> rationalePermissions = new ArrayList<String>();

        // Permission for Android 6+
        if (addMissingPermission(permissions, "android.permission.READ_CALL_LOG") == false)
          rationalePermissions.add("Read History");
        if (addMissingPermission(permissions, "android.permission.READ_CONTACTS") == false)
          rationalePermissions.add("Read Contacts");
        if (addMissingPermission(permissions, "android.permission.RECORD_AUDIO") == false)
          rationalePermissions.add("Record Audio");
        if (addMissingPermission(permissions, "android.permission.RECEIVE_SMS") == false)
          rationalePermissions.add("Receive SMS");

        // Four permissions are checked, and each missing one is added to the request. A readable
        // name joins the explanation list when addMissingPermission returns false. Example:
        // history and audio both flagged give "You need to grant access to Read History, Record
        // Audio".
        if (permissions.size() > 0) {
          if (rationalePermissions.size() > 0) {
            String permissionsRequired = "You need to grant access to " + rationalePermissions.get(0);
            for (int i = 1; i < rationalePermissions.size(); i++)
              permissionsRequired = permissionsRequired + ", " + rationalePermissions.get(i);
            getMobileVoipApplication().userAccountHandler.showConfirmDialog(getResources().getString(R.string.AppUserControl_PermissionRequiredWarningTitle), permissionsRequired,
                new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 1);
                    permissionsChecked = true;
                    if (savedInstanceState != null)
                      savedInstanceState.putBoolean("PermissonsChecked", permissionsChecked);
                  }
                }),
                new AccountActions.DialogContent.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null));
          }
          ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
          permissionsChecked = true;
          if (savedInstanceState != null)
            savedInstanceState.putBoolean("PermissonsChecked", permissionsChecked);
        }
      }
    }
  }

  /**
   * Adds the permission when it is not granted. Returns false only when it is missing and the
   * platform says no rationale should be shown, which is the case both before the first request
   * and after the user chose not to be asked again. Returns true when granted or when a rationale
   * applies.
   */
  private boolean addMissingPermission(List<String> permissions, String permissionName) {
    if (ActivityCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(permissionName);
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onFooterVisibilityChanged(TabBaseFragment source, int visibility) {
    // Accepts ContainerFragment and its subclasses; other sources are logged, and a null source is
    // ignored.
    if(source != null) {
      if(source instanceof ContainerFragment)
        ((ContainerFragment) source).setFooterVisibility(visibility);
      else
        Logger.debug("ACTIVITY", "onViewFooterVisibilityListener received '"
        + source.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
    }
  }

  @Override
  public void checkDelayedNotifications() {
    // The extra is set to false after showing, so the push dialog appears once per intent; a new
    // intent from onNewIntent can trigger it again.
    boolean hasPushNotification = getIntent().getBooleanExtra("PushNotification", false);
    if(hasPushNotification)
    {
      Logger.info("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");
      getMobileVoipApplication().callEventHandler.showPushNotificationDialog(getIntent());
      getIntent().putExtra("PushNotification", false);
    }
  }

  @Override
  public void hideLastAlertDialog() {
    // ViewType holds a numeric ActionType code. With no extra the action stays Unknown and nothing
    // is hidden; a non-numeric value makes parseInt throw NumberFormatException, which is not
    // caught here.
    String viewType = getIntent().getStringExtra("ViewType");
    ActionType action = ActionType.Unknown;
    Logger.info("PUSH", "[" + this.getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog");

    if (viewType != null) {
      action = ActionType.fromCode(Integer.parseInt(viewType));
    }
    // Only Login and Register views hide the last alert dialog through the base class.
    switch (action) {
      case Login:
      case Register:
        super.hideLastAlertDialog();
        break;
      default:
        break;
    }
  }
}
