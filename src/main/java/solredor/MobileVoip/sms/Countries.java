/*
 * Declares a configuration store that also reads and writes string and boolean settings with
 * defaults, and looks countries up by two-character code, by int or as a full list. Country is a
 * serializable value ordered by name.
 */
package solredor.MobileVoip.sms;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

public interface Countries extends IConfigurationStorage {

    void put(String key, String value);

    void setBoolean(String key, boolean value);

    Country findCountry(String twoCharCode);

    String getString(String key, String byDefault);

    Country getCountryByCode(int i);

    boolean getBoolean(String key, boolean byDefault);

    List<Country> getCountries();

    public class Country implements Serializable, Comparable {
        @Override
        public int compareTo(Object another) {
            // Casts first, so comparing with a non-Country throws ClassCastException. Ordering
            // uses String.compareTo on name, which is case-sensitive and throws
            // NullPointerException when either name is null.
            Country c = (Country)another;
            return compareByName(c);
        }

        public String code;

        public String name;

        public int id;

        public Country(){}
        public Country(String name, int id, String code) {
            this.name = name;
            this.id = id;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }

        public int compareByName(Country country) {
            return this.name.compareTo(country.name);
        }
    }

}
