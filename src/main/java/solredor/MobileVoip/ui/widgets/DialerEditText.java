/*
 * Dialer edit text that, when placed inside a horizontal scroll view, takes its measured width
 * from the scroll view's own measured width.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

public class DialerEditText extends EditText {

    public DialerEditText(Context context) {
        super(context);
    }

    public DialerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Override and set measured width to be equal to the parent's width.
        View parent = (View) this.getParent();
        // Outside a HorizontalScrollView both measure specs pass to setMeasuredDimension
        // unchanged. Inside one, the width is only current once the parent has been measured
        // again.
        int finalWidth = widthMeasureSpec;

        if (parent != null && parent instanceof HorizontalScrollView) { // just a safety check
            finalWidth = parent.getMeasuredWidth();
        }

        setMeasuredDimension(finalWidth, heightMeasureSpec);
    }
}
