// Stand-in for the native engine libGarleLin (not rebuilt): CGarleLin's natives. Init reads the
// stored account (encrypted with the engine's key) through the app's configuration storage and
// logs it on; without one, or without its password, the user is reported logged off. Exit drops
// the answers not given yet.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount;

@Implements(CGarleLin.class)
public class ShadowCGarleLin {
    /** The key the engine encrypts the stored account with. */
    static final byte[] PASSWORD_KEY = "libGarleLin account key".getBytes();

    @Implementation
    protected int Init() {
        Engine.record("Init");
        if (CGarleLin.getInstance().ConfigurationStorageGetUserAccount(PASSWORD_KEY) && ShadowUserAccount.hasPassword()) {
            ShadowUserAccount.logOn();
        } else {
            Engine.later(() -> Engine.app().UserAccountUserLogonResult(IUserAccount.ConnectionType.TCP.getId(),
                    IUserAccount.UserState.LoggedOff.getId(), 0, ""));
        }
        return 0;
    }

    @Implementation
    protected int Exit() {
        Engine.record("Exit");
        Engine.cancel();
        return 0;
    }

    /** The app's answer to ConfigurationStorageSettingGet, logged as "ConfigurationStorageSettingGetResult value". */
    @Implementation
    protected void setConfigurationStorageSettingGetResult(String value) {
        Engine.record("ConfigurationStorageSettingGetResult " + value);
    }

    /** The app's answer to ConfigurationStorageGetUserAccount. */
    @Implementation
    protected void setConfigurationStorageGetUserAccountResult(String userName, String password) {
        ShadowUserAccount.setAccount(userName, password);
    }
}
