/*
 * Text view that loads its font from an app asset chosen by the style already set on it: the bold
 * asset for bold text and the default asset otherwise.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.VoipStunt.R;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        // Only a style of exactly BOLD picks the bold font; italic and bold-italic fall back to
        // the default asset.
        int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;

        if (style == Typeface.BOLD)
            setTypefaceFromAsset(getContext().getString(R.string.font_default_bold));
        else
            setTypefaceFromAsset(getContext().getString(R.string.font_default));
    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded.
     */
    public boolean setTypefaceFromAsset(String fontName) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
        } catch (Exception e) {
            Logger.debug("MobileVoip", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;
    }

}
