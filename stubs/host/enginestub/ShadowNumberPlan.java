// Stand-in for the native engine libGarleLin (not rebuilt): NumberPlan's native. The engine's
// number plans are not rebuilt: the number is returned as given, for the country given.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;

@Implements(NumberPlan.class)
public class ShadowNumberPlan {

    @Implementation
    protected static ApplyNumberPlan ApplyNumberPlan(String number, int countryCode, boolean useAreaCode, int areaCountryCode, String areaCode,
            boolean removeTechnicalPai) {
        return new ApplyNumberPlan(number, countryCode, countryCode, "");
    }
}
