package com.talbeza.android.sh_naruto.store;

import com.uphyca.android.loopviewpager.LoopViewPager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;

import java.util.ArrayList;

/**
 * 作家名からの検索指定(50音表)を表示する画面を表現するViewのクラスです。
 */
public class StoreSearchAuthorsListViewWithTabs extends BaseSearchProgressView {

    private StoreViewBuilder.BuildViewInfo buildInfo = null;

    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo i) {
            return StoreSearchAuthorsListViewWithTabs.create(i);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS;
        }
    };

    Context context3; // このViewの生成に使ったContext
    private OnLayoutCatchableLoopViewPager pager; // 50音fragment表示用viewpager
    StoreSearchIndexAuthorFragmentPagerAdapter pagerAdapter; // pagerに適用するアダプター

    /*
     * 項目ごとに色を戻すため、リストを用意
     */
    ArrayList<TextView> indexTextViews;
    ArrayList<LinearLayout> indexLayouts;

    /**
     * Builds the screen and its ten row pages. The adapter must exist before the loop, because the
     * loop fills its views array. The listener must be set before the pager is wired, so the first
     * page change already updates the index highlight.
     */
    public static StoreScreenBaseView create(final StoreViewBuilder.BuildViewInfo i){
        StoreSearchAuthorsListViewWithTabs myView = new StoreSearchAuthorsListViewWithTabs(i.context, i);
        myView.setManager(i.downloadManager, i.fileManager, i.databaseManager, i.purchaseContentsManager,
                i.downloadServiceManager, i.taskManager, i.networkConnection, i.accountManager, i.syncManager,
                i.coinManager);
        myView.buildInfo = i;
        myView.context3 = myView.getContext();
        myView.pagerAdapter = new StoreSearchIndexAuthorFragmentPagerAdapter(myView.buildInfo,myView);

        // 50音の行ごとに作家一覧Viewを生成してアダプターに設定
        StoreSearchIndexAuthorFragmentPagerAdapter adapter = myView.pagerAdapter;
        // There is one slot per entry of ROWS, so page j loads row ROWS[j]. For example, page 1
        // loads ka_gyou.
        for(int j = 0 ; j < adapter.views.length ; j++) {
            StoreSearchIndexAuthorListView tab = (StoreSearchIndexAuthorListView) StoreViewBuilder.getInstance()
                    .createView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW, adapter.buildInfo);
            tab.setParent(adapter.parentView);
            tab.setContenSortType(StoreSearchIndexAuthorListView.ROWS[j]);
            // The tag j lets the adapter find this page again with findViewWithTag(position)
            // instead of adding it a second time.
            tab.setTag(j);
            adapter.views[j] = tab;
        }

        final StoreSearchAuthorsListViewWithTabs tabs = myView;
        myView.pagerAdapter.listener = new StoreSearchIndexAuthorFragmentPagerAdapter.OnSelectedPageChangeListener() {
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
        };
        myView.pager = (OnLayoutCatchableLoopViewPager) myView.findViewById(R.id.pager_search_index);
        // A limit of 10 covers all ten rows, so swiping does not push any page out of the range
        // the pager keeps.
        myView.pager.setOffscreenPageLimit(10);
        myView.pager.setAdapter(myView.pagerAdapter);

        myView.pager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener() {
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
        });
        return myView;
    }


    private StoreSearchAuthorsListViewWithTabs(Context context, final StoreViewBuilder.BuildViewInfo i){
        super(context);
        this.buildInfo = i;

        RelativeLayout root = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_search_author_with_tabs, null);

        // With no title, the header keeps the text from the layout.
        if(i.title != null){
            TextView titleTextView = (TextView)root.findViewById(R.id.headerTitle);
            titleTextView.setText(i.title);
        }

        // The root must be added before the findViewById calls below, because they search this
        // view's children.
        this.addView(root);
        LinearLayout i1,i2,i3,i4,i5,i6,i7,i8,i9,i0;
        i1 = (LinearLayout)findViewById(R.id.layout_index_a_gyou);
        i2 = (LinearLayout)findViewById(R.id.layout_index_ka_gyou);
        i3 = (LinearLayout)findViewById(R.id.layout_index_sa_gyou);
        i4 = (LinearLayout)findViewById(R.id.layout_index_ta_gyou);
        i5 = (LinearLayout)findViewById(R.id.layout_index_na_gyou);
        i6 = (LinearLayout)findViewById(R.id.layout_index_ha_gyou);
        i7 = (LinearLayout)findViewById(R.id.layout_index_ma_gyou);
        i8 = (LinearLayout)findViewById(R.id.layout_index_ya_gyou);
        i9 = (LinearLayout)findViewById(R.id.layout_index_ra_gyou);
        i0 = (LinearLayout)findViewById(R.id.layout_index_wa_gyou);

        TextView n1,n2,n3,n4,n5,n6,n7,n8,n9,n0;
        n1 = (TextView)findViewById(R.id.index_a_gyou);
        n2 = (TextView)findViewById(R.id.index_ka_gyou);
        n3 = (TextView)findViewById(R.id.index_sa_gyou);
        n4 = (TextView)findViewById(R.id.index_ta_gyou);
        n5 = (TextView)findViewById(R.id.index_na_gyou);
        n6 = (TextView)findViewById(R.id.index_ha_gyou);
        n7 = (TextView)findViewById(R.id.index_ma_gyou);
        n8 = (TextView)findViewById(R.id.index_ya_gyou);
        n9 = (TextView)findViewById(R.id.index_ra_gyou);
        n0 = (TextView)findViewById(R.id.index_wa_gyou);

        // Both lists must follow ROWS order. List index j is the page index used for clicks and
        // for the highlight.
        indexTextViews = new ArrayList<TextView>();
        indexTextViews.add(n1);
        indexTextViews.add(n2);
        indexTextViews.add(n3);
        indexTextViews.add(n4);
        indexTextViews.add(n5);
        indexTextViews.add(n6);
        indexTextViews.add(n7);
        indexTextViews.add(n8);
        indexTextViews.add(n9);
        indexTextViews.add(n0);


        indexLayouts = new ArrayList<LinearLayout>();

        indexLayouts.add(i1);
        indexLayouts.add(i2);
        indexLayouts.add(i3);
        indexLayouts.add(i4);
        indexLayouts.add(i5);
        indexLayouts.add(i6);
        indexLayouts.add(i7);
        indexLayouts.add(i8);
        indexLayouts.add(i9);
        indexLayouts.add(i0);

        for(int j = 0 ; j < indexLayouts.size() ; j++){
            indexLayouts.get(j).setTag(j);
            indexLayouts.get(j).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager field is read when the click happens, not when the listener is
                    // made. This lets it see the pager that create() assigns after this
                    // constructor.
                    Integer tag = (Integer)v.getTag();
                    pager.setCurrentItem(tag);
                }
            });
        }
    }
}
