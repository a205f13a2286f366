package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.view.View;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreUtils;

/**
 * There is no constructor. this$0, contentId and view must be assigned before the callback runs,
 * or it throws.
 */
class ReaderActivity$62 implements MGTaskManager.GetContentsListConnectionListener {
    ReaderActivity this$0;
    String contentId;
    View view;

    @Override // com.talbeza.android.sh_naruto.common.MGTaskManager.GetContentsListConnectionListener
    public final void onContentsListAcquired(int existCode, String urlScheme) {
        // The views of a finishing activity are left untouched.
        if (this.this$0.isFinishing()) {
            return;
        }

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.contentId);

        // The button is hidden for an unknown, unavailable or purchase-locked item, or for a
        // hidden item without a subscription.
        if (item == null || !StoreUtils.isAvailable(item) || StoreConfig.isPurchaseLocked(item) || (item.hiddenContent && !item.isSubscribed())) {
            this.view.setVisibility(View.INVISIBLE);
            return;
        }

        // For right page direction the button just shows. Otherwise the code below may hide it and
        // reveal the other button with swapped artwork.
        if (this.this$0.isPageDirectionRight()) {
            this.view.setVisibility(View.VISIBLE);
            return;
        }

        // 前後のどちらかの漫画が無い場合はこのボタンを非表示にする
        if (!this.this$0.hasBeforeContent || !this.this$0.hasNextContent) {
            this.view.setVisibility(View.INVISIBLE);
        }
        // ページ送り方向が逆の場合は反対側のボタンを表示し、画像を入れ替える
        if (this.this$0.nextButton == this.view) {
            this.this$0.beforeButton.setVisibility(View.VISIBLE);
            this.this$0.beforeButton.setBackgroundResource(R.drawable.btn_next_right);
        }
        if (this.this$0.beforeButton == this.view) {
            this.this$0.nextButton.setVisibility(View.VISIBLE);
            this.this$0.nextButton.setBackgroundResource(R.drawable.btn_before_right);
        }

    }
}
