/*
 * Lists the device's storage locations as download targets, saves the one the user taps as the
 * download target setting, and, when opened from settings, can move all content from the other
 * writable storages into the current target. On every resume, and on each media broadcast while
 * resumed, it shows a progress dialog and waits 2 s. If downloads or content preparation are still
 * busy, it registers a RefreshObserver on the download service and contents managers, resumes
 * pending work, and rebuilds the list only once both are idle. While the current target is not
 * writable, the back key is guarded: the first press shows a toast, and the second broadcasts a
 * finish request and closes the screen. The bulk move runs in an AsyncTask and shares the volatile
 * moveCancelled and moveError fields with the UI thread, which use them to choose the completion,
 * cancel or error dialog.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.StorageType;
import com.talbeza.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class SettingDownloadTargetActivity extends CustomActivity {
    /**
     * Singleton that receives the tapped path under the download target key; it is saved only when
     * the path differs from the current target.
     */
    private PublisPreferenceManager preferenceManager = null;
    ListView listView = null;
    DownloadTargetItemListAdapter adapter;

    /**
     * Registered in onResume and unregistered in onPause, so it is non-null only while resumed and
     * is never registered twice.
     */
    private BroadcastReceiver storageReceiver2 = null;

    /**
     * Every delayed check, observer refresh and move follow-up is posted here; onDestroy removes
     * all its pending callbacks at once.
     */
    final Handler handler6 = new Handler();

    /**
     * createListItems looks up the label prefix here, so each type returned by getStorageTypes
     * needs an entry.
     */
    private static final Map<StorageType, Integer> storageTitleIds =
        new EnumMap<StorageType, Integer>(StorageType.class) {{
            put(StorageType.DEFAULT, R.string.setting_download_target_prefix_default);
            put(StorageType.EXTERNAL, R.string.setting_download_target_prefix_external);
        }};

    /**
     * Per storage type, whether item labels get a running number appended: DEFAULT items show the
     * bare prefix, EXTERNAL items show the prefix plus 1, 2 and so on.
     */
    private static final Map<StorageType, Boolean> storageCheckedFlags =
        new EnumMap<StorageType, Boolean>(StorageType.class) {{
            put(StorageType.DEFAULT, false);
            put(StorageType.EXTERNAL, true);
        }};

    MGDownloadManager downloadManager;
    MGDownloadServiceManager downloadServiceManager;
    MGPurchaseContentsManager contentsManager7;

    /**
     * Non-null while the invalid-storage alert is up; its dismiss listener and onPause both clear
     * it, so the next check can show a new one.
     */
    AlertDialog invalidStorageDialog = null;

    /**
     * True only between onResume and onPause; showInvalidStorageDialog does nothing while this is
     * false.
     */
    boolean resumed = false;
    /**
     * Set by the first back press while the target is unwritable; every list rebuild or rejected
     * tap clears it, so the toast is shown again before the screen can be left.
     */
    boolean backKeyGuarded = false;

    MGDialogManager dialogManager;

    /**
     * Non-null while the bulk move confirmation is showing, which stops a second tap from opening
     * another copy.
     */
    AlertDialog moveConfirmDialog = null;
    ProgressDialog progressDialog = null;
    /**
     * Volatile because the cancel listener writes this on the UI thread while moveFiles reads it
     * on the background thread before each entry it moves.
     */
    volatile boolean moveCancelled = false;
    /**
     * Holds the destination label for the out-of-space message, null after an IOException (generic
     * message), or stays empty if no listed item matches the target.
     */
    volatile String moveError = "";
    /**
     * Snapshot of the adapter rows taken before the background task starts, so moveFiles never
     * reads the live list that refreshItemList clears.
     */
    List<DownloadTargetItem> moveItems = null;
    /**
     * The observer currently registered with both managers, kept so startObserving and onDestroy
     * can unregister it.
     */
    RefreshObserver refreshObserver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceManager = PublisPreferenceManager.getInstance();
        PBApplication app = (PBApplication)getApplication();
        downloadManager = app.getDownloadManager();
        downloadServiceManager = app.getDownloadServiceManager();
        dialogManager = new MGDialogManager(this);
        contentsManager7 = app.getContentsManager();

        setContentView(R.layout.setting_download_target);

        TextView title = (TextView)findViewById(android.R.id.title);
        title.setText(getString(R.string.setting_download_target));

        adapter = new DownloadTargetItemListAdapter();
        listView = (ListView)findViewById(R.id.setting_download_target_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item comes from the adapter; all rows built here are Item rows
                // carrying a storage path.
                DownloadTargetItem detail = (DownloadTargetItem)(((ListView)parent).getItemAtPosition(position));
                // Read before any change, so it can be compared with the tapped path to decide
                // whether anything needs saving.
                String preEnabledPath = MGFileManager.getExternalStoragePath();

                // A tapped path that has disappeared from the storage list or is no longer a
                // storage directory is rejected, and the list is rebuilt from the current state;
                // the alert itself appears only if the current target is also unwritable.
                boolean writableStorage = isWritableStorage(detail.path);
                if (!writableStorage) {
                    // 有効なストレージでない場合
                    showInvalidStorageDialog(SettingDownloadTargetActivity.this);
                    // リストの再構築
                    refreshItemList(SettingDownloadTargetActivity.this);
                    backKeyGuarded = false;
                    return;
                }

                // Tapping the row that is already the target closes the screen without saving or
                // showing the toast.
                if (!preEnabledPath.equals(detail.path)) {
                    preferenceManager.setValue(R.string.setting_key_download_target, detail.path);
                    preferenceManager.save();

                    // 保管先が変更されました一行通知
                    Toast.makeText(getApplicationContext(), R.string.setting_download_target_target_changed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }));

        View backButton = findViewById(R.id.setting_download_target_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through the same path as the system back
                // action.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        // Set before the check is scheduled, so showInvalidStorageDialog can display its alert
        // from the callbacks that follow.
        resumed = true;
        ((PBApplication)getApplication()).getFileManager().setStorageEnabled(true);
        super.onResume();

        // Runs on every resume, so returning to the screen always re-validates the storage list.
        checkStorageAndRefresh();

        // A new receiver is created each time; any broadcast matching the media filter reruns the
        // full delayed check.
        storageReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkStorageAndRefresh();
            }
        };
        IntentFilter filter = MGFileManager.getMediaIntentFilter();
        registerReceiver(storageReceiver2, filter);
    }

    @Override
    public void onPause() {
        resumed = false;
        // The alert is dismissed and the reference cleared so that a later resume starts with no
        // stale dialog.
        if (invalidStorageDialog != null && invalidStorageDialog.isShowing()) {
            invalidStorageDialog.dismiss();
        }
        invalidStorageDialog = null;
        super.onPause();
        // The null check keeps a second pause from unregistering a receiver that is already gone.
        if (storageReceiver2 != null) {
            unregisterReceiver(storageReceiver2);
            storageReceiver2 = null;
        }
        ((PBApplication)getApplication()).getFileManager().setStorageEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the checking progress dialog, which may still be up if the activity is destroyed
        // while it waits for downloads to go idle.
        dialogManager.dismissProgress();
        // Unregistering stops the managers from notifying an observer that would post work for a
        // destroyed activity.
        if (refreshObserver != null) {
            downloadServiceManager.deleteObserver(refreshObserver);
            contentsManager7.deleteObserver(refreshObserver);
            refreshObserver = null;
        }
        // Passing null removes every pending runnable, including the 2 s check and any queued
        // refresh or idle check.
        handler6.removeCallbacksAndMessages(null);
    }

    // バックキー押下処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The guard applies only while the current target fails isWritableStorage; otherwise
            // back behaves as usual.
            String extPath = MGFileManager.getExternalStoragePath();
            if (!isWritableStorage(extPath)) {
                if (!backKeyGuarded) {
                    // バックキーガード
                    Toast.makeText(getApplicationContext(), R.string.setting_download_target_backkey_guard_message, Toast.LENGTH_SHORT).show();
                    backKeyGuarded = true;
                    // Consuming the first press keeps the screen open so the user can pick a valid
                    // target after reading the toast.
                    return true;
                } else {
                    // ストレージ更新の終了をリクエスト
                    Context context = getApplicationContext();
                    Intent intent = new Intent("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST");
                    // setPackage limits delivery of the finish request to receivers in this app.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A path is accepted only if it is one of getStorageDirs() and isStorageDirectory also accepts
     * it; a path that passes the second test but is not listed is still rejected.
     */
    static boolean isWritableStorage(String extPath) {
        if (!MGFileManager.getStorageDirs().contains(extPath)) {
            return false;
        }

        boolean validStorage = MGFileManager.isStorageDirectory(extPath);
        if (!validStorage) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The outer post delays showing the progress dialog until the current callback returns, such
     * as onResume or onReceive.
     */
    private void checkStorageAndRefresh() {
        handler6.post(new Runnable() {
            @Override
            public void run() {
                String message = SettingDownloadTargetActivity.this.getString(R.string.setting_download_target_checking_target);
                dialogManager.showProgress(null, message, false);

                // After 2 s: if idle, the list is rebuilt and the dialog closed here; if not, the
                // dialog stays up until RefreshObserver's refresh runnable closes it once activity
                // stops.
                handler6.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ダウンロード状態チェック
                        if (isDownloadIdle(SettingDownloadTargetActivity.this)) {
                            // ダウンロード中コンテンツがない場合
                            dialogManager.dismissProgress();
                            refreshItemList(SettingDownloadTargetActivity.this);
                            backKeyGuarded = false;
                            return;
                        }

                        // ダウンロード監視開始
                        startObserving(SettingDownloadTargetActivity.this);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread. The destination is the snapshot item whose path
     * equals the current target, and the sources are every other writable storage directory. Each
     * top-level entry of each source is copied and then deleted, one at a time. Returns false on a
     * space shortage or an IOException.
     */
    final boolean moveFiles() {
        // Cleared at the start of each run so a cancel from an earlier move does not stop this
        // one.
        moveCancelled = false;

        // ストレージ一覧
        List<String> srcPaths = new ArrayList<String>();
        String dstPath = "";
        // If no snapshot item matches the target, dstPath stays empty and moveError keeps its
        // previous value.
        for (int i = 0; i < moveItems.size(); i++) {
            DownloadTargetItem detail = moveItems.get(i);
            if (detail.path.equals(MGFileManager.getExternalStoragePath())) {
                // 移動先のストレージパス
                dstPath = detail.path;
                // エラーメッセージ表記用ラベル
                moveError = detail.label;
                break;
            }
        }

        // The current target is left out so its own files are never moved onto itself.
        for (String path : MGFileManager.getWritableStorageDirs()) {
            if (!path.equals(MGFileManager.getExternalStoragePath())) {
                srcPaths.add(path);
            }
        }
        boolean hasError = false;

        // ストレージごとに一つずつ処理
        for (String path : srcPaths) {
            File dirToMove = new File(path);
            File[] children = dirToMove.listFiles();

            // Cancellation is checked before each entry, so an entry already being copied finishes
            // before the loop stops; a cancelled run still returns true.
            for (File toFile: children) {
                if (moveCancelled) {
                    break;
                }
                try {
                    // The whole entry must fit. For example, with 500 MB free, a 300 MB entry is
                    // copied; a following 300 MB entry meets only 200 MB free and ends this
                    // storage's loop with an error.
                    if (FileUtils.getAvailableBytes(dstPath) >= MGFileManager.getDirectorySize(toFile)) {
                        // 保存先の空きが値より大きい場合
                        // ファイルコピー
                        String fromPath = toFile.getAbsolutePath();
                        // The source is deleted only after copyDirectory returns without throwing,
                        // so a failed copy leaves the original in place.
                        MGFileManager.copyDirectory(fromPath, dstPath);
                        // コピーに成功したらファイル削除
                        MGFileManager.deleteRecursively(fromPath);
                    } else {
                        // 保存先の空きが不足している場合
                        hasError = true;
                        // This break leaves only the current storage's loop; any remaining source
                        // storages are still processed, but the result stays false.
                        break;
                    }
                } catch (IOException e) {
                    hasError = true;
                    // Null makes onMoveError show the generic message instead of naming the
                    // destination.
                    moveError = null;
                    break;
                }
            }
        }

        return !hasError;
    }

    /**
     * Static and given the activity explicitly, so it can be called from observer callbacks; it
     * shows at most one alert, and only while the activity is resumed.
     */
    static void showInvalidStorageDialog(final SettingDownloadTargetActivity activity) {
        if (!activity.resumed) {
            return;
        }
        if (activity.invalidStorageDialog == null || !activity.invalidStorageDialog.isShowing()) {
            // Checks the current target, not any tapped path, so a tapped invalid row with a valid
            // target shows no alert.
            boolean writableStorage = isWritableStorage(MGFileManager.getExternalStoragePath());
            if (!writableStorage) {
                // 有効な外部ストレージが取得出来ない場合
                activity.invalidStorageDialog = MGDialogManager.showCancelableSingleBtnAlert(
                        activity,
                        activity.getString(R.string.setting_download_target_invalid_storage),
                        activity.getString(R.string.dialog_ok), false, null);
                activity.invalidStorageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.invalidStorageDialog = null;
                    }
                });
            }
        }
    }

    /**
     * Rebuilds all rows from scratch. foundPaths is shared across storage types, so a base path
     * reported under several types is listed only under the first type returned by
     * getStorageTypes. Numbering continues across types: if DEFAULT yields one unnumbered row, idx
     * becomes 0+1=1, and two EXTERNAL rows are labelled with 1 and 2, leaving idx at 3.
     */
    static void refreshItemList(final SettingDownloadTargetActivity activity) {
        activity.adapter.items.clear();
        DownloadTargetItemListAdapter adapter = activity.adapter;

        int idx = 1;
        Set<String> foundPaths = new HashSet<String>();

        for (StorageType type : MGFileManager.getStorageTypes()) {
            List<DownloadTargetItem> items = adapter.createListItems(type, foundPaths, idx);
            adapter.items.addAll(items);
            idx = adapter.countMovableItems();
        }

        activity.adapter.notifyDataSetChanged();

        Button allMoveButton = (Button)activity.findViewById(R.id.setting_download_target_all_move);
        Intent intent = activity.getIntent();

        // With no extras at all, the button is left in whatever state the layout and earlier
        // refreshes gave it.
        if (intent.getExtras() != null) {
            // 設定画面から起動された場合のみ一括移動を許可する
            boolean startForSetting = intent.getExtras().getBoolean("Setting");
            // Either the boolean extra "Setting" set to true or the string extra "data" equal to
            // "Setting" counts as a launch from settings; anything else hides the button.
            if (!"Setting".equals(intent.getExtras().getString("data")) && !startForSetting) {
                allMoveButton.setVisibility(View.INVISIBLE);
                allMoveButton.setEnabled(false);
                return;
            }

            // 設定画面から遷移した場合ストレージが2箇所以上あれば一括移動をアクティブにする
            if (activity.adapter.items.size() >= 2) {
                allMoveButton.setVisibility(View.VISIBLE);
                allMoveButton.setEnabled(true);
            } else {
                allMoveButton.setVisibility(View.INVISIBLE);
                allMoveButton.setEnabled(false);
                return;
            }

            // 一括移動ボタン表示の処理
            allMoveButton.setText(R.string.setting_download_target_all_move);
            // The listener is replaced on each rebuild and always captures this activity.
            allMoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllMoveDialog(activity);
                }
            });
        }
    }

    // ダウンロードの再開
    static void resumePendingDownloads(SettingDownloadTargetActivity activity) {
        // ダウンロード待ちの再開
        activity.downloadManager.resumePendingRequests();
        // ダウンロード準備の再開
        activity.contentsManager7.resumePendingTasks();
    }

    // ダウンロード状態か
    static boolean isDownloadIdle (SettingDownloadTargetActivity activity) {
        // Idle means no pending download requests and the contents manager is not processing; both
        // conditions are required.
        return (!activity.downloadManager.hasPendingRequests()) && !activity.contentsManager7.isProcessing();
    }

    /**
     * Replaces any earlier observer on both managers so that only one observer drives refreshes.
     */
    static void startObserving(final SettingDownloadTargetActivity activity) {
        final RefreshObserver observer = new RefreshObserver(activity);
        if (activity.refreshObserver != null) {
            activity.downloadServiceManager.deleteObserver(activity.refreshObserver);
            activity.contentsManager7.deleteObserver(activity.refreshObserver);
        }
        activity.refreshObserver = observer;
        activity.downloadServiceManager.addObserver(observer);
        activity.contentsManager7.addObserver(observer);

        // Pending work is resumed first; the nested post queues the forced update behind it, so
        // the first idle check sees the state after resuming.
        activity.handler6.post(new Runnable() {
            @Override
            public void run() {
                resumePendingDownloads(activity);

                // ダウンロード再開後に実行
                activity.handler6.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null data matches none of the filters in update, so this always
                        // schedules an idle check 500 ms later even if no manager ever notifies.
                        observer.update(null, null);
                    }
                });
            }
        });
    }

    static void showAllMoveDialog(final SettingDownloadTargetActivity activity) {
        if (activity.moveConfirmDialog != null) return; // すでに移動確認ダイアログが表示されている場合

        // パスをもとに保管先のストレージNameを取得
        String moveStorageLabel = "";
        // The label stays empty if no item in the list matches the current target.
        for (int i = 0; i < activity.listView.getAdapter().getCount(); i++) {
            DownloadTargetItem detail = (DownloadTargetItem)activity.listView.getItemAtPosition(i);
            if (detail.path.equals(MGFileManager.getExternalStoragePath())) {
                moveStorageLabel = detail.label;
                break;
            }
        }

        MGDialogManager.TwinBtnAlertDlgListener listener = new MGDialogManager.TwinBtnAlertDlgListener() {
            @Override
            public void onResult(boolean pushedPositiveButton) {
                // Only the positive button starts the move; the negative button just dismisses,
                // and the dismiss listener clears the field.
                if (pushedPositiveButton) {
                    // すべて移動
                    startMoveFiles(activity);
                }
            }
        };
        // 一括移動確認ダイアログの表示
        activity.moveConfirmDialog = MGDialogManager.showTwinBtnAlert(
                activity,
                activity.getString(R.string.setting_download_target_all_move_message, moveStorageLabel),
                activity.getString(R.string.setting_download_target_yes),
                activity.getString(R.string.setting_download_target_no),
                listener);
        // 確認ダイアログdismiss時の処理
        activity.moveConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.moveConfirmDialog = null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    static void startMoveFiles(final SettingDownloadTargetActivity activity) {
        // ProgressDialog創出
        activity.progressDialog = MGDialogManager.createCancelableProgressDialog(
                activity,
                activity.getString(R.string.setting_download_target_moving_message),
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // 移動を中断し、キャンセルのダイアログを表示
                        onMoveCancelled(activity);
                    }
                });
        // dismiss時の処理
        activity.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets the completion and error handlers skip dismissing a
                // dialog that is already gone.
                activity.progressDialog = null;
            }
        });

        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // ProgressDialog表示
        activity.progressDialog.show();

        AsyncTask move = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Resumes pending downloads and preparation from the background thread before any
                // files are moved.
                resumePendingDownloads(activity);
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                return activity.moveFiles();
            }

            @Override
            protected void onPostExecute(Object result) {
                // A true result after a cancel shows nothing more, since onMoveCancelled already
                // showed its notice; a false result always shows the error dialog, even after a
                // cancel.
                if ((Boolean)result) {
                    if (!activity.moveCancelled) {
                        // 移動完了
                        onMoveComplete(activity);
                    }
                } else {
                    // 移動エラー
                    onMoveError(activity, activity.moveError);
                }
            }
        };

        activity.moveItems = new ArrayList<DownloadTargetItem>(activity.adapter.items);
        move.execute();
    }

    /**
     * The flag must be set before the alert so the running move stops at its next entry; canceling
     * the progress dialog has already dismissed it.
     */
    static void onMoveCancelled(SettingDownloadTargetActivity activity) {
        activity.moveCancelled = true;

        MGDialogManager.showSingleBtnAlertSimple(
                activity,
                activity.getString(R.string.setting_download_target_move_cancel),
                activity.getString(R.string.dialog_ok),
                null);
    }

    /**
     * The null check matters because the dismiss listener clears the field once the dialog has
     * gone.
     */
    static void onMoveComplete(SettingDownloadTargetActivity activity) {
        if (activity.progressDialog != null) {
            // ProgressDialogをdismiss
            activity.progressDialog.dismiss();
        }

        MGDialogManager.showSingleBtnAlertSimple(
                activity,
                activity.getString(R.string.setting_download_target_move_complete),
                activity.getString(R.string.dialog_ok),
                null);
    }

    static void onMoveError(SettingDownloadTargetActivity activity, String moveError) {
        if (activity.progressDialog != null) {
            // ProgressDialogをdismiss
            activity.progressDialog.dismiss();
        }

        // Null comes from an IOException and empty from no row matching the target; both get the
        // generic text, while a label fills in the space-shortage message.
        if (moveError == null || "".equals(moveError)) {
            MGDialogManager.showSingleBtnAlertSimple(
                    activity,
                    activity.getString(R.string.setting_download_target_move_etc_error),
                    activity.getString(R.string.dialog_ok),
                    null);
        } else {
            MGDialogManager.showSingleBtnAlertSimple(
                    activity,
                    activity.getString(R.string.setting_download_target_move_error, moveError),
                    activity.getString(R.string.dialog_ok),
                    null);
        }
    }


    /**
     * One list row. The constructor always sets enabled to true, and numbered records whether the
     * label received a running number, which countMovableItems relies on.
     */
    static class DownloadTargetItem {
        static enum ViewType {NamePlate, Item};
        /**
         * Two view types, so the ListView recycles category rows and storage rows separately.
         */
        public static final int viewTypeCount = ViewType.values().length;

        final String label;
        final String path;
        final ViewType viewType;
        final boolean enabled;
        final Context context;

        private final boolean numbered;

        final View inflateLayout (int layoutId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout's root view is returned unattached.
            return inflater.inflate(layoutId, null);
        }

        final void setTitleText (View v, int layoutId) {
            String label = this.label;

            TextView titleText = (TextView)v.findViewById(layoutId);
            // A null label or a layout without the title id leaves the view's existing text as it
            // is.
            if (titleText != null) {
                if (label != null) {
                    titleText.setText(label);
                }
            }
        }

        public DownloadTargetItem(Context context, String label, String path, ViewType viewType, boolean numbered) {
            this.context = context;
            this.label = label;
            this.path = path;
            this.viewType = viewType;
            this.numbered = numbered;
            this.enabled = true;
        }
    }

    /**
     * Backs the ListView with the items list that refreshItemList fills; refreshItemList also
     * calls notifyDataSetChanged after each rebuild.
     */
    class DownloadTargetItemListAdapter extends BaseAdapter {

        final ArrayList<DownloadTargetItem> items = new ArrayList<DownloadTargetItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int idx) {
            return items.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public int getItemViewType(int position) {
            DownloadTargetItem item = items.get(position);
            return item.viewType.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return DownloadTargetItem.viewTypeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DownloadTargetItem item = items.get(position);
            View view = convertView;

            // Because getItemViewType returns the ordinal, a recycled convertView always comes
            // from the same layout as the row it is reused for.
            switch (item.viewType) {
            case NamePlate:
                if (view == null) {
                    view = item.inflateLayout(R.layout.setting_preference_category);
                }
                item.setTitleText(view, R.id.pref_title);
                break;
            case Item:
                if(view == null) {
                    view = item.inflateLayout(R.layout.setting_checkmark_twolines_item);
                }
                item.setTitleText(view, android.R.id.title);

                boolean isEnabled = item.enabled;
                TextView tv = (TextView)view.findViewById(android.R.id.title);
                if (tv != null) {
                    // 選択できるときのラベル色
                    if (isEnabled) {
                        tv.setTextColor(item.context.getResources().getColor(R.color.setting_enable));
                    } else { // 選択できないときのラベル色
                        tv.setTextColor(item.context.getResources().getColor(R.color.setting_disable));
                    }
                }

                String theStoragePath = item.path;
                TextView freeSizeText = (TextView)view.findViewById(R.id.freesize);
                if (freeSizeText != null) {
                    String freeSize = MGFileManager.formatFileSize(item.context, theStoragePath);
                    // The free space is read when the row is bound, so scrolling or a data change
                    // shows a fresh value.
                    freeSizeText.setText("(" + item.context.getString(R.string.setting_download_target_freesize) + ":" + freeSize + ")");
                }

                // ユーザ指定先の取得
                String externalStoragePath = MGFileManager.getExternalStoragePath();
                CheckBox checkbox = (CheckBox)view.findViewById(R.id.setting_check_box);
                // The checkbox must be hidden explicitly in the other case, because a recycled
                // view may still show the check from a previous row.
                if (item.path.equals(externalStoragePath)) {
                    // 外部ストレージ扱いのパスにチェックを付ける
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setChecked(true);
                } else {
                    checkbox.setVisibility(View.GONE);
                }

                break;
            default:
                Log.e("PUBLIS", "SettingDownloadTargetActivity:DownloadTargetItem#getView mViewType invalid");
                break;
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            DownloadTargetItem item = items.get(position);
            return item.enabled;
        }

        /**
         * Builds rows for one storage type, skipping any base path already in foundPaths and
         * recording new ones there. The label is the type's prefix plus the running number when
         * the type is flagged. A null path list is logged and yields no rows.
         */
        final List<DownloadTargetItem> createListItems(StorageType storageType, Set<String> foundPaths, int numberStartAt) {
            int number = numberStartAt;
            List<DownloadTargetItem> res = new ArrayList<DownloadTargetItem>();
            List<String> storagePaths = MGFileManager.getStorageDirsByType(storageType);

            String prefix = getString(storageTitleIds.get(storageType));

            boolean enabled = storageCheckedFlags.get(storageType);

            if (storagePaths == null) {
                Log.e("PUBLIS", "SettingDownloadTargetActivity:error DownloadTargetItemListAdapter#createListItems paths = null");
                return res;
            }
            for (String storagePath : storagePaths) {
                // 末尾の設定ディレクトリ部分を除いたパスで重複を判定する
                String basePath = storagePath;
                // The secondary suffix is stripped before the primary one, so a path ending in the
                // primary suffix followed by the secondary suffix reduces to the same base as
                // either form alone.
                if (basePath.endsWith(MGFileManager.configDirSecondary)) {
                    basePath = basePath.substring(0, basePath.length() - MGFileManager.configDirSecondary.length());
                }
                if (basePath.endsWith(MGFileManager.configDirPrimary)) {
                    basePath = basePath.substring(0, basePath.length() - MGFileManager.configDirPrimary.length());
                }
                if (foundPaths.contains(basePath)) {
                    continue;
                }
                foundPaths.add(basePath);
                String label;

                StringBuilder sb = new StringBuilder(prefix);
                if (enabled) {
                    sb.append(number);
                    number++;
                }
                label = sb.toString();

                DownloadTargetItem.ViewType viewType = DownloadTargetItem.ViewType.Item;
                res.add(new DownloadTargetItem(SettingDownloadTargetActivity.this, label, storagePath, viewType, enabled));
            }
            return res;
        }

        /**
         * Counts the numbered rows and adds one, giving the next number to use; with no numbered
         * rows it returns 1.
         */
        final int countMovableItems() {
            int res = 0;
            for (DownloadTargetItem item : items) {
                if (item.numbered) {
                    res++;
                }
            }
            res++;
            return res;
        }
    }

    /**
     * Turns manager notifications into a debounced idle check and unregisters itself once
     * downloads and content preparation are both idle. Its work is posted to the activity's
     * handler, whichever thread delivers the notification.
     */
    static class RefreshObserver implements Observer {
        final SettingDownloadTargetActivity activity;
        private final Runnable refreshRunnable;
        private final Runnable removeRunnable;

        RefreshObserver(SettingDownloadTargetActivity settingDownloadTargetActivity) {
            super();
            this.activity = settingDownloadTargetActivity;
            // Final step: closes the checking dialog, rebuilds the list, resets the back guard,
            // and shows the invalid-storage alert if the target is still unwritable.
            this.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    activity.dialogManager.dismissProgress();
                    refreshItemList(activity);
                    activity.backKeyGuarded = false;
                    if (!activity.isFinishing()) {
                        showInvalidStorageDialog(activity);
                    }
                }
            };
            // Each check resumes pending work first; while busy, the observer stays registered and
            // waits for another notification.
            this.removeRunnable = new Runnable() {
                @Override
                public void run() {
                    resumePendingDownloads(activity);
                    // ダウンロード状態チェック
                    if (isDownloadIdle(activity)) {
                        activity.downloadServiceManager.deleteObserver(RefreshObserver.this);
                        activity.contentsManager7.deleteObserver(RefreshObserver.this);
                        // Removing before posting leaves at most one queued refresh.
                        activity.handler6.removeCallbacks(refreshRunnable);
                        activity.handler6.post(refreshRunnable);
                    }
                }
            };
        }

        @Override
        public void update(Observable observable, Object data) {
            // 通知を受け取る事項を制限する
            if (data instanceof ObserverNotificationInfo) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                    if (notificationInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        scheduleRefresh();
                    }
                    return;
                }
            }
            if (data instanceof ObserverNotificationInfo) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    if (notificationInfo.contentsListReceivedInfo.succeeded) {
                        scheduleRefresh();
                    }
                    return;
                }
            }
            if (data instanceof ObserverNotificationInfo) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.GET_IMAGE_TASK_OBSERVER) {
                    if (notificationInfo.getImageTaskInfo.notificationType == ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END) {
                        scheduleRefresh();
                    }
                    return;
                }
            }
            // Any other notification type, non-info data or null data schedules a check
            // unconditionally.
            scheduleRefresh();
        }

        /**
         * Debounces: a burst of notifications leads to a single idle check 500 ms after the last
         * one.
         */
        private void scheduleRefresh(){
            activity.handler6.removeCallbacks(removeRunnable);
            activity.handler6.postDelayed(removeRunnable, 500);
        }
    }
}
