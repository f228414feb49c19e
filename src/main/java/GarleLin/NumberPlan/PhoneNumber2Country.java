/*
 * Holds a boolean flag and a country ISO code. Both are set by the constructor and returned
 * unchanged by the getters.
 */
package GarleLin.NumberPlan;

public class PhoneNumber2Country {

	private boolean phoneNumber2Country = false;
	private int countryIso     	= 0; 
	public PhoneNumber2Country(boolean phoneNumber2Country, int countryIso) {
		this.phoneNumber2Country = phoneNumber2Country;
		this.countryIso = countryIso;

	}

	
	public boolean getPhoneNumber2Country() {
		return phoneNumber2Country;
	}

	public int getCountryIso() {
		return countryIso;
	}
}
