/*
 * Token-entry field for contacts: each token is a ContactEntry shown as an inflated label holding
 * the entry's name. Free text typed by the user becomes a ContactEntry whose first two values are
 * both that text.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.sms.CallControlUi;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipStunt.R;

public class ContactsTextView extends TokenCompleteTextView {
    @Override
    protected View getViewForObject(Object object) {
        return createSelectedView((CallControlUi.ContactEntry) object);
    }

    @Override
    protected Object objectFromText(String text) {
        return createContact(text);
    }

    public ContactsTextView(Context context) {
        super(context);
    }
    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ContactsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates against the parent for layout params but without attaching it; the layout's root
     * must be a TextView or the cast fails.
     */
    protected View createSelectedView(CallControlUi.ContactEntry number) {
        TextView view = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.contactslistview_selected, (ViewGroup) getParent(), false);
        view.setText(number.name);
        return view;
    }

    protected CallControlUi.ContactEntry createContact(String number) {
        return new CallControlUi.ContactEntry(number, number,  null);
    }
}
