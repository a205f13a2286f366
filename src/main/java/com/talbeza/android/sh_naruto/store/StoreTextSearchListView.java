/*
 * Pages through the server's series search results for one text and shows them in a list.
 * startTextSearch clears the gathered series and loads the first page, and further pages are
 * requested when the list asks for more items. loadPage keeps at most one request running, holding
 * the connection in serialsConnect until a reply arrives. Replies are handled on the main thread:
 * each successful page is added to all earlier ones, and the whole list is sorted by title again
 * before it goes to the adapter.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.common.connect.SerialsConnect;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The series that match a search text, page by page; a tapped series goes to
 * {@link #textSearchResultListener}.
 */
public class StoreTextSearchListView extends BaseSearchProgressView implements SerialsConnect.GetSerialsListener {

    /** Told which series the user picked. */
    public interface OnTextSearchResultListener {
        void onTextSearchResult(SerialsConnectTools.SerialsGetItemInfo item);
    }

    /**
     * Set by the owner; while it is null, taps do nothing.
     */
    OnTextSearchResultListener textSearchResultListener;

    /**
     * Server replies are posted through this main-thread handler, so reply handling changes the
     * fields and the adapter on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StoreSearchSeriesListAdapter adapter;
    /**
     * All series received so far for the current text; each page is appended here and the full
     * list is handed to the adapter.
     */
    private final List<SerialsConnectTools.SerialsGetItemInfo> items = new LinkedList<>();
    private String searchText;
    /**
     * Non-null while a request is in flight, which stops loadPage from sending a second one.
     */
    private SerialsConnect serialsConnect;
    /**
     * Set when a new text starts while a request is still running, so that reply is dropped and
     * the new text's first page is loaded instead.
     */
    private boolean restartSearch;

    public StoreTextSearchListView(Context context) {
        super(context);
        addView(createView(context));
        adapter = new StoreSearchSeriesListAdapter(context);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the adapter's items are ignored.
                if (position >= adapter.getCount()) {
                    return;
                }
                SearchIndexContentsItem info = (SearchIndexContentsItem) adapter.getItem(position);
                // Only rows that carry a series info in extra are passed on.
                if (info != null && info.extra instanceof SerialsConnectTools.SerialsGetItemInfo && textSearchResultListener != null) {
                    textSearchResultListener.onTextSearchResult((SerialsConnectTools.SerialsGetItemInfo) info.extra);
                }
            }
        });
    }

    /** Searches the series for the text, from the first page. */
    public void startTextSearch(String text) {
        searchText = text;
        // If a request is in flight, loadPage below returns at once; this flag makes the pending
        // reply start the new search instead of being shown.
        restartSearch = serialsConnect != null;
        items.clear();
        resetList();
        loadPage();
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        super.requestAddListItem(listener);
        loadPage();
    }

    private void loadPage() {
        if (serialsConnect != null || searchText == null) {
            return;
        }
        showProgress();
        serialsConnect = SerialsConnect.getInstance();
        // Asks for page lastCount + 1; lastCount grows by one after each successful page, so
        // repeated calls walk the pages in order.
        serialsConnect.getSerialsListBySuffix("SHXM04A", new LinkedHashMap<String, String>(), searchText, lastCount + 1, this);
    }

    @Override
    public final void onSuccess(final List<SerialsConnectTools.SerialsGetItemInfo> serials, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the loadPage call below and later requests are not blocked by
                // the finished one.
                serialsConnect = null;
                if (detached) {
                    return;
                }
                // The reply belongs to an older text: it is dropped and the first page of the new
                // text is requested.
                if (restartSearch) {
                    restartSearch = false;
                    loadPage();
                    return;
                }
                hideProgress();
                // A null list counts as a failed page; the error text appears only when no rows
                // have been shown yet.
                if (serials == null) {
                    notifyAddListItemResult(false);
                    if (adapter.getCount() == 0) {
                        showErrorMessage(R.string.search_result_get_error, -1);
                    }
                    return;
                }
                lastCount++;
                totalCount = total;
                items.addAll(serials);
                notifyAddListItemResult(true);
                // All pages so far are sorted by title together, so a new page can move rows that
                // were already shown.
                adapter.setItems(SearchUtils.searchSerials(SearchConfig.SearchType.TITLE, items,
                        SearchConfig.getComparator(SearchConfig.SearchType.TITLE), false));
                // Shown when no series are listed even after a successful page.
                if (adapter.getCount() == 0) {
                    showErrorMessage(R.string.search_result_none, -1);
                }
            }
        });
    }

    @Override
    public final void onError(final int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                serialsConnect = null;
                if (detached) {
                    return;
                }
                if (restartSearch) {
                    restartSearch = false;
                    loadPage();
                    return;
                }
                hideProgress();
                // A failed page is still reported to the list, and the error message appears only
                // when the list is empty, so rows already shown stay.
                notifyAddListItemResult(false);
                if (adapter.getCount() == 0) {
                    // -24: the server is under maintenance.
                    if (result == -24) {
                        showErrorMessage(getMaintenanceMessage(), -1);
                    } else {
                        showErrorMessage(R.string.search_result_get_error, -1);
                    }
                }
            }
        });
    }
}
