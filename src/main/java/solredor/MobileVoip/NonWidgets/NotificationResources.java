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
        return instance;
    }

    /**
     * Overwrite this method if the GCM ressoruces are awailable!
     * @return
     */
    public boolean isAvailable() {
        return true;
    }

    public abstract boolean isViewTypeSupported(int viewType);

    public abstract void init(Context context);

    public abstract String getHelpUrl();
    public abstract String getTitleFor(int viewType, Context context); 

    public abstract String getChannelName();
    public abstract String getLabel();
    public abstract String getSummary();
    public abstract String getTag();
    public abstract String getIconName();
    
    public abstract Uri getSoundUri();

    public abstract Bitmap loadBitmap(String name);
    public abstract Bitmap loadCachedBitmap(String name);

    public abstract void registerObserver(ContentObserver observer);

}
