/*
 * Jumps the banner pager straight to the page whose position is stored in the tapped radio
 * button's tag.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.view.View;
import android.widget.RadioButton;

/**
 * ラジオボタンが押された時に呼ばれるリスナークラス
 */
public class TopBannerRadioClickListener implements View.OnClickListener {

    final TopBannerView bannerView;

    public TopBannerRadioClickListener(TopBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a RadioButton whose tag holds an Integer page position, because
        // the cast and the unboxing both depend on it.
        RadioButton rb = (RadioButton) v;
        // ラジオボタンに記録されたポジションのページに切り替える
        bannerView.viewPager.setCurrentItem((Integer)rb.getTag());
    }
}
