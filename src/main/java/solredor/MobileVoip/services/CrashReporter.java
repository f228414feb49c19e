package solredor.MobileVoip.services;

import android.app.Application;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

/**
 * The app's own wrapper over an outside crash-reporting service. That outside service is not
 * rebuilt here: what the app hands to it (breadcrumbs, user details, key/value pairs) is recorded
 * through the app's own Trace and Logger instead.
 */
public class CrashReporter {
    private static final String TAG = "CRASHREPORTER";

    public static void init(Application application) {
        Trace.log(application, "CrashReporter.init()");
        Logger.info(TAG, "init() -> " + application.getClass().getName());
    }

    /** A breadcrumb that a crash report would carry. */
    public static void log(String message) {
        Trace.log(message);
        Logger.info(TAG, message);
    }

    public static void setUserName(String userName) {
        Logger.info(TAG, "setUserName() -> " + userName);
    }

    public static void setUserId(String userId) {
        Logger.info(TAG, "setUserId() -> " + userId);
    }

    public static void setUserEmail(String email) {
        Logger.info(TAG, "setUserEmail() -> " + email);
    }

    public static void setKeyValue(String key, String value) {
        Logger.info(TAG, "setKeyValue() -> " + key + " = " + value);
    }
}
