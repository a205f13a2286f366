/*
 * Binds SeriesListItem rows into inflated SeriesListItemView rows. The row whose workIdToken
 * equals the token given at construction is highlighted. Covers with http URLs load asynchronously
 * through LoadImageTask, and other rows get a placeholder. Each bound image view is recorded, so
 * clear() can recycle cached bitmaps and drop the images along with the data.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.series.LoadImageTask;

import java.util.ArrayList;
import java.util.List;

public class SeriesListAdapter extends ArrayAdapter<SeriesListItem> {

    private LayoutInflater inflater;
    private int layoutResId;
    private String selectedWorkIdToken;

    /**
     * Appended on every bind, so a reused row's image view can appear several times; clear()
     * handles repeats because the first pass nulls the tag.
     */
    private List<ImageView> coverViews;

    public SeriesListAdapter(Context context, String selectedWorkIdToken, List<SeriesListItem> objects) {
        super(context, R.layout.series_list_item, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = R.layout.series_list_item;
        this.selectedWorkIdToken = selectedWorkIdToken;
        coverViews = new ArrayList<ImageView>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesListItemView itemView;

        // Rows are reused when possible and inflated without a parent otherwise, so each one is
        // cast to SeriesListItemView.
        if (convertView == null) {
            itemView = (SeriesListItemView) inflater.inflate(layoutResId, null);
        } else {
            itemView = (SeriesListItemView) convertView;
        }

        SeriesListItem item = getItem(position);

        // Reused rows keep their previous label and background, so the unselected branch must
        // reset both.
        if (item.workIdToken.equals(selectedWorkIdToken)) {
            itemView.setSelectedLabelVisible(View.VISIBLE);
            itemView.setBackgroundColor(getContext().getResources().getColor(R.color.list_selected));
        } else {
            itemView.setSelectedLabelVisible(View.INVISIBLE);
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.default_background));
        }

        if(item != null) {
            itemView.titleView.setText(item.title);
            // Any URL starting with "http", including https, is loaded; a null or other URL shows
            // the loading placeholder.
            if(itemView.imageView != null && item.imageUrl != null && item.imageUrl.startsWith("http")){
                new LoadImageTask(itemView.imageView,null,null).execute(new String[] {item.imageUrl});
            } else if(itemView.imageView != null){
                itemView.imageView.setImageResource(R.drawable.self_loadingcover);
            }
            itemView.totalEpisodeView.setText(item.totalEpisodeText);
            coverViews.add(itemView.imageView);
        }

        return itemView;
    }

    @Override
    public void clear() {
        super.clear();

        for (ImageView view : coverViews) {
            // The bitmap kept under the hadanan_image_data tag is recycled and both tags are
            // cleared, so a repeated entry for the same view finds null and skips it.
            Bitmap bitmap = (Bitmap) view.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                view.setTag(R.id.hadanan_image_data, null);
                view.setTag(R.id.hadanan_image_url, null);
            }
            // The drawable is cleared even when no bitmap was cached, so no view keeps showing an
            // image after clear().
            view.setImageDrawable(null);
        }
        coverViews.clear();
    }

}
