/*
 * Reacts to a refresh of the instance ID token by starting NotificationRegistration. That service
 * then fetches the new token, stores it and subscribes it to the topics again.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class NotificationTokenUpdateListener extends InstanceIDListenerService {

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Constructors & Destructors
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    public NotificationTokenUpdateListener() {
        super();
    }

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Methods
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        Intent intent = new Intent(this, NotificationRegistration.class);
        // startService queues the intent for NotificationRegistration, whose blocking token work
        // runs on its own worker thread, so this callback returns at once.
        startService(intent);
    }
}
