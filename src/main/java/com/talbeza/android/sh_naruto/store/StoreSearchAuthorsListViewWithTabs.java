/*
 * Shows an author index screen: ten kana-row labels above a looping pager whose pages are author
 * lists, one page per row. create() builds the view through the private constructor, which
 * inflates the layout and collects the labels and their tap areas. It then fills the pager adapter
 * with one StoreSearchIndexAuthorListView per row, each tagged with its page index. Tapping a
 * label moves the pager to that page. A page change reloads the page if its last load failed, then
 * restyles the labels so only the chosen one is highlighted. The label lists, the ROWS order and
 * the page indexes must stay in the same order.
 */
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

    /**
     * Builder entry that maps the STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS screen type to
     * create(), so builder-made screens of this type get their pager and child pages wired.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return StoreSearchAuthorsListViewWithTabs.create(buildViewInfo);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS;
        }
    };

    Context viewContext; // このViewの生成に使ったContext
    private OnLayoutCatchableLoopViewPager pager; // 50音fragment表示用viewpager
    StoreSearchIndexAuthorFragmentPagerAdapter pagerAdapter; // pagerに適用するアダプター

    /*
     * 項目ごとに色を戻すため、リストを用意
     */
    ArrayList<TextView> indexTextViews;
    /**
     * Filled in the constructor in the same order as indexTextViews; index j in either list is the
     * label for pager page j.
     */
    ArrayList<LinearLayout> indexLayouts;

    /**
     * Factory used by BUILDER. The order matters: the adapter and its child pages exist before
     * pager.setAdapter is called. The pager field is set only here, after the constructor has
     * already installed the label click listeners that read it at click time.
     */
    public static StoreScreenBaseView create(final StoreViewBuilder.BuildViewInfo buildViewInfo){
        StoreSearchAuthorsListViewWithTabs myView = new StoreSearchAuthorsListViewWithTabs(buildViewInfo.context, buildViewInfo);
        myView.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager,
                buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager,
                buildViewInfo.coinManager);
        myView.buildInfo = buildViewInfo;
        myView.viewContext = myView.getContext();
        myView.pagerAdapter = new StoreSearchIndexAuthorFragmentPagerAdapter(myView.buildInfo,myView);

        // 50音の行ごとに作家一覧Viewを生成してアダプターに設定
        StoreSearchIndexAuthorFragmentPagerAdapter adapter = myView.pagerAdapter;
        // One child list per slot of adapter.views: slot j gets row ROWS[j] and tag j. The adapter
        // later finds an already added page with findViewWithTag(position), so the tag and the
        // index must match.
        for(int j = 0 ; j < adapter.views.length ; j++) {
            StoreSearchIndexAuthorListView tab = (StoreSearchIndexAuthorListView) StoreViewBuilder.getInstance()
                    .createView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW, adapter.buildInfo);
            tab.setParent(adapter.parentView);
            tab.setContenSortType(StoreSearchIndexAuthorListView.ROWS[j]);
            tab.setTag(j);
            adapter.views[j] = tab;
        }

        final StoreSearchAuthorsListViewWithTabs tabs = myView;
        // Restyles the labels for the chosen page. Every label is first reset to the white circle,
        // normal size and unpressed colour, then the label at position gets the red circle,
        // selected size and white text. For position 2, labels 0, 1 and 3 to 9 end up plain and
        // label 2 is highlighted.
        myView.pagerAdapter.listener = new StoreSearchIndexAuthorFragmentPagerAdapter.OnSelectedPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                for (int j = 0; j < tabs.indexLayouts.size(); j++) {
                    tabs.indexTextViews.get(j).setBackgroundResource(R.drawable.circle_background_white);
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since that
                    // returns the dimension already converted to pixels.
                    tabs.indexTextViews.get(j).setTextSize(0, tabs.viewContext.getResources().getDimension(R.dimen.textsize_search_index_normal));
                    tabs.indexTextViews.get(j).setTextColor(tabs.getResources().getColor(R.color.color_index_search_none_pressed));
                }
                tabs.indexTextViews.get(position).setBackgroundResource(R.drawable.circle_background_red);
                tabs.indexTextViews.get(position).setTextSize(0, tabs.viewContext.getResources().getDimension(R.dimen.textsize_search_index_selected));
                tabs.indexTextViews.get(position).setTextColor(tabs.getResources().getColor(R.color.white));
            }
        };
        myView.pager = (OnLayoutCatchableLoopViewPager) myView.findViewById(R.id.pager_search_index);
        // A limit of 10 pages on each side of the current one is enough to cover all ten row
        // pages.
        myView.pager.setOffscreenPageLimit(10);
        myView.pager.setAdapter(myView.pagerAdapter);

        // Acts only when the position differs from selectedIndex, which starts at -1. The first
        // selection therefore always restyles the labels, and selecting the same page again does
        // nothing.
        myView.pager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                StoreSearchIndexAuthorFragmentPagerAdapter pagerAdapter = tabs.pagerAdapter;
                if (pagerAdapter.selectedIndex != position) {
                    pagerAdapter.selectedIndex = position;
                    // A page whose last load failed while its list was empty is loaded again from
                    // scratch when it is shown; getParentScreenView clears the error flag and the
                    // list before requesting.
                    if (pagerAdapter.views[position].hasError) {
                        pagerAdapter.views[position].getParentScreenView();
                    }
                    if (pagerAdapter.listener != null) {
                        pagerAdapter.listener.onPageSelected(position);
                    }
                }
            }
        });
        return myView;
    }


    /**
     * Private so the view is made only through create(), which finishes the wiring this
     * constructor leaves undone.
     */
    private StoreSearchAuthorsListViewWithTabs(Context context, final StoreViewBuilder.BuildViewInfo buildViewInfo){
        super(context);
        this.buildInfo = buildViewInfo;

        // Inflated without a parent and attached below with addView, which is why the findViewById
        // calls that follow can search this view.
        RelativeLayout root = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_search_author_with_tabs, null);

        // With no title supplied, the header keeps the layout's own text.
        if(buildViewInfo.title != null){
            TextView titleTextView = (TextView)root.findViewById(R.id.headerTitle);
            titleTextView.setText(buildViewInfo.title);
        }

        this.addView(root);
        LinearLayout aGyouLayout,kaGyouLayout,saGyouLayout,taGyouLayout,naGyouLayout,haGyouLayout,maGyouLayout,yaGyouLayout,raGyouLayout,waGyouLayout;
        aGyouLayout = (LinearLayout)findViewById(R.id.layout_index_a_gyou);
        kaGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ka_gyou);
        saGyouLayout = (LinearLayout)findViewById(R.id.layout_index_sa_gyou);
        taGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ta_gyou);
        naGyouLayout = (LinearLayout)findViewById(R.id.layout_index_na_gyou);
        haGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ha_gyou);
        maGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ma_gyou);
        yaGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ya_gyou);
        raGyouLayout = (LinearLayout)findViewById(R.id.layout_index_ra_gyou);
        waGyouLayout = (LinearLayout)findViewById(R.id.layout_index_wa_gyou);

        TextView aGyouIndex,kaGyouIndex,saGyouIndex,taGyouIndex,naGyouIndex,haGyouIndex,maGyouIndex,yaGyouIndex,raGyouIndex,waGyouIndex;
        aGyouIndex = (TextView)findViewById(R.id.index_a_gyou);
        kaGyouIndex = (TextView)findViewById(R.id.index_ka_gyou);
        saGyouIndex = (TextView)findViewById(R.id.index_sa_gyou);
        taGyouIndex = (TextView)findViewById(R.id.index_ta_gyou);
        naGyouIndex = (TextView)findViewById(R.id.index_na_gyou);
        haGyouIndex = (TextView)findViewById(R.id.index_ha_gyou);
        maGyouIndex = (TextView)findViewById(R.id.index_ma_gyou);
        yaGyouIndex = (TextView)findViewById(R.id.index_ya_gyou);
        raGyouIndex = (TextView)findViewById(R.id.index_ra_gyou);
        waGyouIndex = (TextView)findViewById(R.id.index_wa_gyou);

        indexTextViews = new ArrayList<TextView>();
        indexTextViews.add(aGyouIndex);
        indexTextViews.add(kaGyouIndex);
        indexTextViews.add(saGyouIndex);
        indexTextViews.add(taGyouIndex);
        indexTextViews.add(naGyouIndex);
        indexTextViews.add(haGyouIndex);
        indexTextViews.add(maGyouIndex);
        indexTextViews.add(yaGyouIndex);
        indexTextViews.add(raGyouIndex);
        indexTextViews.add(waGyouIndex);


        indexLayouts = new ArrayList<LinearLayout>();

        indexLayouts.add(aGyouLayout);
        indexLayouts.add(kaGyouLayout);
        indexLayouts.add(saGyouLayout);
        indexLayouts.add(taGyouLayout);
        indexLayouts.add(naGyouLayout);
        indexLayouts.add(haGyouLayout);
        indexLayouts.add(maGyouLayout);
        indexLayouts.add(yaGyouLayout);
        indexLayouts.add(raGyouLayout);
        indexLayouts.add(waGyouLayout);

        // Each tap area is tagged with its index, and the click handler reads the tag back and
        // pages there. Tapping the fourth label, tag 3, shows the ta_gyou page; the page change
        // listener then restyles the labels.
        for(int j = 0 ; j < indexLayouts.size() ; j++){
            indexLayouts.get(j).setTag(j);
            indexLayouts.get(j).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer tag = (Integer)v.getTag();
                    // pager is read here at click time; it stays null until create() assigns it
                    // after this constructor returns.
                    pager.setCurrentItem(tag);
                }
            });
        }
    }
}
