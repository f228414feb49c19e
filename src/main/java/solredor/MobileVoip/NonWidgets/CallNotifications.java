package solredor.MobileVoip.NonWidgets;

import android.app.NotificationManager;
import android.content.Context;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;

/**
 * Removes the ongoing-call notifications. CallController posts them through startForeground on
 * the bound ActiveCallService, with id 1 for a VoIP call and id 2 for a call back; cancel() takes
 * the service out of the foreground and removes both ids.
 */
public class CallNotifications {

    private static final int ACTIVE_CALL_ID = 1;
    private static final int CALL_BACK_ID = 2;

    private static CallNotifications instance = null;

    public static synchronized CallNotifications getInstance() {
        if (instance == null) {
            instance = new CallNotifications();
        }
        return instance;
    }

    private CallNotifications() {
    }

    public void cancel() {
        MobileVoipApplication app = (MobileVoipApplication) MobileApplication.instance;
        Logger.debug("NOTIFICATIONS", "[" + getClass().getName() + "] cancel() -> service bound: " + app.isServiceBound());
        if (app.isServiceBound()) {
            app.getCallService().stopForeground(true);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(ACTIVE_CALL_ID);
        manager.cancel(CALL_BACK_ID);
    }
}
