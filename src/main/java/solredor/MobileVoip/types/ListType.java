/*
 * Maps list types to integer codes and back through a SparseArray built when the class loads.
 */
package solredor.MobileVoip.types;

import android.util.SparseArray;

public enum ListType {

    Unknown(-1),
    Contact(0),
    History(1);

    private final int code;

    private ListType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static SparseArray<ListType> codeMap = new SparseArray<ListType>();
    static {
        for (ListType t : ListType.values()) {
            codeMap.put(t.code, t);
        }
    }

    /**
     * Example: 1 gives History and -1 gives Unknown, but a code with no entry, such as 5, gives
     * null from SparseArray.get rather than Unknown.
     */
    public static ListType fromCode(int code) {
        return codeMap.get(code);
    }
}
