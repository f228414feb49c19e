/*
 * Maps the steps of a wizard to integer codes and back through a SparseArray built when the class
 * loads.
 */
package solredor.MobileVoip.types;

import android.util.SparseArray;

public enum WizardStep {
    unknown(-1), addCallerId(0), verificationSelectMethod(1), verificationEnterCode(2);

    private final int code;

    private WizardStep(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static SparseArray<WizardStep> codeMap = new SparseArray<WizardStep>();
    static {
        for (WizardStep t : WizardStep.values()) {
            codeMap.put(t.code, t);
        }
    }

    /**
     * Example: 2 gives verificationEnterCode, while a code with no entry gives null rather than
     * unknown.
     */
    public static WizardStep fromCode(int code) {
        return codeMap.get(code);
    }
}
