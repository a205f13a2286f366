/*
 * Runs a search as the user types and lists the titles and authors in the contents list that
 * match, each group under a header row. The builder creates the view and hands it the managers; it
 * later passes them on to the detail screen when a row is tapped. Each text change cancels the
 * previous SearchSubHandler through its volatile flag and, for non-empty text, starts a new one.
 * That handler does the matching on a new thread inside runContentsListOperation. Its results come
 * back through DoSearchListener, and show posts them to the main looper. There it refills
 * shownItems and the adapter together, so a row position maps straight to its item.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Searches the contents list on the device while the user types: the titles and the authors that
 * match, each group under a header. A tapped title opens its detail.
 */
public class SearchView extends StoreScreenBaseView {

    /**
     * Builder for CONTENTS_SEARCH_VIEW: createView gives the new view every manager from info and
     * its hostGroup, and the click handler later reuses those managers for the detail screen.
     */
    static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_SEARCH_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            SearchView view = new SearchView(info.context);
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);
            view.hostGroup = info.hostGroup;
            return view;
        }
    };

    /** Told of the results; called on the searching thread. */
    interface DoSearchListener {
        /**
         * Gets the combined list of headers and entries from startIncrementalSearch, only when
         * that run was not canceled.
         */
        void onIncrementalSearchFinished(List<SearchIndexContentsItem> results);

        /**
         * Gets startSearch results under the type that was asked for; results is null when the
         * contents list was null.
         */
        void onSearchFinished(SearchConfig.SearchType searchType, List<SearchIndexContentsItem> results);
    }

    /**
     * Kept so the worker thread can read the category labels through searchView.resources.
     */
    final Resources resources;
    /** the kind of search the results came from */
    final SearchConfig.SearchType searchOption = SearchConfig.SearchType.INCREMENTAL;
    /**
     * Search results arrive on a worker thread, so show posts through this main-looper handler
     * before it touches the adapter or shownItems.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one item per adapter row in the same order, headers included, so the click listener
     * can look up the tapped row by its position.
     */
    private final List<SearchIndexContentsItem> shownItems = new ArrayList<SearchIndexContentsItem>();
    private final ArrayAdapter<String> adapter;
    /**
     * Handler of the latest non-empty search: a new one is created for each such text, and its
     * flag is set when the text changes or the view is destroyed.
     */
    private SearchSubHandler subHandler;

    public SearchView(Context context) {
        super(context);
        resources = context.getResources();
        View root = LayoutInflater.from(context).inflate(R.layout.search_view, this, false);
        addView(root);
        adapter = new ArrayAdapter<String>(context, R.layout.store_simple_list_item);
        ListView listView = (ListView) root.findViewById(R.id.search_view_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes shownItems directly, because show adds to it and to the
                // adapter in step, one row per item.
                SearchIndexContentsItem item = shownItems.get(position);
                // Headers are disabled rows.
                if (!item.enabled) {
                    return;
                }
                // The detail screen gets this view's managers plus the tapped contentId;
                // createView may return null, and then nothing is pushed.
                StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(SearchView.this.context, downloadManager,
                        fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                        networkConnection, accountManager, syncManager, coinManager);
                info.contentId = item.contentId;
                StoreScreenBaseView detail = StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
                if (detail != null) {
                    pushChildView(detail);
                }
            }
        });
        ((EditText) root.findViewById(R.id.search_view_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a search with the trimmed text, so typing "ab" searches "a"
                // and then "ab", and the first handler is flagged canceled by the second call.
                search(s.toString().trim());
            }
        });
    }

    /** Starts a new incremental search; a search still running is canceled. */
    void search(String text) {
        // The old worker checks this flag every 50 counted items and again before it reports, so a
        // stale run stops at its next check.
        if (subHandler != null) {
            subHandler.canceled = true;
        }
        // Empty text, including whitespace only since the caller trims, clears the list at once
        // and starts no thread.
        if (text.isEmpty()) {
            show(new ArrayList<SearchIndexContentsItem>());
            return;
        }
        // A fresh handler per search gives each run its own canceled flag and its own result
        // lists.
        subHandler = new SearchSubHandler(this);
        subHandler.startIncrementalSearch(text, new DoSearchListener() {
            @Override
            public void onIncrementalSearchFinished(List<SearchIndexContentsItem> results) {
                show(results);
            }

            @Override
            public void onSearchFinished(SearchConfig.SearchType searchType, List<SearchIndexContentsItem> results) {
                // startIncrementalSearch calls only onIncrementalSearchFinished, so this path is
                // used only when the listener is handed to startSearch.
                show(results);
            }
        });
    }

    private void show(final List<SearchIndexContentsItem> results) {
        // Runs on the UI thread and replaces the whole list; a null result leaves it empty.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shownItems.clear();
                adapter.clear();
                if (results == null) {
                    return;
                }
                for (SearchIndexContentsItem item : results) {
                    shownItems.add(item);
                    // An entry named X with subText Y shows as "X  Y", with two spaces between
                    // them; a header with subText T shows as "[T]".
                    adapter.add(item.enabled ? item.getName() + "  " + item.subText : "[" + item.subText + "]");
                }
            }
        });
    }

    @Override
    public void pauseView() {
        // Lifecycle calls go to the top child, so a pushed detail screen is paused and resumed
        // with this view.
        pauseTopChildView();
    }

    @Override
    public void resumeView() {
        resumeTopChildView();
    }

    @Override
    public void destroyView() {
        // Flags the running search so the worker stops at its next check and does not report to a
        // destroyed view.
        if (subHandler != null) {
            subHandler.canceled = true;
        }
        destroyTopChildView();
    }

    /**
     * Runs the searches over the contents list off the UI thread.
     */
    static class SearchSubHandler {
        /**
         * Volatile because the UI thread sets it while the worker thread reads it.
         */
        volatile boolean canceled;
        /**
         * The owner view, whose resources and searchOption the worker threads read.
         */
        final SearchView searchView;

        SearchSubHandler(SearchView searchView) {
            this.searchView = searchView;
        }

        /**
         * Incremental search over the online contents list. It collects title and author matches
         * for searchText, puts each group under a header, and passes the combined result list to
         * listener.
         */
        void startIncrementalSearch(final String searchText, final DoSearchListener listener) {
            // These lists are created per call and filled only on that call's worker thread, so
            // two runs never share them.
            final ArrayList<SearchIndexContentsItem> titleItems = new ArrayList<SearchIndexContentsItem>();
            final ArrayList<SearchIndexContentsItem> authorItems = new ArrayList<SearchIndexContentsItem>();
            final ArrayList<SearchIndexContentsItem> resultItems = new ArrayList<SearchIndexContentsItem>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // All matching happens inside runContentsListOperation, which hands over the
                    // contents list; run returns 0 on every path.
                    MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public final int run(List<MGOnlineContentsListItem> contentsList) {
                            List<SearchUtils.MatchedString> titleMatches = new ArrayList<SearchUtils.MatchedString>();
                            // Counts only displayable, non-hidden items; with 120 of them, the
                            // flag is checked at the 50th and the 100th.
                            int count = 0;
                            Iterator<MGOnlineContentsListItem> iterator = contentsList.iterator();
                            while (iterator.hasNext()) {
                                MGOnlineContentsListItem item = iterator.next();
                                // Only items that are search targets and not hidden are counted
                                // toward the cancel check or matched.
                                if ((StoreUtils.isDisplayable(item)) && (!item.hiddenContent)) {
                                    count++;
                                    // 50件ごとに中断要求を確認する
                                    if ((count % 50 == 0) && (canceled)) {
                                        return 0;
                                    }
                                    // A null result means the title did not match searchText.
                                    SearchUtils.MatchedString titleMatch = SearchUtils.matchTitle(searchText, item);
                                    if (titleMatch != null) {
                                        // titleMatches holds a single match and is cleared after
                                        // each item, so each item's entries come only from its own
                                        // match.
                                        titleMatches.add(titleMatch);
                                        List<SearchIndexContentsItem> titleIndexItems = buildIndexItems(SearchConfig.SearchType.TITLE, titleMatches, item);
                                        if (titleIndexItems.size() > 0) {
                                            titleItems.addAll(titleIndexItems);
                                        }
                                        titleMatches.clear();
                                    }
                                    // Every match in this list becomes its own AUTHOR entry in
                                    // buildIndexItems.
                                    List<SearchUtils.MatchedString> authorMatches = SearchUtils.splitMatches(searchText, item);
                                    if (authorMatches.size() > 0) {
                                        // 既に著者として追加済みのコンテンツは追加しない
                                        boolean alreadyAdded = false;
                                        Iterator<SearchIndexContentsItem> authorIterator = authorItems.iterator();
                                        while (authorIterator.hasNext()) {
                                            MGOnlineContentsListItem addedItem = authorIterator.next();
                                            // Items count as the same when sortByGenre compares
                                            // them as 0, not by identity.
                                            if (MGOnlineContentsListItem.sortByGenre.compare(item, addedItem) == 0) {
                                                alreadyAdded = true;
                                                break;
                                            }
                                        }
                                        if (!alreadyAdded) {
                                            // An item whose title matched can still be added here,
                                            // so it may appear under both headers.
                                            List<SearchIndexContentsItem> authorIndexItems = buildIndexItems(SearchConfig.SearchType.AUTHOR, authorMatches, item);
                                            if (authorIndexItems.size() > 0) {
                                                authorItems.addAll(authorIndexItems);
                                            }
                                        }
                                    }
                                }
                            }
                            // A header is created only for a non-empty group. The title group is
                            // handed over before the author group.
                            if (!titleItems.isEmpty()) {
                                // The label is read from the owner view's resources on the worker
                                // thread and serves as the header's text.
                                String titleCategory = searchView.resources.getString(R.string.search_category_title);
                                SearchIndexContentsItem titleHeader = new SearchIndexContentsItem(titleCategory, 0, titleCategory, searchText, searchView.searchOption);
                                // Both groups are ordered by the INCREMENTAL result order,
                                // whatever their own type.
                                addGroup(SearchConfig.getComparator(SearchConfig.SearchType.INCREMENTAL), titleHeader, titleItems, resultItems);
                            }
                            if (!authorItems.isEmpty()) {
                                String authorCategory = searchView.resources.getString(R.string.search_category_author);
                                SearchIndexContentsItem authorHeader = new SearchIndexContentsItem(authorCategory, 0, authorCategory, searchText, searchView.searchOption);
                                // addGroup sorts each group before appending, so titles A and B
                                // plus author C give [title header, A, B, author header, C].
                                addGroup(SearchConfig.getComparator(SearchConfig.SearchType.INCREMENTAL), authorHeader, authorItems, resultItems);
                            }
                            // Called on every run that was not canceled, even when nothing matched.
                            if (!canceled) {
                                // resultItems goes to show, which posts it to the UI thread.
                                listener.onIncrementalSearchFinished(resultItems);
                            }
                            return 0;
                        }
                    });
                }
            }).start();
        }

        /**
         * Creates one non-header entry per match. Every type other than TITLE gets the author
         * category label, and null matches give an empty list.
         */
        private List<SearchIndexContentsItem> buildIndexItems(SearchConfig.SearchType searchType, List<SearchUtils.MatchedString> matches, MGOnlineContentsListItem item) {
            String category;
            if (searchType == SearchConfig.SearchType.TITLE) {
                category = searchView.resources.getString(R.string.search_category_title);
            } else {
                category = searchView.resources.getString(R.string.search_category_author);
            }
            List<SearchIndexContentsItem> indexItems = new ArrayList<SearchIndexContentsItem>();
            if (matches != null) {
                for (SearchUtils.MatchedString match : matches) {
                    // Each entry keeps both the original and the normalized form of its match, and
                    // the owner's searchOption.
                    indexItems.add(new SearchIndexContentsItem(true, category, 0, item, searchType, match.original, match.normalized, null, searchView.searchOption));
                }
            }
            return indexItems;
        }

        /**
         * Full search for one searchType. It builds the result list from the contents list and
         * passes it to listener under that same type.
         */
        void startSearch(final SearchConfig.SearchType searchType, final Comparator<SearchIndexContentsItem> comparator, final DoSearchListener listener) {
            // Same threading as the incremental search, but after a cancel the listener is still
            // called with the entries gathered so far.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public final int run(List<MGOnlineContentsListItem> contentsList) {
                            // A null contents list is reported as a null result rather than an
                            // empty list, so listeners must handle null.
                            if (contentsList == null) {
                                listener.onSearchFinished(searchType, null);
                                return 0;
                            }
                            listener.onSearchFinished(searchType, search(searchType, contentsList, comparator));
                            return 0;
                        }
                    });
                }
            }).start();
        }

        /** Every listed title (or author, for AUTHOR) as an entry, in the comparator's order. */
        private ArrayList<SearchIndexContentsItem> search(SearchConfig.SearchType searchType, List<MGOnlineContentsListItem> contentsList,
                                                         Comparator<SearchIndexContentsItem> comparator) {
            // AUTHOR gets the author label and every other type gets the title label, the reverse
            // of buildIndexItems, where only TITLE gets the title label.
            String category = searchView.resources.getString(searchType == SearchConfig.SearchType.AUTHOR
                    ? R.string.search_category_author : R.string.search_category_title);
            ArrayList<SearchIndexContentsItem> result = new ArrayList<SearchIndexContentsItem>();
            for (MGOnlineContentsListItem item : contentsList) {
                // Checked before every item, unlike the check every 50 items in the incremental
                // search.
                if (canceled) {
                    break;
                }
                if (!StoreUtils.isDisplayable(item) || item.hiddenContent) {
                    continue;
                }
                // For AUTHOR the entry text is the author, otherwise the name; the same text
                // serves as both original and normalized form.
                String text = (searchType == SearchConfig.SearchType.AUTHOR) ? item.getAuthor() : item.getName();
                result.add(new SearchIndexContentsItem(true, category, 0, item, searchType, text, text, null, searchView.searchOption));
            }
            // A null comparator keeps the contents-list order.
            if (comparator != null) {
                Collections.sort(result, comparator);
            }
            return result;
        }

        /** Adds the header and then the group's items in the comparator's order. */
        static void addGroup(Comparator<SearchIndexContentsItem> comparator, SearchIndexContentsItem header,
                             List<SearchIndexContentsItem> items, List<SearchIndexContentsItem> result) {
            // Sorts the caller's list in place, and the header always comes first, whatever the
            // comparator would say of it.
            Collections.sort(items, comparator);
            result.add(header);
            result.addAll(items);
        }
    }
}
