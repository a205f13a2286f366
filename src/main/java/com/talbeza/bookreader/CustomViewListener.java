/*
 * Told to show a custom view in a frame, with a hiding callback, or to hide it.
 */
package com.talbeza.bookreader;

import android.widget.FrameLayout;

public interface CustomViewListener {
    void onShowCustomView(FrameLayout view, CustomViewHiddenCallback callback);

    void onHideCustomView();
}
