package com.talbeza.android.sh_naruto.store;

import com.uphyca.android.loopviewpager.LoopViewPager;

class StoreSearchAuthorsListViewWithTabs$4 extends LoopViewPager.SimpleOnPageChangeListener {
    final /* synthetic */ StoreSearchAuthorsListViewWithTabs tabs;

    StoreSearchAuthorsListViewWithTabs$4(StoreSearchAuthorsListViewWithTabs searchAuthorsListViewWithTabs) {
        tabs = searchAuthorsListViewWithTabs;
    }

    @Override
    public final void onPageSelected(int i) {

        StoreSearchIndexAuthorFragmentPagerAdapter jaSearchIndexAuthorFragmentPagerAdapter = tabs.pagerAdapter;
        if (jaSearchIndexAuthorFragmentPagerAdapter.selectedIndex != i) {
            jaSearchIndexAuthorFragmentPagerAdapter.selectedIndex = i;
            if (jaSearchIndexAuthorFragmentPagerAdapter.views[i].hasError) {
                jaSearchIndexAuthorFragmentPagerAdapter.views[i].getParentScreenView();
            }
            if (jaSearchIndexAuthorFragmentPagerAdapter.listener != null) {
                jaSearchIndexAuthorFragmentPagerAdapter.listener.onPageSelected(i);
            }
        }
    }
}
