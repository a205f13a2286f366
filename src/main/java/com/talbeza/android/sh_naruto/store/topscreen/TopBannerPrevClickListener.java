/*
 * Moves the banner pager back one page when tapped, wrapping from position 0 to the last position.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.view.View;

/**
 * 「前へ」ボタンが押された時に呼ばれるリスナークラス
 */
public class TopBannerPrevClickListener implements View.OnClickListener {

    final TopBannerView bannerView;

    public TopBannerPrevClickListener(TopBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onClick(View v) {
        // 「前へ」ボタンが押された場合
        int prevItem = bannerView.viewPager.getCurrentItem() - 1;
        // From position 0 the previous index is -1, so the pager jumps to getCount() - 1, which is
        // 2999 with 3 items.
        if (prevItem >= 0) {
            bannerView.viewPager.setCurrentItem(prevItem);
        } else {
            // 先頭より前の場合は末尾のページにジャンプ
            bannerView.viewPager.setCurrentItem(bannerView.adapter.getCount() - 1);
        }
    }
}
