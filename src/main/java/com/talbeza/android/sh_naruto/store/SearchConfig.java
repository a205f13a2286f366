/*
 * Holds search settings for the store screens in static fields. They cover the category labels for
 * the search axis dialog, a server sort order, and error-message settings for product and series
 * result lists. A lookup table maps each SearchType to a Comparator. Static initialiser blocks
 * fill the table and the two settings objects when the class loads, so readers see them ready.
 */
package com.talbeza.android.sh_naruto.store;

import android.util.Pair;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * ストア画面のための検索に関する設定情報
 */
public class SearchConfig {
	/** 検索でマッチング処理を行う領域を示す列挙型。 */
	public static enum SearchType {
        /** タイトルだけを検索する。 */
        TITLE,

        /** 著者だけを検索する。 */
        AUTHOR,

        /** インクリメンタル検索。*/
        INCREMENTAL,
        /**
         * These two types have no entry in searchComparators, so getComparator gives them the
         * default title comparator.
         */
        SEARCH_LIST_ITEMS_BY_SORTCODE,
        SEARCH_LIST_ITEMS_BY_TITLE
	}

	/** 検索で使用するComparatorインスタンスを保持する。 */
	static final ArrayList<Pair<SearchType, Comparator<SearchIndexContentsItem>>> searchComparators = new ArrayList<Pair<SearchType, Comparator<SearchIndexContentsItem>>>();
	static {
        searchComparators.add(
                new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                        SearchType.TITLE,
                        SearchIndexContentsItem.titleComparator));
        searchComparators.add(
                new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                        SearchType.AUTHOR,
                        SearchIndexContentsItem.titleComparator));
        searchComparators.add(
                new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                        SearchType.INCREMENTAL,
                        SearchIndexContentsItem.titleComparator));
	}

	/**
	 * {@link SearchType} に対応する {@link Comparator} を返す。
	 * @return 見つからなかった場合どんな {@link SearchType} に対してもタイトル昇順を返す。
	 */
	public static Comparator<SearchIndexContentsItem> getComparator(SearchType searchType) {
		// Linear scan over three entries; for example, INCREMENTAL matches at the third pair. A
		// null searchType matches none, since equals is called on the stored key, and falls
		// through to the default.
		for (Pair<SearchType, Comparator<SearchIndexContentsItem>> pair : searchComparators) {
			if (pair.first.equals(searchType)) {
				return pair.second;
			}
		}
		return SearchIndexContentsItem.titleComparator;	// 初期値。
	}

	/** 検索軸選択ダイアログに表示する検索軸のラベル。文字列リソースのIDで指定する。 category_titleからの順番で表示される。 */
	public static final int[] categoryLabelIds = new int[] {
		R.string.search_category_title,	 // 作品名
		R.string.search_category_author, // 著者名
	};

	/**
	 * A single sort key: NAME2 in descending order.
	 */
	public static final ServerContentListLoader.SortOrder[] sortOrders = new ServerContentListLoader.SortOrder[]{new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.DESC)};

	/**
	 *検索結果の商品リストをカスタムするための情報
	 */
	public static final StoreProductListView.CustomizeProductListViewInfo productListInfo = new StoreProductListView.CustomizeProductListViewInfo();
	static
	{
	    // Connection failures and empty results each get their own message resource; the second
	    // argument is -1 in both.
	    productListInfo.setConnectError(R.string.search_result_get_error, -1);
	    productListInfo.setNoItemError(R.string.search_result_none, -1);
	}
	/**
	 * 検索結果のシリーズリストをカスタムするための情報
	 */
	public static final StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo searchSeriesListInfo = new StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
	static
	{
	    // Sets the same messages as productListInfo, here through the fields of the series list
	    // settings.
	    searchSeriesListInfo.connectError.messageId = R.string.search_result_get_error;
	    searchSeriesListInfo.connectError.buttonId = -1;
	    searchSeriesListInfo.noItemError.messageId = R.string.search_result_none;
	    searchSeriesListInfo.noItemError.buttonId = -1;
	}
}
