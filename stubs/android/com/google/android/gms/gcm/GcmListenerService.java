/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (not served
 * here): a plain Service whose onMessageReceived does nothing. No push message is delivered by
 * this stand-in; only a caller that invokes onMessageReceived itself reaches the subclass.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public GcmListenerService() {
        super();
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
