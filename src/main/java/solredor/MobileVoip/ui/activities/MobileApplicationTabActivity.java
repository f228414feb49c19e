package solredor.MobileVoip.ui.activities;

/**
 * The layer between DrawerBaseActivity and MainActivity: the hooks that
 * MainActivity overrides and the helpers it calls.
 */
public abstract class MobileApplicationTabActivity extends DrawerBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // a push notification that opened the app is shown once the screen is up
        checkDelayedNotifications();
    }

    /** Called when the main pane is shown or hidden. */
    protected void onMainPaneVisibilityChanged(boolean visible) {
    }

    /** Called once the application has finished starting. */
    public void onStartupComplete() {
    }

    /** Shows what arrived (e.g. a push notification) while the activity was not on screen. */
    public void checkDelayedNotifications() {
    }

    /** Dismisses the alert dialog shown last. */
    public void hideLastAlertDialog() {
        dismissAlertDialog();
    }

    /** Opens the fragment through its drawer entry. */
    protected void switchToFragment(Class<?> fragmentClass) {
        selectFragment(fragmentClass);
    }

    /** Passes a keyboard visibility change on to the visible fragments. */
    protected void handleKeyboardVisibility(boolean visible) {
        notifyKeyboardVisibility(visible);
    }
}
