// Stand-in for the native engine libGarleLin (not rebuilt): Sms's natives. A message is reported
// sent, or with the result a test set.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;

@Implements(Sms.class)
public class ShadowSms {
    private static volatile ISms.SmsResult result = ISms.SmsResult.Success;

    @Implementation
    protected boolean IsSmsAllowed() {
        return true;
    }

    @Implementation
    protected int SendSms(int[] refOut, String phoneNumber, String text) {
        int ref = Engine.request(refOut, "SendSms " + phoneNumber + " " + text);
        ISms.SmsResult answer = result;
        Engine.later(() -> Engine.app().SmsResult(ref, answer.getId(), ""));
        return 0;
    }

    static void reset() {
        result = ISms.SmsResult.Success;
    }

    /** The result the next messages get, e.g. Failed or BalanceTooLow. */
    public static void setSmsResult(ISms.SmsResult smsResult) {
        Engine.sameRun();
        result = smsResult;
    }
}
