package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The span that displays the number of extra tokens, which is just a TextView.
 */
public class ExtraCountSpan extends ViewReplacementSpan {
    public String label = "";
    /**
     * textSize is in pixels. width caps the measured width of the label.
     */
    public ExtraCountSpan(int count, Context ctx, int textColor, int textSize, int width) {
        super(new TextView(ctx), width);
        TextView tv = (TextView) view;
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        setCount(count);
    }

    /**
     * For example, 3 shows "+3". The size is measured again on the next getSize, so a longer label
     * widens the span.
     */
    public void setCount(int extra) {
        label = "+" + extra;
        ((TextView) view).setText(label);
    }
}
