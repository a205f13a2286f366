/*
 * A grid cell for the daily episode list. bind inflates the cell layout, chooses one of two
 * CoverImageViews according to hasData and hides the other. It shows the item's name as the
 * summary, hiding it when the name is empty, and keeps the item and its cover URL. refresh later
 * re-enables animation on the chosen cover, gives it the item and asks it to reload. As in
 * BannerView, bind returns the inflated layout rather than this view.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

//'grid_layout'内に置く要素
//画像とサマリーを含んだ配置物
public class DailyEpisodeGridChild extends LinearLayout {

    CoverImageView coverImage;
    private TextView summaryView;

    private final LayoutInflater layoutInflater;
    private MGOnlineContentsListItem contentsItem;
    private Context context;
    private String coverUrl;

    public DailyEpisodeGridChild(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DailyEpisodeGridChild(Context context) {
        super(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final View bind(MGOnlineContentsListItem items, boolean hasData) {

        View inflate = this.layoutInflater.inflate(R.layout.daily_episode_grid_child,null);
        CoverImageView coverImageHasData = (CoverImageView) inflate.findViewById(R.id.daily_episode_image);
        CoverImageView coverImageDB = (CoverImageView) inflate.findViewById(R.id.daily_episode_image2);
        // hasData decides which of the two image views in the layout is kept; the other is hidden
        // with GONE.
        if (hasData) {
            // DBにデータがある
            this.coverImage = coverImageHasData;//DBあり
            coverImageDB.setVisibility(View.GONE);
        } else {
            // DBにデータがない
            this.coverImage = coverImageDB;
            coverImageHasData.setVisibility(View.GONE);
        }
        this.contentsItem = items;
        this.summaryView = (TextView) inflate.findViewById(R.id.daily_episode_summary);
        summaryView.setText(items.getName());
        // A null or empty name hides the summary and shows only the cover.
        if(items.getName() == null || items.getName().length() == 0){
            this.summaryView.setVisibility(View.GONE);
        }
        coverUrl = items.getCoverUrl();

        return inflate;
    }

    //画像を再取得する
    public final void refresh() {
        // The check makes refresh a no-op until bind has chosen a cover view.
        if (this.coverImage != null) {
            this.coverImage.setAnimationEnabled(true);   //アニメーション有効
            // The cover view gets the item kept by the most recent bind before it reloads.
            this.coverImage.contentsItem = this.contentsItem; //内部ContentsItemデータを再設定
            this.coverImage.refreshImage(); //リフレッシュ(表示クリア)
        }
    }
}
