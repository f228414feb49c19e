package shared.MobileVoip;

/**
 * Tells whether the device is a tablet; MobileApplication.isTablet() asks it.
 */
public interface NotificationConfig {
	boolean isTablet();
}
