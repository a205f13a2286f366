// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its image view that loads a URL (it shows nothing). It loads no ads.
package com.jalreza.nativead.video;

import android.content.Context;
import android.widget.ImageView;

public class ImageViewAsync extends ImageView {
    public ImageViewAsync(Context context, String url) {
        super(context);
    }
}
