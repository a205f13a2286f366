/*
 * Told after pages scroll, with the current page areas as an array.
 */
package com.talbeza.bookreader;

public interface ScrollListener {
    void onPageScrolled(PageArea[] pageAreas);
}
