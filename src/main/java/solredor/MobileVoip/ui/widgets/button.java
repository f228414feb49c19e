/*
 * Both constructors read the font name from the XML attributes and pass it to setCustomFont. If
 * the asset cannot be loaded, the failure is logged at debug level and the button keeps its
 * default typeface. setCustomFont is public, so callers can also change the font after inflation.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import solredor.VoipStunt.R;
import solredor.MobileVoip.logging.Logger;

/**
 * Button whose typeface is loaded from an asset named by the first R.styleable.MyCustomFont
 * attribute.
 */
public class button extends Button {

    public button(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyCustomFont(context, attrs);
    }

    public button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.MyCustomFont);
        String typeFaceName = styledAttrs
                .getString(0);
        setCustomFont(context, typeFaceName);
        styledAttrs.recycle();
    }

    /**
     * Returns true only when the asset loaded and was applied. Any exception, including one from a
     * missing attribute, gives false and no change.
     */
    public boolean setCustomFont(Context context, String typeFaceName) {
        Typeface typeFace;
        try {
            typeFace = Typeface.createFromAsset(context.getAssets(),
                    typeFaceName);
        } catch (Exception e) {
            Logger.debug("MobileVoip", "Could not get typeface: "+e.getMessage());
            return false;
        }
        setTypeface(typeFace);
        return true;
    }

}
