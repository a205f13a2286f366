/*
 * Binds EpisodeListItem data to EpisodeListItemView rows, reusing recycled rows when given. The
 * row at selectedPosition is marked checked and gets the selected background, and its view is kept
 * in selectedView. Each bound cover image view is recorded, so clear() can remove their drawables
 * along with the items.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 話選択画面の {@link android.widget.ListView} に話の情報を表示するための
 * {@link android.widget.ArrayAdapter}.
 */

public class EpisodeListAdapter extends ArrayAdapter<EpisodeListItem> {

    private LayoutInflater inflater;
    private int itemLayoutId;
    private List<ImageView> coverImageViews; // {@link #clear()}で表紙画像を解放するために使用

    // 選択中の項目の位置とそのビュー
    int selectedPosition = ListView.INVALID_POSITION;
    /**
     * Updated only inside getView, so it holds the last view bound at selectedPosition, and it is
     * null until that row has been drawn.
     */
    EpisodeListItemView selectedView = null;

    /**
     * コンストラクタ
     *
     * @param context ホストコンテキスト
     * @param items   {@link EpisodeListItem} のリスト
     */
    public EpisodeListAdapter(Context context, List<EpisodeListItem> items) {
        super(context, R.layout.episode_list_item, items);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayoutId = R.layout.episode_list_item;
        coverImageViews = new ArrayList<>();
    }

    /**
     * リストの指定位置の dataset に書かれた内容に応じたビューを返す。
     *
     * @param position    指定の位置
     * @param convertView 再利用可能なビュー。 <code>null</code> の場合は新規作成。
     * @param parent      このビューが属する大元のビュー。 使用しないが {@link ArrayAdapter} の作り様に従う。
     * @return          dataset に書かれた内容により表示するビュー
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 表示対象のビューを取得または新規作成する。
        EpisodeListItemView view;
        if (convertView == null) {
            // The cast requires the root element of the item layout to be an EpisodeListItemView,
            // whose onFinishInflate has filled its child fields.
            view = (EpisodeListItemView) inflater.inflate(itemLayoutId, null);
        } else {
            view = (EpisodeListItemView) convertView;
        }

        EpisodeListItem item = getItem(position);
        // With selectedPosition 3, only the row at position 3 is checked; the INVALID_POSITION
        // default of -1 matches no row, so nothing is checked.
        boolean checked = position == selectedPosition;

        if (item != null) {
            // 巻数を表示
            view.volumeView.setText(item.volume);
            // 概要を表示
            view.introView.setText(item.intro);
            // 表紙画像を表示
            view.coverImageView.setAnimationEnabled(true);
            view.coverImageView.contentsItem = item.content;
            view.coverImageView.refreshImage();
            // ボタンを更新
            view.setChecked(checked);
            // 表紙画像を保持
            coverImageViews.add(view.coverImageView);
        }

        // Set even when the item is null, so a recycled row never keeps an old highlight.
        if (checked) {
            selectedView = view;
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.list_selected));
        } else {
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.default_background));
        }
        return view;
    }

    @Override
    public void clear() {
        super.clear();

        // Setting each cover's drawable to null releases the images once the items are gone.
        for (ImageView coverImageView : coverImageViews) {
            coverImageView.setImageDrawable(null);
        }
        coverImageViews.clear();
    }
}
