/*
 * Backs a navigation drawer list with DrawerItem objects. Each row is inflated from the hamburger
 * row layout, or a recycled row is reused, and shows the item's icon tinted with the
 * SlidingMenuIcon colour and its title. The adapter keeps the caller's list by reference, so
 * replaceItem and outside edits appear once the list is redrawn.
 */
package solredor.MobileVoip.ui.widgets.drawer.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.ui.widgets.drawer.model.DrawerItem;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes and reinserts at the same index, keeping every other item's position; position must
     * be within 0..size-1, or remove throws.
     */
    public void replaceItem(DrawerItem item, int position) {
        items.remove(position);
        items.add(position, item);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it stays the same when replaceItem swaps the item at
        // that index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled row is reused and all its content is set
        // again below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_hamburger_item, parent, false);
        }

        ImageView iconV = (ImageView) convertView.findViewById(R.id.hamburger_item_icon);
        TextView titleV = (TextView) convertView.findViewById(R.id.hamburger_item_title);

        iconV.setImageResource(items.get(position).getIconRes());
        // The tint is applied on every bind so recycled rows keep the same colour.
        iconV.setColorFilter(ContextCompat.getColor(context, R.color.SlidingMenuIcon));
        titleV.setText(items.get(position).getTitle());

        return convertView;
    }

}
