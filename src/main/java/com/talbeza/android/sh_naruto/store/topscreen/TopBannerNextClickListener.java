/*
 * Advances the banner pager one page when tapped, wrapping from the last position back to position
 * 0.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.view.View;

/**
 * 「次へ」ボタンが押された時に呼ばれるリスナークラス
 */
public class TopBannerNextClickListener implements View.OnClickListener {

    final TopBannerView bannerView;

    public TopBannerNextClickListener(TopBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onClick(View v) {
        // 「次へ」ボタンが押された場合
        int nextItem = bannerView.viewPager.getCurrentItem() + 1;
        // With 3 items the count is 3000: from position 2999 the next index, 3000, is not below
        // the count, so the pager jumps to 0.
        if (nextItem < bannerView.adapter.getCount()) {
            bannerView.viewPager.setCurrentItem(nextItem);
        } else {
            // 末尾より後の場合は先頭のページにジャンプ
            bannerView.viewPager.setCurrentItem(0);
        }
    }
}
