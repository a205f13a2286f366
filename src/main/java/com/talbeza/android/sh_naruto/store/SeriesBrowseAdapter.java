/*
 * Supplies list rows for series, each showing a cover image loaded by Glide with a title and an
 * author. Items only grow: addSeriesItems appends a batch and notifies the list, and nothing in
 * the class removes them, so batches loaded one after another form one continuous list. Row views
 * are reused through a holder kept in each view's tag.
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
import com.talbeza.android.sh_naruto.store.model.SeriesItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * シリーズのカバー画像を表示するための BaseAdapter
 */

public class SeriesBrowseAdapter extends BaseAdapter {

    /**
     * This only presizes the backing list. More than 200 items can still be added.
     */
    private final int initialCapacity = 200;
    private final List<SeriesItem> items = new ArrayList<SeriesItem>(initialCapacity);
    private Context context;

    public SeriesBrowseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view. Otherwise the holder stored in
        // its tag saves the three view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_browse_series, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.browse_series_cover);
            holder.title = (TextView) convertView.findViewById(R.id.browse_series_title);
            holder.author = (TextView) convertView.findViewById(R.id.browse_series_author);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SeriesItem item = getSeriesItem(position);
        String imageUrl = item.imageUrl;

        // Glide caches the downloaded source data on disk. Loading into a reused ImageView
        // replaces whatever image request that view had before.
        Glide.with(context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.cover);

        holder.title.setText(item.title);
        holder.author.setText(item.author);

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSeriesItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the id holds up because items are only appended, never reordered
        // or removed.
        return position;
    }

    public final SeriesItem getSeriesItem(int position) {
        // A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
        return items.get(position);
    }

    public final void addSeriesItems(List<SeriesItem> items) {
        // An empty batch adds nothing but still notifies the list.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView cover;
        TextView title;
        TextView author;
    }
}
