package shared.MobileVoip;

/**
 * Registers the handler to be called for an intent action.
 */
public interface EnrichmentCallback {
	void register(String action, ReceiverRegistry.IntentHandler handler);
}
