/*
 * A single callback run once a shown custom view has been hidden.
 */
package com.talbeza.bookreader;

public interface CustomViewHiddenCallback {
    void onCustomViewHidden();
}
