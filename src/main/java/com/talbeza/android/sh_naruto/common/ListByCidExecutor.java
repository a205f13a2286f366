/*
 * Fetches server data for a list of content ids and stores it through a subclass's updateDatabase,
 * reporting the result to a GetContentsListConnectionListener. run first drops ids whose online
 * item exists and needs no refresh, unless skipFilter is set, and then either reports at once or
 * asks ContentsListByCid to fetch the rest. The JSON reply, the database update outcome and each
 * listener notice are handled in runnables posted to the Handler, while run blocks on a latch that
 * the posted notice releases. setManagers has to supply the contents manager before run, and
 * cancel has an effect only before run starts.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.connect.ContentsListByCid;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * 指定されたcidのリストをサーバから取得するタスクを表すクラス
 */
public abstract class ListByCidExecutor extends FutureTask<Void> {
    // MGAccountManagerのインスタンスへの参照
    private MGAccountManager accountManager;
    // ファイル管理を行なうMGFileManagerのインスタンスへの参照
    private MGFileManager fileManager;
    // MGPurchaseContentsManagerのインスタンスへの参照
    MGPurchaseContentsManager contentsManager;
    // コンストラクタで設定される
    private final Context context;
    // コンストラクタで設定される
    private final List<String> cidList;
    // コンストラクタで設定される
    private final MGTaskManager.GetContentsListConnectionListener listener;
    // コンストラクタで設定される。
    // サーバに問い合わせをするcidのフィルタリングを行わない場合はtrueを設定。
    final boolean skipFilter;
    // コンストラクタで設定される。
    // DB更新後に各アイテムの状態を更新する場合はtrueを設定。
    final boolean refresh;
    // UI操作のためpostさせる用
    final Handler handler = new Handler();
    // run()はリスナーへの通知が完了するまで待機する
    private final CountDownLatch latch = new CountDownLatch(1);
    // run()が開始されたかどうか
    // スレッドセーフにするためにsynchronized() でロックするため、volatileにしない
    private boolean started = false;
    // run()開始前にキャンセルされたかどうか
    // スレッドセーフにするためにsynchronized() でロックするため、volatileにしない
    private boolean stopped = false;
    // コンストラクタで設定される。
    // サーバ問い合わせのタグの接頭辞
    private final String cidPrefix;

    /**
     * 指定されたcidのリストをサーバから取得するタスクを表すクラス
     */
    public ListByCidExecutor(final Context context,
                                final List<String> cidList,
                                final MGTaskManager.GetContentsListConnectionListener listener,
                                boolean skipFilter,
                                boolean refresh,
                                String cidPrefix) {
        // 処理はrun()で行うため空のRunnableを渡す
        super(new Runnable() {@Override public void run() {}}, null);
        // The handler field is created with the no-arg Android constructor, which binds it to the
        // Looper of the thread building this object, so that thread needs one.
        this.context = context;
        this.cidList = cidList;
        this.listener = listener;
        this.skipFilter = skipFilter;
        this.refresh = refresh;
        this.cidPrefix = cidPrefix;
    }

    /**
     * 内部クラスが操作するManagerクラスを設定する
     */
    public final void setManagers(MGPurchaseContentsManager mgContentsManager, MGAccountManager mgAccountManager, MGFileManager fileManager) {
        this.contentsManager = mgContentsManager;
        this.accountManager = mgAccountManager;
        this.fileManager = fileManager;
    }

    /**
     * タスクをキャンセルする
     * run()が開始される前のみキャンセルし、それ以後は走らせたままとする
     */
    public final void cancel() {
        synchronized (this) {
            // Checking and setting the two flags under the lock makes cancel and run exclusive:
            // whichever takes the lock first decides whether the task is cancelled with a -7
            // notice or proceeds.
            if (this.started || this.stopped) return;
            else this.stopped = true;
        }
        // This overload does not call FutureTask.cancel, so isCancelled() in run stays false after
        // it; run instead returns on the stopped flag.
        this.notifyListener(this.listener, -7, "L04");
    }

    @Override
    public void run() {
        // キャンセル済みの場合は何もしない
        synchronized (this) {
            // A task stopped by cancel returns here without waiting on the latch, since cancel
            // already posted its notice.
            if (this.stopped) {
                DebugWindow.setIdAppointFetching(false);
                return;
            } else
                this.started = true;
        }
        // Without setManagers or an id list the task reports -7 with "L04" instead of running.
        if (this.contentsManager == null || this.cidList == null) {
            Log.e("PUBLIS", "ListByCidExecuter: ListByCidExecutor#run() end. can not run without necessary data");
            this.notifyListener(this.listener, -7, "L04");
            DebugWindow.setIdAppointFetching(false);
            return;
        }
        // isCancelled reflects FutureTask.cancel(boolean), not this class's cancel(); it is
        // checked again when the reply arrives.
        if (this.isCancelled()) {
            this.notifyListener(this.listener, -7, "L04");
            DebugWindow.setIdAppointFetching(false);
            return;
        }
        final List<String> cidList = this.cidList;
        final MGTaskManager.GetContentsListConnectionListener listener = this.listener;
        // Whatever thread delivers the reply, this only posts, so result handling, updateDatabase
        // and the notices all happen on the handler's thread.
        MGTaskManager.GetContentsListJsonListener jsonListener = new MGTaskManager.GetContentsListJsonListener() {
            @Override
            public final void onContentsListJsonAcquired(final int result, final String jsonData, final String errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            notifyListener(listener, -7, "L04");
                            DebugWindow.setIdAppointFetching(false);
                            return;
                        }
                        // A non-zero fetch result is passed to the listener with the server's
                        // errorCode, and the database is not updated.
                        if (result != 0) {
                            Log.e("PUBLIS", "ListByCidExecuter:requestContentsListByCid#OnGetContentsListConnection receive error response : " + result);
                            notifyListener(listener, result, errorCode);
                            DebugWindow.setIdAppointFetching(false);
                            return;
                        }
                        MGPurchaseContentsManager.DbUpdatedListener contentsUpdateListener = new MGPurchaseContentsManager.DbUpdatedListener() {
                            @Override
                            public final void onDbUpdated(MGContentsManager.UpdateDbResult resultCode, ArrayList<String> failureCid) {
                                switch (resultCode) {
                                    case RESULT_OK:
                                        // With refresh set, every requested id, not only the
                                        // fetched ones, gets its status updated from its stored
                                        // online item before success is reported; ids without an
                                        // item are skipped.
                                        if (refresh) {
                                            contentsManager.runDownloadedListOperation(new MGContentsManager.DownloadedListOperationRunner() {
                                                @Override
                                                public final int run() {
                                                    for (String cid: cidList) {
                                                        // 更新後の状態を取得
                                                        MGOnlineContentsListItem onlineItem = MGPurchaseContentsManager.getOnlineItem(cid);
                                                        if (onlineItem != null) {
                                                            contentsManager.updateItemStatus(onlineItem, false, true);
                                                        }
                                                    }
                                                    return 0;
                                                }
                                            });
                                        }
                                        // Here result is the int fetch result, which is 0 on this
                                        // path; the boolean result declared below is not in scope
                                        // inside this listener.
                                        notifyListener(listener, result, errorCode);
                                        break;

                                    case RESULT_CANCEL:
                                        notifyListener(listener, -7, "L04");
                                        break;

                                    // Any code other than RESULT_OK and RESULT_CANCEL is reported
                                    // as -1 with "L08"; failureCid is not read here.
                                    default:
                                        notifyListener(listener, -1, "L08");
                                        break;
                                }
                            }
                        };
                        // On false the task reports -7 itself; on true the notice is left to
                        // onDbUpdated.
                        boolean result = updateDatabase(jsonData, contentsUpdateListener);
                        if (!result) {
                            notifyListener(listener, -7, "L04");
                        }
                        DebugWindow.setIdAppointFetching(false);
                    }
                });
            }
        };
        // 指定されたcidためにサーバへの問い合わせをすべきか判断する
        List<String> notLoadCidList = new ArrayList<>();
        // notLoadCidList and filteredCidList are the same list; the final alias lets the anonymous
        // runner fill it, and notLoadCidList is set to null when the operation reports failure.
        final List<String> filteredCidList = notLoadCidList;
        if (MGPurchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public final int run(List<MGOnlineContentsListItem> contentsList) {
                for (String cid: cidList) {
                    // skipFilterが設定されている場合はフィルタリングを行わずに全てのcidをサーバから取得するリストに加える
                    if (skipFilter) {
                        filteredCidList.add(cid);
                    } else {
                        // 一覧にcidがない場合と、サーバからの取得が必要な場合は
                        // サーバから情報を取得するリストに加える
                        MGOnlineContentsListItem onlineItem = MGPurchaseContentsManager.getOnlineItem(cid);
                        // Example: for ids A, B and C where A has no online item, B needs a
                        // refresh and C is current, A and B are fetched and C is left out; with
                        // skipFilter all three are fetched.
                        if (onlineItem == null) {
                            filteredCidList.add(cid);
                        } else if (onlineItem.needsRefreshFlag()) {
                            filteredCidList.add(cid);
                        }
                    }
                }
                // The runner itself always returns 0, so a non-zero value can come only from
                // runContentsListOperation.
                return 0;
            }
        }) != 0) {
            notLoadCidList = null;
        }
        if (notLoadCidList == null) {
            this.notifyListener(listener, -1, "L08");
            DebugWindow.setIdAppointFetching(false);
        } else if (notLoadCidList.isEmpty()) {
            // Nothing to fetch, for example when every cid is listed and needs no server fetch.
            // Success is reported without a server call.
            // フィルタリングの結果サーバから新しい情報を取得するリストが空の場合は
            // listenerのonContentsListAcquired()をコールバックにして終了する
            this.notifyListener(listener, 0, "000");
            DebugWindow.setIdAppointFetching(false);
        } else {
            ContentsListByCid contentsListByCid = new ContentsListByCid(context, this.accountManager, this.fileManager);
            // A random UUID after the prefix gives each fetch its own tag.
            String tag = this.cidPrefix + UUID.randomUUID().toString();
            contentsListByCid.fetchContentsList(filteredCidList, jsonListener, tag);
        }
        // Waiting holds the executing thread until a posted notice has run, so run must not
        // execute on the handler's own thread, whose queue would then never reach the notice.
        try {
            // リスナーへの通知が完了するまで待機する
            this.latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt ends the wait early, and the interrupt flag is set again for the
            // caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * オンライン情報更新結果通知リスナーをコールバック呼び出しする
     */
    private void notifyListener(final MGTaskManager.GetContentsListConnectionListener listener, final int result, final String errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null listener is allowed; the cleanup below still runs.
                if (listener != null) {
                    listener.onContentsListAcquired(result, errorCode);
                }
                // Each notice removes this task from contentsManager.listByCidExecutors and
                // releases the waiting run; count-downs after the first have no further effect.
                ListByCidExecutor.this.contentsManager.listByCidExecutors.remove(ListByCidExecutor.this);
                ListByCidExecutor.this.latch.countDown();
            }
        });
    }


    /**
     * オンライン情報の更新を行う
     *
     * @param data             コンテンツリスト取得APIから取得したJSONデータ
     * @param contentsManager　DB更新結果の通知先
     */
    protected abstract boolean updateDatabase(String data,
                                              MGPurchaseContentsManager.DbUpdatedListener contentsManager);
}
