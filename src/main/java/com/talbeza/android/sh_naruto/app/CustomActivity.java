/*
 * Base Activity that ties each screen to application-wide services. onCreate subscribes to
 * network-error and account-change notifications, and onDestroy unsubscribes. onResume closes the
 * screen on low memory or a storage failure, registers storage and custom-event receivers that
 * onPause unregisters, and reopens key input after a short delay. Key events are swallowed until
 * then, and those the framework leaves unhandled go to a debug key handler. Subclasses can
 * override closeOnAccountChange or turn off memoryCheckEnabled.
 */
package com.talbeza.android.sh_naruto.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.content.CustomEventReceiver;
import com.talbeza.android.sh_naruto.content.CustomEventReceiverService;
import com.talbeza.android.sh_naruto.preference.SettingDownloadTargetActivity;
import com.talbeza.android.sh_naruto.util.DebugUtils;
import com.talbeza.android.util.ScreenShotUtil;

import java.util.Observable;
import java.util.Observer;

public class CustomActivity extends Activity {
    /**
     * Created anew in each onResume and set to null in onPause, so it is registered only while the
     * activity is resumed.
     */
    private BroadcastReceiver storageReceiver;
    /** 未使用のリスナー */
    private ScreenShotUtil.ScreenShotProtectListener screenShotListener = null;

    /**
     * Volatile, so a value written from another thread is seen by the next onResume check.
     */
    protected volatile boolean memoryCheckEnabled = true; // trueのときメモリ不足状態ならActivityを閉じる

    private MGPurchaseContentsManager contentsManager = null;
    private NetworkConnection networkConnection = null;
    private CustomEventReceiver eventReceiver = null;
    /**
     * False from creation until 300 ms after each resume, and reset on pause; while it is false,
     * every key event is consumed.
     */
    private boolean inputEnabled = false;
    private final Handler handler = new Handler();
    /**
     * onResume()から一定時間後にキー入力を受け付けるようにする。
     */
    private Runnable enableInputRunnable = new Runnable() {
        @Override
        public void run() {
            inputEnabled = true;
        }
    };
    private Observer networkObserver = new Observer(){
        @Override
        public void update(Observable observableObject, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            ObserverNotificationInfo.NetworkConnectionInfo networkInfo = notificationInfo.networkConnectionInfo;
            // The payload's network info goes straight to the dialog manager, which shows the
            // error dialog for this activity.
            MGDialogManager.showNetworkErrorDialog(CustomActivity.this, networkInfo);
        }
    };
    private Observer accountObserver = new Observer() {
        @Override
        public void update(Observable o, Object messageType) {
            // Only Integer payloads close the screen; the integer's value is not inspected.
            if (!(messageType instanceof Integer)) {
                return;
            }
            closeOnAccountChange();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        PBApplication context = (PBApplication) getApplication();
        // When memory is short, the early return after finish means no receivers are registered,
        // so onPause has nothing to unregister.
        if (memoryCheckEnabled) {
            if (context.isOutOfMemoryState()) {
                finish();
                return;
            }
        }
        MGFileManager fileManager = context.getFileManager();
        final MGFileManager.StorageUpdateResult storageUpdateResult =
                fileManager.updateStorage(false);
        // ERROR always closes the screen. SETTING_REQUEST closes every screen except
        // SettingDownloadTargetActivity itself.
        if (storageUpdateResult == MGFileManager.StorageUpdateResult.ERROR) {
            finish();
            return;
        } else if (storageUpdateResult == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
            if (!(this instanceof SettingDownloadTargetActivity)) {
                finish();
                return;
            }
        }
        // Later storage results arrive as broadcasts, and an ERROR result finishes the activity
        // just as the synchronous check above does.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR")) {
                    finish();
                } else if (intent.getAction().equals("com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST")) {
                    if (!(context instanceof SettingDownloadTargetActivity)) {
                        finish();
                    }
                }
            }

        };
        registerReceiver(storageReceiver, MGFileManager.getStateIntentFilter());
        // Key input opens 300 ms after resume. onPause removes the pending runnable, so a quick
        // pause does not re-enable input.
        handler.postDelayed(enableInputRunnable, 300);
        context.getDatabaseManager();
        context.getAccountManager();
        // ブロードキャストイベントの受信設定をする
        eventReceiver = new CustomEventReceiver(this);
        eventReceiver.register();

        CustomEventReceiverService.notifyActivityResumed();
    }

    @Override
    protected void onPause() {
        // Cancelling first keeps input disabled across the pause even if the delay has not yet
        // elapsed.
        handler.removeCallbacks(enableInputRunnable);
        inputEnabled = false;
        super.onPause();
        // The null checks cover the early-return paths in onResume that finished before
        // registering, so unregister is never called on a receiver that was not registered.
        if (storageReceiver != null) {
            unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
        // ブロードキャストイベントの受信設定を消す
        if (eventReceiver != null) {
            eventReceiver.unregister();
            eventReceiver = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and the status bar colour are set before super.onCreate; setStatusBarColor
        // exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }

        super.onCreate(savedInstanceState);

        PBApplication context = (PBApplication) getApplication();

        // getNetworkConnection is called again below. That second result is the one kept, passed
        // to the debug key handler and released in onDestroy.
        NetworkConnection connection = context.getNetworkConnection();
        connection.addObserver(networkObserver);
        contentsManager = context.getContentsManager();
        networkConnection = context.getNetworkConnection();
        context.getAccountManager().addObserver(accountObserver);
        MGAFInAppEventManager.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        PBApplication context = (PBApplication) getApplication();
        NetworkConnection connection = context.getNetworkConnection();
        // Observers are removed before the fields are nulled, so the application-level notifiers
        // no longer hold them.
        connection.deleteObserver(networkObserver);
        context.getAccountManager().deleteObserver(accountObserver);
        // Dialogs tied to this activity are dismissed before it is torn down.
        MGDialogManager.dismissDialogsForContext(this);
        accountObserver = null;
        networkObserver = null;
        enableInputRunnable = null;
        if (contentsManager != null) {
            contentsManager = null;
        }
        if (networkConnection != null) {
            networkConnection.release();
            networkConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true reports the event as handled, so it is dropped while input is disabled.
        if (!inputEnabled) {
            return true;
        }
        boolean result;
        // Androidフレームワークのイベント処理
        result = super.dispatchKeyEvent(event);
        if (result) {
            return true;
        }

        // デバッグ用イベント処理
        result = DebugUtils.handleKeyEvent(this, contentsManager, networkConnection, event);
        return result;
    }

    /**
     * Called for each Integer account notification. The default just finishes, and subclasses may
     * override it.
     */
    protected void closeOnAccountChange() {
        finish();
    }
}
