/*
 * Radio button that replaces its button graphic with the app's radiobutton drawable in each
 * constructor, so instances built from code or inflated from layouts all share that graphic.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.VoipStunt.R;

public class CustomRadioButton extends RadioButton {

    public CustomRadioButton(Context context) {
        super(context);
        setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButtonDrawable(R.drawable.radiobutton);
    }

}
