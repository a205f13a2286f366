/*
 * Shows series split across ten pages in a looping pager, with a row of ten index labels above it
 * that act as tabs. The builder creates one StoreSearchIndexSeriesListView for each pager slot,
 * gives it the row from alphabetRows at the same index, and loads a page only when it is first
 * selected. A page change updates pagerAdapter.currentPosition and restyles the labels through the
 * adapter's listener, and tapping a label moves the pager. Page i, label i and layout i all refer
 * to the same row, so the two lists and the page array must stay in the same order and length.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;

/**
 * 五十音の行ごとのタブでシリーズ一覧を切り替えて表示する画面です。
 */
public class StoreSearchSeriesListViewWithTabs extends BaseSearchProgressView {

    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            final StoreConfig.StoreScreenType storeScreenType = getScreenType();

            final StoreSearchSeriesListViewWithTabs view = new StoreSearchSeriesListViewWithTabs(buildViewInfo.context, buildViewInfo);
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager,
                    buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager,
                    buildViewInfo.syncManager, buildViewInfo.coinManager);
            view.buildInfo = buildViewInfo;

            view.viewContext = view.getContext();

            // The pager adapter receives the shared build info and this view as the parent that
            // each page view is attached to.
            view.pagerAdapter = new StoreSearchIndexSerialsFragmentPagerAdapter(view.buildInfo, view);
            // 各行のシリーズ一覧画面を生成する
            StoreSearchIndexSerialsFragmentPagerAdapter adapter = view.pagerAdapter;
            // The number of pages is the length of adapter.views; alphabetRows is read with the
            // same index, so it needs at least that many entries. Every page is built from the
            // same adapter.buildInfo and differs only in its sort row and its tag.
            for (int i = 0; i < adapter.views.length; i++) {
                StoreSearchIndexSeriesListView indexView = (StoreSearchIndexSeriesListView) StoreViewBuilder.getInstance()
                        .createView(StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW, adapter.buildInfo);
                indexView.setParent(adapter.parentView);
                indexView.setContenSortType(StoreSearchIndexSeriesListView.alphabetRows[i]);
                indexView.setTag(Integer.valueOf(i));
                adapter.views[i] = indexView;
            }

            view.pagerAdapter.listener = new StoreSearchIndexSerialsFragmentPagerAdapter.OnSelectedPageListener() {
                @Override
                public void onPageSelected(int position) {
                    // The loop runs over indexLayouts.size() but restyles indexTextViews, which
                    // works because both lists hold the same ten entries; position also indexes
                    // indexTextViews, so the page count must not exceed ten.
                    for (int i = 0; i < view.indexLayouts.size(); i++) {
                        view.indexTextViews.get(i).setBackgroundResource(R.drawable.circle_background_white);
                        view.indexTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, view.viewContext.getResources().getDimension(R.dimen.textsize_search_index_normal));
                        view.indexTextViews.get(i).setTextColor(view.getResources().getColor(R.color.color_index_search_none_pressed));
                    }

                    // The selected label gets the red circle, the larger selected text size and
                    // white text; all other labels were reset to the normal style above.
                    view.indexTextViews.get(position).setBackgroundResource(R.drawable.circle_background_red);
                    view.indexTextViews.get(position).setTextSize(TypedValue.COMPLEX_UNIT_PX, view.viewContext.getResources().getDimension(R.dimen.textsize_search_index_selected));
                    view.indexTextViews.get(position).setTextColor(view.getResources().getColor(R.color.white));
                }
            };

            // 変数pagerに、 パーツを配置
            view.pager = (OnLayoutCatchableLoopViewPager) view.findViewById(R.id.pager_search_index);
            // 変数pagerに、 FragmentPagerAdapterクラスを紐付ける
            view.pager.setOffscreenPageLimit(10);
            // The offscreen limit of ten keeps up to ten pages on each side of the current one,
            // which covers every row page.
            view.pager.setAdapter(view.pagerAdapter);
            // 変数pagerに、 ページ切替時のリスナーを登録
            view.pager.setOnPageChangeListener(new LoopViewPager.SimpleOnPageChangeListener() {
                @Override
                public final void onPageSelected(int position) {
                    StoreSearchIndexSerialsFragmentPagerAdapter pagerAdapter = view.pagerAdapter;
                    // Selecting the page that is already current is ignored, so it is neither
                    // reloaded nor restyled.
                    if (pagerAdapter.currentPosition != position) {
                        pagerAdapter.currentPosition = position;
                        // 未読込のページなら読み込む
                        if (pagerAdapter.views[position].lastCount == 0) {
                            pagerAdapter.views[position].reload();
                        }
                        if (pagerAdapter.listener != null) {
                            pagerAdapter.listener.onPageSelected(position);
                        }
                    }
                }
            });

            return view;
        }
    };

    private StoreViewBuilder.BuildViewInfo buildInfo = null;

    private OnLayoutCatchableLoopViewPager pager;
    /**
     * Set by the builder after construction; it holds the row page views and the selection
     * listener used by the pager callbacks.
     */
    StoreSearchIndexSerialsFragmentPagerAdapter pagerAdapter;

    /**
     * Copy of the view's context that the selection listener uses to read dimension resources.
     */
    Context viewContext;

    /**
     * Label i belongs to pager page i; the selection listener restyles these by position.
     */
    ArrayList<TextView> indexTextViews;
    ArrayList<LinearLayout> indexLayouts;

    private StoreSearchSeriesListViewWithTabs(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);
        // The builder assigns buildInfo again after construction, so both assignments hold the
        // same object.
        this.buildInfo = buildViewInfo;
        // レイアウトを生成
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.store_search_serials_with_tabs, null);

        String headerTitle = buildViewInfo.title;
        // When there is no title, the header keeps the layout's default text.
        if(headerTitle != null) {
            TextView headerTitleView = (TextView) layout.findViewById(R.id.headerTitle);
            headerTitleView.setText(headerTitle);
        }

        // The layout must be added before the findViewById calls below, because they search this
        // view's children and not the inflated layout directly.
        addView(layout);

        LinearLayout layout_a_gyou = (LinearLayout) findViewById(R.id.layout_index_a_gyou);
        LinearLayout layout_ka_gyou = (LinearLayout) findViewById(R.id.layout_index_ka_gyou);
        LinearLayout layout_sa_gyou = (LinearLayout) findViewById(R.id.layout_index_sa_gyou);
        LinearLayout layout_ta_gyou = (LinearLayout) findViewById(R.id.layout_index_ta_gyou);
        LinearLayout layout_na_gyou = (LinearLayout) findViewById(R.id.layout_index_na_gyou);
        LinearLayout layout_ha_gyou = (LinearLayout) findViewById(R.id.layout_index_ha_gyou);
        LinearLayout layout_ma_gyou = (LinearLayout) findViewById(R.id.layout_index_ma_gyou);
        LinearLayout layout_ya_gyou = (LinearLayout) findViewById(R.id.layout_index_ya_gyou);
        LinearLayout layout_ra_gyou = (LinearLayout) findViewById(R.id.layout_index_ra_gyou);
        LinearLayout layout_wa_gyou = (LinearLayout) findViewById(R.id.layout_index_wa_gyou);

        TextView index_a_Gyou = (TextView) findViewById(R.id.index_a_gyou);
        TextView index_ka_Gyou = (TextView)findViewById(R.id.index_ka_gyou);
        TextView index_sa_Gyou = (TextView)findViewById(R.id.index_sa_gyou);
        TextView index_ta_Gyou = (TextView)findViewById(R.id.index_ta_gyou);
        TextView index_na_Gyou = (TextView)findViewById(R.id.index_na_gyou);
        TextView index_ha_Gyou = (TextView)findViewById(R.id.index_ha_gyou);
        TextView index_ma_Gyou = (TextView)findViewById(R.id.index_ma_gyou);
        TextView index_ya_Gyou = (TextView)findViewById(R.id.index_ya_gyou);
        TextView index_ra_Gyou = (TextView)findViewById(R.id.index_ra_gyou);
        TextView index_wa_Gyou = (TextView)findViewById(R.id.index_wa_gyou);

        indexTextViews = new ArrayList<TextView>();
        indexTextViews.add(index_a_Gyou);
        indexTextViews.add(index_ka_Gyou);
        indexTextViews.add(index_sa_Gyou);
        indexTextViews.add(index_ta_Gyou);
        indexTextViews.add(index_na_Gyou);
        indexTextViews.add(index_ha_Gyou);
        indexTextViews.add(index_ma_Gyou);
        indexTextViews.add(index_ya_Gyou);
        indexTextViews.add(index_ra_Gyou);
        indexTextViews.add(index_wa_Gyou);

        indexLayouts = new ArrayList<LinearLayout>();
        indexLayouts.add(layout_a_gyou);
        indexLayouts.add(layout_ka_gyou);
        indexLayouts.add(layout_sa_gyou);
        indexLayouts.add(layout_ta_gyou);
        indexLayouts.add(layout_na_gyou);
        indexLayouts.add(layout_ha_gyou);
        indexLayouts.add(layout_ma_gyou);
        indexLayouts.add(layout_ya_gyou);
        indexLayouts.add(layout_ra_gyou);
        indexLayouts.add(layout_wa_gyou);

        // 選択行のイベントハンドラーを設定する
        for (int index = 0; index < indexLayouts.size(); index++) {
            // Each layout's tag holds its row index, which the click listener reads back as the
            // page number to show.
            indexLayouts.get(index).setTag(Integer.valueOf(index));
            indexLayouts.get(index).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer rowTag = (Integer) v.getTag();
                    // pager is assigned by the builder only after the constructor returns, so
                    // these listeners depend on createView having finished; setCurrentItem then
                    // fires the page change listener, which loads and restyles the page.
                    pager.setCurrentItem(rowTag);
                }
            });
        }
    }

}
