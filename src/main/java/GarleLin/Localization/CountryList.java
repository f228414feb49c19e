/*
 * Provides one lazily created instance through which native code returns a country count and
 * arrays of country codes, names and prefixes.
 */
package GarleLin.Localization;

public class CountryList {
	private static CountryList instance = null;

	public static CountryList getInstance() {
	    if(instance == null) {
	    	instance = new CountryList();
	    }
	    return instance;
	
	}
	private CountryList() {}
	
	public native int GetCountryCount();
	public native int[] GetCountryCodes();
	public native String[] GetCountryNames();
	public native String[] GetCountryPrefixes();
}
