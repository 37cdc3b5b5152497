/*
 * Plain holder for one chat menu entry: an integer id, a title and a click listener, each with a
 * getter and setter and no other logic.
 */
package com.obdalor.cn.UI.Chat;

import android.view.View;

public class ChatMenuItem {
    private int itemId;
    private CharSequence title;
    private View.OnClickListener clickListener;

    /**
     * A new item starts with id 0 and an empty title, while the listener stays null until set, so
     * readers of getClickListener must check for null.
     */
    public ChatMenuItem() {
        itemId = 0;
        title = "";
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
