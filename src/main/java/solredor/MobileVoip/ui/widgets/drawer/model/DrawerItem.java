/*
 * Holds what a drawer entry needs: a key, a title and an icon resource shown by DrawerAdapter, a
 * target class, and an optional click listener. Title and icon can change after creation; the key,
 * class and listener cannot.
 */
package solredor.MobileVoip.ui.widgets.drawer.model;

import android.view.View;

public class DrawerItem {

    private String key;
    private String title;
    private int iconRes;
    private Class<?> targetClass;
    private View.OnClickListener clickListener;

    public DrawerItem(String key, String title, int iconRes, Class<?> cls, View.OnClickListener clickListener) {
        this.key = key;
        this.title = title;
        this.iconRes = iconRes;
        this.targetClass = cls;
        this.clickListener = clickListener;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) { this.iconRes = iconRes; }

    public Class<?> getTargetClass() {
        return this.targetClass;
    }

    /**
     * Forwards the clicked view to the listener and does nothing when the item was built without
     * one.
     */
    public void handleClick(View view)  {
        if (this.clickListener != null) {
            this.clickListener.onClick(view);
        }
    }

}
