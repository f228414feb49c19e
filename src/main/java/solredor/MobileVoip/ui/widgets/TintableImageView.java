/*
 * Image view that tints its image with a colour state list and reapplies the matching colour
 * whenever its drawable state changes, such as on press or focus.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import solredor.VoipStunt.R;

public class TintableImageView extends ImageView {
    /**
     * Taken from the first attribute of the TintableImageView styleable or set through
     * setColorFilter; null means no automatic tinting.
     */
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        tint = a.getColorStateList(0);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (null != tint) {
            if (tint.isStateful())
                updateTint();
        }
    }

    /**
     * tint must not be null. A state with no matching colour uses 0 as the filter colour.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void updateTint() {
        // Calls ImageView's int overload, not the ColorStateList one, so the stored tint is not
        // replaced.
        this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0));
    }
}
