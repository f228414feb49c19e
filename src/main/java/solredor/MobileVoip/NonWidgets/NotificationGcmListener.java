package solredor.MobileVoip.NonWidgets;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.types.ActionType;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Sends push data as broadcasts when the app is visible and as a system notification when it is
 * not. View type 50 (proxy settings) is always broadcast and never shown.
 */
public class NotificationGcmListener extends GcmListenerService {

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Constructors & Destructors
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    public NotificationGcmListener() {
        super();
    }

    // ====== ---------------------------------------------------------------------------------------------------------------------------
    // ====== # Methods
    // ====== ---------------------------------------------------------------------------------------------------------------------------

    /**
     * Message handler
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        final String message		 = data.getString("content");
        final String viewType	 	 = data.getString("viewtype");
        final String url 		 	 = data.getString("url");
        final String button	 		 = data.getString("buttontext");
        final String title		 	 = data.getString("title");

        final String TAG = "NotificationGcmListener";
        Log.d(TAG, "from: "+from);
        Log.d(TAG, "url: "+url);
        Log.d(TAG, "buttontext: "+button);
        Log.d(TAG, "content: "+message);
        Log.d(TAG, "viewtype: "+viewType);
        Log.d(TAG, "title: "+title);

        String notificationTitle = title;
        // A missing title falls back to a fixed text, so the notification and the broadcast never
        // carry a null title.
        if (notificationTitle == null)
            notificationTitle = "New Message";

        //
        // Use the current Activity, or else the last one
        //
        BaseActivity activity = null;
        if ( BaseActivity.instance != null ) {
            activity = BaseActivity.instance;
        }
        else {
            // lastInstance may still be null if no activity has ever been made, and the
            // visible-app sendBroadcast call below would then throw.
            activity = BaseActivity.lastInstance;
        }

        //
        // Check if we can handle the View Type of the PUSH notification
        //
        if ( ! isAllowedViewType(viewType) ) {
            Log.w(TAG, "It is currently NOT allowed to handle the push notification!");
            return;
        }

        // View type 50 carries the Protocol Port (proxy) configuration
        final boolean isProtocolPort = ( Integer.parseInt(viewType) == 50 );
        // Proxy data goes out on its own broadcast action, whatever the visibility checks below
        // decide.
        if ( isProtocolPort ) {
            // Create the Broadcast to contain the Protocol Port data
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
            intent.putExtra("ViewType", viewType);

            // Put the Config extras to the Intent
            putConfigExtras(data, intent);

            // Send the broadcast to the appropriate Activity
            sendBroadcast(intent);
        }

        // Check if the App is Paused or Visible
        if(!MainActivity.isActive() || BaseActivity.isSessionFlag()){
            Log.d(TAG, "App is NOT visible");
            if(MainActivity.isCreated()){
                Log.d(TAG, "App is ON BACKGROUND");
            }

            // Only show the Local Notification if we don't have to handle the Protocol Port
            if ( ! isProtocolPort ) {
                // bAppVisible is always false here, so the tap intent uses CLEAR_TOP.
                showNotification(notificationTitle, message, viewType, url, button, false);
            }

        } else {
            Log.d(TAG, "App is visible: "+activity);

            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
            intent.putExtra("PushNotification", true);
            intent.putExtra("Title", notificationTitle);
            intent.putExtra("Content", message);
            intent.putExtra("ViewType", viewType);
            intent.putExtra("Url", url);
            intent.putExtra("Button", button);

            // Only send the Broadcast if we need to, as we don't have to handle the Protocol Port
            if ( ! isProtocolPort ) {
                // Send the broadcast to the appropriate Activity
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Private helper method to put the Config data extras to the Intent
     *
     * @param data
     * @param intent
     */
    private void putConfigExtras(Bundle data, Intent intent) {

        // Each section has its own try, so bad JSON in one of settings, proxies or dns drops only
        // that section.
        try {

            //
            // ----- SETTINGS -----
            //
            String strSettings 	= data.getString("settings");
            if ( strSettings != null && !strSettings.isEmpty() ) {

                // Parse the Settings String
                JSONObject settings = new JSONObject(strSettings);

                // Loop Settings and create the Holder Array
                Iterator<String> keys = settings.keys();
                ArrayList<Setting> settingsList = new ArrayList<Setting>();
                while( keys.hasNext() ){
                    String key   = keys.next();
                    // getString turns any JSON value into text, so numbers and booleans are passed
                    // on as strings.
                    String value = settings.getString(key);

                    settingsList.add(new Setting(key, value));
                }

                // Put the ArrayList to the Intent Extra's
                if ( settingsList.size() > 0 ) {
                    intent.putParcelableArrayListExtra("settings", settingsList);
                }
            }
        } catch (JSONException e) {
        }


        try {

            //
            // ----- PROXIES -----
            //
            String strProxies = data.getString("proxies");
            if ( strProxies != null && !strProxies.isEmpty() ) {

                // Parse the Proxies String
                JSONArray proxies = new JSONArray(strProxies);

                // Loop Proxies and create the Holder Array
                ArrayList<Proxy> proxyList = new ArrayList<Proxy>();

                for (int i=0; i < proxies.length(); i++) {

                    // Get the Proxy JSON element
                    JSONObject proxy 	= proxies.getJSONObject(i);

                    // Get the Proxy data members
                    String ipAddress	= proxy.optString("ipaddress", null);
                    String servicename 	= proxy.optString("servicename", null);
                    // A proxy with no port gets 443. Entries without an ipaddress or servicename
                    // are skipped, not rejected.
                    int    port 		= proxy.optInt("port", 443);

                    // Check if all members are OK
                    if ( (ipAddress != null) && (servicename != null) ) {
                        proxyList.add( new Proxy(ipAddress, servicename, port) );
                    }
                }

                if ( proxyList.size() > 0 ) {
                    intent.putParcelableArrayListExtra("proxies", proxyList);
                }

            }


        } catch (JSONException e) {
        }

        try {

            //
            // ----- DNS -----
            //
            String strDNS = data.getString("dns");
            if ( strDNS != null && !strDNS.isEmpty() ) {

                // Parse the DNS String
                JSONArray dns = new JSONArray(strDNS);

                // Loop DNS and create the Holder Array
                ArrayList<Dns> dnsList = new ArrayList<Dns>();

                for (int i=0; i < dns.length(); i++) {

                    // Get the DNS JSON element
                    JSONObject dnsJsonObj = dns.getJSONObject(i);

                    // Get the DNS data members
                    String servername		= dnsJsonObj.optString("servername", null);
                    String destinationsStr 	= dnsJsonObj.optString("destinations", null);

                    // Check if all members are OK
                    if ( (servername != null) && (destinationsStr != null) ) {

                        // Create the destinations JSON array
                        JSONArray dnsDestinations = new JSONArray(destinationsStr);

                        // Loop Destinations and create the Holder Array
                        ArrayList<Destination> destinations = new ArrayList<Destination>();

                        for (int j=0; j < dnsDestinations.length(); j++) {

                            // Get the DNS JSON element
                            JSONObject dnsDestObj = dnsDestinations.getJSONObject(j);

                            // Get the DNS Destination data members
                            String ipAddress	= dnsDestObj.optString("ipaddress", null);
                            int    port 		= dnsDestObj.optInt("port", 443);

                            // Check if all members of Destination are OK
                            if ( (ipAddress != null) ) {
                                destinations.add( new Destination(ipAddress, port) );
                            }

                        }

                        // Create the Destination Array
                        Destination[] destArr 	= destinations.toArray(new Destination[destinations.size()]);

                        // Add the DNS Object into the DNS array
                        dnsList.add( new Dns(servername, destArr) );
                    }
                }


                // Unlike settings and proxies, dns is added even when the list is empty.
                intent.putParcelableArrayListExtra("dns", dnsList);
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Helper method to check if the push view type is allowed
     *
     * @param viewType
     * @return
     */
    private boolean isAllowedViewType(String viewType)
    {
        // Returns false for a null view type, for unknown codes, and for store-style pushes in the
        // YourDialer app type.
        boolean bIsAllowedViewType = true;
        if ( viewType != null ) {
            // The YourDialer app ignores Register, Feedback, Diagnose, BuyCredit and TopUp pushes
            ActionType eViewType      = ActionType.fromCode( Integer.parseInt(viewType) );
            Log.d("NotificationGcmListener", "Current Activty: "+BaseActivity.instance);
            // Read before the switch, so MobileApplication.instance must not be null even for
            // types that don't use it.
            final IConfigurationStorage.ApplicationType eAppType   = MobileApplication.instance.getApplicationType();
            switch(eViewType) {
            case Login:
            case Contacts:
            case Dialpad:
            case History:
            case Url:
            case CallerId:
            case VtpProxies:
                break;
            case Register:
            case Feedback:
            case Diagnose:
            case BuyCredit:
            case TopUp:
                // These types are allowed for every other application type.
                if ( eAppType == IConfigurationStorage.ApplicationType.YourDialer ) {
                    bIsAllowedViewType = false;
                }
                break;
            default:
                Log.e("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: "+eViewType+")");
                bIsAllowedViewType = false;
                break;
            }

        } else {
            // Pushes without a view type are not handled
            bIsAllowedViewType = false;
        }
        return bIsAllowedViewType;
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param title
     *            notification title
     * @param message
     *            GCM message received.
     */
    private void showNotification(String title, String message, String viewTyp, String url, String button, boolean bAppVisible) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        Intent intent;
        if(bAppVisible) {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putExtra("PushNotification", true);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("ViewType", viewTyp);
        intent.putExtra("Url", url);
        intent.putExtra("Button", button);

        // Request code 0 and FLAG_UPDATE_CURRENT mean each new push overwrites the extras of the
        // earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(5);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));

        // Builder Setters
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setContentText(message);

        // Set Default notification sound
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(uri);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 112 makes each push replace the notification before it, so only the latest
        // one stays.
        notificationManager.notify(112 /* ID of notification */, notificationBuilder.build());

    }

}
