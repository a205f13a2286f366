/*
 * Reacts to account sign-in and sign-out events by resetting purchase and coin state, clearing the
 * bookshelf on sign-out, and starting syncs once the purchased-contents list arrives. update
 * receives the integer event and calls onSignIn or onSignOut. Each writes a STARTED and then a
 * FINISHED process state to a stored preference around its work, and the nested observers it
 * registers on the purchase contents manager read that state back to decide whether to stay
 * registered. Sign-out also launches a screen that deletes content files, and clears the network
 * busy flag when that deletion is broadcast as finished. Only the application context is kept, and
 * it is held weakly.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class AccountAuthEventObserver implements Observer {
    /**
     * States are stored by ordinal, so reordering or inserting constants changes how values
     * already saved are read back.
     */
    public enum ProcessState {
        STARTED_SIGNIN_PROCESS,
        FINISHED_SIGNIN_PROCESS,
        STARTED_SIGNOUT_PROCESS,
        FINISHED_SIGNOUT_PROCESS,
        ;

        /**
         * Linear search over values(); for example 2 yields STARTED_SIGNOUT_PROCESS, while any
         * number outside 0 to 3 throws IllegalArgumentException.
         */
        protected static ProcessState fromOrdinal(int internal_value)
        {
            for(ProcessState state : ProcessState.values()){
                if(state.ordinal() == internal_value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("AccountAuthEventObserver:ProcessState:" + Integer.toString(internal_value) + "is illegal value.");
        }
    }

    private final WeakReference<Context> contextRef;
    private MGDatabaseManager databaseManager;
    private NetworkConnection networkConnection;

    private final SyncManager syncManager;
    private final MGPurchaseContentsManager purchaseContentsManager;
    private final CoinManager coinManager;

    public AccountAuthEventObserver(
            Context context,
            MGDatabaseManager _databaseManager,
            NetworkConnection _networkConnection,
            SyncManager _syncManager,
            MGPurchaseContentsManager _purchaseContentsManager,
            CoinManager _coinManager) {
        this.databaseManager = _databaseManager;
        this.networkConnection = _networkConnection;
        this.syncManager = _syncManager;
        this.purchaseContentsManager = _purchaseContentsManager;
        this.coinManager = _coinManager;

        contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    private void saveProcessState(ProcessState state) {
        databaseManager.putStringPreference("AccountAuthProcessMediatorState", String.valueOf(state.ordinal()));
    }

    public final ProcessState getProcessState() {
        // A missing or unparsable preference falls back to FINISHED_SIGNOUT_PROCESS, so a fresh
        // install reads as signed out. A stored number outside the enum's range still makes
        // fromOrdinal throw.
        int state = ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal();
        String stateStardardFormat = databaseManager.getStringPreference("AccountAuthProcessMediatorState");
        if(stateStardardFormat != null) {
            try {
                state = Integer.parseInt(stateStardardFormat);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ProcessState.fromOrdinal(state);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Integer payloads are events; anything else is ignored, and integer values other
        // than the two below cause no action.
        if(data instanceof Integer == false) {
            return;
        }
        int state = Integer.parseInt(data.toString());

        // 1: signed in, 2: signed out
        if (state == 1) {
            onSignIn();
        }else if (state == 2) {
            onSignOut();
        }
    }

    public final void onSignIn() {
        // STARTED is saved before any work and FINISHED after it, so a run cut short in between
        // leaves STARTED_SIGNIN_PROCESS stored.
        saveProcessState(ProcessState.STARTED_SIGNIN_PROCESS);

        purchaseContentsManager.onAccountSignedIn();
        if(coinManager != null) {
            coinManager.reset();
            coinManager.balance = 0;
        }

        saveProcessState(ProcessState.FINISHED_SIGNIN_PROCESS);

        // Started only after FINISHED_SIGNIN_PROCESS is saved, because the observers it registers
        // remove themselves whenever the stored state is anything else.
        new SignInEventIndicator(purchaseContentsManager).start();
    }

    public final void onSignOut() {
        saveProcessState(ProcessState.STARTED_SIGNOUT_PROCESS);
        
        purchaseContentsManager.onAccountSignedOut();
        BookshelfDB.clearAllData();

        syncManager.forceSync(SyncConfig.SyncType.CONTENT);
        syncManager.forceSync(SyncConfig.SyncType.MAIN_SHELF);

        if(coinManager != null) {
            coinManager.reset();
        }

        saveProcessState(ProcessState.FINISHED_SIGNOUT_PROCESS);

        // Waits for a contents list after sign-out. A later sign-in changes the stored state,
        // which makes the observer unregister itself, though the current notification is still
        // handled. Failed receptions keep it waiting; the first successful one removes it, and
        // only result code 0 starts a main shelf sync.
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if(getProcessState() != ProcessState.FINISHED_SIGNOUT_PROCESS) {
                    purchaseContentsManager.deleteObserver(this);
                }

                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }

                ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = notificationInfo.contentsListReceivedInfo;
                if(!contentsListReceivedInfo.succeeded) {
                    return;
                }
                purchaseContentsManager.deleteObserver(this);

                if(contentsListReceivedInfo.resultCode != 0) {
                    return;
                }

                syncManager.startSync(SyncConfig.SyncType.MAIN_SHELF, false);
            }
        });    

        MGDialogManager.dismissAllTrackedDialogs();

        final Context context = getContext();
        // If the application context has been collected, both the finish receiver and the deletion
        // screen are skipped.
        if (context == null) {
            return;
        }

        IntentFilter finishIntent = new IntentFilter();
        finishIntent.addAction("ContentsFileDeleteAllIntentServiceFinish");

        // Clears the network busy flag when the delete-all service broadcasts its finish action,
        // the same action ContentsFileDeleteAllActivity listens for.
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context appContext, Intent intent) {
                networkConnection.setBusy(false);
            }  
        };
        context.registerReceiver(broadcastReceiver, finishIntent);

        final Intent activityIntent = new Intent(context, ContentsFileDeleteAllActivity.class);
        // The context here is the application context, not an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it; SINGLE_TOP avoids a second copy
        // when the screen is already on top.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }


    /**
     * Waits until the purchased-contents list is fully received after sign-in, then arms a further
     * observer that starts a content sync.
     */
    class SignInEventIndicator {
        private final MGPurchaseContentsManager purchaseContentsManager;

        public SignInEventIndicator(MGPurchaseContentsManager purchaseContentsManager) {
            this.purchaseContentsManager = purchaseContentsManager;
        }

        public final void start() {
            // Removes itself only after a CONTENTS_LIST_RECEIVED notification marked complete;
            // incomplete ones keep it registered.
            purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                    if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }

                    ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = notificationInfo.contentsListReceivedInfo;

                    if(contentsListReceivedInfo.complete) {
                        notifyContentsReceived();

                        purchaseContentsManager.deleteObserver(this);
                    }
                }
            });

            // Covers the case where the list arrived before the observer was added. Then
            // notifyContentsReceived runs now, and may run again when a complete notification
            // comes.
            if(purchaseContentsManager.isContentsListReceived()) {
                notifyContentsReceived();
            }
        }

        private void notifyContentsReceived() {
            // Without a live context no follow-up observer is registered, so no content sync is
            // started.
            Context context = getContext();
            if(null == context) { return; }

            purchaseContentsManager.addObserver(new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    // Once a sign-out has started, the stored state differs and the observer drops
                    // itself, but it still handles this notification.
                    if(getProcessState() != ProcessState.FINISHED_SIGNIN_PROCESS) {
                        purchaseContentsManager.deleteObserver(this);
                    }

                    ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                    if(notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }

                    ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = notificationInfo.contentsListReceivedInfo;
                    if(!contentsListReceivedInfo.succeeded) {
                        return;
                    }

                    // result code 7 keeps this observer registered
                    if (contentsListReceivedInfo.resultCode != 7) {
                        purchaseContentsManager.deleteObserver(this);
                    }

                    // Example: result code 7 keeps the observer and returns here without syncing;
                    // result code 0 removes it and starts the content sync; any other code removes
                    // it with no sync.
                    if(contentsListReceivedInfo.resultCode != 0) {
                        return;
                    }

                    syncManager.startSync(SyncConfig.SyncType.CONTENT, false);
                }
            });
        }
    }

    private Context getContext() {
        Context context = contextRef.get();
        // Both a cleared reference and one already queued by the garbage collector count as gone.
        if (context != null && contextRef.isEnqueued()==false) {
            return context;
        }
        return null;
    }

    @Override
    public void finalize() throws Throwable {
        this.networkConnection = null;
        super.finalize();
    }

}
