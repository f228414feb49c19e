// Stand-in for the native engine libGarleLin (not rebuilt): Sms's natives. A message is reported
// sent, or with the result a test set; a text is counted in parts as SMS are.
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

    /**
     * Counts the text (which the app passes in place of the number) as one message of up to 160
     * characters, or parts of 153 each, in the 7-bit alphabet (70 and 67 when a character lies
     * beyond '~'), allowing up to 10 parts.
     */
    @Implementation
    protected void SmsInfo(String text, int[] smsCount, int[] characterCount, int[] characterCountMax,
            int[] characterCountLeft) {
        boolean wide = false;
        for (int i = 0; i < text.length(); i++) wide |= text.charAt(i) > 0x7e;
        int single = wide ? 70 : 160;
        int part = wide ? 67 : 153;
        int length = text.length();
        int parts = length <= single ? 1 : (length + part - 1) / part;
        smsCount[0] = parts;
        characterCount[0] = length;
        characterCountMax[0] = 10 * part;
        characterCountLeft[0] = (parts == 1 ? single : parts * part) - length;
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
