package com.talbeza.bookreader.container;

/**
 * 目次、ページリスト、ランドマークなどの一覧を表します。
 *
 */
public interface EpubNavigationList {
    /**
     * 一覧のタイトルを返します。
     *
     * @return 一覧のタイトル
     */
    public String getHeading();

    /**
     * 一覧の子項目を返します。
     *
     * @return 一覧の子項目
     */
    public EpubNavigationItem[] getItems();

    /**
     * 一覧のEPUB3ナビゲーション文書構造型を返します。
     *
     * @return 一覧のEPUB3ナビゲーション文書構造型
     */
    public String[] getTypes();
}
