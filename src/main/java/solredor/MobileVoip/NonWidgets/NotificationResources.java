/*
 * Defines the contact and phone-number data callers read: column names, a content Uri, phone type
 * labels, contact photos and change observation. All callers get one shared instance from
 * getInstance. Subclasses supply every abstract member, and groupsByContactId is the only method
 * with a default body.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The process-wide instance is fixed to PhoneContactSource when the class loads.
 * getInstance never returns null.
 */
public abstract class NotificationResources {

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Members
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    private static NotificationResources instance = new PhoneContactSource();

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Constructors & Destructors
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    public NotificationResources() {
    }

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Methods to Overwrite
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    public static NotificationResources getInstance() {
        // Every call returns the same object, set during class initialization, so all callers
        // share its state.
        return instance;
    }

    /**
     * Whether contact rows are grouped by contact id rather than by display name.
     */
    public boolean groupsByContactId() {
        // Returns true by default, and a subclass overrides it to return false.
        return true;
    }

    public abstract boolean isCustomPhoneType(int phoneType);

    public abstract void init(Context context);

    public abstract String getPhoneLabelColumn();
    public abstract String getPhoneTypeLabel(int phoneType, Context context); 

    public abstract String getContactIdColumn();
    public abstract String getDisplayNameColumn();
    public abstract String getNumberColumn();
    public abstract String getStarredColumn();
    public abstract String getPhoneTypeColumn();
    
    public abstract Uri getPhoneContentUri();

    public abstract Bitmap loadContactPhoto(String contactId);
    public abstract Bitmap loadDisplayPhoto(String contactId);

    public abstract void registerObserver(ContentObserver observer);

}
