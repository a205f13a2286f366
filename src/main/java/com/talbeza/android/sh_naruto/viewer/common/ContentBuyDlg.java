/*
 * Runs one content purchase from the price confirmation through to a finished download, and
 * reports how it ended through RequestInterface. The constructor builds either a price
 * confirmation AlertDialog or, when directStart is set, a spinner progress dialog. show() or
 * checkCoinsAndShow() puts it on screen, and the purchase path waits for any running
 * authentication before it calls StoreUtils.startDownload. The purchase, download and
 * authentication callbacks mostly post MSG_* messages to handler, which closes dialogs, shows
 * alerts and calls onSuccess, onFailed, onPriceChanged or onDismissed. contentId is the shared
 * filter: the notification listeners and downloadObserver act only on events for that ID, so
 * clearing it on success or dismissal makes them ignore anything that arrives later.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * コンテンツを購入するためのダイアログを表示します。
 */
public class ContentBuyDlg {
    /**
     * Must be an Activity: isActivityAlive, the coin dialogs and getFragmentManager all cast it.
     */
    final Context                           context;
    private final MGPurchaseContentsManager purchaseContentsManager;
    private final MGDownloadManager         downloadManager;
    private final MGDownloadServiceManager  downloadServiceManager;
    private final MGDatabaseManager         databaseManager;
    private final MGFileManager             fileManager;
    private final SyncManager               syncManager;
    final CoinManager coinManager;
    /**
     * Every notification listener and downloadObserver compares incoming IDs with this value. Once
     * MSG_SUCCESS or MSG_DISMISS sets it to null, they drop all further events.
     */
    private volatile String                 contentId;//完了・終了時にnullにされる
    private final boolean                   isStreaming;
    private final NetworkConnection         networkConnection;
    private final RequestInterface          requestInterface;
    /**
     * In directStart mode this is the same object as progressDialog, so dismiss() and isShowing()
     * cover the spinner as well.
     */
    private       Dialog                    dialog; //購入確認ダイアログ(directStart時は進捗ダイアログ)
    private       ProgressDialog            progressDialog;// ダウンロード進捗ダイアログ
    /**
     * Non-null while the coin-shortage dialog is open. The lack branches check it so that a second
     * dialog is not stacked on the first, and each button of that dialog clears it again.
     */
    CoinLackDialog coinLackDialog = null;
    //コイン利用で中身を見る購入確認ダイアログ
    DialogFragment readMoreDialog = null;
    /**
     * Non-null while the coin consumption dialog is open. showCoinConsumptionDialog returns early
     * while it is set, and both of its buttons clear it.
     */
    private CoinConsumptionDialog coinConsumptionDialog = null;

    // 進捗ダイアログがユーザーにキャンセルされたか
    private volatile boolean          cancelled = false;
    // 購入中の作品があるかを外部の画面と共有
    public volatile boolean           purchasing = false;

    /**
     * When true, the constructor skips the price confirmation, checkCoinsAndShow skips the coin
     * check, and show() queues MSG_AUTH_CHECK to start purchasing at once.
     */
    private final boolean directStart;
    /**
     * Stored only to be handed unchanged to StoreUtils.startDownload.
     */
    private final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    /**
     * Maps the result code of StoreUtils.startDownload. 2 means cancelled, 0 means the download
     * has begun and its end will come through downloadObserver, and 1 means it is already
     * complete. Any other value is ignored.
     */
    private final StoreUtils.StartDownloadResultListener startDownloadListener = new StoreUtils.StartDownloadResultListener() {
        @Override
        public final void onResult(int startDownloadResult, MGOnlineContentsListItem onlineContentsListItem) {
            // After the Activity starts finishing, nothing is touched, which includes
            // progressDialog.
            if (!isActivityAlive()) {
                return;
            }

            if (startDownloadResult == 2) {
                Message message = new Message();
                message.what = MSG_CANCELED;
                handler.sendMessage(message);
            } else if (startDownloadResult == 0) {
                // ダウンロード開始。完了はDownloadingInfoで受け取る
                progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
                // show() is called only when the spinner is not already visible, so it is not
                // shown a second time.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // downloadObserver is registered only once the download has actually begun, so it
                // sees only the events for this run.
                downloadServiceManager.addObserver(downloadObserver);
                // Until this point the spinner is non-cancelable. From here, back or an outside
                // tap goes to dialogCancelListener.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(dialogCancelListener);
            } else if (startDownloadResult == 1) {
                // Result 1 skips downloadObserver completely and reports success right away.
                sendCompleteMessage();
            }
        }

    };

    /**
     * The download-phase error filter. It returns true only when it has posted a message. A zero
     * error code returns false and does nothing, and so does -7 when the user did not cancel.
     */
    private final MGTaskManager.ConnectionNotifyListener connectionNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public final boolean onNotify(int type, int errorCode, String contentId, MGLightContentsListItem lightItem, List<MGTaskManager.ConnectionNotifyListener.SubContent> subList) {
            // The null check comes first, so notifications that arrive after success or dismissal
            // are dropped.
            if (ContentBuyDlg.this.contentId == null || !ContentBuyDlg.this.contentId.equals(contentId)) {//他の作品に対する通知は無視
                return false;
            }

            if (errorCode != 0) {
                // -7 turns into the cancellation toast only if dialogCancelListener set cancelled
                // first. Otherwise it is passed over silently.
                if (errorCode == -7) { //キャンセル
                    if (cancelled) {
                        Message message = new Message();
                        message.what = MSG_CANCELED;
                        handler.sendMessage(message);
                        return true;
                    }

                    return false;
                }

                // Unregistering first keeps downloadObserver from posting a second error for the
                // same failure.
                downloadServiceManager.deleteObserver(downloadObserver);

                sendErrorCodeMessage(errorCode);
                return true;
            }

            return false;
        }
    };

    // 購入フロー用
    private final MGTaskManager.ConnectionNotifyListener purchaseNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
        @Override
        public final boolean onNotify(int type, int errorCode, String contentId, MGLightContentsListItem lightItem, List<MGTaskManager.ConnectionNotifyListener.SubContent> subList) {
            // Only notifications of type 0 are handled here.
            if (type != 0) {
                return false;
            }
            if (contentId == null || ContentBuyDlg.this.contentId == null
                    || !ContentBuyDlg.this.contentId.equals(contentId)) {//他の作品に対する通知は無視
                return false;
            }
            if (!isActivityAlive()) {
                return false;
            }

            // Cancellation is checked before the item lookup, so it is handled even if the online
            // item is no longer found.
            if (errorCode == -7) { //キャンセル
                if (cancelled) {
                    Message message = new Message();
                    message.what = MSG_CANCELED;
                    handler.sendMessage(message);
                }
                return false;
            }

            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(contentId);
            if (onlineContentsListItem == null) {//アイテムが見つからなければ無視
                return false;
            }

            // Coin purchase failures are the only place that resets purchasing to false. Each
            // error code maps to its own message, for example -27 goes to MSG_PRICE_CHANGED and
            // then to requestInterface.onPriceChanged().
            if (onlineContentsListItem.isCoinPurchase() && (errorCode != 0)) {//コイン購入の失敗
                purchasing = false;

                switch (errorCode) {
                    // A coin shortage closes the flow quietly through MSG_DISMISS, with no alert.
                    case -28:/* コイン保有数不足 */
                    Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Lack of coin");
                    {
                        Message message = new Message();
                        message.what = MSG_DISMISS;
                        handler.sendMessage(message);
                        break;
                    }
                    case -27:/* コイン価格変更 */
                        Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() coin price changed");
                        {
                            Message message = new Message();
                            message.what = MSG_PRICE_CHANGED;
                            handler.sendMessage(message);
                        }
                        break;
                    case -6:
                        Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                        {
                            Message msg = new Message();
                            msg.what = MSG_ALERT;
                            msg.obj = context.getString(R.string.end_function_purchase_fail);
                            handler.sendMessage(msg);
                        }
                        break;
                    // Any coin error other than -28, -27 and -6 goes to MSG_FAILED, which closes
                    // the spinner and calls onFailed without clearing contentId.
                    default:
                        Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail for coin");
                        {
                            Message message = new Message();
                            message.what = MSG_FAILED;
                            handler.sendMessage(message);
                        }
                        break;
                }
                return false;
            }

            // Only items that are not coin purchases reach this point with a non-zero code,
            // because the coin branch has already returned. -6 and 5 show the generic
            // purchase-failed alert, whose OK button dismisses the flow.
            if (errorCode == -6 || errorCode == 0x05) {
                Message msg = new Message();
                msg.what = MSG_ALERT;
                msg.obj = context.getString(R.string.end_function_purchase_fail);
                handler.sendMessage(msg);
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail");
                return false;
            }

            // -101 is handled like a user cancel: a toast is shown and then the flow is dismissed.
            if (errorCode == -101) {
                Message message = new Message();
                message.what = MSG_CANCELED;
                handler.sendMessage(message);
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail3");
                return false;
            }

            // -100 dismisses the flow without a toast or alert.
            if (errorCode == -100) {
                Message message = new Message();
                message.what = MSG_DISMISS;
                handler.sendMessage(message);
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail4");
                return false;
            }

            // Any remaining code goes to the error-code dialog. For example, -3 posts
            // MSG_ERROR_CODE with arg1 -3.
            if (errorCode != 0) {
                sendErrorCodeMessage(errorCode);
                Log.e("PUBLIS", "EndFunctionDlg.OnConnectionNotify() Fail2");
                return false;
            }

            // A zero code means the purchase succeeded. The spinner may not exist yet on this
            // path, so it is created lazily and starts out non-cancelable.
            if (progressDialog == null) {
                progressDialog = MGDialogManager.createProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            // ダウンロード中ダイアログを表示し、キャンセル可にする
            progressDialog.setMessage(context.getString(R.string.content_buy_dlg_start_downleading));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // This mirrors result 0 of startDownloadListener: downloadObserver is now watched and
            // the spinner becomes cancelable.
            downloadServiceManager.addObserver(downloadObserver);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(dialogCancelListener);

            return false;
        }
    };


    /**
     * Runs when the user cancels the download spinner. It stops watching download events, records
     * the cancel in cancelled so that a later -7 maps to the cancellation toast, and dismisses the
     * flow at once.
     */
    private final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            downloadServiceManager.deleteObserver(downloadObserver);
            cancelled = true;
            Message message = new Message();
            message.what = MSG_DISMISS;
            handler.sendMessage(message);
        }
    };

    /**
     * 購入フローの結果を受け取るコールバック
     */
    public interface RequestInterface {
        /**
         * ダウンロード準備開始の通知
         * @param contentId
         */
        void onReady(String contentId);

        /**
         * 購入・ダウンロード完了の通知
         * @param contentId
         * @param bundle ストリーミングかどうか
         */
        void onSuccess(String contentId, Bundle bundle);

        /**
         * ダイアログでダウンロードなどに失敗した時の通知
         */
        void onFailed();

        /**
         * コイン価格が変更された通知
         */
        void onPriceChanged();

        /**
         * ダイアログをキャンセル/閉じる時にこれが飛んでくる
         */
        void onDismissed();
    }

    /**
     * The negative button needs no work here, because AlertDialog closes itself. Note that
     * requestInterface.onDismissed is not called on this path.
     */
    private final DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {//キャンセルで閉じる
        }
    };

    /**
     * Back on the confirmation dialog likewise only closes it and sends no callback.
     */
    private final DialogInterface.OnCancelListener noOpCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {//バックキーでも閉じる
        }
    };

    /**
     * The purchase entry point. It is run by the OK button, by downloadDialogObserver after
     * authentication, and by the coin consumption dialog's positive button, the last two with a
     * null dialog.
     */
    private final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(contentId);
            if (onlineContentsListItem != null) {
                AnalyticsConfig.getAnalyticsAction().sendEvent("viewer", "look_inside_purchase_end_of_book",
                        onlineContentsListItem.getShortId(), onlineContentsListItem.getName(), null, null);
            }

            // A coin item with no price is fed into purchaseNotifyListener as error -6, so it gets
            // the same purchase-failed alert. That listener acts only if contentId still matches.
            if (onlineContentsListItem.isCoinPurchase() && onlineContentsListItem.getPrice() == null) {//コイン価格が無い場合は購入失敗として扱う
                purchaseNotifyListener.onNotify(0, -6, onlineContentsListItem.getContentsId(), null, null);
                return;
            }

            // The price string must be a plain integer, for example "30" becomes 30. Otherwise
            // Integer.parseInt throws NumberFormatException.
            MGAFInAppEventManager.getInstance(context).trackEventWithIntParam("flower_spend", "flower_consumption",
                    Integer.parseInt(onlineContentsListItem.getPrice()));

            // When isOffline() returns true, the purchase is not started and the
            // downloading-error dialog is shown instead. The constructor and both auth observers
            // apply the same rule.
            if (MGConnectionManager.isOffline()) {
                sendErrorCodeMessage(R.string.contents_downloading_error);
                return;
            }

            // purchasing is set before any waiting, so other screens see a purchase in progress
            // even while authentication is pending.
            if (isActivityAlive()) {
                purchasing = true;

                // The spinner is created lazily and stays non-cancelable until a download has
                // actually started.
                if (progressDialog == null) {
                    progressDialog = MGDialogManager.createProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                progressDialog.setMessage(context.getString(R.string.now_loading));
                progressDialog.show();

                // 認証中なら認証結果を待ってから再試行する
                if (networkConnection.isAuthenticating) {
                    // downloadDialogObserver re-enters this listener from the top once AUTH_RESULT
                    // arrives, so the analytics and spend tracking above run again on that call.
                    networkConnection.addObserver(downloadDialogObserver);
                } else {
                    startPurchaseDownload();
                }
            }
        }
    };

    // 認証結果を待ってダウンロードを開始するためのオブザーバ
    private final Observer authObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // ネットワーク接続系のイベント以外は無視する
            final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            // arg is cast without a type check, so every notification from networkConnection must
            // carry an ObserverNotificationInfo.
            if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.NetworkConnectionInfo networkInfo = info.networkConnectionInfo;
            if (networkInfo.notifyType != ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                return;
            }
            // 処理が完了したので、オブザーバの登録を解除する
            networkConnection.deleteObserver(this);

            // When offline, the flow ends with an alert whose OK button posts MSG_DISMISS.
            if (MGConnectionManager.isOffline()) {
                Message msg = new Message();
                msg.what = MSG_ALERT;
                msg.obj = context.getString(R.string.contents_downloading_error);
                handler.sendMessage(msg);
                return;
            }

            if (isActivityAlive()) {
                // If another authentication is already running when the result arrives, the
                // observer registers itself again and waits for the next AUTH_RESULT.
                if(networkConnection.isAuthenticating){
                    progressDialog.setMessage(context.getString(R.string.now_loading));
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    networkConnection.addObserver(authObserver);
                } else {
                    startPurchaseDownload();
                }
            }
        }
    };

    /**
     * Waits for one AUTH_RESULT for the confirmation-dialog path, then retries the whole
     * positive-button logic.
     */
    private final Observer downloadDialogObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // ネットワーク接続系のイベント以外は無視する
            final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }

            ObserverNotificationInfo.NetworkConnectionInfo networkInfo = info.networkConnectionInfo;
            if (networkInfo.notifyType != ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                return;
            }
            // 処理が完了したので、オブザーバの登録を解除する
            networkConnection.deleteObserver(this);

            if (!MGConnectionManager.isOffline()) {
                positiveClickListener.onClick(null, 0); // 認証が終わったので購入を再度試す
            } else {
                Message msg = new Message();
                msg.what = MSG_ALERT;
                msg.obj = context.getString(R.string.contents_downloading_error);
                handler.sendMessage(msg);
            }
        }
    };
    
    // ダウンロードの完了・失敗を受け取るオブザーバ
    private final Observer downloadObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            // arg is cast without a check, and a notification without downloadingInfo would fail
            // on the contentsId read below.
            final ObserverNotificationInfo.DownloadingInfo info = ((ObserverNotificationInfo)arg).downloadingInfo;

            if (contentId == null || !contentId.equals(info.contentsId)) { //他作品のダウンロード情報なので処理不要
                return;
            }

            MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
            if (onlineItem == null) {
                return;
            }
            
            // Events for hidden items are ignored, and the observer stays registered.
            if (onlineItem.isHidden()) {
                return;
            }

            if (onlineItem.hiddenContent) {
                return;
            }

            // A streamed item counts as complete once a file-finished event has pageCount 0 and
            // the content already reports as downloaded. A downloaded item needs DOWNLOADED with
            // pageCount 0.
            if (isStreaming && info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE &&
                    info.pageCount == 0) { // ストリーミング時は読める状態になったら完了
                // A file-finished event can arrive before the content is readable. The observer
                // keeps waiting for a later event.
                if (!downloadManager.isContentDownloaded(contentId)) {
                    return;
                }
                downloadServiceManager.deleteObserver(this);
                sendCompleteMessage();
            } else if (!isStreaming && info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
                    info.pageCount == 0) { // ダウンロード完了
                downloadServiceManager.deleteObserver(this);
                sendCompleteMessage();
            } else if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
                    info.pageCount == -11) { // 中断した場合にメッセージを表示する
                // On a DOWNLOADED event, pageCount carries the status. -11 means interrupted and
                // shows the retry-on-reconnect alert, and -7 means a user cancel and does nothing.
                // These two branches must stay ahead of the generic non-zero branch.
                downloadServiceManager.deleteObserver(this);
                Message msg = new Message();
                msg.what = MSG_ALERT;
                msg.obj = context.getString(R.string.suspend_download_will_retry_when_upconnoction);
                handler.sendMessage(msg);

            } else if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
                    info.pageCount == -7) { // ユーザーキャンセルは何もしない
            } else if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED &&
                    info.pageCount != 0) { // エラー処理
                // Any other non-zero pageCount is treated as an error code. For example, -3 shows
                // the error-code dialog for -3.
                downloadServiceManager.deleteObserver(this);
                sendErrorCodeMessage(info.pageCount);
            }

        }
    };

    /**
     * The msg.what codes run from 0 to 8 and must stay distinct. MSG_AUTH_CHECK is also tested
     * with hasMessages so that it is queued only once.
     */
    private final int MSG_SUCCESS = 0;
    private final int MSG_DISMISS = 1;
    private final int MSG_ALERT = 2;
    private final int MSG_CANCELED = 3;
    private final int MSG_ERROR_CODE = 4;
    private final int MSG_AUTH_CHECK = 5;
    private final int MSG_FAILED = 6;
    private final int MSG_PRICE_CHANGED = 7;
    private final int MSG_COIN_PURCHASE = 8;

    /**
     * Handler() with no Looper binds to the Looper of the thread that creates this object, so
     * ContentBuyDlg must be built on a Looper thread. All messages are dropped once the Activity
     * is finishing.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg == null) {
                return;
            }

            if (!isActivityAlive()) {
                return;
            }

            switch (msg.what) {
                // Alerts without String text are ignored. Both OK and cancel on the alert end the
                // flow through MSG_DISMISS.
                case MSG_ALERT:
                    if (msg.obj instanceof String) {
                        MGDialogManager.SingleBtnAlertDlgListenerWithCancel callbackListener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public final void onConfirm() {
                                Message msg = new Message();
                                msg.what = MSG_DISMISS;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public final void onCancel() {
                                onConfirm();
                            }
                        };

                        // A null return means no alert could be shown, so the flow is dismissed
                        // straight away.
                        if (MGDialogManager.showCancelableSingleBtnAlert(
                                context, (String)msg.obj, context.getString(R.string.reader_ok), true, callbackListener) == null) {
                            callbackListener.onCancel(); // ダイアログを出せなかった場合もそのまま終了させる
                        }
                    }
                    break;
                // The terminal state. Clearing contentId makes every listener ignore later events,
                // then the spinner is hidden and onDismissed is called.
                case MSG_DISMISS: {
                    contentId = null;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onDismissed();
                    }

                    break;
                }
                // The toast shows first. Dismissal goes through a second message, so it reaches
                // the same MSG_DISMISS cleanup.
                case MSG_CANCELED: {
                    Toast.makeText(context, R.string.user_canceled, Toast.LENGTH_SHORT).show();
                    Message dismissMessage = new Message();
                    dismissMessage.what = MSG_DISMISS;
                    handler.sendMessage(dismissMessage);
                    break;
                }
                // onSuccess gets contentId before it is cleared, plus a Bundle whose "IsStreaming"
                // entry holds isStreaming. The contentId argument would be null if it had already
                // been cleared.
                case MSG_SUCCESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IsStreaming", isStreaming);
                        requestInterface.onSuccess(contentId, bundle);
                    }

                    contentId = null;
                    break;
                // The code in arg1 chooses the dialog content, and confirming it dismisses the
                // flow.
                case MSG_ERROR_CODE: {
                    MGDialogManager.SingleBtnAlertDlgListener callbackListener = new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public final void onConfirm() {
                            Message dismissMessage = new Message();
                            dismissMessage.what = MSG_DISMISS;
                            handler.sendMessage(dismissMessage);
                        }
                    };
                    if (MGDialogManager.showErrorCodeDialog(context, msg.arg1, callbackListener) == null) {
                        callbackListener.onConfirm();
                    }

                    break;
                }
                // progressDialog is used without a null check, so this message requires the
                // spinner that the directStart constructor creates.
                case MSG_AUTH_CHECK: { // 認証中なら認証結果を待ってからダウンロードを開始する
                    if (isActivityAlive()) {
                        if (networkConnection.isAuthenticating) {
                            progressDialog.setMessage(context.getString(R.string.now_loading));
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            networkConnection.addObserver(authObserver);
                        } else {
                            startPurchaseDownload();
                        }
                    }

                    break;
                }
                // Unlike MSG_DISMISS, this leaves contentId set and does not call onDismissed.
                case MSG_FAILED: { // 購入失敗時に呼び出される
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onFailed();
                    }

                    break;
                }
                case MSG_PRICE_CHANGED: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onPriceChanged();
                    }

                    break;
                }
                // Closes the flow with onFailed, then opens CoinPurchaseActivity. The Boolean in
                // obj becomes the KEY_SHOW_COIN_LACK_MESSAGE extra, and anything else yields
                // false.
                case MSG_COIN_PURCHASE:{
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    if (requestInterface != null) {
                        requestInterface.onFailed();
                    }
                    boolean isLack = false;
                    if (msg.obj != null && msg.obj instanceof Boolean){
                        // コイン保有数不足のメッセージを出すか
                        isLack = (Boolean)msg.obj;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SHOW_COIN_LACK_MESSAGE",isLack);
                    intent.setClass(context, CoinPurchaseActivity.class);
                    context.startActivity(intent);

                    break;
                }
            }
        }
    };

    /**
     * コンストラクタ
     * @param context 呼び出し元Activity
     * @param contentId 購入するコンテンツのID
     * @param isStreaming ストリーミング: true, ダウンロード: false
     * @param requestInterface 購入フローの結果を受け取る
     * @param directStart 確認ダイアログを出さずに購入フローを開始する
     */
    public ContentBuyDlg(Context context, String contentId, boolean isStreaming,
                         MGPurchaseContentsManager purchaseContentsManager,
                         MGDownloadManager downloadManager,
                         MGDownloadServiceManager downloadServiceManager,
                         MGFileManager fileManager,
                         MGDatabaseManager databaseManager,
                         SyncManager syncManager,
                         CoinManager coinManager,
                         NetworkConnection networkConnection,
                         final RequestInterface requestInterface,
                         boolean directStart,
                         MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        // All dependencies are stored before any dialog is built, because the listeners above read
        // them later.
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.contentId = contentId;
        this.networkConnection = networkConnection;
        this.isStreaming = isStreaming;
        this.requestInterface = requestInterface;
        this.directStart = directStart;
        this.purchaseProcess = purchaseProcess;

        // Builds the price label in one of four ways. A coin item uses coin_price, or the
        // impossible-purchase text when it has no price. Kind 0 uses the JPY format with the
        // numeric code. Kind 1 reads the code as an integer in hundredths, so "299" gives 2.99.
        // Any other kind shows "***".
        if (!this.directStart) {//購入確認ダイアログを作る
            MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(contentId);
            // With no online item, the constructor returns with dialog null, so show() does
            // nothing.
            if (onlineContentsListItem == null) {
                return;
            }
            String price;
            if(onlineContentsListItem.isCoinPurchase()){
                price = onlineContentsListItem.getPrice() == null ?
                        context.getString(R.string.coin_price_impossible_purchase)
                        : String.format(context.getString(R.string.coin_price), onlineContentsListItem.getPrice());
            } else if(onlineContentsListItem.getKind() == 0) {
                price = String.format(context.getString(R.string.price_format_JPY), onlineContentsListItem.getNumericCode());
            } else if(1 == onlineContentsListItem.getKind()) {
                // Integer.valueOf throws NumberFormatException if the code is not an integer
                // string.
                Integer friendPrice = Integer.valueOf(onlineContentsListItem.getCode());
                float price4j = friendPrice.intValue() / 100.0f;
                price = String.format(context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), StringUtils.formatDecimal(price4j));
            } else {
                price = "***";
            }
            // Both the negative button and cancel only close the dialog. Only the positive button
            // starts a purchase.
            dialog = new AlertDialog.Builder(context)
                    .setMessage(String.format(context.getString(R.string.content_buy_dlg_quetion_read_next), price))
                    .setPositiveButton(context.getString(R.string.reader_ok), positiveClickListener)
                    .setNegativeButton(context.getString(R.string.reader_cancel), noOpClickListener)
                    .setOnCancelListener(noOpCancelListener)
                    .create();

            MGDialogManager.setBackKeyListener(dialog);
            MGDialogManager.registerDialogContext(dialog, this.context);
        } else {//確認ダイアログを出さずに進捗ダイアログを表示する
            // Offline in directStart mode leaves dialog null, so a later show() does nothing.
            if (MGConnectionManager.isOffline()) {
                sendErrorCodeMessage(R.string.contents_downloading_error);
                return;
            }

            // dialog and progressDialog point to the same spinner, so message updates and
            // dismissal apply to both.
            dialog = progressDialog = MGDialogManager.createProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.now_loading));
        }
    }

    /**
     * Shows whichever dialog the constructor built, as long as the Activity is not finishing.
     */
    public final void show(){
        final DialogInterface.OnClickListener _positiveClickListener = positiveClickListener;
        if (null != dialog && isActivityAlive()) {
            // The positive button listener is set again before showing. It is the same
            // positiveClickListener passed to the builder.
            if (dialog instanceof AlertDialog){
                ((AlertDialog)dialog).setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        context.getString(R.string.reader_ok),
                        _positiveClickListener);
            }
            dialog.show();
            // The hasMessages check means calling show() again while MSG_AUTH_CHECK is still
            // queued does not queue a second purchase start.
            if(directStart && !handler.hasMessages(MSG_AUTH_CHECK)){//directStart時はそのまま購入フローへ進む
                handler.sendEmptyMessage(MSG_AUTH_CHECK);
            }
        }
    }

    /**
     * With directStart the coin check is skipped and show() is used. Otherwise coin info is
     * fetched asynchronously, and the callback picks a dialog.
     */
    public final void checkCoinsAndShow(final boolean willShowReadMoreConfirmDialog){
        if(directStart){
            show();
            return;
        }
        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
            @Override
            public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo data) {
                // In the callback, the checks run in order: missing coin data, then a missing item
                // or price, then a server error code. The first two dismiss silently and the third
                // shows the error dialog.
                if (data == null) {
                    Log.e("PUBLIS", "ContentBuyDlg::showIfHasEnoughCoinsToBuyContent onGetCoinInfo null");
                    Message msg = new Message();
                    msg.what = MSG_DISMISS;
                    handler.sendMessage(msg);
                    return;
                }

                final MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(contentId);
                if (onlineContentsListItem == null || onlineContentsListItem.getPrice() == null) {
                    Message msg = new Message();
                    msg.what = MSG_DISMISS;
                    handler.sendMessage(msg);
                    return;
                }

                // サーバーからのレスポンスが正しいかどうかをチェック
                if (response.result != CoinManager.CoinManagerResult.RESULT_OK) {
                    sendErrorCodeMessage(response.errorCode);
                    return;
                }

                // 所持コインが足りているかを判定
                final int totalCoins = data.getTotalCoins();
                // Integer.valueOf throws if the price string is not an integer.
                final int priceCoins = Integer.valueOf(onlineContentsListItem.getPrice());
                final boolean isEnoughWithBonus = onlineContentsListItem.extraCoinUsable && data.bonusCoins >= priceCoins;

                // In the read-more mode, the same sufficiency decision is deferred until the user
                // confirms in the read-more dialog.
                if (willShowReadMoreConfirmDialog) {// 続きを読むかの確認ダイアログを出す
                    if (isActivityAlive()) {
                        // Only one read-more dialog at a time. Both of its buttons clear the
                        // field.
                        if (null == readMoreDialog) {
                            readMoreDialog = MGDialogManager.showReadMoreConfirmDialog(
                                    ((Activity)context).getFragmentManager(),
                                    new ReadMoreConfirmDialog.OnButtonClickListener() {
                                        @Override
                                        public final void onPositiveClick() {
                                            readMoreDialog = null;
                                            // The totals captured when the dialog opened are used
                                            // here, not a fresh fetch.
                                            if (isEnoughWithBonus || totalCoins >= priceCoins) {
                                                // 所持コインが足りているのでコイン消費ダイアログを表示する。
                                                showCoinConsumptionDialog(onlineContentsListItem, totalCoins, priceCoins);
                                                return;
                                            }

                                            // 所持コインが足りていないのでコイン購入を促すダイアログを表示する
                                            if (!isActivityAlive() || null != coinLackDialog) {
                                                return;
                                            }

                                            // Each of the three buttons clears coinLackDialog and
                                            // logs one analytics event. The event name switches on
                                            // ViewerUtil.isFreeOrPayTag for the content ID.
                                            CoinLackDialog.CoinLackDialogClickListener listener =
                                                    new CoinLackDialog.CoinLackDialogClickListener() {
                                                        @Override
                                                        public final void onCancelClicked() {
                                                            coinLackDialog = null;

                                                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                                                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "cancel",
                                                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                                                        }

                                                        @Override
                                                        public final void onFreeCoinClicked() {
                                                            coinLackDialog = null;
                                                            coinManager.openFreeCoinPage((Activity)context);

                                                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                                                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "free_bonus_coin_tap",
                                                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                                                        }

                                                        @Override
                                                        public final void onPurchaseClicked() {
                                                            coinLackDialog = null;

                                                            // false means CoinPurchaseActivity starts without
                                                            // the coin-lack message.
                                                            Message msg = new Message();
                                                            msg.what = MSG_COIN_PURCHASE;
                                                            msg.obj = false;
                                                            handler.sendMessage(msg);

                                                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                                                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "proceed_to_purchase_coin",
                                                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                                                        }
                                                    };
                                            coinLackDialog = MGDialogManager.showCoinLackDialog((Activity)context, listener);
                                        }

                                        @Override
                                        public final void onNegativeClick() {
                                            readMoreDialog = null;
                                        }
                                    }, priceCoins);
                        }
                    }
                }else {
                    // Same decision as in the read-more path, taken right away without a read-more
                    // step.
                    if (isEnoughWithBonus || totalCoins >= priceCoins) {
                        // 所持コインが足りているのでコイン消費ダイアログを表示する。
                        showCoinConsumptionDialog(onlineContentsListItem, totalCoins, priceCoins);
                        return;
                    }

                    // 所持コインが足りていないのでコイン購入を促すダイアログを表示する
                    if (!isActivityAlive() || null != coinLackDialog) {
                        return;
                    }
                    // Same three-button handling as the lack dialog in the read-more path.
                    CoinLackDialog.CoinLackDialogClickListener listener = new CoinLackDialog.CoinLackDialogClickListener() {
                        @Override
                        public final void onCancelClicked() {
                            coinLackDialog = null;

                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "cancel",
                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                        }

                        @Override
                        public final void onFreeCoinClicked() {
                            coinLackDialog = null;
                            coinManager.openFreeCoinPage((Activity)context);

                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "free_bonus_coin_tap",
                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                        }

                        @Override
                        public final void onPurchaseClicked() {
                            coinLackDialog = null;

                            Message msg = new Message();
                            msg.what = MSG_COIN_PURCHASE;
                            msg.obj = false;
                            handler.sendMessage(msg);

                            String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                                    "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(event, "proceed_to_purchase_coin",
                                    onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
                        }
                    };
                    coinLackDialog = MGDialogManager.showCoinLackDialog((Activity)context, listener);
                }

            }
        });
    }

    /**
     * Shows the coin spending confirmation. Its positive button enters positiveClickListener,
     * which performs the purchase, and its negative button only logs.
     */
    public final void showCoinConsumptionDialog(final MGOnlineContentsListItem onlineContentsListItem, int totalCoins, int priceCoins){
        if (!isActivityAlive() || null != coinConsumptionDialog) {
            return;
        }

        // コイン消費ダイアログを表示する。
        final CoinConsumptionDialog.DialogOnClickListener queryClickListener = new CoinConsumptionDialog.DialogOnClickListener() {
            @Override
            public final void onNegativeClick() {
                coinConsumptionDialog = null;

                String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                        "read_episode_by_coin" : "read_by_coin";
                AnalyticsConfig.getAnalyticsAction().sendEvent(event, "cancel",
                        onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
            }

            @Override
            public final void onPositiveClick() {
                coinConsumptionDialog = null;
                positiveClickListener.onClick(null, 0);

                String event = ViewerUtil.isFreeOrPayTag(onlineContentsListItem.getContentsId()) ?
                        "read_episode_by_coin" : "read_by_coin";
                AnalyticsConfig.getAnalyticsAction().sendEvent(event, "read_by_coin",
                        onlineContentsListItem.getContentsId(), onlineContentsListItem.getName(), null, null);
            }
        };

        Resources resources = context.getResources();
        CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder((Activity)context);
        // The title formats the price with StringUtils.formatInteger and appends the item name.
        builder.dialogTitle = String.format(resources.getString(R.string.coin_dialog_volume_purchase_title), StringUtils.formatInteger(priceCoins), onlineContentsListItem.getName());
        builder.ownCoinText = resources.getString(R.string.coin_dialog_own_text);
        builder.ownCoinValue = StringUtils.formatInteger(totalCoins);
        builder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
        builder.positiveButtonText = resources.getString(R.string.coin_dialog_purchase_button);
        builder.cancelable = false;
        builder.clickListener = queryClickListener;

        final CoinConsumptionDialog dialog = MGDialogManager.showCoinConsumptionDialog(builder);

        // The positive button is enabled 500 ms after the dialog is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.setPositiveEnabled(true);
            }
        }, 500L);

        // Stored after showing so that the guard at the top blocks a second dialog until a button
        // clears it.
        coinConsumptionDialog = dialog;

        // Queues MSG_AUTH_CHECK in directStart mode, at most once while one is pending, just as
        // show() does.
        if(directStart && !handler.hasMessages(MSG_AUTH_CHECK)){
            handler.sendEmptyMessage(MSG_AUTH_CHECK);
        }
    }

    /**
     * Closes only dialog. In confirmation mode a spinner created later in progressDialog is not
     * closed here.
     */
    public final void dismiss() {
        if (null == dialog) {
            return;
        }

        if (isActivityAlive()) {
            dialog.dismiss();
        }
    }

    /**
     * Counts as showing if either the confirmation dialog or the spinner is visible.
     */
    public final boolean isShowing() {
        return (dialog != null && dialog.isShowing()) ||
                (progressDialog != null && progressDialog.isShowing());
    }
    
    /**
     * Only isFinishing is checked. A context that is not an Activity throws ClassCastException
     * here.
     */
    final boolean isActivityAlive() {
        final Activity activity = (Activity)context;
        if (activity.isFinishing()) {
            return false;
        }

        return true;
    }

    /**
     * Calls onReady before anything else, so requestInterface must be non-null on this path. A
     * true result from StoreUtils.startDownload is reported at once as success. On false, no
     * message is posted here.
     */
    private void startPurchaseDownload() {
        requestInterface.onReady(contentId);

        MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.getOnlineItem(contentId);
        if (onlineContentsListItem == null) {
            return;
        }

        purchasing = true;

        boolean isSuccess = StoreUtils.startDownload(context, onlineContentsListItem, purchaseContentsManager, databaseManager, syncManager, purchaseNotifyListener,
                new DownloadPlan(isStreaming,onlineContentsListItem.isFreeBundled(),false,true), false, false, fileManager, startDownloadListener, true, false,
                purchaseProcess);
        if (!isSuccess) {
            ViewerStarter.isFeatureDisabled();
            return;
        }
        sendCompleteMessage();// 購入完了通知
    }

    /**
     * Success is posted rather than handled inline, so onSuccess runs on the handler's thread.
     */
    private void sendCompleteMessage() {
        Message msg = new Message();
        msg.what = MSG_SUCCESS;
        handler.sendMessage(msg);
    }

    /**
     * The code travels in arg1 and is shown by MSG_ERROR_CODE through showErrorCodeDialog.
     */
    private void sendErrorCodeMessage(int errorCode) {
        Message msg = new Message();
        msg.what = MSG_ERROR_CODE;
        msg.arg1 = errorCode;
        handler.sendMessage(msg);
    }
}
