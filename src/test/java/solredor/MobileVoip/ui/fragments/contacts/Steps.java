package solredor.MobileVoip.ui.fragments.contacts;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.AppHost;

/** What the job tests share: waiting for the app's worker threads, and reading rows as shown. */
final class Steps {
    private Steps() {
    }

    /** The visible texts of one view with the given id in each row of the list. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A missing, adapterless or hidden list counts as no rows, so a wait for an empty list
        // also passes while it is hidden.
        if (list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE) return texts;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter without a convert view, so rows off screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row == null ? null : (TextView) row.findViewById(textId);
            // A row whose text view is hidden adds nothing, which can shorten the list against the
            // adapter's count.
            if (t != null && t.getVisibility() == View.VISIBLE) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** Clicks a row of the list as the user taps it. */
    static void tap(ListView list, int position) {
        // The clicked row is a fresh view from the adapter, not the one on screen.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        AppHost.idle();
    }

    /** All visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped; children follow their parent depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Presses the button with the given caption in the dialog shown last. */
    static void press(String caption) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), caption);
        // The error lists every visible text of the dialog to show what was there instead.
        if (button == null) throw new AssertionError("no button " + caption + " in " + texts(dialog.getWindow().getDecorView()));
        button.performClick();
        AppHost.idle();
    }

    private static View find(View view, String caption) {
        // Only Buttons match, so a label with the same caption is passed over; the first match
        // depth first wins.
        if (view instanceof android.widget.Button && caption.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), caption);
                if (found != null) return found;
            }
        return null;
    }
}
