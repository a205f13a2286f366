/*
 * Mutable record of one run of visible rows sharing a group index, filled and updated by
 * CustomItemDecoration during a single draw pass.
 */
package com.talbeza.android.sh_naruto.widget.recycelviewcustom;

public class GroupDraw {
    int henIndex;
    float top;
    float bottom;
    float itemHeight;
    int lastPosition;

    public GroupDraw(int henIndex, float top, float itemHeight, int position) {
        this.henIndex = henIndex;
        this.top = top;
        this.bottom = 0;
        this.itemHeight = itemHeight;
        this.lastPosition = position;
    }
}
