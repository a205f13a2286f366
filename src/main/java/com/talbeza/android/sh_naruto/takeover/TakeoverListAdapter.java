/*
 * Feeds the takeover list rows from takeoverInfos, which the activity assigns directly before
 * calling setAdapter. Each row shows the model name and the event date, formatted with a fixed
 * pattern. Row views are recycled with a view holder stored in the view's tag, so findViewById
 * runs only when a row is first inflated.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverInfoData;

import java.text.SimpleDateFormat;
import java.util.List;

public final class TakeoverListAdapter extends BaseAdapter {
    private final LayoutInflater
            inflater;
    private final int layoutResId;
    /**
     * Assigned by the activity; null is treated as an empty list.
     */
    List<TakeoverInfoData> takeoverInfos;
    private SimpleDateFormat dateFormat;

    public TakeoverListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = R.layout.takeover_code_listitem;
        // Formats in the default locale and time zone, with a fixed suffix after the time.
        dateFormat = new SimpleDateFormat("y/M/d HH:mm 更新");
    }

    @Override
    public final int getCount() {
        if (takeoverInfos != null) {
            return takeoverInfos.size();
        } else {
            return 0;
        }
    }

    @Override
    public final Object getItem(int location) {
        // Returns null for a missing list or an out-of-range position instead of throwing.
        if (takeoverInfos == null || location < 0 || location >= takeoverInfos.size()) {
            return null;
        }
        return takeoverInfos.get(location);
    }

    @Override
    public final long getItemId(int location) {
        // The row id is simply its position.
        return location;
    }

    @Override
    public final View getView(int location, View convertView, ViewGroup parent) {
        View view = convertView;
        TakeoverViewHolder h;
        // Inflates and caches the two text views only for new rows; recycled rows reuse the holder
        // from their tag.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
            h = new TakeoverViewHolder();
            h.modelName = (TextView) view.findViewById(R.id.takeover_code_model_name);
            h.eventDate = (TextView) view.findViewById(R.id.takeover_code_event_date);
            view.setTag(h);
        } else {
            h = (TakeoverViewHolder) view.getTag();
        }
        TakeoverInfoData item = (TakeoverInfoData) getItem(location);
        if (item != null) {
            h.modelName.setText(item.modelName);
            String date = dateFormat.format(item.getEventDate());
            h.eventDate.setText(date);
        }
        return view;
    }

    static class TakeoverViewHolder {
        TextView modelName;
        TextView eventDate;
    }
}
