/*
 * Builds the call options a screen offers from the caption array in resources. A known caption
 * becomes an entry only when the account handler allows its action and, for every type but VOIP
 * Call, a stored setting is enabled. Each entry's icon is either left white or tinted dark. The
 * whole build runs under the shared CLock, which a finally block releases.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class CallTypeProvider {
    private static CallTypeProvider instance;

    private CallTypeProvider() {
    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards; the
     * private constructor leaves this as the only way to get one.
     */
    public static CallTypeProvider getInstance() {
        if (instance == null) {
            instance = new CallTypeProvider();
        }
        return instance;
    }

    public ArrayList<CallType> buildCallTypes(BaseActivity activity, boolean useWhiteIcons) {
        AccountActions.AccountDetails tmp;
        CallType callType;
        ArrayList<CallType> callTypes;
        String possibleCallTypesCaptions[];

        // Taken before the try, so the finally block releases it on every exit path, including an
        // exception from the resource lookup or the cast below.
        CLock.getInstance().myLock();

        callTypes = new ArrayList<>();
        try {
            // One empty AccountDetails is built here and passed to every canHandleAction check in
            // the loop.
            tmp = new AccountActions.AccountDetails();
            // The result follows this array's order, a caption matching none of the five known
            // strings adds nothing, and a repeated caption yields a repeated entry. For example,
            // captions VOIP Call, Message, Top Up with the sms setting off and everything else
            // allowed give two entries: VOIP Call, then Top Up.
            possibleCallTypesCaptions = activity.getResources().getStringArray(R.array.possible_call_types);
            // Assumes the activity's application is a MobileVoipApplication; otherwise the cast
            // throws, and the lock is still released.
            MobileVoipApplication app = (MobileVoipApplication) activity.getApplication();
            for (int i = 0; i < possibleCallTypesCaptions.length; i++)
                if (possibleCallTypesCaptions[i].compareToIgnoreCase("VOIP Call") == 0){
                    // VOIP Call is the only type gated by the account handler alone, which is why
                    // its entry gets a null permission.
                    if (app.userAccountHandler.canHandleAction(AccountActions.UserAction.CallVoip, tmp)) {
                        Drawable icon;
                        // White mode clears any colour filter so the drawable keeps its own
                        // colour; otherwise SRC_ATOP paints CallTypeDark over the icon's opaque
                        // pixels only, keeping its shape.
                        if (useWhiteIcons) {
                            icon =  activity.loadDrawable(R.drawable.ic_call_white_48dp);
                            icon.clearColorFilter();
                        } else {
                            icon =  activity.loadDrawable(R.drawable.ic_call_white_48dp);
                            icon.setColorFilter(ContextCompat.getColor(activity,R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        // Stores the caption as the resource spells it, not the matched literal,
                        // so its casing is kept.
                        callType = new CallType(icon, possibleCallTypesCaptions[i], AccountActions.UserAction.CallVoip, null);
                        callTypes.add(callType);
                    }
                } else if (possibleCallTypesCaptions[i].compareToIgnoreCase("Call Back") == 0) {
                    // The && stops early, so canHandleAction is not asked when the call_back
                    // setting is off.
                    if (app.storageManager.isEnabled(AppSettings.SettingKey.call_back)
                            && app.userAccountHandler.canHandleAction(AccountActions.UserAction.CallBack, tmp)) {
                        Drawable icon;
                        if (useWhiteIcons) {
                            icon =  activity.loadDrawable(R.drawable.ic_callback_white_36dp);
                            icon.clearColorFilter();
                        } else {
                            icon =  activity.loadDrawable(R.drawable.ic_callback_white_36dp);
                            icon.setColorFilter(ContextCompat.getColor(activity,R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        callType = new CallType(icon, possibleCallTypesCaptions[i], AccountActions.UserAction.CallBack, AppSettings.SettingKey.call_back);
                        callTypes.add(callType);
                    }
                } else if (possibleCallTypesCaptions[i].compareToIgnoreCase("Local Access") == 0) {
                    if (app.storageManager.isEnabled(AppSettings.SettingKey.local_access)
                            && app.userAccountHandler.canHandleAction(AccountActions.UserAction.LocalAccess, tmp)) {
                        Drawable icon;
                        if (useWhiteIcons) {
                            icon = activity.loadDrawable(R.drawable.ic_language_white_36dp);
                            icon.clearColorFilter();
                        } else {
                            icon = activity.loadDrawable(R.drawable.ic_language_white_36dp);
                            icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        callType = new CallType(icon, possibleCallTypesCaptions[i], AccountActions.UserAction.LocalAccess, AppSettings.SettingKey.local_access);
                        callTypes.add(callType);
                    }
                } else if (possibleCallTypesCaptions[i].compareToIgnoreCase("Message") == 0) {
                    if (app.storageManager.isEnabled(AppSettings.SettingKey.sms)
                            && app.userAccountHandler.canHandleAction(AccountActions.UserAction.SendMessage, tmp)) {
                        Drawable icon;
                        if (useWhiteIcons) {
                            icon = activity.loadDrawable(R.drawable.ic_textsms_white_36dp);
                            icon.clearColorFilter();
                        } else {
                            icon = activity.loadDrawable(R.drawable.ic_textsms_white_36dp);
                            icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        callType = new CallType(icon, possibleCallTypesCaptions[i], AccountActions.UserAction.SendMessage, AppSettings.SettingKey.sms);
                        callTypes.add(callType);
                    }
                } else if (possibleCallTypesCaptions[i].compareToIgnoreCase("Top Up") == 0) {
                    if (app.storageManager.isEnabled(AppSettings.SettingKey.show_mobile_top_up)
                            && app.userAccountHandler.canHandleAction(AccountActions.UserAction.MobileTopUp, tmp)) {
                        Drawable icon;
                        if (useWhiteIcons) {
                            icon = activity.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            icon.clearColorFilter();
                        } else {
                            icon = activity.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        // The action stays null even though MobileTopUp was checked above; only
                        // the setting key is stored.
                        callType = new CallType(icon, possibleCallTypesCaptions[i], null, AppSettings.SettingKey.show_mobile_top_up);
                        callTypes.add(callType);
                    }
                }
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Never null, and empty when no caption passed its checks.
        return callTypes;
    }



}
