/*
 * Holds one contact filter option: an icon, a caption and a selection flag that callers toggle.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

public class ContactFilterItem {

    private String label;
    private Drawable icon;
    /**
     * Starts false in the constructor; only setSelected changes it.
     */
    private boolean selected;

    public ContactFilterItem(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
        selected = false;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
