/*
 * An EditText whose constructors read a font name from the first MyCustomFont attribute and load
 * it from assets. If loading fails, the failure is logged at debug level and the field keeps its
 * default typeface.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import solredor.VoipStunt.R;
import solredor.MobileVoip.logging.Logger;

public class edittext  extends EditText {

    public edittext(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyCustomFont(context, attrs);
    }

    public edittext(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyCustomFont(context, attrs);
    }

    /**
     * The TypedArray is recycled only after the name has been used.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.MyCustomFont);
        String typeFaceName = styledAttrs
                .getString(0);
        setCustomFont(context, typeFaceName);
        styledAttrs.recycle();
    }

    /**
     * Returns false, leaving the typeface unchanged, when createFromAsset throws for any reason.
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
