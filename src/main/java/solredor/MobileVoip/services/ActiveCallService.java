package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import solredor.MobileVoip.logging.Logger;

/**
 * In-process bound service that keeps the app in the foreground while a call is up. The call code
 * posts the ongoing-call notification through startForeground(id, notification) on the bound
 * instance (reached through LocalBinder.getService) and removes it with stopForeground(true).
 */
public class ActiveCallService extends Service {

    public class LocalBinder extends Binder {
        public ActiveCallService getService() {
            return ActiveCallService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("ACTIVECALLSERVICE", "[" + getClass().getName() + "] onBind()");
        return binder;
    }

    /** The last client went away: the ongoing-call notification must not outlive the binding. */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("ACTIVECALLSERVICE", "[" + getClass().getName() + "] onUnbind()");
        stopForeground(true);
        return false;
    }
}
