/*
 * Passes user identity, key/value pairs and log lines from one shared instance to CrashReporter.
 * Each log line also goes to the Android log under the CRASHLYTICS tag, with a timestamp and
 * thread id in front.
 */
package GarleLin.Crashlytics;

import android.util.Log;

import solredor.MobileVoip.services.CrashReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Java Interface for Crashlytics crash reporting functionality
 *
 */
public class CCrashlyticsInterface {

	// Singleton stuff
	private static final CCrashlyticsInterface instance = new CCrashlyticsInterface();

	/**
	 * Returns a static instance of this singleton.
	 */
	public static CCrashlyticsInterface getInstance() {
		return instance;
	}

	/**
	 * The private constructor keeps the eager static field as the only instance.
	 */
	private CCrashlyticsInterface() {
	}

	public void setUserIdentifier (String identifier) {
		CrashReporter.setUserId(identifier);
	}

	public void setUsername (String username) {
		CrashReporter.setUserName(username);
	}

	public void setUserEmail (String email) {
		CrashReporter.setUserEmail(email);
	}

	public void set (String key, String value) {
		CrashReporter.setKeyValue(key, value);
	}

	public void log (String msg) {
		Calendar now = new GregorianCalendar();
		// Calendar months start at zero, hence the +1. The thread id is zero-padded to five
		// digits, so thread 42 gives "[00042]". The trailing "%s" filled with "" leaves one space
		// before msg.
		String datetime = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND), Thread.currentThread().getId(), "");
		CrashReporter.log(datetime + msg);
		Log.i("CRASHLYTICS", datetime + msg);
	}

	/**
	 * Initializes the native crash reporting interface.
	 */
	public native int Init();
	
}
