/*
 * Feeds the author search list with two kinds of row built from SearchIndexContentsItem. Items
 * whose enabled flag is true become disabled index rows that show searchKey on the category
 * background colour. The rest become entry rows that show only subText, with the title, thumbnail
 * and media icon hidden. The list given to the constructor is held, not copied, so replaceItems
 * also changes the caller's list; StoreSearchAuthorsListView passes its own searchItems here.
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
import com.talbeza.android.sh_naruto.widget.TextViewMultilineEllipse;

import java.util.List;

/** 著者名検索のアダプター */
public class StoreSearchAuthorsListAdapter extends BaseAdapter {

    private final List<SearchIndexContentsItem> items;

    private final LayoutInflater inflater;

    enum ViewType {

        VIEW_TYPE_INDEX,
        VIEW_TYPE_ITEM;

        /**
         * Position of type in declaration order (INDEX 0, ITEM 1); falls back to 0 when no value
         * matches.
         */
        public static int ordinalOf(ViewType type) {

            int counter = 0;

            ViewType[] values = ViewType.values();
            for (ViewType value : values) {

                if (type.equals(value)) {

                    return counter;
                }
                counter++;
            }

            return 0;
        }
    }

    public StoreSearchAuthorsListAdapter(Context context, List<SearchIndexContentsItem> items) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
    }

    /**
     * このリストが持つアイテムを、引数のリストの内容で置き換える。
     * @param items 置き換え後のアイテムのリスト
     */
    public final void replaceItems(List<SearchIndexContentsItem> items) {
        // The held list is cleared and refilled in place, and the notification makes the ListView
        // redraw.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged(); // データが変更されたことを通知
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever replaceItems reorders the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        SearchIndexContentsItem item = items.get(position);
        // Here enabled true marks an index row, which getView then sets to disabled.
        if (item.enabled) {

            // インデックス行
            return ViewType.ordinalOf(ViewType.VIEW_TYPE_INDEX);
        }
        return ViewType.ordinalOf(ViewType.VIEW_TYPE_ITEM);
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 that getItemViewType returns.
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchIndexContentsItem item = items.get(position);

        View view = null;

        if (item.enabled) {

            // A recycled view is reused only if its root id matches this row's layout; otherwise a
            // fresh one is inflated.
            if (convertView == null || convertView.getId() != R.id.search_index_text) {

                view = inflater.inflate(R.layout.search_index_text, null);
            } else {
                view = convertView;
            }

            TextView text = (TextView)view.findViewById(R.id.search_index_text);
            text.setText(item.searchKey);

            // The index row is disabled and not focusable; taps on it are also filtered out by the
            // click listener in StoreSearchAuthorsListView.
            view.setEnabled(false);

            int bgColor = view.getContext().getResources().getColor(R.color.search_category_area_background);
            view.setBackgroundColor(bgColor);

            view.setFocusable(false);
            view.setFocusableInTouchMode(false);

            return view;
        }

        // リストアイテムの作成
        if ((convertView == null) || convertView.getId() != R.id.search_category_list_item) {
            view = inflater.inflate(R.layout.search_category_list_item, null);
        } else {
            view = convertView;
        }

        // タイトル欄は使わないので消す
        TextViewMultilineEllipse title = (TextViewMultilineEllipse)view.findViewById(R.id.category_list_title_two_lines);
        title.setVisibility(View.GONE);

        TextView author = (TextView)view.findViewById(R.id.category_list_title_autor);
        author.setText(item.subText);

        // サムネイル画像は使わないので消す
        ImageView icon = (ImageView)view.findViewById(R.id.category_list_icon);
        icon.setImageBitmap(null);
        icon.setVisibility(View.GONE);

        // mediaType画像は使わないので消す
        ImageView mediaType = (ImageView)view.findViewById(R.id.category_list_type_icon);
        mediaType.setImageBitmap(null);
        mediaType.setVisibility(View.GONE);

        view.setEnabled(true);

        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        return view;
    }
}
