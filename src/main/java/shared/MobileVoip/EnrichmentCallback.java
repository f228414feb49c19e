package shared.MobileVoip;

/**
 * Receives the display name found for a lookup, together with its cookie.
 */
public interface EnrichmentCallback {
	void onResult(String displayName, Lookup.Cookie cookie);
}
