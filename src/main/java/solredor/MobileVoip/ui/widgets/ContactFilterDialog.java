/*
 * Shows the contact filters from a string-array resource as a list in an action-sheet style
 * dialog, with the filter currently set in contactsSync marked as selected. The constructor builds
 * the dialog and its list, but nothing appears until showAt sizes and places the window. showAt
 * also registers a dismiss listener that broadcasts when the sheet goes away. Tapping an entry
 * with a label selects it, logs an analytics event, broadcasts the label and closes the dialog.
 * Each call to create builds a new dialog and overwrites the static instance.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.ContactFilterItem;
import solredor.MobileVoip.adapters.FilterAdapter;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.PhoneDataContract;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class ContactFilterDialog {

    private BaseActivity activity = null;
    private ArrayList<ContactFilterItem> filters = null;
    private Dialog dialog = null;

    /**
     * Set to the newest dialog by each call to create.
     */
    private static ContactFilterDialog instance = null;

    protected ContactFilterDialog(BaseActivity activity){
        this.activity = activity;

        setUpDialog();
    }

    public static ContactFilterDialog create(BaseActivity activity){
        instance = new ContactFilterDialog(activity);

        return instance;
    }

    private void setUpDialog(){
        dialog = new Dialog(this.activity, R.style.AppTheme_ActionSheet);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.dialog_contactfilter_selector);

        // Must run before the selection below, because the filter list is indexed by the enum
        // ordinal.
        filters = loadFilters();

        final ListView dialogListView = (ListView) dialog.findViewById(R.id.contact_filter_list);

        // Select current filter
        PhoneDataContract.ContactFilterType selectedView = this.activity.getMobileVoipApplication().contactsSync.getContactView();
        // Relies on the string-array order matching ContactFilterType order: the filter at ordinal
        // n is the nth array entry. The array needs at least ordinal + 1 entries, or get throws
        // IndexOutOfBoundsException.
        filters.get(selectedView.ordinal()).setSelected(true);

        Logger.info("FILTER", "[" + getClass().getName() + "] > createDialog(),selectedView: " + selectedView.name() + ", pos: " + selectedView.ordinal() );

        final Adapter adapter = new FilterAdapter(activity, android.R.layout.simple_spinner_item, filters);
        dialogListView.setAdapter((ListAdapter) adapter);

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> tv, View listItemFirstItemView, int listItemIndex, long arg3)
            {
                ContactFilterItem filterItem = (ContactFilterItem) tv.getItemAtPosition(listItemIndex);

                // Entries with a null or empty label skip selection, analytics and the broadcast,
                // but the dialog still closes below.
                if (filterItem != null && filterItem.getLabel() != null && !filterItem.getLabel().isEmpty()) {

                    ((FilterAdapter) adapter).selectItem(listItemIndex);
                    ((FilterAdapter) adapter).notifyDataSetChanged();

                    activity.getServices().trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_Contacts),
                            activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterBegin)
                                    + filterItem.getLabel()
                                    + activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterEnd),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    // Receivers of this action read the chosen filter's label from the
                    // SELECTED_FILTER extra.
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                    intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filterItem.getLabel());
                    activity.sendBroadcast(intent);
                }

                // Cancelling also fires the dismiss listener from showAt, so the GONE broadcast
                // follows the filter broadcast.
                dialog.cancel();
            }
        });
    }

    public ArrayList<ContactFilterItem> loadFilters(){
        // The lock is held for the whole build, and the finally block releases it even if a
        // resource lookup throws.
        CLock.getInstance().myLock();
        ArrayList<ContactFilterItem> items = new ArrayList<ContactFilterItem>();

        try{
            String[] names = activity.getResources().getStringArray(R.array.possible_contact_filters);

            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    // Each item loads its own unchecked radio drawable, and all items start
                    // unselected.
                    Drawable icon = activity.loadDrawable(R.drawable.btn_radio_unchecked_24dp);
                    items.add(new ContactFilterItem(icon, names[i]));
                }
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }

        return items;
    }

    public void showAt(int y, int x, int heightOffset, int spacerHeight)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Point size = new Point();
        display.getMetrics(dm);
        display.getSize(size);

        float dp_5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                activity.getResources().getDimension(R.dimen.spinner_line_height), dm);

        float dp = dp_5 / dm.density;

        // List height is the row height times the filter count. With 4 filters and a row value of
        // 48, the list is 192 pixels tall. With no filters it is 0.
        int listviewHeight = (int) ((filters != null ? filters.size() : 0) * dp);

        int top = y + heightOffset;
        // Open above the anchor when the list would not fit below it
        if (top + listviewHeight > size.y - spacerHeight)
        {
            // For example, with a 1920 pixel screen, spacerHeight 150, y 1600, heightOffset 60 and
            // a 192 pixel list: top is 1660, 1660 + 192 = 1852 exceeds 1770, so top becomes 1600 -
            // 192 = 1408.
            top = y - listviewHeight;
        }

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // With TOP|START gravity, params.x and params.y are offsets from the window's top-left
        // corner.
        params.gravity = Gravity.TOP | Gravity.START;
        // Moves the left edge left of x by the selection width plus 4 pixels.
        params.x = x - (int)activity.getResources().getDimension(R.dimen.contactfilter_selection_width) - 4;
        params.y = top;

        // Each showAt replaces the previous listener. Cancel and dismiss both end up here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(intent);
            }
        });

        Logger.info("FILTER", "[" + getClass().getName() + "] > showActionSheet(), x: " + params.x + ", y: " + params.y);
        dialog.show();
    }

    /**
     * Uses cancel, so the dismiss listener's GONE broadcast still fires.
     */
    public void dismiss(){
        dialog.cancel();
    }
}
