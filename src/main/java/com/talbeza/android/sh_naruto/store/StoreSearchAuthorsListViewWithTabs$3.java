package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;

class StoreSearchAuthorsListViewWithTabs$3 implements StoreSearchIndexAuthorFragmentPagerAdapter.OnSelectedPageChangeListener {
    final /* synthetic */ StoreSearchAuthorsListViewWithTabs tabs;

    StoreSearchAuthorsListViewWithTabs$3(StoreSearchAuthorsListViewWithTabs searchAuthorsListViewWithTabs) {
        tabs = searchAuthorsListViewWithTabs;
    }

    @Override
    public final void onPageSelected(int i) {
        for (int j = 0; j < tabs.indexLayouts.size(); j++) {
            tabs.indexTextViews.get(j).setBackgroundResource(R.drawable.circle_background_white);
            // Unit 0 is pixels, which matches getDimension, since it already returns pixels. The
            // size is therefore not scaled twice.
            tabs.indexTextViews.get(j).setTextSize(0, tabs.context3.getResources().getDimension(R.dimen.textsize_search_index_normal));
            tabs.indexTextViews.get(j).setTextColor(tabs.getResources().getColor(R.color.color_index_search_none_pressed));
        }

        tabs.indexTextViews.get(i).setBackgroundResource(R.drawable.circle_background_red);
        tabs.indexTextViews.get(i).setTextSize(0, tabs.context3.getResources().getDimension(R.dimen.textsize_search_index_selected));
        tabs.indexTextViews.get(i).setTextColor(tabs.getResources().getColor(R.color.white));
    }
}
