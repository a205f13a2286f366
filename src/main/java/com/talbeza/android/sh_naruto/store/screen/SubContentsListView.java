/*
 * Shows a paged server list of the sub contents that belong to one contents ID, under a fixed
 * title. The builder runs construction, initViews, applyBuildInfo and loadContents in that order.
 * initViews inflates the layout and binds listView and progressBar. applyBuildInfo copies the list
 * type, contents ID and page size. createContentLoader then supplies a SubContentsLoader for a
 * given start offset. SubContentsListViewBuildInfo carries the contents ID and a page size of 50
 * from createBuildInfo to the view.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.store.ContentsListBaseView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

public class SubContentsListView extends ContentsListBaseView {

    /**
     * Null until applyBuildInfo runs; while it is null, createContentLoader returns null instead
     * of building a loader.
     */
    private String contentsId;
    /**
     * Zero until applyBuildInfo runs, and 50 when it is copied from a
     * SubContentsListViewBuildInfo.
     */
    private int pageSize;

    public SubContentsListView(Context context) {
        super(context);
    }

    /**
     * Only the context is taken here; the rest of the build info is applied later by
     * applyBuildInfo.
     */
    private SubContentsListView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        this(buildViewInfo.context);
    }

    @Override
    public final void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.subcontents_list_view, null);
        // These base-class fields are bound here, which is why the builder calls initViews before
        // loadContents.
        listView = (ProgressListView) view.findViewById(R.id.productList);
        progressBar = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);
        TextView title = (TextView) view.findViewById(R.id.subcontents_title);
        title.setText(context.getString(R.string.sub_contents_list_title));
        addView(view);
    }

    @Override
    public final void applyBuildInfo(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super.applyBuildInfo(buildViewInfo);
        // The list type comes from the common build info field, while the contents ID and page
        // size need the subclass. A build info of any other type throws ClassCastException at the
        // cast below.
        listType = buildViewInfo.listCreateType;

        SubContentsListViewBuildInfo subContentsListBuildInfo = (SubContentsListViewBuildInfo)buildViewInfo;
        contentsId = subContentsListBuildInfo.contentsId;
        pageSize = subContentsListBuildInfo.pageSize;
    }

    @Override
    public final ServerContentListLoader createContentLoader(int startOffset) {
        // Returns null instead of a loader when applyBuildInfo has not supplied a list type or a
        // contents ID.
        if (listType == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        }
        if (contentsId == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader() Contents ID is not set");
            return null;
        }
        // Example: with pageSize 50 and startOffset 100, the loader is built with offset 100 and
        // count 50. It uses the seven-argument constructor, so the sort order is ascending and
        // there is no filter.
        return new SubContentsLoader(context, purchaseContentsManager, this, contentsId, startOffset, pageSize);
    }

    /**
     * Order matters here: initViews binds the widgets, applyBuildInfo sets the list type and
     * contents ID, and only then does loadContents run, since createContentLoader returns null
     * before those values are set.
     */
    public final static StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            SubContentsListView subcontentsListView = new SubContentsListView(buildViewInfo);
            subcontentsListView.initViews();
            subcontentsListView.applyBuildInfo(buildViewInfo);
            subcontentsListView.loadContents(subcontentsListView.defaultListener);
            return subcontentsListView;
        }

        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW;
        }
    };
    /*****************************************
     SubContentsListViewBuildInfo(内部クラス)
     subcontentsListView生成時に必要となる値を保持する
     ********************************************/
    static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        final String contentsId;
        final int pageSize;

        /**
         * The page size is fixed at 50. The contents ID may be null, in which case the view never
         * builds a loader.
         */
        public SubContentsListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, String contentsId) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.contentsId = contentsId;
            this.pageSize = 50;
        }
    }
    /**
     * Factory that brings a contents ID to the builder; its result must reach
     * SubContentsListView.viewBuilder so that the cast in applyBuildInfo succeeds.
     */
    public static StoreViewBuilder.BuildViewInfo createBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, String ContentsId) {
        return new SubContentsListViewBuildInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, ContentsId);
    }
}
