/*
 * Callback interface, marked for native use, that receives each created Bitmap.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

@UsedByNative
public interface BitmapReceiver {
    @UsedByNative
    void onBitmapCreated(Bitmap bitmap);
}
