/*
 * Builds and drives the viewer's overlay: the top and bottom menu panels, the page seek bar with
 * its page indicator, a download progress bar, a preparation spinner and, in look-inside mode, a
 * purchase price button. The constructor looks up the views under the root, fills the title and
 * page count, and wires observers that wait for the contents list or for download progress. Those
 * observers do not touch views directly; they send code 2 messages or post Runnables to
 * messageHandler, so view changes run on that handler's thread. The panels hide themselves through
 * autoHideTask on uiHandler, which is cancelled while the seek bar is dragged and scheduled again
 * afterwards. seekToPage turns a logical page into a displayed page and keeps the seek bar and
 * indicator in step.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

import java.util.Observable;
import java.util.Observer;

public class ViewMenu implements View.OnClickListener {
    /** 本体 */
    final MGViewerActivity activity;

    /** 総ページ数 */
    private int pageCount;

    final private Context context;
    final private Handler messageHandler;
    final private CustomProgressBarLayout prepareProgressLayout;

    /** パネル表示を消すためのtimeout */
    final Runnable autoHideTask;
    /**
     * Milliseconds the panels stay up after toggleMenuVisibility before autoHideTask closes them.
     */
    private final int autoHideDelay;

    /** 各view */
    final View rootView;
    /**
     * Each animator switches between child views; the panels count as shown when topAnimator's
     * current child is reader_mainmenu, and the popup counts as shown when popupMenuAnimator's
     * current child is popup_option_menu_area.
     */
    final ViewAnimator topAnimator, bottomAnimator, popupMenuAnimator;
    final ProgressBar progressBar;
    /**
     * Package-visible so PriceLabelObserver can show it; its text is set by updatePriceLabel or
     * updateCoinPriceLabel.
     */
    final Button priceButton;
    private final SeekBar pageSeekBar;
    private final FrameLayout optionMenuButton;
    private Button slideMenuButton;
    /**
     * Last indicator view returned by ViewMenuUtils.createSliderThumb, handed back on the next
     * call; null until the first indicator is shown.
     */
    private View pageIndicatorView;
    LinearLayout tapAreaIndicator;

    /** ダイアログ */
    private ProgressDialog loadingDialog;
    /**
     * Non-null only from showPageSwitcher until that dialog is dismissed.
     */
    PageSwitcherDialog pageSwitcherDialog;

    /** ダウンロード進捗状況 */
    Observer downloadObserver;
    /**
     * downloadObserver and downloadedObserver are built lazily in the constructor under a lock on
     * this ViewMenu and set themselves back to null once the download finishes; the constructor
     * does not register either of them.
     */
    DataSetObserver downloadedObserver;
    /**
     * True while downloadedObserver is registered with activity.downloadedDataSet; it guards the
     * unregister call, which throws for an observer that is not registered.
     */
    boolean observing;
    /**
     * Plain Handler used only for the auto-hide timer, kept apart from messageHandler, which
     * carries the numbered messages.
     */
    final Handler uiHandler;
    final private int codeZero, codeOne, codeTwo;

    /** 生成と初期化 */
    public ViewMenu(final MGViewerActivity act, View parent) {
        // Handlerを生成
        codeZero = 0x00;
        codeOne = 0x01;
        codeTwo = 0x02;
        // Bound to the Looper of the thread that constructs ViewMenu. Message code 0 closes the
        // panels, 1 shows a non-cancelable loading dialog, and 2 applies a DownloadingInfo to the
        // progress bar.
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg == null){
                    return;
                }
                switch (msg.what) {
                    // Panel表示消去
                    case 0:
                        // Advances the animators only while the main menu is current, so a
                        // repeated message cannot flip the panels back into view.
                        if (topAnimator.getCurrentView()!= null && topAnimator.getCurrentView().getId() == R.id.reader_mainmenu) {
                            topAnimator.showNext();
                            bottomAnimator.showNext();
                        }
                        break;
                    // Loading dialog表示
                    case 1:
                        if (context != null) {
                            // Reuses a dialog that is already showing, so repeated code 1 messages
                            // do not stack dialogs.
                            if (loadingDialog == null || loadingDialog.isShowing() == false) {
                                String loadingMessage = context.getString(R.string.MSG_LOADING);
                                loadingDialog = ProgressDialog.show(context, null,  loadingMessage, true, false);
                            }
                        }
                        break;
                    // ダウンロード進捗状況表示
                    case 2:
                        ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo)msg.obj;

                        // ダウンロード完了時
                        if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                            progressBar.setProgress(100);
                            progressBar.setVisibility(View.GONE);

                            return;
                        }

                        // ダウンロード進捗更新
                        int percent = info.pageIndex;
                        if (percent > 100) {
                            percent = 100;
                        }

                        progressBar.setProgress(percent);

                        // The bar is also hidden when the activity reports no download in
                        // progress, even below 100.
                        if (percent == 100 || activity.downloadInProgress == false) {
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            };
        };
        autoHideDelay = 5000;
        pageIndicatorView = null;
        tapAreaIndicator = null;

        // その他
        final ContentsInfo info;
        context = act;
        activity = act;
        rootView = parent;
        loadingDialog = null;
        pageSwitcherDialog = null;
        downloadObserver = null;
        downloadedObserver = null;
        observing = false;
        rootView.findViewById(R.id.reader_area).setVisibility(View.GONE);
        tapAreaIndicator = (LinearLayout)rootView.findViewById(R.id.tap_area_indicator);
        topAnimator = (ViewAnimator)rootView.findViewById(R.id.reader_top_animator);
        bottomAnimator = (ViewAnimator)rootView.findViewById(R.id.reader_bottom_animator);
        popupMenuAnimator = (ViewAnimator)rootView.findViewById(R.id.popup_option_menu_animator);
        progressBar = (ProgressBar)rootView.findViewById(R.id.reader_progress_bar);
        priceButton = (Button)rootView.findViewById(R.id.reader_price);
        prepareProgressLayout = (CustomProgressBarLayout)rootView.findViewById(R.id.reader_prepare_progress);
        pageSeekBar = (SeekBar)rootView.findViewById(R.id.reader_seekbar);
        optionMenuButton = (FrameLayout)rootView.findViewById(R.id.option_menu_button);
        slideMenuButton = (Button)rootView.findViewById(R.id.button_slide_menu);
        uiHandler = new Handler();
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                hideMainMenu();
            }
        };

        ViewerUtil.isLegacyModeEnabled();

        // コンテンツ情報
        info = act.contentsManager.getCurrentContentsInfo();
        String title = null;
        // The title comes from the shared Config store under this key, not from ContentsInfo.
        // Without it the activity is finished and the title, progress, price and menu wiring below
        // are skipped, but the seek bar setup after the else still runs.
        final String TITLE_KEY = "CurrentContentTitle";
        title = (String)Config.getInstance().get(TITLE_KEY);
        if (title == null) {
            Log.e("PUBLIS", "ViewMenu::buildViewMenu() title is null");
            act.finish();
        } else {
            TextView titleView = (TextView)rootView.findViewById(R.id.reader_title);
            titleView.setText(title);
            // Captured once here; the seek bar maximum and the page indicator both use this value.
            pageCount = act.pageManager.getTotalPageNum();

            // Progress shows only while the activity reports a download, and then only when online
            // or when the item itself reports downloading. Starting from getDownloadCount puts the
            // bar at the amount already fetched.
            if (act.downloadInProgress == true) {
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
                if (item != null) {
                    if (MGConnectionManager.isOffline() == false || item.isDownloading()) {
                        // 取得済みの部分まで表示
                        progressBar.setProgress(item.getDownloadCount());
                        progressBar.setVisibility(View.VISIBLE);

                        // Locks this ViewMenu, the same monitor the observers take when they clear
                        // their own fields, so creation and teardown cannot interleave.
                        synchronized (this) {
                            if (downloadObserver == null) {
                                downloadObserver = new Observer() {
                                    @Override
                                    public void update(Observable observable, Object data) {
                                        ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo)data;
                                        if (notifyInfo.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER)
                                            return;
                                        // Notices for any other contents id are ignored.
                                        if (activity.currentContentsId.equals(notifyInfo.downloadingInfo.contentsId) == false)   // 違う商品ID
                                            return;

                                        if (notifyInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) { // ダウンロード中
                                            // Only forward progress is posted: a pageIndex that is
                                            // not above the bar's current value sends nothing, so
                                            // duplicate or stale notices cannot move the bar back.
                                            // For example, at 40 a notice of 35 is dropped and a
                                            // notice of 55 is posted.
                                            if (progressBar.getProgress() < notifyInfo.downloadingInfo.pageIndex) {
                                                Message msg = Message.obtain(messageHandler, 0x02, notifyInfo.downloadingInfo);
                                                messageHandler.sendMessage(msg);
                                            }

                                        } else if (notifyInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {  // ダウンロード完了時
                                            // A completed notice with this pageCount is dropped
                                            // without touching the bar, and the observer stays
                                            // registered.
                                            if (notifyInfo.downloadingInfo.pageCount == -11) {
                                                return;
                                            }

                                            // Posts the completion first, then detaches from
                                            // downloadNotifier and clears the field under the
                                            // ViewMenu lock.
                                            Message msg = Message.obtain(messageHandler, 0x02, notifyInfo.downloadingInfo);
                                            messageHandler.sendMessage(msg);

                                            synchronized (ViewMenu.this) {
                                                activity.downloadNotifier.deleteObserver(this);
                                                downloadObserver = null;
                                            }
                                        }

                                        return;
                                    }
                                };
                            }
                            if (downloadedObserver == null) {
                                downloadedObserver = new DataSetObserver() {
                                    @Override
                                    public void onChanged() {
                                        // ダウンロード終了、進捗表示終了
                                        if (activity.downloadInProgress == true) {
                                            return;
                                        }

                                        // A made-up DOWNLOADED notice with pageIndex 100 reuses
                                        // the completion branch of code 2, which fills and hides
                                        // the bar.
                                        ObserverNotificationInfo.DownloadingInfo downloadingInfo =  new ObserverNotificationInfo.DownloadingInfo();
                                        downloadingInfo.pageIndex = 100;
                                        downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                                        Message msg = Message.obtain(messageHandler, 0x02, downloadingInfo);
                                        messageHandler.sendMessage(msg);

                                        synchronized (ViewMenu.this) {
                                            // Unregisters only if registered and then clears the
                                            // flag, because DataSetObservable throws for an
                                            // unregistered observer; the field is cleared in
                                            // either case.
                                            if (observing) {
                                                activity.downloadedDataSet.unregisterObserver(this);
                                                observing = false;
                                            }
                                            downloadedObserver = null;
                                        }
                                    }
                                };
                            }
                        }
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // While the contents list is still updating, the preparation spinner stays visible
            // until a complete contents-list notice arrives. The observer then removes itself and
            // posts the hide to messageHandler, so the view change runs on that handler's thread.
            if (act.contentsManager.isUpdatingContents()) {
                // プログレス表示
                prepareProgressLayout.setVisibility(View.VISIBLE);

                // listを待つ間
                act.contentsManager.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable,Object data) {
                        ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
                        if (notifyInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) return;

                        // listの受信が完了すればobserver解除
                        if (notifyInfo.contentsListReceivedInfo.complete) {
                            act.contentsManager.deleteObserver(this);
                            messageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    prepareProgressLayout.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                });
            }
            // In look-inside mode, if the list is still updating, the price button is hidden until
            // the list completes and is then set up. If the list is already present, the button is
            // set up only when the online item exists; otherwise its visibility stays as the
            // layout sets it.
            if (act.isLookInside == true) {
                // 試し読みの場合は購入ボタンを用意する
                if (act.contentsManager.isUpdatingContents()) {
                    priceButton.setVisibility(View.GONE);

                    act.contentsManager.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable,Object data) {
                            ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
                            if (notifyInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) return;

                            // リストの受信が完了すればobserver解除
                            if (notifyInfo.contentsListReceivedInfo.complete) {
                                act.contentsManager.deleteObserver(this);
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupLookInsideButton();
                                    }
                                });
                            }
                        }
                    });

                } else {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
                    if (item != null) {
                        setupLookInsideButton();
                    }
                }
            } else {
                priceButton.setVisibility(View.GONE);
            }
            // Outside look-inside mode, the option button replays a full MENU key press, down then
            // up, through the window's decor view, so the activity's usual menu-key handling opens
            // the menu.
            if (act.isLookInside == false) {
                // メニューボタンからメニューキーを送出する
                optionMenuButton.setVisibility(View.VISIBLE);
                optionMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View decorView = activity.getWindow().getDecorView();
                        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
                    }
                });
                // Gives the slide menu button a listener that does nothing, so taps on it have no
                // effect.
                slideMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 何もしない
                    }
                });
            }

            // Binding type 0 draws the seek bar for leftward page turning; any other value draws
            // it for rightward turning.
            ViewMenuUtils.setSeekBarBackground(context, pageSeekBar,
                    info.bindingType == 0 ? BookInfoUtils.PageDirection.TO_LEFT : BookInfoUtils.PageDirection.TO_RIGHT);

        }
        // Progress runs from 0 to pageCount - 1, one step per page; for example, 24 pages give
        // positions 0 to 23.
        pageSeekBar.setMax(pageCount - 1);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // activityが終了中の場合、早めに処理中止
                if (activity.isFinishing()) {
                    return;
                }

                // 自動非表示タイマーを再設定
                uiHandler.postDelayed(autoHideTask, 5000);
                // シークバー上の位置からページ番号に変換し、その位置にジャンプ
                ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
                int pos = seekBar.getProgress();

                // Cover type 3 shifts the position up by one, the reverse of updateSeekBarForPage.
                // Look-inside mode reads the cover type from pageManager; otherwise it comes from
                // ContentsInfo. For example, position 4 with cover type 3 jumps to page 5.
                if (activity.pageManager.isLookInsideMode()) {
                    if (activity.pageManager.coverType == 3) {
                        pos++;
                    }
                } else if (info.coverType == 3) {
                    pos++;
                }

                activity.glSurfaceView.glHandler.jumpToPage(pos, false);
            }

            // Stopping the timer while the thumb is held keeps the panels from hiding in the
            // middle of a drag.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // activityが終了中の場合、早めに処理中止
                if (activity.isFinishing()) {
                    return;
                }

                // 自動非表示タイマー停止
                uiHandler.removeCallbacks(autoHideTask);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // activityが終了中の場合、早めに処理中止
                if (activity.isFinishing()) {
                    return;
                }
                // ユーザー操作以外は無視
                if (fromUser == false) {
                    return;
                }
                // ページ番号表示のみ
                ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
                // Shows a 1-based page number; binding type 1 counts from the far end. For
                // example, max 9 and progress 2 give page 8 with binding type 1 and page 3
                // otherwise. Only the indicator changes here; the jump waits for
                // onStopTrackingTouch.
                int pageNum = info.bindingType == 1 ? seekBar.getMax() - progress + 1 : progress + 1;

                showPageIndicator(pageNum);
            }
        });
    }

    /**
     * ページ移動UIを表示します。
     */
    public final void showPageSwitcher() {
        // Creates a new dialog on every call; the dismiss listener clears the field so it refers
        // only to an open dialog.
        pageSwitcherDialog = new PageSwitcherDialog(activity);
        pageSwitcherDialog.show();
        pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // ページ移動ダイアログの参照を消す
                ViewMenu.this.pageSwitcherDialog = null;
            }
        });
    }

    /**
     * Runs directly or, once the contents list completes, through messageHandler. The button is
     * made visible even when the item is missing; in that case its label is left untouched and
     * clicks do nothing, because the listener captures the item looked up here.
     */
    private void setupLookInsideButton() {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();

        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
        priceButton.setVisibility(View.VISIBLE);
        if (item != null) {
            if (item.isCoinPurchase()) {
                updateCoinPriceLabel(item);
            } else {
                updatePriceLabel(item);
            }
        }

        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item != null) {
                    // Purchased or free items start the purchase flow with true, others with
                    // false. Each tap with a known item also sends an analytics event carrying the
                    // item's id and name.
                    if (item.isPurchased() || item.isFree()) {
                        activity.glSurfaceView.glHandler.startPurchase(true, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER);
                    } else {
                        activity.glSurfaceView.glHandler.startPurchase(false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER);
                    }
                    // for Google Analytics
                    AnalyticsConfig.getAnalyticsAction()
                            .sendEvent("viewer",
                                    "look_inside_purchase",
                                    item.contentId, item.getName(), null, null);
                }
            }
        });
    }

    /**
     * priceボタンのtextを更新
     * @param item
     */
    final void updatePriceLabel(MGOnlineContentsListItem item) {
        // Checks run in order: a purchased item with code "0" shows the free label, any other
        // purchased item shows the bought label, and unpurchased items are priced by kind.
        if (item.isPurchased() && item.getCode().equals("0")) {
            priceButton.setText(activity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            priceButton.setText(activity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else {
            if (item.getKind() == 0) {
                priceButton.setText(String.format(activity.getString(R.string.price_format_JPY), item.getNumericCode()));
            } else if (1 == item.getKind()) {
                // Kind 1 stores a USD price in cents in the code string; for example, "199"
                // becomes 1.99 before formatting.
                float priceUsd = (float) Integer.valueOf(item.getCode()).intValue() / 100;
                priceButton.setText(String.format(activity.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), StringUtils.formatDecimal(priceUsd)));
            } else {
                // Any other kind shows a placeholder text.
                priceButton.setText("***");
            }
        }
    }

    /**
     * priceボタンのtextを更新 (for coinrelated)
     * @param item
     */
    final void updateCoinPriceLabel(MGOnlineContentsListItem item) {
        // A purchased item with price "0" shows the free label. An unpurchased item with no price
        // disables the button and shows a cannot-purchase text; no branch here enables the button
        // again.
        if (item.isPurchased() && item.getPrice() != null && item.getPrice().equals("0")) {
            priceButton.setText(activity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isPurchased()) {
            priceButton.setText(activity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getPrice() == null) {
            priceButton.setText(context.getString(R.string.coin_price_impossible_purchase));
            priceButton.setEnabled(false);
        } else {
            priceButton.setText(String.format(activity.getString(R.string.coin_price), item.getPriceCode()));
        }
    }

    /** 各viewをshow/hide */
    public final void toggleMenuVisibility() {
        // When the panels are hidden, this shows them; when they are shown, it only cancels the
        // pending hide. Either way a fresh hide is scheduled, so a tap on open panels keeps them
        // up for another autoHideDelay instead of closing them.
        if (isMainMenuShown() == false) {
            topAnimator.showNext();
            bottomAnimator.showNext();
        } else {
            uiHandler.removeCallbacks(autoHideTask);
        }
        uiHandler.postDelayed(autoHideTask, autoHideDelay);
    }

    /** 設定項目以外の消去専用 */
    public final void hideMainMenu() {
        // Does nothing when the panels are already closed or the popup menu is open; otherwise it
        // closes them and drops any pending auto-hide.
        if (isMainMenuShown() == false) {
            return;
        }

        // ポップアップメニュー表示中は消さない
        if (isPopupMenuShown()) {
            return;
        }

        topAnimator.showNext();
        bottomAnimator.showNext();
        uiHandler.removeCallbacks(autoHideTask);
    }

    /**
     * ビューモード用ポップアップメニューを表示しているかです。
     * @return boolean
     */
    public final boolean isPopupMenuShown() {
        return (popupMenuAnimator.getCurrentView().getId() == R.id.popup_option_menu_area);
    }

    /**
     * ビューモード用ポップアップメニューが表示されていれば閉じます。
     */
    public final void switchPopupMenuView() {
        // Only closes the popup; calling it while the popup is closed does nothing.
        if (isPopupMenuShown()) {
            popupMenuAnimator.showNext();
        }
    }

    /**
     * パネルが表示されているか否か
     * @return boolean
     */
    public final boolean isMainMenuShown() {
        View currentView = topAnimator.getCurrentView();

        // An animator with no current child counts as closed.
        if (currentView == null) {
            return false;
        } else {
            return currentView.getId() == R.id.reader_mainmenu;
        }
    }

    /** page座標cur_posで各項目の状態を更新 */
    private void updateSeekBarForPage(int cur_pos) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        // seekbarの位置を決める
        if (info.coverType == 3) {
            cur_pos--;
        }
        // Skips an unchanged value to avoid a redundant update; programmatic changes are ignored
        // by onProgressChanged in any case.
        if (pageSeekBar.getProgress() != cur_pos) {
            pageSeekBar.setProgress(cur_pos);
        }
    }

    /** page座標cur_posで各項目の状態を更新 (LookInside Mode) */
    private void updateSeekBarForDisplayMode(int cur_pos) {
        int coverType = activity.pageManager.coverType;
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        int diaplayMode = activity.glSurfaceView.nativeGetDisplayMode();

        // Single-page mode is treated as display mode 0, whatever the native mode reports.
        if (activity.isSinglePageMode()) {
            diaplayMode = 0;
        }
        // The shift depends on cover type. Type 0 keeps the page. Type 1 moves back one for
        // binding type 0, and type 2 for binding type 1, unless the display mode is 1. Type 3
        // always moves back one, and any other type pins the position to 0. For example, cover 1,
        // binding 0, single-page mode and page 6 give progress 5.
        switch (coverType) {
            case 0:
                break;
            case 1: {
                if (info.bindingType == 0 && diaplayMode != 1) {
                    cur_pos--;
                }
            }
            break;
            case 2: {
                if (info.bindingType == 1 && diaplayMode != 1) {
                    cur_pos--;
                }
            }
            break;
            case 3: {
                cur_pos--;
            }
            break;
            default:
                cur_pos = 0;
        }
        if (pageSeekBar.getProgress() != cur_pos) {
            pageSeekBar.setProgress(cur_pos);
        }
    }

    /** page座標ppageをviewerに合わせて変換 */
    private int convertPageForDisplay(int ppage) {
        int display_mode = activity.glSurfaceView.nativeGetDisplayMode();

        if (activity.isSinglePageMode()) {
            display_mode = 0;
        }
        // Delegates the mapping to pageManager using the effective display mode.
        return activity.pageManager.getConvertRealPage(ppage, display_mode);
    }

    /** LookInsideViewer用にpageBase座標からのpage指定を変換 */
    private int getRealPageForLookInside(int pageBase) {
        int displayMode = activity.glSurfaceView.nativeGetDisplayMode();
        if (activity.isSinglePageMode()) {
            displayMode = 0;
        }
        MGPageManager pageManager = activity.pageManager;
        ContentsInfo info = pageManager.activity.contentsManager.getCurrentContentsInfo();
        // Without contents info it returns -1, which the range check in seekToPage rejects, so no
        // indicator appears.
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#getLookInsideConvertRealPage ContentsInfo is null");
            return -1;
        }
        // The binding info converts the base page using the content's page count, the effective
        // display mode and the page manager's cover type.
        return pageManager.bindingInfo.convertPage(info.pageCount, pageBase, displayMode, pageManager.coverType);
    }

    /** pageに該当する位置をviewerに表示する */
    public final void seekToPage(int page) {
        int real_page = 0;
        // Look-inside mode uses the binding-info conversion and the cover-type table; normal mode
        // uses pageManager's conversion and the cover type 3 shift. The seek bar is set from the
        // logical page and the indicator from the converted one.
        if (activity.pageManager.isLookInsideMode()) {
            real_page =  getRealPageForLookInside(page);
            updateSeekBarForDisplayMode(page);
        } else {
            // pageを表示すべきreal_page座標に変換
            real_page = convertPageForDisplay(page);
            // 合わせて表示更新
            updateSeekBarForPage(page);
        }

        // The indicator is shown only when the converted page lies between 1 and the content's
        // page count; for example, with 20 pages, values of 0, -1 or 21 show nothing.
        if (real_page > 0 && real_page <= activity.contentsManager.getCurrentContentsInfo().pageCount) {
            showPageIndicator(real_page);
        } else {
            return;
        }
    }

    private void showPageIndicator(int real_page) {
        // The previous indicator view is passed in and the returned view replaces it; pageCount is
        // the value captured in the constructor.
        pageIndicatorView = ViewMenuUtils.createSliderThumb(context, real_page, pageCount, pageSeekBar, pageIndicatorView);
    }

    // 十字・決定系keyを判定
    static boolean isDpadKey(int keyCode) {
        // Returns true for the four directions and center only; every other key code gives false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Clicks routed to this listener have no effect.
     */
    @Override
    public void onClick(View v) {
    }

}
