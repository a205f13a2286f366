/*
 * Shows one store list screen and keeps it in step with the purchase-contents manager. The list
 * can be built by tag group, title, author, search or another list type. A static builder creates
 * the view and calls setManager, which registers the observer, creates the list creator and hooks
 * the shared update listener. The builder then calls updateList, which stores the list parameters
 * and starts reloadContentsList. The creator answers through contentsListCreatedListener, whose
 * result is posted to the handler and applied inside runContentsListOperation, where the rows,
 * adapter, index label and progress bar are rebuilt. After that, contents-list notifications,
 * visibility changes and the shared detached flag decide whether rows are redrawn, reloaded or
 * ignored, and onDetachedFromWindow unhooks and releases everything.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem.ContentsType;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends the download-aware store base view; its hooks hasPendingDownloads,
 * onPendingDownloadsReady and isContentsObservable are answered from contentIdList. The
 * constructor is private, so instances come only from the four builders at the end.
 */
public class StoreContentsListView extends StoreScreenBaseUseDownloadView {
    private LayoutInflater              layoutInflater;                 // 本クラスでのXMLリソースビルダー
    private ViewGroup                   storeScreenView;                // XMLリソースにて定義したStoreScreenViewの呼び出し用ViewGroupインスタンス
    private BackGroundDecoratedFrameLayout titleBackground;              // タイトル背景のViewインスタンス
    private ProgressBar                 progressBar;                    // 処理待ちを表示するためのProgressBar
    private TextView                    titleText;                      // タイトル表示用TextView
    /**
     * Starts true and is set false only by the builders that hide the title background. While
     * false, reloads and contents-list notifications leave the progress bar alone, but the
     * list-created path still hides it.
     */
    private boolean                     titleVisible = true;            // タイトル領域の表示を管理するbool変数

    /**
     * Made visible only for title and author screens. It is re-added after the list view whenever
     * rows exist, and its text follows the scrolled position through indexScrollListener.
     */
    TextView                            productListIndexText;           // 書籍一覧表示画面のインデックス文字列用TextView
    FrameLayout                         listBackground;                 // 書籍一覧表示画面の一覧背景FrameLayout
    // 書籍一覧表示画面のListView
    StoreListView                       listView;
    /**
     * Together with listArg, tagGroupType, tagValue and comparator, this is written by updateList
     * and read by every reloadContentsList call, so a reload repeats the last requested list.
     */
    StoreContentsArrayListCreater.ListCreateType listCreateType;        // このViewの作成情報
    private String                      listArg;                        // このViewの作成情報
    private String                      tagValue;                       // このViewの作成情報
    private String                      extraValue;                     // このViewの作成情報
    private Comparator<MGOnlineContentsListItem> comparator;            // このViewの並べ替え順
    /**
     * Replaced as a whole by each list the creator delivers. It is null until the first delivery,
     * which the observer checks for.
     */
    List<StoreListViewAdapter.ContentIdWithIndex> contentIdList;        // 表示リスト

    /**
     * Created once, on the first non-empty result, and reused afterwards by handing it new content
     * IDs. The pause, resume and redraw helpers do nothing while it is null.
     */
    StoreListViewAdapter                listAdapter;                    // contentIdListのアダプター
    /**
     * Created in setManager, then released and nulled on detach. A result that arrives after that
     * is dropped because the listener checks for null.
     */
    StoreContentsArrayListCreater       contentsListCreater;            // 本Viewが持つリスト生成クラス

    /**
     * Holds the last pushed child screen so detach, destroyView and pauseView can forward to it;
     * seriesAuthorListView plays the same role for series screens.
     */
    private ContentsDetailView          contentsDetailView;             // 次画面スタック用View
    private SeriesAuthorListView        seriesAuthorListView;           // 次画面スタック用View

    private SLIM_CONFIG.TagGroupType    tagGroupType;                   // このViewの作成情報

    /**
     * Created on the thread that builds the view, so posted runnables run there; list results and
     * redraw requests all go through it.
     */
    final Handler                       handler = new Handler();
    /**
     * Notified after each non-empty list delivery, right after contents observation is started.
     */
    final DataSetObservable             dataSetObservable = new DataSetObservable(); // リスト表示更新の通知用

    // リスト生成完了時のリスナ
    private final StoreContentsArrayListCreater.ContentsListCreatedListener contentsListCreatedListener
            = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public void onContentsListCreated(final StoreContentsArrayListCreater.ListCreateType type, final List<StoreListViewAdapter.ContentIdWithIndex> list) {
            // The detached flag is checked twice, here in the creator's callback and again inside
            // the posted runnable, because the view can be detached between the two.
            if (detached) {
                return;
            }
            if (contentsListCreater == null) {
                return;
            }
            // The creator is released as soon as a result arrives, before the result is applied;
            // the field keeps the instance, which later reloads call createList on again.
            contentsListCreater.release();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (detached) {
                        return;
                    }
                    // The result is applied inside runContentsListOperation. The category list it
                    // hands in is not used here; the runner returns -1 when the list view is gone
                    // and 0 after applying.
                    MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public int run(List<MGOnlineContentsListItem> categoryList) {
                            // contentIdList takes the new list before the null check, so it is
                            // updated even if the list view has already been released.
                            contentIdList = list;
                            if (listView == null) {
                                return -1;
                            }
                            // The list and the index label are removed and later re-added in that
                            // order, which keeps the label drawn above the list inside the frame.
                            ViewGroup parent = (ViewGroup) listView.getParent();
                            if (parent != null) {
                                // 追加し直すため一旦外す
                                parent.removeView(listView);
                                parent.removeView(productListIndexText);
                            }

                            // Empty result: while the manager is still updating contents nothing
                            // is drawn, and the earlier rows stay out of the frame until the next
                            // delivery. Otherwise a single text row takes the place of the list.
                            if (contentIdList.isEmpty()) {
                                if (!purchaseContentsManager.isUpdatingContents()) {
                                    // Default message for an empty list. For a TAGGROUP list, a
                                    // connected network gives no_item_found and a disconnected one
                                    // gives the download-error text.
                                    int id = R.string.search_result_none;
                                    if (listCreateType == StoreContentsArrayListCreater.ListCreateType.TAGGROUP) {
                                        // タグ検索の場合は接続状態でメッセージを分岐
                                        id = (networkConnection.connected) ? R.string.no_item_found : R.string.CONTENTS_DOWNLOAD_ERROR;

                                    }
                                    String errorMessage = context.getString(id);
                                    // The message row is put into the same list view, which is
                                    // re-added to the frame below like a normal list.
                                    StoreUtils.setSingleTextList(context, listView, errorMessage);
                                }
                            } else {
                                // Divider height and enabled state are set every time rows are
                                // shown, so the list looks the same whatever it displayed before.
                                listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
                                listView.setEnabled(true);
                                productListIndexText.bringToFront();
                                productListIndexText.getBackground().setAlpha(context.getResources().getInteger(R.integer.product_list_index_string_alpha));

                                // adapterが未生成の場合
                                if (listAdapter == null) {
                                    StoreListViewAdapter.OnListSelectedListener listener;
                                    // Title and author lists use the product_listitem layout and
                                    // open a series screen when a row is chosen. Every other type
                                    // uses store_listitem and opens the contents detail screen.
                                    // Only title and author lists get the scroll listener that
                                    // drives the index label.
                                    if (type == StoreContentsArrayListCreater.ListCreateType.TITLE || type == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
                                        listAdapter = new StoreListViewAdapter(context, R.layout.product_listitem, contentIdList, fileManager, purchaseContentsManager);
                                        listener = seriesSelectedListener;
                                    } else {
                                        listAdapter = new StoreListViewAdapter(context, R.layout.store_listitem, contentIdList, fileManager, purchaseContentsManager);
                                        listener = contentsSelectedListener;
                                    }
                                    listView.setAdapter(listAdapter);
                                    if (type == StoreContentsArrayListCreater.ListCreateType.TITLE || type == StoreContentsArrayListCreater.ListCreateType.AUTHOR) {
                                        listView.setStoreListViewOnScrollListener(indexScrollListener);
                                    }
                                    listAdapter.listSelectedListener = listener;                          // adapterに対してリスト選択リスナを登録
                                    listAdapter.priceButtonListener = storeCommon.priceButtonListener;          // adapterに対してボタン選択リスナを登録
                                    listAdapter.lookInsideButtonListener = storeCommon.lookInsideButtonListener; // adapterに対して試し読みリスナを登録
                                } else {
                                    // The existing adapter is attached again and given the new IDs
                                    // rather than rebuilt, so the listeners set on it at creation
                                    // stay in place.
                                    listView.setAdapter(listAdapter);
                                    listAdapter.setContentIds(contentIdList);
                                }

                                // Each non-empty delivery restarts contents observation and then
                                // notifies dataSetObservable's registered observers.
                                startObservingContents();
                                dataSetObservable.notifyChanged();
                            }

                            // The list view is always re-added, even when empty, so the message
                            // row stays visible; the index label is re-added only when rows exist.
                            listBackground.addView(listView);
                            if (!contentIdList.isEmpty()) {
                                listBackground.addView(productListIndexText);
                            }

                            // The progress bar is hidden unless contents are still updating while
                            // online. For example, an empty result during an online update leaves
                            // it showing until a later notification hides it.
                            if (!purchaseContentsManager.isUpdatingContents() || MGConnectionManager.isOffline()) {
                                setProgressVisibility(View.GONE);
                            }
                            return 0;
                        }
                    });
                }
            });
        }
    };

    /**
     * Sets the index label to the text of the row at the scrolled position.
     */
    final StoreListView.StoreListOnScrollListener indexScrollListener = new StoreListView.StoreListOnScrollListener() {
        @Override
        public void onScrolled(int position) {
            if (listAdapter == null) {
                return;
            }
            final String text = listAdapter.getContentIdWithIndex(position).text;
            // The text is written only when it differs, so repeated scroll callbacks within the
            // same section leave the label untouched.
            if (productListIndexText.getText() == null || !text.equals(productListIndexText.getText())) {
                productListIndexText.setText(text);
            }
        }
    };

    // 書籍一覧リスナ
    final StoreListViewAdapter.OnListSelectedListener contentsSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onListItemSelected(MGOnlineContentsListItem info) {
            // 次画面構築
            StoreViewBuilder.BuildViewInfo createInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            // Detail screens are built from the content ID alone; the series listener below passes
            // the whole item instead.
            createInfo.contentId = info.contentId;
            contentsDetailView = (ContentsDetailView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, createInfo);
            // 次画面に遷移。
            boolean res = pushChildView(contentsDetailView);
            // The list adapter is paused only when the push succeeds, so a refused push leaves
            // this list running.
            if (res) {
                pauseListAdapter();
            }
        }
    };
    // タイトル・作者一覧リスナ
    final StoreListViewAdapter.OnListSelectedListener seriesSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onListItemSelected(MGOnlineContentsListItem info) {
            // 次画面構築
            StoreViewBuilder.BuildViewInfo createInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            createInfo.contentsItem = info;
            // Every title or author row opens the SERIES_LIST variant, whether this list was built
            // from titles or from authors.
            createInfo.listType = SeriesAuthorListView.ListType.SERIES_LIST;
            seriesAuthorListView = (SeriesAuthorListView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, createInfo);
            // 次画面に遷移。
            boolean res = pushChildView(seriesAuthorListView);
            if (res) {
                pauseListAdapter();
            }
        }
    };

    /**
     * Installed on storeCommon by setManager and removed on detach. It routes shared-store events
     * to this view's redraw, reload and observation methods and reports the detached flag back.
     */
    private final StoreCommon.NotifyUpdateListListener notifyUpdateListListener = new StoreCommon.NotifyUpdateListListener() {
        @Override
        public void onUpdatePrice(MGLightContentsListItem item) {
            // 本クラスでは何もしない。
        }

        @Override
        public void onUpdateList() {
            notifyListChanged();
        }

        public void onListItemChanged() {
            // Handled the same way as onUpdateList: a posted adapter redraw.
            notifyListChanged();
        }

        @Override
        public void onStartObserving() {
            startObservingContents();
        }

        @Override
        public void onStopObserving() {
            stopObservingContents();
        }

        @Override
        public boolean isDetached() {
            return detached;
        }

        /** リストを再読込します。 */
        @Override
        public void onReload() {
            reloadContentsList();
        }
    };

    /**
     * Registered on the purchase-contents manager in setManager and removed on detach; only
     * CONTENTS_LIST_RECEIVED_OBSERVER notifications are acted on.
     */
    private final Observer contentsListObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // 画面を破棄中の場合は、以降の処理を行わない
            if (detached) {
                return;
            }

            // The payload is cast without a check, so every notification this manager sends to the
            // observer must carry an ObserverNotificationInfo.
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                // コンテンツリスト受信以外の通知は無視する
                return;
            }

            // A received or finished list either redraws the current rows (result code 3 with a
            // non-empty list already shown) or rebuilds the list from scratch.
            if (notificationInfo.contentsListReceivedInfo.succeeded || notificationInfo.contentsListReceivedInfo.complete) {
                // A null contentIdList (nothing delivered yet) or an empty one always falls
                // through to a full reload.
                if (notificationInfo.contentsListReceivedInfo.resultCode == 3 && contentIdList != null && !contentIdList.isEmpty()) {
                    notifyListChanged();
                } else {
                    reloadContentsList();
                }
            }

            // With the title area hidden, progress is not touched here, though the list has
            // already been redrawn or reloaded above.
            if (!titleVisible) {
                return;
            }
            // complete takes precedence over running; a notification with neither flag set leaves
            // the bar as it is.
            if (notificationInfo.contentsListReceivedInfo.complete) {
                setProgressVisibility(View.GONE);
            } else if (notificationInfo.contentsListReceivedInfo.running) {
                setProgressVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The builders call this, then setManager, then updateList, in that order, because updateList
     * reaches reloadContentsList, which needs the list creator that setManager makes.
     */
    private StoreContentsListView(Context context, StoreConfig.StoreScreenType viewType) {
        super(context);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ストア画面XML定義読み込み
        storeScreenView = (ViewGroup)layoutInflater.inflate(R.layout.store_screen, null);

        // The index label starts in whatever visibility the layout gives it and is only switched
        // on here for the title and author screen types.
        productListIndexText = (TextView) storeScreenView.findViewById(R.id.product_list_index_text);
        if (viewType == StoreConfig.StoreScreenType.TITLE_LIST_VIEW || viewType == StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW) {
            // タイトル一覧、作者一覧画面のみインデックスを表示する
            productListIndexText.setVisibility(View.VISIBLE);
        }

        titleBackground = (BackGroundDecoratedFrameLayout) storeScreenView.findViewById(R.id.store_screen_title_background);
        titleText = (TextView) storeScreenView.findViewById(R.id.store_screen_title);
        progressBar = (ProgressBar) storeScreenView.findViewById(R.id.store_screen_progress_bar);
        listBackground = (FrameLayout) storeScreenView.findViewById(R.id.product_list_background);
        listView = (StoreListView) storeScreenView.findViewById(R.id.product_list_list_view);
        listView.setFastScrollEnabled(true);

        // The inflated layout was built without a parent, so it is added here as a child of this
        // view.
        addView(storeScreenView);

    }

    @Override
    public void onAttachedToWindow() {
        // アタッチした

        detached = false;
        // Re-attaching clears the flag, but the observer, list creator and storeCommon hook
        // released on detach are not recreated here.
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // デタッチした
        detached = true;
        // detached is set first, so any pending creator callback, posted runnable or observer
        // notification returns early while teardown runs. storeCommon's listener is unhooked
        // before the field is nulled.
        if (storeCommon != null) {
            storeCommon.notifyUpdateListListener = null;
            storeCommon = null;
        }

        // リスト生成クラス解放
        if (contentsListCreater != null) {
            contentsListCreater.release();
            contentsListCreater = null;
        }
        // 次画面解放
        if (contentsDetailView != null) {
            ImageViewUtil.releaseImageViews(contentsDetailView);
            contentsDetailView = null;
        }
        if (seriesAuthorListView != null) {
            ImageViewUtil.releaseImageViews(seriesAuthorListView);
            seriesAuthorListView = null;
        }

        // Removing the observer stops the manager from calling into this view after it leaves the
        // window.
        if (purchaseContentsManager != null) {
            purchaseContentsManager.deleteObserver(contentsListObserver);
        }
        // listView is nulled after pausing its adapter; a late list result that passes the earlier
        // checks then stops at the runner's null check.
        if (listView != null) {
            listView.pauseAdapter();
            listView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible resumes the adapter and posts a redraw; INVISIBLE or GONE pauses it.
        // setVisibility below applies the same rule to the view's own visibility.
        if (visibility == View.VISIBLE) {
            resumeListAdapter();
            notifyListChanged();
        } else {
            pauseListAdapter();
        }
    }

@Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            resumeListAdapter();
            notifyListChanged();
        } else {
            pauseListAdapter();
        }
    }

    @Override
    public void setManager(
            MGDownloadManager downloadManager_,
            MGFileManager fileManager_,
            MGDatabaseManager databaseManager_,
            MGPurchaseContentsManager purchaseContentsManager_,
            MGDownloadServiceManager downloadServiceManager_,
            MGTaskManager taskManager_,
            NetworkConnection networkConnection_,
            MGAccountManager accountManager_,
            SyncManager syncManager_,
            CoinManager coinManager_) {
        super.setManager(downloadManager_,  fileManager_, databaseManager_, purchaseContentsManager_, downloadServiceManager_, taskManager_, networkConnection_, accountManager_, syncManager_, coinManager_);

        // The observer and the creator must exist before updateList triggers the first reload;
        // storeCommon comes from the base class's setManager called just above.
        purchaseContentsManager.addObserver(contentsListObserver);
        // 本Viewが持つリスト生成クラスを生成
        contentsListCreater = new StoreContentsArrayListCreater(purchaseContentsManager, context);
        storeCommon.notifyUpdateListListener = notifyUpdateListListener;
    }

    /**
     * 任意パラメータを設定し、一覧を変更する。
     * 一覧生成終了で自動的にリスト表示を更新します。
     * @param type 一覧生成タイプ
     * @param arg 生成パラメータ
     * @param tagGroupTypeString 検索対象のtagGroupType
     * @param tagValue 検索対象のtag(タグ別一覧時に有効となります。)
     * @param titleStr タイトル文字列
     * @param extraValue 追加情報
     * @param comparator 選択した並べ替え順序
     */
    private void updateList(final StoreContentsArrayListCreater.ListCreateType type, final String arg, final String tagGroupTypeString, final String tagValue, final String titleStr, final String extraValue, Comparator<MGOnlineContentsListItem> comparator) {
        // タグとタイトル文字列の対応表
        final List<Pair<String, Integer>> storeFrontTagList = Arrays.asList(
                Pair.create("NEW",      R.string.store_toolbar_new), 
                Pair.create("FEATURED", R.string.store_toolbar_recommend),
                Pair.create("FREE",     R.string.store_toolbar_free),
                Pair.create("POPULAR",  R.string.store_toolbar_popular)
                );
        // Maps each contents type to its title string; a type missing from this table leaves the
        // title text unchanged.
        final List<Pair<ContentsType, Integer>> contentsType = Arrays.asList(
                Pair.create(ContentsType.bunko,     R.string.content_type_title_bunko),
                Pair.create(ContentsType.comic,     R.string.content_type_title_comic),
                Pair.create(ContentsType.magazine,  R.string.content_type_title_magazine),
                Pair.create(ContentsType.novel,     R.string.content_type_title_novel),
                Pair.create(ContentsType.sound,     R.string.content_type_title_sound),
                Pair.create(ContentsType.video,      R.string.content_type_title_video),
                Pair.create(ContentsType.wallpaper,  R.string.content_type_title_wallpaper)
                );
        // The title is chosen in this order: an explicit titleStr first. For a non-search list it
        // is then looked up by tag group. STORE_FRONT compares the upper-cased tag with the table,
        // so "free" becomes "FREE" and picks store_toolbar_free. CONTENT_TYPE parses the tag into
        // a ContentsType. SEARCH_LIST_ITEMS shows the tag code unless it is "-1". No match leaves
        // the previous title in place.
        if (titleVisible) {
            if (titleStr != null) {
                titleText.setText(titleStr);
            } else if (type != StoreContentsArrayListCreater.ListCreateType.SEARCH) {
                SLIM_CONFIG.TagGroupType _tagGroupType = SLIM_CONFIG.TagGroupType.parseName(tagGroupTypeString);
                if (_tagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
                    for (Pair<String, Integer> pair : storeFrontTagList) {
                        if (pair.first.equals(tagValue.toUpperCase())) {
                            titleText.setText(context.getString(pair.second));
                            break;
                        }
                    }
                } else if (_tagGroupType == SLIM_CONFIG.TagGroupType.CONTENT_TYPE) {
                    ContentsType ct = MGOnlineContentsListItem.parseContentsType(tagValue);
                    for (Pair<ContentsType, Integer> pair : contentsType) {
                        if (pair.first == ct) {
                            titleText.setText(context.getString(pair.second));
                            break;
                        }
                    }
                } else if (_tagGroupType == SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS) {
                    TagSearchItem item = new TagSearchItem(tagValue);
                    if (!item.tagCode.equals("-1")) {
                        titleText.setText(item.tagCode);
                    }
                }
            }
        }
        // createStoreArrayListの前に必要なフィールドを変更する
        SLIM_CONFIG.TagGroupType tagGroupType = (tagGroupTypeString == null) ? null : SLIM_CONFIG.TagGroupType.parseName(tagGroupTypeString);
        // Storing these before the reload also means later reloads triggered by the observer or by
        // storeCommon rebuild the same list.
        listCreateType = type;
        listArg = arg;
        this.tagGroupType = tagGroupType;
        this.tagValue = tagValue;
        this.extraValue = extraValue;
        this.comparator = comparator;

        // リストを生成
        reloadContentsList();
    }

    private void reloadContentsList() {
        if (titleVisible) {
            setProgressVisibility(View.VISIBLE);
        }
        // Every type except NOTIFIED_SEQUEL_CONTENTS goes to the creator with the stored
        // parameters and the created listener. That one type only logs an error, and no list is
        // delivered for it.
        if (listCreateType != StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS) {
            contentsListCreater.createList(listCreateType, 0, listArg, tagGroupType, tagValue, comparator, contentsListCreatedListener, null);
            return;
        }
        Log.e("PUBLIS", "StoreContentsListView:createStoreArrayList() NOTIFIED_SEQUEL_CONTENTS is not supported.");
    }

    private void notifyListChanged() {
        // The redraw is posted rather than run in place, so callers on any thread reach the
        // adapter on the handler's thread; with no adapter yet nothing happens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void resumeListAdapter() {
        if (listAdapter != null) {
            listAdapter.resume();
        }
    }

    private void pauseListAdapter() {
        if (listAdapter != null) {
            listAdapter.pause();
        }
    }

    private void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * 破棄処理を子ビューにも反映させます。
     */
    @Override
    public void destroyView() {
        // Teardown is forwarded to both stacked child screens; this list only pauses its adapter
        // and keeps its own fields.
        if (listView != null) {
            listView.pauseAdapter();
        }
        if (contentsDetailView != null) {
            contentsDetailView.destroyView();
        }
        if (seriesAuthorListView != null) {
            seriesAuthorListView.destroyView();
        }
    }

    /**
     * 最前面の子ビューを戻せるかどうかで、子ビューへの反映先を切り替えます。
     */
    @Override
    public void pauseView() {
        // When a child can be popped, the pause goes to the child screens. Otherwise this list's
        // adapter and the child screens are resumed instead.
        if (canPopTopChild()) {
            if (contentsDetailView != null) {
                contentsDetailView.pauseView();
            }
            if (seriesAuthorListView != null) {
                seriesAuthorListView.pauseView();
            }
        } else {
            if (listView != null) {
                listView.resumeAdapter();
            }
            if (contentsDetailView != null) {
                contentsDetailView.resumeView();
            }
            if (seriesAuthorListView != null) {
                seriesAuthorListView.resumeView();
            }
        }
    }

	@Override
    protected boolean hasPendingDownloads() {
		// These download hooks report on whatever list was delivered last; before the first
		// delivery contentIdList is null.
		return StoreUtils.isAnyContentsDownloadWaiting(contentIdList);
	}

	@Override
	protected void onPendingDownloadsReady() {
        // The stored pending item is cleared before a redraw is posted, so rows are redrawn after
        // the reset.
        StoreUtils.setPendingDownloadItem((MGOnlineContentsListItem) null);  // フラグをリセット
        notifyListChanged();
	}

    @Override
    protected boolean isContentsObservable() {
        return StoreUtils.isAnyContentsDownloading(contentIdList);
    }

    /**
     * Left empty; resuming goes through setVisibility, window visibility changes and pauseView.
     */
    @Override
    public void resumeView() {
    }

    //////////////////////////////////////// ViewBuilder ////////////////////////////////////////
    static final StoreViewBuilder.ViewBuilder contentsListViewBuilder = new StoreViewBuilder.ViewBuilder() {
        // Builds the plain contents list: create, wire managers, start the list load, then hide
        // the title area. updateList runs while titleVisible is still true, so this first load
        // sets the title text and shows the progress bar before titleVisible turns false.
        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreContentsListView view = new StoreContentsListView(buildViewInfo.context, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW);
            // manager類の初期化
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            // リスト生成
            switch (buildViewInfo.listCreateType) {
                // These three types pass listArg as the tag group name and tagValue as the tag,
                // both through toString, so both must be non-null. The creator argument itself is
                // null for them.
                case TAGGROUP:
                case TITLE:
                case AUTHOR:
                    // 作者名、タイトル、タグの場合
                    view.updateList(buildViewInfo.listCreateType, null, buildViewInfo.listArg.toString(), buildViewInfo.tagValue.toString(), buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                // This is the only case that passes extraValue; reloadContentsList then logs an
                // error instead of creating a list.
                case NOTIFIED_SEQUEL_CONTENTS:
                    // 通知された続編コンテンツの場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, buildViewInfo.extraValue, buildViewInfo.comparator);
                    break;
                // ALL_SEQUEL_CONTENTS needs no argument, tag group or tag.
                case ALL_SEQUEL_CONTENTS:
                    view.updateList(buildViewInfo.listCreateType, null, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                // Any other type, such as SEARCH, casts listArg to String and uses it as the
                // creator argument, so listArg must be a String or null there.
                default:
                    // 上記以外の場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
            }
            // hostGroup is assigned only after the list load has already been started.
            view.hostGroup = buildViewInfo.hostGroup;
            view.titleVisible = false;
            view.titleBackground.setVisibility(View.GONE);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW;
        }
    };

    static final StoreViewBuilder.ViewBuilder contentsListWithTitleBuilder = new StoreViewBuilder.ViewBuilder() {
        // Same steps as the plain builder, but the title area stays visible, so the progress bar
        // follows list loading and notifications.
        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreContentsListView view = new StoreContentsListView(buildViewInfo.context, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
            // manager類の初期化
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            // リスト生成
            switch (buildViewInfo.listCreateType) {
                case TAGGROUP:
                case TITLE:
                case AUTHOR:
                    // 作者名、タイトル、タグの場合
                    view.updateList(buildViewInfo.listCreateType, null, buildViewInfo.listArg.toString(), buildViewInfo.tagValue.toString(), buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                case NOTIFIED_SEQUEL_CONTENTS:
                    // 通知された続編コンテンツの場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, buildViewInfo.extraValue, buildViewInfo.comparator);
                    break;
                case ALL_SEQUEL_CONTENTS:
                    view.updateList(buildViewInfo.listCreateType, null, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                default:
                    // 上記以外の場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
            }
            view.hostGroup = buildViewInfo.hostGroup;
            // Unlike the other three builders, titleVisible stays true and the title background
            // stays visible.
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE;
        }
    };

    // タイトル一覧ViewのBuilder
    static final StoreViewBuilder.ViewBuilder titleListViewBuilder = new StoreViewBuilder.ViewBuilder() {
        // The TITLE_LIST_VIEW screen type makes the constructor show the index label, and the
        // title area is hidden as in the plain builder. The row layout still depends on
        // listCreateType, not on the screen type.
        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreContentsListView view = new StoreContentsListView(buildViewInfo.context, StoreConfig.StoreScreenType.TITLE_LIST_VIEW);
            // manager類の初期化
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            // リスト生成
            switch (buildViewInfo.listCreateType) {
                case TAGGROUP:
                case TITLE:
                case AUTHOR:
                    // 作者名、タイトル、タグの場合
                    view.updateList(buildViewInfo.listCreateType, null, buildViewInfo.listArg.toString(), buildViewInfo.tagValue.toString(), buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                case NOTIFIED_SEQUEL_CONTENTS:
                    // 通知された続編コンテンツの場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, buildViewInfo.extraValue, buildViewInfo.comparator);
                    break;
                case ALL_SEQUEL_CONTENTS:
                    view.updateList(buildViewInfo.listCreateType, null, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                default:
                    // 上記以外の場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
            }
            view.hostGroup = buildViewInfo.hostGroup;
            view.titleVisible = false;
            view.titleBackground.setVisibility(View.GONE);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.TITLE_LIST_VIEW;
        }
    };

    static final StoreViewBuilder.ViewBuilder authorListViewBuilder = new StoreViewBuilder.ViewBuilder() {
        // Same as the title builder except for the screen type, AUTHOR_LIST_VIEW, which also makes
        // the constructor show the index label.
        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreContentsListView view = new StoreContentsListView(buildViewInfo.context, StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW);
            // manager類の初期化
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            // リスト生成
            switch (buildViewInfo.listCreateType) {
                case TAGGROUP:
                case TITLE:
                case AUTHOR:
                    // 作者名、タイトル、タグの場合
                    view.updateList(buildViewInfo.listCreateType, null, buildViewInfo.listArg.toString(), buildViewInfo.tagValue.toString(), buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                case NOTIFIED_SEQUEL_CONTENTS:
                    // 通知された続編コンテンツの場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, buildViewInfo.extraValue, buildViewInfo.comparator);
                    break;
                case ALL_SEQUEL_CONTENTS:
                    view.updateList(buildViewInfo.listCreateType, null, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
                default:
                    // 上記以外の場合
                    view.updateList(buildViewInfo.listCreateType, (String)buildViewInfo.listArg, null, null, buildViewInfo.title, null, buildViewInfo.comparator);
                    break;
            }
            view.hostGroup = buildViewInfo.hostGroup;
            view.titleVisible = false;
            view.titleBackground.setVisibility(View.GONE);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.AUTHOR_LIST_VIEW;
        }
    };
}
