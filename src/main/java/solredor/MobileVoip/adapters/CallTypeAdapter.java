package solredor.MobileVoip.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.CallType;
import solredor.VoipStunt.R;

import java.util.ArrayList;

/**
 * Spinner adapter for call types; the closed view and the dropdown rows use the same layout and
 * binding.
 */
public class CallTypeAdapter extends ArrayAdapter<CallType>{

    Context context;
    private ArrayList<CallType> items;

    //region constructor
    public CallTypeAdapter(Context context, int resource, ArrayList<CallType> items) {
        super(context, resource, items);
        this.items=items;
        this.context=context;
    }
    //endregion

    //region Overrides
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (v != null) {
            CallType item = items.get(position);

            if (item != null) {
                ImageView icon = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView label = (TextView) v.findViewById(R.id.calltype_action_name);

                icon.setImageDrawable(item.getDrawable());
                // The tint is applied after each icon is set, so every row gets the same dropdown
                // icon colour.
                icon.setColorFilter(ContextCompat.getColor(this.context, R.color.DropdownlistIcon));
                label.setText(item.getLabel());
            }
        }

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (v != null) {
            // A null item leaves the recycled row showing its previous icon and label.
            CallType item = items.get(position);

            if (item != null) {
                ImageView icon = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView label = (TextView) v.findViewById(R.id.calltype_action_name);

                icon.setImageDrawable(item.getDrawable());
                icon.setColorFilter(ContextCompat.getColor(this.context, R.color.DropdownlistIcon));
                label.setText(item.getLabel());
            }
        }

        return v;
    }
    //endregion
}
