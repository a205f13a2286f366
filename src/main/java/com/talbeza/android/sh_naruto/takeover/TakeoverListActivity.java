/*
 * Shows a progress view, then loads the takeover codes through the application's TakeoverManager.
 * If a network connection is still being set up, it waits for one network notification before
 * loading. The result listener removes the user's own entry, sorts the rest newest first and hands
 * the same list to both the adapter and the click handler. Failures show a single dialog that ends
 * the screen. The permission case first opens the app settings and finishes only when the user
 * comes back.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.external_app.ExternalAppUtils;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 利用可能な引き継ぎコード一覧画面
 * 引き継ぎコードが選択された場合、選択された引き継ぎコードを IntentExtra “takeoverCode”として返す
 */
public class TakeoverListActivity extends CustomActivity {

    private ListView listView;
    private TakeoverListAdapter adapter = null;
    private CustomProgressBarLayout progressLayout;
    /**
     * Non-null while an error dialog is showing; showErrorDialog checks it so that only one dialog
     * is shown at a time.
     */
    private AlertDialog dialog = null;
    /**
     * Set after the user is sent to the app settings, so that onResume finishes this screen when
     * they return.
     */
    private boolean finishOnResume = false;
    private TakeoverManager takeoverManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is undone in onPause once finishing, and again in onDestroy.
        ActivitySettingUtils.addActivity(this);
        PBApplication app = ((PBApplication) this.getApplication());
        takeoverManager = app.getTakeoverManager();
        networkConnection = app.getNetworkConnection();
        setContentView(R.layout.takeover_code_view);

        listView = (ListView) findViewById(R.id.takeover_code_list);
        adapter = new TakeoverListAdapter(this);
        progressLayout = (CustomProgressBarLayout) findViewById(R.id.takeover_progress);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reuses the launching intent as the result, so the caller gets back its own
                // extras plus takeoverCode.
                Intent intent = TakeoverListActivity.this.getIntent();
                // The position indexes takeoverInfoList, which is the same sorted list the adapter
                // shows, so a row maps to the entry drawn in it.
                intent.putExtra("takeoverCode",
                        takeoverInfoList.get(position).takeoverCode);
                setResult(RESULT_OK, intent);
                TakeoverListActivity.this.finish();
            }
        });

        // The progress view stays up until the fetch listener hides it, whatever the result.
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // While a connection attempt is in progress, loading is deferred to the observer;
        // otherwise it starts at once.
        if (networkConnection.isConnecting) {
            networkObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Ignores notifications that are not an ObserverNotificationInfo or not about
                    // the network connection.
                    if (data == null || (!(data instanceof ObserverNotificationInfo))) {
                        return;
                    }

                    ObserverNotificationInfo obsInfo = (ObserverNotificationInfo) data;
                    if (obsInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                        return;
                    }
                    // 成功・失敗に関わらず、一度しか呼び出されて欲しくないので、observer外す
                    networkConnection.deleteObserver(this);
                    loadTakeoverList();
                }
            };
            networkConnection.addObserver(networkObserver);
        } else {
            loadTakeoverList();
        }
    }

    @Override
    public final void closeOnAccountChange() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before finishing, so later resumes do not act on it.
        if (finishOnResume) {
            finishOnResume = false;
            this.finish();
        }
    }

    /**
     * 引き継ぎコードリストを読み込む
     */
    final void loadTakeoverList() {
        takeoverManager.fetchTakeoverList(new TakeoverManager.GetTakeoverListListener() {
            @Override
            public final void onListResult(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> takeoverInfoList) {
                // The result can arrive after the screen has started finishing; the UI is then
                // left alone.
                if (isFinishing()) {
                    return;
                }
                progressLayout.setVisibility(View.GONE);
                switch (result) {
                    case SUCCESS: {
                        if (takeoverInfoList == null || takeoverInfoList.isEmpty()) {
                            showErrorDialog(getString(R.string.takeover_list_no_code), null);
                            return;
                        }

                        // 引き継ぎコードのリストから、自分が登録した引き継ぎコードを削除する。
                        TakeoverInfoData selfTakeoverInfo = new TakeoverInfoData(takeoverManager.userId, takeoverManager.userName, null, null);
                        Iterator<TakeoverInfoData> iterator = takeoverInfoList.iterator();
                        while (iterator.hasNext()) {
                            TakeoverInfoData itemData = iterator.next();
                            if (itemData.isSameAs(selfTakeoverInfo)) {
                                iterator.remove();
                                break;
                            }
                        }
                        if (takeoverInfoList.isEmpty()) {
                            // 自分自身の引き継ぎ情報しかなかった場合
                            showErrorDialog(getString(R.string.takeover_list_no_code), null);
                            return;
                        }

                        // 日付の降順ソート（新しい日付が上）
                        Collections.sort(takeoverInfoList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                TakeoverInfoData data1 = (TakeoverInfoData) o1;
                                TakeoverInfoData data2 = (TakeoverInfoData) o2;
                                Date d1 = data1.getEventDate();
                                Date d2 = data2.getEventDate();
                                if (d1 == null && d2 == null) {
                                    return 0;
                                }
                                if (d1 == null) {
                                    return 1;
                                }
                                if (d2 == null) {
                                    return -1;
                                }
                                return d1.compareTo(d2) * -1;
                            }
                        });
                        // Stored for the click handler so that positions resolve against the list
                        // shown.
                        TakeoverListActivity.this.takeoverInfoList = takeoverInfoList;
                        listView.setVisibility(View.VISIBLE);
                        // The adapter holds the same list reference, not a copy made here.
                        adapter.takeoverInfos = takeoverInfoList;
                        listView.setAdapter(adapter);
                    }
                    break;
                    case NETWORK_OFFLINE: {
                        showErrorDialog(getString(R.string.setting_takeover_error_network_offline), null);
                    }
                    break;
                    case NOT_HAS_SELF_PERMISSION: {
                        // This is the only case that passes the result on, so confirming the
                        // dialog leads to the app settings.
                        showErrorDialog(getString(R.string.setting_takeover_error_not_has_permission), result);
                    }
                    break;
                    case FAIL_TO_GET_ACCOUNT: {
                        showErrorDialog(getString(R.string.setting_takeover_error_no_google_account), null);
                    }
                    break;
                    default: {
                        showErrorDialog(getString(R.string.takeover_list_fail_get_get_code), null);
                    }
                }
            }
        });
    }

    /**
     * Every path out of the dialog dismisses it and ends the screen. The result is only used to
     * choose the settings path.
     */
    private void showErrorDialog(String errorMessage, final TakeoverManager.LoadTakeoverInfoResult result) {
        // While one dialog is open, later errors are dropped.
        if (dialog != null) {
            return;
        }
        dialog = MGDialogManager.showCancelableSingleBtnAlert(this, errorMessage, getString(R.string.dialog_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onConfirm() {
                // Opens the settings screen and defers finish() to onResume, so this screen closes
                // once the user comes back.
                if (result == TakeoverManager.LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION) {
                    ExternalAppUtils.openAppSettings(TakeoverListActivity.this);
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    finishOnResume = true;
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    finish();
                }
            }

            @Override
            public final void onCancel() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addActivity in onCreate. The screen is removed when it is really finishing,
        // not on every pause (or else in onDestroy).
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
            // Removes the observer if the network notification never came, so it cannot start a
            // load for a finished screen.
            if (networkObserver != null) {
                networkConnection.deleteObserver(networkObserver);
                networkObserver = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Null until a successful load assigns it; rows can only be tapped after that.
     */
    List<TakeoverInfoData> takeoverInfoList;
    NetworkConnection networkConnection;
    /**
     * Only set when a connection was in progress at creation.
     */
    private Observer networkObserver;
}
