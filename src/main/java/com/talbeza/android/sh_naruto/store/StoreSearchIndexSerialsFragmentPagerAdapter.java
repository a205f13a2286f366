/*
 * Pager adapter for the series index pages, with one page per entry of
 * StoreSearchIndexSeriesListView.alphabetRows kept in a fixed array. The first time the pager asks
 * for a position, that page is added to the container and reloaded. Later requests find it by a
 * tag equal to its position and make it visible again, and destroyItem only hides it.
 * selectedIndex, currentPosition and listener are fields for the owning tab view to use.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

/**
 * StoreSearchSeriesListViewWithTabsの縦スクロールViewのViewPagerAdapterクラスです。
 *
 */
public class StoreSearchIndexSerialsFragmentPagerAdapter extends PagerAdapter {

    public StoreSearchIndexSerialsFragmentPagerAdapter(final StoreViewBuilder.BuildViewInfo buildInfo, StoreSearchSeriesListViewWithTabs parentView){
        this.buildInfo = buildInfo;
        this.parentView = parentView;
    }

    final StoreViewBuilder.BuildViewInfo buildInfo;
    final StoreSearchSeriesListViewWithTabs parentView;
    /**
     * Same length as getCount. views[position] has to be set before the pager asks for that
     * position, since it is added and reloaded without a null check.
     */
    final StoreSearchIndexSeriesListView[] views = new StoreSearchIndexSeriesListView[StoreSearchIndexSeriesListView.alphabetRows.length];

    // 現在アクティブになっているViewのインデックスを表す
    int selectedIndex = -1;
    /**
     * 表示項目が選択された時に実行されるリスナーです。
     *
     * int : 選択された項目インデックスを通知します。
     */
    OnSelectedPageListener listener;
    /** the page shown; -1 before the first is selected */
    int currentPosition = -1;

    /**
     * enableスクロールで使用する項目数を返します。
     * @return enableスクロール項目
     */
    @Override
    public int getCount(){
        return StoreSearchIndexSeriesListView.alphabetRows.length;
    }


    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        StoreSearchIndexSeriesListView v = null;

        v = (StoreSearchIndexSeriesListView)container.findViewWithTag(position);

        // すでに生成済のViewがコンテナに追加済みの場合はそれを返却
        // コンテナに追加されていなければViewを追加する
        if(v != null){
            v.setVisibility(View.VISIBLE);
        }else{
            v = views[position];
            container.addView(v);
            // A page loads only when first added; showing a hidden page again keeps its current
            // list.
            v.reload();
        }

        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        StoreSearchIndexSeriesListView v = (StoreSearchIndexSeriesListView) object;
        // Kept in the container so that findViewWithTag can find it the next time it is shown.
        v.setVisibility(View.GONE);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    /*
     *　item選択時に実行されるリスナー
     */
    public interface OnSelectedPageListener {
        void onPageSelected(int position);
    }
}
