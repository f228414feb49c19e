/*
 * Holds a phone number, two country ISO codes and an area code, stored by the constructor and
 * returned unchanged by the getters. The constructor overwrites all four field defaults of 0 and
 * null.
 */
package GarleLin.NumberPlan;

public class ApplyNumberPlan {

	private int  aCountryIso 		= 0;
	private int   bCountryIso 		= 0;
	private String areaCode 		= null;
	private String phoneNumber 		= null;
	public ApplyNumberPlan( 
		String PhoneNumber, 
		int aCountryIso, 
		int bCountryIso, 
		String areaCode
		)
	{
		this.aCountryIso = aCountryIso;
		this.bCountryIso = bCountryIso;
		this.areaCode = areaCode;
		this.phoneNumber = PhoneNumber;
	}
	
	
	public int getACountryIso() {
		return aCountryIso;
	}

	public int getBCountryIso() {
		return bCountryIso;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
	
}
