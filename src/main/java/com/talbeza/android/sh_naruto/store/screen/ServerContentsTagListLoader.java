/*
 * Loads a page of lightweight content items filtered by tags, a tag list, a keyword and an order
 * string, by turning its fields into the arguments for MGContentsManager.loadLightContentsList.
 * The public constructor turns SortOrder values into the order text and delegates to the private
 * one, which stores the first two tag group and tag pairs and sets the other pairs and the range
 * bounds to null. loadContents runs on the background thread started by the base class and builds
 * a JSON-like array of included pairs plus an ordered map of excluded ones.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ServerContentsTagListLoader extends ServerContentListLoader {
	
	public static class RequestTagGroup {
	}
	
	
	private final List<String> tagList;
	private final Integer minValue;
	private final Integer maxValue;
	private final SLIM_CONFIG.TagGroupType tagGroupType1;
	private final String                   tag1;
	private final SLIM_CONFIG.TagGroupType tagGroupType2;
	private final String                   tag2;
	private final SLIM_CONFIG.TagGroupType tagGroupType3;
	private final String                   tag3;
	private final SLIM_CONFIG.TagGroupType tagGroupType4;
	private final String                   tag4;
	private final SLIM_CONFIG.TagGroupType tagGroupType5;
	private final String                   tag5;
	private final String                   keyword;
	
	/**
	 * Offset and count go to the base class, which passes them back through super.offset and
	 * super.count at query time.
	 */
	private ServerContentsTagListLoader(Context context,
			MGPurchaseContentsManager contentsManager, 
			OnLoadContentListListener listener,
			SLIM_CONFIG.TagGroupType tagGroupType1,
	        String tag1,
	        SLIM_CONFIG.TagGroupType tagGroupType2,
	        String tag2,
	        List<String> tagList,
	        String wording,
			String orderBy,
			int offset,
			int count) {
		super(context, contentsManager, listener, orderBy, offset, count);
		this.tagGroupType1 = tagGroupType1;
        this.tag1          = tag1;
		this.tagGroupType2 = tagGroupType2;
        this.tag2          = tag2;
        this.tagGroupType3 = null;
        this.tag3          = null;
        this.tagList   = tagList;
        this.keyword   = wording;
        this.tagGroupType4 = null;
        this.tag4          = null;
        this.tagGroupType5 = null;
        this.tag5          = null;
        this.minValue      = null;
        this.maxValue      = null;
	}
	
	public ServerContentsTagListLoader(Context context,
			MGPurchaseContentsManager contentsManager, 
			OnLoadContentListListener listener,
			SLIM_CONFIG.TagGroupType tagGroupType1,
            String tag1,
            SLIM_CONFIG.TagGroupType tagGroupType2,
            String tag2,
            List<String> tagList,
            String wording,
			SortOrder[] sortOrder,
			int offset,
			int count) {
		this(context, contentsManager, listener,
				tagGroupType1, tag1, tagGroupType2, tag2,tagList, wording,
				buildSortOrderString(sortOrder),
				offset, count)
		;

	}
	
	@Override
	protected final MGContentsManager.LightContentsList loadContents() {
        List<String>   arguments1       = new ArrayList<>();
//////////////////////////
////     get whereClause1
/////////////////////////

    {
        // A pair is included only when its group type is non-null; the tag is inserted as given
        // inside the quotes.
        if (this.tagGroupType1 != null) {
            arguments1.add("[\"" + this.tagGroupType1.toKey() + "\",\"" + this.tag1 + "\"]");
        }
        if (this.tagGroupType2 != null) {
            arguments1.add("[\"" + this.tagGroupType2.toKey() + "\",\"" + this.tag2 + "\"]");
        }
        if (this.tagGroupType3 != null) {
            arguments1.add("[\"" + this.tagGroupType3.toKey() + "\",\"" + this.tag3 + "\"]");
        }
    }

    String whereClause1 = null;
    // Example: pairs with keys "k1" and "k2" and tags "a" and "b" give [["k1","a"],["k2","b"]].
    // With no pairs, whereClause1 stays null rather than "[]".
    if (arguments1.size() != 0) {
        StringBuilder whereClauseBuilder1 = new StringBuilder();
        whereClauseBuilder1.append('[');
        whereClauseBuilder1.append(arguments1.get(0));
        for (int i = 1, size = arguments1.size(); i < size; i++) {
            whereClauseBuilder1.append(",");
            whereClauseBuilder1.append(arguments1.get(i));
        }
        whereClauseBuilder1.append(']');
        whereClause1 = whereClauseBuilder1.toString();
    }

      // LinkedHashMap keeps insertion order, so pair four comes before pair five. If both pairs
      // share a group key, the second put replaces the first tag.
      LinkedHashMap<String, String>   exclusiveTagGroupTypeAndTagIdMap = new LinkedHashMap<>();
        if (this.tagGroupType4 != null) {
            exclusiveTagGroupTypeAndTagIdMap.put(this.tagGroupType4.toKey(), this.tag4);
        }
        if (this.tagGroupType5 != null) {
            exclusiveTagGroupTypeAndTagIdMap.put(this.tagGroupType5.toKey(), this.tag5);
        }

		// The exclusion map is passed even when empty, and minValue and maxValue are passed as
		// stored.
		return this.contentsManager.loadLightContentsList(
				whereClause1,		// [["タググループ","タグ"],...] 形式のタグ条件
				tagList, 			// タグのリスト
				keyword,			// 検索ワード
				null,
				super.orderBy, 		// ソート条件

                        super.offset,
                        super.count,
                        exclusiveTagGroupTypeAndTagIdMap, minValue, maxValue);
	}

}
