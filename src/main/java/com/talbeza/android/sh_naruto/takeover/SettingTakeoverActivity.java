/*
 * Shows the user's own takeover code and hosts the controls to copy it, open the takeover list and
 * restore from another code. On start, if no code is shown yet, it asks for account permission
 * and, if needed, opens a Google account chooser. It then calls fetchTakeoverCode, which waits for
 * a pending network connection and loads saved info through TakeoverManager. When Drive loading
 * fails it falls back to fetchMyidAndShowCode. The loading flag and the shared progressDialog
 * field tie these asynchronous steps together. The three click-listener classes hold a reference
 * to this activity and work directly on its package-private fields.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_naruto.util.PermissionUtils;
import com.talbeza.android.util.SimpleDateFormatSafe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SettingTakeoverActivity extends CustomActivity {
   TextView codeText;
   TextView registeredDateText;
   TextView errorText;
   /**
    * Shared by the click listeners; each one cancels the current toast before showing a new one.
    */
   Toast toast = null;
   /**
    * Shared by the code-fetch and restore flows; null whenever no dialog is being shown.
    */
   ProgressDialog progressDialog;

   EditText takeoverCodeInput;
   TextView restoreErrorText;
   /**
    * Written by RestoreClickListener at click time and read again once the user confirms.
    */
   CharSequence inputText;
   private MGPurchaseContentsManager purchaseContentsManager;

   CoinManager coinManager;

   NetworkConnection networkConnection16;

   /**
    * True from the start of fetchTakeoverCode until a load result arrives. For FAIL_TO_LOAD_DRIVE
    * it stays true until the server-fetch callback clears it.
    */
   boolean loading = false;
   /**
    * Stops the account chooser from being launched twice while a previous chooser result may still
    * be pending.
    */
   private boolean accountChooserShown = false;

   /**
    * Formats the registration date to the minute on a 24-hour clock, then inserts it into the
    * registered-date resource string.
    */
   SimpleDateFormat dateFormat = new SimpleDateFormatSafe("yyyy/MM/dd HH:mm");
   private SyncManager syncManager;

   /**
    * Application-wide manager; this screen sets its accountName and codeListener fields directly.
    */
   TakeoverManager takeoverManager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.setting_takeover_activity);
      PBApplication app = (PBApplication) getApplication();
      takeoverManager = app.getTakeoverManager();
      coinManager = app.getCoinManager();
      networkConnection16 = app.getNetworkConnection();
      purchaseContentsManager = app.getContentsManager();
      syncManager = app.getSyncManager();
      // Registered here and removed in onPause once the activity is finishing.
      ActivitySettingUtils.addActivity(this);

      codeText = (TextView) findViewById(R.id.takeover_my_code);
      registeredDateText = (TextView) findViewById(R.id.takeover_my_code_date);
      errorText = (TextView) findViewById(R.id.takeover_my_code_error);
      takeoverCodeInput = (EditText) findViewById(R.id.takeover_code_input);
      restoreErrorText = (TextView) findViewById(R.id.takeover_restore_error);

      // Each listener gets its activity field set before being attached, because their onClick
      // methods use it unconditionally.
      CopyCodeClickListener copyListener = new CopyCodeClickListener();
      copyListener.activity = this;
      findViewById(R.id.takeover_copy_button).setOnClickListener(copyListener);
      RestoreClickListener restoreListener = new RestoreClickListener();
      restoreListener.activity = this;
      findViewById(R.id.takeover_restore_button).setOnClickListener(restoreListener);
      TakeoverListClickListener listListener = new TakeoverListClickListener();
      listListener.activity = this;
      findViewById(R.id.takeover_list_button).setOnClickListener(listListener);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data){
      switch(requestCode){
      // Request code 1 comes from TakeoverListClickListener. A code picked in that list is copied
      // into the restore input field.
      case 1:
         if(resultCode == RESULT_OK){
            String takeoverCode = data.getStringExtra("takeoverCode");
            takeoverCodeInput.setText(takeoverCode);
         } else {
            accountChooserShown = false;
         }
         break;
      // Request code 2 is the account chooser launched in onStart; "authAccount" is the
      // account-name extra the chooser returns.
      case 2:
         if(resultCode == RESULT_OK){
            takeoverManager.accountName = data.getStringExtra("authAccount");
         } else {
            accountChooserShown = false;
         }
         // The code is fetched even when the chooser was cancelled. In that case
         // accountName keeps whatever value it had before.
         fetchTakeoverCode();
         break;

      default:
         break;
      }
   }

   @Override
   public void onDestroy(){
      takeoverManager.accountName = null; // Activity破棄時に選択されたアカウント名をクリアする
      super.onDestroy();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Started before any fetch, because fetchTakeoverCode checks isConnecting on this object.
      networkConnection16.start();
      purchaseContentsManager.resumePendingTasks();

      // Fetching only while no code is displayed keeps a code that is already shown from being
      // reloaded when the screen returns from the chooser or the list.
      CharSequence code = codeText.getText();
      if (code == null || code.length() == 0) {
         PermissionUtils.requestPermission(SettingTakeoverActivity.this,
            PermissionConfig.PERMISSION_ACCOUNTS,
            new PermissionUtils.CheckPermissionListener() {
               @Override
               public void onGranted() {
                  // accountName persists in the shared manager until onDestroy, so a choice made
                  // earlier in this activity's life is reused without asking again.
                  if(takeoverManager.accountName != null){
                     fetchTakeoverCode();
                  } else {
                     // アカウント選択が無ければ表示
                     // ただし、前にリクエストを投げていて、結果ダイアログ表示中かもしれないので
                     // その場合は待つ
                     if(accountChooserShown) return;
                     accountChooserShown = true;
                     Intent intent;
                     // Below API 23 the older eight-argument overload with the
                     // alwaysPromptForAccount flag (false here) is used. Newer versions use the
                     // seven-argument overload.
                     if (Build.VERSION.SDK_INT < 23) {
                        intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},false,null,null,null,null);
                     } else {
                        intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},null,null,null,null);
                     }
                     // The result arrives in onActivityResult case 2, which stores the account and
                     // then fetches the code.
                     startActivityForResult(intent, 2);
                  }
               }

               @Override
               public void onDenied() {
                  // Google Accountの権限が得られなくても、復帰コードの取得を行う
                  fetchTakeoverCode();
               }
            });

      }
   }

   @Override
   public void onResume() {
      super.onResume();
      networkConnection16.resume();
      syncManager.resume();
   }

   @Override
   public void onPause() {
      super.onPause();
      networkConnection16.pause();
      // Pairs with resume in onResume.
      syncManager.paused = true;
      /* アクティビティが非表示になるタイミングでアクティビティリストの更新をかける */
      if (isFinishing()) {
         ActivitySettingUtils.removeActivity(this);
      }
   }


   /**
    * Calls made while a load is in flight are dropped, so overlapping triggers from onStart and
    * onActivityResult start only one load.
    */
   private void fetchTakeoverCode() {
      if (loading) {
         return;
      }
      loading = true;
      errorText.setVisibility(View.INVISIBLE);
      // Not cancelable by the user; it is dismissed by the load or server-fetch callbacks.
      progressDialog = MGDialogManager.createCancelableProgressDialog(SettingTakeoverActivity.this,
         getString(R.string.setting_takeover_getting_my_takeover_code), false, null);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
      // If a connection attempt is under way, loading waits for its notification. Otherwise it
      // starts at once.
      if(networkConnection16.isConnecting){
         networkConnection16.addObserver(new Observer(){
            @Override
            public void update(Observable observable, Object data) {
               // Notifications of other types are ignored, and the observer stays registered until
               // a network-connection notification arrives.
               if(data == null || !(data instanceof ObserverNotificationInfo) ) return;
               ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;
               if( observerNotificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER ) return;
               /* Observerを削除 */
               networkConnection16.deleteObserver(this);
               loadTakeoverInfo();
            }
         });
      } else {
         loadTakeoverInfo();
      }
   }

   private void loadTakeoverInfo() {
      takeoverManager.loadSavedTakeoverInfo(new TakeoverManager.GetTakeoverListListener() {
         @Override
         public void onListResult(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> dataList) {
            if(result != TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE) {
               // FAIL_TO_LOAD_DRIVEの場合は、続けて行うサーバからの取得の完了時に loading フラグを解除する。
               loading = false;
            }
            
            // The loading flag is updated before this check, so it is cleared even when the screen
            // has already closed.
            if (isFinishing()) {
               // Activityが閉じてる場合無画面なので何もしない
               return;
            }
            String msg;
            switch (result) {
            case SUCCESS:
            {
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
               }
               // リストの先頭1件を使う
               TakeoverInfoData data = (dataList == null || dataList.isEmpty()) ? null : dataList.get(0);
               if (data != null) {
                  codeText.setText(data.takeoverCode);
                  Date d = data.getEventDate();
                  // A null event date shows the empty-date text. Otherwise the formatted date is
                  // inserted into the base resource string.
                  String date = (d == null) ? getString(R.string.setting_takeover_registered_date_empty)
                     : String.format(getString(R.string.setting_takeover_registered_date_base), dateFormat.format(d));
                  registeredDateText.setText(date);
               } else {
                  msg = getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                  errorText.setText(msg);
                  errorText.setVisibility(View.VISIBLE);
               }
               break;
            }
            // The spinner is left up here; the server-fetch callback dismisses it.
            case FAIL_TO_LOAD_DRIVE:
               // Driveから読み込めなかった場合はサーバから復帰コードを取得する
               fetchMyidAndShowCode();
               return;

            default:
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
               }
               // NETWORK_OFFLINE, NOT_HAS_SELF_PERMISSION and FAIL_TO_GET_ACCOUNT get specific
               // messages; any other failure gets the generic fetch-failure text.
               switch (result){
               case NETWORK_OFFLINE:
                  msg = getString(R.string.setting_takeover_error_network_offline);
                  break;
               case NOT_HAS_SELF_PERMISSION:
                  msg = getString(R.string.setting_takeover_error_not_has_permission);
                  break;
               case FAIL_TO_GET_ACCOUNT:
                  msg = getString(R.string.setting_takeover_error_no_google_account);
                  break;
               default:
                  msg = getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                  break;
               }
               errorText.setText(msg);
                  errorText.setVisibility(View.VISIBLE);
            }
         }
      });
   }

   /**
    * Builds one result listener, then runs checks in order: saved code, running request,
    * permission, account. Any check that stops the flow calls the listener at once with a matching
    * result. Only when every check passes is the listener registered on the manager and the server
    * task started.
    */
   private void fetchMyidAndShowCode() {
      TakeoverManager.GetTakeoverCodeListener listener = new TakeoverManager.GetTakeoverCodeListener() {
         @Override
         public void onCodeResult(TakeoverManager.GetTakeoverCodeResult result, TakeoverInfoData data) {
            // Cleared for every outcome, including the immediate calls made by the checks below,
            // so a new fetch can start afterwards.
            loading = false;
            if (isFinishing()) {
               // Activityが閉じてる場合無画面なので何もしない
               return;
            }
            if (progressDialog != null) {
               progressDialog.dismiss();
               progressDialog = null;
            }
            String msg;
            switch (result) {
            case SUCCESS:
            // ALREADY_RECEIVED carries the saved info and is displayed exactly like a fresh server
            // result.
            case ALREADY_RECEIVED:
               if (data != null) {
                  codeText.setText(data.takeoverCode);
                  Date d = data.getEventDate();
                  String date = (d == null) ? getString(R.string.setting_takeover_registered_date_empty)
                     : String.format(getString(R.string.setting_takeover_registered_date_base), dateFormat.format(d));
                  registeredDateText.setText(date);
               } else {
                  msg = getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                  errorText.setText(msg);
                  errorText.setVisibility(View.VISIBLE);
               }
               break;

            default:
               // NOW_RUNNING, FAIL_TO_GET_ACCOUNT and the other failures arrive here. For example,
               // NOW_RUNNING has no case of its own and falls to the generic fetch-failure
               // message.
               switch (result){
               case NETWORK_OFFLINE:
                  msg = getString(R.string.setting_takeover_error_network_offline);
                  break;
               case NOT_HAS_SELF_PERMISSION:
                  msg = getString(R.string.setting_takeover_error_not_has_permission);
                  break;
               case FAIL_TO_GET_ACCOUNT:
                  msg = getString(R.string.setting_takeover_error_no_google_account);
                  break;
               default:
                  msg = getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                  break;
               }
               errorText.setText(msg);
               errorText.setVisibility(View.VISIBLE);
               break;
            }
         }
      };

      // 受信済みの復帰コードがあればそれを通知する
      TakeoverInfoData receivedData = takeoverManager.getSavedTakeoverInfo();
      // A code already saved in the manager short-circuits the server request.
      if (receivedData != null) {
         listener.onCodeResult(TakeoverManager.GetTakeoverCodeResult.ALREADY_RECEIVED, receivedData);
         return;
      }
      Boolean.parseBoolean(takeoverManager.databaseManager.getStringPreference("DB_KEY_REFUSED_SAVE_DRIVE"));
      // A non-null codeListener means another fetch registered its listener and is waiting, so
      // this one reports NOW_RUNNING instead.
      if (takeoverManager.codeListener != null) {
         listener.onCodeResult(TakeoverManager.GetTakeoverCodeResult.NOW_RUNNING, null);
         return;
      }
      if (!takeoverManager.hasAccountPermission()) {
         listener.onCodeResult(TakeoverManager.GetTakeoverCodeResult.NOT_HAS_SELF_PERMISSION, null);
         return;
      }
      // Without a chosen account (for example, the chooser was cancelled and no name was set
      // before), the fetch ends with FAIL_TO_GET_ACCOUNT.
      if (takeoverManager.accountName == null) {
         listener.onCodeResult(TakeoverManager.GetTakeoverCodeResult.FAIL_TO_GET_ACCOUNT, null);
         return;
      }
      // Registered before the task starts, so the task has a listener to report to.
      takeoverManager.codeListener = listener;
      // サーバからの取得タスクが未実行なら開始する
      if (takeoverManager.getCodeTask == null) {
         takeoverManager.getCodeTask = takeoverManager.new GetTakeoverCodeFromServerTask((byte) 0);
         takeoverManager.getCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }
   }
}
