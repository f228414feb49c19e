/*
 * Holds one call option built by CallTypeProvider: an icon, a caption, the account action it maps
 * to and the setting key that gates it, all fixed at construction.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.sms.AppSettings;

public class CallType {
    private Drawable drawable;
    private String label;
    /**
     * Null for the Top Up entry.
     */
    private AccountActions.UserAction callType;
    /**
     * Null for the VOIP Call entry, which no stored setting gates.
     */
    private AppSettings.SettingKey permission;

    public CallType(Drawable drawable, String label, AccountActions.UserAction action, AppSettings.SettingKey callPermission) {
        this.drawable = drawable;
        this.label = label;
        this.callType = action;
        this.permission = callPermission;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getLabel() {
        return label;
    }

    /** Callers also read the caption as the name, and as the value a selection broadcasts. */
    public String getName() {
        return label;
    }

    public String getValue() {
        return label;
    }

}
