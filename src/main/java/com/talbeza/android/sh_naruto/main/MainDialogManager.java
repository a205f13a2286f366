/*
 * Serializes MainActivity's dialogs so that at most one is shown at a time, in the priority order
 * of MainDialogConfig's list. An item moves from WAITING_REQUEST to RECEIVED_REQUEST on a show
 * request or to DONE_REQUEST on a skip. showNextDialogIfNecessary then marks the chosen item
 * SHOWING_DIALOG and calls its listener. No method here moves an item out of SHOWING_DIALOG except
 * resetDialogStatuses and setDialogRequestable, so a dialog being shown holds back every later one
 * until one of them is called. All state lives in static fields, and the singleton instance serves
 * only onResume.
 */
package com.talbeza.android.sh_naruto.main;

import android.util.Log;

import java.util.List;

/**
 * MainActivity で表示するダイアログを管理するクラス\n
 * 特定のタイミングで特定のダイアログが表示されるようにする
 *
 */
public class MainDialogManager {

    // ダイアログに対して表示リクエストを送るときに受け取る.
    public static interface ShowDialogInterface {
        void onShow();
    }

    // dialog の「現状」
    static enum DialogStatus {
        WAITING_REQUEST,  // show or skip のリクエストを待っている状態.
        RECEIVED_REQUEST,  // すでに dialog の show のリクエストを受け取っていて、次表示するダイアログ（単一）を待っている状態.
        SHOWING_DIALOG,  // すでに dialog は展開されている状態.
        DONE_REQUEST  // show or skip のリクエストがおこなわれた後の状態.
    }

    public static class DialogItem {
        final MainDialogConfig.MainDialogType type;  // どの内容のダイアログか
        /**
         * Replaced on each show request, and called once when the item becomes SHOWING_DIALOG.
         */
        ShowDialogInterface showListener;  // ダイアログを表示できる時に受け取るインターフェース
        DialogStatus status;  // dialog の「現状」

        public DialogItem(MainDialogConfig.MainDialogType type) {
            this.type = type;
            this.showListener = null;
            status = DialogStatus.WAITING_REQUEST;
        }
    }

    private static final MainDialogManager instance = new MainDialogManager();

    public static MainDialogManager getInstance() {
        return instance;
    }

    private MainDialogManager() {  // 唯一のコンストラクタ. Singleton.
    }

    /**
     * 全てのダイアログの状態を WaitRequest にする
     */
    public static void resetDialogStatuses() {
        List<DialogItem> dialogItems = MainDialogConfig.getDialogItems();
        for (DialogItem item : dialogItems) {
            item.status = DialogStatus.WAITING_REQUEST;
        }
    }

    /**
     * 指定したダイアログの表示を要求する\n
     * 表示できるようになった時点で、引数で渡された ShowDialogInterface の onShow が呼ばれる\n
     *
     * @param targetType  表示したいダイアログの種類
     * @param showDialog  ダイアログ表示の許可が出たときに受け取る引数
     */
    public static void requestShowDialog(MainDialogConfig.MainDialogType targetType, ShowDialogInterface showDialog) {
        if (targetType == null) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog some parameters are null");
            return;
        }
        DialogItem targetDialog = MainDialogConfig.findDialogItem(targetType);
        if (targetDialog == null) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog non supported dialog type : " + targetType);
            return;
        }

        // A repeat request on a dialog that is already RECEIVED_REQUEST only replaces its
        // listener. A request on a DONE_REQUEST dialog opens it up again for showing.
        if (targetDialog.status == DialogStatus.SHOWING_DIALOG) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog dialog with type : " + targetType + " has been already shown");
            return;
        }

        targetDialog.status = DialogStatus.RECEIVED_REQUEST;
        targetDialog.showListener = showDialog;
        showNextDialogIfNecessary();
    }

    /**
     * 指定したダイアログの表示をスキップする\n
     * すでにダイアログの表示を要求している状態の場合は意味を持たない\n
     *
     * @param targetType  スキップしたいダイアログの種類
     */
    public static void requestSkipDialog(MainDialogConfig.MainDialogType targetType) {
        if (targetType == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog type is null");
            return;
        }

        DialogItem targetDialog = MainDialogConfig.findDialogItem(targetType);
        if (targetDialog == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog non supported dialog type : " + targetType);
            return;
        }

        // A skip takes effect only from WAITING_REQUEST, and a request to show is never cancelled
        // by it.
        switch (targetDialog.status) {
            case WAITING_REQUEST:
                targetDialog.status = DialogStatus.DONE_REQUEST;
                break;
            case RECEIVED_REQUEST:
            case SHOWING_DIALOG:
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog with type : " + targetType + " has already been requested to show.");
                return;
            case DONE_REQUEST:
                return;
            default:
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog."
                        + " Status of dialog : " + targetDialog.type + " is invalid. Status = " + targetDialog.status);
                return;
        }
        // Skipping a dialog of higher priority can unblock a request of lower priority, so the
        // queue is checked again.
        showNextDialogIfNecessary();
    }

    /**
     * ダイアログの表示をするか、スキップするかを変える\n
     * 逐一リクエストをしなくても、表示の設定を一度で行いたい場合に使う\n
     * この関数を true でコールした後、もう一度 false でコールすればダイアログの表示はスキップされる\n
     *
     * @param targetType  設定したいダイアログの種類
     * @param requestable ダイアログを表示するか、スキップするか
     */
    public static void setDialogRequestable(MainDialogConfig.MainDialogType targetType, boolean requestable) {
        // A null or unregistered type changes nothing here, but the queue is still checked below.
        DialogItem targetDialog = MainDialogConfig.findDialogItem(targetType);
        if (targetDialog != null) {
            // The status is overwritten whatever it was before, even from SHOWING_DIALOG or
            // RECEIVED_REQUEST.
            targetDialog.status = requestable ? DialogStatus.WAITING_REQUEST : DialogStatus.DONE_REQUEST;
        }
        showNextDialogIfNecessary();
    }

    /**
     * MainActivity の再開時に、保留中のリクエストがあれば次のダイアログを表示する
     */
    public void onResume() {
        showNextDialogIfNecessary();
    }

    // 優先順に見て、表示中のダイアログがなければ次のダイアログを表示する。
    static void showNextDialogIfNecessary() {
        DialogItem nextDialog = null;
        // 優先順に並んでいるので、前から順にみればOK.
        for (DialogItem dialogItem : MainDialogConfig.getDialogItems()) {
            // Example: with EULA DONE_REQUEST, TUTORIAL RECEIVED_REQUEST and FORCE_SIGNIN
            // WAITING_REQUEST, TUTORIAL is picked and the later waiting item is passed over. If
            // EULA were WAITING_REQUEST, the method would return before looking at anything else.
            // A SHOWING_DIALOG item anywhere in the list stops the whole pass.
            switch (dialogItem.status) {
                case WAITING_REQUEST:
                    if (nextDialog == null) {
                        // より優先度の高いダイアログがリクエスト待ちなので、まだ表示しない。
                        return;
                    } else {
                        break;  // 表示するダイアログは既に選ばれているので、次のループへ
                    }
                case RECEIVED_REQUEST:
                    // 表示するダイアログは1つだけなので、優先順で最初の一つを選ぶ。
                    if (nextDialog == null) {
                        nextDialog = dialogItem;
                    }
                    break;
                case SHOWING_DIALOG:
                    // すでに表示中のダイアログがあるので、リクエストを受けているダイアログは待機状態に。
                    return;
                case DONE_REQUEST:  // すでにリクエストに対して対処済みなので、無視してもいい
                    break;
                default:
                    Log.e("PUBLIS", "MainDialogManager:showNextDialogIfNecessary() invalid status for dialog with type : " + dialogItem.type);
                    break;  // 無視して、次のループへ
            }
        }

        // nextDialog の status を更新してから、リクエストを送る。
        if (nextDialog == null) {
            return;
        }
        // The status is set before onShow so that a nested call made from onShow sees
        // SHOWING_DIALOG and does not open a second dialog.
        nextDialog.status = DialogStatus.SHOWING_DIALOG;
        nextDialog.showListener.onShow();
    }
}
