/*
 * Tracks one content item's purchase and download state as a small state machine and derives the
 * two list buttons and the next viewer action from it. Each ContentsStatus value has exactly one
 * ContentsActionStatus object, built in the constructor, and currentActionStatus points at one of
 * them. Transitions only move that pointer and rewrite the target's DoActionType, so button
 * changes made on an object are still there when the machine returns to it. Callers drive it with
 * handleEvent, changeStatus, refreshStatus and setReadable, then read getContentsStatus, the two
 * button getters and getDoActionType. The optional status source supplies the purchase flag and
 * content ID, and the optional listener hears about changes while this object's monitor is held.
 */
package com.talbeza.android.sh_naruto.common;

/**
 * コンテンツ一覧にてコンテンツの状態を管理するためのクラス。
 * コンテンツの状態は購入済み、未購入等があり、それをボタンの状態等でアプリケーションのユーザーに知らせるために使用する。
 */
public class ContentsListStatus {

    /**
     * コンテンツの購入状態・ダウンロードの状態をまとめた情報を扱うための列挙型。
     *
     */
    public enum ContentsStatus {
        /** コンテンツは非購入でローカルにDLの情報は無い */
        NOPURCHASED_NODOWNLOADED,
        /** コンテンツは購入済だが非DLの状態 */
        PURCHASED_AND_NODOWNLOADED,
        /** コンテンツDL済  */
        PURCHASED_AND_DOWNLOADED,
        /** コンテンツDL中（進捗ダウンロードを除く） */
        CONTENTS_DOWNLOADING,
        /** コンテンツ進捗ダウンロード中 */
        CONTENTS_PROGRESSIVE_DOWNLOADING,
        /** 進捗ＤＬ中(LOOKINSIDEインデックス) */
        LOOKINSIDE_PROGRESSIVE_DOWNLOADING,
        /** DL中(LOOKINSIDEインデックス) */
        LOOKINSIDE_DOWNLOADING,
        /** DL済(LOOKINSIDEインデックス) */
        LOOKINSIDE_DOWNLOADED,
        /** オンデマンドダウンロード待機 */
        DOWNLOAD_WAITING,
        /** オンデマンドダウンロード通知待機 */
        DOWNLOAD_NOTIFY_WAITING,
        /** コンテンツDLキューイング中 */
        CONTENTS_DOWNLOAD_QUEUING,
        /** LOOKINSIDEコンテンツDLキューイング中 */
        LOOKINSIDE_DOWNLOAD_QUEUING,
        /** 先読みダウンロード通知待機 */
        LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
    }

    /**
     * 操作時に設定されたり、イベントにより変更されるボタンの表示用ステータスを表す列挙型
     *
     */
    public enum ButtonStatus {
        /** 表示しない */
        NONE,
        /** 通常 */
        NORMAL,
        /** ダウンロードボタンとして表示 */
        DOWNLOAD,
        /** ダウンロード中ボタンとして表示 */
        DOWNLAODING,
        /** 購入済ボタンとして表示 */
        ALREADY_PURCHASED,
        /** よみもののボタンとして表示 */
        READ,
        /** 処理待ちとして表示 */
        WAITING,
    }

    /**
     * 状態変更を行うイベント種を表す列挙型<br>
     */
    public enum ActionEventType {
        /**
         * 「ご購入」ボタンをタップ
         */
        PUSH_PRICE_BUTTON,
        /**
         * 「なかみ見」ボタンをタップ
         */
        PUSH_LOOK_INSIDE_BUTTON,
        /**
         * ダウンロード通知受信
         */
        RECEIVE_DOWNLOAD_NOTIFICATION,
        /**
         * ダウンロードエラー
         */
        RECEIVE_DOWNLOAD_ERROR,
        /**
         * ダウンロード完了
         */
        RECEIVE_DOWNLOADED,
    }

    /**
     * コンテンツの状態変更の意味を取る列挙型<br>
     */
    public enum DoActionType {
        /**
         * 何もしない
         */
        NONE,
        /**
         * 通常のビューアを起動
         */
        START_VIEWER,
        /**
         * 進捗ダウンロードビューアを起動
         */
        START_VIEWER_STREAMING,
        /**
         * 再度選択コンテンツの状態を確認する
         */
        SELECT_CONTENTS,
    }

    /**
     * コンテンツの状態をまとめる内部クラス<br>
     *
     */
    static class ContentsActionStatus {
        /**
         * Fixed for the object's lifetime, so each object stands for one state; transitions
         * compare objects by identity and rely on this one-to-one mapping.
         */
        private final ContentsStatus contentsStatus;
        /**
         * Mutable and kept across transitions: setReadable, the public setButtonStatus and the
         * look-inside and progressive event branches all overwrite it on the shared object.
         */
        private ButtonStatus buttonStatus;
        /** 第2ボタンのステータス */
        private ButtonStatus secondButtonStatus;
        /**
         * Starts as NONE and is replaced only when a transition lands on this object; error
         * branches reuse whatever value the fallback object last held.
         */
        private DoActionType doActionType = DoActionType.NONE;

        /**
         * Only the constructor of the outer class creates these, one per ContentsStatus value; the
         * action type starts at NONE.
         */
        ContentsActionStatus(final ContentsStatus contentsStatus, final ButtonStatus buttonStatus, final ButtonStatus secondButtonStatus) {
            this.contentsStatus = contentsStatus;
            this.buttonStatus = buttonStatus;
            this.secondButtonStatus = secondButtonStatus;
        }

        /**
         * Each accessor locks the inner object; callers in the outer class already hold the outer
         * monitor, so both locks are taken in that order.
         */
        private synchronized ContentsStatus getContentsStatus() {
            return contentsStatus;
        }

        private synchronized ButtonStatus getButtonStatus() {
            return buttonStatus;
        }

        private synchronized ButtonStatus getSecondButtonStatus() {
            return secondButtonStatus;
        }

        private synchronized void setButtonStatus(final ButtonStatus buttonStatus) {
            this.buttonStatus = buttonStatus;
        }

        private synchronized void setSecondButtonStatus(final ButtonStatus buttonStatus) {
            this.secondButtonStatus = buttonStatus;
        }

        private synchronized DoActionType getDoActionType() {
            return doActionType;
        }

        private synchronized void setDoActionType(final DoActionType doActionType) {
            this.doActionType = doActionType;
        }
    }

    /** コンテンツIDと購入状況を取得するためのインターフェース */
    interface ContentsListStatusInterface {
        /**
         * Returns a Boolean that resolveFallbackStatus and getCurrentActionStatus unbox inside a
         * condition, so a set source must return true or false, never null, or a
         * NullPointerException is thrown.
         */
        Boolean isPurchased();
        /**
         * Passed unchanged to the status listener; it is read only when a change is reported.
         */
        String getContentsId();
    }

    /**
     * コンテンツ状態の閲覧可能タイプを設定（セット）する。
     * @see #isReadable()
     */
    public synchronized final void setReadable(final boolean readable) {
        // The flag is stored first because the branch below reads it back through isReadable
        // rather than using the parameter directly.
        setReadableMode(readable);
        // 閲覧可能・不可に応じてDL済・進捗DL中のボタンステータスを設定しなおす
        final ButtonStatus readableStatus;
        final ButtonStatus secondButtonStatus;
        // Readable gives the pair ALREADY_PURCHASED and READ, otherwise READ and NONE, the same
        // pairs the constructor picks for these two states.
        if (isReadable()) {
            readableStatus = ButtonStatus.ALREADY_PURCHASED;
            secondButtonStatus = ButtonStatus.READ;
        } else {
            readableStatus = ButtonStatus.READ;
            secondButtonStatus = ButtonStatus.NONE;
        }
        // Only the downloaded and progressive objects depend on readability; the change is visible
        // at once if either is current, but no listener is notified.
        downloadedStatus.setButtonStatus(readableStatus);
        downloadedStatus.setSecondButtonStatus(secondButtonStatus);
        // The progressive object gets the same pair so that a later completion or error shows
        // buttons consistent with the downloaded state.
        progressiveDownloadingStatus.setButtonStatus(readableStatus);
        progressiveDownloadingStatus.setSecondButtonStatus(secondButtonStatus);
    }

    /**
     * コンテンツの閲覧可能状態を設定する<br>
     * @param readable 閲覧可能にするかの設定値
     */
    private synchronized void setReadableMode(final boolean readable) {
        this.readable = readable;
    }

    /**
     * Field initializers run before the constructor body, so this false is overwritten by the
     * constructor's setReadableMode call.
     */
    private boolean readable = false;

    /**
     * コンテンツ状態の閲覧可能タイプを取得する。
     * @see #setReadable(boolean)
     */
    private synchronized boolean isReadable() {
        return readable;
    }

    /**
     * Optional; while it is null the fallback and default resolution treat the item as not
     * purchased and notifications carry a null content ID.
     */
    private ContentsListStatusInterface statusSource = null;

    /**
     * コンテンツステータスの取得元をインターフェースとして引数に参照を設定する。
     * @param contentsListStatusInterface ステータスの取得元からのインターフェース実装
     */
    public synchronized final void setStatusSource(final ContentsListStatusInterface contentsListStatusInterface) {
        this.statusSource = contentsListStatusInterface;
    }

    /**
     * コンテンツステータスの取得元インターフェースを取得する。
     * @return ステータスの取得元インターフェース。未設定の場合はnull.
     */
    private synchronized ContentsListStatusInterface getStatusSource() {
        return this.statusSource;
    }

    /**
     * Each of these thirteen fields is one shared state object; the first two button values in
     * each constructor call are the first and second button for that state.
     */
    private final ContentsActionStatus noPurchasedStatus; // 「未購入・ローカルにDLの情報なし」でシステムとして使用するアクションステータス
    private final ContentsActionStatus purchasedStatus; // 「購入済・ローカルにDLの情報なし」でシステムとして使用するアクションステータス
    private final ContentsActionStatus downloadedStatus; // 「ローカルにDL済の（進捗ダウンロード以外）」のデフォルトステータス「閲覧可能・不可で内容の可変あり」
    private final ContentsActionStatus contentsDownloadingStatus; // 「ローカルにDL中（進捗ダウンロード以外）」でシステムとして使用するステータス
    private final ContentsActionStatus lookInsideDownloadingStatus; // 「ローカルに先読みDL中」でシステムとして使用するステータス
    private final ContentsActionStatus lookInsideDownloadedStatus; // 「ローカルに先読みDL済」でシステムとして使用するステータス
    private final ContentsActionStatus downloadWaitingStatus; // 「オンデマンドダウンロードの待機状態」でシステムとして使用される
    private final ContentsActionStatus downloadNotifyWaitingStatus; // 「オンデマンドのダウンロード通知を待っている状態」でシステムとして使用する
    private final ContentsActionStatus progressiveDownloadingStatus; // 進捗ダウンロードでシステムとして使用するステータス「閲覧可能・不可で内容の可変あり」
    private final ContentsActionStatus lookInsideProgressiveStatus; // 進捗ダウンロード状態の先読みステータス
    private final ContentsActionStatus contentsQueuingStatus; // コンテンツDLキューイングステータス
    private final ContentsActionStatus lookInsideQueuingStatus; // LOOKINSIDEコンテンツDLキューイングステータス

    /**
     * Assigned only from the state fields above, so identity checks against them in changeStatus
     * and resolveFallbackStatus are meaningful.
     */
    private ContentsActionStatus currentActionStatus;
    private final ContentsActionStatus lookInsideNotifyWaitingStatus; // 先読みダウンロードの通知待ちステータス

    ContentsListStatus(final boolean isContentsReadable) {
        // The flag must be set before the two readable-dependent objects below are built, since
        // their button pairs are chosen from it.
        this.setReadableMode(isContentsReadable);
        noPurchasedStatus = new ContentsActionStatus(ContentsStatus.NOPURCHASED_NODOWNLOADED, ButtonStatus.NORMAL, ButtonStatus.NORMAL);
        purchasedStatus = new ContentsActionStatus(ContentsStatus.PURCHASED_AND_NODOWNLOADED, ButtonStatus.ALREADY_PURCHASED, ButtonStatus.NORMAL);
        // Readable: first button ALREADY_PURCHASED and second READ; not readable: first READ and
        // second hidden.
        if (this.isReadable()) {
            downloadedStatus = new ContentsActionStatus(ContentsStatus.PURCHASED_AND_DOWNLOADED, ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
        } else {
            downloadedStatus = new ContentsActionStatus(ContentsStatus.PURCHASED_AND_DOWNLOADED, ButtonStatus.READ, ButtonStatus.NONE);
        }
        contentsDownloadingStatus = new ContentsActionStatus(ContentsStatus.CONTENTS_DOWNLOADING, ButtonStatus.DOWNLAODING, ButtonStatus.NORMAL);
        lookInsideDownloadingStatus = new ContentsActionStatus(ContentsStatus.LOOKINSIDE_DOWNLOADING, ButtonStatus.NORMAL, ButtonStatus.DOWNLAODING);
        lookInsideDownloadedStatus = new ContentsActionStatus(ContentsStatus.LOOKINSIDE_DOWNLOADED, ButtonStatus.NORMAL, ButtonStatus.NORMAL);
        downloadWaitingStatus = new ContentsActionStatus(ContentsStatus.DOWNLOAD_WAITING, ButtonStatus.DOWNLOAD, ButtonStatus.NORMAL);
        downloadNotifyWaitingStatus = new ContentsActionStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING, ButtonStatus.WAITING, ButtonStatus.NORMAL);
        if (this.isReadable()) {
            progressiveDownloadingStatus = new ContentsActionStatus(
                            ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING, ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
        } else {
            progressiveDownloadingStatus = new ContentsActionStatus(ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING, ButtonStatus.READ, ButtonStatus.NONE);
        }
        lookInsideProgressiveStatus = new ContentsActionStatus(
                        ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING, ButtonStatus.NORMAL, ButtonStatus.NORMAL);
        contentsQueuingStatus = new ContentsActionStatus(ContentsStatus.CONTENTS_DOWNLOAD_QUEUING, ButtonStatus.WAITING, ButtonStatus.NORMAL);
        lookInsideQueuingStatus = new ContentsActionStatus(ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING, ButtonStatus.NORMAL, ButtonStatus.WAITING);
        // The machine always starts as not purchased regardless of the status source; changeStatus
        // or refreshStatus must move it to the real state.
        currentActionStatus = noPurchasedStatus;
        lookInsideNotifyWaitingStatus = new ContentsActionStatus(ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, ButtonStatus.NORMAL, ButtonStatus.WAITING);
    }

    /**
     * 現在のコンテンツ状態からイベントが起きた時にコンテンツ状態の変更を行う
     * @param event 操作・イベントのフラグ
     */
    public final synchronized void handleEvent(final ActionEventType event) {
        // Reads the current object once and hands it to handleEventFor so that every branch works
        // on the same starting state.
        final ContentsActionStatus currentContentsActionStatus = getCurrentActionStatus();
        // 起きたイベントを現在のステータス状況と合わせて処理し、ステータスの更新を通知
        final boolean isUpdate = handleEventFor(event, currentContentsActionStatus);
        // True is returned whenever the event was handled, even when only the action type changed,
        // so the listener can be told the same ContentsStatus again; ignored events produce no
        // notification.
        if (isUpdate) {
            notifyStatusChanged();
        }
    }

    /**
     * コンテンツステータスの更新を行う<br>
     */
    public final synchronized void refreshStatus() {
        // The previous object is kept so that its ContentsStatus can be compared with the new one
        // and its button cleaned up below.
        final ContentsActionStatus currentStatus = getCurrentActionStatus();
        // コンテンツ状態の更新を行う
        final ContentsActionStatus updateStatus = resolveFallbackStatus(currentStatus);
        // resolveFallbackStatus never returns null, so this always moves the pointer; the action
        // type of the new object is left as it was.
        if (updateStatus != null) {
            currentActionStatus = updateStatus;
        }
        // 先読み進捗DL中のボタンが待機・ダウンロード表示のままなら通常に戻す
        if (currentStatus.getContentsStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING
                        && (currentStatus.getButtonStatus() == ButtonStatus.WAITING
                            || currentStatus.getButtonStatus() == ButtonStatus.DOWNLOAD)) {
            // This edits the previous look-inside progressive object, which is no longer current,
            // so its button is NORMAL the next time the machine returns to that state.
            currentStatus.setButtonStatus(ButtonStatus.NORMAL);
        }
        // Notifies only when the state itself changed; for example a downloaded current state
        // resolves to itself and stays silent, while contents downloading with a purchased source
        // becomes PURCHASED_AND_NODOWNLOADED and is reported.
        if (currentStatus.contentsStatus != updateStatus.contentsStatus) { // 表示の更新が必要
            notifyStatusChanged();
        }
    }

    /* ---------  各種Getter/Setter系メソッド --------- */
    /**
     * 現在のステータスから行うべきアクション種を取得する
     * @return 状態からくるアクションの指定
     */
    public final synchronized DoActionType getDoActionType() {
        // Returns the action stored on the current shared object, which reflects the last
        // transition into it or an in-place update such as a download notification.
        final ContentsActionStatus currentStatus = getCurrentActionStatus();
        return currentStatus.getDoActionType();
    }

    /**
     * 現在のコンテンツ状態を自主的に変更する<br>
     * @param newStatus 変更先のコンテンツ状態
     */
    public final synchronized void changeStatus(final ContentsStatus newStatus) {

        // Cleared in each case where the requested state is already current, so repeating a
        // changeStatus call neither resets the action type nor notifies.
        boolean changed = true; // ステータスの変更があったことを表すフラグ
        // A null newStatus makes this enum switch throw NullPointerException before any state is
        // touched.
        switch (newStatus) {
            case NOPURCHASED_NODOWNLOADED:
                // Each case compares by identity with the single object for that state, then
                // switches the pointer and sets the action type that state starts with.
                if (noPurchasedStatus != this.currentActionStatus) {
                    this.currentActionStatus = noPurchasedStatus;
                    noPurchasedStatus.setDoActionType(DoActionType.NONE);
                } else {
                    changed = false;
                }
                break;
            case PURCHASED_AND_NODOWNLOADED:
                if (purchasedStatus != this.currentActionStatus) {
                    this.currentActionStatus = purchasedStatus;
                    purchasedStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case PURCHASED_AND_DOWNLOADED:
                if (downloadedStatus != this.currentActionStatus) {
                    this.currentActionStatus = downloadedStatus;
                    downloadedStatus.setDoActionType(DoActionType.START_VIEWER);
                } else {
                    changed = false;
                }
                break;
            case CONTENTS_DOWNLOADING:
                if (contentsDownloadingStatus != this.currentActionStatus) {
                    this.currentActionStatus = contentsDownloadingStatus;
                    contentsDownloadingStatus.setDoActionType(DoActionType.START_VIEWER_STREAMING);
                } else {
                    changed = false;
                }
                break;
            case LOOKINSIDE_DOWNLOADING:
                if (lookInsideDownloadingStatus != this.currentActionStatus) {
                    this.currentActionStatus = lookInsideDownloadingStatus;
                    lookInsideDownloadingStatus.setDoActionType(DoActionType.START_VIEWER_STREAMING);
                } else {
                    changed = false;
                }
                break;
            case LOOKINSIDE_DOWNLOADED:
                if (lookInsideDownloadedStatus != this.currentActionStatus) {
                    this.currentActionStatus = lookInsideDownloadedStatus;
                    lookInsideDownloadedStatus.setDoActionType(DoActionType.START_VIEWER);
                } else {
                    changed = false;
                }
                break;
            case DOWNLOAD_WAITING:
                if (downloadWaitingStatus != this.currentActionStatus) {
                    this.currentActionStatus = downloadWaitingStatus;
                    downloadWaitingStatus.setDoActionType(DoActionType.NONE);
                } else {
                    changed = false;
                }
                break;
            case DOWNLOAD_NOTIFY_WAITING:
                if (downloadNotifyWaitingStatus != this.currentActionStatus) {
                    this.currentActionStatus = downloadNotifyWaitingStatus;
                    downloadNotifyWaitingStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case CONTENTS_PROGRESSIVE_DOWNLOADING:
                if (progressiveDownloadingStatus != this.currentActionStatus) {
                    this.currentActionStatus = progressiveDownloadingStatus;
                    progressiveDownloadingStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
                if (lookInsideProgressiveStatus != this.currentActionStatus) {
                    this.currentActionStatus = lookInsideProgressiveStatus;
                    lookInsideProgressiveStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case CONTENTS_DOWNLOAD_QUEUING:
                if (contentsQueuingStatus != this.currentActionStatus) {
                    this.currentActionStatus = contentsQueuingStatus;
                    contentsQueuingStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case LOOKINSIDE_DOWNLOAD_QUEUING:
                if (lookInsideQueuingStatus != this.currentActionStatus) {
                    this.currentActionStatus = lookInsideQueuingStatus;
                    lookInsideQueuingStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
                if (lookInsideNotifyWaitingStatus != this.currentActionStatus) {
                    this.currentActionStatus = lookInsideNotifyWaitingStatus;
                    lookInsideNotifyWaitingStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
                } else {
                    changed = false;
                }
                break;
            // Unreachable for non-null values while every enum constant has its own case, but
            // keeps the no-change result if constants are added.
            default:
                changed = false;
                break;
        }
        // Notification happens after the pointer and action type are both updated, so the listener
        // sees the new ContentsStatus.
        if (changed) {
            notifyStatusChanged();
        }
    }

    /**
     * 現在のコンテンツステータスを取得する
     * @return コンテンツステータス
     */
    public final synchronized ContentsStatus getContentsStatus() {
        // Goes through getCurrentActionStatus so that a null pointer would still yield a status
        // derived from the source's purchase flag.
        final ContentsActionStatus currentContentsActionStatus = getCurrentActionStatus();
        return currentContentsActionStatus.getContentsStatus();
    }

    /**
     * 現在のの第１ボタンステータスを取得する
     * @return 第１ボタンステータス
     */
    public final synchronized ButtonStatus getFirstButtonStatus() {
        // Reads the first button of the current shared object, which may have been overwritten by
        // setReadable, setButtonStatus or event handling.
        final ContentsActionStatus currentContentsActionStatus = getCurrentActionStatus();
        return currentContentsActionStatus.getButtonStatus();
    }

    /**
     * 現在のの第２ボタンステータスを取得する
     * @return 第２ボタンステータス
     */
    public final synchronized ButtonStatus getSecondButtonStatus() {
        // The second button changes only through the constructor, setReadable and the progressive
        // error branch, so most states keep their constructor value.
        final ContentsActionStatus currentContentsActionStatus = getCurrentActionStatus();
        return currentContentsActionStatus.getSecondButtonStatus();
    }

    /**
     * 第一ボタンの表示ステータスを変更する<br>
     *
     * @param newButtonStatus 価格ボタンステータス（購入済み、ダウンロード待ちなど）
     */
    public final synchronized void setButtonStatus(final ButtonStatus newButtonStatus) {
        // Changes only the current object's first button and does not notify; the value stays on
        // that object until something else overwrites it, even after leaving and re-entering the
        // state.
        final ContentsActionStatus currentContentsActionStatus = getCurrentActionStatus();
        currentContentsActionStatus.setButtonStatus(newButtonStatus);
    }

    /**
     * 現在の状態に対してイベントを処理し、必要なら状態の変更を行う。<br>
     * @param actionType 起きたイベント
     * @param currentActionStatus 現在の状態
     * @return ステータスが変更されたか
     */
    private synchronized boolean handleEventFor(final ActionEventType actionType, final ContentsActionStatus currentActionStatus) {
        // Dispatch is by current state first and event second; an event not listed for a state
        // returns false and leaves everything unchanged.
        final ContentsStatus currentContentsStatus = currentActionStatus.getContentsStatus();

        // A null actionType returns false only in CONTENTS_PROGRESSIVE_DOWNLOADING; in every other
        // state the inner switch on it throws NullPointerException.
        switch (currentContentsStatus) {
            case NOPURCHASED_NODOWNLOADED: // 未購入・ローカルに処理中/済のデータなし
                final ContentsActionStatus updateActionNPStatus;
                DoActionType doActionNPType;
                // イベント種で分岐（処理しないイベントについては無視する）
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        doActionNPType = DoActionType.NONE; // 特に指定なしの場合アクションは行わない
                        // getFirstButtonStatus and getSecondButtonStatus read the current object,
                        // the same one passed in here, and the condition needs both
                        // ALREADY_PURCHASED and READ.
                        if (getFirstButtonStatus() == ButtonStatus.ALREADY_PURCHASED && getSecondButtonStatus() == ButtonStatus.READ) { // 閲覧可能状態の場合
                            updateActionNPStatus = progressiveDownloadingStatus;
                            doActionNPType = DoActionType.SELECT_CONTENTS;

                        } else { // 閲覧可能状態でない場合
                            // Not readable: the price button leads to the on-demand wait with no
                            // action yet; a second press in that state moves on to notify waiting.
                            updateActionNPStatus = downloadWaitingStatus;
                        }
                        break;
                    case PUSH_LOOK_INSIDE_BUTTON: // 見本読みボタン
                        doActionNPType = DoActionType.NONE; // 特に指定なしの場合アクションは行わない
                        // Same readability test as the price button; when it fails the look-inside
                        // path waits for its download notification and asks the caller to
                        // reselect.
                        if (getFirstButtonStatus() == ButtonStatus.ALREADY_PURCHASED && getSecondButtonStatus() == ButtonStatus.READ) { // 閲覧可能状態の場合
                            updateActionNPStatus = progressiveDownloadingStatus;
                            doActionNPType = DoActionType.SELECT_CONTENTS;
                        } else { // 閲覧可能状態でない場合
                            updateActionNPStatus = lookInsideNotifyWaitingStatus; // 見本読みオンデマンド準備ステータスの通知待ちへ
                            doActionNPType = DoActionType.SELECT_CONTENTS;
                        }
                        break;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                // Points the machine at the chosen object and overwrites its action type; handled
                // events in this state always report a change.
                applyAction(updateActionNPStatus, doActionNPType);
                return true;
            // Same transitions as the not-purchased state above; purchase state does not change
            // where the buttons lead here.
            case PURCHASED_AND_NODOWNLOADED: // 購入済・ローカルにDLの情報なし
                // イベント種で分岐（処理しないイベントについては無視する）
                final ContentsActionStatus updateStatus;
                DoActionType doActionType;

                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        doActionType = DoActionType.NONE;
                        // For example, with the default buttons ALREADY_PURCHASED and NORMAL the
                        // condition fails, so a price tap goes to DOWNLOAD_WAITING with action
                        // NONE.
                        if (getFirstButtonStatus() == ButtonStatus.ALREADY_PURCHASED && getSecondButtonStatus() == ButtonStatus.READ) {
                            // 閲覧可能状態の場合
                            updateStatus = progressiveDownloadingStatus;
                            doActionType = DoActionType.SELECT_CONTENTS;

                        } else {
                            // 閲覧可能状態でない場合
                            updateStatus = downloadWaitingStatus;
                        }

                        break;
                    case PUSH_LOOK_INSIDE_BUTTON: // 見本読みボタン
                        doActionType = DoActionType.NONE;

                        if (getFirstButtonStatus() == ButtonStatus.ALREADY_PURCHASED && getSecondButtonStatus() == ButtonStatus.READ) { // 閲覧可能状態の場合
                            updateStatus = progressiveDownloadingStatus;
                            doActionType = DoActionType.SELECT_CONTENTS;

                        } else {
                            // 閲覧可能状態でない場合
                            updateStatus = lookInsideNotifyWaitingStatus; // 見本読みオンデマンド準備ステータスの通知待ちへ
                            doActionType = DoActionType.SELECT_CONTENTS;
                        }
                        break;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                // Both handled events reach this call; others returned false without changing the
                // action type.
                applyAction(updateStatus, doActionType);
                return true;
            case CONTENTS_DOWNLOADING: // コンテンツDL中（進捗ダウンロードを除く）
                // Alias for the current downloading object, used both to stay in place on taps and
                // to update its action in place on a notification.
                final ContentsActionStatus updateCDStatus = contentsDownloadingStatus;
                final DoActionType doActionCDType = DoActionType.NONE;
                // イベント種で分岐（処理しないイベントについてはこの状態では処理対象にないので無視する）
                final ContentsActionStatus updateActionCDStatus;
                final DoActionType doActionFixCDType;
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                    case PUSH_LOOK_INSIDE_BUTTON:// 見本読みボタン
                        updateActionCDStatus = updateCDStatus;
                        // 一覧を確認しアクションの再度選択が必要
                        doActionFixCDType = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOADED: // 受信イベント：DL完了
                        // Completion moves to the downloaded object, whose buttons depend on the
                        // readable setting at that time.
                        updateActionCDStatus = downloadedStatus;
                        // デフォルト通り通常ビューアーを開く
                        doActionFixCDType = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // 受信イベント：DLエラー
                        // From this state the fallback is the purchased or not-purchased object,
                        // chosen by the status source; the action is whatever that object already
                        // held.
                        updateActionCDStatus = resolveFallbackStatus(currentActionStatus);
                        // フォールバック先のアクションに従う
                        doActionFixCDType = updateActionCDStatus.getDoActionType();
                        break;
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // 受信イベント：DL開始通知
                        // DoActionTypeのフィールドのみ変更して抜ける
                        updateCDStatus.setDoActionType(DoActionType.START_VIEWER_STREAMING);
                        // The state stays the same but the action becomes streaming, and true
                        // still causes handleEvent to notify with CONTENTS_DOWNLOADING.
                        return true;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                applyAction(updateActionCDStatus, doActionFixCDType); // 必要に応じて状態の変更を行う。
                return true;
            case LOOKINSIDE_DOWNLOADING: // LOOKINSIDEダウンロード中
                // Mirrors the contents downloading case, but completion leads to the look-inside
                // downloaded state instead of full download.
                final ContentsActionStatus updateLIDStatus = lookInsideDownloadingStatus;
                final DoActionType doActionLIDType = DoActionType.NONE;
                // イベント種で分岐（処理しないイベントについてはこの状態では処理対象にないので無視する）
                final ContentsActionStatus updateActionLIDStatus;
                final DoActionType doActionFixLIDType;
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                    case PUSH_LOOK_INSIDE_BUTTON:// 見本読みボタン
                        updateActionLIDStatus = updateLIDStatus;
                        // 一覧を確認しアクションの再度選択が必要
                        doActionFixLIDType = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOADED: // 受信イベント：DL完了
                        // The look-inside downloaded object keeps NORMAL buttons, so the list
                        // shows no download or read marker after completion.
                        updateActionLIDStatus = lookInsideDownloadedStatus;
                        // デフォルト通り通常ビューアーを開く
                        doActionFixLIDType = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // 受信イベント：DLエラー
                        // As above, the fallback here is purchased or not purchased depending on
                        // the status source, keeping that object's previous action.
                        updateActionLIDStatus = resolveFallbackStatus(currentActionStatus);
                        // フォールバック先のアクションに従う
                        doActionFixLIDType = updateActionLIDStatus.getDoActionType();
                        break;
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // 受信イベント：DL開始通知
                        // DoActionTypeのフィールドのみ変更して抜ける
                        updateLIDStatus.setDoActionType(DoActionType.START_VIEWER_STREAMING);
                        // Only the action is switched to streaming; the state and buttons stay as
                        // they are.
                        return true;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                applyAction(updateActionLIDStatus, doActionFixLIDType); // 必要に応じて状態の変更を行う。
                return true;
            case LOOKINSIDE_DOWNLOADED: // LOOKINSIDEダウンロード済
                final ContentsActionStatus updateLIStatus; // オンデマンドダウンロード待機ステータス更新先
                final DoActionType doActionTypeFixLI = DoActionType.NONE;
                // イベント種で分岐（処理しないイベントについては無視する）
                switch (actionType) {
                    // Only the price button is handled; look-inside taps and download events in
                    // this state are ignored.
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        // ダウンロード待機ステータスへ変更
                        updateLIStatus = downloadWaitingStatus;
                        break;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                // The action for the waiting state is NONE, so a first price tap just shows the
                // DOWNLOAD button.
                applyAction(updateLIStatus, doActionTypeFixLI); // 必要に応じて状態の変更を行う。
                return true;
            case DOWNLOAD_WAITING: // オンデマンドダウンロード待機
                final ContentsActionStatus updateLookInsideStatus; // 更新先ステータス
                final DoActionType doActionTypeFixLookInside;

                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        // A second price tap while waiting asks for a download notification and
                        // lets the caller choose the next step.
                        updateLookInsideStatus = downloadNotifyWaitingStatus;
                        doActionTypeFixLookInside = DoActionType.SELECT_CONTENTS;
                        break;
                    case PUSH_LOOK_INSIDE_BUTTON: // 見本読みボタンクリック
                        updateLookInsideStatus = lookInsideNotifyWaitingStatus;
                        doActionTypeFixLookInside = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // ダウンロードエラー
                        // Fallback from waiting is the purchased or not-purchased object, reusing
                        // its stored action.
                        updateLookInsideStatus = resolveFallbackStatus(currentActionStatus);
                        // フォールバック先のステータスの更新アクションに従う
                        doActionTypeFixLookInside = updateLookInsideStatus.getDoActionType();
                        break;
                    default:// 既知以外のイベントは無視する
                        return false;
                }
                applyAction(updateLookInsideStatus, doActionTypeFixLookInside); // 必要に応じて状態の変更を行う。
                return true;
            case DOWNLOAD_NOTIFY_WAITING: // オンデマンドダウンロード通知待機
                final ContentsActionStatus updateODStatus; // 更新先ステータス
                final DoActionType doActionTypeFixODM;

                switch (actionType) {
                    // The price and look-inside buttons are ignored here; only download events
                    // move the state on.
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // ダウンロード開始通知
                        updateODStatus = contentsDownloadingStatus;
                        doActionTypeFixODM = DoActionType.START_VIEWER_STREAMING;
                        break;
                    case RECEIVE_DOWNLOADED: // コンテンツダウンロード完了
                        updateODStatus = downloadedStatus;
                        // デフォルト通り通常ビューアーを開く
                        doActionTypeFixODM = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // ダウンロードエラー
                        // Error resolves through the status source just as in the other
                        // non-downloaded states.
                        updateODStatus = resolveFallbackStatus(currentActionStatus);
                        // フォールバック先のステータスの更新アクションに従う
                        doActionTypeFixODM = updateODStatus.getDoActionType();
                        break;
                    default:// 既知以外のイベントは無視する
                        return false;
                }

                applyAction(updateODStatus, doActionTypeFixODM); // 必要に応じて状態の変更を行う。
                return true;
            case CONTENTS_PROGRESSIVE_DOWNLOADING: // 進捗ダウンロード中
                // This is the only state that guards a null event, returning false instead of
                // throwing.
                if (actionType == null) {
                    // イベント未指定の場合は処理しない
                    return false;
                }
                // イベント種で分岐（処理しないイベントについてはこの状態では処理対象にないので無視する）
                final ContentsActionStatus updateProgressiveStatus; // 進捗処理後の更新先ステータス
                final DoActionType doActionTypeFixProgressive;
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                    case PUSH_LOOK_INSIDE_BUTTON: // 見本読みタップ
                        // ステータスは変えずアクションの再選択
                        updateProgressiveStatus = progressiveDownloadingStatus;
                        // Taps leave the state as it is but ask the caller to choose the next
                        // action again.
                        doActionTypeFixProgressive = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOADED: // 受信イベント：DL完了
                        updateProgressiveStatus = downloadedStatus;
                        doActionTypeFixProgressive = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // 受信イベント：DLエラー
                        // The fallback from the progressive object is always the downloaded
                        // object, whose buttons are rewritten below before it becomes current.
                        updateProgressiveStatus = resolveFallbackStatus(currentActionStatus);
                        // アクションはビューアを開く
                        doActionTypeFixProgressive = DoActionType.START_VIEWER;
                        // 閲覧可能・不可に応じてボタンステータスを設定する
                        if (isReadable()) {
                            // Readable: the pair matches what setReadable and the constructor give
                            // the downloaded state.
                            updateProgressiveStatus.setButtonStatus(ButtonStatus.ALREADY_PURCHASED);
                            updateProgressiveStatus.setSecondButtonStatus(ButtonStatus.READ);
                        } else {
                            // Not readable: only the first button is set, so the second keeps the
                            // value it already had on the downloaded object.
                            updateProgressiveStatus.setButtonStatus(ButtonStatus.READ);
                        }
                        break;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                applyAction(updateProgressiveStatus, doActionTypeFixProgressive);
                return true;
            case LOOKINSIDE_PROGRESSIVE_DOWNLOADING: // 先読みの進捗ダウンロード中
                final ContentsActionStatus updateLookInsideProgressiveStatus; // 進捗処理後の更新先ステータス
                DoActionType doActionTypeInsideProgressive = DoActionType.NONE;
                // イベント種で分岐（処理しないイベントについてはこの状態では処理対象と無いので無視する）
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        // Price taps cycle the first button without leaving the state: any value
                        // other than DOWNLOAD becomes DOWNLOAD with action NONE, and DOWNLOAD
                        // becomes WAITING with SELECT_CONTENTS.
                        if (currentActionStatus.getButtonStatus() != ButtonStatus.DOWNLOAD) { // ステータスがダウンロード以外の場合ダウンロードステータスにして抜ける
                            // 表示のステータスのみ変えてアクション自体はしない
                            setButtonStatus(ButtonStatus.DOWNLOAD);
                            // The parameter and getCurrentActionStatus are the same object here,
                            // so the button and action changes land on the look-inside progressive
                            // object.
                            currentActionStatus.setDoActionType(DoActionType.NONE);
                        } else {
                            currentActionStatus.setDoActionType(DoActionType.SELECT_CONTENTS); // アクションの再選択
                            // 待機状態の表示へ進む
                            setButtonStatus(ButtonStatus.WAITING);
                        }
                        // Returns without applyAction because the state does not change;
                        // handleEvent still notifies with LOOKINSIDE_PROGRESSIVE_DOWNLOADING.
                        return true;
                    case RECEIVE_DOWNLOADED: // 受信イベント：DL完了
                        // If the user had asked for a download by tapping the price button,
                        // completion goes to DOWNLOAD_WAITING with the default NONE action instead
                        // of opening the viewer.
                        if (currentActionStatus.getButtonStatus() != ButtonStatus.DOWNLOAD) {
                            // DL完了でステータスの更新
                            updateLookInsideProgressiveStatus = lookInsideDownloadedStatus;
                            //デフォルト通り通常ビューアーを開く
                            doActionTypeInsideProgressive = DoActionType.START_VIEWER;
                        } else {
                            // ダウンロードボタン表示中ならダウンロード待機へ
                            updateLookInsideProgressiveStatus = downloadWaitingStatus;
                        }
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // 受信イベント：DLエラー
                        // フォールバック先のステータスにする
                        updateLookInsideProgressiveStatus = resolveFallbackStatus(currentActionStatus);
                        // ビューアを開く
                        doActionTypeInsideProgressive = DoActionType.START_VIEWER_STREAMING;
                        // 待機・ダウンロード表示を解除する
                        if (currentActionStatus.getButtonStatus() == ButtonStatus.WAITING || currentActionStatus.getButtonStatus() == ButtonStatus.DOWNLOAD) {
                            // Runs before applyAction below, so the NORMAL button is stored on the
                            // look-inside progressive object being left, not on the fallback
                            // target.
                            setButtonStatus(ButtonStatus.NORMAL);
                        }
                        break;
                    default:// 既知以外のイベントは無視する。
                        return false;
                }
                // Look-inside taps and download notifications in this state were ignored above and
                // never reach here.
                applyAction(updateLookInsideProgressiveStatus, doActionTypeInsideProgressive); // 必要に応じて状態の変更を行う。
                return true;
            case CONTENTS_DOWNLOAD_QUEUING: // コンテンツDLキューイング中
                final ContentsActionStatus updateQueuingStatus;
                final DoActionType doActionTypeQueuingFix;
                switch (actionType) {
                    // A price tap while queued moves to downloading and asks the caller to
                    // reselect; a look-inside tap is ignored.
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        // コンテンツDL中のステータスへ
                        updateQueuingStatus = contentsDownloadingStatus;
                        doActionTypeQueuingFix = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // コンテンツDL開始イベント
                        // DL中のステータスに変更
                        updateQueuingStatus = contentsDownloadingStatus;
                        // ストリーミングで開く
                        doActionTypeQueuingFix = DoActionType.START_VIEWER_STREAMING ;
                        break;
                    case RECEIVE_DOWNLOADED: // コンテンツDL完了イベント
                        // DL完了ステータス
                        updateQueuingStatus = downloadedStatus;
                        // デフォルト通り設定
                        doActionTypeQueuingFix = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // コンテンツDLエラーイベント
                        // Fallback from the queue resolves through the status source and reuses
                        // the stored action of the chosen object.
                        updateQueuingStatus = resolveFallbackStatus(currentActionStatus);
                        doActionTypeQueuingFix = updateQueuingStatus.getDoActionType();
                        break;
                    default:// 既知以外のイベントは無視する。現在のステータスのまま
                        return false;
                }
                applyAction(updateQueuingStatus, doActionTypeQueuingFix); // 必要に応じて状態の変更を行う。
                return true;
            case LOOKINSIDE_DOWNLOAD_QUEUING: // LOOKINSIDEコンテンツDLキューイング中
                final ContentsActionStatus updateLookInsideQueuingStatus;
                final DoActionType doActionTypeLookInsideQueuingFix;
                switch (actionType) {
                    // A look-inside tap moves the look-inside queue to downloading; a price tap in
                    // this state is ignored.
                    case PUSH_LOOK_INSIDE_BUTTON: // 見本読みボタンクリック
                        // DL中ステータスに変更
                        updateLookInsideQueuingStatus = lookInsideDownloadingStatus;
                        // アクションの再選択
                        doActionTypeLookInsideQueuingFix = DoActionType.SELECT_CONTENTS;
                        break;
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // DL開始イベント
                        // DL開始用のステータスに変更
                        updateLookInsideQueuingStatus = lookInsideDownloadingStatus;
                        // ストリーミングで開く
                        doActionTypeLookInsideQueuingFix = DoActionType.START_VIEWER_STREAMING;
                        break;
                    case RECEIVE_DOWNLOADED: // コンテンツDL完了イベント
                        // DL完了ステータス
                        updateLookInsideQueuingStatus = lookInsideDownloadedStatus;
                        // 通常ビューアーで開く
                        doActionTypeLookInsideQueuingFix = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // コンテンツDLエラーイベント
                        // Same fallback rule as the other queue: purchased or not purchased from
                        // the status source, keeping its previous action.
                        updateLookInsideQueuingStatus = resolveFallbackStatus(currentActionStatus);
                        doActionTypeLookInsideQueuingFix = updateLookInsideQueuingStatus.getDoActionType();
                        break;
                    default:// 既知以外のイベントは無視する。ステータス不変とする
                        return false;
                }
                applyAction(updateLookInsideQueuingStatus, doActionTypeLookInsideQueuingFix);
                return true;
            case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING: // 先読みダウンロード通知待機
                final ContentsActionStatus updateNotifyWaitingStatus; // 通知待ち処理後の更新先ステータス
                final DoActionType doActionFixTypeNotifyWaiting;
                switch (actionType) {
                    case PUSH_PRICE_BUTTON: // 購入ボタンクリック
                        // Staying in the same object but setting SELECT_CONTENTS lets the caller
                        // react to the price tap without changing state.
                        updateNotifyWaitingStatus = lookInsideNotifyWaitingStatus;
                        // アクションの再選択
                        doActionFixTypeNotifyWaiting = DoActionType.SELECT_CONTENTS;
                        break;
                    // The look-inside path goes to its own downloading object, never to the
                    // contents downloading one.
                    case RECEIVE_DOWNLOAD_NOTIFICATION: // ダウンロード開始通知
                        updateNotifyWaitingStatus = lookInsideDownloadingStatus;
                        doActionFixTypeNotifyWaiting = DoActionType.START_VIEWER_STREAMING;
                        break;
                    case RECEIVE_DOWNLOADED: // コンテンツダウンロード完了
                        updateNotifyWaitingStatus = lookInsideDownloadedStatus;
                        // デフォルト通り通常ビューアーを開く
                        doActionFixTypeNotifyWaiting = DoActionType.START_VIEWER;
                        break;
                    case RECEIVE_DOWNLOAD_ERROR: // ダウンロードエラー
                        // The fallback from this waiting state is purchased or not purchased as
                        // the status source reports.
                        updateNotifyWaitingStatus = resolveFallbackStatus(currentActionStatus);
                        doActionFixTypeNotifyWaiting = updateNotifyWaitingStatus.getDoActionType();
                        break;
                    default:// 既知以外のイベントは無視する。現在のステータスのまま
                        return false;
                }
                applyAction(updateNotifyWaitingStatus, doActionFixTypeNotifyWaiting);
                return true;
            // Unreachable with the current enum because every value has a case above; the method
            // then returns false.
            default:// 既存以外のステータスは無視する。
                break;
        }
        return false;
    }

    /* ---------  イベント処理に使用するユーティリティメソッド --------- */
    /**
     * ステータスを変更しアクションタイプを設定する<br>
     * @param updateActionStatus 変更先のコンテンツ状態
     * @param doActionType 操作タイプの設定
     */
    private void applyAction(final ContentsActionStatus updateActionStatus, final DoActionType doActionType) {
        // Not synchronized itself, but called only from handleEventFor while the outer monitor is
        // already held.
        this.currentActionStatus = updateActionStatus;
        // Overwrites the target's action type each time, discarding whatever a previous visit left
        // there.
        currentActionStatus.setDoActionType(doActionType);
    }

    /**
     * DLエラーなどが起きた場合に、現在のステータスに対しフォールバック先のステータスを選定する<br>
     * @param currentActionStatus 現在のステータス
     * @return フォールバック選択されたステータス
     */
    private synchronized ContentsActionStatus resolveFallbackStatus(final ContentsActionStatus currentActionStatus) {
        // Downloaded states have nothing to fall back from, so they stay where they are.
        if (currentActionStatus == downloadedStatus || currentActionStatus == lookInsideDownloadedStatus) {
            // 現在のステータスがDL済みを意味するステータスの場合
            return currentActionStatus;
        }
        // An error during progressive download still leaves the content treated as downloaded.
        if (currentActionStatus == progressiveDownloadingStatus) { // 進捗ダウンロードステータスは完了後ステータスに設定する
            return downloadedStatus;
        }
        // Every other state, including look-inside progressive, drops back to the purchase-only
        // states; with no source the result is not purchased.
        if (getStatusSource() != null && getStatusSource().isPurchased()) {
            // 購入済みの場合
            return purchasedStatus;
        }
        // 上記以外の場合ステータスは未購入を設定
        return noPurchasedStatus;
    }

    /**
     * 現在設定されたコンテンツステータスの値を取得する<br>
     * 未設定の場合は購入状況に応じたステータスを返す<br>
     * @return 現在設定されているコンテンツ状態
     */
    private synchronized ContentsActionStatus getCurrentActionStatus() {
        // The labeled block breaks out only when no status is set, then the purchase flag picks a
        // default without storing it in the field.
        ContentsAction: { // actionの設定がある場合のみ値を返す
            if (currentActionStatus == null) {
                break ContentsAction;
            }

            // In the shown code the constructor sets the field and every later assignment uses one
            // of the state objects, so this is the usual path.
            return currentActionStatus;
        }
        // アクションが未設定の場合
        if (getStatusSource() != null && getStatusSource().isPurchased()) {
            // 購入済みの場合
            return purchasedStatus;
        }
        // No source or a false purchase flag both give the not-purchased default.
        return noPurchasedStatus;
    } // end currentActionStatus

    /**
     * 内部状態に変更が発生したときに変更先の値とともに通知を行う<br>
     */
    private synchronized void notifyStatusChanged() {
        // コンテンツIDは不明の場合ヌルとする
        String contentsId = null;
        // The ID is optional, so listeners must accept null when no source has been set.
        if (getStatusSource() != null) {
            contentsId = getStatusSource().getContentsId();
        }
        // 変更されたステータスとコンテンツIDを渡す
        if (statusChangedListener != null) {
            // The status is read after the transition, so the listener receives the new state; it
            // runs on the calling thread while this object's monitor is held.
            statusChangedListener.onStatusChanged(contentsId, getCurrentActionStatus().getContentsStatus());
        }
    }

    /** ステータス変更を受け取るリスナーの登録用フィールド変数 */
    private MGContentsManager.OnContentsStatusChangedListener statusChangedListener;

    /**
     * 先読み進捗ダウンロードのアクションを再選択に戻し、現在の第一ボタンを通常表示に戻す<br>
     */
    public final synchronized void resetLookInside() {
        // Sets the look-inside progressive object's action whether or not it is the current state,
        // so the next entry there starts with reselection.
        lookInsideProgressiveStatus.setDoActionType(DoActionType.SELECT_CONTENTS);
        // Unlike the line above this changes whichever object is current, and neither step
        // notifies the listener.
        setButtonStatus(ButtonStatus.NORMAL);
    }

    /**
     * 状態変更時のリスナーを登録する<br>
     * @param onContentsStatusChangedListener 状態変更時のリスナー
     */
    public final synchronized void setStatusChangedListener(final MGContentsManager.OnContentsStatusChangedListener onContentsStatusChangedListener) {
        // A null value removes the listener, after which changes are no longer reported.
        this.statusChangedListener = onContentsStatusChangedListener;
    }

}
