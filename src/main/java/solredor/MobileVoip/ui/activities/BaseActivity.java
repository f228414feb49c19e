/*
 * Serves as the shared base for the app's activities. It keeps lifecycle state in static flags,
 * registers broadcast handlers while resumed, routes navigation into a HomeFragment's tabs and the
 * main pane, and starts the call screen. Permission results are stored by
 * onRequestPermissionsResult in a static map with their request code, and the next onResume
 * replays the deferred action on pendingPermissionFragment, then clears both. Details views go
 * through broadcastDetailsView: it finds a layout id by reflection and parks any result target in
 * a static map under a counter id. It then either calls switchToDetailsView directly or broadcasts
 * the intent; switchToDetailsView removes the target again and hands the new fragment to
 * HomeFragment. Back presses try the current tab, then child and activity back stacks, and finally
 * ask whether to exit.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.contacts.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.contacts.ContactsFragment;
import solredor.MobileVoip.ui.fragments.contacts.DialerFragment;
import solredor.MobileVoip.ui.fragments.contacts.MessagesFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.HomeFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Abstract, so only subclasses are started; most fields below are static and therefore shared by
 * every subclass instance in the process.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The toast and alert-dialog handlers registered in registerBroadcastReceivers dispatch
     * through this static field, not through the activity that registered them.
     */
    public static BaseActivity instance = null;
    public static BaseActivity lastInstance = null;
    /**
     * currentActivity is set in onResume and cleared in onPause, while lastActivity is set in
     * onPause to the activity that paused most recently.
     */
    public static BaseActivity currentActivity = null, lastActivity = null;
    /**
     * Written only through setCallInProgress.
     */
    private static boolean callInProgress = false;

    /**
     * Set true in onCreate and false in onDestroy; being static, it reflects the most recent of
     * those events across all subclasses.
     */
    private static boolean created = false;
    /**
     * Set by markActive at the end of onResume and cleared by markInactive at the end of onPause,
     * and also in onDestroy.
     */
    private static boolean active = false;

    /**
     * Created on the first onResume and reused afterwards, so each resume registers on the same
     * registry object.
     */
    private ReceiverRegistry broadcastManager = null;

    /**
     * Records whether setFullscreenMode last hid the content; it gates both branches so the window
     * flag is changed only on a real transition.
     */
    private boolean screenHidden = false;

    /**
     * When true, onCreate locks the orientation matching the current configuration; when false,
     * devices whose isTablet resource is false are locked to portrait.
     */
    private boolean sensorOrientation = false;
    protected boolean resumed = false;

    /**
     * Source of ids for pendingFragments; it is pre-incremented, so the first parked target gets
     * id 1, the next 2, and so on.
     */
    private static int targetCounter = 0;

    protected AlertDialog alertDialog = null;
    protected AlertDialog.Builder alertBuilder = null;
    protected Toast toast = null;

    /**
     * Result targets waiting for switchToDetailsView, keyed by the id written into the intent
     * under "target"; each entry is removed when it is consumed.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, TabBaseFragment> pendingFragments = new HashMap<>();

    /**
     * Static, so the value from the most recent call-screen start holds for all activities.
     */
    protected static boolean openedFromDialpad = true;
    /**
     * Maps permission name to grant result from the latest onRequestPermissionsResult; onResume
     * reads it and then clears it.
     */
    private static HashMap<String, Integer> permissionResults = new HashMap<>();
    /**
     * Read and written through isSessionFlag and setSessionFlag, and reset to false in onDestroy.
     */
    private static boolean sessionFlag = false;

    /**
     * Filled in onCreate from the application; getServices returns null before then.
     */
    protected AnalyticsTracker analyticsTracker;

    public BaseActivity() {}

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);
        // Set before the rest of setup, so isCreated is true even if a later step throws.
        created = true;

        // Fetched once per activity instance; callers of getServices see this cached object.
        analyticsTracker = this.getMobileVoipApplication().getServices();

        if (sensorOrientation) {
            // Portrait stays portrait, while landscape uses the sensor-driven landscape mode so
            // both landscape rotations are allowed.
            switch (this.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else if (!this.getResources().getBoolean(R.bool.isTablet)) {
            // Devices whose isTablet resource is false are held in portrait whenever
            // sensorOrientation is false.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // fix for ignoring changed font size
        Configuration config = this.getResources().getConfiguration();
        // With fontScale forced to 1 and scaledDensity set equal to density, sp sizes render like
        // dp; for example, density 2.0 gives scaledDensity 2.0 even if the user chose a larger
        // system font.
        config.fontScale = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = config.fontScale * metrics.density;
        // Applies the altered configuration and metrics to the base context's resources, so later
        // resource lookups use the fixed scale.
        this.getBaseContext().getResources().updateConfiguration(config, metrics);
    }

    @Override
    protected void onResume() {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        // Start the broadcast receivers
        if (broadcastManager == null)
            broadcastManager = new ReceiverRegistry(this);

        // Handlers are re-registered on every resume and unregistered in onPause, so broadcasts
        // reach this activity only while it is in the foreground.
        startBroadcastReceivers(broadcastManager);
        resumed = true;
        // Set before the permission replay below so that code sees this activity as current.
        currentActivity = this;

        // Handle new permissions (SDK >= 23)
        if (Build.VERSION.SDK_INT >= 23) {
            // Acts only when a result was stored since the last resume and a fragment is waiting
            // for it; otherwise it falls through to the cleanup.
            if (permissionResults != null && permissionResults.size() > 0 && pendingPermissionFragment != null) {
                // lastRequestCode, stored by onRequestPermissionsResult, chooses which permission
                // is checked and which deferred action runs.
                switch (lastRequestCode) {
                    case 2:
                        // When dialling, starting a call or performing a diagnostics test the permission for recording
                        // audio must be granted.
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            // For example, a DialerFragment asks for RECORD_AUDIO with code 2; the
                            // result stores {RECORD_AUDIO: granted}; on return here
                            // dialTypedNumber runs.
                            Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
                            if (pendingPermissionFragment instanceof DialerFragment)
                                ((DialerFragment) pendingPermissionFragment).dialTypedNumber();
                            else if (pendingPermissionFragment instanceof ContactDetailsFragment)
                                ((ContactDetailsFragment) pendingPermissionFragment).dialSelectedNumber();
                        }
                        break;

                    // Code 3 replays call-log loading: a DialerFragment refreshes its contacts,
                    // and a CallHistoryFragment reloads its history.
                    case 3:
                        if (permissionResults.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                            if (pendingPermissionFragment instanceof DialerFragment)
                                ((DialerFragment) pendingPermissionFragment).refreshContacts();
                            else if (pendingPermissionFragment instanceof CallHistoryFragment)
                                ((CallHistoryFragment) pendingPermissionFragment).loadHistory();
                        }
                        break;

                    // Code 4 replays contact loading, and only for a ContactsFragment.
                    case 4:
                        if (permissionResults.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                            if (pendingPermissionFragment instanceof ContactsFragment)
                                ((ContactsFragment) pendingPermissionFragment).refreshAllContacts();
                        break;

                    // Code 5 replays SMS history loading, and only for a MessagesFragment.
                    case 5:
                        if (permissionResults.get(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
                            if (pendingPermissionFragment instanceof MessagesFragment)
                                ((MessagesFragment) pendingPermissionFragment).loadSmsHistory();
                        break;

                    // Code 6 starts the diagnostics test once recording audio is granted.
                    case 6:
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED )
                            if (pendingPermissionFragment instanceof DiagnoseFragment)
                                ((DiagnoseFragment) pendingPermissionFragment).startTest();
                        break;

                    // Code 7 needs CALL_PHONE; the waiting fragment's type picks whether the typed
                    // number, a local-access call or the selected contact number is dialled.
                    case 7:
                        if (permissionResults.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (pendingPermissionFragment instanceof DialerFragment) {
                                ((DialerFragment) pendingPermissionFragment).dialTypedNumber();
                            } else if (pendingPermissionFragment instanceof LocalAccessFragment)
                                ((LocalAccessFragment) pendingPermissionFragment).placeCall();
                            else if (pendingPermissionFragment instanceof ContactDetailsFragment) {
                                ((ContactDetailsFragment) pendingPermissionFragment).dialSelectedNumber();
                            }
                        }
                        break;
                } // switch
            }

            // Cleanup
            pendingPermissionFragment = null;
            // Runs on every resume at API 23 and above, matched or not, so a stored grant can
            // trigger at most one replay.
            if (permissionResults != null)
                permissionResults.clear();
        }

        // The framework resume runs only after the replay, so fragments act before the activity
        // finishes resuming.
        super.onResume();

        // Set the active state
        markActive();
    }

    @Override
    protected void onPause() {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        // Stop handling the broadcast receivers
        unregisterBroadcastReceivers(broadcastManager);
        // Cleared before super.onPause, so code reached from the framework pause already sees this
        // activity as not resumed.
        resumed = false;
        currentActivity = null;
        // Remembers the paused activity so it stays reachable after currentActivity has been
        // cleared.
        lastActivity = this;

        super.onPause();

        // Set the active state
        markInactive();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The last non-null entry in the manager's fragment list is taken as the fragment now on
        // screen.
        FragmentManager spm = getSupportFragmentManager();
        List<Fragment> fragments = spm.getFragments();
        Fragment currentFragment = null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    currentFragment = fragment;
                }
            }
        }

        if (currentFragment != null) {
            // Tags are compared by value, so a tag restored from saved state still matches.
            if (HomeFragment.class.getName().equals(currentFragment.getTag())) {
                // The matching tag marks this fragment as the HomeFragment, so the cast holds.
                HomeFragment homeFragment = (HomeFragment)currentFragment;

                // The current tab may consume the press itself; only when handleBackPressed
                // returns false does popping begin.
                TabBaseFragment activeFragment = homeFragment.getCurrentTabPage();
                if (activeFragment != null) {
                    if (!activeFragment.handleBackPressed()) {

                        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > onBackPressed(), pop backstack");

                        // The HomeFragment's child back stack is popped first, then the activity's
                        // back stack, and only when both are empty is the exit dialog shown.
                        if (homeFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                            try {
                                // This pop is asynchronous; failures are logged and swallowed so a
                                // back press never crashes the activity.
                                homeFragment.getChildFragmentManager().popBackStack();
                            } catch (Exception e) {
                                Logger.debug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                            }
                        } else {
                            Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > onBackPressed(), No other containers active?? -> pop backstack");
                            if (spm.getBackStackEntryCount() > 0) {
                                Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > -> pop backstack immediate! (" + spm.getBackStackEntryAt(spm.getBackStackEntryCount() - 1).getName() + " - " + spm.getBackStackEntryCount() + ")");
                                try {
                                    // Popped immediately, so the transaction runs before this
                                    // method returns.
                                    spm.popBackStackImmediate();
                                } catch (Exception e) {
                                    Logger.debug("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                                }
                            } else {
                                Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] > onBackPressed(), Nothing on the backstack call super.onBackPressed");
                                // Instead of closing the activity, the user is asked to confirm;
                                // showExitDialog decides what "yes" does.
                                showExitDialog();
                            }
                        }
                    }
                }
                else {
                    // Without a current tab page, the framework's default back handling applies.
                    super.onBackPressed();
                }
            }
            else if (currentFragment.getTag() == RegistrationFragment.class.getName() && ((RegistrationFragment) currentFragment).handleBackPressed());
            else {
                // For any other top fragment, the cast assumes a TabBaseFragment; its own handler
                // runs only when it has child back-stack entries.
                if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    if (!((TabBaseFragment) currentFragment).handleBackPressed()) {
                        super.onBackPressed();
                    }
                }
                else if (spm.getBackStackEntryCount() == 0)
                    showExitDialog();
                else {
                    try {
                        // With entries on the activity back stack, the default behaviour pops one;
                        // exceptions from it are logged and swallowed.
                        super.onBackPressed();
                    } catch (Exception e) {
                        Logger.debug("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Each visible fragment in the manager is cast to TabBaseFragment and told about the keyboard
     * state.
     */
    public void notifyKeyboardVisibility(boolean isVisible) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<<");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<< (" + fragment.getClass().getName()  + ")");
                ((TabBaseFragment) fragment).handleKeyboardVisibility(isVisible);
            }
        }
    }

    public MobileVoipApplication getMobileVoipApplication() {
        // The cast requires the manifest to use MobileVoipApplication as the application class.
        return ((MobileVoipApplication) this.getApplication());
    }

    public AnalyticsTracker getServices() {
        return analyticsTracker;
    }

    /**
     * Informs this object to start the BroadcastReceivers.
     */
    private void startBroadcastReceivers(EnrichmentCallback registry) {
        // The subclass's handlers are added to the registry first, and only then does
        // registerReceivers activate them. The parameter type is EnrichmentCallback, but the cast
        // means only a ReceiverRegistry can be passed.
        registerBroadcastReceivers(registry);
        ((ReceiverRegistry) registry).registerReceivers();
    }

    /**
     * Subclasses override this to add their own handlers; an override that skips super drops the
     * toast and alert-dialog handlers registered here.
     */
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        Logger.warn("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

        // register all possible receivers with which this activity can communicate to other application element
        registry.register("solredor.MobileApplication.Value.POPUP_TOAST", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
                // The toast is shown on the static instance, not on the activity that owns this
                // registry.
                instance.showPopupToast(intent);
            }
        });

        registry.register("solredor.MobileApplication.Value.ALERTDIALOG", new ReceiverRegistry.IntentHandler() {
            @Override
            public void onIntent(Intent intent) {
                Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
                // The dialog id travels in the intent; showAlertDialog looks up its content in the
                // account handler.
                instance.showAlertDialog(intent);
            }
        });
    }

    /**
     * Informs this object to stop the BroadcastReceivers.
     */
    private void unregisterBroadcastReceivers(EnrichmentCallback registry) {
        Logger.warn("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
        ((ReceiverRegistry) registry).unregisterReceivers();
    }

    public void handleEvent(ChannelType event){
        // Passes no bundle, so only events that do not read the message, such as a tab switch, are
        // meant for this entry point.
        routeEvent(event, null);
    }

    public void routeEvent(ChannelType event, Bundle message) {
        // Null and Unknown events are ignored outright.
        if (event != null && event != ChannelType.Unknown) {
            Fragment currentFragment;

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (int idx = 0; idx < fragments.size(); idx++) {
                    currentFragment = fragments.get(idx);
                    // Every fragment tagged as HomeFragment gets the tab switch and follow-up; the
                    // loop does not stop at the first match.
                    if (currentFragment != null && currentFragment.getTag() == HomeFragment.class.getName()) {
                        HomeFragment homeFragment = (HomeFragment) currentFragment;
                        if (homeFragment != null) {
                            homeFragment.selectTab(event);

                            switch (event) {
                                case Message:
                                    // Opens the compose screen on this activity directly, skipping
                                    // the broadcast path, with the given bundle as its arguments.
                                    broadcastDetailsView(ComposeMessageFragment.class, message, null, true);
                                    break;
                                case MobileTopUp:
                                    // Reads the number from the message bundle; when the key is
                                    // absent, the default null is used.
                                    String phoneNumber = message.getString("phonenumber", null);
                                    // Only a present but empty number ends the case; a null number
                                    // is still broadcast as a null extra.
                                    if (phoneNumber != null && phoneNumber.isEmpty())
                                        break;
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                                    intent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phoneNumber);
                                    // System broadcast carrying the number to whichever receiver
                                    // handles top-up requests.
                                    sendBroadcast(intent);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public void deliverEventToTab(ChannelType channelType, ScreenType screenType, Intent intent) {
        // Both types are required; a null one makes the call a no-op.
        if (channelType == null || screenType == null)
            return;

        Fragment currentFragment;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int idx = 0; idx < fragments.size(); idx++) {
                currentFragment = fragments.get(idx);
                // Matches on the exact class rather than the tag, and returns after the first
                // HomeFragment found.
                if (currentFragment != null && currentFragment.getClass() == HomeFragment.class) {
                    HomeFragment homeFragment = (HomeFragment) currentFragment;
                    homeFragment.selectTab(channelType);
                    TabBaseFragment activeFragment = homeFragment.getCurrentTabPage();
                    // The screen is shown only when the tab selected above is a call tab; other
                    // tabs just get selected.
                    if (activeFragment instanceof CallTabFragment) {
                        // show the given fragment in CallTabFragment
                        ((CallTabFragment) activeFragment).showScreen(screenType);
                    }
                    return;
                }
            }
        }
    }

    //
    // Functions for updating the ui
    //

    public void showDetailsView(Class<?> fragmentClass, Bundle bundle) {
        // No result target is given.
        showDetailsView(fragmentClass, bundle, null);
    }

    /**
     * Generic method for showing a new view/fragment within the details part is this activity.
     *
     * @param fragmentClass Class to switch to
     * @param bundle        Data object that can be passed to the fragment class
     * @param target        Optional fragment where to send the results to
     */
    public void showDetailsView(Class<?> fragmentClass, Bundle bundle, TabBaseFragment target) {
        // Always sent as a system broadcast, since localCall is false.
        broadcastDetailsView(fragmentClass, bundle, target, false);
    }

    /**
     * Turns a fragment class and data into a SWITCH_DETAILS_VIEW intent. It runs it at once when
     * localCall is true, or broadcasts it otherwise.
     */
    protected void broadcastDetailsView(Class<?> fragmentClass, Bundle bundle, TabBaseFragment target, boolean localCall) {
        int layoutId;
        try {
            // The fragment class must declare a public static no-argument getLayoutIds; invoking
            // with a null receiver works only for static methods.
            Method layoutIdMethod = fragmentClass.getMethod("getLayoutIds");
            Object obj = layoutIdMethod.invoke(null);

            // Unboxes the returned Integer; a missing method, an instance method or a non-int
            // return lands in the catch, and nothing is shown.
            layoutId = (int) obj;
        } catch (Throwable e) {
            Logger.debug("MobileVOIP", String.format("Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", fragmentClass.getName()));
            return;
        }

        // prepare the broadcastmessage
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        // The caller's bundle becomes the intent's extras; the layout data is added next under its
        // own key, so both reach the new fragment.
        intent.replaceExtras(bundle);

        // set the properties for the new view/fragment
        Bundle entryBundle = new Bundle();
        entryBundle.putInt("layout_id", layoutId);

        // if we have a target, store it in the queue so the results can be sent to it
        if (target != null) {
            // Pre-increment, so the id is unique for the life of the process unless the int wraps.
            int targetId = ++targetCounter;

            // Put the fragment in the queue
            CLock.getInstance().myLock();
            // The map write and the id placed in the bundle happen together between the CLock lock
            // and unlock calls.
            pendingFragments.put(targetId, target);
            entryBundle.putInt("target", targetId);
            CLock.getInstance().myUnlock();
        }

        // add the bundle to the extras of the intent
        intent.putExtra("DetailsActivityBundle", entryBundle);

        // send the broadcast
        if (localCall) {
            // Handled synchronously on this activity, so no receiver needs to be registered for
            // it.
            switchToDetailsView(this, intent);
        } else
            sendBroadcast(intent);
    }

    public void removeActiveCallView() {
        // The active-call view is removed by whichever registered receiver handles this action.
        sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW"));
    }

    /** Told by the call manager when a call ended while the app was in the foreground. */
    public void onCallFinished() {
        // Uses the same broadcast as removeActiveCallView.
        removeActiveCallView();
    }

    /** Set by the call manager while a call is dialling, ringing or connected. */
    public static void setCallInProgress(boolean inProgress) {
        // Only stores the value; nothing in this class reads it.
        callInProgress = inProgress;
    }

    /** Refreshes the drawer header where there is one (DrawerBaseActivity). */
    public void updateHeader() {
    }

    /** The application's binding to ActiveCallService, as the call manager sees it. */
    public CallServiceConnection getServiceConnection() {
        // A new wrapper on each call; it holds no state and reads the application on every method
        // call.
        return new CallServiceConnection();
    }

    public class CallServiceConnection {
        public boolean isBound() {
            // Reports the application's own bound flag rather than tracking binding here.
            return getMobileVoipApplication().isServiceBound();
        }

        public ActiveCallService getService() {
            return getMobileVoipApplication().getCallService();
        }
    }

    /**
     * Pops the back stack to the oldest entry named by one of the given tags.
     *
     * @param tags A list of fragment names to look for on the back stack.
     */
    public void popToFragment(String... tags) {
        // Uses the activity's own fragment manager, not a fragment's child manager.
        FragmentManager fm = getSupportFragmentManager();

        String tag = null;
        // Scans from the top of the stack down without stopping, so the last match kept is the
        // lowest one; for stack [A, B, C] and tags (C, A), A is chosen.
        for (int i = fm.getBackStackEntryCount()-1; i >= 0; i--) {
            String fragmentTag = fm.getBackStackEntryAt(i).getName();
            for (String name : tags) {
                if (fragmentTag.equals(name)) {
                    tag = fragmentTag;
                    break;
                }
            }
        }

        if (tag != null) {
            try {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is popped
                // as well; the pop runs asynchronously.
                fm.popBackStack(tag, 1);
            }
            catch (Exception e) {
                Logger.debug("BASE", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Functions for recognizing the ui broadcasts and changing the ui accordingly.
     *
     * @param myActivity The activity
     * @param intent     The data object with information about what to show
     */
    protected void switchToDetailsView(BaseActivity myActivity, Intent intent) {
        // Intents without the details bundle are logged and dropped.
        Bundle intentBundle = intent.getBundleExtra("DetailsActivityBundle");
        if (intentBundle == null) {
            Logger.debug("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
            return;
        }

        // -1 is the "absent" default; a valid id from broadcastDetailsView never takes that value
        // unless getLayoutIds returns -1.
        int layout_id = intentBundle.getInt("layout_id", -1);
        if (layout_id == -1) {
            Logger.debug("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
        }
        else {
            // detect target if applicable
            TabBaseFragment target = null;
            if (intentBundle.containsKey("target")) {
                int targetIdx = intentBundle.getInt("target");
                // Removing the entry hands each parked target out once; an unknown id yields null,
                // and the fragment simply gets no target.
                target = pendingFragments.remove(Integer.valueOf(targetIdx));
            }

            // The fragment is built from its layout id by TabBaseFragment's factory; an id with no
            // mapping is logged and nothing is shown.
            TabBaseFragment innerFragment = TabBaseFragment.createFragment(layout_id);
            if (innerFragment == null) {
                Logger.debug("MobileVOIP", String.format("Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layout_id));
            }
            else {
                // check if target is given
                if (target != null)
                    innerFragment.setTargetFragment(target, 0);

                // Arguments are the whole extras, so the fragment sees the caller's data plus the
                // DetailsActivityBundle entry.
                innerFragment.setArguments(intent.getExtras());

                // Find HomeFragment
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (int idx = 0; idx < fragments.size(); idx++) {
                        Fragment currentFragment = fragments.get(idx);
                        if (currentFragment != null && currentFragment.getTag() == HomeFragment.class.getName()) {
                            HomeFragment homeFragment = (HomeFragment) currentFragment;
                            if (homeFragment != null) {
                                // Each fragment tagged as HomeFragment receives the new fragment
                                // through forwardToCurrentFragment.
                                homeFragment.forwardToCurrentFragment(innerFragment);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the content view and switches the window to fullscreen, or restores both.
     *
     * @param enabled true to hide the content and go fullscreen, false to restore
     */
    public void setFullscreenMode(boolean enabled) {
        // Only the content view is hidden, not the whole window decor.
        View decorView = findViewById(android.R.id.content);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (enabled && !screenHidden) {
            decorView.setVisibility(View.INVISIBLE);
            // The fullscreen bit is ORed into the window flags and applied together with the
            // screenHidden update.
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            screenHidden = true;
            getWindow().setAttributes(params);
        } else if (!enabled && screenHidden) {
            decorView.setVisibility(View.VISIBLE);
            // This branch runs only after the enabled branch set the bit and screenHidden, so the
            // XOR clears it.
            params.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            screenHidden = false;
            getWindow().setAttributes(params);
        }
    }

    public String describeProximitySensor() {
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Only the first proximity sensor listed is described.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        if (sensors.size() > 0) {
            Sensor sensor = sensors.get(0);
            if (sensor != null) {
                try {
                    // Formats the sensor's range, delay, name, power, resolution, type, vendor and
                    // version into one string.
                    return String.format("ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}", sensor.getMaximumRange(), sensor.getMinDelay(), sensor.getName(), sensor.getPower(), sensor.getResolution(), sensor.getType(), sensor.getVendor(), sensor.getVersion());
                } catch (Exception e) {
                    // Any exception while reading the values gives this fixed text instead of
                    // propagating.
                    return "getSensorList() returned a sensor, but no valid values could be read";
                }
            }
        }
        // Reached when the list is empty or its first element is null.
        return "No proximity sensor detected";
    }

    public void replaceMainFragment(Class<?> fragmentClass) {
        if (fragmentClass != null) {

            FragmentManager fm = getSupportFragmentManager();
            // Reuses a fragment already tagged with this name, so no second instance is created.
            TabBaseFragment fragment = (TabBaseFragment)fm.findFragmentByTag(fragmentClass.getClass().getName());
            if (fragment == null) {
                try {
                    // newInstance needs a public no-argument constructor; a failure is logged, and
                    // the method then does nothing.
                    fragment = (TabBaseFragment) fragmentClass.newInstance();
                } catch (Throwable t) {
                    Logger.verbose("MobileVOIP", "Could not create fragment", t);
                }
            }

            if (fragment != null) {
                try {
                    // The fragment's class name is used both as the tag and as the back-stack
                    // entry name, so popToFragment and showFragment can find it later.
                    fm.beginTransaction().replace(R.id.main_pane, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
                } catch (Throwable t) {
                    Logger.verbose("MobileVOIP", "Could not replace fragment", t);
                }
            }
        }
    }

    //
    // Calling related functions
    //

    public void startCall(String type, String callnumber, String name) {
        // A plain start counts as opened from the dialpad.
        startCallWithReturn(type, callnumber, name, true);
    }

    public void startCallWithCallback(String type, String callnumber, String username, String callbackNumber) {
        // Callback starts are also marked as opened from the dialpad.
        startCallActivity(type, callnumber, username, callbackNumber, true);
    }

    public void startCallWithReturn(String type, String callnumber, String name, boolean fromDialpad) {
        // No callback number is passed.
        startCallActivity(type, callnumber, name, null, fromDialpad);
    }

    public void startCallActivity(String type, String callnumber, String name, String callbackNumber, boolean fromDialpad) {
        // openedFromDialpad records whether the call screen was opened from the dialpad; it is
        // static, so the last call start wins across activities.
        openedFromDialpad = fromDialpad;
        Intent callIntent = new Intent(this, CallActivity.class);
        callIntent.putExtra("MobibleVoipCallActivity_Call_Type", type);
        callIntent.putExtra("MobibleVoipCallActivity_Phone_Number", callnumber);
        // Put even when null, unlike the name, which is added only when present.
        callIntent.putExtra("MobibleVoipCallActivity_CallBack_Number", callbackNumber);
        if (name != null) {
            callIntent.putExtra("MobibleVoipCallActivity_Name", name);
        }

        // SINGLE_TOP reuses a CallActivity already on top, NEW_TASK allows launching from any
        // context, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(callIntent);
    }

    public void startCallScreen() {
        // Opening the call screen without a caller-specified source counts as from the dialpad.
        openCallScreen(true);
    }

    public void openCallScreen(boolean fromDialpad) {
        openedFromDialpad = fromDialpad;
        Intent callIntent = new Intent(this, CallActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // REORDER_TO_FRONT brings an existing CallActivity forward instead of creating another; no
        // call extras are sent.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(callIntent);
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The same flag set brings an existing MainActivity forward rather than stacking a new
        // one.
        this.startActivity(intent);
    }

    /**
     * Set only by the exit dialog's yes branch when no call is active; onDestroy reads it to sign
     * out and end the process.
     */
    private boolean exiting = false;

    private void backPressedDefault() {
        // Lets the dialog listener reach the framework's back handling, bypassing this class's
        // onBackPressed override.
        super.onBackPressed();
    }

    protected void showExitDialog()
    {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The title comes from the ask_for_exit format with the hello string inserted.
            builder.setTitle(String.format(getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello)));

            // Add action buttons
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // With no active calls, exiting proceeds through default back handling; with a
                    // call running, the app goes to the home screen so the call keeps going.
                    if (CallSessionManager.getInstance().getActiveCallCount() == 0) {
                        exiting = true;
                        backPressedDefault();
                    }
                    else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);

                        // Launches the home screen only if some activity resolves the home intent;
                        // otherwise this activity finishes.
                        if (canResolveIntent(BaseActivity.this, intent))
                            startActivity(intent);
                        else
                            finish();
                    }
                }
            });
            // "No" has no action; the dialog simply closes.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
    }

    @Override
    protected void onDestroy() {
        // Only an exit confirmed in the dialog signs the user out and ends the process.
        if (exiting) {
            exiting = false;
            ((MobileVoipApplication) this.getApplication()).userAccountHandler.signOut();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // These static flags are reset whenever any subclass is destroyed, not only the last one.
        created = false;
        active = false;
        sessionFlag = false;
        super.onDestroy();
    }

    //
    // Application related functions
    public void showAlertDialog(Intent message) {
        // Defaults to 0 when the intent carries no id.
        int dialogId = message.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);
        alertDialog = null;
        alertBuilder = null;
        AccountActions.DialogContent content = null;

        // The try/finally makes sure the CLock unlock runs even if the lookup throws.
        CLock.getInstance().myLock();
        try {
            content = ((MobileVoipApplication) this.getApplication()).userAccountHandler.getAlertDialog(dialogId);
            if (content != null) {
                // A builder exists only when content was found; otherwise nothing below runs and
                // no dialog appears.
                alertBuilder = new AlertDialog.Builder(instance);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (alertBuilder != null) {
            // The show_customdialog setting chooses between the custom layout and a standard
            // titled dialog.
            if (((MobileVoipApplication) this.getApplication()).storageManager.isEnabled(AppSettings.SettingKey.show_customdialog)) {
                LayoutInflater inflater = (LayoutInflater)instance.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // The layout root is looked up in the current content; if it is absent, the root
                // passed is null.
                View v = inflater.inflate(R.layout.dialog_alert, (ViewGroup)findViewById(R.id.alertdialog_layout_root));

                TextView dialogTitle = (TextView)v.findViewById(R.id.CustomDialog_Title);
                if (content != null) {
                    dialogTitle.setText(content.title);
                    TextView dialogMessage = (TextView) v.findViewById(R.id.CustomDialog_Message);
                    dialogMessage.setText(content.message);
                }

                try {
                    // The earlier builder is replaced by a themed one; a NoSuchMethodError falls
                    // back to an unthemed builder.
                    alertBuilder = new AlertDialog.Builder(instance, R.style.AppTheme_AlertDialog);
                } catch (NoSuchMethodError e) {
                    alertBuilder = new AlertDialog.Builder(instance);
                }

                if (content != null && content.positiveButton != null)
                    alertBuilder.setPositiveButton(content.positiveButton.label, content.positiveButton.listener);

                if (content != null && content.negativeButton != null)
                    alertBuilder.setNegativeButton(content.negativeButton.label, content.negativeButton.listener);

                // The custom view carries the title and message, so the builder sets only the
                // buttons.
                alertDialog = alertBuilder.setView(v).create();
                alertDialog.show();

            } else {
                if (content != null) {
                    // The standard dialog takes its title and message from the content; the
                    // buttons are added only when defined.
                    alertBuilder.setTitle(content.title);
                    alertBuilder.setMessage(content.message);
                    if(content.positiveButton != null) {
                        alertBuilder.setPositiveButton(content.positiveButton.label, content.positiveButton.listener);
                    }
                    if(content.negativeButton != null) {
                        alertBuilder.setNegativeButton(content.negativeButton.label, content.negativeButton.listener);
                    }
                }
                // The built dialog is kept in alertDialog so dismissAlertDialog can cancel it.
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }
    }

    public void dismissAlertDialog() {
        // cancel rather than dismiss, so any cancel listener on the dialog also runs; nothing
        // happens if no dialog was shown.
        if (alertDialog != null)
            alertDialog.cancel();
    }

    public void showPopupToast(Intent message) {

        // Cleared first, so the field stays null when no toast can be built.
        toast = null;

        String popupTitle = message.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
        String popupText = message.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
        // The duration defaults to LENGTH_LONG; a gravity of 0 means the toast keeps its default
        // position.
        int popupDuration = message.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
        int popupGravity = message.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", 0);

        LayoutInflater inflater = getLayoutInflater();
        // The toast layout root is looked up in this activity's current content.
        View toastLayout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView titleView;
        TextView messageView;
        titleView = (TextView) toastLayout.findViewById(R.id.title);
        messageView = (TextView) toastLayout.findViewById(R.id.message);

        if (titleView != null) {
            // The title is shown only when non-empty; otherwise it keeps whatever visibility the
            // layout gives it.
            if (popupTitle != null && !popupTitle.isEmpty()) {
                titleView.setText(popupTitle);
                titleView.setVisibility(View.VISIBLE);
            }
        }
        if (messageView != null) {
            // The toast is built only when the layout has a message view; without one, nothing is
            // shown.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(popupText);

            toast = new android.widget.Toast(this);
            // Any value other than LENGTH_SHORT becomes LENGTH_LONG; for example, 5 maps to the
            // long duration.
            switch (popupDuration) {
                case Toast.LENGTH_SHORT:
                    toast.setDuration(Toast.LENGTH_SHORT);
                    break;
                case Toast.LENGTH_LONG:
                default:
                    toast.setDuration(Toast.LENGTH_LONG);
                    break;
            }

            toast.setView(toastLayout);

            // The gravity is applied with zero offsets only when the sender gave one.
            if (popupGravity != 0)
                toast.setGravity(popupGravity, 0, 0);

            toast.show();
        }
    }


    //
    // Drawables
    //

    public Drawable loadDrawable(int resId) {
        // ContextCompat picks the right drawable lookup for the running API level.
        return ContextCompat.getDrawable(this, resId);
    }

    //
    // Manage Intents
    //

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the same set
        // startActivity can launch.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.size() > 0;
    }

    //
    // Permission handling
    //

    public TabBaseFragment pendingPermissionFragment = null;
    private int lastRequestCode = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, such as a cancelled request, is ignored and leaves lastRequestCode
        // unchanged.
        if (permissions.length > 0 && grantResults.length > 0) {
            Logger.debug("PERMISSION", "[ACTIVITY] "
                                                        + "Request Permission Result for requestCode: "
                                                        + requestCode
                                                        + ", permission: "
                                                        + permissions[0]
                                                        + ", granted: "
                                                        + grantResults[0]);

            // Cleared before storing, so only the latest request's results are seen by onResume.
            permissionResults.clear();
            switch (requestCode) {
                // Code 1 stores every permission and its grant; onResume's switch has no case 1,
                // so these results start no deferred action.
                case 1:
                    // Query results for different permissions
                    for (int idx = 0; idx < permissions.length; ++idx)
                        permissionResults.put(permissions[idx], grantResults[idx]);
                    lastRequestCode = requestCode;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Codes 2 to 7 accept a single permission only; a multi-permission result
                    // stores nothing and leaves lastRequestCode as it was.
                    if (permissions.length == 1) {

                        permissionResults.put(permissions[0], grantResults[0]);
                        lastRequestCode = requestCode;
                    }
                    break;

                default:
                    // Unsupported request code:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // Reset so that onResume matches no case for unknown codes.
                    lastRequestCode = 0;
                    break;
            } // switch
        }
    }

    //
    // Manage tab events.
    //

    public ChannelType getTabEvent() {
        ChannelType channelType = ChannelType.Unknown;
        // Found by its class-name tag; with no HomeFragment, the result stays Unknown.
        HomeFragment homeFragment = (HomeFragment)getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        if (homeFragment != null) {
            channelType = homeFragment.getCurrentTabType();
        }
        return channelType;
    }

    @Override
    public void onLowMemory() {
        // Logs memory figures to the crash reporter before the framework handling.
        CrashReporter.log(getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + describeMemoryUsage());
        super.onLowMemory();
    }

    protected String describeMemoryUsage() {
        Runtime info = Runtime.getRuntime();
        // Bytes are divided by 1024*1024; for example, a max of 268435456 bytes prints as 256.00.
        double max = (1.0 * info.maxMemory()/(1024*1024));
        double heapSize = (1.0 * info.totalMemory()/(1024*1024));
        // Used heap is the allocated heap minus its free part.
        double used = (1.0 * (info.totalMemory() - info.freeMemory())/(1024*1024));
        return String.format("(%.2f Mb / %.2f Mb / %.2f Mb)", used, heapSize, max);
    }

    public static boolean isCreated() {
        return created;
    }

    public static boolean isActive() {
        return active;
    }

    public static void markActive() {
        // Static, so it reflects whichever activity last resumed.
        active = true;
    }

    public static void markInactive() {
        // Also reset by onDestroy through the field itself.
        active = false;
    }

    //
    // Manage navigation
    //

    public static boolean isSessionFlag() {
        return sessionFlag;
    }

    public static void setSessionFlag(boolean sessionFlag) {
        // Static, so the value is shared across activities until onDestroy clears it.
        BaseActivity.sessionFlag = sessionFlag;
    }

    /**
     * Returns false when the diagnose screen is blocked by a call, the class is already on top, or
     * creation fails. Otherwise it returns true, including for a null class, which does nothing.
     */
    public boolean showFragment(Class<?> fragmentClass, DrawerLayout drawerLayout, ListView drawerList, String name) {
        if (fragmentClass != null) {
            // don't navigate to the diagnose screen while making calls
            if (fragmentClass.getName() == DiagnoseFragment.class.getName()) {
                // While any call is active, the diagnose screen is refused and a centred dialog
                // explains why.
                if(CallSessionManager.getInstance().getActiveCallCount() != 0) {
                    ((MobileVoipApplication) this.getApplication()).userAccountHandler.showDialog(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), 1, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    return false;
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment topFragment = null;
            TabBaseFragment currentFragment = null;

            // Checked before any back-stack popping below changes the fragment set.
            boolean homepageFragmentFound = fm.findFragmentByTag(HomeFragment.class.getName()) != null;

            // find an existing instance of the requested class and the topmost fragment
            List<Fragment> fragments = fm.getFragments();
            // Finds an instance of exactly the requested class and the last non-null fragment,
            // which is taken as the one on top.
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment.getClass() == fragmentClass)
                        currentFragment = (TabBaseFragment)fragment;
                    topFragment = fragment;
                }
            }

            // Also true when the manager holds no fragments, since both stay null; the drawer is
            // closed and nothing is shown.
            if (currentFragment == topFragment) {
                if (drawerLayout != null && drawerList != null)
                    drawerLayout.closeDrawer(drawerList);
                return false;
            }

            if (currentFragment == null) {
                try {
                    // Needs a public no-argument constructor; the title is set only on a newly
                    // created fragment.
                    currentFragment = (TabBaseFragment)fragmentClass.newInstance();
                    currentFragment.setTitle(name);
                } catch (Throwable t) {
                    Logger.verbose("MobileVOIP", "Could not create fragment", t);
                    return false;
                }
            }

            boolean hasBackStack = false;
            // Pops from the top until an entry named after the class is found. For stack
            // [Contacts, Messages] with Contacts requested: Messages is popped, then Contacts
            // matches. The pops are asynchronous and queued before the commit below.
            for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
                if (currentFragment.getClass().getName().equals(fm.getBackStackEntryAt(i - 1).getName())) {
                    hasBackStack = true;
                    break;
                }
                try {
                    fm.popBackStack();
                } catch (Exception e) {
                    Logger.debug("BASE", "Error: " + e.getMessage());
                }
            }
            // Tagged with the class name so later lookups by tag find it.
            ft.replace(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
            // A back-stack entry is added only after the first run, for non-home screens, when a
            // HomeFragment exists and the class was not already on the stack.
            if (!isFirstTimeRun() && currentFragment.getClass() != HomeFragment.class && homepageFragmentFound && !hasBackStack)
                ft.addToBackStack(currentFragment.getClass().getName());
            ft.commit();

        }
        return true;
    }

    protected boolean isFirstTimeRun() {
        // getPreferences uses a file private to this activity class; FirstTimeRun defaults to true
        // and is not written here.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        return pref.getBoolean("FirstTimeRun", true);
    }

    /**
     * True only on the first call for the permission. Before the first request the system offers
     * no rationale, so this tells a first request from a request that the user turned down for good.
     */
    public boolean isFirstPermissionRequest(String permission) {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        // The key is the permission name plus "_Requested"; it is written as true on every call,
        // so only the first call returns true.
        boolean first = !pref.getBoolean(permission + "_Requested", false);
        // apply writes asynchronously, but the in-memory preferences see the value at once for the
        // next call.
        pref.edit().putBoolean(permission + "_Requested", true).apply();
        return first;
    }


    public void noOp() {
    }
}
