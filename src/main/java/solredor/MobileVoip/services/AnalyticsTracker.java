package solredor.MobileVoip.services;

import android.app.Application;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

/**
 * The app's own wrapper over an outside analytics service. That outside service is not rebuilt
 * here: events and screens are recorded through the app's own Trace and Logger instead.
 */
public class AnalyticsTracker {
    private static final String TAG = "ANALYTICS";

    public AnalyticsTracker(Application application) {
        Trace.log(application, "AnalyticsTracker created");
    }

    public void trackEvent(String category, String action, String label, long value) {
        Logger.info(TAG, "trackEvent() -> category: " + category + ", action: " + action
                + ", label: " + label + ", value: " + value);
    }

    /** The same event as trackEvent; some callers use this name. */
    public void sendEvent(String category, String action, String label, long value) {
        trackEvent(category, action, label, value);
    }

    public void trackScreen(String screenName) {
        Logger.info(TAG, "trackScreen() -> " + screenName);
    }
}
