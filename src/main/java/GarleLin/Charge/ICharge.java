package GarleLin.Charge;

/**
 * Callbacks of the native charge module with the tariff of a request, matched by reference.
 */
public interface ICharge {
	/**
	 * Same setup charge, tariff and interval triple that ICallControl.Charge carries.
	 */
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
	public void IChargeInfoFailed(int iSystemReference);
}
