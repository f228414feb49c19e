package GarleLin.CallControl;

/**
 * Callbacks of the native call control for calls started through CallControl.StartCall, matched by
 * the system reference that StartCall returned. Charges are in millicents.
 */
public interface ICallControl {
	public void Ringing(int iSystemReference);
	public void Connected(int iSystemReference);
	public void End(int iSystemReference, int iEndCause);
	/**
	 * iCallDurationMs is in milliseconds, while the charge amounts use the millicents given above.
	 */
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iCallDurationMs);
	/**
	 * Carries the same setup charge, tariff and interval triple as ICharge.IChargeInfoSuccess.
	 */
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
}
