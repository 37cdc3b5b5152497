/*
 * Mutable holder for one settings-style menu row, filled by the caller and read by MenuItemAdapter
 * when it binds that row.
 */
package com.obdalor.cn.UI.WatchManager;

import android.view.View;

public class MenuItem {

    /**
     * An icon resource of 0 means no icon, and the adapter skips setting the image.
     */
    private int iconRes;
    /**
     * Title and subtitle start as empty text rather than null.
     */
    private CharSequence title = "";
    private CharSequence subtitle = "";
    /**
     * The adapter attaches clickListener only while this is true, so a row without the arrow
     * cannot be tapped.
     */
    private boolean showArrow = false;
    private View.OnClickListener clickListener;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
