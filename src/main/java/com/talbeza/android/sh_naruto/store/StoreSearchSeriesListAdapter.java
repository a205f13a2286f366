/*
 * Adapter for the kana index series list: it holds a flat list of SearchIndexContentsItem in which
 * items flagged enabled are section headings and the rest carry a SerialsGetItemInfo in extra.
 * setItems swaps the whole list at once, and getView inflates one of two row layouts per item,
 * reusing a recycled view only when its id matches the layout that row needs.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * インデックス付きシリーズ一覧用のAdapter
 */
public class StoreSearchSeriesListAdapter extends BaseAdapter {
    private final List<SearchIndexContentsItem> items = new ArrayList<SearchIndexContentsItem>();
    private final LayoutInflater inflater;
    /**
     * Set by the owning view's builder before setAdapter and passed to each series row's
     * CoverImageView.
     */
    CoverImageView.ListViewScrollListener scrollListener = null;


    public StoreSearchSeriesListAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setItems(List<SearchIndexContentsItem> items) {
        // A null list is ignored and the current rows stay; otherwise the elements are copied in,
        // so later changes to the caller's list do not affect the adapter.
        if(items == null){
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (items == null)? 0 : items.size(); }
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    private SearchIndexContentsItem getItemAt(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return ((position >= 0) && (position < getCount()))? items.get(position) : null;
    }
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever setItems reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchIndexContentsItem item = getItemAt(position);
        if (item.enabled) { //インデックス見出し行
            // A recycled view is reused only if its id matches this row kind; otherwise a heading
            // row could be handed a series layout, or the reverse.
            if (convertView == null || convertView.getId() != R.id.search_index_text) {
                convertView = inflater.inflate(R.layout.search_index_text, null);
            }
            TextView text = (TextView)convertView.findViewById(R.id.search_index_text);
            text.setText(item.searchKey);
            // Headings are disabled so they are not selectable, and they get the category
            // background color.
            convertView.setEnabled(false);
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.search_category_area_background));

        } else {
            if (convertView == null || convertView.getId() != R.id.store_list_item) {
                convertView = inflater.inflate(R.layout.store_search_series_item, null);
            }
            Object extra = item.extra;
            // Without series data, the series layout is returned as it is.
            if (extra == null || !(extra instanceof SerialsConnectTools.SerialsGetItemInfo)) {
                return convertView;
            }

            SerialsConnectTools.SerialsGetItemInfo seriesInfo = (SerialsConnectTools.SerialsGetItemInfo)extra;

            //シリーズで表示する商品のアイコンを設定
            ImageView icon = (ImageView)convertView.findViewById(R.id.category_icon);
            // The icon and the cover both come from the series' latest content.
            MGOnlineContentsListItem contentsItem = seriesInfo.latestContent;
            StoreUtils.ScreenType screenType = StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST;
            StoreUtils.setContentsTypeIcon(icon, contentsItem);

            // 作品タイトルを設定
            TextView titleText = (TextView)convertView.findViewById(R.id.title);
            titleText.setText(seriesInfo.serialName);
            // 作者名を設定
            TextView authorText = (TextView)convertView.findViewById(R.id.author);
            authorText.setText(seriesInfo.authorNames);

            CoverImageView coverImage = (CoverImageView)convertView.findViewById(R.id.coverImage);
            coverImage.setListViewScrollListener(scrollListener);
            coverImage.contentsItem = seriesInfo.latestContent;
            // The cover view, possibly recycled, is pointed at this row's latest content before
            // refreshImage is called.
            coverImage.refreshImage();
        }
        return convertView;
    }
}
