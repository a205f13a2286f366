/*
 * Subclass of EpisodeListView used as the episode list on the daily-episode selection screen; its
 * three constructors only forward their arguments to the matching superclass constructors.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 連載巻読みセット時の各シリーズのエピソードを選択するためのリスト画面を作成するためのクラス。
 *
 */
public class EpisodeSelectView extends EpisodeListView {
    /** スーパークラスのコンストラクタを呼び出すのみ。 */
    public EpisodeSelectView(Context context) {
        super(context);
    }

    public EpisodeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
