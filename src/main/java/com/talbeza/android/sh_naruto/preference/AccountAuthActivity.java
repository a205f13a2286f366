/*
 * Hosts the account authentication screens as a stack of scene views inside one FrameLayout,
 * driven by a scene controller whose class name is read from a string resource. On creation it
 * does one of three things: it closes after an alert when an order request is pending and the
 * controller can't handle the intent; it waits behind a progress dialog, re-checking the sync,
 * download and contents managers until all are idle; or it builds the content view at once. Scene
 * handlers call its protected helpers to switch or pop scenes, validate input, show alerts,
 * progress, date, choice and two-button dialogs, and fetch the device list through an
 * AccountAuthConnection whose result reaches them through an Observable. The dialog helpers
 * dismiss any shown dialog and progress dialog before showing a new one. When it finishes or is
 * destroyed it sends a package-only finish broadcast once.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.util.AnimationUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthActivity extends CustomActivity {

    /**
     * The most recent alert, date or choice dialog; it is replaced each time a helper shows a new
     * one, and onDestroy dismisses it.
     */
    private Dialog dialog = null;
    /**
     * The current progress dialog, set to null once dismissed, so at most one is tracked.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Root container for all scene views, stacked in child order with the top scene last; it stays
     * null until initContentView runs, which is also what keeps that method from running twice.
     */
    FrameLayout contentLayout;

    // アカウント認証用コネクションハンドラ
    AccountAuthConnection connection;
    // コンテンツ所有状態管理マネージャ
    MGPurchaseContentsManager contentsManager;
    // アカウント・サイレントサインインマネージャ
    MGAccountManager accountManager;
    // ネットワークマネージャ
    NetworkConnection networkConnection;
    // 同期・初期化処理用マネージャ
    SyncManager syncManager;
    // ダウンロード管理マネージャ
    MGDownloadManager downloadManager;
    // サービス状態監視マネージャ
    MGDownloadServiceManager downloadServiceManager;
    // コントローラ
    AccountAuthSceneController sceneController;
    // ハンドラ
    final Handler handler = new Handler();

    /** ActivityFinish が送信されたか */
    private boolean finishBroadcastSent = false;

    /** 同期待ち中に登録している監視 */
    private Observer syncObserver = null;

    /**
     * Delegates to the controller, which must already have its activity set by initContentView.
     */
    protected final void switchScene(Class<?> controllerClass, Object data) {
        sceneController.switchScene(controllerClass, data);
    }

    /**
     * 現在のシーンのViewを取り除き、シーンを一つ戻す
     * @return シーンが残っていなければtrue
     */
    protected final boolean popView() {
        // Removes the current handler's inflateCount views from the end of the stack. For example,
        // with 5 children and inflateCount 2, indices 4 and 3 are removed and index 2 is brought
        // to the front; the index check skips removals when fewer children exist than were
        // counted.
        int childCount = contentLayout.getChildCount();
        int viewCount = sceneController.getCurrentHandler().inflateCount;
        for (int i = 0; i < viewCount; i++) {
            if (i < childCount) {
                removeContentView(contentLayout.getChildAt(childCount - 1 - i));
            }
        }
        // Re-shows the new top view, since it may have been hidden or animated away when the
        // popped scene was shown.
        int remainingCount = contentLayout.getChildCount();
        if (remainingCount > 0) {
            bringViewToFront(contentLayout.getChildAt(remainingCount - 1));
        }
        // The handler is popped only after its views are gone, so the loop above still reads the
        // inflateCount of the scene being closed.
        sceneController.popHandler();
        return sceneController.handlers.size() == 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ローカルマネージャを所得
        PBApplication app = (PBApplication) this.getApplication();
        // コンテンツ所有状態管理マネージャ
        contentsManager = app.getContentsManager();
        // 同期・初期化処理用マネージャ
        syncManager = app.getSyncManager();
        // ダウンロード管理マネージャ
        downloadManager = app.getDownloadManager();
        // サービス状態監視マネージャ
        downloadServiceManager = app.getDownloadServiceManager();
        // アカウント・サイレントサインインマネージャ
        accountManager = app.getAccountManager();
        // ネットワークマネージャ
        networkConnection = app.getNetworkConnection();
        // アカウント認証用コネクションハンドラ
        String deviceId_2 = app.getDeviceId_2();
        // The connection is built on every create, before the scene controller exists, so scenes
        // can use it as soon as they start.
        connection = new AccountAuthConnection(this, deviceId_2, app.getAccountManager());
        // コントローラーを初期化 (クラス名はリソースで指定される)
        if (sceneController == null) {
            try {
                // The class name is the package name joined with the resource string, so the
                // resource must hold the rest of a fully qualified name, including its leading
                // dot. A class of the wrong type fails at the cast and is not caught here.
                sceneController = (AccountAuthSceneController) Class.forName(getPackageName()
                        + getResources().getString(R.string.accountauth_scene_controller)).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":"
                        + (e.getMessage() != null ? e.getMessage() : ""));
                e.printStackTrace();
            } finally {
                // Any failure above is only logged by the catch block; this check turns it into a
                // RuntimeException, so the activity never runs without a controller.
                if (sceneController == null) {
                    throw new RuntimeException("AccountAuthActivity :failed to create instance of mController.");
                }
            }
        }

        boolean flag = true;
        // Only when the controller cannot handle the launching intent does a pending order request
        // block the screen; both dialog buttons close the activity, and the content view is never
        // built.
        if (!sceneController.canHandleIntent(getIntent()) && contentsManager.hasOrderingRequest()) {
            // 注文リクエスト処理中の場合はメッセージを表示して画面を閉じる
            showResourceAlert(
                    R.string.accountauth_msg_cancel_request_ordering,
                    new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                        @Override
                        public void onConfirm() {
                            AccountAuthActivity.this.finish();
                        }
                        @Override
                        public void onCancel() {
                            AccountAuthActivity.this.finish();
                        }
                    });
            flag = false;
        } else if (!isSyncFinished()) {
            // 同期処理中
            final Observer observer = new Observer() {
                // Runs on the main handler once waiting ends; the isFinishing check keeps views
                // from being built after the user cancelled the progress dialog.
                final Runnable showContentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (!isFinishing()) {
                            initContentView();
                        }
                    }
                };
                // Polls the managers: it resumes their pending work, then either stops waiting or
                // schedules another check.
                final Runnable checkSyncRunnable = new Runnable() {
                    @Override
                    public void run() {
                        syncManager.resume();
                        contentsManager.resumePendingTasks();
                        downloadManager.resumePendingRequests();
                        if (isSyncFinished()) {
                            finishWaiting();
                        } else {
                            // 終了待ち
                            postDelayedUpdate();
                        }
                    }
                };
                // 監視を解除して画面を表示する
                private void finishWaiting() {
                    // The observer detaches itself from all three managers before showing content,
                    // so later notifications schedule no further checks.
                    syncManager.removeObserver(this);
                    contentsManager.deleteObserver(this);
                    downloadServiceManager.deleteObserver(this);
                    // Removing before posting keeps at most one queued showContentRunnable.
                    handler.removeCallbacks(showContentRunnable);
                    handler.post(showContentRunnable);
                }
                void postDelayedUpdate() {
                    // Debounces the checks: each notification cancels any queued check and
                    // restarts the one-second delay. Notifications at 0 ms and 500 ms produce a
                    // single check at 1500 ms.
                    handler.removeCallbacks(checkSyncRunnable);
                    handler.postDelayed(checkSyncRunnable, 1000);
                }
                @Override
                public void update(Observable observable, Object data) {
                    // Every branch ends in the same delayed re-check, because the decision always
                    // comes from isSyncFinished and never from the notification's contents; the
                    // branches only filter out failed contents-list and non-finished download
                    // notifications.
                    if (data instanceof SyncNotifyData) {
                        // すべての同期処理の終了
                        postDelayedUpdate();
                        return;
                    }
                    // A contents-list result that did not succeed schedules no check here; later
                    // notifications or an already queued check still drive the polling.
                    if (data instanceof ObserverNotificationInfo
                            && ((ObserverNotificationInfo) data).observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        // コンテンツリストの同期完了
                        if (((ObserverNotificationInfo) data).contentsListReceivedInfo.succeeded) {
                            // 正常終了なら処理待ち
                            postDelayedUpdate();
                        }
                        return;
                    }
                    if (data instanceof ObserverNotificationInfo
                            && ((ObserverNotificationInfo) data).observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        // Only the downloaded notify type triggers a re-check; other download
                        // progress notices are ignored.
                        if (((ObserverNotificationInfo) data).downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                            // ダウンロード終了
                            postDelayedUpdate();
                        }
                        return;
                    }
                    // その他の通知でも再確認する
                    postDelayedUpdate();
                }
            };
            // Kept in a field so that onDestroy can detach the observer if the activity goes away
            // while still waiting.
            syncObserver = observer;
            syncManager.addObserver(observer);
            contentsManager.addObserver(observer);
            downloadServiceManager.addObserver(observer);
            // Cancelling the wait detaches the observer and finishes the activity; the true flag
            // is passed on to the dialog factory as its isGuardDismiss setting.
            showProgressDialog(getString(R.string.accountauth_msg_stay_aminuts), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    syncManager.removeObserver(observer);
                    contentsManager.deleteObserver(observer);
                    downloadServiceManager.deleteObserver(observer);
                    finish();
                }
            }, true);
            // Posted so the managers resume after onCreate returns; the nested post then calls
            // update with null data, which falls through to the generic branch and starts the
            // first delayed check even when no manager sends a notification.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncManager.resume();
                    contentsManager.resumePendingTasks();
                    downloadManager.resumePendingRequests();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.update(null, null);
                        }
                    });
                }
            });
            flag = false;
        }
        // When waiting or closing, content is built later by showContentRunnable, or not at all.
        if (!flag) {
            return;
        }

        // 同期処理中、ダイアログ表示待ちでない場合は画面初期化
        initContentView();

    }

    /**
     * Scene初期設定
     */
    final void initContentView() {
        // Guards against a second build, for instance when the sync wait ends after the content
        // view already exists.
        if (this.contentLayout != null) {
            return;
        }
        this.contentLayout = new FrameLayout(this);
        this.setContentView(this.contentLayout);

        // The activity is set before startFromIntent, so the first scene can already call back
        // into this activity.
        this.sceneController.setActivity(this);
        // 初期化シーン
        this.sceneController.startFromIntent((Intent)getIntent());
    }

    /**
     * ActivityFinishをブロードキャスト
     */
    private void sendFinishBroadcast() {
        // Both onPause, when finishing, and onDestroy call this method; the flag limits the
        // broadcast to one per activity instance.
        if (finishBroadcastSent) {
            return;
        }
        Intent intent = new Intent(AccountAuthDefine.AccountAuthActivity_ACTION_ACTIVITY_FINISH);
        // Restricting to this package keeps the finish notice from reaching other apps' receivers.
        intent.setPackage(getPackageName());    // 本packageに対してのみ送信する
        sendBroadcast(intent);
        finishBroadcastSent = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current scene's handler gets the back key first; if it doesn't consume it, one view
        // of the scene is unwound, and the key reaches the superclass only once no handlers
        // remain.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // 現在のハンドラがない場合はそのまま抜ける
            AccountAuthSceneHandler currentSceneHandler = this.sceneController.getCurrentHandler();
            if( null != currentSceneHandler ){
                //戻るボタン押下時
                if(currentSceneHandler.onKeyEvent(event)){
                    return true;
                }
                // Uses the handler's own activity reference for the view stack and controller; the
                // child count is read before any view is removed.
                AccountAuthActivity activity = currentSceneHandler.getActivity();
                int childCount = activity.contentLayout.getChildCount();
                int viewCount = activity.sceneController.getCurrentHandler().inflateCount;
                boolean popHandler = false;
                View removeView = null;
                View showView;
                // With several views in the scene, only its top view is removed and the handler
                // stays. For example, with 3 children and viewCount 2, index 2 is removed, index 1
                // is shown, and inflateCount drops to 1.
                if (viewCount > 1) {
                    removeView = activity.contentLayout.getChildAt(childCount - 1);
                    showView = activity.contentLayout.getChildAt(childCount - 2);
                } else if (viewCount == 1) {
                    removeView = activity.contentLayout.getChildAt(childCount - 1);
                    showView = null;
                    if (childCount > 1) {
                        showView = activity.contentLayout.getChildAt(childCount - 2);
                    }
                    popHandler = true;
                } else if (viewCount == 0) {
                    // A scene with no views of its own removes nothing and is popped directly.
                    showView = null;
                    popHandler = true;
                } else {
                    showView = null;
                }
                // Both calls ignore null views, which covers the cases where nothing is removed or
                // shown.
                activity.removeContentView(removeView);
                bringViewToFront(showView);
                if (popHandler) {
                    activity.sceneController.popHandler();
                }
                activity.sceneController.handlers.size();
                // Decrements the handler captured before any pop, so its count tracks the views
                // just removed even when it has left the controller.
                currentSceneHandler.inflateCount--;
                // Returns true to swallow the key while scenes remain; otherwise the superclass
                // handles back.
                if( this.sceneController.handlers.size() > 0 ){
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the finish broadcast as soon as the activity is finishing, without waiting for
        // onDestroy.
        if (this.isFinishing()) {
            sendFinishBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ダイアログがあれば消去する
        dismissDialog();
        // プログレスがあれば消去する
        dismissProgressDialog();
        // 同期待ちの監視と確認処理を解除する
        if (syncObserver != null) {
            // Detaches the sync-wait observer and then drops all queued runnables, so no poll or
            // content build runs after destruction.
            syncManager.removeObserver(syncObserver);
            contentsManager.deleteObserver(syncObserver);
            downloadServiceManager.deleteObserver(syncObserver);
            syncObserver = null;
        }
        handler.removeCallbacksAndMessages(null);
        // コネクションを破棄
        this.connection = null;
        // マネージャを破棄
        this.accountManager = null;
        // Covers destruction without a finishing pause; the flag stops a second send.
        sendFinishBroadcast();
    }

    /** 同期・ダウンロード等の処理がすべて終わっているか */
    final boolean isSyncFinished() {
        // Returns false as soon as any of the three sync types is running, a download request is
        // pending, or the contents manager is busy; the download-all sync is checked last.
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
            return false;
        }
        if (downloadManager.hasPendingRequests()) {
            return false;
        }
        if (contentsManager.isProcessing()) {
            return false;
        }
        return !syncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
    }

    /** 入力に問題がある場合はstringResIdで示すメッセージを表示しfalseを返す */
    protected final boolean checkMailAddress(String mailAddress) {
        // Null and empty input show the same missing-address message; only non-empty input reaches
        // the format check.
        if (mailAddress == null) {
            showResourceAlert(R.string.accountauth_error_no_mailaddress, null);
            return false;
        }
        if (mailAddress.length() == 0) {
            showResourceAlert(R.string.accountauth_error_no_mailaddress, null);
            return false;
        }
        // Uses the platform e-mail pattern, which must match the whole string.
        if (!Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches()) {
            showResourceAlert(R.string.accountauth_error_not_mail_format, null);
            return false;
        }
        return true;
    }

    /** 入力に問題がある場合はstringResIdで示すメッセージを表示しfalseを返す */
    protected final boolean checkPin(String pin) {
        // Only presence is checked, so a PIN of any length or content passes once it is non-empty.
        if (pin == null) {
            showResourceAlert(R.string.accountauth_error_no_pin, null);
            return false;
        }
        if (pin.length() == 0) {
            showResourceAlert(R.string.accountauth_error_no_pin, null);
            return false;
        }
        return true;
    }

    protected final View getTopView() {
        // Returns the last child, which is the front-most scene view; an empty layout yields null.
        return this.contentLayout.getChildAt(contentLayout.getChildCount() - 1);
    }

    /**
     * 渡されたViewのアニメーションをリセットし、コンテンツから取り除く。
     * @param view 取り除くView
     */
    private void removeContentView(View view) {
        if (view == null) {
            return;
        }
        // Resets the animation first so a running animation does not keep drawing the view after
        // removal.
        AnimationUtils.resetAnimation(view);
        contentLayout.removeView(view);
    }

    private static void bringViewToFront(View view) {
        if (view == null) {
            return;
        }
        AnimationUtils.resetAnimation(view);
        // Brings the view to the top of the FrameLayout and makes it visible again, undoing any
        // earlier hiding.
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
    }

    protected final void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The keyboard is hidden for the window that holds the given view.
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	/**
     * ポップアップで表示する汎用メッセージ</br>
     * イベント無し
     * @param message 表示するメッセージ
     */
	public final void showMessage(String message) {
	    // Shown as a progress dialog with no cancel listener and a false guard flag; it replaces
	    // any open dialog.
	    showProgressDialog(message, null, false);
	}

    private void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener, boolean isGuardDismiss) {
        // Both kinds of dialog are cleared first, so a progress dialog never appears over an
        // alert.
        dismissDialog();
        dismissProgressDialog();
        // The new dialog replaces the tracked one; the cancel listener is passed on to the dialog
        // factory.
        this.progressDialog = MGDialogManager.createCancelableProgressDialog(this, message, isGuardDismiss, cancelListener);

        this.progressDialog.show();
    }

    protected final void dismissProgressDialog() {
        // Safe to call with no dialog; the field is cleared in every case.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected final void showErrorByCode(String response, int responseCode, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // Each listed negative code selects a fixed message resource, combined with the server
        // response text; unlisted codes fall to the generic cannot-connect message.
        switch (responseCode) {
        case -103:
            showErrorResourceWithMessage(R.string.accountauth_error_not_matched_email_or_password, response, listener);
            break;
        case -113:
            showErrorResourceWithMessage(R.string.accountauth_error_reached_limit_of_changing, response, listener);
            break;
        case -104:
            showErrorResourceWithMessage(R.string.network_error_account_lock, response, listener);
            break;
        case -112:
            showErrorResourceWithMessage(R.string.accountauth_error_device_registration_limit, response, listener);
            break;
        case -119:
            showErrorResourceWithMessage(R.string.accountauth_error_email_parameter_mismatch, response, listener);
            break;
        case -24:
            dismissProgressDialog();
            dismissDialog();
            this.dialog = MGDialogManager.showMaintenanceDialog(this, listener);
            break;
        case -17:
            dismissProgressDialog();
            dismissDialog();
            this.dialog = MGDialogManager.showVersionUpDialog(this, listener);
            break;
        // Shows no dialog; the listener's confirm runs at once, as if the user had pressed OK.
        case -999:
        {
            if (listener != null) {
                listener.onConfirm();
            }
        }
            break;
        default:
            showErrorResourceWithMessage(R.string.accountauth_error_cant_connect, response, listener);
            break;
        }
    }

    /**
     * 指定されたエラーメッセージとResIDをGUI表示用に結合して表示
     * @param msgResId エラーメッセージのリソースID
     * @param errorMessage エラーメッセージ
     * @param listener 押下時のリスナー
     */
    protected final void showErrorResourceWithMessage(int msgResId, String errorMessage, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // Looks up the resource text and passes it, with the raw error text, to the pair
        // formatter.
        String msg = getResources().getString(msgResId);
        showErrorMessagePair(msg, errorMessage, listener);
    }

    /**
     * 指定されたエラーメッセージ2種をGUI表示用に結合して表示
     * @param prefixMsg エラーメッセージの前半
     * @param errorMessage エラーメッセージ
     * @param listener 押下時のリスナー
     */
    protected final void showErrorMessagePair(String prefixMsg, String errorMessage, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // The prefix and the error text are joined by MGDialogManager.formatWithSuffix before
        // display.
        showAlert(MGDialogManager.formatWithSuffix(prefixMsg, errorMessage), listener);
    }

    /**
     * 指定されたResIDをGUI表示用に結合して表示
     * @param msgResId メッセージのリソースID
     * @param listener 押下時のリスナー
     */
    protected final void showResourceAlert(int msgResId, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        String msg = getResources().getString(msgResId);
        showAlert(msg, listener);
    }

    private void showAlert(String message, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // Every single-button alert uses the OK label from resources and replaces any progress or
        // other dialog.
        String btnName = getResources().getString(R.string.signin_btn_ok);
        dismissProgressDialog();
        dismissDialog();
        this.dialog = MGDialogManager.showCancelableSingleBtnAlert(this, message, btnName, true, listener);
    }

    /**
     * 登録解除に失敗したことを示すダイアログを表示
     */
    protected final void showUnregistrationError(MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
        // Shown through a different factory method than showAlert, and without the cancelable flag
        // argument that showAlert passes.
        String message = this.getString(R.string.accountauth_error_unregistration_failed);
        String btnName = getResources().getString(R.string.signin_btn_ok);
        dismissProgressDialog();
        dismissDialog();
        this.dialog = MGDialogManager.showSingleBtnAlertWithCancel(this, message, btnName, listener);
    }


    /**
     * Same as showTwinButtonDialogWithFlag with defaultChecked set to true.
     */
    protected final void showTwinButtonDialog(Context context, String cancel, String other, String msg, final MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
        showTwinButtonDialogWithFlag(context, cancel, other, msg, true, listener);
    }

    protected final void showTwinButtonDialogWithFlag(Context context, String cancel, String other, String msg, boolean defaultChecked, final MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
        this.dismissProgressDialog();
        this.dismissDialog();
        // The caller's context is used to build the dialog, while the result is still tracked as
        // this activity's dialog.
        this.dialog = MGDialogManager.buildTwinBtnDialog(context, cancel, other, msg, true, defaultChecked, listener);
    }

    /** 複数のシーンから利用する場合 */
    protected final void showDatePicker(final String title, Date date, DatePickerDialog.OnDateSetListener onDateSetListener) {
        dismissProgressDialog();
        dismissDialog();

        // A null date is not handled here; the caller must pass one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, as DatePickerDialog expects, so the month is passed through
        // unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, onDateSetListener, year, month, day);
        // A custom title view is used only for a non-empty title; otherwise the dialog keeps its
        // default title.
        if (title != null && !title.equals("")) {
            View titleView = getLayoutInflater().inflate(R.layout.datepicker_dialog_title, null);
            TextView textView = (TextView) titleView.findViewById(R.id.datepicker_dialog_title);
            textView.setText(title);
            dialog.setCustomTitle(titleView);
        }
        // The dialog is registered with MGDialogManager before it is shown.
        MGDialogManager.registerDialogContext(dialog, this);
        dialog.show();
        // The dialog is tracked only after it has been shown, so dismissDialog can close it later.
        this.dialog = dialog;
    }

    /** 複数のシーンから利用する場合 */
    protected final void showChoiceDialog(String title, CharSequence[] items, int checkedItem, DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener cancelListener) {
        // The OK label comes from resources; the checked item index goes unchanged to the
        // single-choice dialog factory.
        String okText = this.getString(R.string.MGV_DLG_LABEL_OK);
        dismissProgressDialog();
        dismissDialog();
        dialog = MGDialogManager.showSingleChoiceDialog(this, title, items, checkedItem, okText, posListener, cancelListener);
    }

    /**
     * 端末一覧の取得を開始し、結果を通知するExecutorを返す
     */
    protected final DeviceListAsyncTaskExecutor listDevices(String nickName, String device) {
        // The executor is returned before the request completes; callers observe it to get the
        // result.
        final DeviceListAsyncTaskExecutor executor
            = new DeviceListAsyncTaskExecutor();
        executor.devicesData = null;
        AccountAuthConnection conn = connection;
        AccountAuthConnection.ConnectionResultListener listener = executor.createResultListener();
        AccountAuthConnection.ListDevicesExector request = conn.new ListDevicesExector();
        // The request parameters are keyed by number: key 1 holds the device and key 0 the
        // nickname.
        HashMap params = new HashMap();
        params.put(1, device);
        params.put(0, nickName);
        // Runs the request as an async task on the connection captured in the local variable.
        conn.new AccountAuthConnTask().execute(request, listener, params);
        return executor;
    }

    /**
     * Overrides with an empty body, so this activity takes no action when this callback fires.
     */
    @Override
    public final void closeOnAccountChange() {}

    /** 端末一覧の取得結果をObserverへ通知する */
    protected class DeviceListAsyncTaskExecutor extends Observable {

        // 端末一覧のレスポンスデータ
        int responseCode;
        /**
         * Stays null until a result arrives; addObserver checks it to decide whether to replay the
         * result.
         */
        AccountAuthConnection.ListDevicesResponseData devicesData = null;

        /** 取得結果を保持してObserverへ通知するリスナーを作成 */
        AccountAuthConnection.ConnectionResultListener createResultListener() {
            // The listener stores the response code and data, then notifies all current observers
            // with the data.
            return new AccountAuthConnection.ConnectionResultListener() {
                @Override
                public void onResult(String response, int responseCode, Object data) {
                    devicesData = (AccountAuthConnection.ListDevicesResponseData)data;
                    DeviceListAsyncTaskExecutor.this.responseCode = responseCode;
                    // setChanged is required before notifyObservers, or no observer is called;
                    // clearChanged resets the flag afterwards.
                    setChanged();
                    notifyObservers(devicesData);
                    clearChanged();
                }
            };
        }

        /**
         * Late subscribers still get the result: an observer added after the response arrives is
         * updated at once.
         */
        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);
            // A response with null data is never replayed, so late observers of such a result hear
            // nothing.
            if (devicesData != null) {
                observer.update(this, devicesData);
            }
        }
    }
}
