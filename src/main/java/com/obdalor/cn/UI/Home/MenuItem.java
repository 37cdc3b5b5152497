/*
 * Holds the display data for one menu entry: icon resource, title, hint, subtitle, badge count,
 * click listener, a display mode and a checked flag, read and written through accessors.
 */
package com.obdalor.cn.UI.Home;

import android.view.View;

public class MenuItem {
    private int iconResId;
    /**
     * Title and hint start as empty text rather than null; subtitle stays null and badgeCount 0
     * because this class has no setters for them.
     */
    private CharSequence title = "";
    private CharSequence hint = "";
    private String subtitle;
    private int badgeCount;
    private View.OnClickListener clickListener;

    private int displayMode = 2;
    private boolean checked = false;
    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getHint() {
        return hint;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
