package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its drawable's aspect ratio at the offered width.
 */
public class imageview  extends ImageView {

    public imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public imageview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 300 with a 200x100 drawable gives a height of 150. With no
        // drawable, or one whose intrinsic width is 0 or less, the default ImageView
        // measurement is used.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = width * getDrawable().getIntrinsicHeight()
                / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
