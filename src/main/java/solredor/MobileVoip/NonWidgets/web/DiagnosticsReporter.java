package solredor.MobileVoip.NonWidgets.web;

import solredor.MobileVoip.logging.Logger;

/**
 * Process-wide switch for the connection diagnostics. It starts active and is switched off once
 * network monitoring has started (AppConnectivityControl.startMonitoring).
 */
public class DiagnosticsReporter {

    private static DiagnosticsReporter instance = null;

    private boolean active = true;

    public static synchronized DiagnosticsReporter getInstance() {
        if (instance == null) {
            instance = new DiagnosticsReporter();
        }
        return instance;
    }

    private DiagnosticsReporter() {
    }

    public synchronized void deactivate() {
        if (active) {
            Logger.debug("DIAGNOSTICS", "[" + getClass().getName() + "] deactivate()");
        }
        active = false;
    }
}
