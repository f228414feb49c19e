/*
 * Lists a contact's phone numbers with label, a preferred-number marker and an optional
 * highlighted row. The constructor sorts the list and, when hosted by the contact details
 * fragment, resets that fragment's remembered position if it lies past the list. getView marks the
 * row at that position and highlights the row set through setSelectedPosition.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.PhoneNumberItem;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberItem> {

    Context context;
    private TabBaseFragment fragment;
    /**
     * -1 means no row is highlighted; setSelectedPosition only stores the value, so rows change
     * when they are next bound.
     */
    private int selectedPosition;
    private ArrayList<PhoneNumberItem> phones;
    private int rowLayout;

    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    public PhoneNumberAdapter(Context context, int rowLayout, ArrayList<PhoneNumberItem> phones, TabBaseFragment fragment) {
        super(context, rowLayout, phones);
        this.phones=phones;
        this.context=context;
        // Sorts the caller's list in place; the superclass holds the same list, so getView
        // positions follow the sorted order.
        Collections.sort(this.phones);
        this.rowLayout = rowLayout;
        this.fragment = fragment;
        // The details-fragment handling applies only when the fragment's class is exactly
        // ContactDetailsFragment, not a subclass.
        if (fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
            ContactDetailsFragment detailsFragment = (ContactDetailsFragment) fragment;

            // A remembered position above the list size is reset to 0, for example 5 with three
            // numbers; a position equal to the size is kept.
            if (phones.size() < detailsFragment.getLastPosition())
                detailsFragment.setLastPosition(0);
        }

        selectedPosition=-1;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(rowLayout, parent, false);
        }

        PhoneNumberItem item = phones.get(position);

        if (item != null) {
            TextView number = (TextView) v.findViewById(R.id.phone_row_text);
            TextView label = (TextView) v.findViewById(R.id.phone_row_text_label);
            ImageView prefered = (ImageView) v.findViewById(
                fragment.getAppResources().getIdentifier("phone_row_image", "id", this.context.getPackageName()));
            // On a freshly inflated row the marker's original background is saved in its tag, so a
            // recycled row can restore it when it is not the remembered position.
            if (convertView == null && prefered != null)
                prefered.setTag(prefered.getBackground());

            if (number != null) {
                label.setText(item.label);
                number.setText(item.number);
                if (fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
                    // The radio background is set on the matching row; other rows get back the
                    // background the view was inflated with.
                    if (((ContactDetailsFragment) fragment).getLastPosition() == position && prefered != null)
                        prefered.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
                    else if (prefered != null)
                        prefered.setBackgroundDrawable((Drawable) prefered.getTag());
                }
            }

            ImageView option = (ImageView) v.findViewById(R.id.listview_row_contactdetails_detail_show_options);
            if (option != null)
                option.setColorFilter(ContextCompat.getColor(this.context, R.color.ContentImage));

            // The highlighted row gets the drop-down background colour; every other row, and every
            // row when none is selected, is made transparent, clearing colours left on recycled
            // views.
            if (this.selectedPosition != -1) {
                if (this.selectedPosition == position)
                    v.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DropdownlistBackground));
                else
                    v.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
            }
            else
                v.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
        }

        return v;
    }
}
