/*
 * Builds a floating debug overlay that reports app state: server host, content count, content and
 * main-shelf sync, sign-in, shelf editing, network, last server response and several fetch flags.
 * The single instance is created by initialize and read through getInstance, which returns null
 * until initialize has run. The constructor inflates the layout once in setupViews. Each label is
 * then kept current either by an observer on one of the managers or by a Runnable that reposts
 * itself every 200 ms. Other code flips the static fetch flags through synchronized setters, and
 * the polling loop copies them into the labels. show and hide attach and detach the root view
 * through the WindowManager.
 */
package com.talbeza.android.sh_naruto.debug_window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.ShelfState;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DebugWindow {

    /**
     * Replaced by each call to initialize; getInstance hands it out as is.
     */
    private static DebugWindow instance;

    private ViewGroup rootView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Tracks only the last show or hide call, not whether the view is actually visible.
     */
    public boolean shown = false;

    @NonNull private final WindowManager windowManager;
    @NonNull private final MGPurchaseContentsManager purchaseContentsManager;
    @NonNull private final NetworkConnection networkConnection;
    @NonNull private final SyncManager syncManager;
    @NonNull private final MGAccountManager accountManager;

    private TextView lastServerResponseView;
    /**
     * Each key is both the label prefix written into its TextView and the selector
     * updateStatusView switches on, so a key added here must also get a branch there.
     */
    final Map<String, TextView> statusViews = new HashMap<>();

    /**
     * Static so the setters can be called without an instance; they are written from fetching code
     * and read by the 200 ms polls, always under the class lock.
     */
    private static boolean userDependedFetching;
    private static boolean keepMetaFetching;
    private static boolean contentsListFetching;
    private static boolean idAppointFetching;
    private static boolean mainShelfSyncing;

    public static void initialize(@NonNull Context context, @NonNull MGPurchaseContentsManager purchaseContentsManager, @NonNull NetworkConnection networkConnection, @NonNull SyncManager syncManager, @NonNull MGAccountManager accountManager) {
        instance = new DebugWindow(context, purchaseContentsManager, networkConnection, syncManager, accountManager);
    }

    @Nullable
    public static DebugWindow getInstance() {
        return instance;
    }

    private DebugWindow(@NonNull Context context, @NonNull MGPurchaseContentsManager purchaseContentsManager, @NonNull NetworkConnection networkConnection, @NonNull SyncManager syncManager, @NonNull MGAccountManager accountManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.accountManager = accountManager;
        // The window service comes from the context passed to initialize, and show and hide use it
        // to add and remove the overlay.
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        setupViews(context);
    }

    private void setupViews(@NonNull Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is attached straight to the WindowManager in
        // show, not to a view hierarchy.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.debug_window, null);
        this.rootView = rootView;
        rootView.setDrawingCacheEnabled(false);

        int layoutType;

        // API 26 and above accept only TYPE_APPLICATION_OVERLAY for app overlays, so older
        // releases fall back to TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {  // Android 8以降
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Not focusable and not touchable, so key and touch input passes through to whatever is
        // beneath the overlay.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Pins the overlay to the bottom-right corner, sized to its content.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 基本情報
        TextView serverTextView = (TextView) rootView.findViewById(R.id.debug_window_server);
        // Strips both host suffixes so only the prefix shows; for example "foo-store.app.example"
        // becomes "foo".
        String host = SLIM_CONFIG.storeHost.replace("-store.app.example", "").replace("-store.dev.example", "");
        serverTextView.setText("サーバ : " + host);

        final TextView contentCount = (TextView) rootView.findViewById(R.id.debug_window_content_count);
        contentCount.setText("コンテンツ数:" + MGPurchaseContentsManager.getContentsCount());

        // Casts every notification to ObserverNotificationInfo and refreshes the count only for
        // CONTENTS_LIST_RECEIVED_OBSERVER; other types leave the label unchanged.
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                contentCount.setText("コンテンツ数:" + MGPurchaseContentsManager.getContentsCount());
            }
        });

        // コンテンツ同期
        final TextView contentSync = (TextView)rootView.findViewById(R.id.debug_window_content_sync);
        // The current state is read before the observer is registered, so the label is right even
        // if no sync event ever arrives.
        setSyncStatus(contentSync, "コンテンツ同期:", syncManager.isSyncing(SyncConfig.SyncType.CONTENT));
        syncManager.addObserverForType(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData notifyData = (SyncNotifyData)data;
                // Only SYNC_START and SYNC_END change the label; any other state leaves the last
                // value in place.
                switch (notifyData.state) {
                    case SYNC_START:
                        setSyncStatus(contentSync, "コンテンツ同期:", true);
                        break;

                    case SYNC_END:
                        setSyncStatus(contentSync, "コンテンツ同期:", false);
                        break;
                    default:
                        break;
                }
            }
        }, SyncConfig.SyncType.CONTENT);

        // 本棚同期
        final TextView mainShelfSync = (TextView)rootView.findViewById(R.id.debug_window_mainshelf_sync);
        // Same pattern as content sync, registered for MAIN_SHELF, so each observer sees only its
        // own sync type.
        setSyncStatus(mainShelfSync, "メイン本棚同期:", syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF));
        syncManager.addObserverForType(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData notifyData = (SyncNotifyData)data;
                switch (notifyData.state) {
                    case SYNC_START:
                        setSyncStatus(mainShelfSync, "メイン本棚同期:", true);
                        break;

                    case SYNC_END:
                        setSyncStatus(mainShelfSync, "メイン本棚同期:", false);
                        break;
                    default:
                        break;
                }
            }
        }, SyncConfig.SyncType.MAIN_SHELF);

        // ログイン情報
        final TextView signinState = (TextView) rootView.findViewById(R.id.debug_window_signin_state);
        // Signed in means the account manager currently returns a non-null account.
        boolean signedIn = accountManager.getAccount() != null;
        signinState.setText("ログイン状態:" + (signedIn ? "Yes" : "No"));
        // normal is false when signed in, so the Yes state shows in red and No in white.
        setStatusColor(signinState, !signedIn);
        accountManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Notifications that are not Integers are ignored, 1 sets Yes/red, 2 sets
                // No/white, and any other number leaves the label as it was.
                if (!(data instanceof Integer)) {
                    return;
                }
                switch ((Integer)data) {
                    case 1:
                    {
                        signinState.setText("ログイン状態:Yes");
                        setStatusColor(signinState, false);
                        break;
                    }
                    case 2:
                    {
                        signinState.setText("ログイン状態:No");
                        setStatusColor(signinState, true);
                        break;
                    }
                    default:
                        break;
                }
                // noOp has an empty body, so this call changes nothing.
                noOp();
            }
        });

        // 本棚編集中か否か
        final TextView bookshelfEdit = (TextView)rootView.findViewById(R.id.debug_window_bookshelf_edit);
        bookshelfEdit.setText("本棚編集:" + (ShelfState.isInitialized() ? "編集中" : "待機中"));
        setStatusColor(bookshelfEdit, !ShelfState.isInitialized());
        // ShelfState is not observed here, so the label is polled instead; the Runnable reposts
        // itself every 200 ms and the loop never stops on its own.
        bookshelfEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                bookshelfEdit.setText("本棚編集:" + (ShelfState.isInitialized() ? "編集中" : "待機中"));
                setStatusColor(bookshelfEdit, !ShelfState.isInitialized());
                noOp();
                bookshelfEdit.postDelayed(this, 200);
            }
        }, 200);

        // ネットワーク状態
        final TextView network = (TextView)rootView.findViewById(R.id.debug_window_network);
        network.setText("ネットワーク:" + (MGConnectionManager.isOffline() ? "オフライン" : "オンライン"));
        // Online gives white and offline gives red.
        setStatusColor(network, !MGConnectionManager.isOffline());
        networkConnection.addObserver(new Observer(){
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
                if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                network.setText("ネットワーク:" + (MGConnectionManager.isOffline() ? "オフライン" : "オンライン"));
                setStatusColor(network, !MGConnectionManager.isOffline());
            }
        });

        // サーバレスポンス
        lastServerResponseView = (TextView)rootView.findViewById(R.id.debug_window_last_server_response);
        // Starts with the bare label until setLastServerResponse is called with real text.
        setLastServerResponse("");

        // コンテンツ情報
        statusViews.put("ユーザ依存書誌:", (TextView)rootView.findViewById(R.id.debug_user_depended_contents));
        statusViews.put("KeepMeta情報:", (TextView)rootView.findViewById(R.id.debug_keep_meta_contents));
        statusViews.put("リスト情報:", (TextView)rootView.findViewById(R.id.debug_light_contentslist_contents));
        statusViews.put("ID指定(サーバ取得):", (TextView)rootView.findViewById(R.id.debug_id_appoint_contents));
        statusViews.put("一時書誌数:", (TextView)rootView.findViewById(R.id.temp_item_cache_contents));
        statusViews.put("本棚同期:", (TextView)rootView.findViewById(R.id.debug_account_bookshelf));

        // Each label gets its own self-reposting 200 ms poll; the loop variable is final so each
        // Runnable keeps its own key.
        for (final String key : statusViews.keySet()) {
            updateStatusView(key);
            statusViews.get(key).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatusView(key);
                    statusViews.get(key).postDelayed(this, 200);
                }
            }, 200);
        }
    }

    /**
     * Synchronized on the class like the setter, so the polling thread sees the latest value
     * written from another thread.
     */
    private synchronized static boolean getUserDependedFetching() {
        return userDependedFetching;
    }

    /**
     * Only records the flag; the label catches up on the next poll, within about 200 ms.
     */
    public synchronized static void setUserDependedFetching(boolean userDependedFetching) {
        DebugWindow.userDependedFetching = userDependedFetching;
    }

    private synchronized static boolean getKeepMetaFetching() {
        return keepMetaFetching;
    }

    public synchronized static void setKeepMetaFetching(boolean keepMetaFetching) {
        DebugWindow.keepMetaFetching = keepMetaFetching;
    }

    private synchronized static boolean getContentsListFetching() {
        return contentsListFetching;
    }

    public synchronized static void setContentsListFetching(boolean contentsListFetching) {
        DebugWindow.contentsListFetching = contentsListFetching;
    }

    private synchronized static boolean getIdAppointFetching() {
        return idAppointFetching;
    }

    public synchronized static void setIdAppointFetching(boolean idAppointFetching) {
        DebugWindow.idAppointFetching = idAppointFetching;
    }

    private synchronized static boolean isMainShelfSyncing() {
        return DebugWindow.mainShelfSyncing;
    }

    public synchronized  static void setMainShelfSyncing(final boolean mainShelfSyncing) {
        DebugWindow.mainShelfSyncing = mainShelfSyncing;
    }

    /**
     * For the temporary-item key, enable stays false, so the label is always white and shows just
     * the count; for example 5 gives "一時書誌数:5". The other keys show "取得中" in red while their flag
     * is set and "待機中" in white otherwise.
     */
    private void updateStatusView(@NonNull String key) {
        boolean enable = false;
        String status = "";
        if ("ユーザ依存書誌:".equals(key)) {
            enable = getUserDependedFetching();
            status = enable ? "取得中" : "待機中";
        }
        else if ("KeepMeta情報:".equals(key)) {
            enable = getKeepMetaFetching();
            status = enable ? "取得中" : "待機中";
        }
        else if ("リスト情報:".equals(key)) {
            enable = getContentsListFetching();
            status = enable ? "取得中" : "待機中";
        }
        else if ("ID指定(サーバ取得):".equals(key)) {
            enable = getIdAppointFetching();
            status = enable ? "取得中" : "待機中";
        }
        else if ("一時書誌数:".equals(key)) {
            status = Integer.toString(MGPurchaseContentsManager.getOnlineItemCount());
        }
        else if ("本棚同期:".equals(key)) {
            enable = isMainShelfSyncing();
            status = enable ? "取得中" : "待機中";
        }
        statusViews.get(key).setText(key + status);
        setStatusColor(statusViews.get(key), !enable);
    }

    /**
     * Sets TextView text directly, so, as with any Android view, callers must be on the thread
     * that created the view.
     */
    public final void setLastServerResponse(@NonNull String response) {
        lastServerResponseView.setText("サーバレスポンス:" + response);
    }

    /**
     * For example, label "コンテンツ同期:" with syncing true gives "コンテンツ同期:同期中" in red; false gives
     * "待機中" in white.
     */
    static void setSyncStatus(@NonNull TextView view, @NonNull String label, boolean syncing) {
        view.setText(label + (syncing ? "同期中" : "待機中"));
        setStatusColor(view, !syncing);
    }

    /**
     * True gives white text and false gives red; callers pass the negation of the active state.
     */
    static void setStatusColor(@NonNull TextView view, boolean normal) {
        if (normal) {
            view.setTextColor(Color.WHITE);
        }
        else {
            view.setTextColor(Color.RED);
        }
    }

    /**
     * If the view is already attached it is removed first, since WindowManager.addView throws for
     * a view that is already added.
     */
    public final void show() {
        if (rootView.isShown()) {
            hide();
        }
        windowManager.addView(rootView, layoutParams);
        shown = true;
    }

    /**
     * WindowManager.removeView throws if the view is not attached, so this should only follow a
     * successful show.
     */
    public final void hide() {
        windowManager.removeView(rootView);
        shown = false;
    }

    /**
     * Has an empty body and returns nothing; calling it has no effect.
     */
    static void noOp() {
    }
}
