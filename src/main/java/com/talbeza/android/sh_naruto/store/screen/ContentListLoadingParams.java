/*
 * Bundles the inputs for a content list request: tag group and tag, search wording, an optional
 * extra object and the sort orders. The fields are package-private and final, so loaders in this
 * package read them directly. isValid requires at least one filter and a non-empty sort order
 * array.
 */
package com.talbeza.android.sh_naruto.store.screen;

import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

import java.util.List;

public class ContentListLoadingParams {
	
	/*package*/    final String                              wording;
    /*package*/    final int                                 pageSize;
    /*package*/    final String                              tag;
    /*package*/    final List<String>                        tags;
    /*package*/    final SLIM_CONFIG.TagGroupType            tagGroupType;
    /*package*/    final ServerContentListLoader.SortOrder[] sortOrders;
    /*package*/    final Object                              extra;

    public ContentListLoadingParams(
            SLIM_CONFIG.TagGroupType tagType,
            String tag,
            String wording,
            ServerContentListLoader.SortOrder[] sortOrders) {
        this(tagType, tag, wording, null, sortOrders);
    }

    public ContentListLoadingParams(SLIM_CONFIG.TagGroupType tagType,
            String tag,
            String wording,
            Object extra,
            ServerContentListLoader.SortOrder[] sortOrders) {
        this.tagGroupType = tagType;
        this.tag = tag;
        // Neither constructor takes a tag list, so tags is null for every instance built here, and
        // the tag-list case in isValid never applies to them.
        this.tags = null;
        this.wording = wording;
        this.extra = extra;
        this.sortOrders = sortOrders;
        // The page size is fixed at 50 for every instance; no constructor parameter sets it.
        this.pageSize = 50;
    }

    /**
     * Example: tagGroupType STORE_FRONT with tag "New" and null wording passes the filter check
     * through the single-tag case. A null tagGroupType with null wording matches none of the four
     * cases, so the method returns false.
     */
    public final boolean isValid() {
        boolean isWordingFilter    = this.wording != null;
        boolean isSingleTagFilter  = this.tagGroupType != null && this.tag != null;
        boolean isMultipleTagFilter = !isSingleTagFilter && this.wording != null;
        boolean isTagListFilter    = this.tags != null && !this.tags.isEmpty();
        if ((isWordingFilter || isSingleTagFilter || isMultipleTagFilter || isTagListFilter) == false) {
            // どれか一つは必ず指定しないとだめ。
            return false;
        }
        // sortOrders is dereferenced without a null check, so callers must pass an array; an empty
        // array makes the params invalid.
        if (this.sortOrders.length <= 0) {
            // sortOrdersは必須
            return false;
        }
        return true;
    }

}
