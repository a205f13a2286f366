package com.talbeza.android.sh_naruto.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_naruto.PBApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the connectivity while a screen is in front. When the network comes up it signs in
 * (the account manager creates the user and the session on the first start) and then starts the
 * contents list update. Observers get NETWORK_CONNECTION_OBSERVER notices: NETWORK_CONNECTED,
 * NETWORK_DISCONNECTED, AUTH_RESULT and UPDATE_CONTENTS_RESULT.
 */
public class NetworkConnection extends Observable {
    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The contents manager, whose contents-list notices tell when a load failed. */
    Observable notifier;
    public final Object terminateLock = new Object();

    public volatile boolean connected = false;
    /** A sign-in or a contents load runs. */
    public volatile boolean isConnecting = false;
    public volatile boolean isAuthenticating = false;
    public volatile boolean isOffline = false;
    /** A download or another transfer uses the network. */
    public volatile boolean transferring = false;
    public volatile boolean isTerminated = false;
    private boolean loggedIn = false;
    private boolean accountRegistered = false;
    private boolean contentsLoaded = false;
    private boolean retried = false;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateState();
        }
    };

    public NetworkConnection(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A screen starts: the state is taken again. */
    public final void start() {
        isTerminated = false;
        updateState();
    }

    /** A screen comes to the front: connectivity is watched and the state is taken again. */
    public final void resume() {
        if (!receiverRegistered) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
        updateState();
    }

    /** The screen leaves the front: connectivity is no longer watched. */
    public final void pause() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /** The app ends. */
    public final void release() {
        pause();
        synchronized (terminateLock) {
            isTerminated = true;
        }
        if (notifier != null) {
            notifier.deleteObserver(retryObserver);
        }
        deleteObservers();
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public final void setAccountRegistered(boolean registered) {
        this.accountRegistered = registered;
    }

    public final void setBusy(boolean busy) {
        this.transferring = busy;
    }

    private void updateState() {
        boolean now = isConnected(context);
        if (now == connected && (!now || loggedIn)) {
            return;
        }
        connected = now;
        isOffline = !now;
        MGConnectionManager.setServerAvailable(now);
        notifyState(now ? ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED
                : ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED, true, -1);
        if (now && !loggedIn && !isAuthenticating) {
            authenticate();
        }
    }

    /** Signs in with the stored account (none on the first start: the user is created). */
    private void authenticate() {
        PBApplication application = (PBApplication) context;
        MGAccountManager accountManager = application.getAccountManager();
        isAuthenticating = true;
        isConnecting = true;
        accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onAuthResult(boolean result, int errCode, String errMessage) {
                isAuthenticating = false;
                isConnecting = false;
                loggedIn = result;
                accountRegistered = accountRegistered || result;
                notifyState(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT, result, errCode);
                if (result) {
                    // Screens that found the connection still being made (isConnecting) wait for this.
                    notifyState(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED, true, -1);
                }
                if (result && !contentsLoaded) {
                    loadContents(true);
                }
            }

            @Override
            public boolean onAuthError(int errorCode, String errorMessage) {
                return false;
            }
        });
    }

    /**
     * Starts the contents list update. A load that failed with 7 (the session was renewed
     * meanwhile) is started once more.
     */
    public final void loadContents(boolean isFirstTime) {
        PBApplication application = (PBApplication) context;
        MGPurchaseContentsManager manager = application.getContentsManager();
        notifier = manager;
        // Observable ignores an observer it already holds, so repeated loads register each once.
        if (!retried) {
            manager.addObserver(retryObserver);
        }
        manager.addObserver(resultObserver);
        manager.contentsSyncTask.start(isFirstTime);
    }

    /** Loads the list once more when a load failed with 7 (the session was renewed meanwhile). */
    private final Observer retryObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
                return;
            ObserverNotificationInfo.ContentsListReceivedInfo receivedInfo = info.contentsListReceivedInfo;
            if ((!receivedInfo.succeeded) && (receivedInfo.fromServer) && (!receivedInfo.running) && (receivedInfo.resultCode == 7)) {
                // 通知は一度だけ処理する
                notifier.deleteObserver(this);
                retried = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadContents(false);
                    }
                });
            }
        }
    };

    /** Tells the observers of this connection how the load went. */
    private final Observer resultObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            // A user-data sync also reports a received list: the load's result comes once the update has ended.
            if (((MGPurchaseContentsManager) observable).isUpdatingContents()) {
                return;
            }
            ObserverNotificationInfo.ContentsListReceivedInfo receivedInfo = info.contentsListReceivedInfo;
            // The retry observer loads the list once more: the result of that load is told.
            if (!retried && (!receivedInfo.succeeded) && (receivedInfo.fromServer) && (!receivedInfo.running) && (receivedInfo.resultCode == 7)) {
                return;
            }
            observable.deleteObserver(this);
            observable.deleteObserver(retryObserver);
            retried = false;
            contentsLoaded = info.contentsListReceivedInfo.succeeded;
            notifyState(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT,
                    info.contentsListReceivedInfo.succeeded, info.contentsListReceivedInfo.resultCode);
        }
    };

    private void notifyState(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType type, boolean success, int errorCode) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
        info.networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
        info.networkConnectionInfo.notifyType = type;
        info.networkConnectionInfo.success = success;
        info.networkConnectionInfo.errorCode = errorCode;
        setChanged();
        notifyObservers(info);
    }
}
