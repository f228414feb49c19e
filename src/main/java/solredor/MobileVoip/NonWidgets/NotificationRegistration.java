/*
 * Fetches the device's GCM registration token, hands it to the user account and subscribes it to a
 * fixed list of topics. onHandleIntent drives the steps in order: get the token, store it,
 * subscribe. The token is stored while the CLock lock is held. An exception from getting the
 * token, or one that escapes the narrower catches in storePushToken and subscribeTopics, is logged
 * and the rest of that intent's work is dropped.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import solredor.VoipStunt.R;

/**
 * Service that fetches the GCM device token, stores it and
 * subscribes to the GCM topics
 *
 */
public class NotificationRegistration extends IntentService {

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Members
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    private static final String[] topics = { "global", "url" };

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Constructors & Destructors
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    public NotificationRegistration() {
        // The name passed to super is the name IntentService gives its worker thread.
        super("RegIntentService");
    }

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Android Lifecycle
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("RegIntentService", "SERVICE STARTING!!" );
        // Returning super's value keeps IntentService's queueing, so each start intent reaches
        // onHandleIntent on the worker thread, one at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // String literals are interned, so this monitor is shared by every block in the
            // process that synchronizes on the same literal.
            synchronized ("RegIntentService") {

                // Retrieve the token
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on network I/O, which is why it runs here on the worker thread
                // and not the main thread. If it throws, nothing is stored or subscribed.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                Log.i("RegIntentService", "GCM Registration Token: " + token);

                // Store the PushToken
                storePushToken(token);

                // Subscribe to the topics
                subscribeTopics(token);


            }
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to get the PushToken", e);
            e.getLocalizedMessage();
        }
    }

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Methods
    // ====== ---------------------------------------------------------------------------------------------------------------------------
    private void storePushToken(String token) {
        Log.i("RegIntentService", "Store the PushToken: "+token);

        //
        // Send the PushToken to the CLInstance directly
        //
        final String packageId = this.getApplication().getPackageName();
        // The lock is released in finally, so a throwing SetPushToken cannot leave it held. That
        // exception is only logged, so subscribeTopics still runs with the same token.
        CLock.getInstance().myLock();
        try {
            UserAccount.getInstance().SetPushToken(token, packageId, 0);
        }
        catch (Exception e) {
            Log.i("RegIntentService", "Unable to Store the PushToken, Token: "+token);
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the topics constant.
     *
     * @param token GCM token
     */
    private void subscribeTopics(String token) {
        Log.i("RegIntentService", "Subscribe Topics, Token: "+token);

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        try {
            // Each name becomes "/topics/<name>", for example "/topics/global". The first
            // IOException ends the loop, so the topics after it in the array are not subscribed on
            // that run.
            for (String topic : topics) {
                pubSub.subscribe(token, "/topics/" + topic, null);
            }
        } catch (IOException e) {
            Log.d("RegIntentService", "Failed to subscribe to the topics", e);
        }
    }
}
