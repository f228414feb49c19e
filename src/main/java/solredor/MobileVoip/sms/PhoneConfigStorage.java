/*
 * Backs the configuration-storage callbacks with several MobileSettings tables: account
 * credentials, proxy addresses, values the server sends (VCCB), phone-specific settings, user
 * overrides, and well-known addresses grouped by server type. Most of the key-taking methods read
 * and write plain values when the AES key is empty and secure values otherwise. Address lists are
 * stored as a series of scope entries that are read until an entry lacks a required key. The class
 * also reports application and device information, including the version, languages, proximity
 * sensor name and a unique device number. At construction it builds a sorted country list and a
 * lookup by country code from CountryList.
 */
package solredor.MobileVoip.sms;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileSettings;
import shared.MobileVoip.SettingsFactory;

/**
 * Phone specific storage provider and getters/setters.
 *
 */
public class PhoneConfigStorage implements Countries
{
	private static final String PHONE_SETTINGS_TABLE_NAME = "PhoneSpecificSettings";
	private static final String VCCB_SETTINGS_TABLE_NAME = "MobileVoipVCCB";
	
	private Context context;
	private IConfigurationStorage.ApplicationType applicationType;
	private IConfigurationStorage.Platform platform; 
	private String appName;
	private MobileSettings accountSettings;
	private MobileSettings proxySettings;
	private MobileSettings vccbSettings;
	private MobileSettings phoneSettings;
	private MobileSettings userOverrideSettings;
	/**
	 * Fetched lazily by IConfigurationStorageGetUniqueNr and reused after that.
	 */
	private TelephonyManager telephonyManager = null;
	/**
	 * Cached after the first success, so later calls return it without checking permissions or the
	 * telephony service again.
	 */
	private String uniqueNumber = null;

	private final int modeNone = 0;
	private final int modeOne = 1;
	private final int modeTwo = 2;
	
	/**
	 * Each server type opens its own group under "MobileVoipWellKnowns", so the address lists of
	 * different types never mix.
	 */
	private MobileSettings openWellKnownSettings(String serverType) {		
		return SettingsFactory.getGroupSettings("MobileVoipWellKnowns", serverType, this.context);
	}
	
	public PhoneConfigStorage(Context context, IConfigurationStorage.ApplicationType app, 
			IConfigurationStorage.Platform platform, String appName)
	{
		this.context = context;
		this.applicationType = app;
		this.platform = platform;
		this.appName = appName;
		this.accountSettings = SettingsFactory.create("MobileVoipAccount", this.context);
		this.proxySettings = SettingsFactory.create("MobileVoipProxies", this.context);
		this.vccbSettings = SettingsFactory.create(VCCB_SETTINGS_TABLE_NAME, this.context);
		this.phoneSettings = SettingsFactory.create(PHONE_SETTINGS_TABLE_NAME, this.context);
		this.userOverrideSettings = SettingsFactory.create("PhoneUserOverrideSettings", this.context);

		// Build a map of all the countries
		countries = new ArrayList<Country>();
		countriesByCode = new HashMap<Object, Country>();

		// The four values are parallel, with index c pairing a name, code and prefix, so each
		// array must hold at least count entries.
		int count = CountryList.getInstance().GetCountryCount();
		int[] codes = CountryList.getInstance().GetCountryCodes();
		String[] prefixes = CountryList.getInstance().GetCountryPrefixes();
		String[] names = CountryList.getInstance().GetCountryNames();

		for (int c = 0; c < count; ++c)
		{
			Country country = new Country(names[c], codes[c], prefixes[c]);
			countries.add(country);
			// If a code appears twice, the map keeps the later country while the list keeps both.
			countriesByCode.put(codes[c], country);
		}
		// Sorting uses Country's own ordering and changes only the list; lookup by code goes
		// through the map.
		Collections.sort(countries);

	}

	
	public void onNotify(AccountActions data) {}
	

	
	@Override
	public int IConfigurationStorageGetMsTimestamp()
	{
		// getTime gives milliseconds since the epoch as a long. The cast keeps its low 32 bits, so
		// the value wraps around every 2^32 ms, about 49.7 days, and can be negative. Only
		// differences over short spans are meaningful.
		return (int)(new Date().getTime());
	}
	
	@Override
	public String IConfigurationStorageGetAppLanguage()
    {
		// The code comes from a string resource, so it follows the resource set the app resolves
		// and not the device's locale list.
		return context.getResources().getString(R.string.ISOLanguageCode);
    }

    @Override
    public String IConfigurationStorageGetOsLanguage()
    {
        // This value is returned if the locale lookup throws, including when no locale matches and
        // loc is null.
        String strResult = "eng";

        try {
            Configuration config = context.getApplicationContext().getResources().getConfiguration();
            // On API 24 and later, this picks the first device locale that matches one of the
            // app's asset locales; earlier versions use config.locale. getISO3Language turns a
            // two-letter language into three letters, so "de" becomes "deu".
            Locale loc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? config.getLocales().getFirstMatch(context.getApplicationContext().getResources().getAssets().getLocales()) : config.locale;
            strResult = loc.getISO3Language();
        } catch(Exception e) { }

        return strResult;
    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName()
    {
        String sProximityName = "";
        // This uses the application instance's context rather than the context field.
        SensorManager sensorManager = (SensorManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if(sensor != null)
        {
            sProximityName = sensor.getName();
        }
        // The result is an empty string when the device has no proximity sensor.
        return sProximityName;
    }

		
	@Override
	public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo clientInfo)
	{
		clientInfo.eApplicationType = applicationType;

		clientInfo.ePlatform = platform;

		clientInfo.sApplicationName = appName;

		// Defaults are 1.0.0. The build starts as versionCode and is replaced by a third
		// version-name token if there is one. Only three tokens are read, so "2.5.7-beta" gives
		// major 2, minor 5 and build 7.
		clientInfo.iBuild = 0;
		clientInfo.iMinor = 0;
		clientInfo.iMajor = 1;
		
		try
		{
			clientInfo.iBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			StringTokenizer tokenizer = new StringTokenizer(version, ".-");
			int index = 0;
			// A non-numeric token throws NumberFormatException and stops parsing, keeping the
			// fields set so far. For example, "2.x.5" leaves major 2, minor 0 and the build equal
			// to versionCode.
			while (index < 3 && tokenizer.hasMoreTokens())
			{
				switch (index)
				{
					case 0: clientInfo.iMajor = Integer.parseInt(tokenizer.nextToken()); break;
					case 1: clientInfo.iMinor = Integer.parseInt(tokenizer.nextToken()); break;
					case 2: clientInfo.iBuild = Integer.parseInt(tokenizer.nextToken()); break;
				}
				++index;
			}
		}
		catch (NumberFormatException e) {}
		catch (PackageManager.NameNotFoundException e) {}
	}
	
	
	@Override
	public boolean IConfigurationStorageSettingGet(byte[] aesKey, IConfigurationStorage.CSetting cSetting)
	{
		// An empty key means the value is stored in plain form.
		if (vccbSettings.contains(cSetting.sKey))
		{
			if (aesKey.length == 0) cSetting.sValue = vccbSettings.getDefaultString(cSetting.sKey);
			else cSetting.sValue = vccbSettings.getSecureString(aesKey, cSetting.sKey);
			
			// True means the key exists and sValue was filled; false leaves cSetting unchanged.
			return true;
		}
		
		return false;
	}
	
	@Override
	public void IConfigurationStorageSettingSet(byte[] aesKey, IConfigurationStorage.CSetting cSetting)
	{
		// This trace writes only the setting key, never the value.
		Trace.log(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s", cSetting.sKey);

		if (aesKey.length == 0) vccbSettings.putString(cSetting.sKey, cSetting.sValue);
		else vccbSettings.putSecureString(aesKey, cSetting.sKey, cSetting.sValue);
	}
	
	/**
	 * The number is taken in this order: the telephony device id if READ_PHONE_STATE is granted,
	 * then ANDROID_ID, then a UUID saved under "UUID" in the account table, and finally a freshly
	 * generated UUID that is then saved there. The method returns false only when generating or
	 * saving that UUID throws.
	 */
	@Override
	public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr)
	{
		// Perform permission check (Marshmallow)
		boolean bPermissionGranted = true;
		
		// Check if we have permission to read phone state
		// Only for Marshmallow and up
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.context != null)
        {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
				bPermissionGranted = false;
				Logger.debug("PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");
			}
        }
    	
		// Because of the cache, the permission check above only matters until a number has been
		// found.
		if (uniqueNumber == null)
		{
			String imei = null;
			
			if(bPermissionGranted) {
				try
				{
					if(telephonyManager == null && context != null)
					{
						telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					}

					if (telephonyManager != null)
					{
						imei = telephonyManager.getDeviceId();
					}
				}
				catch (Throwable e)
				{
					// Any failure reading the device id is logged and treated as no id, so the
					// ANDROID_ID fallback is tried.
					Logger.verbose("MobileVoip", "", e);
				}
			}

			if (imei != null) {
				uniqueNumber = imei;
			} else {
				// When we can't get IMEI, we could use android_id as our unique number
				uniqueNumber = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			}

			if (uniqueNumber == null)
			{
				// As a final ditch effort, try a generated UUID number.
				if (accountSettings.contains("UUID")) uniqueNumber = accountSettings.getDefaultString("UUID");
				else
				{
					try
					{
						uniqueNumber = generateUuid();
						// The UUID is saved so that later process starts reuse the same number
						// through the contains branch above.
						accountSettings.putString("UUID", uniqueNumber);
					}
					catch (Throwable t)
					{
						Logger.verbose("MobileVoip", "", t);
						return false;
					}
				}
			}
		}

		cUniqueNr.sNumber = uniqueNumber;

		Trace.log(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
		return true;
	}

	private String generateUuid()
	{
		UUID uniqueNr = UUID.randomUUID();
		String sResult = uniqueNr.toString();
		return sResult;
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] aesKey, IConfigurationStorage.CAccount cAccount)
	{
		Trace.enter();
		
		try
		{
			// Without a stored user name the method returns false and leaves cAccount untouched.
			if (!accountSettings.contains("usr")) return false;

			// The password defaults to empty when no "pwd" entry exists. A null or empty key
			// selects the plain reads below.
			cAccount.sPassword = "";

			if (aesKey == null || aesKey.length == 0)
			{
				cAccount.sUserName = accountSettings.getDefaultString("usr");
			
				if (accountSettings.contains("pwd")) 
					cAccount.sPassword = accountSettings.getDefaultString("pwd");
			}
			else
			{
				cAccount.sUserName = accountSettings.getSecureString(aesKey, "usr");
			
				if (accountSettings.contains("pwd")) 
					cAccount.sPassword = accountSettings.getSecureString(aesKey, "pwd");
			}
			
			return true;
		}
		finally
		{
			Trace.exit();
		}
	}
	
	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] aesKey, IConfigurationStorage.CAccount cAccount)
	{
		Trace.enter();
		
		try
		{
			Trace.log(this, "cAccount.sUserName=%s", cAccount.sUserName);

			// With an empty key, both the user name and the password are stored in plain form;
			// either way the method returns true.
			if (aesKey.length == 0)
			{
				accountSettings.putString("usr", cAccount.sUserName);
				accountSettings.putString("pwd", cAccount.sPassword);
			}
			else
			{
				accountSettings.putSecureString(aesKey, "usr", cAccount.sUserName);
				accountSettings.putSecureString(aesKey, "pwd", cAccount.sPassword);
			}
		}
		finally
		{
			Trace.exit();
		}
		
		return true;
	}
	
	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] aesKey, List<IConfigurationStorage.CProxyAddress> addresses)
	{
		Trace.log(this, "IConfigurationStorageLoadProxyIpAddressArray");

		// Entries are read in scope order, moving on with increment, until one lacks any of prt,
		// ip or ssl. An empty table adds nothing and still returns true.
		MobileSettings.Scope scope = proxySettings.scope();

		while (scope.contains("prt") && 
				scope.contains("ip") && 
				scope.contains("ssl"))
		{
			IConfigurationStorage.CProxyAddress address = new IConfigurationStorage.CProxyAddress();
					
			if (aesKey.length == 0)
			{
				address.iPortNr = scope.getInt("prt");
				address.sIpAddress = scope.getDefaultString("ip");
				address.sSslServiceName = scope.getDefaultString("ssl");
			}
			else
			{
				address.iPortNr = scope.getSecureInt(aesKey, "prt");
				address.sIpAddress = scope.getSecureString(aesKey, "ip");
				address.sSslServiceName = scope.getSecureString(aesKey, "ssl");
			}
			
			// Results are appended to the caller's list, so entries already in it are kept.
			addresses.add(address);
			scope.increment();
		}
		
		return true;
	}
	
	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] aesKey, IConfigurationStorage.CProxyAddress[] addresses)
	{
		Trace.log(this, "IConfigurationStorageStoreProxyIpAddressArray");

		MobileSettings.Scope scope = proxySettings.scope();
		// The scope is cleared before writing. Each address is then written and the scope
		// incremented, which is the order the load loop reads back.
		scope.clearScope();
		
		for (IConfigurationStorage.CProxyAddress address : addresses)
		{
			if (aesKey.length == 0)
			{
				scope.putInt("prt", address.iPortNr);
				scope.putString("ip", address.sIpAddress);
				scope.putString("ssl", address.sSslServiceName);
			}
			else
			{
				scope.putSecureInt(aesKey, "prt", address.iPortNr);
				scope.putSecureString(aesKey, "ip", address.sIpAddress);
				scope.putSecureString(aesKey, "ssl", address.sSslServiceName);
			}
			
			scope.increment();
		}
	}
	
	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] aesKey, String serverType, List<IConfigurationStorage.CWellKnownAddress> addresses)
	{
		Trace.log(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

		// Each server type has its own group of well-known addresses.
		MobileSettings.Scope scope = openWellKnownSettings(serverType).scope();

		// Well-known entries need only prt and ip; there is no ssl field here.
		while (scope.contains("prt") && 
				scope.contains("ip"))
		{
			IConfigurationStorage.CWellKnownAddress address = new IConfigurationStorage.CWellKnownAddress();
					
			if (aesKey.length == 0)
			{
				address.iPortNr = scope.getInt("prt");
				address.sIpAddress = scope.getDefaultString("ip");
			}
			else
			{
				address.iPortNr = scope.getSecureInt(aesKey, "prt");
				address.sIpAddress = scope.getSecureString(aesKey, "ip");
			}
			
			addresses.add(address);
			scope.increment();
		}
		
		return true;
	}
	
	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] aesKey, String serverType, IConfigurationStorage.CWellKnownAddress[] addresses)
	{
		Trace.log(this, "IConfigurationStorageStoreWellKnownIpAddressArray");

		MobileSettings.Scope scope = openWellKnownSettings(serverType).scope();
		// Clearing the scope replaces only this server type's list; other server types keep
		// theirs.
		scope.clearScope();
		
		for (IConfigurationStorage.CWellKnownAddress address : addresses)
		{
			if (aesKey.length == 0)
			{
				scope.putInt("prt", address.iPortNr);
				scope.putString("ip", address.sIpAddress);
			}
			else
			{
				scope.putSecureInt(aesKey, "prt", address.iPortNr);
				scope.putSecureString(aesKey, "ip", address.sIpAddress);
			}
			
			scope.increment();
		}
	}
	
	
	/**
	 * Stores a number of settings that the server sends to us and that we want to apply
	 * to the private settings field.
	 * @param keys
	 * @param values
	 */
	@Override
	public void IConfigurationStorageStoreClientSettings(String[] keys, int[] valueTypes, String[] values) {
		Trace.enter();
		
		try	{
			// keys, valueTypes and values are parallel arrays, with index i used in all three.
			if (phoneSettings != null) {
				// Iterate over all keys that we have and find the corresponding in the values array.
				for (int i = 0; i < keys.length; i++) {
					try {
						// The type codes are 0 for boolean, 1 for integer and 2 for string.
						// Booleans are stored as 1 or 0 so getBoolean-style reads work. A bad
						// value is logged and skipped without stopping the loop.
						switch (valueTypes[i])
						{
							case 0:	// boolean
								// parseBoolean gives true only for "true", ignoring case. For
								// example, "TRUE" is stored as 1, while "yes" is stored as 0
								// without raising an error.
								phoneSettings.putInt(keys[i], Boolean.parseBoolean(values[i]) ? 1 : 0);
								break;
							case 1:	// integer
								// A non-numeric value such as "12a" throws here, and the catch
								// below logs and skips that key.
								phoneSettings.putInt(keys[i], Integer.parseInt(values[i]));
								break;
							case 2:	// string
								phoneSettings.putString(keys[i], values[i]);
								break;
							default:
								Trace.log(this, "Could not determine type for setting: %s (Value %s)", keys[i], values[i]);
		
						}
					} catch (Exception e) {
						Trace.log(this, "Could not convert type for setting: %s (Value %s)", keys[i], values[i]);
					}
				}
			
			}
		} finally {
			Trace.exit();
		}
		
		
	}

	@Override
	public String IConfigurationStorageGetImeiNumber() {
		Trace.enter();
		
		try{
			// Check if we have permission to read phone state
			// Only for Marshmallow and up
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.context != null)
	        {
	            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
					Logger.debug("PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");
					// Without the permission, this returns the string "0" instead of a device id.
					return "0";
				}
	        }
	    	
			TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Unlike IConfigurationStorageGetUniqueNr, this does not cache the result or fall
			// back; it asks the telephony service on every call.
			return phoneManager.getDeviceId();
		}finally{
			Trace.exit();
		}
		
	}


	/**
	 * @return a Map with all id/value entries for the settings table.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ?> getPhoneSettingsMap() {
		// The result is null when the phone settings table is missing, so callers must check it.
		Map<String, ?> resMap = null;
		
		if (phoneSettings != null) {
			resMap = phoneSettings.getAll();
		}
		
		return resMap;		
	}

	/**
	 * Retrieve an integer value from the phone settings table.
	 * 
	 * @param name
	 * @param defaultVal
	 * @return the integer value out of the table
	 */
	public int getInt(String name, int defaultVal) {
		int resVal = defaultVal;
		
		if (phoneSettings != null) {
			resVal = phoneSettings.getInt(name, defaultVal);
		}


		return resVal;
	}

	/**
	 * Stores an integer value into the local phone settings.
	 * 
	 * 
	 * @param name
	 * @param value
	 */
	public void setInt(String name, int value) {
		Trace.enter();
		
		try {
			if (phoneSettings != null) {
				// This trace writes both the key and the value.
				Trace.log("Saving NEW PhoneSpecific Setting -> Key: " + name + " value: " + value);
				phoneSettings.putInt(name, value);
			}
		} finally {
			Trace.exit();
		}		
	}
	
	
	/**
	 * @return a Map with all id/value entries for the settings table.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ?> getUserOverrideMap() {
		Map<String, ?> resMap = null;
		
		if (userOverrideSettings != null) {
			resMap = userOverrideSettings.getAll();
		}
		
		return resMap;
	}	
	
	public int getUserOverrideInt(String name, int defaultVal) {
		Trace.enter();
		
		try {
			// A missing table gives the default; otherwise the stored int is returned, or the
			// default if the key is absent.
			if (userOverrideSettings == null) {
				return defaultVal;
			}
	    	return userOverrideSettings.getInt(name, defaultVal);
		} finally {
			Trace.exit();
		}
		
	}

	public void setUserOverrideInt(String name, int value) {
		Trace.enter();
		
		try {
			if (userOverrideSettings != null) {
		    	userOverrideSettings.putInt(name, value);
			}
		} finally {
			Trace.exit();
		}
		
	}


	@Override
	public String getString(String name, String defaultVal) {
		if (vccbSettings != null) {
			// Reads the plain value from the VCCB table; a null result keeps the caller's default.
			String val = vccbSettings.getDefaultString(name);
			
			if (val != null)
				defaultVal = val;
		} 
		
		return defaultVal;
	}

	@Override
	public void put(String name, String value) {
		Trace.enter();
		
		try	{
			if (vccbSettings != null) {
				vccbSettings.putString(name, value);
			}	
		} finally {
			Trace.exit();
		}
	}

	/**
	 * Retrieve an integer value from the VCCB settings table.
	 * 
	 * @param name
	 * @param defaultVal
	 * @return the integer value out of the table
	 */
	public int getRemoteInt(String name, int defaultVal) {
		int resVal = defaultVal;
		
		if (vccbSettings != null) {
			resVal = vccbSettings.getInt(name, defaultVal);
		}


		return resVal;
	}

	@Override
	public boolean getBoolean(String name, boolean defaultVal) {
		if (vccbSettings != null) {
			// -1 marks a missing key. A stored 1 gives true and any other stored value, such as 0
			// or 2, gives false. A stored -1 cannot be told apart from a missing key and yields
			// the default.
			int result = vccbSettings.getInt(name, -1);
			
			if (result != -1) {
				defaultVal = (result == 1) ? true : false;
			}
		} 
		
		return defaultVal;
	}

	@Override
	public void setBoolean(String name, boolean value) {
		if (vccbSettings != null) {
			// The 1 or 0 encoding matches what getBoolean and
			// IConfigurationStorageStoreClientSettings use.
			vccbSettings.putInt(name, value ? 1 : 0);
		}
	}

	/**
	 * Stores an integer value into the VCCB table.
	 * 
	 * 
	 * @param name
	 * @param value
	 */
	public void setVccbInt(String name, int value) {
		if (vccbSettings != null) {
			vccbSettings.putInt(name, value);
		}		
	}
	
    /**
     * Filled and sorted in the constructor. getCountries returns this same list instance, not a
     * copy.
     */
    private List<Country> countries = null;

    /**
     * The keys are Integer codes boxed in the constructor; getCountryByCode boxes its int the same
     * way, so lookups match.
     */
    private HashMap<Object, Country> countriesByCode = null;

    @Override
    public synchronized List<Country> getCountries()
    {
        return countries;
    }

    public int toCountryCode(String twoCharCode) {
        return Localization.getInstance().TwoCharCodeToIso(twoCharCode);
    }

    @Override
    public Country getCountryByCode(int code)
    {
        // Returns null when no country has that code.
        return countriesByCode.get(code);
    }

    @Override
    public Country findCountry(String twoCharCode)
    {
        Country result = null;

        // The two-letter code is converted to a numeric code by Localization, and the result is
        // null when no country in the map has that code.
        int code = toCountryCode(twoCharCode);
        result = getCountryByCode(code);

        return result;
    }

}
