package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import solredor.MobileVoip.sms.CallController;
import solredor.MobileVoip.sms.CallSessionManager;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;

/**
 * The in-call screen. It shows ActiveCallDetailFragment (VoIP calls) or
 * Phone2PhoneCallFragment ("Call Back"), tagged with their class names, binds ActiveCallService
 * through the application and, once the service is connected, places the call given by the launch
 * extras of BaseActivity.startCallActivity. Opened without extras it only shows the running call.
 */
public class CallActivity extends BaseActivity {

    /** Told when the application's ActiveCallService binding is connected. */
    public interface CallServiceListener {
        void onCallServiceConnected();
    }

    public static CallActivity instance = null;
    /** Non-null while a call screen exists. */
    public static CallActivity activeInstance = null;
    public static CallServiceListener callServiceListener = null;

    private Intent pendingCall = null;
    private CallServiceListener serviceListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activeInstance = this;
        callServiceListener = serviceListener = new CallServiceListener() {
            @Override
            public void onCallServiceConnected() {
                placePendingCall();
            }
        };
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        if (instance == this) instance = null;
        if (callServiceListener == serviceListener) callServiceListener = null;
        super.onDestroy();
    }

    /** Ends the call screen. */
    public void close() {
        finish();
    }

    private void handleCallIntent(Intent intent) {
        String type = intent.getStringExtra("MobibleVoipCallActivity_Call_Type");
        if (type != null) {
            pendingCall = intent;
            if (getMobileVoipApplication().isServiceBound())
                placePendingCall();
            else
                getMobileVoipApplication().bindCallService();
        } else {
            showCallFragment(null);
        }
    }

    /** The fragments read the call's number and state when created, so they come after the call is placed. */
    private void showCallFragment(String type) {
        boolean callBack = "Call Back".equalsIgnoreCase(type);
        String tag = (callBack ? Phone2PhoneCallFragment.class : ActiveCallDetailFragment.class).getName();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            Fragment fragment = callBack ? new Phone2PhoneCallFragment() : new ActiveCallDetailFragment();
            fm.beginTransaction().replace(android.R.id.content, fragment, tag).addToBackStack(tag).commit();
        }
    }

    private void placePendingCall() {
        if (pendingCall == null) return;
        Intent call = pendingCall;
        pendingCall = null;
        String number = call.getStringExtra("MobibleVoipCallActivity_Phone_Number");
        CallController controller = getMobileVoipApplication().callEventHandler;
        String type = call.getStringExtra("MobibleVoipCallActivity_Call_Type");
        boolean placed = true;
        if ("Call Back".equalsIgnoreCase(type))
            controller.startCallBack(call.getStringExtra("MobibleVoipCallActivity_CallBack_Number"), number);
        else
            placed = controller.startVoipCall(number, call.getStringExtra("MobibleVoipCallActivity_Name"), this);
        showCallFragment(type);
        if (!placed)
            return;
        CallSessionManager.getInstance().incrementActiveCalls(this);
    }
}
