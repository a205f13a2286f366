/*
 * Asks the user to confirm spending coins on one content. If the item or its price is gone, the
 * pending purchase is dropped and its listener is told -1. If a coin consumption dialog is already
 * stored on the manager, the purchase goes straight to proceedWithPurchase. Otherwise a dialog
 * showing the title and owned coins is built and stored in the manager's coinConsumptionDialog
 * field. Its buttons either start the buy and log analytics, or hand over to proceedWithPurchase;
 * each button clears the field, which is also what the delayed enable task reads.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.res.Resources;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

class PurchaseDialogRunner implements Runnable {
    final CoinPurchaseProcessor processor;
    final String contentId;
    final int ownCoins;

    @Override
    public void run() {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.contentId);
        if (item == null || item.getPrice() == null) {
            MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo = this.processor.manager.getBuyContentsInfo(this.contentId);
            this.processor.manager.removeBuyContentsInfo(this.contentId);
            if (buyContentsInfo != null && buyContentsInfo.listener != null) {
                buyContentsInfo.listener.onNotify(0, -1, this.contentId, null, null);
            }
            return;
        }
        // A non-null field skips building a new dialog and goes straight to proceedWithPurchase.
        if (this.processor.manager.coinConsumptionDialog != null) {
            CoinPurchaseProcessor.proceedWithPurchase(this.processor, this.contentId, item);
        } else {
            CoinConsumptionDialog.DialogOnClickListener dialogListener = new CoinConsumptionDialog.DialogOnClickListener() {
                @Override
                public final void onPositiveClick() {
                    PurchaseDialogRunner.this.processor.startBuyContent(PurchaseDialogRunner.this.contentId);
                    // The first event name depends on whether the id is an episode; the second
                    // argument marks the confirmation.
                    AnalyticsConfig.getAnalyticsAction().sendEvent(ViewerUtil.isEpisodeContent(PurchaseDialogRunner.this.contentId) ? "read_episode_by_coin" : "read_by_coin", "read_by_coin", item.getContentsId(), item.getName(), null, null);
                    MGAFInAppEventManager instance = MGAFInAppEventManager.getInstance(PurchaseDialogRunner.this.processor.manager.context);
                    // The price string is parsed for the spend event; for example "120" logs 120.
                    instance.trackEventWithIntParam("flower_spend", "flower_consumption", Integer.parseInt(item.getPrice()));
                    if (PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog != null) {
                        PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog.dismiss();
                        PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog = null;
                    }
                }

                @Override
                public final void onNegativeClick() {
                    // Cancel makes the same proceedWithPurchase call as the path with an existing
                    // dialog, and logs "cancel".
                    CoinPurchaseProcessor.proceedWithPurchase(PurchaseDialogRunner.this.processor, PurchaseDialogRunner.this.contentId, item);
                    AnalyticsConfig.getAnalyticsAction().sendEvent(ViewerUtil.isEpisodeContent(PurchaseDialogRunner.this.contentId) ? "read_episode_by_coin" : "read_by_coin", "cancel", item.getContentsId(), item.getName(), null, null);
                    // Dismissing and nulling the field lets a later run build a new dialog and
                    // keeps the delayed enable task off this one.
                    if (PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog != null) {
                        PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog.dismiss();
                        PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog = null;
                    }
                }
            };
            Resources resources = this.processor.manager.context.getResources();
            MGPurchaseContentsManager purchaseContentsManager = this.processor.manager;
            CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder(MGPurchaseContentsManager.getActivity(this.processor.manager));
            // The title format receives the volume label first, then the name.
            builder.dialogTitle = String.format(resources.getString(R.string.coin_dialog_volume_purchase_title), item.getVolumeLabel(), item.getName());
            builder.ownCoinText = resources.getString(R.string.coin_dialog_own_text);
            // ownCoins is the balance passed in at construction; it is not read again here.
            builder.ownCoinValue = StringUtils.formatInteger(this.ownCoins);
            builder.negativeButtonText = resources.getString(R.string.coin_dialog_cancel_button);
            builder.positiveButtonText = resources.getString(R.string.coin_dialog_purchase_button);
            builder.isEpisode = false;
            builder.clickListener = dialogListener;
            MGPurchaseContentsManager.getActivity(this.processor.manager);
            purchaseContentsManager.coinConsumptionDialog = MGDialogManager.showCoinConsumptionDialog(builder);
            // The purchase button starts disabled; the delayed task below turns it on after 500
            // ms.
            purchaseContentsManager.coinConsumptionDialog.setPositiveEnabled(false);
            // Enable the purchase button only after a short delay
            this.processor.manager.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This reads the field when the delayed task fires, so it acts on whichever
                    // dialog is stored at that moment, and on none once the dialog was closed.
                    if (PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog != null) {
                        PurchaseDialogRunner.this.processor.manager.coinConsumptionDialog.setPositiveEnabled(true);
                    }
                }
            }, 500L);
        }
    }

    /**
     * i is the coin count shown as owned in the dialog.
     */
    PurchaseDialogRunner(CoinPurchaseProcessor processor, String str, int i) {
        this.processor = processor;
        this.contentId = str;
        this.ownCoins = i;
    }
}
