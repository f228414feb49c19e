package shared.MobileVoip;

/**
 * Tells whether the device is a tablet; MobileApplication.isReady() asks it.
 */
public interface NotificationConfig {
	boolean isTablet();
}
