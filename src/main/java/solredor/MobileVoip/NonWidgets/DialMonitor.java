package solredor.MobileVoip.NonWidgets;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

/**
 * Records the outgoing dial attempts that CallSessionManager makes (how many, and when the last
 * one was).
 */
public class DialMonitor {

    private static DialMonitor instance = null;

    private int dialCount = 0;
    private long lastDialTime = 0;

    public static synchronized DialMonitor getInstance() {
        if (instance == null) {
            instance = new DialMonitor();
        }
        return instance;
    }

    private DialMonitor() {
    }

    public synchronized void onDial() {
        dialCount++;
        lastDialTime = System.currentTimeMillis();
        Trace.log(this, "onDial() -> count: %d, time: %d", dialCount, lastDialTime);
        Logger.debug("DIALMONITOR", "[" + getClass().getName() + "] onDial() -> count: " + dialCount);
    }
}
