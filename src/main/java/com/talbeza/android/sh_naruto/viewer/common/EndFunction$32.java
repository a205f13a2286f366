package com.talbeza.android.sh_naruto.viewer.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.ShareUtils;

class EndFunction$32 implements DialogInterface.OnClickListener {
    final Bitmap val$bitmap;
    final String val$message;
    final String val$titleUrl;
    final EndFunction this$0;

    /**
     * Argument order: message, bitmap, then title URL.
     */
    EndFunction$32(EndFunction this$02, String str, Bitmap bitmap, String str2) {
        this.this$0 = this$02;
        this.val$message = str;
        this.val$bitmap = bitmap;
        this.val$titleUrl = str2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String event = null;
        // Index 0 shares to Twitter, 1 to Facebook and 2 to LINE. Facebook receives the title URL
        // and the others receive the message. Each share passes its own code: 7, 8 or 9.
        switch (which) {
            case 0:
                ShareUtils.shareToTwitterWithCode(this.this$0.activity, this.val$message, this.val$bitmap, 7);
                event = "Twitter";
                break;
            case 1:
                ShareUtils.shareToFacebookWithCode(this.this$0.activity, this.val$titleUrl, 8);
                event = "Facebook";
                break;
            case 2:
                ShareUtils.shareToLineWithCode(this.this$0.activity, this.val$message, 9);
                event = "LINE";
                break;
            // Any other index records a cancel. The analytics event is sent only when the
            // purchased item is found; otherwise handling returns.
            default:
                MGOnlineContentsListItem item = MGPurchaseContentsManager.getPurchasedItem(this.this$0.contentId);
                if (item != null) {
                    AnalyticsConfig.getAnalyticsAction().sendEvent("viewer", "read_more_by_share", "cancel", item.getContentId(), item.getName(), (String) null, (String) null);
                    break;
                } else {
                    return;
                }
        }
        // event stays null on the cancel path, so the share_read event only follows an actual
        // share.
        if (event != null) {
            MGAFInAppEventManager.getInstance((Context) this.this$0.activity).trackEventWithParam("share_read", "share_media", event);
        }
    }
}
