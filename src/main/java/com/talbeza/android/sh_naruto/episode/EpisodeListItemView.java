/*
 * List row for one episode. After inflation it finds its volume, intro, cover image and checkbox
 * children and keeps them in package fields, which the adapter writes directly. The checked state
 * is passed straight to the checkbox.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

public class EpisodeListItemView extends LinearLayout {
    TextView volumeView; // 巻数部分
    TextView introView; // 概要
    CoverImageView coverImageView;  // 表紙画像
    CheckBox checkBox; // 選択済ボタン

    public EpisodeListItemView(Context context) {
        super(context);
    }

    public EpisodeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The child views exist only after inflation, so the fields stay null until this runs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        volumeView = (TextView) findViewById(R.id.episode_volume);
        introView = (TextView) findViewById(R.id.episode_intro);
        coverImageView = (CoverImageView) findViewById(R.id.episode_cover_image);
        checkBox = (CheckBox) findViewById(R.id.episode_check);
    }

    /**
     * 選択済ボタンの表示を更新する
     *
     * @param checked 表示状態
     */
    public void setChecked(boolean checked) {
        // Relies on onFinishInflate having found the checkbox.
        this.checkBox.setChecked(checked);
    }
}
