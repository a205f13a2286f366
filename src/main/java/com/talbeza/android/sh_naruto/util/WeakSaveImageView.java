/*
 * Keeps ImageViews in a map keyed by int id until clearAndRelease unbinds each one through
 * ImageViewUtil and empties the map.
 */
package com.talbeza.android.sh_naruto.util;

import android.widget.ImageView;

import com.talbeza.android.util.ImageViewUtil;

import java.util.HashMap;

/**
 * ImageViewを弱参照で保持する
 * 処理が終わったときにclearAndRelease()を呼ぶことが必須です
 */
public class WeakSaveImageView {
    /**
     * Held until clearAndRelease(), so every stored view is unbound there.
     */
    private final HashMap<Integer, ImageView> imageViews = new HashMap<Integer, ImageView>();
    public final void putImageView(int id, ImageView imageView) {
        // A second put with the same id replaces the earlier view, and that view is then never
        // unbound here.
        imageViews.put(id, imageView);
    }

    public final void clearAndRelease() {
        // ImageViewに表示してある画像を消してImageViewの参照を開放する
        for (int id : imageViews.keySet()) {
            ImageView iv = imageViews.get(id);
            if (iv != null) {
                // A null value, stored through put, is skipped rather than unbound.
                ImageViewUtil.unbindImageView(iv);
            }
        }
        imageViews.clear();
    }
}
