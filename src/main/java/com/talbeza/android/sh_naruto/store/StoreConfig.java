/*
 * Holds the store's static configuration: sort orders, screen types, view builders, comparator
 * tables, cover gallery settings, and six list creators that pick online content items out of a
 * collection by tag. Most creators delegate to addMatchingContents, which finds the tag group for
 * a ListCreateItem through a reverse lookup in listCreateItemsByGroup and then matches each item's
 * tag names against a key. Items that carry required-content tags are kept out of those lists;
 * only requiredContentsCreater selects them. isPurchaseLocked decides whether such an item can be
 * bought by checking the purchase state of the items it names.
 */
package com.talbeza.android.sh_naruto.store;

import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.news.NewsPvListView;
import com.talbeza.android.sh_naruto.news.RSSTextView;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListTabView;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;
import com.talbeza.android.sh_naruto.store.screen.StorePullToRefreshableProductListTabView;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.screen.StoreWebTabView;
import com.talbeza.android.sh_naruto.store.screen.SubContentsListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class StoreConfig {

    /**
     * addMatchingContents also uses NONE internally to mean that no tag group was found for a
     * ListCreateItem.
     */
    public static SLIM_CONFIG.TagGroupType getNoneTagGroupType(){
        return SLIM_CONFIG.TagGroupType.NONE;
    }

    public static String getNoneString(){
        return "NONE";
    }

    // Kinds of content lists that can be created from tag groups
    static enum ListCreateItem{
        /**
         * No pair in listCreateItemsByGroup maps to NONE, so addMatchingContents logs an error and
         * adds nothing for it.
         */
        NONE,
        TAGS_STORE_FRONT,
        TAGS_CONTENTS_TYPE,
        SERIES,
        /**
         * AUTHOR has no registered creator and no pair in listCreateItemsByGroup, so
         * addMatchingContents treats it like NONE.
         */
        AUTHOR,
        TAGS_REQUIRED_CONTENTS,
        TAGS_HIDDEN_CONTENT,
        TAGS_SEARCH_LIST_ITEMS,
    }

    // Sort orders for server content lists
    public static final ServerContentListLoader.SortOrder[] defaultSortOrders = {
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE,   ServerContentListLoader.SortOrder.Direction.DESC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.DELIVER_START_DATE,  ServerContentListLoader.SortOrder.Direction.DESC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2,  ServerContentListLoader.SortOrder.Direction.ASC)};

    /**
     * The same keys as defaultSortOrders, minus the delivery start date.
     */
    public static final ServerContentListLoader.SortOrder[] tagSortOrders = {
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE,   ServerContentListLoader.SortOrder.Direction.DESC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2,  ServerContentListLoader.SortOrder.Direction.ASC)};

    /**
     * Highest serial volume first, then NAME2 ascending.
     */
    public static final ServerContentListLoader.SortOrder[] serialSortOrders = {
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.SERIAL_VOLUME,   ServerContentListLoader.SortOrder.Direction.DESC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2,  ServerContentListLoader.SortOrder.Direction.ASC)};

    //////////////////////////////////////////////////////////////////////////
    // List of store screen types
    public static enum StoreScreenType {
        NONE,
        PROMOTION_VIEW,
        CONTENTS_LIST_VIEW,
        CONTENTS_LIST_VIEW_WITH_TITLE,
        CONTENTS_DETAIL_VIEW,
        SELECTED_BULK_BUYING,
        NEWS_PV_LIST_VIEW,
        CONTENTS_SEARCH_VIEW,
        STORE_SERVER_SEARCH_VIEW,
        STORE_SERVER_SEARCH_SERIES_LIST_VIEW,
        STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW,
        STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW,
        SERIES_AUTHOR_CONTENTS_LIST_VIEW,
        STORE_WEBVIEW,
        STORE_WEBVIEW_WITH_TITLE,
        STORE_TOP_WEBVIEW,
        STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
        TITLE_LIST_VIEW,
        AUTHOR_LIST_VIEW,
        PROGRESSIVE_PRODUCT_LIST_VIEW,
        PRODUCT_LIST_TAB_VIEW,
        PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW,
        STORE_WEB_TAB_VIEW,
        STORE_WEBVIEW_LITE,
        STORE_TOP_WEBVIEW_LITE,
        STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
        STORE_TOP_VIEW,
        SUBCONTENTS_LIST_VIEW,
        SELECTED_SUBCONTENTS_LIST_VIEW,
        STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS,
        STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS,
        STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW,
        STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW,
    }

    // View builders of the store screens
    static final StoreViewBuilder.ViewBuilder[] searchViewBuilders = {
        StoreContentsListView.contentsListViewBuilder,
        StoreContentsListView.contentsListWithTitleBuilder,
        ContentsDetailView.viewBuilder,
        SelectedBulkBuyingView.VIEW_BUILDER,
        SearchView.viewBuilder,
        StoreSearchView.viewBuilder,
        StoreSearchSeriesListView.viewBuilder,
        StoreSearchAuthorsListView.VIEW_BUILDER,
        StoreExtendedSearchResultView.BUILDER,
        SeriesAuthorListView.viewBuilder,
        NewsPvListView.viewBuilder,
        StoreWebView.webViewBuilder,
        StoreWebView.webViewWithTitleBuilder,
        StoreWebView.topWebViewBuilder,
        StoreWebView.operateZipWebViewBuilder,
        StoreWebView.operateZipWebViewWithTitleBuilder,
        StoreWebView.operateZipTopWebViewBuilder,
        StoreWebViewLite.storeWebViewLiteBuilder,
        StoreWebViewLite.topStoreWebViewLiteBuilder,
        StoreWebViewLite.operateRemoteZipBuilder,
        StoreWebViewLite.topOperateRemoteZipBuilder,
        StoreContentsListView.titleListViewBuilder,
        StoreContentsListView.authorListViewBuilder,
        StoreProductListView.PROGRESSIVE_VIEW_BUILDER,
        StoreProductListTabView.TAB_VIEW_BUILDER,
        StorePullToRefreshableProductListTabView.viewBuilder,
        StoreWebTabView.viewBuilder,
        StoreTopView.VIEW_BUILDER,
        SubContentsListView.viewBuilder,
        SelectedSubContentsListView.BUILDER,
        StoreSearchSeriesListViewWithTabs.viewBuilder,
        StoreSearchIndexSeriesListView.SEARCH_INDEX_VIEW_BUILDER,
        StoreSearchAuthorsListViewWithTabs.BUILDER,
        StoreSearchIndexAuthorListView.BUILDER,
    };

    //////////////////////////////////////////////////////////////////////////
    // SearchView type and Comparator pair list
    static final ArrayList<Pair<SearchConfig.SearchType, Comparator<MGOnlineContentsListItem>>> searchTypeComparators =
        new ArrayList<Pair<SearchConfig.SearchType, Comparator<MGOnlineContentsListItem>>>();
    //////////////////////////////////////////////////////////////////////////
    // Comparators for the store front tag names
    static final ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>> storeFrontComparators;

    ///////////////////////////////////////////////////////////////////////////
    // Comparators per tag group type
    static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>> tagGroupComparators;
    /**
     * A blank final assigned once in the static initializer, to
     * MGOnlineContentsListItem.sortByDateDescThenName.
     */
    static final Comparator<MGOnlineContentsListItem> defaultComparator;

    ///////////////////////////////////////////////////////////////////////////
    // SearchView type and Comparator pair list (for index search)
    static final ArrayList<Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>> indexSearchComparators =
        new ArrayList<Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>>();

    //////////////////////////////////////////////////////////////////////////
    // Creators of content lists per ListCreateItem
    static final ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface>  contentsArrayListCreaters;

    /**
     * addMatchingContents searches this list by its second element and takes the first hit, so a
     * later pair for the same ListCreateItem would never be used.
     */
    static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>> listCreateItemsByGroup;
    ////////////////////////////////////////////////////////////////////////////
    // Cover gallery settings
    static final CoverGalleryConfig[] coverGalleryConfigs;

    /**
     * Through addMatchingContents, selects items whose STORE_FRONT tag equals the key ignoring
     * case; for example, key "featured" matches a tag named "FEATURED".
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface storeFrontCreater = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
        @Override
        public ListCreateItem getListCreateItem() {
            return StoreConfig.ListCreateItem.TAGS_STORE_FRONT;
        }

        @Override
        public void createContentsArrayList(String s, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> arraylist) {
            addMatchingContents(ListCreateItem.TAGS_STORE_FRONT, s, collection, arraylist);
        }
    };

    /**
     * Unlike the other kinds, addMatchingContents compares the parsed content types of the key and
     * the tag here, not their text.
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface contentsTypeCreater =
        new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
            @Override
            public ListCreateItem getListCreateItem() {
                return ListCreateItem.TAGS_CONTENTS_TYPE;
            }

            @Override
            public void createContentsArrayList(String key, Collection<MGOnlineContentsListItem> src, ArrayList<MGOnlineContentsListItem> dest) {
                StoreConfig.addMatchingContents(ListCreateItem.TAGS_CONTENTS_TYPE, key, src, dest);
            }
        };

    /**
     * Treats the key as a "/"-separated list of serial tags and returns the union of the matches
     * for each part, without repeating a contentId.
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface seriesCreater =
        new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
        @Override
        public ListCreateItem getListCreateItem() {
            return ListCreateItem.SERIES;
        }

        @Override
        public void createContentsArrayList( String key,  Collection<MGOnlineContentsListItem> contents, ArrayList<MGOnlineContentsListItem> listItems) {
            // A key with no "/" gives a one-element array, so a plain key behaves like a single
            // lookup.
            String array[] = key.split("/");
            boolean flag;
            ArrayList<MGOnlineContentsListItem> buf = new ArrayList<MGOnlineContentsListItem>();

            for (String item : array) {
                buf.clear();
                addMatchingContents(StoreConfig.ListCreateItem.SERIES, item, contents, buf);
                // The check runs on every part, so matches are copied in unfiltered while the
                // output is empty; if the caller passes a non-empty list, even the first part is
                // deduplicated against it. Example: key "A/B", where A matches items 1 and 2 and B
                // matches 2 and 3, gives 1, 2, 3.
                if (listItems.isEmpty()) {
                    listItems.addAll(buf);
                } else {
                    // Each new match is checked against every item already in the output, so the
                    // cost grows with the product of the two list sizes.
                    Iterator<MGOnlineContentsListItem> pitr = buf.iterator();
                    do {
                        if(!pitr.hasNext()) break;
                        MGOnlineContentsListItem p = pitr.next();
                        flag = false;
                        for (MGOnlineContentsListItem c : listItems) {
                            // Duplicates are found by contentId alone, so contentId must be
                            // non-null on every item already in the output.
                            if(c.contentId.equals(p.contentId)){
                                flag = true;
                                break;
                            }
                        }
                        if(!flag) listItems.add(p);
                    } while (true);
                }
            }
        }
    };

    /**
     * Does not use addMatchingContents, because that method skips every item with required
     * contents; this creator selects only those items. The key is compared whole, ignoring case,
     * with no "/" splitting or substring matching.
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface requiredContentsCreater =
        new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
        @Override
        public ListCreateItem getListCreateItem() {
            return ListCreateItem.TAGS_REQUIRED_CONTENTS;
        }

        @Override
        public void createContentsArrayList(String tagValue, Collection<MGOnlineContentsListItem> src, ArrayList<MGOnlineContentsListItem> dst) {
            for (MGOnlineContentsListItem p : src) {
                // hasRequiredContents returns false when tagGroups is null, so the loop below
                // never runs on a null array.
                if (StoreUtils.isDisplayable(p) && StoreConfig.hasRequiredContents(p)) {
                    for (MGOnlineContentsListItem.TagGroup group : p.tagGroups) {
                        if (group.type == SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS
                                && group.infos != null && group.infos.length != 0) {
                            for (MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
                                if (info.name.equalsIgnoreCase(tagValue)) {
                                    dst.add(p);
                                    // Stops at the first matching info, so an item is added at
                                    // most once even if several of its infos match.
                                    break;
                                }
                            }

                            // Only the first REQUIRED_CONTENTS group that has infos is examined,
                            // whether or not it matched.
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * The same "/"-separated union and contentId deduplication as seriesCreater, applied to
     * HIDDEN_CONTENT tags.
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface hiddenContentCreater =
        new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
        @Override
        public ListCreateItem getListCreateItem() {
            return ListCreateItem.TAGS_HIDDEN_CONTENT;
        }

        @Override
        public void createContentsArrayList( String key,  Collection<MGOnlineContentsListItem> contents, ArrayList<MGOnlineContentsListItem> listItems) {
            String array[] = key.split("/");
            boolean flag;
            ArrayList<MGOnlineContentsListItem> buf = new ArrayList<MGOnlineContentsListItem>();

            for (String item : array) {
                buf.clear();
                addMatchingContents(StoreConfig.ListCreateItem.TAGS_HIDDEN_CONTENT, item, contents, buf);
                if (listItems.isEmpty()) {
                    listItems.addAll(buf);
                } else {
                    Iterator<MGOnlineContentsListItem> pitr = buf.iterator();
                    do {
                        if(!pitr.hasNext()) break;
                        MGOnlineContentsListItem p = pitr.next();
                        flag = false;
                        for (MGOnlineContentsListItem c : listItems) {
                            if(c.contentId.equals(p.contentId)){
                                flag = true;
                                break;
                            }
                        }
                        if(!flag) listItems.add(p);
                    } while (true);
                }
            }
        }
    };

    /**
     * The same "/"-separated union and contentId deduplication as seriesCreater, applied to
     * SEARCH_LIST_ITEMS tags.
     */
    private static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface searchListItemsCreater =
        new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
        @Override
        public ListCreateItem getListCreateItem() {
            return ListCreateItem.TAGS_SEARCH_LIST_ITEMS;
        }

        @Override
        public void createContentsArrayList(String key, Collection<MGOnlineContentsListItem> src, ArrayList<MGOnlineContentsListItem> dst) {
            String array[] = key.split("/");
            boolean flag;
            ArrayList<MGOnlineContentsListItem> buf = new ArrayList<MGOnlineContentsListItem>();

            for (String item : array) {
                buf.clear();
                addMatchingContents(ListCreateItem.TAGS_SEARCH_LIST_ITEMS, item, src, buf);
                if (dst.isEmpty()) {
                    dst.addAll(buf);
                } else {
                    Iterator<MGOnlineContentsListItem> pitr = buf.iterator();
                    do {
                        if(!pitr.hasNext()) break;
                        MGOnlineContentsListItem p = pitr.next();
                        flag = false;
                        for (MGOnlineContentsListItem c : dst) {
                            if(c.contentId.equals(p.contentId)){
                                flag = true;
                                break;
                            }
                        }
                        if(!flag) dst.add(p);
                    } while (true);
                }
            }
        }
    };

    /**
     * Pairs a view class with its layout id; the static initializer fills it with RSSTextView to
     * store_news and CoverGalleryView to store_cover_gallery.
     */
    static final ArrayList<Pair<Class<?>, Integer>> newsAndGalleryViewIds;

    /** Sort key of sequel lists: the delivery start date. */
    public static String getSortKey() {
        return "deliver_start_date";
    }

    /** Newest first. */
    public static String getSortOrder() {
        return "desc";
    }

    static String getUnsetString() {
        return null;
    }

    static String getUnusedString() {
        return null;
    }

    /**
     * Resolves the tag group for listCreateItem by a reverse lookup in listCreateItemsByGroup,
     * where the first pair wins. NONE and AUTHOR have no pair, so for them this logs an error and
     * leaves dst untouched. key and every info.name must be non-null.
     */
    private static void addMatchingContents(ListCreateItem listCreateItem, String key, Collection<MGOnlineContentsListItem> src, ArrayList<MGOnlineContentsListItem> dst) {
        // Both sides are uppercased, so every comparison below ignores case.
        String targetUpper = key.toUpperCase();
        // Stays NONE when no pair maps to listCreateItem, and the check below relies on that.
        SLIM_CONFIG.TagGroupType tagGroupType = SLIM_CONFIG.TagGroupType.NONE;
        for (Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> p : listCreateItemsByGroup) {
            if (p.second == listCreateItem) {
                tagGroupType = p.first;
                break;
            }
        }

        if (tagGroupType == SLIM_CONFIG.TagGroupType.NONE) {
            Log.e("PUBLIS", "StoreConfigcreateContentsArrayList request parameter error ListCreateItem=" + listCreateItem);
            return;
        }

        // Items that are not displayable, have no tag groups, or carry required contents are
        // skipped; the last kind appears only through requiredContentsCreater.
        for (MGOnlineContentsListItem p : src) {
            if (!StoreUtils.isDisplayable(p))
                continue;
            if (p.tagGroups == null)
                continue;
            if (StoreConfig.hasRequiredContents(p)) {
                continue;
            }

            for (MGOnlineContentsListItem.TagGroup group : p.tagGroups) {
                // Only the first group of the matching type with a non-empty infos array is
                // examined; the break after the inner loop ends the search even when none of its
                // infos matched.
                if (group.type == tagGroupType && group.infos != null && group.infos.length != 0) {
                    for (MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
                        String value = info.name;
                        // A tag value that contains "/" matches when it contains the key as a
                        // substring; for example, tag "a/b" with key "B" gives
                        // "A/B".contains("B"), so the item is added.
                        if (value.contains("/")) {
                            if (value.toUpperCase().contains(targetUpper)) {
                                dst.add(p);
                                break;
                            }
                        } else if (listCreateItem == ListCreateItem.TAGS_CONTENTS_TYPE) {
                            if (MGOnlineContentsListItem.parseContentsType(targetUpper) == MGOnlineContentsListItem.parseContentsType(value)) {
                                dst.add(p);
                                break;
                            }
                        } else if (value.toUpperCase().equals(targetUpper)) {
                            dst.add(p);
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Returns true as soon as any REQUIRED_CONTENTS group has at least one info; groups whose
     * infos are null or empty are passed over, and null or empty tagGroups gives false.
     */
    public static boolean hasRequiredContents(MGOnlineContentsListItem item) {
        if (item.tagGroups == null || item.tagGroups.length == 0) {
            return false;
        }

        for (MGOnlineContentsListItem.TagGroup group : item.tagGroups) {
            if (group.type == SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
                if (group.infos != null && group.infos.length != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Items without required contents are never locked. Otherwise the item stays locked unless one
     * info in any REQUIRED_CONTENTS group unlocks it. The labeled break leaves both loops at the
     * first unlocking info. Example: infos ["X"], where X is a known, purchased, non-aggregated
     * item, unlocks the item and the method returns false.
     */
    public static boolean isPurchaseLocked(MGOnlineContentsListItem item) {
        if (hasRequiredContents(item)) {
            boolean hasUnlockedRequiredItem = false;

            if (hasRequiredContents(item)) {
                search:
                for (MGOnlineContentsListItem.TagGroup group : item.tagGroups) {
                    if (group.type == SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS
                            && group.infos != null && group.infos.length != 0) {
                        for (MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
                            // Compared case-sensitively, unlike the equalsIgnoreCase match in
                            // requiredContentsCreater.
                            if (info.name.equals("ALWAYS_UNLOCKED")) {
                                hasUnlockedRequiredItem = true;
                                break search;
                            }

                            // This name is a marker, not an item id, so it is never looked up; the
                            // aggregated check below reads it through hasTag.
                            if (info.name.equals("UNLOCKED_BY_EXTERNAL_SERVICE")) {
                                continue;
                            }

                            // The info name is used as the item id; null means the item is not
                            // known, and the loop moves on to the next info.
                            MGOnlineContentsListItem requiredItem = MGPurchaseContentsManager.getOnlineItem(info.name);

                            if (requiredItem == null) { continue; }

                            if (!requiredItem.isPurchased()) { continue; }

                            // Without the external service tag, an aggregated required item does not unlock
                            if (!item.hasTag(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS, "UNLOCKED_BY_EXTERNAL_SERVICE")
                                    && requiredItem.isAggregated()) {
                                continue;
                            }

                            hasUnlockedRequiredItem = true;
                            break search;
                        }
                    }
                }
            }

            if (!hasUnlockedRequiredItem) {
                return true;
            }
        }
        return false;
    }

    static {
        // Add comparators
        searchTypeComparators.add(new Pair<SearchConfig.SearchType, Comparator<MGOnlineContentsListItem>>(SearchConfig.SearchType.TITLE, MGOnlineContentsListItem.sortByName));
        // Title searches sort by name; author searches use the sortByGenre comparator.
        searchTypeComparators.add(new Pair<SearchConfig.SearchType, Comparator<MGOnlineContentsListItem>>(SearchConfig.SearchType.AUTHOR, MGOnlineContentsListItem.sortByGenre));

        // Keyed by store front tag name: NEW uses the comparator that also takes the date into
        // account, while FEATURED, FREE and POPULAR sort by sort code and title.
        storeFrontComparators = new ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>>();
        MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator comparator = new MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT,
                                                                                                                  "NEW");
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("NEW", comparator));

        MGOnlineContentsListItem.SortCodeAndTitleComparator comparator2 = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT,
                "FEATURED");
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("FEATURED", comparator2));

        MGOnlineContentsListItem.SortCodeAndTitleComparator comparator3 = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT,
                "FREE");
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("FREE", comparator3));

        MGOnlineContentsListItem.SortCodeAndTitleComparator comparator4 = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT,
                "POPULAR");
        storeFrontComparators.add(new Pair<String, Comparator<MGOnlineContentsListItem>>("POPULAR", comparator4));

        ///////////////////////////////////////////////////////////////////////////
        tagGroupComparators = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>>();
        // CONTENT_TYPE and SERIAL both get a sort-code-and-title comparator, each built with the
        // same "TagNameAtFirst" argument.
        MGOnlineContentsListItem.SortCodeAndTitleComparator com1 = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, "TagNameAtFirst");
        tagGroupComparators.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, com1));

        MGOnlineContentsListItem.SortCodeAndTitleComparator com2 = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.SERIAL, "TagNameAtFirst");
        tagGroupComparators.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.SERIAL, com2));

        defaultComparator = MGOnlineContentsListItem.sortByDateDescThenName;

        // All three index search types (TITLE, AUTHOR, INCREMENTAL) share
        // SearchIndexContentsItem.titleComparator.
        indexSearchComparators.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchConfig.SearchType.TITLE, SearchIndexContentsItem.titleComparator));
        indexSearchComparators.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchConfig.SearchType.AUTHOR, SearchIndexContentsItem.titleComparator));
        indexSearchComparators.add(new Pair<SearchConfig.SearchType, Comparator<SearchIndexContentsItem>>(SearchConfig.SearchType.INCREMENTAL, SearchIndexContentsItem.titleComparator));

        // One gallery, filled from the items that carry the STORE_FRONT tag "FEATURED".
        coverGalleryConfigs = new CoverGalleryConfig[] {
            new CoverGalleryConfig(StoreContentsArrayListCreater.ListCreateType.TAGGROUP, SLIM_CONFIG.TagGroupType.STORE_FRONT, "FEATURED"),
        };

        // One creator per ListCreateItem except NONE and AUTHOR; each reports its kind through
        // getListCreateItem.
        contentsArrayListCreaters = new ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface>();
        contentsArrayListCreaters.add(storeFrontCreater);
        contentsArrayListCreaters.add(contentsTypeCreater);
        contentsArrayListCreaters.add(seriesCreater);
        contentsArrayListCreaters.add(requiredContentsCreater);
        contentsArrayListCreaters.add(hiddenContentCreater);
        contentsArrayListCreaters.add(searchListItemsCreater);

        // The creator fields are built earlier in textual order, but they read this list only when
        // called, not when constructed, so it need not exist when they are created.
        listCreateItemsByGroup = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>>();
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.STORE_FRONT, ListCreateItem.TAGS_STORE_FRONT));
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, ListCreateItem.TAGS_CONTENTS_TYPE));
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SERIAL, ListCreateItem.SERIES));
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS, ListCreateItem.TAGS_REQUIRED_CONTENTS));
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT, ListCreateItem.TAGS_HIDDEN_CONTENT));
        listCreateItemsByGroup.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, ListCreateItem.TAGS_SEARCH_LIST_ITEMS));

        newsAndGalleryViewIds = new ArrayList<Pair<Class<?>, Integer>>();
        newsAndGalleryViewIds.add(new Pair<Class<?>, Integer>(RSSTextView.class, R.id.store_news));
        newsAndGalleryViewIds.add(new Pair<Class<?>, Integer>(CoverGalleryView.class, R.id.store_cover_gallery));
    }

    /**
     * Describes one cover gallery: which list-creation method fills it and which tag group and tag
     * name select its items.
     */
    static class CoverGalleryConfig {
        final int galleryViewId;
        final StoreContentsArrayListCreater.ListCreateType listCreateType;
        final SLIM_CONFIG.TagGroupType tagGroupType;
        final String tagName;
        CoverGalleryConfig(StoreContentsArrayListCreater.ListCreateType listCreateType,
                                    SLIM_CONFIG.TagGroupType tagGroupType,
                                    String tagName) {
            // Fixed to store_cover_gallery whatever the arguments, matching the CoverGalleryView
            // entry in newsAndGalleryViewIds.
            galleryViewId = R.id.store_cover_gallery;
            this.listCreateType = listCreateType;
            this.tagGroupType = tagGroupType;
            this.tagName = tagName;
        }
    }
}
