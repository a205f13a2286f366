/*
 * Pager adapter that serves the author index pages from a fixed array filled by
 * StoreSearchAuthorsListViewWithTabs.create(). A page is added to the container, and loaded, the
 * first time the pager asks for it. Later requests find it by its tag and just show it again, and
 * destroyItem only hides it. selectedIndex and listener are read and written by the owning view's
 * page change listener.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;
import android.view.ViewGroup;

import com.uphyca.android.loopviewpager.PagerAdapter;

/**
 * StoreSearchIndexAuthorListViewの縦スクロールViewをコンテンツとして横スクロールを実現するViewPagerAdapterのクラスです。
 *
 */
public class StoreSearchIndexAuthorFragmentPagerAdapter extends PagerAdapter {

    public StoreSearchIndexAuthorFragmentPagerAdapter(final StoreViewBuilder.BuildViewInfo buildInfo, StoreSearchAuthorsListViewWithTabs parentView){
        this.buildInfo = buildInfo;
        this.parentView = parentView;
    }

    final StoreViewBuilder.BuildViewInfo buildInfo;
    final StoreSearchAuthorsListViewWithTabs parentView;
    /**
     * Sized from ROWS, one slot per kana row; slot j holds the page tagged j.
     */
    final StoreSearchIndexAuthorListView[] views = new StoreSearchIndexAuthorListView[StoreSearchIndexAuthorListView.ROWS.length];

    // 現在アクティブになっているViewのインデックスを表す
    int selectedIndex = -1;

    /**
     * StoreSearchAuthorsListViewWithTabsから設定されるリスナーです。
     * 表示項目が選択された時に実行されます。
     *
     * int : 選択された項目インデックスを通知します。
     */
    public OnSelectedPageChangeListener listener;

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
        StoreSearchIndexAuthorListView v = null;

        // Pages carry their index as their tag, so this finds a page that was added earlier and
        // only hidden by destroyItem.
        v = (StoreSearchIndexAuthorListView)container.findViewWithTag(position);

        // すでに生成済のViewがコンテナに追加済みの場合はそれを返却
        // コンテナに追加されていなければViewを追加する
        if(v != null){
            v.setVisibility(View.VISIBLE);
        }else{
            v = views[position];
            container.addView(v);
            // The first display of a page starts its first load.
            views[position].getParentScreenView();
        }

        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        StoreSearchIndexAuthorListView v = (StoreSearchIndexAuthorListView) object;
        // Only hidden, never removed, so the page keeps its loaded list and instantiateItem reuses
        // it.
        v.setVisibility(View.GONE);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    /**
     * viewPagerのOnSelectedPageChangeListenerです。
     * 表示ページインデクスが通知されます。
     *
     */
    public interface OnSelectedPageChangeListener{
        void onPageSelected(int position);
    }
}
