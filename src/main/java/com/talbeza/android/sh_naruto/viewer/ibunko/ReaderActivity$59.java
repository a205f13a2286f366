package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_naruto.util.ShareUtils;

class ReaderActivity$59 implements DialogInterface.OnClickListener {
    final ReaderActivity this$0;
    final Context val$context;
    final String val$excerpt;
    final String val$facebookText;
    final Bitmap val$image;

    ReaderActivity$59(ReaderActivity this$0, Context context, String str, Bitmap bitmap, String str2) {
        this.this$0 = this$0;
        this.val$context = context;
        this.val$excerpt = str;
        this.val$image = bitmap;
        this.val$facebookText = str2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped list position. 0 shares the excerpt and image to Twitter, 1 shares
        // the Facebook text, and 2 shares the excerpt to LINE. Other positions do nothing.
        switch (which) {
            case 0:
                ShareUtils.shareToTwitter(this.val$context, this.val$excerpt, this.val$image);
                return;
            case 1:
                ShareUtils.shareToFacebook(this.val$context, this.val$facebookText);
                return;
            case 2:
                ShareUtils.shareToLine(this.val$context, this.val$excerpt);
                return;
            default:
                return;
        }
    }
}
