/*
 * Maps each action type to a fixed integer code, which can be converted back with fromCode.
 */
package solredor.MobileVoip.types;

public enum ActionType {
    Unknown(0),
    Login(1),
    Register(2),
    Feedback(3),
    Diagnose(4),
    CallerId(5),
    Contacts(10),
    Dialpad(11),
    History(12),


    Rates(20),
    BuyCredit(21),
    TopUp(22),

    Url(40),
    VtpProxies(50);

    private int code = 0;

    private ActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over all constants. Example: 10 gives Contacts, while a code with no constant,
     * such as 7, gives Unknown.
     */
    public static ActionType fromCode(int code) {
        for (ActionType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return Unknown;
    }
}
