package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import enginestub.Engine;
import enginestub.ShadowUserAccount;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.contacts.DeviceData;
import solredor.MobileVoip.ui.fragments.details.SmsData;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private static final String MOBILE = "+31687654321";
    private static final String SENDER = "+4915550002";

    /** A GSM SMS-DELIVER PDU from the number, the text in the 7-bit alphabet (digits, letters, space). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, so the '+' is stripped first.
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2)
            out.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf) << 4 | (digits.charAt(i) - '0'));
        out.write(0x00); // protocol
        out.write(0x00); // 7-bit alphabet
        out.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        // The user data length counts septets, that is characters, not bytes.
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // c & 0x7f equals the GSM code only for digits, letters and space, hence that limit.
            // Each char's 7 bits go in above those already held.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            // Whole bytes are flushed as they fill: 8 chars give 56 bits, or 7 bytes.
            for (; bits >= 8; bits -= 8, acc >>>= 8) out.write(acc & 0xff);
        }
        // Leftover bits form a last, partial byte: "Hi" is 14 bits, so 2 bytes.
        if (bits > 0) out.write(acc & 0xff);
        return out.toByteArray();
    }

    /** The host delivers an SMS as the phone does, after its own messages app stored it in the inbox. */
    static void deliver(MainActivity main, String from, String text) {
        // Stored before the broadcast, so the app finds the message in the inbox when it reads it
        // on receipt.
        SmsData.add("inbox", from, text, System.currentTimeMillis());
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu(from, text)});
        sms.putExtra("format", "3gpp");
        main.sendBroadcast(sms);
    }

    @Test
    public void theVerificationCodeIsTakenFromTheIncomingSmsWhichJoinsTheConversations() {
        DeviceData.install();
        SmsData.install();
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        ListView list = SmsData.openMessagesTab(main);
        ((MobileVoipApplication) main.getApplication()).userAccountHandler.startSmsVerification(MOBILE);
        AppHost.idle();
        String code = ShadowUserAccount.getVerificationCode(MOBILE);

        deliver(main, SENDER, "Your code is " + code);
        // The receiver and the stores run on their own threads, so this waits rather than
        // asserting at once.
        AppHost.until("code validated", () -> Engine.requests().stream().anyMatch(r -> r.startsWith("StartValidateVerificationRequest " + MOBILE + " " + code + " ")));
        AppHost.until("listed", () -> SmsData.rows(list, R.id.history_sms_row_textview_contact).size() == 1);
        assertEquals(Arrays.asList(SENDER), SmsData.rows(list, R.id.history_sms_row_textview_contact));
        assertEquals(Arrays.asList("Your code is " + code), SmsData.rows(list, R.id.history_sms_row_textview_preview));
    }

    @Test
    public void thePartsOfOneSmsAreJoinedAndOnlyAnAwaitedVerificationTakesACode() {
        DeviceData.install();
        SmsData.install();
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");

        MobileVoipApplication app = (MobileVoipApplication) main.getApplication();
        deliver(main, SENDER, "Your code is 4711"); // nothing awaited
        // Waits until the first message is handled, so it cannot be handled after the verification
        // starts.
        AppHost.until("handled", () -> app.contactsSync.getSmsThreads().size() == 1);
        app.userAccountHandler.startSmsVerification(MOBILE);
        AppHost.idle();
        String code = ShadowUserAccount.getVerificationCode(MOBILE);
        deliver(main, SENDER, "Hello there"); // no code in it
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Two PDUs in one broadcast, joined into "Your code is <code>".
        sms.putExtra("pdus", new Object[] {pdu(SENDER, "Your code"), pdu(SENDER, " is " + code)});
        main.sendBroadcast(sms);
        AppHost.until("code validated", () -> Engine.requests().stream().anyMatch(r -> r.startsWith("StartValidateVerificationRequest ")));
        // Exactly one: neither the message before the verification nor the one without a code sent
        // a request.
        assertEquals(1, Engine.requests().stream().filter(r -> r.startsWith("StartValidateVerificationRequest ")).count());
        assertTrue(Engine.requests().toString(), Engine.requests().stream().anyMatch(r -> r.startsWith("StartValidateVerificationRequest " + MOBILE + " " + code + " ")));
    }
}
