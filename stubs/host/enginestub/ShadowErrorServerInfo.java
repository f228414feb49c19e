// Stand-in for the native engine libGarleLin (not rebuilt): ErrorServerInfo's natives. No server
// error texts exist here, so each text is the app's own default text passed in.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

@Implements(ErrorServerInfo.class)
public class ShadowErrorServerInfo {

    @Implementation
    protected String GetHeader(String text) {
        return text;
    }

    @Implementation
    protected String GetLongText(String text) {
        return text;
    }

    @Implementation
    protected String GetMediumText(String text) {
        return text;
    }

    @Implementation
    protected String GetShortText(String text) {
        return text;
    }
}
