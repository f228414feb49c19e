/*
 * Abstract fragment base that tracks a Bluetooth headset and moves call audio between the phone
 * and the headset over SCO. onCreate looks up the adapter, sets the starting route state and, when
 * Bluetooth is usable, registers a receiver for headset connection changes. That receiver,
 * toggleBluetooth and requestBluetoothRoute all change powerState and routeState through
 * routeAudioToBluetooth and routeAudioToPhone. Each of those changes sends a button-state
 * broadcast. audioManager is set only in onCreate, so the routing methods depend on onCreate
 * having run first.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

@TargetApi(14)
public abstract class BlueToothControl extends TabBaseFragment {

    /**
     * An inner, non-static class, so it reads the outer powerState. Only headset connection-state
     * actions are handled, and nothing is routed while power is BluetoothOff.
     */
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent comingIntent) {
            final String action = comingIntent.getAction();
            Logger.info("BLUETOOTH", "BluetoothConnectActivityReceiver::onReceive() -> action: " + action);
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to 0, which is BluetoothProfile.STATE_DISCONNECTED, so
                // it leads to routing audio back to the phone.
                final int status = comingIntent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Logger.info("BLUETOOTH", "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);
                if (powerState == BluetoothPowerState.BluetoothOn) {
                    if (status == BluetoothProfile.STATE_CONNECTED) {
                        routeAudioToBluetooth();
                    }
                    // Both disconnected and disconnecting send audio to the phone. Connecting and
                    // other states are ignored.
                    if (status == BluetoothProfile.STATE_DISCONNECTED || status == BluetoothProfile.STATE_DISCONNECTING) {
                        routeAudioToPhone();
                    }
                }
            }
        }
    }

    /**
     * Whether the user wants Bluetooth audio; toggleBluetooth switches between the two values.
     */
    public enum BluetoothPowerState {
        BluetoothOn(0),
        BluetoothOff(1);

        private final int stateCode;

        private BluetoothPowerState(int stateCode) {
            this.stateCode = stateCode;
        }
    }

    /**
     * Button state for the audio route. onCreate picks Hide when Bluetooth can't be used, and the
     * routing methods set Active or Inactive.
     */
    public enum AudioRouteState {
        Inactive(0),
        Active(1),
        NotClickable(2),
        Hide(3);

        private final int routeCode;

        private AudioRouteState(int routeCode) {
            this.routeCode = routeCode;
        }
    }

    private BluetoothAdapter bluetoothAdapter = null;
    private AudioManager audioManager;
    /**
     * Starts as BluetoothOff, so the Active branch in onCreate can only be taken if this field
     * was changed before onCreate ran.
     */
    BlueToothControl.BluetoothPowerState powerState = BlueToothControl.BluetoothPowerState.BluetoothOff;
    BlueToothControl.BluetoothConnectActivityReceiver connectReceiver = null;
    /**
     * Starts as Hide; onCreate always replaces it on both branches.
     */
    private BlueToothControl.AudioRouteState routeState = BlueToothControl.AudioRouteState.Hide;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getHostActivity().getSystemService(Context.AUDIO_SERVICE);

        // A RuntimeException while getting the adapter is logged and treated the same as having no
        // adapter.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException ex) {
            Logger.verbose("mobilevoip", "", ex);
            bluetoothAdapter = null;
        }
        // ICE_CREAM_SANDWICH is API 14, matching @TargetApi.
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Connected with power on gives Active. Connected with power off gives Inactive. With
            // no headset, the route is Inactive and power is forced off.
            if (isBluetoothHeadsetConnected() && powerState == BlueToothControl.BluetoothPowerState.BluetoothOn) {
                routeState = BlueToothControl.AudioRouteState.Active;
            } else if (isBluetoothHeadsetConnected()) {
                routeState = BlueToothControl.AudioRouteState.Inactive;
            } else {
                routeState = BlueToothControl.AudioRouteState.Inactive;
                powerState = BlueToothControl.BluetoothPowerState.BluetoothOff;
            }
            connectReceiver = new BlueToothControl.BluetoothConnectActivityReceiver();

            IntentFilter connectionState = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            // Registered on the services context in onCreate and unregistered in onDestroy. The
            // null check there covers the hidden-button path, where no receiver is ever
            // registered.
            getHostActivity().registerReceiver(connectReceiver, connectionState);
        } else {
            routeState = BlueToothControl.AudioRouteState.Hide;
            powerState = BlueToothControl.BluetoothPowerState.BluetoothOff;
            connectReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume so listeners can refresh the button after the fragment returns.
        broadcastButtonState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectReceiver != null) {
            getHostActivity().unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    /**
     * Checks only the HEADSET profile. Returns false when there is no adapter, the adapter is
     * disabled, or the query throws.
     */
    public boolean isBluetoothHeadsetConnected() {
        boolean isConnected = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                if (bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                    isConnected = true;
                }
            } catch (Exception e) {
                isConnected = false;
            }
        }
        return isConnected;
    }

    public BlueToothControl.BluetoothPowerState getPowerState() {
        return powerState;
    }

    /**
     * BluetoothOn turns power off and sends audio to the phone. BluetoothOff turns power on and
     * asks for the Bluetooth route.
     */
    public void toggleBluetooth() {
        switch (powerState) {
            case BluetoothOn:
            {
                Logger.info("BLUETOOTH", "BluetoothControl::toggleBluetooth() => ON");

                powerState = BlueToothControl.BluetoothPowerState.BluetoothOff;
                routeAudioToPhone();

                break;
            }
            case BluetoothOff:
            {
                Logger.info("BLUETOOTH", "BluetoothControl::toggleBluetooth() => OFF");

                // Power is set on even when no headset is connected. A later STATE_CONNECTED
                // broadcast then routes audio through the receiver.
                powerState = BlueToothControl.BluetoothPowerState.BluetoothOn;
                requestBluetoothRoute();

                break;
            }
            default:
                break;
        }
    }

    public void requestBluetoothRoute() {
        if (isBluetoothHeadsetConnected()) {
            Logger.info("BLUETOOTH", "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");

            routeAudioToBluetooth();
        } else {
            // not connected, open the Bluetooth settings
            Logger.info("BLUETOOTH", "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Starts the settings screen only if some activity can resolve the intent;
                // otherwise it shows the same failure dialog as the catch block.
                if (BaseActivity.canResolveIntent(getHostActivity(), intent)) {
                    startActivity(intent);
                } else {
                    getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.AppUserControl_OpenBluetoothFailed), 1, 0);
                }
            } catch (Throwable e) {
                Logger.verbose("mobilevoip", "", e);
                getApp().userAccountHandler.showDialog(getAppResources().getString(R.string.AppUserControl_OpenBluetoothFailed), 1, 0);
            }
        }
    }

    /**
     * Checks the connection again and returns silently when there is no headset, leaving
     * routeState unchanged and sending no broadcast.
     */
    private void routeAudioToBluetooth() {
        Logger.info("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth()");

        if (isBluetoothHeadsetConnected()) {
            Logger.info("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth() => ENABLE");

            // SCO is flagged on before the SCO audio connection is started.
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            routeState = BlueToothControl.AudioRouteState.Active;

            Logger.info("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
            broadcastButtonState();
        }
    }

    /**
     * Runs unconditionally, even if SCO was never started, and always ends with Inactive plus a
     * broadcast.
     */
    public void routeAudioToPhone() {
        Logger.info("BLUETOOTH", "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        routeState = BlueToothControl.AudioRouteState.Inactive;

        broadcastButtonState();
    }

    public BlueToothControl.AudioRouteState getRouteState() {
        return routeState;
    }

    /**
     * The intent carries no extras; the current state can be read through getRouteState and
     * getPowerState.
     */
    void broadcastButtonState() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getHostActivity().sendBroadcast(intent);
    }

}
