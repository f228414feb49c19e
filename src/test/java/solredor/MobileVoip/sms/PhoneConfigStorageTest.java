package solredor.MobileVoip.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.CGarleLin;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import enginestub.Engine;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppHost;
import solredor.VoipStunt.R;

/** The settings and the account that the engine stores and reads through the app's configuration storage. */
@RunWith(RobolectricTestRunner.class)
public class PhoneConfigStorageTest {
    static final byte[] KEY = "engine key".getBytes();

    static CGarleLin engine() {
        return CGarleLin.getInstance();
    }

    /** What the storage answered the engine's last ConfigurationStorageSettingGet. */
    static String lastSettingRead() {
        List<String> requests = Engine.requests();
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).startsWith("ConfigurationStorageSettingGetResult "))
                return requests.get(i).substring("ConfigurationStorageSettingGetResult ".length());
        return "(none)";
    }

    static IUserAccount.UserAccountInfo engineAccount() {
        IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
        UserAccount.getInstance().GetSIPUserAccount(info);
        return info;
    }

    /** A new start of the storage, as the application makes it, over the same files. */
    static void restartStorage() {
        MobileApplication app = MobileApplication.instance;
        app.configurationStore = new PhoneConfigStorage(app, IConfigurationStorage.ApplicationType.MobileVoip,
                IConfigurationStorage.Platform.platformAndroid, app.getString(R.string.app_name));
    }

    @Test
    public void settingsAndTheAccountAreStoredEncryptedAndSurviveANewStart() {
        AppHost.start();
        engine().ConfigurationStorageSettingSet(KEY, "ProxyToken", "tok-123");
        assertTrue(engine().ConfigurationStorageStoreUserAccount(KEY, "alice", "secret"));
        String files = MobileApplication.instance.getSharedPreferences("MobileVoipVCCB", Context.MODE_PRIVATE).getAll().toString()
                + MobileApplication.instance.getSharedPreferences("MobileVoipAccount", Context.MODE_PRIVATE).getAll();
        assertFalse(files, files.contains("tok-123") || files.contains("alice") || files.contains("secret"));

        restartStorage();
        assertTrue(engine().ConfigurationStorageSettingGet(KEY, "ProxyToken"));
        assertEquals("tok-123", lastSettingRead());
        assertTrue(engine().ConfigurationStorageGetUserAccount(KEY));
        assertEquals("alice", engineAccount().sUserName);
        assertEquals("secret", engineAccount().sPassword);
    }

    @Test
    public void wrongKeysAndMissingValuesReadAsTheCodeSays() {
        AppHost.start();
        engine().ConfigurationStorageSettingSet(KEY, "ProxyToken", "tok-123");
        engine().ConfigurationStorageStoreUserAccount(KEY, "alice", "secret");

        // Another key cannot decrypt: the setting is found, its value is null.
        assertTrue(engine().ConfigurationStorageSettingGet("other key".getBytes(), "ProxyToken"));
        assertEquals("null", lastSettingRead());
        // The plain (empty) key reads the stored text as it is, not the value.
        assertTrue(engine().ConfigurationStorageSettingGet(new byte[0], "ProxyToken"));
        assertFalse(lastSettingRead().contains("tok-123"));
        // A setting never stored is not found, and no value reaches the engine.
        int before = Engine.requests().size();
        assertFalse(engine().ConfigurationStorageSettingGet(KEY, "NeverStored"));
        assertEquals(before, Engine.requests().size());
        // A plain setting reads back with the plain key.
        engine().ConfigurationStorageSettingSet(new byte[0], "Region", "eu");
        assertTrue(engine().ConfigurationStorageSettingGet(new byte[0], "Region"));
        assertEquals("eu", lastSettingRead());

        // The account read with another key is found, with neither name nor password.
        assertTrue(engine().ConfigurationStorageGetUserAccount("other key".getBytes()));
        assertNull(engineAccount().sUserName);
        assertNull(engineAccount().sPassword);
    }

    @Test
    public void aVersionNameOfMoreThanThreePartsGivesTheFirstThree() throws Exception {
        AppHost.start();
        MobileApplication app = MobileApplication.instance;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.7-beta";
        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        Thread reading = new Thread(() -> app.configurationStore.IConfigurationStorageGetApplicationInfo(info));
        reading.setDaemon(true);
        reading.start();
        reading.join(5000);
        assertFalse("the read ends", reading.isAlive());
        assertEquals("2.5.7", info.iMajor + "." + info.iMinor + "." + info.iBuild);
    }
}
