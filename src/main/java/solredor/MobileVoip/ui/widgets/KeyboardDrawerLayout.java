/*
 * Drawer layout that detects the soft keyboard opening or closing and tells the hosting
 * BaseActivity. On each measure it compares the window's visible frame with the display height. It
 * stores the new state and notifies the activity only when the result differs from the last one.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import solredor.MobileVoip.ui.activities.BaseActivity;

public class KeyboardDrawerLayout extends DrawerLayout {
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Rect visibleFrame = new Rect();
    private boolean keyboardVisible;

    public KeyboardDrawerLayout(Context context) {
        super(context);

        // Only this constructor seeds the state from the window; the others start at false, so a
        // keyboard that is already open is reported on the first measure.
        keyboardVisible = isKeyboardShown();
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean keyboardShown = isKeyboardShown();
        // Notifying requires the context to be a BaseActivity.
        if(keyboardShown != keyboardVisible) {
            keyboardVisible = keyboardShown;
            ((BaseActivity)getContext()).notifyKeyboardVisibility(keyboardShown);
        }
    }

    private boolean isKeyboardShown() {
        try {
            Activity context = (Activity)getContext();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Window window = context.getWindow();

            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            int heightDiff = 0;
            // Example: a display height of 1920 and a visible bottom of 1100 give 820, above 128;
            // a bottom of 0 leaves the difference at 0, so the keyboard counts as hidden.
            if (visibleFrame.bottom > 0)
                heightDiff = displayMetrics.heightPixels - visibleFrame.bottom;

            return heightDiff > 128; // a large height difference is taken to mean the soft keyboard is shown
        } catch (ClassCastException e) {
            return false;
        }
    }

}
