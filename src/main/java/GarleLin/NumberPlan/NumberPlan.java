package GarleLin.NumberPlan;

/**
 * Native number plan functions.
 */
public class NumberPlan {
	/**
	 * Private, so the class is never instantiated and only holds the static native function.
	 */
	private NumberPlan() {
	}

	/**
	 * Applies the number plan of the given country to a number, e.g. to make it international.
	 * Returns null when no plan applies.
	 */
	public static native ApplyNumberPlan ApplyNumberPlan(String sPhoneNumber, int iCountryIso, boolean bUseAreaCode, int iAreaCountryIso, String sAreaCode,
			boolean bRemoveTechnicalPai);
}
