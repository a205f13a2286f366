/*
 * Holds one page of ranking results: the overall total count, the page size and the items, each
 * set once in the constructor. The list itself is stored exactly as passed in.
 */
package com.talbeza.android.sh_naruto.store.model;

import java.util.List;

public class RankingData {

    // 総件数
    public final int            totalCount;
    // コンテンツの数
    public final int            pageSize;
    // コンテンツ配列
    public final List<RankingItem> items;

    public RankingData(int count, int size, List<RankingItem> itemList) {
        this.totalCount = count;
        this.pageSize = size;
        this.items = itemList;
    }
}
