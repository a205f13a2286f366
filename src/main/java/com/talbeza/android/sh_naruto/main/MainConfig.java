/*
 * Builds, once at class load, the ordered list of pages for MainActivity's ViewPager, in which a
 * page's index is its pager position. At present it holds a single page: a STORE_FRAGMENT built
 * with STORE_TOP_VIEW parameters.
 */
package com.talbeza.android.sh_naruto.main;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreTopFragmentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *MainActivityのViewPagerにセットされるFragmentに関与するクラス
 */
class MainConfig {

    static class PagerInfo {
        final int titleResId;
        final MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo;

        PagerInfo(MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo) {
            // Every PagerInfo gets this same title resource, whatever fragment it describes.
            this.titleResId = R.string.store_toolbar_top;
            this.fragmentInfo = fragmentInfo;
        }
    }

    // ここにPagerに表示するFragmentの順番に追加していく
    static final List<PagerInfo> pagerInfos = new ArrayList<>();
    static {
        StoreTopFragmentInfo fragmentParams = new StoreTopFragmentInfo(StoreConfig.StoreScreenType.STORE_TOP_VIEW);
        MainPagerFragmentBuilder.BuildFragmentInfo buildFragmentInfo = new MainPagerFragmentBuilder.BuildFragmentInfo(MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, fragmentParams);
        pagerInfos.add(new PagerInfo(buildFragmentInfo));
    }
}
