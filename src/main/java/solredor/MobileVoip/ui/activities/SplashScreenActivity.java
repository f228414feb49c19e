package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.MobileApplication;

/**
 * Launcher: starts the application's managers (and with them the VoIP core) and opens MainActivity,
 * which finishes this activity once it is resumed.
 */
public class SplashScreenActivity extends Activity {
    public static SplashScreenActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        MobileApplication.instance.start();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
