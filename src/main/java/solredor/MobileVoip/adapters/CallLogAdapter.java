/*
 * Binds a list of call-log entries to list rows, one row per entry, showing a direction icon, an
 * optional phone number and a formatted date and time. getCount, getItem and getView all read the
 * list given to the constructor through getEntry, so a null list gives zero rows. Rows are
 * inflated from the layout passed in, or reused when the list view hands back a recycled view.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.VoipStunt.R;
import shared.MobileVoip.CallLogManager;

import java.text.DateFormat;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter {

    private Context context;
    private int rowLayout;
    private boolean showNumber;
    /**
     * These three hold the views of the row bound last; each getView call looks them up again and
     * overwrites them, so they carry nothing from one row to the next.
     */
    private TextView dateView;
    private TextView numberView;
    private ImageView typeIcon;
    private List<CallLogManager.CallLogEntry> items;

    /**
     * Goes through getEntry so item lookup follows the same null-list rule as getCount.
     */
    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    //region constructor
    public CallLogAdapter(Context context, int rowLayout, List<CallLogManager.CallLogEntry> items, boolean showNumber) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
        this.items = items;
        this.showNumber = showNumber;
        this.context = context;
    }
    //endregion

    //region Overrides
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public CallLogManager.CallLogEntry getEntry(int position) {
        // A position outside the list makes List.get throw.
        return items == null ? null : items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, parent, false);
        }

        final CallLogManager.CallLogEntry item = getEntry(position);
        if (item != null) {
            numberView = (TextView) convertView.findViewById(R.id.history_calls_row_textview_phonenumber);
            dateView = (TextView) convertView.findViewById(R.id.history_calls_row_textview_date);
            typeIcon = (ImageView)convertView.findViewById(R.id.history_details_calls_row_imageview_type);
            // Type 1 gets the incoming icon, 2 the outgoing one and 3 the missed one; any other
            // value leaves the icon the recycled row already showed.
            switch (item.type) {
                case 1:
                    typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp); break;
                case 2:
                    typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp); break;
                case 3:
                    typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
            }


            // The number line is removed from the layout (GONE) when showNumber is false or the
            // entry has no number.
            if (numberView != null)
                if (!showNumber || item.number == null || item.number.isEmpty())
                    numberView.setVisibility(View.GONE);
                else {
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setText(item.number);
                }

            // Uses the default locale's medium style for both the date part and the time part.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            dateView.setText(dateFormat.format(item.date.getTime()));
        }
        return convertView;
    }
    //endregion
}
