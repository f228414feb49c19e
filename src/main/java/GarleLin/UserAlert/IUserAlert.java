package GarleLin.UserAlert;

/**
 * Messages of the native engine for the user: an alert to show, or a status text.
 */
public interface IUserAlert {
	/**
	 * Both methods carry only a text; which method is called tells an alert from a status.
	 */
	public void IUserAlertAlert(String sMessage);
	public void IUserAlertStatus(String sMessage);
}
