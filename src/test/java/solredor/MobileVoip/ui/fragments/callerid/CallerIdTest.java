package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import enginestub.Engine;
import enginestub.ShadowUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.sms.Countries;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import solredor.MobileVoip.ui.fragments.callerid2.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationCodeFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationMethodFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    private static final String MOBILE = "+31612345678", OFFICE = "+31201234567";

    @Test
    public void theCallerIdScreenListsTheNumbersTheEngineReportsAndTheChosenOne() {
        ShadowUserAccount.addPhoneNumber(MOBILE, PhoneNumberType.Mobile.getId(), true);
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        UserAccount.getInstance().SetCli(MOBILE, false);
        MainActivity main = signedIn();

        openCallerId(main);

        assertEquals("Caller ID", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(MOBILE + " Mobile Verified (chosen)", OFFICE + " Office Not verified", "No caller ID",
                "Add caller ID"), rows(main));
    }

    @Test
    public void aNumberIsAddedAndVerifiedWithTheCodeTheEngineSentBySms() {
        MainActivity main = signedIn();
        openCallerId(main);

        tapRow(main, "Add caller ID");
        View info = step(main, CallerIdInfoFragment.class);
        chooseCountry(info, "Netherlands");
        assertEquals("[Netherlands]", chips(info).toString());
        assertEquals("+31", text(info, R.id.CallerIDPhoneNumberPrefix));
        ((TextView) info.findViewById(R.id.phone_number)).setText("612345678");
        ((Spinner) info.findViewById(R.id.spinner_callerid_type)).setSelection(1);
        info.findViewById(R.id.button_verify).performClick();
        AppHost.idle();

        View method = step(main, VerificationMethodFragment.class);
        assertEquals("Number to verify  " + MOBILE, text(method, R.id.TextViewPhoneNumberToVerify));
        method.findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
        AppHost.idle();

        View code = step(main, VerificationCodeFragment.class);
        ((TextView) code.findViewById(R.id.Input_VerifyCode)).setText(ShadowUserAccount.getVerificationCode(MOBILE));
        code.findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppHost.idle();

        assertNull("the wizard is closed", wizard(main));
        assertEquals(Arrays.asList(MOBILE + " Home Verified", "No caller ID (chosen)", "Add caller ID"), rows(main));
        assertTrue(ShadowUserAccount.isNumberVerified(MOBILE));
    }

    @Test
    public void aVerifiedNumberPickedAsCallerIdStaysChosenAfterANewStart() {
        ShadowUserAccount.addPhoneNumber(MOBILE, PhoneNumberType.Mobile.getId(), true);
        MainActivity main = signedIn();
        openCallerId(main);

        tapRow(main, MOBILE);

        assertTrue(Engine.requests().toString(), Engine.requests().contains("SetCli " + MOBILE + " false"));
        assertEquals(MOBILE + " Mobile Verified (chosen)", rows(main).get(0));
        main.finish();
        MainActivity again = AppHost.start();
        openCallerId(again);
        assertEquals(Arrays.asList(MOBILE + " Mobile Verified (chosen)", "No caller ID", "Add caller ID"), rows(again));
    }

    @Test
    public void aRemovedNumberLeavesTheListAndTheEngine() {
        ShadowUserAccount.addPhoneNumber(MOBILE, PhoneNumberType.Mobile.getId(), true);
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();
        openCallerId(main);

        longPressRow(main, OFFICE);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        AppHost.idle();

        assertEquals(Arrays.asList(MOBILE + " Mobile Verified", "No caller ID (chosen)", "Add caller ID"), rows(main));
        assertEquals(Arrays.asList(MOBILE), ShadowUserAccount.getPhoneNumbers());
    }

    // Rules and error paths the jobs rest on

    @Test
    public void theScreenOpensOnACallersRequestAndPicksNoneOrOnlyVerifiedNumbers() {
        ShadowUserAccount.addPhoneNumber(MOBILE, PhoneNumberType.Mobile.getId(), true);
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        AppHost.idle();
        assertEquals("Caller ID", main.getSupportActionBar().getTitle());

        tapRow(main, MOBILE);
        tapRow(main, "No caller ID");
        assertTrue(Engine.requests().toString(), Engine.requests().contains("SetCli  true"));
        assertEquals("No caller ID (chosen)", rows(main).get(2));

        tapRow(main, OFFICE); // not verified: verification starts instead
        assertEquals("Number to verify  " + OFFICE, text(step(main, VerificationMethodFragment.class), R.id.TextViewPhoneNumberToVerify));
        assertEquals("", ShadowUserAccount.getCli());
        main.onBackPressed();
        AppHost.idle();

        tapRow(main, MOBILE);
        longPressRow(main, MOBILE); // removing the caller ID resets it to none
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        assertEquals("", ShadowUserAccount.getCli());
        assertEquals(Arrays.asList(OFFICE + " Office Not verified", "No caller ID (chosen)", "Add caller ID"), rows(main));
    }

    @Test
    public void theVoipInNumberChosenAsCallerIdStaysWhenAnotherNumberIsRemoved() {
        ShadowUserAccount.setVoipInNumber("+31858881234");
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();
        openCallerId(main);
        tapRow(main, "+31858881234");

        longPressRow(main, OFFICE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        assertEquals("+31858881234", ShadowUserAccount.getCli());
        assertEquals(Arrays.asList("+31858881234 VOIPIn (chosen)", "No caller ID", "Add caller ID"), rows(main));
    }

    @Test
    public void anEmptyNumberIsAskedForAndOneTheEngineRefusesIsDropped() {
        MainActivity main = signedIn();
        openCallerId(main);
        tapRow(main, "Add caller ID");
        chooseCountry(step(main, CallerIdInfoFragment.class), "Netherlands");

        step(main, CallerIdInfoFragment.class).findViewById(R.id.button_verify).performClick();
        AppHost.idle();
        assertEquals("Enter a phone number.", toastText());

        ShadowUserAccount.refuseVerification(103); // the app's rcAccountCliInvalidNumber
        View info = step(main, CallerIdInfoFragment.class);
        ((TextView) info.findViewById(R.id.phone_number)).setText("12");
        info.findViewById(R.id.button_verify).performClick();
        AppHost.idle();
        Engine.hold(true); // the code step shows before the server answers, as on a device
        step(main, VerificationMethodFragment.class).findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Engine.hold(false);
        AppHost.idle();

        assertEquals("The number is not valid.", alertMessage());
        step(main, CallerIdInfoFragment.class);
        assertEquals(Arrays.asList("No caller ID (chosen)", "Add caller ID"), rows(main));
        assertEquals(Arrays.asList(), ShadowUserAccount.getPhoneNumbers());
    }

    @Test
    public void aCodeOtherThanTheOneSentIsRefusedAndAMissingOneAskedFor() {
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();
        openCallerId(main);
        tapRow(main, OFFICE);
        step(main, VerificationMethodFragment.class).findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode).performClick();
        AppHost.idle();
        View code = step(main, VerificationCodeFragment.class);
        assertFalse("no new request", Engine.requests().toString().contains("VerificationRequest " + OFFICE));

        code.findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppHost.idle();
        assertEquals("Enter the code.", toastText());

        ((TextView) code.findViewById(R.id.Input_VerifyCode)).setText("0000");
        code.findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppHost.idle();
        assertEquals("The code is not right.", alertMessage());
        step(main, VerificationCodeFragment.class);
        assertFalse(ShadowUserAccount.isNumberVerified(OFFICE));
    }

    @Test
    public void anSmsCarryingTheCodeVerifiesTheNumberWithoutTyping() {
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();
        openCallerId(main);
        tapRow(main, OFFICE);
        step(main, VerificationMethodFragment.class).findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
        AppHost.idle();

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {deliverPdu("3197001234", "Your code is " + ShadowUserAccount.getVerificationCode(OFFICE))});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        for (int i = 0; i < 100 && !ShadowUserAccount.isNumberVerified(OFFICE); i++) idleAfter(50);
        AppHost.idle();

        assertTrue(ShadowUserAccount.isNumberVerified(OFFICE));
        assertEquals(OFFICE + " Office Verified", rows(main).get(0));
    }

    @Test
    public void resendAndRedialWaitForTheirTimersAndSendANewRequest() {
        ShadowUserAccount.addPhoneNumber(OFFICE, PhoneNumberType.Office.getId(), false);
        MainActivity main = signedIn();
        openCallerId(main);
        tapRow(main, OFFICE);
        step(main, VerificationMethodFragment.class).findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall).performClick();
        AppHost.idle();
        View code = step(main, VerificationCodeFragment.class);
        assertFalse(code.findViewById(R.id.Button_Redial).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertTrue(code.findViewById(R.id.Button_Redial).isEnabled());
        code.findViewById(R.id.Button_Redial).performClick();
        AppHost.idle();
        assertEquals(2, count("StartNarratorVerificationRequest " + OFFICE));
        assertEquals("Call again in 30 seconds", text(code, R.id.TextView_ExtraInfo));

        main.onBackPressed();
        AppHost.idle();
        step(main, VerificationMethodFragment.class).findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
        AppHost.idle();
        code = step(main, VerificationCodeFragment.class);
        assertFalse(code.findViewById(R.id.Button_Resend).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertTrue(code.findViewById(R.id.Button_Resend).isEnabled());
        code.findViewById(R.id.Button_Resend).performClick();
        AppHost.idle();
        assertEquals(2, count("StartSmsVerificationRequest " + OFFICE));

        ((TextView) code.findViewById(R.id.Input_VerifyCode)).setText(ShadowUserAccount.getVerificationCode(OFFICE));
        code.findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppHost.idle();
        assertEquals(OFFICE + " Office Verified", rows(main).get(0));
    }

    /** The message of the app's latest alert (a support-library AlertDialog). */
    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the app's own toast (its layout's message view). */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    static int count(String request) {
        int n = 0;
        for (String r : Engine.requests()) if (r.startsWith(request + " #")) n++;
        return n;
    }

    /** Lets real time pass (the SMS receiver hands over on a timer), then the main looper run. */
    static void idleAfter(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU (no SMSC, international sender, GSM 7-bit text) as the radio hands it over. */
    static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x91);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00);
        pdu.write(0x00);
        for (int b : new int[] {0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}) pdu.write(b);
        pdu.write(body.length());
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) pdu.write(acc & 0xff);
        return pdu.toByteArray();
    }

    static MainActivity signedIn() {
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        return main;
    }

    /**
     * Drawer "Caller ID". The drawer's closing slide is never drawn in the host, so it is closed
     * at once, as it is on a device once the slide has run.
     */
    static void openCallerId(MainActivity main) {
        AppHost.openDrawerEntry(main, "Caller ID");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        AppHost.idle();
    }

    static CallerIdFragment screen(MainActivity main) {
        return (CallerIdFragment) main.getSupportFragmentManager().findFragmentByTag(CallerIdFragment.class.getName());
    }

    static Fragment wizard(MainActivity main) {
        return screen(main).getChildFragmentManager().findFragmentByTag(VerificationWizardFragment.class.getName());
    }

    /** The wizard's step that is shown now. */
    static View step(MainActivity main, Class<? extends Fragment> clazz) {
        Fragment f = wizard(main).getChildFragmentManager().findFragmentByTag(clazz.getName());
        assertTrue(clazz.getSimpleName() + " shown", f != null && f.isResumed());
        return f.getView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The countries shown as chips in the country field. */
    static List<String> chips(View info) {
        List<String> names = new ArrayList<>();
        for (Object o : ((CountryTextView) info.findViewById(R.id.textview_callerid_country)).getObjects())
            names.add(((Countries.Country) o).name);
        return names;
    }

    /** Types the name into the country field and taps that country in the list that opens, as a user does. */
    static void chooseCountry(View info, String name) {
        CountryTextView field = info.findViewById(R.id.textview_callerid_country);
        field.requestFocus();
        field.append(name);
        AppHost.idle();
        field.showDropDown(); // the host's window has no focus, on which the list would open by itself
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            if (name.equals(((Countries.Country) field.getAdapter().getItem(i)).name)) field.setListSelection(i);
        field.performCompletion();
        AppHost.idle();
    }

    static ListView phoneList(MainActivity main) {
        return screen(main).getView().findViewById(R.id.pnListViewPhoneList);
    }

    /** Each row as the user reads it: number, type, verified or not, and "(chosen)" on the checked radio. */
    static List<String> rows(MainActivity main) {
        ListView list = phoneList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : new int[] {R.id.phone_number, R.id.phone_type, R.id.phone_verified, R.id.phone_notverified}) {
                TextView t = row.findViewById(id);
                if (t.getVisibility() == View.VISIBLE) s.append(s.length() > 0 ? " " : "").append(t.getText());
            }
            int icon = shadowOf(((ImageView) row.findViewById(R.id.pr_radio_icon)).getDrawable()).getCreatedFromResId();
            if (icon == R.drawable.btn_radio_checked_24dp) s.append(" (chosen)");
            rows.add(s.toString());
        }
        return rows;
    }

    static int rowOf(MainActivity main, String start) {
        List<String> rows = rows(main);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) return i;
        }
        throw new AssertionError(start + " not in " + rows);
    }

    /** Holds a row down, which opens its context menu. */
    static void longPressRow(MainActivity main, String start) {
        ListView list = phoneList(main);
        int i = rowOf(main, start);
        assertTrue(list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition())));
        AppHost.idle();
    }

    static void tapRow(MainActivity main, String start) {
        ListView list = phoneList(main);
        int i = rowOf(main, start);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppHost.idle();
    }
}
