/*
 * Offers static methods with android.util.Log-style signatures and names, which callers can use in
 * place of Log.
 */
package solredor.MobileVoip.logging;

// No-op logging stubs

public class Logger {
	
	public static int verbose(String tag, String msg) {
		return 0;
	}
	public static int d(String tag, String msg) {
		return 0;
	}
	public static int v(String tag, String msg, Throwable tr) {
		return 0;
	}
	/**
	 * Both stack-trace methods give the same result, because stackTraceToString delegates here.
	 */
	public static String getStackTraceString(Throwable tr) {
		return null;
	}
	public static int i(String tag, String msg) {
		return 0;
	}
	public static int w(String tag, String msg) {
		return 0;
	}
	public static int v(String tag, Throwable tr) {
		return 0;
	}
	public static int verbose(String tag, Throwable tr) {
		return 0;
	}
	public static int e(String tag, String msg) {
		return 0;
	}
	public static int d(String tag, Throwable tr) {
		return 0;
	}
	public static int wtf(String tag, String msg) {
		return 0;
	}
	public static int verbose(String tag, String msg, Throwable tr) {
		return 0;
	}
	public static int debug(String tag, String msg) {
		return 0;
	}
	public static int debug(String tag, Throwable tr) {
		return 0;
	}
	public static int info(String tag, String msg) {
		return 0;
	}
	public static int warn(String tag, String msg) {
		return 0;
	}
	public static int error(String tag, String msg) {
		return 0;
	}
	public static int exception(String tag, String msg, Throwable tr) {
		return 0;
	}
	public static int log(String tag, String msg) {
		return 0;
	}
	public static String stackTraceToString(Throwable tr) {
		return getStackTraceString(tr);
	}
}
