// Stand-in for the native engine libGarleLin (not rebuilt): Localization's natives. A two-letter
// country code gives its ISO 3166 numeric code, taken from the host's own region data (ICU); an
// unknown code gives 0.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.icu.util.Region;

import GarleLin.Localization.Localization;

@Implements(Localization.class)
public class ShadowLocalization {

    @Implementation
    protected int TwoCharCodeToIso(String twoCharCode) {
        try {
            return twoCharCode == null ? 0 : Region.getInstance(twoCharCode.toUpperCase(java.util.Locale.ROOT)).getNumericCode();
        } catch (IllegalArgumentException unknown) {
            return 0;
        }
    }
}
