/*
 * Binds RSS items to list rows and marks each row read or unread by whether its itemKey appears in
 * the read URL list passed in. getView reuses recycled rows, fills in title and body, hides the
 * icon, and sets both the background and the read tag on every bind. getCount and getItem treat a
 * null item list as empty.
 */
package com.talbeza.android.sh_naruto.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import java.util.ArrayList;

class NewsPvListAdapter extends BaseAdapter {

    private final int layoutResId;

    /**
     * These hold the views of the last bound row only; getView looks them up again on every call.
     */
    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconView;
    private ImageView readTagView;

    private final LayoutInflater inflater;

    private Context context;

    private ArrayList<RSSTextView.RssItem> rssItems;
    private ArrayList<String> readUrls;

    NewsPvListAdapter(Context context, ArrayList<RSSTextView.RssItem> rssItems, ArrayList<String> readUrlList) {
        super();

        this.context = context;
        this.rssItems = rssItems;
        this.readUrls = readUrlList;

        this.layoutResId = R.layout.news_pv_listitem;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A recycled row keeps its old views and state; the code below overwrites each of them,
        // except when the item is null, in which case the row is returned unchanged.
        if (view == null) {
            view = inflater.inflate(this.layoutResId, null);
        }

        RSSTextView.RssItem rssItem = rssItems.get(position);
        if (rssItem != null) {
            iconView = (ImageView) view.findViewById(R.id.news_pv_list_item_Icon);
            titleView = (TextView) view.findViewById(R.id.news_pv_title);
            descriptionView = (TextView) view.findViewById(R.id.news_pv_list_item_description);
            readTagView = (ImageView) view.findViewById(R.id.read_tag_view);

            // アイコン画像は表示しない
            iconView.setVisibility(View.GONE);


            boolean read = false;
            if (readUrls != null) {
                // Linear scan per row; a null readUrls leaves every item unread.
                for (String url : readUrls) {
                    if (url.equals(rssItem.itemKey)) {
                        read = true;
                        break;
                    }
                }
            }

            titleView.setText(rssItem.title);
            descriptionView.setText(rssItem.body);

            // Both branches set the background and the tag, so a recycled row never keeps the
            // other state: read rows are white with the tag hidden (INVISIBLE keeps its space),
            // and unread rows use list_selected with the tag shown.
            if (read) {
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
                readTagView.setVisibility(View.INVISIBLE);
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
                readTagView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        if (rssItems == null) {
            return 0;
        } else {
            return rssItems.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (rssItems == null) {
            return null;
        }
        return rssItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id follows the position, not the item, so it changes when items shift.
        return position;
    }
}
