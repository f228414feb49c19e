// Stand-in for the native engine libGarleLin (not rebuilt): CountryList's natives. The engine's
// country table is built from served data: the regions libphonenumber knows, with its calling
// codes as prefixes (digits only: the screens put the "+" before them), the names java.util.Locale
// gives them and the ISO 3166 numeric codes the app keys countries by, from the host's own region
// data (ICU). A region without a numeric code is left out.
package enginestub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.icu.util.Region;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import GarleLin.Localization.CountryList;

@Implements(CountryList.class)
public class ShadowCountryList {
    private static final List<String> regions = new ArrayList<>();

    static {
        for (String region : new TreeSet<>(PhoneNumberUtil.getInstance().getSupportedRegions()))
            if (Region.getInstance(region).getNumericCode() > 0) regions.add(region);
    }

    @Implementation
    protected int GetCountryCount() {
        Engine.sameRun();
        return regions.size();
    }

    @Implementation
    protected int[] GetCountryCodes() {
        Engine.sameRun();
        return regions.stream().mapToInt(r -> Region.getInstance(r).getNumericCode()).toArray();
    }

    @Implementation
    protected String[] GetCountryNames() {
        Engine.sameRun();
        return regions.stream().map(r -> new Locale("", r).getDisplayCountry()).toArray(String[]::new);
    }

    @Implementation
    protected String[] GetCountryPrefixes() {
        Engine.sameRun();
        return regions.stream().map(r -> String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(r))).toArray(String[]::new);
    }
}
