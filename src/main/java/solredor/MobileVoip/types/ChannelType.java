/*
 * Maps channel types to integer codes and builds a code-to-constant table when the class loads.
 */
package solredor.MobileVoip.types;

import android.util.SparseArray;

  public enum ChannelType {
        Unknown(-1),
        Call(0),
        Message(1),
        MobileTopUp(2);

        private final int code;
        private ChannelType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Filled by the static block after every constant exists, keyed by code; Unknown sits
         * under -1.
         */
        private static SparseArray<ChannelType> codeMap = new SparseArray<ChannelType>();
        static {
            for (ChannelType t : ChannelType.values()) {
                codeMap.put(t.code, t);
            }
        }
    }
