/*
 * Check box that sets the app's own checkbox drawable as its button in every constructor, so
 * instances made in code or inflated from a layout get the same look.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.VoipStunt.R;

public class CustomCheckBox extends CheckBox {

    public CustomCheckBox(Context context) {
        super(context);
        setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButtonDrawable(R.drawable.checkbox);
    }

}
