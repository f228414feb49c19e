/*
 * Holds a phone number together with a validity flag. Both are set once by the constructor and
 * exposed through getters.
 */
package GarleLin.NumberPlan;

public class IsValidPhoneNumber {

	private boolean isValidPhoneNumber = false;
	private String 	phoneNumber 		= null;
	public IsValidPhoneNumber(
		String phoneNumber, 
		boolean isValidPhoneNumber
		){
		this.phoneNumber = phoneNumber;
		this.isValidPhoneNumber = isValidPhoneNumber;
	}
	
	
	public String getPhoneNumber() {
		return phoneNumber;
	}


	public boolean getIsValidPhoneNumber() {
		return isValidPhoneNumber;
	}


}
