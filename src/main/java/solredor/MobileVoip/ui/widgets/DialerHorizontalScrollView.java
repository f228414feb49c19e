/*
 * Horizontal scroll view that, whenever its size changes, asks its first DialerEditText child to
 * lay out again, so that child picks up the new parent width it measures against.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class DialerHorizontalScrollView extends HorizontalScrollView {

    private View lastEditChild = null;

    public DialerHorizontalScrollView(Context context) {
        super(context);
    }

    public DialerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialerHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The request is posted so that it runs after the current layout pass. The runnable reads
        // lastEditChild when it runs, which holds the child found in the latest size change.
        for (int i = 0; i < this.getChildCount(); i++) {
            lastEditChild = this.getChildAt(i);
            if (lastEditChild instanceof DialerEditText) {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        lastEditChild.requestLayout();
                    }
                });
                return;
            }
        }

    }
}
