/*
 * Assigns each screen type an integer code and builds a code-to-constant SparseArray when the
 * class loads.
 */
package solredor.MobileVoip.types;

import android.util.SparseArray;

public enum ScreenType {
    Unknown(-1),
    ActiveCall(1),
    Contacts(2),
    Dialer(3),
    History(4),
    Message(5),
    MobileTopUp(6),
    DebugSettings(7),
    EventList(8),
    Overview(9);
    private final int code;
    private ScreenType(int code) {
        this.code = code;
    }

    private static SparseArray<ScreenType> codeMap = new SparseArray<ScreenType>();
    static {
        for (ScreenType t : ScreenType.values()) {
            codeMap.put(t.code, t);
        }
    }
}
