/*
 * Holds one list entry's title, info text, icon and arrow flag, and orders entries by title.
 */
package org.openintents.filemanager;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable {

    String title = "";
    String info = "";
    boolean showArrow = false;
    Drawable icon;
    private boolean selectable = true;

    public IconifiedText(String title, String info, Drawable icon,
            boolean hasMore) {
        this.icon = icon;
        this.title = title;
        this.info = info;
        this.showArrow = hasMore;
    }


    @Override
    public int compareTo(Object other) {
        IconifiedText otherText = (IconifiedText) other;
        // Case-sensitive title order; a null own title throws IllegalArgumentException, and the
        // cast above throws ClassCastException for any other type.
        if (this.title != null)
            return this.title.compareTo(otherText.title);
        else
            throw new IllegalArgumentException();
    }
}
