package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 話選択画面の {@link android.widget.ListView} に話の情報を表示するための
 * {@link EpisodeListAdapter} のサブクラス。
 */

public class EpisodeSelectAdapter extends EpisodeListAdapter {

    /**
     * コンストラクタ
     *
     * @param context ホストコンテキスト
     * @param objects {@link EpisodeListItem} のリスト
     */
    public EpisodeSelectAdapter(Context context, List<EpisodeListItem> objects) {
        // Rows use the parent's episode_list_item layout and its cover and selection handling.
        super(context, objects);
    }

    /**
     * リストの指定位置の dataset に書かれた内容に応じたビューを返す。
     *
     * 表示内容は親クラスのメソッドが設定する。
     *
     * @param position    指定の位置
     * @param convertView 再利用可能なビュー。 <code>null</code> の場合は新規作成。
     * @param parent      このビューが属する大元のビュー。 使用しないが {@link android.widget.ArrayAdapter} の作り様に従う。
     * @return            dataset に書かれた内容により表示するビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 表示対象のビューを取得または新規作成する。
        View view = super.getView(position, convertView, parent);

        // The parent's view is returned unchanged, so binding, highlighting and cover tracking all
        // happen in EpisodeListAdapter.
        return view;
    }
}
