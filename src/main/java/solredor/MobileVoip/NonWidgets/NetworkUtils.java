package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

	/**
	 * Checks if network is connected
	 *
	 * @return true if device is connected
	 * <p>
	 * Need ACCESS_NETWORK_STATE permission.
	 */
	public static boolean isNetworkConnected(final Context context) {
		final ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that an active network exists, not its connection state; unlike the other
		// helpers, a null context is not guarded here.
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	/**
	 * The telephony helpers return an empty string, or false for roaming, when context is null.
	 */
	public static String getCurrentNetworkCountryIso(final Context context) {
		String ret = "";
		if (context != null) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getNetworkCountryIso();
		}
		return ret;
	}

	public static String getCurrentNetworkCountryOperator(final Context context) {
		String ret = "";
		if (context != null) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getNetworkOperator();
		}
		return ret;
	}

    public static String getCurrentSimCountryIso(final Context context) {
        String ret = "";
        if (context != null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getSimCountryIso();
        }
        return ret;
    }

    public static String getCurrentSimCountryOperator(final Context context) {
        String ret = "";
        if (context != null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getSimOperator();
        }
        return ret;
    }

	public static boolean isRoaming(final Context context) {
		boolean ret = false;

		if (context != null) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.isNetworkRoaming();
		}
		
		return ret;
	}

	/**
	 * Returns the SSID of the current wifi network if wifi is enabled, otherwise an empty string; does not
	 * check if you are actually connected
	 * <p>
	 * Need ACCESS_WIFI_STATE permission
	 */
	public static String getCurrentWifiSsid(final Context context) {
		// Stays empty when context is null or wifi is disabled.
		String ret = "";

		if (context != null) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
				ret = wifiManager.getConnectionInfo().getSSID();
				if (ret != null) {
					// Strips the quotes around the SSID, so "\"Home\"" becomes "Home".
					ret = ret.replace("\"", "");
				}
			}
		}
			
		return ret;
	}

	/**
	 * Returns the BSSID of the current wifi network if wifi is enabled, otherwise an empty string; does not
	 * check if you are actually connected
	 * <p>
	 * Need ACCESS_WIFI_STATE permission
	 */
	public static String getCurrentWifiBssid(final Context context) {
		// Stays empty when context is null or wifi is disabled; otherwise it is whatever getBSSID
		// returns.
		String ret = "";

		if (context != null) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
				ret = wifiManager.getConnectionInfo().getBSSID();
			}
		}
		
		return ret;
	}

}
