/*
 * Image button that gives its own touch feedback. A press paints a pressed background colour and,
 * unless an attribute turns it off, a tint over the image. Lifting or cancelling the touch removes
 * both.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import solredor.VoipStunt.R;

public class TintableImageButton extends ImageButton {

    /**
     * Read from the first attribute of the TintableImageButton styleable; only the two-argument
     * constructor reads it, so buttons built in code always tint.
     */
    boolean skipPressTint = false;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
        skipPressTint = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!skipPressTint)
                    this.setColorFilter(ContextCompat.getColor(getContext(), R.color.ButtonPressedTextTint));
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DialpadPressed));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!skipPressTint)
                    this.clearColorFilter();
                this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                break;
        }

        // The event still reaches ImageButton, so click handling is unchanged.
        return super.onTouchEvent(event);
    }
}
