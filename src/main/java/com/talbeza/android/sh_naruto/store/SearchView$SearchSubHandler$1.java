package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.util.SearchUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Incremental search over the online contents list. It collects title and author matches for
 * searchText, puts each group under a header, and passes the combined result list to listener.
 */
class SearchView$SearchSubHandler$1
  implements MGContentsManager.ContentsListOperationRunner
{
  final SearchView.SearchSubHandler searchSubHandler;
  final String searchText;
  final ArrayList titleItems;
  final ArrayList authorItems;
  final ArrayList resultItems;
  final SearchView.DoSearchListener listener;

  SearchView$SearchSubHandler$1(SearchView.SearchSubHandler searchSubHandler, String searchText, ArrayList titleItems, ArrayList authorItems, ArrayList resultItems, SearchView.DoSearchListener listener)
  {
    this.searchSubHandler = searchSubHandler;
    this.searchText = searchText;
    this.titleItems = titleItems;
    this.authorItems = authorItems;
    this.resultItems = resultItems;
    this.listener = listener;
  }
  
  @Override
  public final int run2(List<MGOnlineContentsListItem> contentsList)
  {
    List<SearchUtils.MatchedString> titleMatches = new ArrayList<SearchUtils.MatchedString>();
    int count = 0;
    Iterator<MGOnlineContentsListItem> iterator = contentsList.iterator();
    while (iterator.hasNext())
    {
      MGOnlineContentsListItem item = iterator.next();
      // Only items that are search targets and not hidden are counted toward the cancel check or
      // matched.
      if ((StoreUtils.isDisplayable(item)) && (!item.hiddenContent))
      {
        count++;
        // 50件ごとに中断要求を確認する
        if ((count % 50 == 0) && (this.searchSubHandler.canceled)) {
          return 0;
        }
        SearchUtils.MatchedString titleMatch = SearchUtils.matchTitle(this.searchText, item);
        if (titleMatch != null)
        {
          // titleMatches holds a single match and is cleared after each item, so each item's
          // entries come only from its own match.
          titleMatches.add(titleMatch);
          List<SearchView.IndexContentsItem> titleIndexItems = buildIndexItems(SearchConfig.SearchType.TITLE, titleMatches, item);
          if (titleIndexItems.size() > 0) {
            this.titleItems.addAll(titleIndexItems);
          }
          titleMatches.clear();
        }
        List<SearchUtils.MatchedString> authorMatches = SearchUtils.splitMatches(this.searchText, item);
        if (authorMatches.size() > 0)
        {
          // 既に著者として追加済みのコンテンツは追加しない
          boolean alreadyAdded = false;
          Iterator authorIterator = this.authorItems.iterator();
          while (authorIterator.hasNext())
          {
            MGOnlineContentsListItem addedItem = ((SearchView.IndexContentsItem)authorIterator.next()).contentsItem;
            // Items count as the same when sortByGenre compares them as 0, not by identity. The
            // scan is linear in the number of author entries already added.
            if (MGOnlineContentsListItem.sortByGenre.compare(item, addedItem) == 0)
            {
              alreadyAdded = true;
              break;
            }
          }
          if (!alreadyAdded)
          {
            List<SearchView.IndexContentsItem> authorIndexItems = buildIndexItems(SearchConfig.SearchType.AUTHOR, authorMatches, item);
            if (authorIndexItems.size() > 0) {
              this.authorItems.addAll(authorIndexItems);
            }
          }
        }
      }
    }
    // A header is created only for a non-empty group. The title group is handed over before the
    // author group.
    if (!this.titleItems.isEmpty())
    {
      String titleCategory = this.searchSubHandler.searchView.resources.getString(R.string.search_category_title);
      SearchView.IndexContentsItem titleHeader = new SearchView.IndexContentsItem(true, titleCategory, null, SearchConfig.SearchType.TITLE, titleCategory, this.searchText, this.searchSubHandler.searchView.searchOption);
      // Both groups are ordered by the INCREMENTAL result order, whatever their own type.
      SearchView.SearchSubHandler.access$8800(SearchConfig.SearchType.TITLE, StoreUtils.getIndexComparator(SearchConfig.SearchType.INCREMENTAL), titleHeader, this.titleItems, this.resultItems);
    }
    if (!this.authorItems.isEmpty())
    {
      String authorCategory = this.searchSubHandler.searchView.resources.getString(R.string.search_category_author);
      SearchView.IndexContentsItem authorHeader = new SearchView.IndexContentsItem(true, authorCategory, null, SearchConfig.SearchType.AUTHOR, authorCategory, this.searchText, this.searchSubHandler.searchView.searchOption);
      SearchView.SearchSubHandler.access$8800(SearchConfig.SearchType.AUTHOR, StoreUtils.getIndexComparator(SearchConfig.SearchType.INCREMENTAL), authorHeader, this.authorItems, this.resultItems);
    }
    // Called on every run that was not canceled, even when nothing matched.
    this.listener.onIncrementalSearchFinished(this.resultItems);
    return 0;
  }
  
  /**
   * Creates one non-header entry per match. Every type other than TITLE gets the author category
   * label, and null matches give an empty list.
   */
  private List<SearchView.IndexContentsItem> buildIndexItems(SearchConfig.SearchType searchType, List<SearchUtils.MatchedString> matches, MGOnlineContentsListItem item)
  {
    String category;
    if (searchType == SearchConfig.SearchType.TITLE) {
      category = this.searchSubHandler.searchView.resources.getString(R.string.search_category_title);
    } else {
      category = this.searchSubHandler.searchView.resources.getString(R.string.search_category_author);
    }
    List<SearchView.IndexContentsItem> indexItems = new ArrayList<SearchView.IndexContentsItem>();
    if (matches != null)
    {
      Iterator<SearchUtils.MatchedString> iterator = matches.iterator();
      while (iterator.hasNext())
      {
        SearchUtils.MatchedString match = iterator.next();
        indexItems.add(new SearchView.IndexContentsItem(false, category, item, searchType, match.original, match.normalized, this.searchSubHandler.searchView.searchOption));
      }
    }
    return indexItems;
  }
}
