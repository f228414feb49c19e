package solredor.MobileVoip.providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The built-in table of locally known VoIP providers, the fallback when the server's provider
 * list lacks the configured product. This source tree carries no provider data, so the table is
 * empty and the fallback finds nothing.
 */
public class ProviderRegistry {

    private static ProviderRegistry instance = null;

    private final List<VoipProvider> providers = Collections.unmodifiableList(new ArrayList<VoipProvider>());

    public static synchronized ProviderRegistry getInstance() {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        return instance;
    }

    private ProviderRegistry() {
    }

    public List<VoipProvider> getProviders() {
        return providers;
    }
}
