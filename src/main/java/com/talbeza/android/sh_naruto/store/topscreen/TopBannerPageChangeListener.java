/*
 * Keeps the page-indicator radio buttons in step with the ViewPager by checking the button that
 * matches the selected page, and ignores scroll callbacks.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPagerのページが変更された時に呼ばれるリスナークラス
 */
public class TopBannerPageChangeListener implements ViewPager.OnPageChangeListener {

    final TopBannerView bannerView;
    final int countItem;

    public TopBannerPageChangeListener(TopBannerView bannerView, int countItem) {
        this.bannerView = bannerView;
        this.countItem = countItem;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * countItem is the number of real items, so the remainder maps a looped position onto its
     * button: with 3 items, position 1234 checks button 1234 % 3 = 1.
     */
    @Override
    public void onPageSelected(int position) {
        // 表示されたページに対応するラジオボタンを選択状態にする
        RadioButton rb = bannerView.radioButtons.get(position % countItem);
        if (rb != null) {
            rb.setChecked(true);
        }
    }
}
