/*
 * Shows a popup list of call types next to an anchor view and reports the user's pick through
 * broadcasts. show fills the list from CallTypeProvider and sizes the sheet from the item count.
 * It places the sheet below the anchor, or above it when it would not fit, and then displays it.
 * Every close, whether by a pick or a touch outside, runs the dismiss listener, so the "gone"
 * broadcast follows any selection broadcast.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.NonWidgets.CallTypeProvider;
import solredor.MobileVoip.adapters.CallTypeAdapter;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class ActionSheet {
    private static ActionSheet instance = null;

    protected ActionSheet(){
    }

    /**
     * Creates the shared instance lazily on the first call; the constructor is protected, so
     * subclasses can still build their own.
     */
    public static ActionSheet getInstance() {
        if(instance == null) {
            instance = new ActionSheet();
        }
        return instance;
    }

    /**
     * yTop and viewHeight locate the anchor vertically, xLeft becomes the sheet's x offset, and
     * yBottom is taken off the screen height as space the sheet must stay clear of.
     */
    public void show(final BaseActivity activity, int yTop, int xLeft, int viewHeight, int yBottom) {
        final Dialog dialog = new Dialog(activity, R.style.AppTheme_ActionSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_calltype_selector);

        ArrayList<CallType> calltypes = CallTypeProvider.getInstance().buildCallTypes(activity, true);


        ListView actions = (ListView)dialog.findViewById(R.id.actionlist);
        actions.setAdapter(new CallTypeAdapter(activity, android.R.layout.simple_spinner_item, calltypes));
        actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final CallType ct = (CallType) parent.getItemAtPosition(position);
                // Only a non-empty value is broadcast; a null or blank entry just closes the
                // sheet.
                if (null != ct && null != ct.getValue() && false == ct.getValue().isEmpty()) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR");
                    intent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", ct.getValue());
                    activity.sendBroadcast(intent);
                }
                dialog.dismiss();
            }
        });

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Point size = new Point();
        display.getSize(size);
        float density = metrics.density;
        float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                activity.getResources().getDimension(R.dimen.spinner_line_height), metrics);
        // The density multiply and divide cancel, so height is the resolved dimension times the
        // item count: 48 px and 5 call types give 240.
        int height = (int) (lineHeight / density * calltypes.size());
        // show the sheet above the view when it would not fit below it
        boolean placeOnTop = yTop + viewHeight + height > size.y - yBottom;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = xLeft;
        // Example: yTop 1500, viewHeight 100, height 240, screen 1920 and yBottom 100 give 1840 >
        // 1820, so the sheet goes on top at y 1260.
        params.y = placeOnTop ? yTop - height : yTop + viewHeight;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(intent);
            }
        });
        dialog.show();
    }
}
