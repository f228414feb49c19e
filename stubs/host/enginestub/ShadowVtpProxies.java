// Stand-in for the native engine libGarleLin (not rebuilt): VtpProxies' natives. Proxies, hosts
// and settings pushed by the server are kept through the app's IVtpProxies storage.
package enginestub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Vtp.Dns;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

@Implements(VtpProxies.class)
public class ShadowVtpProxies {

    private static IVtpProxies storage() {
        return (IVtpProxies) RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected void AddProxies(Proxy[] proxies) {
        Engine.record("AddProxies " + proxies.length);
        List<Proxy> all = new ArrayList<Proxy>();
        storage().LoadProxies(all);
        all.addAll(Arrays.asList(proxies));
        storage().SaveProxies(all.toArray(new Proxy[all.size()]));
    }

    @Implementation
    protected void AddWellKnownHosts(Dns[] hosts) {
        Engine.record("AddWellKnownHosts " + hosts.length);
        for (Dns host : hosts) {
            storage().SetWellKnownServerAddressList(host.getServerName(), host.getDestinations());
        }
    }

    @Implementation
    protected void SetClientSettings(Setting[] settings) {
        Engine.record("SetClientSettings " + settings.length);
        for (Setting setting : settings) {
            storage().SetClientSetting(setting);
        }
    }
}
