/*
 * Holds the data for one row shown by SectionAdapter: title and subtitle text, and an image given
 * as a resource id or a URL. It also holds a marked flag that shows a badge and a header flag that
 * picks the header layout.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

public class ListItem {
    private CharSequence title = "";
    private CharSequence subtitle = "";
    /**
     * Zero means no resource image, and SectionAdapter loads nothing when this is 0 and the URL is
     * empty.
     */
    private int imageResId;
    private String imageUrl;
    private boolean marked = false;
    private boolean header = false;
    private boolean highlighted = false;

    public ListItem() {

    }



    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public String getImageUrl() {
        return imageUrl;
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

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isHeader() {
        return header;
    }

}
