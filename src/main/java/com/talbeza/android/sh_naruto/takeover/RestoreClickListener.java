/*
 * Handles the restore button. It checks that a code was typed, asks for confirmation, shows a
 * spinner and posts the code through TakeoverManager's PostTakeoverToServerTask. The result then
 * appears as a success dialog or as an inline error in restoreErrorText. All state lives in
 * package-private fields of SettingTakeoverActivity: toast, progressDialog, inputText and the
 * views. The progress-dialog field is also used by that activity's own code-fetching flow.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverPostStoreServerResult;

/** リストアボタンのクリックリスナ */
class RestoreClickListener implements View.OnClickListener {
   SettingTakeoverActivity activity;
   @Override
   public void onClick(View v) {
      // Stored on the activity rather than in a local so the confirmation callback below can read
      // it later, when it builds the string sent to the server.
      activity.inputText = activity.takeoverCodeInput.getText();
      // Empty input shows a toast and returns before any dialog, so no request is made.
      if (activity.inputText == null || activity.inputText.length() == 0) {
         if (activity.toast != null) {
            activity.toast.cancel();
         }
         // 復帰コード未入力のToastを表示
         activity.toast = Toast.makeText(activity,
                                         activity.getString(R.string.setting_takeover_dialog_start_restore_no_takeover_code),
                                         Toast.LENGTH_LONG);
         activity.toast.show();
         return;
      }
      // 復帰確認のアラートダイアログを表示
      MGDialogManager.showCancelableTwinBtnAlert(activity, 
         activity.getString(R.string.setting_takeover_dialog_start_restore_message), 
         activity.getString(R.string.setting_takeover_dialog_start_restore_yes),
         activity.getString(R.string.setting_takeover_dialog_start_restore_no), true, 
         new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
               
            @Override
            public void onResult(boolean left) {
               // left is the "yes" button. The other button and cancelling (onCancel) both end
               // here without restoring.
               if (!left) {
                  return;
               }
               
               // ダイアログを表示
               activity.progressDialog = MGDialogManager.
                                                   createCancelableProgressDialog(activity, 
                                                            activity.getString(R.string.setting_takeover_dialog_start_restore_execution), 
                                                            false, null);
               // The dialog is not cancelable by the user, so it stays until the post callback
               // dismisses it.
               activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               activity.progressDialog.show();
               // 復帰実行
               TakeoverManager.PostTakeoverCodeListener listener = new TakeoverManager.PostTakeoverCodeListener(){

               @Override
               public void onPostResult(TakeoverManager.PostTakeoverCodeResult result, TakeoverPostStoreServerResult serverResult) {
                  // The task can finish after the screen has closed; touching views or showing
                  // dialogs then is skipped.
                  if (activity.isFinishing()) {
                     // もう無画面なので何もしない
                     return;
                  }
                  // The field may already be null, and it is cleared after dismissal so the next
                  // flow starts without a stale dialog.
                  if (activity.progressDialog != null) {
                     activity.progressDialog.dismiss();
                     activity.progressDialog = null;
                  }
                  String msg;
                  // FAIL_TO_SAVE_DRIVE takes exactly the SUCCESS path: the inline error is hidden
                  // and the success dialog shown.
                  if (result == TakeoverManager.PostTakeoverCodeResult.SUCCESS
                     || result == TakeoverManager.PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE) {
                     activity.restoreErrorText.setVisibility(View.INVISIBLE);
                     // 成功時のDialog表示
                     activity.networkConnection16.setLoggedIn(false);
                     activity.networkConnection16.setAccountRegistered(false);
                     activity.coinManager.reloadCoin();
                     msg = activity.getString(R.string.setting_takeover_dialog_start_restore_success);
                     MGDialogManager.showCancelableSingleBtnAlert(activity, msg, 
                              activity.getString(R.string.reader_ok), true, null);
                     // Returning here keeps the error-text handling below from running on success.
                     return;
                  }
                  
                  // Every non-success result ends with its message shown inline under the input;
                  // the text stays visible until a later success hides it.
                  switch (result) {
                  case NETWORK_OFFLINE:
                     msg = activity.getString(R.string.setting_takeover_error_network_offline);
                     break;
                  case OVER_TAKEOVER_MONTHLY_LIMIT:
                     // A message supplied by the server takes priority. The bundled string is used
                     // only when serverResult or its messageForClient is null.
                     msg = ((serverResult == null) || (serverResult.messageForClient == null)) ? 
                                             activity.getString(R.string.setting_takeover_dialog_start_restore_over_takeover_monthly_limit)
                        : serverResult.messageForClient;
                     break;
                  case TAKEOVER_SORCE_SIGN_IN:
                     // Same fallback rule as the monthly-limit case.
                     msg = ((serverResult == null) || (serverResult.messageForClient == null)) ?
                                             activity.getString(R.string.setting_takeover_dialog_start_restore_takeover_source_sign_in)
                        : serverResult.messageForClient;
                     break;
                  case ACCESS_BLOCKED_TEMPORARILY:
                     msg = activity.getString(R.string.setting_takeover_dialog_start_restore_access_blocked_temporarily);
                     break;
                  case NOT_EXIST_TAKEOVER_CODE:
                     msg = activity.getString(R.string.setting_takeover_dialog_start_restore_not_exist_takeover_code);
                     break;
                  // Any result not listed above, including ones added later to the enum, gets the
                  // generic restore-error text.
                  default:
                     msg = activity.getString(R.string.setting_takeover_dialog_start_restore_error);
                     break;
                  }
                  activity.restoreErrorText.setText(msg);
                  activity.restoreErrorText.setVisibility(View.VISIBLE);
               }
               };
               
               // Converted to a String only here, after the user has confirmed.
               String takeoverCode = activity.inputText.toString();
               // Run on the thread-pool executor so it does not wait behind other AsyncTasks on
               // the default serial executor.
               activity.takeoverManager.new PostTakeoverToServerTask(listener, takeoverCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            public void onCancel() {
               // Cancelling the dialog is routed to the "no" path, so it never starts a restore.
               onResult(false);
            }
      });
   }
}
