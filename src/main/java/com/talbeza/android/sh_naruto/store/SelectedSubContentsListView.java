/*
 * Builds a store screen that lists one title's sub contents in pages, lets the user tick rows, and
 * buys every ticked row not yet bought in one bulk purchase. BUILDER and createBuildViewInfo lead
 * to build, which inflates the views, copies the build info and starts the first load. The adapter
 * then drives paging through its add-item listener and reports totals back to the footer button. A
 * tap on the button gathers the selected items, fetches the first one's online item on a
 * background thread and hands the whole list to StoreUtils.startBulkDownload. Results come back
 * through nested listener classes that post Runnables to the main handler to show errors, reload,
 * refresh prices or reset the busy state. The adapter, purchase manager, title and loader are
 * static, so every instance shares them.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_naruto.store.screen.SubContentsLoader;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectedSubContentsListView extends ContentsListBaseView {
    /**
     * Static and shared by every instance: setupListView assigns it, and the static helper classes
     * and mergeSubContents reach it through the class rather than through a view.
     */
    static SelectedSubContentsListAdapter adapter2;
    private TextView selectAllText;
    private ImageView coinImage;
    private TextView totalInfoText = null;
    Button bulkBuyingButton = null;
    /**
     * Stored by createBuildViewInfo; setupListView passes it to the new adapter and the purchase
     * path calls it, so each built view uses whatever the latest createBuildViewInfo stored.
     */
    static MGPurchaseContentsManager purchaseContentsManager2;
    private String contentsId;
    /**
     * Item count at which the next page is requested: it starts at one page of 200, grows by 200
     * each time a load reaches it, and reloadSubContents sets it back to 200.
     */
    private int nextItemThreshold = 200;
    private int pageSize;
    /**
     * Set when a follow-up page request fails; the final load callback then empties the selection
     * and shows the all-purchased text instead of revealing the list. reloadSubContents does not
     * clear it.
     */
    private boolean addItemFailed = false;
    /**
     * Static so initViews can put it on the header: createBuildViewInfo stores it before build
     * inflates the views.
     */
    private static String subcontentsTitle;
    /**
     * Last total reported by the adapter, sent as the value of the purchase analytics event; null
     * until the first onTotalChanged.
     */
    Long totalPrice = null;

    /**
     * Registers this screen with StoreViewBuilder: the screen type is the lookup key and
     * createView delegates to build.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public final StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW;
        }

        @Override
        public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW;
            return SelectedSubContentsListView.build(info);
        }
    };

    static SubContentsLoader subContentsLoader = null;

    /**
     * True from the tap that starts a bulk purchase until the result path clears it; the button
     * handler returns at once while it is set, so a second tap is ignored.
     */
    boolean processing = false;

    /**
     * Call before the view is built: it stores the title and purchase manager in static fields
     * that initViews and setupListView read, then wraps the other managers and the contents id in
     * a SubContentsListViewBuildInfo.
     */
    public static StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, String id, String title) {
        subcontentsTitle = title;
        purchaseContentsManager2 = purchaseContentsManager;
        return new SubContentsListViewBuildInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, id);
    }

    /**
     * initViews creates the list, progress bar and button first; applyBuildInfo then runs before
     * loadContents so listType, contentsId and pageSize are set, which createContentLoader needs
     * in order to return a loader.
     */
    protected static StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo info) {
        SelectedSubContentsListView view = new SelectedSubContentsListView(info);
        view.initViews();
        view.applyBuildInfo(info);
        view.loadContents(view.defaultListener);
        return view;
    }

    public SelectedSubContentsListView(Context context) {
        super(context);
    }

    private SelectedSubContentsListView(StoreViewBuilder.BuildViewInfo info) {
        this(info.context);
    }

    @Override
    public final void initViews() {
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View selectedSubContentsListView = layoutInflater.inflate(R.layout.subcontents_list_view, null);

        listView = (ProgressListView) selectedSubContentsListView.findViewById(R.id.productList);
        progressBar = (CustomProgressBarLayout) selectedSubContentsListView.findViewById(R.id.progressBar);

        TextView title = (TextView) selectedSubContentsListView.findViewById(R.id.subcontents_title);
        // Reads the static title, so the header shows whatever the latest createBuildViewInfo
        // stored.
        title.setText(subcontentsTitle);

        selectAllText = (TextView) selectedSubContentsListView.findViewById(R.id.selected_all);
        // Toggles between all and none; the handler reads adapter2, which setupListView assigns,
        // and updateSelection is then called so the adapter applies the new state.
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter2.isAllSelected()) {
                    adapter2.setAllSelected(false);
                } else {
                    adapter2.setAllSelected(true);
                }
                adapter2.updateSelection();
            }
        });
        selectAllText.setVisibility(View.VISIBLE);
        addView(selectedSubContentsListView);

        // The purchase footer is a second child added after the list; its button height later
        // becomes the list's bottom padding.
        RelativeLayout bulkBuyingLayout = (RelativeLayout) layoutInflater.inflate(R.layout.selected_bulk_buying_button, null);
        bulkBuyingLayout.findViewById(R.id.selected_bulk_buing_button_container).setVisibility(View.VISIBLE);
        bulkBuyingButton = (Button) bulkBuyingLayout.findViewById(R.id.selected_bulk_buying_btn);
        bulkBuyingButton.setBackgroundResource(R.drawable.ibbutton_purchase);
        coinImage = (ImageView) bulkBuyingLayout.findViewById(R.id.coin_image);
        totalInfoText = (TextView) bulkBuyingLayout.findViewById(R.id.total_info);
        addView(bulkBuyingLayout);
    }

    @Override
    protected final void setupListView() {
        // A new shared adapter on each call; the listeners set below capture this view, so the
        // adapter reports to the view that set it up last.
        adapter2 = new SelectedSubContentsListAdapter(context, purchaseContentsManager2);

        adapter2.selectedAllTextListener = new SelectedSubContentsListAdapter.SelectedAllTextListener() {
            @Override
            public final void showSelectedAllText() {
                selectAllText.setText(context.getString(R.string.selected_all));
            }

            @Override
            public final void showNotSelectedAllText() {
                selectAllText.setText(context.getString(R.string.not_selected_all));
            }
        };

        adapter2.buyingButtonListener = new SelectedSubContentsListAdapter.BuyingButtonListener() {
            @Override
            public final void onTotalChanged(int price, int totalCount, int purchaseCount) {
                // Stored as a Long because the analytics event sent after a purchase starts takes
                // it as its value.
                totalPrice = Integer.valueOf(price).longValue();
                if (purchaseCount == 0) {
                    coinImage.setVisibility(View.GONE);
                    totalInfoText.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    bulkBuyingButton.setEnabled(false);
                } else {
                    coinImage.setVisibility(View.VISIBLE);
                    totalInfoText.setText(String.format(context.getString(R.string.selected_bulk_buying_button_text), StringUtils.formatInteger(price), totalCount, purchaseCount));
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        bulkBuyingButton.setEnabled(true);
                    }
                }
            }
        };

        // The list stays hidden and the button disabled until the last page arrives.
        listView.setVisibility(View.GONE);
        showLoading();

        adapter2.addItemListListener = new SelectedSubContentsListAdapter.AddItemListListener() {
            // listCount equal to the threshold means the load ended on a page boundary, so more
            // may follow. Example: the first page brings 200 rows, the threshold becomes 400 and
            // the next page is requested; if that page brings the count to 350, the else branch
            // finishes the load.
            @Override
            public final void onItemListAdded(int listCount) {
                // A full page was loaded: request the next one
                if (listCount == nextItemThreshold) {
                    nextItemThreshold += 200;
                    // A failed request only sets addItemFailed; it is acted on in the else branch
                    // below.
                    requestAddListItem(new ProgressListView.NotifyAddListItemResultListener() {
                        @Override
                        public final void onAddListItemResult(boolean succeeded) {
                            if (!succeeded) {
                                addItemFailed = true;
                            }
                        }
                    });
                } else {
                    if (addItemFailed) {
                        // A partial load ends with nothing selected and the all-purchased text;
                        // the list, progress bar and disabled button are left as they were.
                        adapter2.selectedItems.clear();
                        coinImage.setVisibility(View.GONE);
                        totalInfoText.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    } else {
                        // refreshTask posts updateSelection back to the main handler, so the
                        // totals cover the fully loaded list.
                        purchaseContentsManager2.postTask(refreshTask);

                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        if (adapter2.isSelectionEmpty()) {
                            bulkBuyingButton.setEnabled(false);
                        } else {
                            bulkBuyingButton.setEnabled(true);
                        }

                        // Marks the list as fully loaded for the adapter; showLoading clears it
                        // again.
                        adapter2.loadCompleted = true;

                        // getMeasuredHeight is 0 while the footer has not been measured, in which
                        // case no bottom padding is added.
                        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bulkBuyingButton.getMeasuredHeight());
                    }
                }
            }
        };

        adapter2.setScrollListener(scrollListener3);
        // Also stored in the inherited adapter field so the base class works with the same
        // adapter.
        adapter = adapter2;

        bulkBuyingButton.setOnClickListener(new View.OnClickListener() {
            // Buys the selected sub contents not bought yet; one purchase runs at a time.
            @Override
            public void onClick(View v) {
                if (processing) {
                    return;
                }
                List<MGLightContentsListItem> list = new ArrayList<>();
                // Rows shown take the contents list's item in place of the loaded one: those are bought too.
                for (MGOnlineContentsListItem item : adapter2.contentsItems) {
                    // Selection is keyed by contentId, so a selected row that is already bought is
                    // skipped.
                    if (adapter2.selectedItems.contains(item.contentId) && !item.isPurchased()) {
                        list.add(item instanceof MGLightContentsListItem ? (MGLightContentsListItem) item : new MGLightContentsListItem(item));
                    }
                }
                // Nothing unbought is selected: the button is left as it is and no task starts.
                if (list.isEmpty()) {
                    return;
                }
                // processing is set before the task starts; PurchaseTask clears it when no online
                // item comes back, ErrorDialogTask clears it on confirm or cancel, and
                // ClearProcessingTask clears it after a result with no message.
                processing = true;
                bulkBuyingButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                startPurchaseTask(SelectedSubContentsListView.this, list);
            }
        });
        // Message the list shows when a follow-up page fails to load.
        listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
        listView.setAdapter(adapter2);
    }

    /**
     * Brings the totals and the select-all text up to date on the UI thread; posted through the
     * purchase manager after loads and price changes.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // adapter2 is still null if no view has set up its list yet.
                    if (adapter2 != null) {
                        adapter2.updateSelection();
                    }
                }
            });
        }
    };

    /** Loads the sub contents again, for example after some turned out not to be for sale. */
    void reloadSubContents() {
        // Clears rows and selection and puts the threshold back to 200, so the page-boundary check
        // in onItemListAdded counts from the first page again; loadContents gets no listener.
        adapter2.clearItems();
        adapter2.selectedItems.clear();
        nextItemThreshold = 200;
        loadContents(null);
    }

    /** The listed contents were bought already: they leave the selection. */
    Runnable alreadyPurchasedTask(final List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        return new Runnable() {
            @Override
            public void run() {
                // Removes by contentId; ids that are not in the selection change nothing.
                for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : list) {
                    adapter2.selectedItems.remove(subContent.contentId);
                }
                adapter2.updateSelection();
            }
        };
    }

    /**
     * Callback for list changes; the implementation below only queues refreshTask.
     */
    public interface UpdateListListener {
        void onListUpdated();
    }

    UpdateListListener updateListListener2 = new UpdateListListener() {
        @Override
        public final void onListUpdated() {
            purchaseContentsManager2.postTask(refreshTask);
        }
    };

    /**
     * Busy state: the adapter is flagged incomplete, the button disabled and the spinner shown. It
     * reads adapter2, so it runs after setupListView assigns it.
     */
    void showLoading() {
        adapter2.loadCompleted = false;
        bulkBuyingButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the thread pool executor so the server lookup does not wait behind other AsyncTasks
     * on the default serial executor.
     */
    static void startPurchaseTask(SelectedSubContentsListView view, List list) {
        new PurchaseTask(view, list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected final void applyBuildInfo(StoreViewBuilder.BuildViewInfo info) {
        super.applyBuildInfo(info);
        listType = info.listCreateType;
        SubContentsListViewBuildInfo buildInfo = (SubContentsListViewBuildInfo) info;
        contentsId = buildInfo.contentsId;
        pageSize = buildInfo.pageSize;
    }

    @Override
    protected final ServerContentListLoader createContentLoader(int page) {
        if (listType == null) {
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        } else if (contentsId == null) {
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() Contents ID is not set");
            return null;
        } else {
            // Kept statically; ReloadTask reloads only when this is non-null.
            subContentsLoader = new SubContentsLoader(context, purchaseContentsManager2, this, contentsId, page, pageSize, subcontentsTitle);
            return subContentsLoader;
        }
    }

    /**
     * Carries the contents id and a fixed page size of 200, the same as the starting
     * nextItemThreshold, so a full page triggers the next request.
     */
    static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        final String contentsId;
        final int pageSize;

        public SubContentsListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, String contentsId) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.contentsId = contentsId;
            this.pageSize = 200;
        }
    }

    /**
     * Filters the contents reported by the server to those whose price really differs. Entries
     * missing id, title or subtitle are dropped, and a later duplicate id replaces the earlier one
     * but keeps its first position. For each row with a price, a matching entry whose subtitle
     * equals that price is removed; otherwise the row takes the subtitle as its new price.
     * Example: rows A at 100 and B at 200 with entries A 100 and B 250 leave only B, and B's row
     * becomes 250. Returns null for null or empty input.
     */
    static List<MGTaskManager.ConnectionNotifyListener.SubContent> mergeSubContents(List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, MGTaskManager.ConnectionNotifyListener.SubContent> map = new LinkedHashMap<>();
        for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : list) {
            if (!(subContent.contentId == null || subContent.title == null || subContent.subtitle == null)) {
                map.put(subContent.contentId, subContent);
            }
        }
        // Entries with no matching row, or whose row has no price, stay in the result unchanged.
        for (MGOnlineContentsListItem item : new ArrayList<>(adapter2.contentsItems)) {
            String price = item.getPrice();
            if (price != null) {
                MGTaskManager.ConnectionNotifyListener.SubContent content = (MGTaskManager.ConnectionNotifyListener.SubContent) map.get(item.contentId);
                if (content != null) {
                    String newPrice = content.subtitle;
                    // The entry's subtitle is compared with the row's price and becomes its new
                    // price when they differ.
                    if (price.equals(newPrice)) {
                        map.remove(item.contentId);
                    } else {
                        item.setPrice(newPrice);
                    }
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Looks up the online item of the first selected content off the main thread, then on the main
     * thread either returns the screen to idle when nothing came back or starts the bulk purchase
     * for the whole list.
     */
    static class PurchaseTask extends AsyncTask {

        final SelectedSubContentsListView view;
        final List list;


        PurchaseTask(SelectedSubContentsListView subContentsListView, List list) {
            view = subContentsListView;
            this.list = list;
        }


        @Override
        protected void onPostExecute(Object obj) {
            MGOnlineContentsListItem onlineContentsListItem;
            onlineContentsListItem =  (MGOnlineContentsListItem)obj;
            // No item: the spinner is hidden, the button follows the selection and processing is
            // cleared so the button can be tapped again.
            if (onlineContentsListItem == null) {
                view.progressBar.setVisibility(View.INVISIBLE);
                if (SelectedSubContentsListView.adapter2.isSelectionEmpty())
                    view.bulkBuyingButton.setEnabled(false);
                else
                    view.bulkBuyingButton.setEnabled(true);
                SelectedSubContentsListView.adapter2.loadCompleted = true;
                view.listView.setPadding(view.listView.getPaddingLeft(), view.listView.getPaddingTop(), view.listView.getPaddingRight(), view.bulkBuyingButton.getMeasuredHeight());
                view.processing = false;
                return;
            } else {
                // The first item's online data starts the purchase while list carries every
                // selected content; the listeners created here report results back to this view.
                StoreUtils.startBulkDownload(view.context, onlineContentsListItem, SelectedSubContentsListView.purchaseContentsManager2, view.databaseManager, view.syncManager, new PurchaseResultListener(view), view.fileManager, new PurchaseSelectListener(view),  new PurchaseCheckOrderListener(view), list);
                // The event's value is the last total from onTotalChanged.
                AnalyticsConfig.getAnalyticsAction().sendEvent("detail",
                        "purchase", null, onlineContentsListItem.getThumbnailText(), null, view.totalPrice);
                return;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Priority 1 is Thread.MIN_PRIORITY.
            Thread.currentThread().setPriority(1);
            // list is not empty here: the click handler returns before starting the task when it
            // is.
            return SelectedSubContentsListView.purchaseContentsManager2.getOnlineItemFromServer(((MGLightContentsListItem)list.get(0)).contentId);
        }

    }

    /**
     * Turns a result code into a dialog message and a follow-up task posted to the main handler;
     * codes it does not handle, and -28, leave the message null.
     */
    static class PurchaseResultListener implements MGTaskManager.ConnectionNotifyListener {

        final SelectedSubContentsListView view;

        PurchaseResultListener(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
        }

        @Override
        public final boolean onNotify(int i, int notifyResult, String s, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
            // A null message after the switch means no dialog: the busy state is reset and
            // processing cleared instead.
            String errorMessage = null;
            StringBuilder sb = new StringBuilder("");
            switch (notifyResult) {
                // ReloadTask is posted before the dialog task, so the list starts reloading before
                // the message shows.
                case -31:
                    errorMessage = view.context.getString(R.string.content_include_impossible_purchase);
                    view.mainHandler.post(new ReloadTask(view));
                    break;
                // Delegated to storeCommon with no message here, so the screen is reset through EndProcessingTask
                // and ClearProcessingTask.
                case -28:
                    view.storeCommon.onNotify(i, notifyResult, s, item, list);
                    break;
                // Only entries whose price really changed are named; mergeSubContents also writes
                // the new prices into the rows, and RefreshPricesTask then refreshes the totals.
                case -27:
                    List<MGTaskManager.ConnectionNotifyListener.SubContent> mergedSubContents = SelectedSubContentsListView.mergeSubContents(list);
                    if (mergedSubContents != null) {
                        for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : mergedSubContents) {
                            // Joins titles with a comma and space: titles X and Y give "X, Y".
                            if (!sb.toString().equals("")) {
                                sb.append(", ");
                            }
                            sb.append(subContent.title);
                        }
                    }
                    errorMessage = String.format(view.context.getString(R.string.contents_purchase_error_coin_price_changed_about_checked), sb.toString());
                    view.mainHandler.post(new RefreshPricesTask(view));
                    break;
                case 6:
                    // Titles come straight from the reported list and those ids leave the
                    // selection; with a null or empty list the message is still shown with an
                    // empty name part.
                    if (list != null) {
                        for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : list) {
                            if (!sb.toString().equals("")) {
                                sb.append(", ");
                            }
                            sb.append(subContent.title);
                        }
                    }
                    errorMessage = String.format(view.context.getString(R.string.content_already_purchased_about_checked), sb.toString());
                    if (list != null && !list.isEmpty()) {
                        view.mainHandler.post(view.alreadyPurchasedTask(list));
                        break;
                    }
                    break;
                default:
                    break;
            }
            // EndProcessingTask restores spinner, button and padding; ClearProcessingTask, posted
            // after it on the same handler, then clears processing.
            if (errorMessage == null) {
                view.mainHandler.post(new EndProcessingTask(view));
                view.mainHandler.post(new ClearProcessingTask(view));
            } else {
                view.mainHandler.post(new ErrorDialogTask(view, errorMessage));
            }
            // Every path returns false.
            return false;
        }
    }

    static class PurchaseSelectListener implements StoreUtils.SelectContentsListener {

        final SelectedSubContentsListView view;

        PurchaseSelectListener(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
        }

        @Override
        public final void onSelectStart() {
        }

        @Override
        public final void onSelectEnd() {
        }
    }

    static class PurchaseCheckOrderListener implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {

        final SelectedSubContentsListView view;

        PurchaseCheckOrderListener(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
        }

        @Override
        public final boolean onCheckOrder(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType type, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
            // Only a result of 0 for one of the two order-check types refreshes the totals; every
            // path returns false.
            if (!(type == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER || type == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING) || result != 0) {
                return false;
            }
            purchaseContentsManager2.postTask(view.refreshTask);
            return false;
        }
    }

    /**
     * Does nothing until some view has created a loader, since it checks the shared static loader.
     */
    static class ReloadTask implements Runnable {

        final SelectedSubContentsListView view;

        ReloadTask(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
        }

        @Override
        public void run() {
            if (SelectedSubContentsListView.subContentsLoader != null) {
                view.showLoading();
                view.reloadSubContents();
            }
        }
    }

    /**
     * Queues refreshTask from the main thread; refreshTask itself posts back to the main handler
     * for updateSelection.
     */
    static class RefreshPricesTask implements Runnable {

        final SelectedSubContentsListView view;

        RefreshPricesTask(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
        }

        @Override
        public void run() {
            purchaseContentsManager2.postTask(view.refreshTask);
        }
    }

    /**
     * The same idle reset as the empty lookup in PurchaseTask, but processing is left for
     * ClearProcessingTask.
     */
    static class EndProcessingTask implements Runnable {

        final SelectedSubContentsListView view;

        EndProcessingTask(SelectedSubContentsListView subContentsListView) {
            this.view = subContentsListView;
        }

        @Override
        public void run() {
            // 4 is View.INVISIBLE.
            this.view.progressBar.setVisibility(4);
            if (SelectedSubContentsListView.adapter2.isSelectionEmpty()) {
                this.view.bulkBuyingButton.setEnabled(false);
            } else {
                this.view.bulkBuyingButton.setEnabled(true);
            }
            SelectedSubContentsListView.adapter2.loadCompleted = true;
            this.view.listView.setPadding(this.view.listView.getPaddingLeft(), this.view.listView.getPaddingTop(), this.view.listView.getPaddingRight(), this.view.bulkBuyingButton.getMeasuredHeight());
        }
    }

    /**
     * Shows the message with one OK button; confirming or cancelling both return the screen to
     * idle and clear processing, so the button stays locked while the dialog is up.
     */
    static class ErrorDialogTask implements Runnable {

        final SelectedSubContentsListView view;
        final String message;

        ErrorDialogTask(SelectedSubContentsListView subContentsListView, String message) {
            view = subContentsListView;
            this.message = message;
        }

        @Override
        public void run() {
            MGDialogManager.showSingleBtnAlertSimple(view.context, message, view.context.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public final void onConfirm() {
                    view.progressBar.setVisibility(4);
                    if (SelectedSubContentsListView.adapter2.isSelectionEmpty()) {
                        view.bulkBuyingButton.setEnabled(false);
                    } else {
                        view.bulkBuyingButton.setEnabled(true);
                    }
                    SelectedSubContentsListView.adapter2.loadCompleted = true;
                    view.listView.setPadding(view.listView.getPaddingLeft(), view.listView.getPaddingTop(), view.listView.getPaddingRight(), view.bulkBuyingButton.getMeasuredHeight());
                    view.processing = false;
                }

                @Override
                public final void onCancel() {
                    // Cancel behaves exactly like OK.
                    onConfirm();
                }
            });
        }
    }

    /**
     * Its processing field is always false, so run always clears the view's flag.
     */
    static class ClearProcessingTask implements Runnable {

        final SelectedSubContentsListView view;
        final boolean processing;

        ClearProcessingTask(SelectedSubContentsListView subContentsListView) {
            view = subContentsListView;
            processing = false;
        }

        @Override
        public void run() {
            view.processing = processing;
        }
    }
}
