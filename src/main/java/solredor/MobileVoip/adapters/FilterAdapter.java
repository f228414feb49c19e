/*
 * Shows contact filter choices in a spinner and highlights whichever item is flagged as selected.
 * getView and getDropDownView both bind through buildRowView, and selectItem changes which item
 * carries the flag.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.ContactFilterItem;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class FilterAdapter extends ArrayAdapter<ContactFilterItem> {

    /**
     * The same list the superclass holds; selectItem changes its items' flags in place.
     */
    private ArrayList<ContactFilterItem> items;
    Context context;

    //region constructor
    public FilterAdapter(Context context, int resource, ArrayList<ContactFilterItem> items)
    {
        super(context, resource, items);
        this.items=items;
        this.context=context;
    }
    //endregion

    //region Overrides
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildRowView(position, convertView, parent);
    }
    //endregion

    public void selectItem(int position) {
        // Selects the item at position and clears every other one, so at most one item is
        // selected; a position outside the list clears them all. Only the flags change here; rows
        // show the new state the next time they are bound.
        int x=0;
        for (ContactFilterItem item : items) {
            if (x == position)
                item.setSelected(true);
            else
                item.setSelected(false);
            x++;
        }
    }

    /**
     * Inflates the filter row layout when no recycled view is given, then binds the item's label
     * and colours.
     */
    private View buildRowView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.action_contact_filter, parent, false);
        }
        if (v != null) {
            ContactFilterItem item = items.get(position);

            if (item!= null) {
                TextView name = (TextView) v.findViewById(R.id.action_filter_name);
                name.setText(item.getLabel());

                // Both branches set the selected state, background and text colour, so a recycled
                // view never keeps the previous item's highlight.
                if (item.isSelected()) {
                    v.setSelected(true);
                    v.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DropdownlistSelected));
                    name.setTextColor(ContextCompat.getColor(this.context, R.color.ListTextSelected));
                }
                else {
                    v.setSelected(false);
                    v.setBackgroundColor(ContextCompat.getColor(this.context,R.color.DropdownlistBackground));
                    name.setTextColor(ContextCompat.getColor(this.context, R.color.ListText));
                }
            }
        }
        return v;
    }
}
