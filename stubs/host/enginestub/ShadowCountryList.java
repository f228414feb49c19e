// Stand-in for the native engine libGarleLin (not rebuilt): CountryList's natives. The engine's
// country table is not rebuilt: it is empty unless a test sets one.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Localization.CountryList;

@Implements(CountryList.class)
public class ShadowCountryList {
    private static int[] codes = new int[0];
    private static String[] names = new String[0];
    private static String[] prefixes = new String[0];

    @Implementation
    protected int GetCountryCount() {
        Engine.sameRun();
        return codes.length;
    }

    @Implementation
    protected int[] GetCountryCodes() {
        Engine.sameRun();
        return codes;
    }

    @Implementation
    protected String[] GetCountryNames() {
        Engine.sameRun();
        return names;
    }

    @Implementation
    protected String[] GetCountryPrefixes() {
        Engine.sameRun();
        return prefixes;
    }

    static void reset() {
        codes = new int[0];
        names = new String[0];
        prefixes = new String[0];
    }

    /** Parallel arrays, read when the app builds its configuration storage (at application start). */
    public static void setCountries(int[] countryCodes, String[] countryNames, String[] countryPrefixes) {
        Engine.sameRun();
        codes = countryCodes;
        names = countryNames;
        prefixes = countryPrefixes;
    }
}
