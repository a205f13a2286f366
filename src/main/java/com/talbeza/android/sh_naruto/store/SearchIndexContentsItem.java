/*
 * Extends the lightweight contents item with search data: a key, rank, search type, secondary
 * text, sort name, and optional tag and extra objects. Two static comparators order such items,
 * one by sort name and one by tag count. The short constructor builds items that carry no real
 * contents data.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.Comparator;

/** 検索に使用する商品情報のクラス。
 */
public class SearchIndexContentsItem extends MGLightContentsListItem
{
	/**
	 * Compares sortName with String.compareTo and places null names after all others. For example,
	 * "b", null, "a" sorts to "a", "b", null.
	 */
	public final static Comparator<SearchIndexContentsItem> titleComparator = new Comparator<SearchIndexContentsItem>() {
		@Override
		public final int compare(final SearchIndexContentsItem object1, final SearchIndexContentsItem object2) {
			String sortName1 = object1.sortName, sortName2 = object2.sortName;
			if (sortName1 == null && sortName2 == null) return 0;
			if (sortName1 == null) return 1;
			if (sortName2 == null) return -1;
			return sortName1.compareTo(sortName2);
		}
	};

	/**
	 * Orders by each item's tag count in SEARCH_LIST_ITEMS for its own raw tag, highest first.
	 * Counts 3 and 7 give 7 - 3 = 4, so the item with 7 comes first. Both items need a non-null
	 * tagItem.
	 */
	public final static Comparator<SearchIndexContentsItem> tagCountComparator = new Comparator<SearchIndexContentsItem>() {
		@Override
		public final int compare(final SearchIndexContentsItem object1, final SearchIndexContentsItem object2) {
			int c1 = object1.getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, object1.tagItem.rawTag);
			int c2 = object2.getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, object2.tagItem.rawTag);
			return c2 - c1;
		}
	};

    /**
     * Set to false by the short constructor.
     */
    final boolean enabled;
    public final String searchKey;
    private final int rank;
    public final SearchConfig.SearchType searchType;
    public final String subText;
    public final String sortName;
    private final TagSearchItem tagItem;
    final Object extra;

    public SearchIndexContentsItem(boolean enabled, String key, int rank, MGOnlineContentsListItem contentsDetail, SearchConfig.SearchType type, String subText, String sortName, TagSearchItem tagSearchItem, Object extra) {
    	super(contentsDetail);
        this.enabled = enabled;
        this.searchKey = key;
        this.rank = rank;
        this.searchType = type;
        this.subText = subText;
        this.sortName = sortName;
        this.tagItem = tagSearchItem;
        this.extra = extra;
    }

    /**
     * Builds an item for a key that has no contents record. enabled is false, searchType and
     * tagItem are null, and the contents part is a light item made of empty strings, zeros, false
     * and nulls. Because tagItem is null, such an item can't be ordered with tagCountComparator.
     */
    public SearchIndexContentsItem( final String key, final int rank, String subText, String sortName, Object extra) {
        this(false, key, rank,
                new MGLightContentsListItem("", "", "", "", "", 0, null, null, "", 0L, null, "", 0, "", "", "", false,
                false, 0, new ArrayList<MGOnlineContentsListItem.TagGroup>(), null, null, null, null, 0, false, null,
                null, null, null, "", "", false), null, subText, sortName, null, extra);
    }
}
