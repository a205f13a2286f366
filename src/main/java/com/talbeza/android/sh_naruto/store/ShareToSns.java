/*
 * Runs the share action matching the item tapped in the series share dialog, using the text, cover
 * bitmap and app URL captured when the dialog was built. Item 0 shares the text with the image,
 * item 1 shares only the URL, and item 2 shares only the text. Any other position does nothing.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_naruto.util.ShareUtils;

/** SNSへの作品共有 */
class ShareToSns implements DialogInterface.OnClickListener{

    final SeriesActivity activity;
    final Context context;
    final String text;
    final Bitmap bitmap;
    final String url;

    ShareToSns(SeriesActivity activity, Context context, String text, Bitmap bitmap, String url) {
        this.activity = activity;
        this.context = context;
        this.text = text;
        this.bitmap = bitmap;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions follow the order of items in the default_share_sns array passed to setItems.
        switch (which) {
            case 0:
                ShareUtils.shareToTwitter(context, this.text, this.bitmap);
                break;
            case 1:
                ShareUtils.shareToFacebook(context, this.url);
                break;
            case 2:
                ShareUtils.shareToLine(context, this.text);
                break;
        }
    }
}
