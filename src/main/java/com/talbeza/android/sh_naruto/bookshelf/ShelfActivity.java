/*
 * Drives the bookshelf screen, which shows one of several stored shelves as a grid or a list. The
 * user can slide to neighbouring shelves, search, sort, select books to copy to other shelves or
 * to delete, and open or download a book. The book list is built by GenerateShelfTask: it copies
 * currentShelf, then reloads, sorts and filters the copy on a worker thread and hands the result
 * back through onShelfReady. generateShelf first takes a snapshot, which
 * GenerateShelfWhenShelfChangedTask later compares with the stored shelf to decide whether a
 * rebuild is needed. Sync, contents-list and shelf-database notifications arrive through observers
 * registered in onResume and removed in onPause; they are passed to handler2, which also delays
 * shelf-change rebuilds and search filtering so that bursts collapse. The current shelf index,
 * shelf type and saved scroll positions live in ShelfUtils and ShelfState, and setShelfLocked
 * pauses automatic syncing while an edit or selection screen is open.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync;
import com.talbeza.android.sh_naruto.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.PopupOptionMenu;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ScreenUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the text watcher for both search boxes, the click handler for toolbar and header
 * buttons, list row clicks, grid item clicks, list read-button clicks and the slide callbacks, so
 * all these user actions arrive in the methods of this class.
 */
public class ShelfActivity
    extends CustomActivity    // 本棚一覧表示画面クラス
    implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        BookGridAdapter.OnItemClickListener, BookListAdapter.OnButtonClickListener,
        PseudoSlideLayout.SlideAnimationListener {

    private Button          deleteButton;       // 本棚削除ボタン
    /**
     * Created in onCreate after the views and the first shelf are set up; observers post to it so
     * that their view work runs on the main thread. Message 1 starts the shelf comparison and
     * message 2 starts search filtering, both sent with a delay so that bursts collapse into one
     * run.
     */
    Handler                 handler2;           // ハンドラクラスのインスタンス
    private CustomProgressBarLayout mProgressBar;
    PseudoSlideLayout       slideLayout;        // 水平スクロールレイアウト
    BookshelfBatchDownload  batchDownload;      // 本棚一括DL機能処理インスタンス
    private View            gridCloudLayout;    // クラウド同期ボタンレイアウト　グリッド用
    private View            listCloudLayout;    // クラウド同期ボタンレイアウト　リスト用
    private ImageView       gridCloudButton;    // クラウド同期ボタン　グリッド用
    private ImageView       listCloudButton;    // クラウド同期ボタン　リスト用
    private ImageView       leftScrollIndicator;
    private ImageView       rightScrollIndicator;
    View                    rootView;           // 本棚一覧(グリッド・リスト共通)レイアウトViewルート
    BookGridView            gridView;           // 全書籍一覧(グリッドライン)
    private BookGridAdapter gridAdapter;        // 全書籍一覧(グリッドライン)用Adapter
    private BookListView    listView;           // 全書籍一覧(リストライン)
    BookshelfListView       shelfListView;      // 本棚変更一覧
    MenuView                sortMenuView;       // ソート順一覧
    MenuView                functionMenuView;   // 本棚操作一覧
    Bookshelf               currentShelf;       // 一覧表示を行う現在の本棚
    private TextView        shelfNameText;      // 本棚名表示テキストボックス
    EditText                gridSearchEdit;     // 検索編集ボックス(グリッド)
    EditText                listSearchEdit;     // 検索編集ボックス(リスト)
    BookshelfDB             shelfDb;            // BookshelfDBのインスタンス
    private Button          addButton;          // 本棚追加ボタン
    /**
     * Flipped in onClick by either view-mode button and stored as a preference; it is also passed
     * to the slide layout.
     */
    private boolean contentViewMode                 = false;    //コンテンツ一覧表示モード
    /**
     * Guide progression: a tap while the state is 2 shows the guide and moves it to 1, and a later
     * tap that turns the mode on while at 1 shows the guide again and moves it to 0, after which
     * no guide is shown. Each step is saved to preferences.
     */
    private int mGuideState                         = 0;        //コンテンツ一覧表示モードのガイド表示状態
    private BookListAdapter listAdapter             = null;
    BookshelfEditView editView                      = null;     // 本棚名を編集するView
    MGFileManager fileManager                       = null;     // ファイル管理クラス
    MGPurchaseContentsManager contentsManager3      = null;     // コンテンツ管理クラス
    MGDatabaseManager databaseManager               = null;     //データベース管理クラス
    private MGDownloadServiceManager downloadServiceManager = null;
    private MGAccountManager accountManager         = null;
    SyncManager syncManager                         = null;     // 同期処理を行うクラスのインスタンス
    NetworkConnection networkConnection3            = null;     // ネットワーク接続に関する情報を取り扱うクラスのインスタンス
    private String mSearchString                    = "";       //検索文字列
    /**
     * Set true in onResume and false in onPause; mShelfDataObserver ignores database changes while
     * it is false.
     */
    private boolean mResumed                        = false;    // onResumeが実行されたらtrue
    // 検索・表示用の本棚
    private final Bookshelf allBooksShelf           = new Bookshelf("", "", Bookshelf.ShelfType.NONE, BookshelfDB.getInstance());
    // 更新前の本棚のデータを保持
    private Bookshelf mShelfSnapshot                = null;
    /**
     * Only one full build is tracked; generateShelf cancels the previous one before starting
     * another, and the task's onShelfReady clears this field.
     */
    GenerateShelfTask mShelfTask                    = null;     // 現在動いている本棚の全書籍一覧表示の作成処理(無い場合は null)
    /**
     * Holds the filter-only task started by startFilterTask; a new filter request cancels and
     * replaces it rather than queueing behind it.
     */
    GenerateShelfTask mPendingShelfTask             = null;     // 検索文字列によるフィルタ処理(動いていない場合は null)
    /**
     * Only one comparison task runs at a time: startShelfChangedTask, generateShelf and
     * startFilterTask each cancel the previous one.
     */
    private GenerateShelfWhenShelfChangedTask mShelfChangedTask = null; // 本棚変更時の処理タスク
    private boolean mDebugMode                      = false;    // デバッグ可能なビルドの時true
    /**
     * The three busy flags are set by showProgress and cleared by hideProgress; on a shelf without
     * books the progress bar hides only when all three are false.
     */
    private boolean mContentUpdating                = false;    // 書籍データを更新中か
    private boolean mSyncing                        = false;    // 同期処理中か
    private boolean mGeneratingList                 = false;    // 本棚リスト表示作成処理中か
    private boolean mCloudBtnFirstHidden            = true;     // クラウド同期ボタンの初回表示か
    /**
     * Set when the shelf database changes during a sync, so that SYNC_END treats the sync as
     * having changed the shelf even if the sync reports no update.
     */
    private boolean mIsUpdatedDuringSync            = false;    // 同期中に本棚の内容が更新されたかどうかのフラグ
    /**
     * Read and cleared in SYNC_END: when it is set, the visible adapter is redrawn and the
     * no-update message is suppressed.
     */
    private boolean mShelfNeedsRefresh              = false;    // 同期後に本棚を再表示すべきかどうかのフラグ
    /**
     * Set by startCoverLoading and cleared in its completion callback or by cancelCoverTask.
     */
    private AsyncTask<Void, Void, Void> coverTask   = null;     // 不要なカバー画像を削除するタスク(無い場合は null)
    private BroadcastReceiver receiver = null;

    private Button menuButton = null;//オプションメニュー表示ボタン
    private ViewAnimator optionMenuAnimator = null;//オプションメニュー・表示を切り替える
    private PopupOptionMenu popupOptionMenu = null;//オプションメニュー・表示
    private View optionMenuTouchGuard = null;//オプションメニュー・タッチガード

    private View gridModeButton = null;
    private View listModeButton = null;

    /**
     * 本棚の書籍データが変更された時に呼ばれるObserver
     */
    private final DataSetObserver mShelfDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 最前面ではない場合は何もしない
            if (!mResumed) {
                return;
            }
            // Database callbacks can come from any thread, so the sync check and the timer reset
            // run as a task posted to the main thread.
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (isSyncing()) {
                        // 同期中は同期完了後に更新する
                        mIsUpdatedDuringSync = true;
                        return;
                    }
                    // Removing a pending message 1 before sending a new one restarts the 250 ms
                    // wait. Example: three changes 100 ms apart produce a single message, handled
                    // 250 ms after the third change.
                    if (handler2.hasMessages(1)) {
                        handler2.removeMessages(1);
                    }
                    // 250ms間に存在した通知はまとめる
                    handler2.sendMessageDelayed(handler2.obtainMessage(1), 250L);
                }
            });
        }

        @Override
        public void onInvalidated() {
            // An invalidation goes through the same delayed path as a change.
            onChanged();
        }
    };

    private final StoreUtils.StartDownloadResultListener downloadResultListener = new StoreUtils.StartDownloadResultListener() {
        @Override
        public final void onResult(int result, MGOnlineContentsListItem item) {
            if (result == 0) {
                if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING) {
                    StoreUtils.startViewer(ShelfActivity.this, item, databaseManager, contentsManager3, syncManager, false); // コンテンツを開く
                    return;
                }
                // The branch above returns for START_VIEWER_STREAMING, so this condition can only
                // be met through the CONTENTS_PROGRESSIVE_DOWNLOADING status, and then only when
                // the item shows a read button or a secondary read button.
                if ((item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING
                        || item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING)
                        && (item.isSecondaryReadButton() || item.isReadButton())) {
                    StoreUtils.startViewerStreaming(ShelfActivity.this, item, databaseManager, false, fileManager,
                            contentsManager3, syncManager);
                }
            }
        }
    };

    // 同期情報の変更通知Observer
    private final Observer mSyncObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Registered in onResume for CONTENT and MAIN_SHELF syncs; the cast expects every
            // notification to carry a SyncNotifyData.
            SyncNotifyData notifyData = (SyncNotifyData) data;
            switch (notifyData.state) {
                case SYNC_START:
                    // When a start is refused, neither the start toast nor the progress bar is
                    // shown.
                    if (notifyData.result == SyncNotifyData.Result.RESULT_OK) {
                        Toast.makeText(ShelfActivity.this,
                                R.string.shelf_sync_msg_start, Toast.LENGTH_SHORT).show();
                        showProgress(ProgressType.SYNC);
                    }
                    return;
                case SYNC_END: {
                    SyncNotifyData.Result result = notifyData.result;
                    // A messageId of -1 means no toast is shown. Example: RESULT_OK_NOUPDATE with
                    // mIsUpdatedDuringSync and mShelfNeedsRefresh both false shows the no-update
                    // message; if either flag is set, the success message is kept.
                    int messageId = R.string.shelf_sync_msg_success;
                    switch (result) {
                        case RESULT_NG_ALREADY_STARTED:
                            messageId = R.string.shelf_sync_msg_already_started;
                            break;
                        case RESULT_NG_BADCONDITION:
                            // 通知しない
                            messageId = -1;
                            break;
                        case RESULT_OK:
                            break;
                        case RESULT_OK_NOUPDATE:
                            if (!mIsUpdatedDuringSync && !mShelfNeedsRefresh) {
                                messageId = R.string.shelf_sync_msg_noupdate;
                            }
                            break;
                        case RESULT_NG_WITH_NETWORK:
                            messageId = R.string.shelf_sync_msg_ng_network;
                            break;
                        default:
                            messageId = R.string.shelf_sync_msg_ng;
                            break;
                    }
                    hideProgress(ProgressType.SYNC);
                    // Trace: RESULT_OK_NOUPDATE with no database change during the sync drops the
                    // snapshot, so the next comparison task finds no old shelf and rebuilds.
                    // RESULT_OK, or any result after a change during the sync, saves the scroll
                    // position, redraws, restores the position and starts the comparison task.
                    if (result != SyncNotifyData.Result.RESULT_OK && !mIsUpdatedDuringSync && !mShelfNeedsRefresh) {
                        // 同期されなかったならスナップショットを捨てる
                        mShelfSnapshot = null;
                    } else {
                        // The visible view records its own scroll position first, so that
                        // restoreScrollPosition below can put it back after the redraw.
                        flushListUpdates();
                        if (mShelfNeedsRefresh) {
                            if (gridView.getVisibility() == View.VISIBLE) {
                                gridAdapter.notifyDataSetChanged();
                            } else if (listView.getVisibility() == View.VISIBLE) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                        restoreScrollPosition();
                        // The comparison against the snapshot decides whether the sync actually
                        // changed this shelf, and rebuilds only in that case.
                        startShelfChangedTask();
                        // Both flags are cleared only on this path; on the snapshot-dropping path
                        // they are already false.
                        mIsUpdatedDuringSync = false;
                        mShelfNeedsRefresh = false;
                    }
                    if (messageId != -1) {
                        Toast.makeText(ShelfActivity.this, messageId, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Restores the scroll position, then posts the redraw of the visible adapter as a separate
     * message, so the redraw is handled after the restore.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            restoreScrollPosition();
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                        return;
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final Observer contentsListObserver = new Observer() {
        // Posted when a contents-list notification carries result code 7: the visible view saves
        // its scroll position, then the shelf is rebuilt with a forced reload.
        private final Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                flushListUpdates();
                generateShelf(true);
            }
        };

        @Override
        public void update(Observable observable, Object data) {
            // Only contents-list notifications are handled here; other notification types sent by
            // the contents manager are ignored.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            // This callback may run off the main thread, so every view change below is posted to
            // handler2.
            if (info.contentsListReceivedInfo.running) {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(ProgressType.CONTENT_UPDATA);
                    }
                });
            }
            // Operator precedence groups this as (succeeded and the current shelf has no primary
            // ids) or complete. Example: a success on a shelf that already has books, before the
            // list is complete, changes neither the bar nor the list.
            if (info.contentsListReceivedInfo.succeeded && currentShelf.bookInfos.primaryIds.size() == 0
                    || info.contentsListReceivedInfo.complete) {
                // The bar stays visible while the contents manager still reports an update in
                // progress.
                if (!contentsManager3.isUpdatingContents()) {
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(ProgressType.CONTENT_UPDATA);
                        }
                    });
                }
                if (info.contentsListReceivedInfo.resultCode == 7) {
                    handler2.post(reloadRunnable);
                }
            }
            // Once the list is complete, stale-cover deletion is restarted, so covers of removed
            // items are evicted from both adapters' caches.
            if (info.contentsListReceivedInfo.complete) {
                // サムネイルもリセットする
                cancelCoverTask();
                startCoverLoading();
            }
        }
    };

    private final Observer bookshelfUpdateObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Shows the sync bar when a shelf update starts. When it ends, the code saves the
            // scroll position, redraws the visible adapter, restores the position and compares the
            // shelf with the snapshot, the same sequence as a successful SYNC_END.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER) {
                return;
            }
            switch (info.bookShelfUpdateInfo.notificationType) {
                // 同期処理開始通知
                case UPDATE_START:
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(ProgressType.SYNC);
                        }
                    });
                    return;
                // 同期処理完了通知
                case UPDATE_END:
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(ProgressType.SYNC);
                            flushListUpdates();
                            if (gridView.getVisibility() == View.VISIBLE) {
                                gridAdapter.notifyDataSetChanged();
                            } else if (listView.getVisibility() == View.VISIBLE) {
                                listAdapter.notifyDataSetChanged();
                            }
                            restoreScrollPosition();
                            startShelfChangedTask();
                        }
                    });
                    return;
                default:
                    Log.e("PUBLIS", "ShelfActivity:BookShelfUpdateObserver#update invalid notification type :"
                            + info.bookShelfUpdateInfo.notificationType);
                    return;
            }
        }
    };

    /**
     * Opens AccountAuthActivity with the start-scene extra set; updateCloudButtons shows this
     * button only when no account is signed in.
     */
    private final View.OnClickListener mCloudShelfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // クラウド同期ボタンのタップ時の処理
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(ShelfActivity.this, AccountAuthActivity.class));
            intent.putExtra("intentextra_start_scene", "com-access-signin");
            startActivity(intent);
        }
    };

    private final Observer mEmptyObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        }
    };

    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                        return;
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Posts a redisplay of currentShelf with its present book list; nothing is reloaded or
     * rebuilt.
     */
    private final Runnable reloadShelfRunnable = new Runnable() {
        @Override
        public void run() {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    showShelfContents(currentShelf);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        memoryCheckEnabled = false;
        // Every manager field is filled from the application object before super.onCreate is
        // called.
        PBApplication app = (PBApplication) getApplication();
        fileManager = app.getFileManager();
        contentsManager3 = app.getContentsManager();
        downloadServiceManager = app.getDownloadServiceManager();
        databaseManager = app.getDatabaseManager();
        accountManager = app.getAccountManager();
        syncManager = app.getSyncManager();
        networkConnection3 = app.getNetworkConnection();
        accountManager = app.getAccountManager();
        super.onCreate(savedInstanceState);

        // レイアウト設定
        View view = getLayoutInflater().inflate(R.layout.shelf_activity, null);
        // rootView is still null during this call, so the setContentView override skips
        // updateCloudButtons and the slide reset; the views they use are not looked up until
        // later.
        setContentView(view);
        rootView = view;

        shelfDb = BookshelfDB.getInstance();
        batchDownload = new BookshelfBatchDownload(contentsManager3, databaseManager, fileManager, syncManager, this);
        // 本棚の追加ボタン
        addButton = (Button) findViewById(R.id.top_btn_shelf_add);
        addButton.setOnClickListener(this);
        // 本棚の削除ボタン
        deleteButton = (Button) findViewById(R.id.top_btn_shelf_delete);
        deleteButton.setOnClickListener(this);
        // 本棚名表示部分
        shelfNameText = (TextView) findViewById(R.id.shelfname_text);
        // グリッドライン表示用の初期化
        gridView = (BookGridView) findViewById(R.id.shelf_grid_view);
        View gridHeader = getLayoutInflater().inflate(R.layout.shelf_book_gridline_header, null);
        // The grid header holds its own search box and cloud button and is added as a
        // non-selectable header.
        gridView.addHeaderView(gridHeader, null, false); // ヘッダーを追加
        // Both adapters start on the same shelf, read from the stored index with a fallback to
        // index 0.
        Bookshelf bookshelf = loadCurrentShelf();
        gridAdapter = new BookGridAdapter(this, bookshelf, fileManager,
                                          contentsManager3, downloadServiceManager);
        gridAdapter.itemClickListener = this;
        gridView.setAdapter(gridAdapter);
        // 全文検索テキストボックス
        gridSearchEdit = (EditText) gridHeader.findViewById(R.id.shelflist_btn_search);
        // Both search boxes report to this activity; onTextChanged compares the text with
        // mSearchString, so the same text coming from either box is handled once.
        gridSearchEdit.addTextChangedListener(this);
        // クラウド同期ボタン
        gridCloudLayout = gridHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        gridCloudButton = (ImageView) gridCloudLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        gridCloudButton.setOnClickListener(mCloudShelfClickListener);

        // リストライン表示用の初期化
        listView = (BookListView) findViewById(R.id.shelf_list_view);
        View listHeader = getLayoutInflater().inflate(R.layout.shelf_book_listitem_header, null);
        // List positions include this header row, which is why onItemClick subtracts
        // getHeaderViewsCount.
        listView.addHeaderView(listHeader, null, false); // ヘッダーを追加
        listAdapter = new BookListAdapter(this, bookshelf, fileManager,
                contentsManager3, downloadServiceManager);
        listAdapter.buttonClickListener = this;
        listView.setAdapter(listAdapter);
        listSearchEdit = (EditText) listHeader.findViewById(R.id.shelflist_btn_search);
        listSearchEdit.addTextChangedListener(this);
        listView.setOnItemClickListener(this);
        // クラウド同期ボタン
        listCloudLayout = listHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        listCloudButton = (ImageView) listCloudLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        listCloudButton.setOnClickListener(mCloudShelfClickListener);
        // スクロールインジケータ
        leftScrollIndicator = (ImageView) findViewById(R.id.scroll_indicator_left);
        rightScrollIndicator = (ImageView) findViewById(R.id.scroll_indicator_right);

        //オプションメニューボタン初期化
        menuButton = (Button) findViewById(R.id.top_btn_shelf_menu);
        optionMenuAnimator = (ViewAnimator) findViewById(R.id.popup_option_menu_animator);
        popupOptionMenu = (PopupOptionMenu) findViewById(R.id.option_menu_list);
        optionMenuTouchGuard = findViewById(R.id.option_menu_area_touch_guard);
        // The menu button sends a full menu key press (down, then up) to the decor view; onKeyUp
        // reacts to the key-up and opens or closes the popup menu.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // メニューキーの押下を発生させる
                View decorView = getWindow().getDecorView();
                decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            }
        });
        // The guard consumes every touch outside the popup so nothing underneath reacts; a
        // touch-down also closes the menu.
        optionMenuTouchGuard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideOptionMenu();
                }
                return true;
            }
        });
        //オプションメニュー項目をタップした時の動作
        popupOptionMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {
            @Override
            public final boolean onItemSelected(MenuItem item) {
                // Popup items go through onOptionsItemSelected just like system menu items, which
                // closes the popup before acting.
                onOptionsItemSelected(item);
                return true;
            }
        });

        // コンテンツ一覧表示タイプ初期化
        listModeButton = findViewById(R.id.offline_content_view_mode_list);
        // Both view-mode buttons share onClick and are hidden right after they are wired.
        listModeButton.setOnClickListener(this);
        gridModeButton = findViewById(R.id.offline_content_view_mode_grid);
        gridModeButton.setOnClickListener(this);
        //コンテンツ一覧表示タイプ設定を非表示にする
        listModeButton.setVisibility(View.GONE);
        gridModeButton.setVisibility(View.GONE);
        //リスト・グリッド切り替えボタン
        findViewById(R.id.shelf_toolbar_btn_listview).setOnClickListener(this);
        listHeader.findViewById(R.id.shelf_toolbar_btn_gridview).setOnClickListener(this);

        // スクロールレイアウトの初期化
        slideLayout = (PseudoSlideLayout) findViewById(R.id.bookshelf_holder);
        slideLayout.setSlideAnimationListener(this);
        // Mode 0 releases the lock, which also schedules a CONTENT sync after a delay of 30, and
        // sets up the normal toolbar.
        setToolbarMode(0);
        switchShelf(ShelfUtils.getCurrentShelfId());

        // 1: 本棚データ変更通知, 2: 検索文字列によるフィルタ
        handler2 = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Messages 1 and 2 are sent only with a delay from observers and onTextChanged, so
                // repeated requests within the delay are merged.
                switch (message.what) {
                    case 1:
                        // Operator precedence: (root view shown and the current shelf is the main,
                        // a series or an each-series shelf) or isShelfChanged. Example: a change
                        // that arrives while the sort menu covers the root view is dropped unless
                        // the stored shelf index no longer matches currentShelf.
                        if (rootView.isShown()
                                && (isMainShelfSelected() || isSeriesShelf() || isEachSeriesShelf())
                                || isShelfChanged()) {
                            startShelfChangedTask();
                            return;
                        }
                        break;
                    case 2:
                        startFilterTask();
                        break;
                    default:
                        break;
                }
            }
        };

        mProgressBar = (CustomProgressBarLayout) findViewById(R.id.shelf_progress_bar);
        // デバッグモード判定
        try {
            // Reads the debuggable flag of this package; in debuggable builds the menus gain extra
            // sort orders and test items.
            mDebugMode = ApplicationInfo.FLAG_DEBUGGABLE == (getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo.flags
                    & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ShelfActivity:onCreate() fail to get ApplicationInfo");
            mDebugMode = false;
        }
        // This call does nothing when a scroll position is already saved for the current shelf.
        scrollTo(0, 0);  // 本棚の一番上に表示
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both adapters' pending cover loads once the activity is destroyed.
        gridAdapter.cancelCoverLoads();
        listAdapter.cancelCoverLoads();
    }

    @Override
    protected void onStart() {
        super.onStart();
        networkConnection3.start();
        contentsManager3.resumePendingTasks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here on mShelfDataObserver reacts to database changes, until onPause clears the
        // flag.
        mResumed = true;

        contentsManager3.setCurrentContents((ContentsInfo) null);
        networkConnection3.resume();
        syncManager.resume();

        // 本棚の書籍データが変更された際に通知を行うObserverの追加
        shelfDb.dataSetObservable.registerObserver(mShelfDataObserver);

        // 同期情報の変更通知Observerの登録
        syncManager.addObserverForType(mSyncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.addObserverForType(mSyncObserver, SyncConfig.SyncType.MAIN_SHELF);

        // Each registration in onResume has a matching removal in onPause, so notifications reach
        // this activity only while it is resumed.
        contentsManager3.addObserver(contentsListObserver);
        contentsManager3.addObserver(bookshelfUpdateObserver);
        contentsManager3.addObserver(mEmptyObserver);

        // Syncの実行中であるか否かを判定し、プログレスバーの表示/非表示を切り替えます。
        if (isSyncing()) {
            // The observers were detached while paused, so the progress flags are rebuilt from the
            // managers' current state instead of being carried over.
            showProgress(ProgressType.SYNC);
        } else {
            hideProgress(ProgressType.SYNC);
        }

        // コンテンツ情報が更新中であるか否かを判定し、プログレスバーの表示/非表示を切り替えます。
        if (contentsManager3.isUpdatingContents()) {
            showProgress(ProgressType.CONTENT_UPDATA);
        } else {
            hideProgress(ProgressType.CONTENT_UPDATA);
        }

        if (mResumed) {
            ShelfConfig.showFirstRunDialog(this, databaseManager, accountManager,
                          "ShelfActivity#FIRST_CONTACT_DATABASE_KEY");
        }

        // クラウド同期ボタンの表示設定
        updateCloudButtons();

        // The boolean returned by listAdapter.clearObservers() is used as the forced-reload flag,
        // and when it is false the slide position is also reset.
        boolean selectMode = listAdapter.clearObservers();
        generateShelf(selectMode);

        if (!selectMode) {
            slideLayout.resetSlide();
        }

        // Restarts the stale-cover deletion that onPause cancelled.
        startCoverLoading();

        // 本棚ロック中・ネットワーク無効・同期中・コンテンツ更新中・DL/UL中でなければ同期を開始する
        boolean anyTaskRunning = false;
        // ShelfState.isInitialized() holds the flag set by setShelfLocked. A sync starts only when
        // none of the five conditions holds; for example, online, idle and unlocked starts a
        // CONTENT sync right away.
        if (ShelfState.isInitialized()
                || networkConnection3.isOffline
                || isSyncing()
                || contentsManager3.isUpdatingContents()
                || networkConnection3.transferring
                ) {
            anyTaskRunning = true;
        }
        if (!anyTaskRunning) {
            syncManager.startSync(SyncConfig.SyncType.CONTENT, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so that database notifications arriving during the rest of onPause are
        // ignored.
        mResumed = false;
        networkConnection3.pause();
        // 同期処理に中断を要求する
        syncManager.paused = true;

        shelfDb.dataSetObservable.unregisterObserver(mShelfDataObserver);

        // 同期情報の変更通知Observerの解除
        syncManager.removeObserverForType(mSyncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.removeObserverForType(mSyncObserver, SyncConfig.SyncType.MAIN_SHELF);

        contentsManager3.deleteObserver(contentsListObserver);
        contentsManager3.deleteObserver(bookshelfUpdateObserver);
        contentsManager3.deleteObserver(mEmptyObserver);
        // The visible view saves its scroll position before its views are released, so the rebuild
        // in onResume can restore it.
        flushListUpdates();
        listView.releaseViews();
        gridView.releaseViews();
        // ソフトウェアキーボードを閉じる
        hideKeyboard(gridSearchEdit);
        hideKeyboard(listSearchEdit);

        // Running builds, comparisons and cover deletion are cancelled here, and onResume starts
        // them again.
        cancelShelfTask();
        cancelShelfChangedTask();
        cancelCoverTask();
        ShelfConfig.dismissDialogs();

        // 受信登録されていたときは解除する
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void setContentView(View viewIn) {
        super.setContentView(viewIn);
        // Runs whenever the screen returns to the shelf view from the sort, function, shelf-list
        // or edit screens, so the cloud button reflects any sign-in made meanwhile.
        if (rootView == viewIn) {
            updateCloudButtons();
        }
        // rootView is null during onCreate, and slideLayout is checked because it is assigned
        // after that first call.
        if (rootView != null && rootView.equals(viewIn) && slideLayout != null && !listAdapter.clearObservers()) {
            slideLayout.resetSlide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is inflated here; onPrepareOptionsMenu copies its items into the popup
        // each time the menu is prepared.
        getMenuInflater().inflate(R.menu.shelf_menu_no_mybookshelf_available_seriesshelf, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every path returns false, so the system menu never appears; the items only reach the
        // popup built at the end.
        if (!rootView.isShown() || listAdapter.clearObservers()) {
            return false;
        }
        // Each-series shelves get no menu at all; series shelves hide the sort and function items.
        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            return false;
        }

        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
            MenuItem sortItem = menu.findItem(R.id.shelf_sort);
            if (sortItem != null) {
                sortItem.setVisible(false);
            }
            MenuItem functionItem = menu.findItem(R.id.shelf_function);
            if (functionItem != null) {
                functionItem.setVisible(false);
            }
        } else {
            MenuItem sortItem = menu.findItem(R.id.shelf_sort);
            if (sortItem != null) {
                sortItem.setVisible(true);
            }
            MenuItem functionItem = menu.findItem(R.id.shelf_function);
            if (functionItem != null) {
                functionItem.setVisible(true);
            }
        }
        // 独自のオプションメニューに表示する
        popupOptionMenu.populate(menu, ScreenUtils.isRotationEnabled(this));
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The popup is closed before any action, since most actions replace the content view.
        hideOptionMenu();
        switch (item.getItemId()) {
            case R.id.shelf_change: // 本棚変更メニュー
                showShelfChangeList();
                break;
            case R.id.shelf_edit: // 編集メニュー
                // Each action that edits shelves refuses to run while a sync, a contents update or
                // a transfer is in progress, and shows a wait message instead.
                if (isSyncBusy()) {
                    break;
                }
                // Locking cancels running CONTENT and MAIN_SHELF syncs while the shelf list is
                // being edited.
                setShelfLocked(true);
                showShelfChangeList();
                shelfListView.setEditMode(4);
                break;
            case R.id.shelf_sort: { // ソート順メニュー
                if (isSyncBusy()) {
                    break;
                }
                setShelfLocked(true);
                // The sort menu is built once and reused; only the check mark is refreshed each
                // time it opens.
                if (sortMenuView == null) {
                    // ソート順メニューの作成
                    sortMenuView = (MenuView) getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
                    TextView title = (TextView) sortMenuView.findViewById(R.id.shelf_function_list_title);
                    title.setText(R.string.shelf_top_btn_sort);
                    ArrayList<MenuData> menuList = new ArrayList<MenuData>();
                    // Clicking any item returns to the shelf view and releases the lock.
                    sortMenuView.setItems(menuList, new MenuView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(MenuData data) {
                            // 本棚ページへ移行
                            setContentView(rootView);
                            setShelfLocked(false);
                        }
                    });

                    Resources resources = getResources();
                    MenuData menuData;
                    // 最終閲覧日順
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_sort_title_read),
                            resources.getString(R.string.shelf_sort_desc_read),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // The shelf is stored and rebuilt only when the sort order
                                    // actually changes; choosing the current order changes nothing
                                    // here.
                                    if (currentShelf.sortType != Bookshelf.SortType.LAST_OPEN_DATE) {
                                        currentShelf.sortType = Bookshelf.SortType.LAST_OPEN_DATE;
                                        // deleteShelf stores the shelf with its sort.
                                        shelfDb.deleteShelf(currentShelf);
                                        generateShelf(false);
                                    }
                                    return true;
                                }
                            });
                    sortMenuView.addKeyedItem(Bookshelf.SortType.LAST_OPEN_DATE, menuData);

                    // 購入日順
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_sort_title_purchase),
                            resources.getString(R.string.shelf_sort_desc_purchase),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    if (currentShelf.sortType != Bookshelf.SortType.PURCHASED_DATE) {
                                        currentShelf.sortType = Bookshelf.SortType.PURCHASED_DATE;
                                        shelfDb.deleteShelf(currentShelf);
                                        generateShelf(false);
                                    }
                                    return true;
                                }
                            });
                    sortMenuView.addKeyedItem(Bookshelf.SortType.PURCHASED_DATE, menuData);

                    // シリーズ順
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_sort_title_series),
                            resources.getString(R.string.shelf_sort_desc_series),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    if (currentShelf.sortType != Bookshelf.SortType.SERIES) {
                                        currentShelf.sortType = Bookshelf.SortType.SERIES;
                                        shelfDb.deleteShelf(currentShelf);
                                        generateShelf(false);
                                    }
                                    return true;
                                }
                            });
                    sortMenuView.addKeyedItem(Bookshelf.SortType.SERIES, menuData);

                    // Genre order and free order are offered only in debuggable builds.
                    if (mDebugMode) {
                        // デバッグモードのみ表示
                        menuData = new MenuData(
                                resources.getString(R.string.shelf_sort_title_label_genre),
                                resources.getString(R.string.shelf_sort_desc_label_genre),
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        if (currentShelf.sortType != Bookshelf.SortType.GENRE) {
                                            currentShelf.sortType = Bookshelf.SortType.GENRE;
                                            shelfDb.deleteShelf(currentShelf);
                                            generateShelf(false);
                                        }
                                        return true;
                                    }
                                });
                        sortMenuView.addKeyedItem(Bookshelf.SortType.GENRE, menuData);

                        menuData = new MenuData(
                                resources.getString(R.string.shelf_sort_title_free),
                                resources.getString(R.string.shelf_sort_desc_free),
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        if (currentShelf.sortType != Bookshelf.SortType.NONE) {
                                            currentShelf.sortType = Bookshelf.SortType.NONE;
                                            shelfDb.deleteShelf(currentShelf);
                                            generateShelf(false);
                                        }
                                        return true;
                                    }
                                });
                        sortMenuView.addKeyedItem(Bookshelf.SortType.NONE, menuData);
                    }
                }
                // 現在のソート順にチェックを付ける
                MenuData selectedMenu = sortMenuView.itemsByKey.get(currentShelf.sortType);
                MenuListAdapter menuAdapter = sortMenuView.adapter;
                // itemsByKey has no entry for a sort type that was never added, such as GENRE
                // outside debug builds. selectedMenu is then null, and the check marks change only
                // if indexOf finds it.
                if (menuAdapter.items.indexOf(selectedMenu) != -1) {
                    if (menuAdapter.checkedItem != null) {
                        menuAdapter.checkedItem.setChecked(false);
                    }
                    if (selectedMenu != null) {
                        selectedMenu.setChecked(true);
                    }
                    // The adapter keeps the checked item so that the next opening can uncheck it.
                    menuAdapter.checkedItem = selectedMenu;
                    menuAdapter.notifyDataSetChanged();
                }

                // ソート順メニュー表示
                setContentView(sortMenuView);
                break;
            }
            case R.id.shelf_function: { // 本棚操作メニュー
                if (isSyncBusy()) {
                    break;
                }
                setShelfLocked(true);
                // Built once; clicking any item returns to the shelf view, and whether the shelf
                // stays locked depends on the item's own action.
                if (functionMenuView == null) {
                    // 本棚操作メニュー作成
                    functionMenuView = (MenuView) getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
                    ArrayList<MenuData> menuList = new ArrayList<MenuData>();
                    functionMenuView.setItems(menuList, new MenuView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(MenuData data) {
                            setContentView(rootView);
                        }
                    });
                    Resources resources = getResources();
                    MenuData menuData;
                    // 書籍削除
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_func_title_delete_books),
                            resources.getString(R.string.shelf_func_desc_delete_books),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // Mode 2 shows the delete button and sets selection mode 2 on
                                    // both adapters; the delete button then acts on the selected
                                    // books.
                                    setToolbarMode(2);
                                    return true;
                                }
                            });
                    functionMenuView.addItem(menuData);
                    // 本棚へ追加
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_func_title_add_books),
                            resources.getString(R.string.shelf_func_desc_add_books),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // Mode 1 shows the add button and turns on book selection.
                                    setToolbarMode(1);
                                    return true;
                                }
                            });
                    functionMenuView.addItem(menuData);
                    // 一括ダウンロード
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_func_title_batch_download),
                            resources.getString(R.string.shelf_func_desc_batch_download),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // Leaves selection mode and rebuilds before asking for
                                    // confirmation; the batch download works on the main shelf's
                                    // books, whichever shelf is shown.
                                    setToolbarMode(0);
                                    generateShelf(listAdapter.clearObservers());
                                    requestBatchDownload();
                                    return true;
                                }
                            });
                    functionMenuView.addItem(menuData);
                    // グリッドライン⇔リストライン形式切替
                    menuData = new MenuData(
                            resources.getString(R.string.shelf_func_title_switch_view),
                            resources.getString(R.string.shelf_func_desc_switch_view),
                            new MenuData.OnActionListener() {
                                @Override
                                public boolean onAction() {
                                    // Switches between grid and list, then rebuilds so that the
                                    // newly visible adapter gets current data.
                                    toggleViewMode();
                                    setToolbarMode(0);
                                    generateShelf(listAdapter.clearObservers());
                                    return true;
                                }
                            });
                    functionMenuView.addItem(menuData);

                    // Debuggable builds add test actions for shelf sync, contents-info sync,
                    // starting syncs and the sync interval.
                    if (mDebugMode) {
                        // デバッグモードのみ表示される
                        menuData = new MenuData(
                                resources.getString(R.string.shelf_func_title_debug_set_store_list),
                                resources.getString(R.string.shelf_func_desc_debug_set_store_list),
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        ShelfUtils.addToBookshelfWithProgress(ShelfActivity.this, currentShelf.id.toString());
                                        setToolbarMode(0);
                                        return true;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                        menuData = new MenuData("\u3010\u30c6\u30b9\u30c8\u3011Sync\u30d5\u30a1\u30f3\u30af\u30b7\u30e7\u30f3\u30c6\u30b9\u30c8",
                                "Sync\u306e\u30e1\u30bd\u30c3\u30c9\u5468\u308a\u306e\u30c6\u30b9\u30c8\u3092\u5b9f\u884c\u3057\u307e\u3059",
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        Toast.makeText(ShelfActivity.this, "ファンクションテストを開始します", 1).show();
                                        PBApplication app = (PBApplication) getApplication();
                                        // A separate BookShelfSync is set up here instead of going
                                        // through syncManager.
                                        final BookShelfSync sync = new BookShelfSync();
                                        app.getDownloadManager();
                                        app.getDownloadServiceManager();
                                        sync.initialize(contentsManager3, databaseManager, app.getAccountManager(), app.getDeviceId_2(), "SHXM04A", "2.1.6");
                                        BookShelfSync.SyncFunctionTestListener listener = new BookShelfSync.SyncFunctionTestListener() {
                                            @Override
                                            public final void onTestComplete() {
                                                // The listener can be called from the worker thread,
                                                // so it moves to the UI thread and checks
                                                // isFinishing before it shows anything or starts the
                                                // push and pull; the result is passed back the same
                                                // way.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isFinishing()) {
                                                            Toast.makeText(ShelfActivity.this, "ファンクションテストが完了しました。\n総合テストを開始します。pushおよびpullを実行します。", 1).show();
                                                            sync.sync(new SyncTargetContents.SyncListener() {
                                                                @Override
                                                                public final void onSyncComplete(final SyncTargetContents.SyncListener.Result ret, final MGConnectionManager.MGResponse tr) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (!isFinishing()) {
                                                                                StringBuilder log = new StringBuilder();
                                                                                log.append("総合テストが完了しました");
                                                                                log.append(" ret=");
                                                                                log.append(ret);
                                                                                // The error code and HTTP status are appended only for network failures.
                                                                                if (ret == SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK) {
                                                                                    log.append(" code=");
                                                                                    log.append(tr.errorCode);
                                                                                    log.append(" httpResCode=");
                                                                                    log.append(tr.statusCode);
                                                                                }
                                                                                Toast.makeText(ShelfActivity.this, log.toString(), 1).show();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                        // Without test data the test completes at once; otherwise it runs on a worker thread
                                        String testData = sync.serializeBookshelves();
                                        if (testData == null) {
                                            listener.onTestComplete();
                                        } else {
                                            new Thread(sync.new FunctionTest(testData, listener)).start();
                                        }
                                        setToolbarMode(0);
                                        return true;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                        menuData = new MenuData("\u3010\u30c6\u30b9\u30c8\u3011\u30b3\u30f3\u30c6\u30f3\u30c4\u60c5\u5831\u540c\u671f\u30d5\u30a1\u30f3\u30af\u30b7\u30e7\u30f3\u30c6\u30b9\u30c8",
                                "\u30b3\u30f3\u30c6\u30f3\u30c4\u60c5\u5831\u306e\u30d5\u30a1\u30f3\u30af\u30b7\u30e7\u30f3\u30c6\u30b9\u30c8\u3092\u5b9f\u884c\u3057\u307e\u3059\u3002Logcatw\u304a\u3054\u89a7\u304f\u3060\u3055\u3044",
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        PBApplication app = (PBApplication) getApplication();
                                        ContentsInfoSync sync = new ContentsInfoSync();
                                        sync.initialize(contentsManager3, databaseManager, app.getAccountManager(), app.getDeviceId_2(), "SHXM04A", "2.1.6");
                                        String jsonString = ContentsInfoJsonTools.toJsonString(sync.buildJsonData());
                                        // Builds JSON from the current contents info, parses it
                                        // back and applies it, a full round trip through the
                                        // serializer and the parser.
                                        sync.applyData(ContentsInfoSync.parseJsonData(new ByteArrayInputStream(jsonString.getBytes())));
                                        Toast.makeText(ShelfActivity.this, "完了しました", 0).show();
                                        setToolbarMode(0);
                                        return true;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                        menuData = new MenuData("\u3010\u30c6\u30b9\u30c8\u3011\u672c\u68da\u3092\u540c\u671f\u3059\u308b",
                                "\u30c6\u30b9\u30c8\u5411\u3051\u6a5f\u80fd\u3067\u3059\u30022\u79d2\u5f8c\u306b\u5b9f\u884c\u3057\u307e\u3059\u3002\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u3044\u306a\u3044\u5834\u5408\u306f\u30a8\u30e9\u30fc\u306b\u306a\u308a\u307e\u3059",
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        // Starts a CONTENT sync after 2000 ms through the
                                        // application's sync manager; the MAIN_SHELF item below
                                        // does the same for that sync type.
                                        handler2.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PBApplication) getApplication()).getSyncManager().startSync(SyncConfig.SyncType.CONTENT, false);
                                            }
                                        }, 2000);
                                        setToolbarMode(0);
                                        return true;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                        menuData = new MenuData("\u3010\u30c6\u30b9\u30c8\u3011\u3059\u3079\u3066\u306e\u672c\u68da\u3092\u540c\u671f\u3059\u308b",
                                "\u30c6\u30b9\u30c8\u5411\u3051\u6a5f\u80fd\u3067\u3059\u30022\u79d2\u5f8c\u306b\u5b9f\u884c\u3057\u307e\u3059\u3002\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u3044\u308b\u5834\u5408\u306f\u30a8\u30e9\u30fc\u306b\u306a\u308a\u307e\u3059",
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        handler2.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PBApplication) getApplication()).getSyncManager().startSync(SyncConfig.SyncType.MAIN_SHELF, false);
                                            }
                                        }, 2000);
                                        setToolbarMode(0);
                                        return true;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                        menuData = new MenuData("\u3010\u30c6\u30b9\u30c8\u3011\u672c\u68da\u540c\u671f\u9593\u9694\u3092\u5909\u66f4\u3059\u308b",
                                "\u5b9f\u884c\u3054\u3068\u306b10\u79d2\u30685\u5206\u3092\u4ea4\u4e92\u306b\u5207\u308a\u66ff\u3048\u307e\u3059",
                                new MenuData.OnActionListener() {
                                    @Override
                                    public boolean onAction() {
                                        int nextInterval;
                                        String intervalStr = databaseManager.getStringPreference("BOOK_SHELF_SYNC_INTERVAL");
                                        // Toggles the sync interval. Null or "300" gives 10; any other stored value gives 300.
                                        if (intervalStr == null || intervalStr.equals("300")) {
                                            nextInterval = 10;
                                        } else {
                                            nextInterval = 300;
                                        }
                                        databaseManager.putStringPreference("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(nextInterval));
                                        Toast.makeText(ShelfActivity.this, nextInterval + "秒に切り替えました", 0).show();
                                        // Besides storing the new interval, this schedules the
                                        // next CONTENT sync and clears the lock flag directly
                                        // through ShelfState.
                                        syncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, nextInterval);
                                        ShelfState.setInitialized(false);
                                        return false;
                                    }
                                });
                        functionMenuView.addItem(menuData);
                    }
                }
                // 本棚操作メニュー表示
                setContentView(functionMenuView);
                break;
            }
            default:
                break;
        } // switch

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled from the innermost screen outwards: open popup, shelf-list screen, edit
        // screen, the other menu screens, an each-series shelf, then the selection modes on the
        // shelf view; anything left goes to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) { // Back key
            if (isOptionMenuVisible()) {
                // メニューが開いている場合は、Backキーでメニューを閉じる
                hideOptionMenu();
                return true;
            }

            if (!rootView.isShown()) {
                if (shelfListView != null && shelfListView.isShown()) {
                    // Edit modes 0 and 4 both fall through to returning to the shelf, mode 1
                    // cancels the target choice and rebuilds, and any other mode gets the default
                    // back behaviour.
                    int editMode = shelfListView.adapter.editMode;
                    if (editMode != 4) {
                        switch (editMode) {
                            case 0: // 通常時
                                break;
                            case 1: // 本棚選択時
                                shelfListView.setEditMode(0);
                                generateShelf(true);
                                setContentView(rootView);
                                return true;
                            default:
                                return super.onKeyDown(keyCode, event);
                        }
                    }
                    // 通常時・本棚並び替え時は本棚表示に戻る
                    String name = loadCurrentShelf().title;
                    // The title is read back from the stored shelf, since a rename in the shelf
                    // list may have changed it.
                    shelfNameText.setText(name);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                    setContentView(rootView);
                    setShelfLocked(false);
                    return true;
                }
                // From the edit screen, back returns to the shelf list rather than to the shelf.
                if (editView != null && editView.isShown()) {
                    setContentView(shelfListView);
                    return true;
                }
                // 本棚を表示する
                setToolbarMode(0);
                // Reached from the sort and function menus: selection mode is cleared and the
                // stored shelf is rebuilt before the shelf view returns.
                loadShelf(ShelfUtils.getCurrentShelfId());
                setContentView(rootView);
                return true;
            }
            if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                // 「Each Series」本棚が選択されている場合は「Series」本棚を選択する
                scrollTo(0, 0);
                // Looks for the first series shelf by type; if none exists, the code treats the
                // state as impossible and throws.
                ArrayList<Bookshelf> shelves = BookshelfDB.getShelves();
                for (int i = 0; i < shelves.size(); i++) {
                    if (shelves.get(i).shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                        // switchShelf sets the index, title and type, and loadShelf rebuilds the
                        // book list; both calls are needed because switchShelf does not rebuild.
                        switchShelf(i);
                        loadShelf(i);
                        setShelfLocked(false);
                        return true;
                    }
                }
                throw new IllegalStateException("BookshelfDB: Series shelf dose not exist!!");
            }
            //メインページが表示されている場合
            switch (listAdapter.selectionMode) {
                // Selection modes 1 and 2 are set from the function menu items, so back reopens
                // that menu with toolbar mode 4, which hides the toolbar buttons.
                case 1:
                case 2:
                    // 本棚操作メニューに戻る
                    assert functionMenuView != null;
                    setToolbarMode(4);
                    setContentView(functionMenuView);
                    return true;
                // Modes 3 and 4 return to mode 0 and rebuild the stored shelf without leaving the
                // shelf view.
                case 3:
                    setToolbarMode(0);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                    return true;
                case 4:
                    setToolbarMode(0);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * オプションメニューの表示状態を返します。
     * @return true=メニュー表示中
     */
    private boolean isOptionMenuVisible() {
        // The popup counts as open when the animator is showing the child with id
        // popup_option_menu_area; hideOptionMenu and onKeyUp move between children with showNext.
        return (optionMenuAnimator.getCurrentView().getId() == R.id.popup_option_menu_area);
    }

    /**
     * オプションメニュー表示を隠します。
     */
    private void hideOptionMenu() {
        if (isOptionMenuVisible()) {
            optionMenuAnimator.showNext();
            optionMenuTouchGuard.setVisibility(View.GONE);
        }
    }

    /**
     * メニューキー押下時にViewAnimatorを操作し、独自のオプションメニューを開閉する
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (isOptionMenuVisible()) {
                hideOptionMenu();
            } else if (rootView.isShown() && !listAdapter.clearObservers()
                    && ShelfState.getCurrentShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                // コンテンツ選択モードでも「Each Series」本棚の時でもない場合は、オプションメニューを表示する
                if (!isOptionMenuVisible()) {
                    optionMenuAnimator.showNext();
                }
                // The guard is brought to the front first and the popup after it, so the popup
                // ends up above the guard and the guard above the shelf.
                optionMenuTouchGuard.setVisibility(View.VISIBLE);
                optionMenuTouchGuard.bringToFront();
                optionMenuAnimator.bringToFront();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    // 本棚のツールバーと一覧の選択モードを切り替える
    private void setToolbarMode(int mode) {
        // Every mode other than 0 locks the shelf, and both adapters receive the same mode number.
        final boolean locked = (mode != 0);
        setShelfLocked(locked);
        listAdapter.setSelectionMode(mode);
        gridAdapter.setMode(mode);
        switch (mode) {
            case 0:
                // Mode 0 re-enables the search boxes; mode 3 runs the same calls with locked true
                // and so disables them.
                gridSearchEdit.setFocusable(!locked);
                gridSearchEdit.setFocusableInTouchMode(!locked);
                gridSearchEdit.setEnabled(!locked);

                listSearchEdit.setFocusable(!locked);
                listSearchEdit.setFocusableInTouchMode(!locked);
                listSearchEdit.setEnabled(!locked);
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                // switchShelf restores the shelf title that modes 1 to 3 replace and shows the
                // menu button again, unless an each-series shelf is current.
                switchShelf(ShelfUtils.getCurrentShelfId());
                return;
            case 1:
                // 「メニュー」ボタンを隠し、「本棚追加」ボタンを表示
                menuButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                // The menu over the shelf released its views: bound again, its covers load.
                showShelfContents(currentShelf);
                shelfNameText.setText(R.string.shelf_select_item);
                slideLayout.setScrollIndicatorInvisible();
                return;
            case 2:
                // 「メニュー」ボタンを隠し、「本棚削除」ボタンを表示
                menuButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                showShelfContents(currentShelf);
                shelfNameText.setText(R.string.shelf_select_item);
                slideLayout.setScrollIndicatorInvisible();
                return;
            case 3:
                gridSearchEdit.setFocusable(!locked);
                gridSearchEdit.setFocusableInTouchMode(!locked);
                gridSearchEdit.setEnabled(!locked);

                listSearchEdit.setFocusable(!locked);
                listSearchEdit.setFocusableInTouchMode(!locked);
                listSearchEdit.setEnabled(!locked);
                menuButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                // Mode 3 redraws only the list adapter and shows the free-order title; the menu
                // button stays hidden until mode 0.
                listAdapter.notifyDataSetChanged();
                shelfNameText.setText(R.string.shelf_sort_title_free);
                slideLayout.setScrollIndicatorInvisible();
                return;
            case 4:
                // Mode 4 only hides the three toolbar buttons and keeps the title and the shown
                // shelf.
                menuButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // 現在の本棚をDBから読み出す
    private static Bookshelf loadCurrentShelf() {
        // When the stored index has no shelf, index 0 is stored and read instead.
        Bookshelf bookshelf = BookshelfDB.getShelfAt(ShelfUtils.getCurrentShelfId());
        if (bookshelf == null) {
            // 保存してあった本棚が見つからない場合は先頭の本棚を表示する。
            ShelfUtils.setCurrentShelfId(0);
            bookshelf = BookshelfDB.getShelfAt(ShelfUtils.getCurrentShelfId());
        }
        return bookshelf;
    }

    // 前後の本棚に切り替える
    private void shiftShelf(int offset) {
        switchShelf(computeShelfIndex(offset));
    }

    /**
     * The code treats each-series shelves as the range that starts at getFirstEachSeriesShelfIndex
     * and holds getEachSeriesShelfCount entries, and ordinary shelves as everything before that
     * index. Stepping wraps within the current group. Example with 5 ordinary shelves: from index
     * 0, offset -1 gives -1, which becomes 5 + (-1) = 4; from index 4, offset 1 gives 5, which
     * wraps to 0.
     */
    private static int computeShelfIndex(int offset) {
        int    currentOffset, shelfCount;
        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            shelfCount = BookshelfDB.getEachSeriesShelfCount();
            currentOffset = BookshelfDB.getFirstEachSeriesShelfIndex();
        } else {
            shelfCount = BookshelfDB.getFirstEachSeriesShelfIndex();
            currentOffset = 0;
        }
        // Java's % keeps the sign of the left operand, so an offset of -1 stays -1 here.
        int newOffset = offset % shelfCount;
        int shelfIndex = ShelfUtils.getCurrentShelfId() - currentOffset + newOffset;
        if (shelfIndex < 0) {
            shelfIndex = shelfCount + newOffset;
        } else if (shelfIndex >= shelfCount) {
            shelfIndex -= shelfCount;
        }
        return (shelfIndex + currentOffset);
    }

    private static Bookshelf.ShelfType getShelfTypeAt(int shelfIndex) {
        Bookshelf.ShelfType shelfType = Bookshelf.ShelfType.NONE;
        Bookshelf shelf = BookshelfDB.getShelves().get(shelfIndex);
        return shelf != null ? shelf.shelfType : shelfType;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The slide layout sees each touch while the shelf view is shown,
        // listAdapter.clearObservers() is false and neither view is scrolling; the event always
        // continues to the normal dispatch as well.
        if (rootView.isShown() && !listAdapter.clearObservers()
                && !gridView.isScrolling() && !listView.isScrolling()) {
            slideLayout.slide(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Lets other classes rebuild the book list for the stored shelf index.
     */
    public final void refreshShelfList() {
        loadShelf(ShelfUtils.getCurrentShelfId());
    }

    // 指定された本棚を一覧に設定する
    private void showShelfContents(Bookshelf shelf) {
        // Only the visible view is rebound; the hidden one is refreshed after toggleViewMode shows
        // it and a rebuild follows.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.releaseViews();
            // Search mode stays off while allBooksShelf is shown, even if search text exists.
            gridAdapter.searchMode = !shelf.equals(allBooksShelf) && mSearchString.length() > 0;
            BookGridAdapter adapter = gridAdapter;
            adapter.shelf = shelf;
            // スクリーンサイズから表示個数等を算出する
            int screenWidth = ((WindowManager) adapter.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
            int screenHeight = ((WindowManager) adapter.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getHeight();
            Resources res = adapter.context.getResources();
            ShelfConfig.CoverParams params = ShelfConfig.computeCoverParams(adapter.context);
            int coverShadowSize = res.getDimensionPixelSize(R.dimen.cover_shadow_size);
            int gridMargin = res.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);
            adapter.scaleHeight = params.coverHeight;
            adapter.scaleWidth = params.coverWidth;
            adapter.gridMargin = params.coverMargin;
            adapter.coverHeight = adapter.scaleHeight + coverShadowSize
                    + res.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
            // One grid cell holds the cover, a shadow on each side and the resource margin. With
            // scaleWidth 150, shadow 5 and margin 10 it is 150 + 10 + 10 = 170. The column count
            // uses the resource margin, not params.coverMargin.
            adapter.coverWidth = adapter.scaleWidth + coverShadowSize * 2 + gridMargin;
            // The column count below divides the width left after one resource margin by the cell
            // width. Example: width 1080, margin 10 and cell 170 give 1070 / 170 = 6 columns.
            adapter.lineHeight = ShelfUtils.calcCoverTopOffset(adapter.context, adapter.scaleHeight, params.heightDiff);
            // 画面に収まる列数
            adapter.columnCount = (int) ((screenWidth - gridMargin) / adapter.coverWidth);
            // 行数(画面を埋める行数以上)
            int dataCount = adapter.shelf.bookInfos.getBookCount();
            // adapter.count counts rows: the full rows of books or, if larger, enough rows to fill
            // the screen, plus one for a partial row. Example: 20 books, 6 columns, height 1920,
            // lineHeight 300: 20 / 6 = 3, ceil(6.4) = 7, the larger is 7, and 20 % 6 = 2 adds one,
            // giving 8.
            int lineCount = dataCount / adapter.columnCount;
            float height = screenHeight;
            adapter.count = Math.max(lineCount, (int) Math.ceil(height / adapter.lineHeight));
            adapter.count += dataCount % adapter.columnCount == 0 ? 0 : 1;
            // 1画面分の書籍数からカバー読み込み数とキャッシュ数を決める
            int coverLoadTarget = (int) (height / adapter.lineHeight * adapter.columnCount);
            // With the same numbers one screen holds (int)(1920 / 300 * 6) = 38 books, so covers
            // are requested for 76 books and the cache keeps up to 114.
            adapter.setCoverLoadTarget(coverLoadTarget * 2);
            adapter.coverCache.maxSize = coverLoadTarget * 3;
            // The loading image is decoded at twice the larger cover side, then scaled to the
            // cover size.
            int scale = (adapter.scaleHeight > adapter.scaleWidth ? adapter.scaleHeight : adapter.scaleWidth) * 2;
            Bitmap defBitmap = BitmapUtils.decodeLoadingResource(adapter.context, scale);
            adapter.defaultBitmap = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, defBitmap,
                    adapter.scaleWidth, adapter.scaleHeight);
            gridView.enableDrawingCaches();
            gridAdapter.notifyDataSetChanged();
            rightScrollIndicator.setImageResource(R.drawable.naruto_grid_opt_scroll_indicator_r);
            leftScrollIndicator.setImageResource(R.drawable.naruto_grid_opt_scroll_indicator_l);
        } else if (listView.getVisibility() == View.VISIBLE) {
            // The list needs no size calculation; only its shelf and search mode change.
            listView.releaseViews();
            listAdapter.searchMode = !shelf.equals(allBooksShelf) && mSearchString.length() > 0;
            listAdapter.shelf = shelf;
            listView.enableDrawingCaches();
            listAdapter.notifyDataSetChanged();
            rightScrollIndicator.setImageResource(R.drawable.naruto_list_opt_scroll_indicator_r);
            leftScrollIndicator.setImageResource(R.drawable.naruto_list_opt_scroll_indicator_l);
        }
        // The neighbours are refreshed on every redisplay, since the shelf type may have changed.
        updateSlideNeighbors();    // 左右の本棚の状態を更新
    }

    private void generateShelf(boolean forceReload) {
        // allBooksShelf, carrying only the current shelf type, is shown at once and the scroll
        // position restored, while the real list is built in the background.
        allBooksShelf.shelfType = currentShelf.shelfType;    // 本棚の種類のみ設定
        showShelfContents(allBooksShelf);
        restoreScrollPosition();

        // While contents are migrating, no build starts and allBooksShelf stays on screen until a
        // later call.
        if (MGPurchaseContentsManager.isMigrating()) {
            return;
        }

        // GenerateShelfWhenShelfChangedTask later compares this snapshot, taken before the build,
        // with the stored shelf.
        snapshotShelf(currentShelf);
        // Any running full build and comparison are cancelled, so only the newest build writes
        // into currentShelf.
        cancelShelfTask();
        cancelShelfChangedTask();
        mShelfTask = new GenerateShelfTask() {
            @Override
            protected void onShelfReady(Void result) {
                super.onShelfReady(result);
                mShelfTask = null;
            }
        };
        // Arguments: reload, forced reload as given, sort, filter, and two values the task reads
        // but does not use.
        mShelfTask.execute(true, forceReload, true, true, true, false);
    }

    /**
     * Unlike switchShelf, this changes neither the stored shelf index nor the title or shelf type;
     * it only replaces currentShelf and rebuilds. An id with no shelf is logged and changes
     * nothing.
     */
    final void loadShelf(int id) {
        Bookshelf newShelf = BookshelfDB.getShelfAt(id);
        if (newShelf == null) {
            Log.e("PUBLIS", "ShelfActivity:generateShelf() there is no bookshelf with id = ".concat(String.valueOf(id)));
            return;
        }
        currentShelf = newShelf;
        generateShelf(false);
    }

    // 指定された位置の本棚に切り替える
    private void switchShelf(int shelfIndex) {
        // Clears focus from both search boxes, scrolls to the top (skipped when a position is
        // saved), stores the index and re-reads currentShelf. The book list is not rebuilt here;
        // callers that need new books follow with loadShelf or generateShelf.
        gridSearchEdit.clearFocus();
        listSearchEdit.clearFocus();
        scrollTo(0, 0);
        ShelfUtils.setCurrentShelfId(shelfIndex);
        currentShelf = loadCurrentShelf();
        if (currentShelf != null) {
            updateShelfTitle();
            updateMenuButton();
        }
        updateSlideNeighbors();
    }

    private void updateMenuButton() {
        if (isEachSeriesShelf()) {
            menuButton.setVisibility(View.GONE);
            return;
        }
        menuButton.setVisibility(View.VISIBLE);
    }

    // 本棚名を更新
    private void updateShelfTitle() {
        String shelfTitle = currentShelf.title;
        // Also stores the shelf type in ShelfState, which the menu, back-key and item-click code
        // read instead of currentShelf.
        ShelfState.setCurrentShelfType(currentShelf.shelfType);
        shelfNameText.setText(shelfTitle);
    }

    // 左右の本棚の種類を設定
    private void updateSlideNeighbors() {
        // Passes the types of the shelves one step left and right, found with the same wrapping as
        // sliding, to the slide layout.
        Bookshelf.ShelfType shelfType = getShelfTypeAt(computeShelfIndex(-1));
        slideLayout.setLeftShelfType(shelfType);
        Bookshelf.ShelfType rightShelfType = getShelfTypeAt(computeShelfIndex(1));
        slideLayout.setRightShelfType(rightShelfType);
    }

    // 一覧形式の切替処理 グリッド→リスト or リスト→グリッド
    final void toggleViewMode() {
        // Copying the search text fires onTextChanged for the other box, but mSearchString already
        // holds that text, so no new filtering starts.
        if (gridView.getVisibility() == View.VISIBLE) {
            // 検索文字列を引き継ぐ
            listSearchEdit.setText(gridSearchEdit.getText());
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            listView.enableDrawingCaches();
            // The hidden view releases its views, the shown one gets drawing caches, and the slide
            // layout is told the new mode.
            gridView.releaseViews();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.LIST);
        } else {
            gridSearchEdit.setText(listSearchEdit.getText());
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.enableDrawingCaches();
            listView.releaseViews();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.GRID);
        }
        restoreScrollPosition();
        if (!listAdapter.clearObservers()) {
            slideLayout.resetSlide();
        }
    }

    private void hideKeyboard(View editView) {
        if (editView == null) {
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is saved before leaving, so restoreScrollPosition can bring the user back
        // to this row.
        saveScrollPosition();
        // シリーズ本棚の場合、各シリーズ本棚を表示
        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
            // Header rows come first in list positions, so they are subtracted; the second
            // argument to getBookInfo is true while search text exists.
            int bookIndex = position - listView.getHeaderViewsCount();
            selectSeriesShelf(ShelfUtils.getSeriesNameOrNull(currentShelf.getBookInfo(bookIndex, mSearchString.length() > 0).publisher));
            return;
        }
        if (listAdapter.clearObservers()) {
            // コンテンツ選択モードの場合、チェックアイコンのクリック動作をする
            view.findViewById(R.id.shelf_check_icon).performClick();
            return;
        }
        if (mSearchString.length() > 0) {
            // 検索中は読むボタンのクリック動作をする
            view.findViewById(R.id.shelf_read_button).performClick();
        }
    }

    @Override
    public final void onItemClick(String contentId) {
        // Grid items report a content id; on a series shelf it selects the matching each-series
        // shelf, on other shelves it opens the book.
        saveScrollPosition();
        if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
            selectSeriesShelf(ShelfUtils.getSeriesNameOrNull(contentId));
            return;
        }
        openContentItem(contentId);
    }

    private void selectSeriesShelf(String seriesShelfName) {
        // Takes the first each-series shelf whose title equals the name; with no match, or a null
        // name, nothing changes.
        ArrayList<Bookshelf> shelfList = BookshelfDB.getShelves();
        final int shelfCount = shelfList.size();
        for (int offset = 0; offset < shelfCount; offset++) {
            Bookshelf shelf = shelfList.get(offset);
            if ((shelf != null) && (shelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF)
                    && shelf.title.equals(seriesShelfName)) {
                // Switches, rebuilds, unlocks and returns to the shelf view, the same steps as
                // leaving the shelf list.
                switchShelf(offset);
                loadShelf(offset);
                setShelfLocked(false);
                setContentView(rootView);
                scrollTo(0, 0);
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.offline_content_view_mode_grid:
            case R.id.offline_content_view_mode_list:
                // Both view-mode buttons flip the same flag and get the same background, so they
                // always show the same state.
                if (contentViewMode) {
                    gridModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                    listModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                    contentViewMode = false;
                } else {
                    gridModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                    listModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                    contentViewMode = true;
                }
                PublisPreferenceManager.getInstance()
                        .setValue(R.string.pref_offline_content_view_mode, Boolean.valueOf(contentViewMode));
                slideLayout.setContentViewMode(contentViewMode);
                //ガイド表示
                if (mGuideState == 2) {
                    // showContentModeGuide runs before mGuideState changes, so it still sees the
                    // old state when it picks its images.
                    showContentModeGuide();
                    mGuideState = 1;
                    PublisPreferenceManager.getInstance()
                            .setValue(R.string.pref_book_shelf_guide_view, Integer.valueOf(1));
                    PublisPreferenceManager.getInstance().save();
                } else if (contentViewMode && mGuideState == 1) {
                    showContentModeGuide();
                    mGuideState = 0;
                    PublisPreferenceManager.getInstance()
                            .setValue(R.string.pref_book_shelf_guide_view, Integer.valueOf(0));
                    PublisPreferenceManager.getInstance().save();
                }
                // This build skips the reload and only sorts and filters a copy of the current
                // shelf again.
                if (!MGPurchaseContentsManager.isMigrating()) {
                    mShelfTask = new GenerateShelfTask() {
                        @Override
                        protected void onShelfReady(Void result) {
                            super.onShelfReady(result);
                            mShelfTask = null;
                        }
                    };
                    mShelfTask.execute(false, false, true, true, true, true);
                }
                return;
            case R.id.shelf_toolbar_btn_gridview:
            case R.id.shelf_toolbar_btn_listview:
                // Scrolls to the top first, unless a position is saved for this shelf.
                scrollTo(0, 0);
                //リスト・グリッド切り替え
                toggleViewMode();
                generateShelf(listAdapter.clearObservers());
                break;
            case R.id.top_btn_shelf_add: // 本棚追加ボタン処理
                assert shelfListView != null;
                // With nothing selected the dialog is shown before the sync check, so it also
                // appears while a sync runs.
                if (currentShelf.getSelectedCount() == 0) {
                    showNoSelectionDialog();
                    return;
                }
                if (isSyncBusy()) {
                    return;
                }
                setShelfLocked(true);
                showShelfChangeList();
                // Edit mode 1 makes the shelf list a target picker; onShelvesSelected then copies
                // the selected books into the chosen shelves.
                shelfListView.setEditMode(1);
                return;
            case R.id.top_btn_shelf_delete: // 本棚削除ボタン処理
                if (currentShelf.getSelectedCount() == 0) {
                    showNoSelectionDialog();
                    return;
                }
                // On the main shelf the contents themselves are deleted through ContentsDeleteTask
                // after a confirmation; on other shelves only the selected entries are removed
                // from the shelf.
                if (isMainShelfSelected()) {
                    // メイン本棚の場合、削除確認のアラート表示
                    MGDialogManager.showCancelableTwinBtnAlert(this,
                            getString(R.string.shelf_msg_main_shelf_book_delete_alert),
                            getString(R.string.reader_ok),
                            getString(R.string.reader_cancel), true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onResult(boolean isOk) {
                                    if (isOk) {
                                        setShelfLocked(true);
                                        // The selected ids are copied into a new list before the
                                        // task starts.
                                        List<String> deleteContentIdList =
                                                new ArrayList<String>(currentShelf.bookInfos.selectedIds);
                                        new ContentsDeleteTask(deleteContentIdList).execute();
                                    }
                                }
                            });
                    return;
                }
                // The list is rebuilt only when removeSelectedBooks returns true.
                if (currentShelf.removeSelectedBooks()) {
                    setToolbarMode(0);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                }
                return;
            default:
                break;
        }
    }

    final void showShelfChangeList() {
        if (isSyncBusy()) {
            return;
        }
        setShelfLocked(true);
        // The shelf list view and its listeners are created once; later calls only reset the edit
        // mode, reload the shelves and show the view.
        if (shelfListView == null) {
            shelfListView = (BookshelfListView) getLayoutInflater().inflate(R.layout.shelf_listview, null);
            shelfListView.setUp(BookshelfDB.getShelves());
            shelfListView.setShelfChangeListListener(new BookshelfListView.ShelfChangeListListener() {
                @Override
                public final void onShelfIndexSelected(int shelfIndex) {
                    switchShelf(shelfIndex);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                    setShelfLocked(false);
                    setContentView(rootView);
                }

                @Override
                public final void onShelfSelected(Bookshelf shelf) {
                    showEditView(shelf);
                }

                @Override
                public final boolean onShelvesSelected(ArrayList<Bookshelf> shelves) {
                    // 各本棚に選択された書籍を追加する
                    for (Bookshelf shelf : shelves) {
                        // A null entry stops the loop and returns false; shelves earlier in the
                        // loop have already been saved.
                        if (shelf == null) {
                            return false;
                        }
                        // Each chosen shelf gains the selected ids it does not have yet, appended
                        // after its own ids. Example: shelf [a, b] with selection [b, c] is saved
                        // as [a, b, c].
                        ArrayList<String> contentIds = shelf.getBookIds();
                        for (String contentId : currentShelf.bookInfos.selectedIds) {
                            if (!contentIds.contains(contentId)) {
                                contentIds.add(contentId);
                            }
                        }
                        shelf.saveBookIds(contentIds);
                    }

                    // With one target the code switches to the shelf whose id string matches; with
                    // several it goes to index 0.
                    if (shelves.size() == 1) {
                        // 本棚を１つだけ選択した場合は、追加先の本棚に切り替える
                        ArrayList<Bookshelf> allShelves = BookshelfDB.getShelves();
                        if (allShelves == null) {
                            return false;
                        }
                        String strid = shelves.get(0).id.toString();
                        for (int offset = 0; offset < allShelves.size(); offset++) {
                            if (allShelves.get(offset).id.toString().equals(strid)) {
                                switchShelf(offset);
                                break;
                            }
                        }
                    } else {
                        // 複数選択した場合は先頭の本棚に戻す
                        switchShelf(0);
                    }
                    // Mode 0 releases the lock, then the chosen shelf is rebuilt and shown.
                    setToolbarMode(0);
                    loadShelf(ShelfUtils.getCurrentShelfId());
                    setContentView(rootView);
                    return true;
                }
            });
            shelfListView.setOnRemovedShelfListener(new BookshelfListAdapter.OnRemoveListener() {
                @Override
                public final void onRemoved(int removedIndex) {
                    // Keeps the same shelf displayed when the list shrinks. Example: current 3 and
                    // removed 1 gives 2; removed 5 changes nothing; removing the current shelf
                    // goes to index 0.
                    int current = ShelfUtils.getCurrentShelfId();
                    if (removedIndex == current) {
                        // 表示していた本棚自身を削除した場合
                        switchShelf(0);
                        loadShelf(0);
                        return;
                    }
                    if (removedIndex < current) {
                        // 表示していた本棚より前方の本棚を削除した場合
                        current--;
                        switchShelf(current);
                        loadShelf(current);
                    }
                }
            });
        }
        // The list always reopens in mode 0, whatever mode it was left in.
        shelfListView.setEditMode(0); // 一覧表示に設定
        shelfListView.reloadShelves();
        setContentView(shelfListView);
    }

    // メイン本棚の本の一括ダウンロードを確認してから始める
    private void requestBatchDownload() {
        MGDialogManager.showCancelableTwinBtnAlert(this,
                getString(R.string.shelf_msg_batch_download_confirm),
                getString(R.string.reader_ok),
                getString(R.string.reader_cancel), true,
                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    // Initialised when the listener is created, so the main shelf's ids are read
                    // when the dialog opens, not when it is confirmed.
                    List contentIds = BookshelfDB.getMainShelf().getBookIds();
                    ShelfActivity activity = ShelfActivity.this;

                    @Override
                    public final void onResult(boolean confirmed) {
                        if (confirmed) {
                            BookshelfBatchDownload bbd = this.activity.batchDownload;
                            // Only items that exist online and that
                            // BookshelfBatchDownload.isDownloadable accepts are counted, split
                            // into comics or magazines and everything else.
                            int comicCount = 0;
                            int otherCount = 0;
                            for (String contentId : (List<String>) this.contentIds) {
                                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                                if (item != null && BookshelfBatchDownload.isDownloadable(item)) {
                                    if (item.isComicOrMagazine()) {
                                        comicCount++;
                                    } else {
                                        otherCount++;
                                    }
                                }
                            }
                            BookshelfBatchDownload.ConditionType condition;
                            // The required amount is otherCount × 5242880 plus comicCount ×
                            // 52428800, computed in long. Example: 3 others and 2 comics need
                            // 15728640 + 104857600 = 120586240. If that does not fit, an available
                            // size up to 10485760 gives the fatal shortage, anything larger the
                            // plain shortage.
                            if (MGFileManager.hasSpaceFor((((long) otherCount) * 5242880L) + (((long) comicCount) * 52428800L))) {
                                condition = BookshelfBatchDownload.ConditionType.CONDITION_OK;
                            } else if (MGFileManager.getAvailableSize() <= 10485760L) {
                                condition = BookshelfBatchDownload.ConditionType.CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE;
                            } else {
                                condition = BookshelfBatchDownload.ConditionType.CONDITION_NG_DISK_SPACE_SHORTAGE;
                            }
                            if (condition == BookshelfBatchDownload.ConditionType.CONDITION_OK) {
                                condition = BookshelfBatchDownload.ConditionType.CONDITION_OK;
                            }
                            switch (condition) {
                                case CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE:
                                case CONDITION_NG_DISK_SPACE_SHORTAGE:
                                case CONDITION_OK:
                                    ShelfActivity.startBatchDownloadNow(this.activity);
                                    return;
                                default:
                                    Log.e("PUBLIS",
                                            "ShelfActivity:requestBatchDownload() batch download condition is invalid. :  "
                                            .concat(String.valueOf(condition)));
                                    return;
                            }
                        }
                    }

                    @Override
                    public final void onCancel() {
                    }
                });
    }

    // 一括ダウンロードの同期を始め、その開始を見届ける
    static void startBatchDownloadNow(final ShelfActivity activity) {
        // The observer stays registered until it sees a state other than SYNC_START, or a start
        // refused because one is already running, which also shows the cancel message; in both
        // cases it then removes itself.
        activity.syncManager.startSyncWithObserver(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncNotifyData data = (SyncNotifyData) arg;
                if (data.state != SyncNotifyData.State.SYNC_START) {
                    activity.syncManager.removeObserverForType(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                } else if (data.result == SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED) {
                    Toast.makeText(activity, R.string.shelf_msg_batch_download_cancel, 0).show();
                    activity.syncManager.removeObserverForType(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                }
            }
        });
    }

    // メイン本棚が選択されているかチェックする
    private static boolean isMainShelfSelected() {
        // Compares the stored shelf index, not currentShelf, with the main shelf's index.
        return (ShelfUtils.getCurrentShelfId() == BookshelfDB.getMainShelfIndex());
    }

    private boolean isEachSeriesShelf() {
        return currentShelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF;
    }

    private boolean isSeriesShelf() {
        return currentShelf.shelfType == Bookshelf.ShelfType.SERIES_SHELF;
    }

    // 保存されている現在の本棚が表示中の本棚と異なるか
    private boolean isShelfChanged() {
        Bookshelf bookshelf = loadCurrentShelf();
        // Compares by id string, so renaming or re-sorting the shelf at the same index does not
        // count as a change.
        return !currentShelf.id.toString().equals(bookshelf.id.toString());
    }

    // 書籍未選択のアラートを表示
    private void showNoSelectionDialog() {
        String message;
        try {
            message = getResources().getString(R.string.shelf_msg_no_selected);
        } catch (Resources.NotFoundException e) {
            assert false;
            message = "Error";
        }
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.shelf_dialog_close, null)
                .show();
        MGDialogManager.registerDialogContext(alert, this);
    }

    private void flushListUpdates() {
        // Only the visible view records its position; the hidden one keeps whatever it had.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.saveScrollPosition();
            return;
        }
        listView.saveScrollPosition();
    }

    // 保存されたスクロール位置がない場合のみスクロールする
    final void scrollTo(int offsetX, int offsetY) {
        // Both views get the same position, so a later toggle starts there too.
        if (ShelfState.hasScrollPosition(ShelfUtils.getCurrentShelfId())) {
            return;
        }
        gridView.setScrollPosition(offsetX, offsetY);
        listView.setScrollPosition(offsetX, offsetY);
    }

    // 本棚の現在のスクロール位置を保存
    private void saveScrollPosition() {
        // Stored per shelf index in ShelfState and marked as grid or list, so
        // restoreScrollPosition can detect a mode change.
        int id = ShelfUtils.getCurrentShelfId();
        if (gridView.getVisibility() == View.VISIBLE) {
            ShelfState.putScrollPosition(id, gridView.createScrollPosition(true));
            return;
        }
        ShelfState.putScrollPosition(id, listView.createScrollPosition(false));
    }

    // 本棚のスクロール位置を復帰させる
    private void restoreScrollPosition() {
        // A saved position is used once. It is removed before scrollTo, which would otherwise
        // return early because a position exists; after a mode change the view goes to the top
        // instead.
        int id = ShelfUtils.getCurrentShelfId();
        ShelfScrollPosition scrollPos = ShelfState.getScrollPosition(id);
        boolean isGridMode = (gridView.getVisibility() == View.VISIBLE);
        if (scrollPos != null) {
            if (scrollPos.isDifferentMode(isGridMode)) {
                // 一覧形式が異なるときにはスクロール位置を最上段にもどす
                ShelfState.removeScrollPosition(id);
                scrollTo(0, 0);
            } else {
                int offsetX = scrollPos.offsetX;
                int offsetY = scrollPos.offsetY;
                ShelfState.removeScrollPosition(id);
                scrollTo(offsetX, offsetY);
            }
        }
        // Finally the visible view restores its own internal position.
        if (isGridMode) {
            gridView.restoreScrollPosition();
            return;
        }
        listView.restoreScrollPosition();
    }

    @Override
    public final void onButtonClick(String contentId) {
        // List read buttons use the same save-then-open path as grid items.
        saveScrollPosition();
        openContentItem(contentId);
    }

    private void setShelfLocked(boolean locked) {
        // ShelfState.setInitialized holds the lock that onResume checks before syncing. Unlocking
        // schedules a CONTENT sync after a delay of 30; locking cancels running MAIN_SHELF and
        // CONTENT syncs.
        ShelfState.setInitialized(locked);
        if (!locked) {
            syncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, 30);
            return;
        }
        syncManager.cancelSync(SyncConfig.SyncType.MAIN_SHELF);
        syncManager.cancelSync(SyncConfig.SyncType.CONTENT);
    }

    /**
     * 指定されたコンテンツidに対応するコンテンツを開きます
     * @param contentId コンテンツ識別子
     */
    private void openContentItem(String contentId) {
        // A content id with no online list item is ignored without any message.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item == null) {
            return;
        }
        startDownload(item);
    }

    // コンテンツをダウンロードする
    private void startDownload(MGOnlineContentsListItem item) {
        // needResume is true when the item is downloading, waiting for a notification or waiting
        // to download; downloadProtected, true when the content is licensed online, fills the
        // first two flags of the plan.
        boolean needResume =
                item.isDownloading() || item.isDownloadNotifyWaiting() || item.isDownloadWaiting();
        boolean downloadProtected = MGPurchaseContentsManager.isLicensedOnline(item.contentId);
        StoreUtils.startDownload(this, item, contentsManager3, databaseManager, syncManager, null,
                new DownloadPlan(downloadProtected, downloadProtected, needResume), false, true,
                fileManager, downloadResultListener, true, false,
                MGPurchaseContentsManager.PurchaseProcess.NONE);
    }

    // 全文検索
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Repeated text is ignored, which also covers the copy made by toggleViewMode. Each new
        // text restarts the 100 ms wait before message 2, and allBooksShelf is shown at once.
        // Example: typing two letters quickly filters once, 100 ms after the second letter.
        String newString = s.toString();
        if (mSearchString.equals(newString)) {
            return;
        }
        mSearchString = newString;
        slideLayout.setSearchString(newString);
        // 100ms後にフィルタリング処理を行う
        handler2.removeMessages(2);
        handler2.sendMessageDelayed(handler2.obtainMessage(2), 100L);
        showShelfContents(allBooksShelf);
    }

    private boolean isSyncBusy() {
        if (isAnySyncRunning()) {
            Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    // 書籍に関わる処理が実行されているか否かを返します。
    private boolean isAnySyncRunning() {
        // Covers syncs, contents updates and transfers; neither the lock flag nor the offline
        // state is checked here.
        if (isSyncing()) {
            return true;
        }
        if (contentsManager3.isUpdatingContents()) {
            return true;
        }
        if (networkConnection3.transferring) {
            return true;
        }
        return false;
    }

    // ProgressBarの表示処理
    private void showProgress(ProgressType progressType) {
        // Sets the flag for the given kind, then shows the bar only when the current shelf has no
        // primary ids; on a shelf with books the bar is hidden instead.
        switch (progressType) {
            case CONTENT_UPDATA:
                mContentUpdating = true;
                break;
            case GENERATE_LIST:
                mGeneratingList = true;
                break;
            case SYNC:
                mSyncing = true;
                break;
            default:
                break;
        }
        List ids = currentShelf.bookInfos.primaryIds;
        if (ids != null && !ids.isEmpty()) {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    // ProgressBarの非表示処理
    private void hideProgress(ProgressType progressType) {
        // On a shelf without books the bar hides only when all three flags are off. Example: with
        // sync and list building both active, hiding SYNC keeps the bar until GENERATE_LIST is
        // hidden too.
        switch (progressType) {
            case CONTENT_UPDATA:
                mContentUpdating = false;
                break;
            case GENERATE_LIST:
                mGeneratingList = false;
                break;
            case SYNC:
                mSyncing = false;
                break;
            default:
                break;
        }
        List ids = currentShelf.bookInfos.primaryIds;
        if (ids != null && !ids.isEmpty()) {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (!mContentUpdating && !mGeneratingList && !mSyncing) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /** クラウド同期ボタンの表示状態を更新する */
    private void updateCloudButtons() {
        // When logged in, the cloud button is hidden, with animation only when both layouts were
        // visible after the first call. When logged out, the layouts are shown and only the first
        // call animates the button.
        if (accountManager.getAccount() != null) {
            // The slide layout's own cloud button is hidden in both branches; only the two header
            // layouts differ.
            slideLayout.setCloudBtnVisibility(View.GONE);
            if (!mCloudBtnFirstHidden && gridCloudLayout.getVisibility() == View.VISIBLE
                    && listCloudLayout.getVisibility() == View.VISIBLE) {
                // 表示されていた場合はアニメーション付きで非表示にする
                AnimationUtils.slideOut(gridView.getVisibility() == View.VISIBLE
                        ? gridCloudLayout.findViewById(R.id.shelflist_cloud_shelf_btn)
                        : listCloudLayout.findViewById(R.id.shelflist_cloud_shelf_btn),
                        new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (gridCloudLayout != null) {
                            gridCloudLayout.setVisibility(View.GONE);
                        }
                        if (listCloudLayout != null) {
                            listCloudLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            } else {
                gridCloudLayout.setVisibility(View.GONE);
                listCloudLayout.setVisibility(View.GONE);
            }
        } else {
            slideLayout.setCloudBtnVisibility(View.GONE);
            gridCloudLayout.setVisibility(View.VISIBLE);
            listCloudLayout.setVisibility(View.VISIBLE);
            gridCloudButton.setImageResource(R.drawable.cloud_shelf_btn);
            listCloudButton.setImageResource(R.drawable.cloud_shelf_btn);
            if (mCloudBtnFirstHidden) {
                AnimationUtils.slideIn(gridView.getVisibility() == View.VISIBLE
                        ? gridCloudButton : listCloudButton);
            }
        }
        // Cleared after the first call, so later calls never slide the button in, and only later
        // calls can animate it out.
        mCloudBtnFirstHidden = false;
    }

    private boolean isSyncing() {
        // Any of the four sync types running counts as syncing, for the progress bar and for the
        // busy checks.
        return syncManager.isSyncing(SyncConfig.SyncType.CONTENT)
                || syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)
                || syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)
                || syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
    }

    private void cancelShelfTask() {
        // cancel(true) may interrupt the worker, which checks isCancelled between stages.
        // onShelfReady is not called for a cancelled task, so currentShelf keeps its old book
        // list.
        if (mShelfTask != null) {
            mShelfTask.cancel(true);
            mShelfTask = null;
        }
    }

    private void cancelShelfChangedTask() {
        if (mShelfChangedTask != null) {
            mShelfChangedTask.cancel(true);
            mShelfChangedTask = null;
        }
    }

    private void snapshotShelf(Bookshelf shelf) {
        // The copy is reloaded from the database at once, so the snapshot reflects the stored data
        // at build time rather than later edits to currentShelf.
        mShelfSnapshot = new Bookshelf(shelf);
        mShelfSnapshot.reload(true);
    }

    private void cancelCoverTask() {
        if (coverTask != null) {
            coverTask.cancel(true);
            coverTask = null;
        }
    }

    // 不要になったカバー画像を削除する
    private void startCoverLoading() {
        // Runs stale-cover deletion over the main shelf's contents. The callback evicts each
        // removed id from both cover caches and redraws the visible adapter only if a removed id
        // belongs to the current shelf.
        coverTask = CoverUtils.deleteStaleCovers(shelfDb.getShelfContents(BookshelfDB.getMainShelf()), databaseManager,
                new CoverUtils.DeleteCoverListener() {
            @Override
            public final void onCoversDeleted(ArrayList<String> removed) {
                ArrayList<String> currentIds = currentShelf.loadBookIds();
                boolean needRedraw = false;
                for (String contentId : removed) {
                    gridAdapter.coverCache.remove(contentId);
                    listAdapter.coverCache.remove(contentId);
                    if (currentIds.contains(contentId)) {
                        needRedraw = true;
                    }
                }
                if (needRedraw) {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else if (listView.getVisibility() == View.VISIBLE) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                coverTask = null;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // コンテンツ一覧表示モードのガイドを表示する
    private void showContentModeGuide() {
        // The icon shows the state before the tap: off when mGuideState is 2, on otherwise.
        final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.show_content_mode_guide_layout);
        final View grayView = findViewById(R.id.guide_gray_view);
        ImageView modeIcon = (ImageView) findViewById(R.id.offline_content_view_mode);
        ImageView guideImage = (ImageView) findViewById(R.id.guide_content_view);
        if (mGuideState == 2) {
            modeIcon.setImageResource(R.drawable.offline_content_view_off);
            guideImage.setImageResource(R.drawable.book_shef_guide_view_off);
        } else {
            modeIcon.setImageResource(R.drawable.offline_content_view_on);
            guideImage.setImageResource(R.drawable.book_shef_guide_view_on);
        }
        float x;
        float y;
        // In grid view the guide is anchored at listModeButton, otherwise at gridModeButton.
        if (gridView.getVisibility() == View.VISIBLE) {
            x = listModeButton.getX();
            y = listModeButton.getY();
        } else {
            x = gridModeButton.getX();
            y = gridModeButton.getY();
        }
        // Places the guide directly below the icon with its right edge aligned to the icon's right
        // edge. Example: x 600, icon width 40 and guide width 200 give guideX 440, so both end at
        // 640.
        float guideX = x - (guideImage.getDrawable().getIntrinsicWidth() - modeIcon.getDrawable().getIntrinsicWidth());
        float guideY = modeIcon.getDrawable().getIntrinsicHeight() + y;
        modeIcon.setX(x);
        modeIcon.setY(y);
        guideImage.setX(guideX);
        guideImage.setY(guideY);
        guideLayout.setVisibility(View.VISIBLE);
        grayView.setVisibility(View.VISIBLE);
        grayView.setFocusable(true);
        // A touch-down anywhere on the gray cover dismisses the guide; every touch is consumed.
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    grayView.setVisibility(View.GONE);
                    guideLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    @Override
    public final void closeOnAccountChange() {
        // In the plain shelf view only the shelf index changes to 0; from any other screen or mode
        // the shelf list, toolbar and content view are reset as well.
        if (!listAdapter.clearObservers() && rootView.isShown()
                && ShelfState.getCurrentShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            switchShelf(0);
            return;
        }
        if (shelfListView != null) {
            shelfListView.setEditMode(0);
        }
        setToolbarMode(0);
        switchShelf(0);
        setContentView(rootView);
    }

    @Override
    public final void onSlideFinished() {
        // onSlideStarted switched the shelf; its books are shown once the slide is over.
        generateShelf(false);
    }

    @Override
    public final void onSlideStarted(float distance) {
        // A positive distance moves to the previous shelf, anything else to the next; only the
        // index, title and neighbours change until onSlideFinished rebuilds.
        if (distance > 0.0F) {
            shiftShelf(-1);
            return;
        }
        shiftShelf(1);
    }

    // 本棚変更有無を確認するタスクを開始する
    private void startShelfChangedTask() {
        // Compares the stored shelf at the current index with mShelfSnapshot and rebuilds only if
        // they differ.
        cancelShelfChangedTask();
        mShelfChangedTask = new GenerateShelfWhenShelfChangedTask(ShelfUtils.getCurrentShelfId());
        mShelfChangedTask.execute((Void) null);
    }

    // 検索文字列によるフィルタ処理を開始する
    private void startFilterTask() {
        // buildShelfInBackground reads mSearchString when it reaches the filter stage, so a full
        // build that is still reloading or sorting will filter with the newest text. Only a build
        // already filtering, possibly with older text, is cancelled and replaced.
        if (MGPurchaseContentsManager.isMigrating()) {
            return;
        }
        if (mShelfTask != null) {
            if (mShelfTask.mStage != GenerateShelfTask.STAGE_FILTER) {
                // フィルタ段階でなければ処理完了を待つ
                return;
            }
            cancelShelfTask();
        }
        // An older filter-only task is dropped, since its text is no longer current.
        if (mPendingShelfTask != null) {
            mPendingShelfTask.cancel(true);
            mPendingShelfTask = null;
        }
        cancelShelfChangedTask();
        mPendingShelfTask = new GenerateShelfTask() {
            @Override
            protected void onShelfReady(Void result) {
                super.onShelfReady(result);
                mPendingShelfTask = null;
            }
        };
        // Filter only: no reload and no sort, working on a copy of currentShelf as it is now.
        mPendingShelfTask.execute(false, false, false, true, false, false);
    }

    // 本棚の追加・名前変更画面を表示する(shelf が null の場合は追加)
    private void showEditView(Bookshelf shelf) {
        // The edit view and its listener are created once; each call fills the fields for adding
        // when shelf is null, or for renaming otherwise.
        if (editView == null) {
            editView = new BookshelfEditView(this);
            editView.setOnEditListener(new BookshelfEditView.OnEditListener() {
                @Override
                public final boolean onEditConfirmed(Bookshelf newBookshelf, boolean isAdd) {
                    setShelfLocked(true);
                    BookshelfListView listView = shelfListView;
                    if (!isAdd) {
                        // Replace the shelf that has the same id as the edited one
                        BookshelfArray shelfArray = listView.shelves;
                        String shelfId = newBookshelf.id.toString();
                        int size = shelfArray.bookshelves.size();
                        for (int i = 0; i < size; i++) {
                            if (shelfArray.bookshelves.get(i).id.toString().equals(shelfId)) {
                                shelfArray.bookshelves.set(i, newBookshelf);
                                // deleteShelf stores the shelf and re-saves the shelf order.
                                BookshelfDB.getInstance().deleteShelf(newBookshelf);
                                break;
                            }
                        }
                    } else {
                        // A new shelf is appended, the array is re-sorted with
                        // ShelfUtils.sortShelves, and the shelf is stored.
                        BookshelfArray shelfArray = listView.shelves;
                        shelfArray.bookshelves.add(newBookshelf);
                        shelfArray.bookshelves = ShelfUtils.sortShelves(shelfArray.bookshelves);
                        BookshelfDB.getInstance().deleteShelf(newBookshelf);
                    }
                    // Afterwards the shelf list is shown again in edit mode 4.
                    hideKeyboard(editView);
                    showShelfChangeList();
                    shelfListView.setEditMode(4);
                    return true;
                }
            });
        }
        BookshelfEditView view = editView;
        if (shelf == null) {
            view.titleView.setText(R.string.shelf_add_shelf);
            view.createButton.setVisibility(View.VISIBLE);
            view.doneButton.setVisibility(View.GONE);
            // New shelves start as MY_SHELF with the default name and description from resources.
            view.bookshelf = new Bookshelf(view.getContext().getString(R.string.shelf_add_default_name),
                    view.getContext().getString(R.string.shelf_add_default_description),
                    Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance());
        } else {
            view.titleView.setText(R.string.shelf_rename_shelf);
            view.createButton.setVisibility(View.GONE);
            view.doneButton.setVisibility(View.VISIBLE);
            view.bookshelf = shelf;
        }
        view.nameView.setText(view.bookshelf.title);
        view.descriptionView.setText(view.bookshelf.category);
        // Focus is cleared from all four fields, so none starts focused when the view is shown
        // again.
        view.nameView.clearFocus();
        view.descriptionView.clearFocus();
        view.createButton.clearFocus();
        view.doneButton.clearFocus();
        setContentView(editView);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    class ContentsDeleteTask extends ContentsDeleteTaskBase {

        public ContentsDeleteTask(List<String> deleteContentIdList) {
            // Passes this activity, the contents manager, the ids and the deleting message to
            // ContentsDeleteTaskBase.
            super(ShelfActivity.this,
                    contentsManager3,
                    deleteContentIdList,
                    ShelfActivity.this.getString(R.string.shelf_msg_main_shelf_book_deleting));
        }

        @Override
        public final void finishDeletion(Boolean deletionSucceeded) {
            super.finishDeletion(deletionSucceeded);

            // Each time finishDeletion runs, the toolbar and list are reset, whether or not the
            // deletion succeeded; a failure also shows a dialog.
            setToolbarMode(0);
            ShelfActivity.this.loadShelf(ShelfUtils.getCurrentShelfId());

            if (!deletionSucceeded.booleanValue()) {
                // 削除に失敗した場合、失敗を通知するダイアログを出す
                MGDialogManager.showCancelableSingleBtnAlert(
                        ShelfActivity.this,
                        ShelfActivity.this.getString(R.string.shelf_msg_main_shelf_book_delete_fail),
                        ShelfActivity.this.getString(R.string.reader_ok),
                        true, null);
            }
        }
    } // class ContentsDeleteTask

    // 保存されている本棚がスナップショットから変化したかを調べ、変化していれば本棚を再表示する
    class GenerateShelfWhenShelfChangedTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Compares the stored shelf at mOffset with the snapshot taken by generateShelf; TRUE
         * means rebuild. The fields are volatile because they are written in one AsyncTask step
         * and read in another.
         */
        private volatile Bookshelf     mNewShelf;
        private volatile Bookshelf     mOldShelf;
        private final int              mOffset;

        GenerateShelfWhenShelfChangedTask(int shelfOffset) {
            mOffset = shelfOffset;
        }

        @Override
        protected void onPreExecute() {
            // The snapshot is copied on the UI thread before the worker starts, so a later
            // snapshotShelf cannot change what this task compares.
            showProgress(ProgressType.GENERATE_LIST);
            if (mShelfSnapshot != null) {
                mOldShelf = new Bookshelf(mShelfSnapshot);
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            mNewShelf = BookshelfDB.getShelfAt(mOffset);

            // A missing stored shelf or a missing snapshot counts as changed.
            if ((mNewShelf == null) || (mOldShelf == null)) {
                return Boolean.TRUE;
            }

            // A different id, shelf type or sort type counts as changed without comparing books.
            if (!mNewShelf.id.toString().equals(mOldShelf.id.toString())
                 || (mNewShelf.shelfType != mOldShelf.shelfType)
                 || (mNewShelf.sortType != mOldShelf.sortType)) {
                return Boolean.TRUE;
            }

            // Both sides are sorted before their id lists are taken, so the comparison follows the
            // sort order rather than the storage order.
            mOldShelf.sortBooks();
            ArrayList<String> oldIdList = mOldShelf.getBookIds();
            ArrayList<?> oldFlagsList = ShelfUtils.getShelfFlagsList(oldIdList, mOldShelf);

            // A cancelled task returns null; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the null result is never unboxed.
            if (isCancelled()) {
                return null;
            }

            // The stored shelf is reloaded with force and the caches refreshed before its books
            // are read.
            mNewShelf.reload(true);
            BookshelfDB.reloadCaches();

            mNewShelf.sortBooks();
            ArrayList<String> newIdList = mNewShelf.getBookIds();
            ArrayList<?> newFlagsList = ShelfUtils.getShelfFlagsList(oldIdList, mNewShelf);

            if (isCancelled()) {
                return null;
            }

            // With equal sizes, ids and flags are compared pairwise and the first difference
            // reports a change. Example: [a, b] against [a, c] differs at index 1.
            if (oldIdList.size() != newIdList.size()) {
                return Boolean.TRUE;
            }

            for (int i = 0; i < newIdList.size(); i++) {
                if (!oldIdList.get(i).equals(newIdList.get(i))) {
                    return Boolean.TRUE;
                }
                if (oldFlagsList.get(i) != newFlagsList.get(i)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // TRUE switches to the task's shelf index and rebuilds with a forced reload; FALSE
            // keeps the list and copies only the title and category.
            hideProgress(ProgressType.GENERATE_LIST);
            if (result.booleanValue()) {
                switchShelf(mOffset);
                generateShelf(true);
                return;
            }
            // 本棚の内容に変更がない場合は、タイトルと説明だけ反映する
            if (!mNewShelf.title.equals(mOldShelf.title)) {
                currentShelf.title = mNewShelf.title;
                updateShelfTitle();
            }
            currentShelf.category = mNewShelf.category;
        }
    } // class GenerateShelfWhenShelfChangedTask

    // 本棚の書籍リストを作成する
    class GenerateShelfTask extends AsyncTask<Boolean, Void, Void> {
        /**
         * Stages tell startFilterTask how far a build has got; a build started without reload
         * stays at STAGE_NOT_YET until it reaches sorting.
         */
        final static int STAGE_NOT_YET     = -1;
        final static int STAGE_DB_ACCESS   = 0;
        final static int STAGE_SORT        = 1;
        final static int STAGE_FILTER      = 2;

        /**
         * The worker's own copy of currentShelf; only onShelfReady hands its bookInfos back.
         */
        private volatile Bookshelf  mShelf;
        // 進行具合
        volatile int  mStage = STAGE_NOT_YET;

        private GenerateShelfTask() {
        }

        @Override
        protected void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            // The copy is made on the UI thread, before the worker reads it.
            mShelf = new Bookshelf(currentShelf); // 現在の本棚のコピーを使用
        }

        @Override
        protected Void doInBackground(Boolean... args) {
            return buildShelfInBackground(args);
        }

        // 引数: 再読み込み, 再読み込みの強制, ソート, 検索文字列によるフィルタ, (未使用), (未使用)
        private Void buildShelfInBackground(Boolean... args) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // With fewer than six arguments the copy is left untouched and onShelfReady shows it
            // unchanged.
            if (args.length < 6) {
                return null;
            }

            boolean reload = args[0].booleanValue();
            boolean forceReload = args[1].booleanValue();
            boolean sort = args[2].booleanValue();
            boolean filter = args[3].booleanValue();
            @SuppressWarnings("unused")
            boolean generatePimaryIdList = args[4].booleanValue();
            @SuppressWarnings("unused")
            boolean forceUpdate = args[5].booleanValue();

            if (isCancelled()) {
                return null;
            }

            // DBアクセスは同時に行わないように排他する
            synchronized (GenerateShelfTask.class) {
                // The class lock makes builds run their database, sort and filter steps one at a
                // time; a cancelled task keeps the lock until it reaches its next isCancelled
                // check.
                if (reload) {
                    mStage = STAGE_DB_ACCESS;
                    mShelf.reload(forceReload);
                    BookshelfDB.reloadCaches();
                }

                if (isCancelled()) {
                    return null;
                }

                if (sort) {
                    mStage = STAGE_SORT;
                    mShelf.sortBooks();
                }

                if (isCancelled()) {
                    return null;
                }

                if (filter) {
                    mStage = STAGE_FILTER;
                    String searchString = mSearchString;
                    ShelfBookInfoArray bookInfos = mShelf.bookInfos;
                    // Earlier filter results are dropped first; null or empty search text leaves
                    // secondaryIds null.
                    if (bookInfos.secondaryIds != null) {
                        bookInfos.secondaryIds.clear();
                        bookInfos.secondaryIds = null;
                    }
                    if (searchString != null && searchString.length() != 0) {
                        bookInfos.secondaryIds = new ArrayList<>();
                        String normalized = SearchUtils.toSearchKey(searchString);
                        // Each primary id is matched against the normalised search key, and
                        // cancellation is checked for each id, since the loop covers the whole
                        // shelf.
                        for (String contentId : bookInfos.primaryIds) {
                            if (isCancelled()) {
                                return null;
                            }
                            if (SearchUtils.matchesFields(10, normalized, BookshelfDB.getContentsItem(contentId))) {
                                bookInfos.secondaryIds.add(contentId);
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Void result) {
            onShelfReady(result);
        }

        /**
         * Runs on the UI thread; the subclasses created in generateShelf, onClick and
         * startFilterTask call this first and then clear their field. The built book lists replace
         * currentShelf's, and the shelf is shown.
         */
        protected void onShelfReady(final Void result) {
            hideProgress(ProgressType.GENERATE_LIST);
            currentShelf.bookInfos = mShelf.bookInfos;
            showShelfContents(currentShelf);
        }
    } // class GenerateShelfTask

    /**
     * プログレスバーを表示する処理の種別
     */
    enum ProgressType {
        /** コンテンツ情報(書籍データ)の更新 */
        CONTENT_UPDATA,

        /** 同期 */
        SYNC,

        /** 本棚の書籍リスト作成 */
        GENERATE_LIST
    }
}
