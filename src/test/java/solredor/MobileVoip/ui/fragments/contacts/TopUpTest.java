package solredor.MobileVoip.ui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.UserAccount.UserAccount;
import enginestub.Engine;
import enginestub.ShadowUserAccount;
import solredor.MobileVoip.AppHost;
import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipStunt.R;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    @ClassRule
    public static final ExternalResource realSpinner = AppHost.realSpinner();

    /** Signed in with the engine's mobile top-up feature on or off. */
    private static MainActivity signedIn(boolean topUp) {
        // Set before the app starts, since the tab and the call types are checked from sign-in on.
        ShadowUserAccount.setFeatureEnabled(UserAccount.FEATURE_MOBILETOPUP, topUp);
        MainActivity main = AppHost.start();
        AppHost.signIn(main, "alice", "secret");
        return main;
    }

    private static View tab(MainActivity main, String title) {
        // The tab strip is the first child of the sliding tabs view; null when no tab has this
        // caption.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (title.contentEquals(((TextView) strip.getChildAt(i)).getText())) return strip.getChildAt(i);
        return null;
    }

    private static List<String> callTypes(MainActivity main) {
        Spinner types = main.findViewById(R.id.call_type);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.getCount(); i++) names.add(((CallType) types.getItemAtPosition(i)).getName());
        return names;
    }

    private static List<String> topUpRequests() {
        List<String> found = new ArrayList<>();
        // Request numbers are stripped so lists compare across runs: "GetMobileTopUpUrl #3
        // 0612345678" becomes "GetMobileTopUpUrl 0612345678", and an empty number leaves a
        // trailing space.
        for (String r : Engine.requests()) if (r.startsWith("GetMobileTopUpUrl") || r.startsWith("CancelGetUrl")) found.add(r.replaceAll(" #\\d+", ""));
        return found;
    }

    private static String page(WebView web) {
        // Null while no HTML data has been loaded into the view.
        return shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data;
    }

    @Test
    public void theTopUpTabShowsTheEnginesTopUpPage() {
        ShadowUserAccount.setTopUpUrl("https://topup.example/page");
        MainActivity main = signedIn(true);

        tab(main, "Top up").performClick();
        AppHost.idle();

        // Page 2 of the pager is the top-up page.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // A single request with no number: the tab asks for the general page.
        assertEquals("[GetMobileTopUpUrl ]", topUpRequests().toString());
        assertEquals("https://topup.example/page", shadowOf((WebView) main.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    @Test
    public void theTopUpCallTypeTakesTheDialledNumberToTheEngine() {
        MainActivity main = signedIn(true);
        // The address is set after sign-in, so only the request from the call button can bring
        // this one.
        ShadowUserAccount.setTopUpUrl("https://topup.example/page?for=0612345678");
        Spinner types = main.findViewById(R.id.call_type);
        types.setSelection(callTypes(main).indexOf("Top Up"));
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0612345678");
        main.findViewById(R.id.imagebuttoncall).performClick();
        AppHost.idle();

        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(topUpRequests().toString(), topUpRequests().contains("GetMobileTopUpUrl 0612345678"));
        assertEquals("https://topup.example/page?for=0612345678", shadowOf((WebView) main.findViewById(R.id.WebView)).getLastLoadedUrl());
        // The dial field is emptied once the number has gone to the engine.
        assertEquals("", ((EditText) main.findViewById(R.id.dialpad_edittext)).getText().toString());
    }

    @Test
    public void withoutAnAddressTheErrorShowsAndLeavingCancelsThePendingRequest() {
        MainActivity main = signedIn(true);
        WebView web = main.findViewById(R.id.WebView);
        // With no address set, the page shows the error text instead of loading one.
        assertTrue(page(web), page(web).contains("Something went wrong. Try again later."));
        assertNull(shadowOf(web).getLastLoadedUrl());

        // the engine answers slowly now: the user opens the tab and leaves for another screen at once
        ShadowUserAccount.setTopUpUrl("https://topup.example/page");
        // A 1000 ms step delay keeps the answer from arriving before the user leaves.
        Engine.setStepDelayMs(1000);
        tab(main, "Top up").performClick();
        // The intro text shows at once, before any answer.
        assertTrue(page(web), page(web).contains("Send credit to a mobile phone."));
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        int feedback = AppHost.drawer(main).indexOf("Feedback");
        // The row view is taken at the position shifted by the header rows, while feedback itself
        // is passed as position and id.
        drawer.performItemClick(drawer.getAdapter().getView(feedback + drawer.getHeaderViewsCount(), null, drawer), feedback, feedback);
        // The main looper runs first so the drawer's screen change happens before the wait for the
        // workers.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.idle();

        // Two asks with no number, then the cancel from leaving the tab.
        assertEquals("[GetMobileTopUpUrl , GetMobileTopUpUrl , CancelGetUrl]", topUpRequests().toString());
        // The cancelled answer never reaches the view.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutTheEnginesFeatureThereIsNoTopUp() {
        MainActivity main = signedIn(false);
        assertNull(tab(main, "Top up"));
        assertFalse(callTypes(main).toString(), callTypes(main).contains("Top Up"));
        // Without the feature the engine is never asked.
        assertTrue(topUpRequests().isEmpty());
    }
}
