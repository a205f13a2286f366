/*
 * Turns account-result notifications into a screen to launch. update receives an
 * MGAccountManager.ResultNotify, maps its resultCode to an Intent for DialogActivity or
 * AccountAuthActivity, and keeps it in pendingIntent, which is reset at the start of each call.
 * Alert intents for -104, -101, -24 and -17 are built only when the notification's listener exists
 * and its onAuthError returns true. The force-signin scene is handed to MainDialogManager, which
 * shows it when its turn comes. Every other intent is started at once, and a missing intent just
 * tells MainDialogManager to skip the force-signin dialog.
 */
package com.talbeza.android.sh_naruto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.main.MainDialogConfig;
import com.talbeza.android.sh_naruto.main.MainDialogManager;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;

import java.util.Observable;
import java.util.Observer;

public class DialogDisplayInterpreter implements Observer {

  final        Context  context;
  private final String  accountLabel          = "Account :";
  private       Intent  pendingIntent         = null;
  private       MGDatabaseManager      databaseManager = null;

  public DialogDisplayInterpreter(Context context, MGDatabaseManager databaseManager) {
    super();
    this.context = context;
    this.databaseManager = databaseManager;
  }

  @Override
  public void update(Observable observable, Object data) {
    // Other payloads from the observable are ignored and leave pendingIntent untouched.
    if (!(data instanceof MGAccountManager.ResultNotify)) {
      return;
    }
    MGAccountManager.ResultNotify result = (MGAccountManager.ResultNotify)data;

    // Cleared so that unlisted codes, or a listener that declines, end with no intent and fall
    // into the skip branch below.
    pendingIntent = null;
    switch (result.resultCode) {
      case -104:
        if (result.listener != null && result.listener.onAuthError(result.resultCode, result.message)) {
          pendingIntent = createAlertIntent(0, R.string.network_error_account_lock);
        }
        break;
      case -103:
        pendingIntent = createActivityIntent(AccountAuthActivity.class);
        pendingIntent.putExtra("intentextra_start_scene", "com-access-password_mismatch");
        break;
      case -101:
        if (result.listener != null && result.listener.onAuthError(result.resultCode, result.message)) {
          pendingIntent = createAlertIntent(0, R.string.accountauth_error_not_complete_registration);
        }
        break;
      case -108:
        pendingIntent = createActivityIntent(AccountAuthActivity.class);
        pendingIntent.putExtra("intentextra_start_scene", "com-access-force_signout");
        break;
      case -119:
      // -119 and -106 share the force-signin scene, the only scene routed through the dialog queue
      // below.
      case -106:
        pendingIntent = createActivityIntent(AccountAuthActivity.class);
        pendingIntent.putExtra("intentextra_start_scene", "com-access-force_signin");
        break;
      case -24:
        if (result.listener != null && result.listener.onAuthError(result.resultCode, result.message)) {
          // Types 1 and 2 pass -1 because createAlertIntent adds a message and button only for
          // type 0.
          pendingIntent = createAlertIntent(2, -1);
        }
        break;
      case -17:
        if (result.listener != null && result.listener.onAuthError(result.resultCode, result.message)) {
          pendingIntent = createAlertIntent(1, -1);
        }
        break;
    }

    final MainDialogManager manager = MainDialogManager.getInstance();

    if (pendingIntent == null) {
      MainDialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
      return;
    }

    // Alert intents carry only alert_type extras and the other auth scenes name a different scene,
    // so they all start directly. Only an intent whose scene is exactly force_signin continues
    // below.
    if (pendingIntent.getExtras() == null
        || pendingIntent.getExtras().getString("intentextra_start_scene") == null
        || !pendingIntent.getExtras().getString("intentextra_start_scene").equals("com-access-force_signin")) {
      MainDialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
      context.startActivity(pendingIntent);
      return;
    }
    // pendingIntent is overwritten by later updates, so the callback captures this call's intent
    // in a local.
    final Intent finalPendingIntent = pendingIntent;
    MainDialogManager.requestShowDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN, new MainDialogManager.ShowDialogInterface() {
      @Override
      public final void onShow() {
        // The receiver is registered before the activity starts so that its finish broadcast
        // cannot arrive unheard.
        IntentFilter intentFilter = new IntentFilter("AccountAuthActivity.ACTION_ACTIVITY_FINISH");
        context.registerReceiver(new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("AccountAuthActivity.ACTION_ACTIVITY_FINISH")) {
              return;
            }
            // Uses the outer context, which registered the receiver, because the parameter shadows
            // it. Unregistering here makes the receiver fire only once.
            DialogDisplayInterpreter.this.context.unregisterReceiver(this);
            // Once the auth screen has closed, FORCE_SIGNIN is marked as not requestable.
            MainDialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.FORCE_SIGNIN, false);
          }
        }, intentFilter);
        context.startActivity(finalPendingIntent);
      }
    });
  }

  /**
   * Builds a DialogActivity intent. For example, (0, R.string.network_error_account_lock) yields
   * the extras alert_type 0, messageid set to that resource, and btn_label_positive set to the OK
   * label read from resources.
   */
  private Intent createAlertIntent(int alertType, int messageResId) {
    Intent intent = createActivityIntent(DialogActivity.class);
    intent.putExtra("alert_type", alertType);

    // Alert type 0 shows the given message with an OK button
    if (alertType == 0) {
      intent.putExtra("messageid", messageResId);
      String label = context.getResources().getString(R.string.MGV_DLG_LABEL_OK);
      intent.putExtra("btn_label_positive", label);
    }
    return intent;
  }

  private Intent createActivityIntent(Class<?> cls) {
    Intent intent = new Intent();
    intent.setClass(context, cls);
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. SINGLE_TOP
    // reuses an instance already on top instead of stacking another one.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
}
