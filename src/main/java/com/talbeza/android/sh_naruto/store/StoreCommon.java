package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.List;

/**
 * The price and look-inside button handling shared by the store's list and detail screens: asks
 * for sign-in before a purchase, then buys, downloads or opens the viewer, and passes purchase
 * notifications on to the screen through {@link NotifyUpdateListListener}.
 */
public class StoreCommon implements MGTaskManager.ConnectionNotifyListener {

    final Context context;
    MGAccountManager accountManager;
    MGDatabaseManager databaseManager;
    MGFileManager fileManager;
    MGPurchaseContentsManager purchaseContentsManager;
    SyncManager syncManager;
    StoreUtils.SelectContentsListener selectContentsListener;
    /** the screen that shows the items; null once it is detached */
    NotifyUpdateListListener notifyUpdateListListener;

    /** The price button action; the list adapters and detail screens call it. */
    final OnPriceButtonClickedListener priceButtonListener = new OnPriceButtonClickedListener() {
        @Override
        public void onPriceButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            onPriceButton(item, screenType);
        }
    };

    /** The look-inside button action. */
    final OnLookInsideButtonClickedListener lookInsideButtonListener = new OnLookInsideButtonClickedListener() {
        @Override
        public void onLookInsideButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
            handleActionEvent(StoreCommon.this, item, ContentsListStatus.ActionEventType.PUSH_LOOK_INSIDE_BUTTON);
        }
    };

    public StoreCommon(Context context) {
        this.context = context;
    }

    private void onPriceButton(final MGOnlineContentsListItem item, final StoreUtils.ScreenType screenType) {
        switch (item.getButtonStatus()) {
            case DOWNLOAD:
            case READ:
                handleActionEvent(this, item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                break;
            case NORMAL:
                // A purchase without an account: offer the sign-in first. Items that are bought,
                // downloaded or downloading never need it.
                boolean needsPurchase = item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                    @Override
                    public boolean check(MGOnlineContentsListItem target) {
                        return !(target.isPurchased() || target.isPurchasedAndDownloaded() || target.isDownloading());
                    }
                });
                if (needsPurchase && !isSignedIn()) {
                    MGDialogManager.buildTripleBtnDialog(context, context.getString(R.string.store_signin_recommend),
                            context.getString(R.string.store_signin_button), context.getString(R.string.store_signin_later_button),
                            context.getString(R.string.store_signin_cancel_button), true, false,
                            new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {
                                // Opens the sign-in screen.
                                @Override
                                public void onPositive() {
                                    startSignIn();
                                }

                                // Continues as if the price button had been pushed.
                                @Override
                                public void onNeutral() {
                                    handleActionEvent(StoreCommon.this, item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                                }

                                @Override
                                public void onNegative() {
                                }
                            }).show();
                    return;
                }
                handleActionEvent(this, item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                break;
            case ALREADY_PURCHASED:
                // Bought elsewhere and not here: only the detail screen offers the download.
                switch (screenType) {
                    case SCREEN_TYPE_DETAIL:
                        handleActionEvent(this, item, ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
                        break;
                    case SCREEN_TYPE_PRODUCTLIST:
                    default:
                        break;
                }
                break;
            case DOWNLAODING:
            case WAITING:
            default:
                break;
        }
    }

    private boolean isSignedIn() {
        return accountManager != null && !TextUtils.isEmpty(accountManager.getAccount());
    }

    /** Opens the sign-in screen. */
    private void startSignIn() {
        Intent intent = new Intent();
        intent.setClass(context, AccountAuthActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP; NEW_TASK is required when the context
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        context.startActivity(intent);
    }

    /**
     * Runs the action of a button push on the item: buy and download, download, read, or look inside.
     */
    static void handleActionEvent(StoreCommon storeCommon, MGOnlineContentsListItem item, ContentsListStatus.ActionEventType type) {
        if (storeCommon.purchaseContentsManager == null) {
            return;
        }
        if (type == ContentsListStatus.ActionEventType.PUSH_LOOK_INSIDE_BUTTON) {
            // Read while the book downloads progressively opens it streaming, as the shelf does; the look-inside
            // path would order it again over the running download, which empties its folder.
            if (item.isSecondaryReadButton() && item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                StoreUtils.startViewerStreaming(storeCommon.context, item, storeCommon.databaseManager, false,
                        storeCommon.fileManager, storeCommon.purchaseContentsManager, storeCommon.syncManager);
                return;
            }
            StoreUtils.startLookInside(storeCommon.context, item, storeCommon.purchaseContentsManager, storeCommon.databaseManager,
                    storeCommon.syncManager, storeCommon, true, true, storeCommon.fileManager);
            return;
        }
        if (item.getButtonStatus() == ContentsListStatus.ButtonStatus.READ) {
            StoreUtils.startViewer(storeCommon.context, item, storeCommon.databaseManager, storeCommon.purchaseContentsManager,
                    storeCommon.syncManager, item.isReady());
            return;
        }
        StoreUtils.purchaseAndDownload(storeCommon.context, item, storeCommon.purchaseContentsManager, storeCommon.databaseManager,
                storeCommon.syncManager, storeCommon, item.isPurchased(), storeCommon.fileManager, null,
                MGPurchaseContentsManager.PurchaseProcess.NONE);
    }

    /**
     * Purchase and download notifications: the manager shows the messages; the screen redraws, and
     * reloads its list when prices changed (-27) or coins ran short (-28: "Buy coins" was chosen).
     */
    @Override
    public boolean onNotify(int state, int result, String notes, MGLightContentsListItem sourceItem, List<MGTaskManager.ConnectionNotifyListener.SubContent> contents) {
        if (result == -28) {
            // "Buy coins" in the coin-shortage dialog: the coin screen opens, whichever screen asked.
            context.startActivity(new Intent(context, CoinPurchaseActivity.class));
        }
        NotifyUpdateListListener listener = notifyUpdateListListener;
        if (listener == null || listener.isDetached()) {
            return false;
        }
        switch (result) {
            case -27:
                if (sourceItem != null) {
                    listener.onUpdatePrice(sourceItem);
                }
                listener.onReload();
                break;
            case -28:
                listener.onReload();
                break;
            default:
                listener.onUpdateList();
                break;
        }
        return true;
    }

    /** The screen behind a StoreCommon. */
    public interface NotifyUpdateListListener {
        boolean isDetached();

        /** Redraw the items. */
        void onUpdateList();

        /** Load the list again. */
        void onReload();

        /** The item's price changed. */
        void onUpdatePrice(MGLightContentsListItem item);

        void onStartObserving();

        void onStopObserving();
    }

    public interface OnLookInsideButtonClickedListener {
        void onLookInsideButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType);
    }

    public interface OnPriceButtonClickedListener {
        void onPriceButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType);
    }
}
