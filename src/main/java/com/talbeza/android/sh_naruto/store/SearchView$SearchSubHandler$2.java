package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Full search for one searchType. It builds the result list from the contents list and passes it
 * to listener under that same type.
 */
class SearchView$SearchSubHandler$2
  implements MGContentsManager.ContentsListOperationRunner
{
  final SearchView.SearchSubHandler searchSubHandler;
  final SearchView.DoSearchListener listener;
  final SearchConfig.SearchType searchType;
  final Comparator comparator;

  SearchView$SearchSubHandler$2(SearchView.SearchSubHandler searchSubHandler, SearchView.DoSearchListener listener, SearchConfig.SearchType searchType, Comparator comparator)
  {
    this.searchSubHandler = searchSubHandler;
    this.listener = listener;
    this.searchType = searchType;
    this.comparator = comparator;
  }
  
  @Override
  public final int run2(List<MGOnlineContentsListItem> contentsList)
  {
    // A null contents list is reported as a null result rather than an empty list, so listeners
    // must handle null.
    if (contentsList == null)
    {
      this.listener.onSearchFinished(this.searchType, null);
      return 0;
    }
    ArrayList resultList = SearchView.SearchSubHandler.access$8900(this.searchSubHandler, this.searchType, contentsList, this.comparator);
    this.listener.onSearchFinished(this.searchType, resultList);
    return 0;
  }
}
