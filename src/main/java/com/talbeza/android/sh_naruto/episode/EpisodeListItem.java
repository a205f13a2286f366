package com.talbeza.android.sh_naruto.episode;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * 話選択リスト（{@link EpisodeListAdapter} およびそのサブクラス）が表示する
 * 個々の話の情報を保持するクラス。
 */
public class EpisodeListItem {
    /**
     * コミックコンテンツ情報
     */
    public MGOnlineContentsListItem content;
    /**
     * 話の概要
     */
    public String intro;

    /**
     * 巻数
     */
    public String volume;
}
