/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService (not
 * served here): a plain Service whose onTokenRefresh does nothing. Nothing in this stand-in
 * rotates tokens, so onTokenRefresh runs only when a caller invokes it.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public InstanceIDListenerService() {
        super();
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
