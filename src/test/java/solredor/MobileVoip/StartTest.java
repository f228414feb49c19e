package solredor.MobileVoip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.sms.LifecycleStates;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherStartsTheCoreAndOpensTheMainScreenOfferingSignIn() {
        MainActivity main = AppHost.start();

        boolean started = false;
        // Every broadcast sent is recorded. Any one carrying Started counts, as the core may
        // report other states before or after it.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            started |= "solredor.MobileVoip.Value.VCCB_STATE".equals(i.getAction())
                    && i.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1) == LifecycleStates.State.Started.getValue();
        assertTrue("VoIP core reported Started", started);
        // A fresh start is logged off, so the drawer offers to log in.
        assertTrue(AppHost.drawer(main).toString(), AppHost.drawer(main).contains("Log in"));
    }
}
