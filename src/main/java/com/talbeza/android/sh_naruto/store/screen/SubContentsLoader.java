/*
 * Loads one page of sub contents for a parent contents ID from the server through
 * GetSubContentsExecutor. The constructor chosen fixes both the sort order and the filter. Without
 * a filter, items sort by serial volume ascending, then NAME2 ascending; with a filter value, by
 * serial volume descending, then NAME2 ascending. loadContents builds and configures a new
 * executor on each call and returns the server's light contents list. getItems calls that load
 * directly and returns only its items.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.connect.GetSubContentsExecutor;

import java.util.List;

public class SubContentsLoader extends ServerContentListLoader {
    /**
     * Shared static arrays, turned into the orderBy string passed to the superclass; serial volume
     * is the primary key and NAME2 breaks ties.
     */
    private static ServerContentListLoader.SortOrder[] ascOrders = {
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.SERIAL_VOLUME, ServerContentListLoader.SortOrder.Direction.ASC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};
    private static ServerContentListLoader.SortOrder[] descOrders = {
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.SERIAL_VOLUME, ServerContentListLoader.SortOrder.Direction.DESC),
        new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)};

    private String contentsId;
    private String filterValue;

    public SubContentsLoader(Context context, MGPurchaseContentsManager contentsManager, BaseContentListLoader.OnLoadContentListListener listener, String contentsId, int offset, int count) {
        super(context, contentsManager, listener, buildSortOrderString(ascOrders), offset, count);
        this.contentsId = contentsId;
        filterValue = null;
    }
    /**
     * filterValue is sent to the executor as its serialName; the other constructor leaves it null.
     */
    public SubContentsLoader(Context context, MGPurchaseContentsManager contentsManager, BaseContentListLoader.OnLoadContentListListener listener, String contentsId, int offset, int count, String filterValue) {
        super(context, contentsManager, listener, buildSortOrderString(descOrders), offset, count);
        this.contentsId = contentsId;
        this.filterValue = filterValue;
    }

    @Override
    protected final MGContentsManager.LightContentsList loadContents() {
        MGPurchaseContentsManager manager = contentsManager;
        GetSubContentsExecutor executor = new GetSubContentsExecutor();
        // The executor takes the account manager from the same purchase contents manager, so both
        // come from one instance.
        executor.setManagers(manager, manager.accountManager);
        executor.metaContentId = contentsId;
        executor.serialName = filterValue;
        executor.configure(orderBy, offset, count);
        return manager.serverConnector.loadLightContentsList(executor);
    }

    public final List<MGLightContentsListItem> getItems () {
        // Calls loadContents directly and returns just the items of that single page.
        return loadContents().items;
    }
}
