/*
 * Delivers the outcome of a coin purchase to the user and to the waiting listeners, chosen by a
 * result code. It first reads and removes the content's pending buy info, then converts the sub
 * items to SubContent entries. It then picks a path per code: 0 is success, -28 coin shortage, -27
 * price changed, -26 already purchased, -31 and 6 are bulk failures, and others are generic
 * failures. Bulk purchases, marked by a non-null bulkContentIds on the manager, mostly notify
 * bulkPurchaseListener and restart the sync task. Most paths end in a one-button alert whose
 * confirm or cancel makes the final listener call, finishPurchase or download request.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.content.Context;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PurchaseResultRunner implements Runnable {
    /**
     * 0 means success; the negative codes and 6 are failures handled in run.
     */
    final int resultCode;
    /**
     * Items reported back as sub contents. Null or empty means none, and a single item with no
     * bulk ids is sent on its own.
     */
    final List<MGLightContentsListItem> subItems;
    final String contentId;
    final CoinPurchaseProcessor processor;

    @Override
    public void run() {
        String string;
        MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.contentId);
        // The buy info is read before removal so its listener, process, plan and
        // checkOrderListener stay available to the callbacks below.
        MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo = this.processor.manager.getBuyContentsInfo(this.contentId);
        if (buyContentsInfo == null) {
            connectionNotifyListener = null;
        } else {
            connectionNotifyListener = buyContentsInfo.listener;
        }
        // Removed here whatever the code; the listener captured above still gets the final notice.
        this.processor.manager.removeBuyContentsInfo(this.contentId);
        List<MGTaskManager.ConnectionNotifyListener.SubContent> list;
        if (this.subItems != null) {
            // Each sub item becomes a SubContent of id, name and price; the list stays null when
            // subItems is null.
            list = new ArrayList<>();
            for (MGLightContentsListItem lightItem : this.subItems) {
                list.add(new MGTaskManager.ConnectionNotifyListener.SubContent(lightItem.getContentsId(), lightItem.getName(), lightItem.getPrice()));
            }
        } else {
            list = null;
        }
        // Without the item no message can be built, so the listener is told -1 at once. It gets no
        // sub content, the one sub item, or the whole list for several items or a bulk purchase.
        if (item == null) {
            if (connectionNotifyListener != null) {
                if (this.subItems == null || this.subItems.size() == 0) {
                    connectionNotifyListener.onNotify(0, -1, this.contentId, null, null);
                } else if (this.subItems.size() == 1 && this.processor.manager.bulkContentIds == null) {
                    connectionNotifyListener.onNotify(0, -1, this.contentId, this.subItems.get(0), null);
                } else {
                    connectionNotifyListener.onNotify(0, -1, this.contentId, null, list);
                }
            }
            return;
        }
        string = "";
        switch (this.resultCode) {
            case 0:
                string = String.format(this.processor.manager.context.getString(R.string.content_purchased), item.getName());
                // For a bulk purchase each cached id not yet purchased is marked with the current
                // time. The list sync then restarts and bulkPurchaseListener gets code 0.
                if (this.processor.manager.bulkContentIds != null) {
                    for (String id : this.processor.manager.bulkContentIds) {
                        MGOnlineContentsListItem bulkItem = MGContentsManager.getOnlineItem(id);
                        if (bulkItem != null && !bulkItem.isPurchased()) {
                            this.processor.manager.markPurchased(id, new Date());
                        }
                    }
                    this.processor.manager.contentsSyncTask.start(false);
                    if (this.processor.manager.bulkPurchaseListener != null) {
                        this.processor.manager.bulkPurchaseListener.onNotify(0, this.resultCode, null, null, null);
                    }
                }
                // purchaseObserver hears of the completion for single and bulk purchases alike.
                this.processor.manager.purchaseObserver.onPurchaseCompleted();
                break;
            case -28:
                // The shortage dialog is used only when buy info exists and its process isn't
                // FROM_LOOKINSIDE_VIEWER. Without buy info, or from that viewer, the plain
                // lack-of-coin message is shown instead.
                if (buyContentsInfo != null && buyContentsInfo.process != MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER) {
                    Activity activity = MGPurchaseContentsManager.getActivity(this.processor.manager);
                    CoinLackDialog.CoinLackDialogClickListener coinLackListener = new CoinLackDialog.CoinLackDialogClickListener() {
                        @Override
                        public final void onPurchaseClicked() {
                            // Removing the activity lets the shortage dialog be shown for it
                            // again.
                            if (activity != null) {
                                PurchaseResultRunner.this.processor.manager.coinLackDialogActivities.remove(activity);
                            }
                            // No sub items go to finishPurchase with null, and one item without
                            // bulk ids goes with that item. Otherwise the pending list is cleared
                            // and both listeners are told.
                            if (PurchaseResultRunner.this.subItems != null && PurchaseResultRunner.this.subItems.size() != 0) {
                                if (PurchaseResultRunner.this.subItems.size() == 1 && PurchaseResultRunner.this.processor.manager.bulkContentIds == null) {
                                    MGPurchaseContentsManager.finishPurchase(PurchaseResultRunner.this.resultCode, item, PurchaseResultRunner.this.subItems.get(0), connectionNotifyListener);
                                } else {
                                    CoinPurchaseProcessor.clearPendingList(PurchaseResultRunner.this.processor.manager.bulkContentIds);
                                    if (connectionNotifyListener != null) {
                                        connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, null, list);
                                    }
                                    if (PurchaseResultRunner.this.processor.manager.bulkPurchaseListener != null) {
                                        PurchaseResultRunner.this.processor.manager.bulkPurchaseListener.onNotify(0, PurchaseResultRunner.this.resultCode, PurchaseResultRunner.this.contentId, null, null);
                                    }
                                }
                            } else {
                                MGPurchaseContentsManager.finishPurchase(PurchaseResultRunner.this.resultCode, item, null, connectionNotifyListener);
                            }
                            String screen = ViewerUtil.isEpisodeContent(PurchaseResultRunner.this.contentId) ? "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(screen, "proceed_to_purchase_coin", item.getContentsId(), item.getName(), null, null);
                        }

                        @Override
                        public final void onFreeCoinClicked() {
                            if (activity != null) {
                                PurchaseResultRunner.this.processor.manager.coinLackDialogActivities.remove(activity);
                            }
                            PurchaseResultRunner.this.processor.manager.removeBuyContentsInfo(PurchaseResultRunner.this.contentId);
                            // Choosing free coins ends the purchase with -7, then passes the
                            // manager's free coin target to the observer.
                            MGPurchaseContentsManager.finishPurchase(-7, item, null, connectionNotifyListener);
                            PurchaseResultRunner.this.processor.manager.purchaseObserver.onFreeCoinSelected(PurchaseResultRunner.this.processor.manager.getFreeCoinTarget());
                            String screen = ViewerUtil.isEpisodeContent(PurchaseResultRunner.this.contentId) ? "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(screen, "free_bonus_coin_tap", item.getContentsId(), item.getName(), null, null);
                        }

                        @Override
                        public final void onCancelClicked() {
                            if (activity != null) {
                                PurchaseResultRunner.this.processor.manager.coinLackDialogActivities.remove(activity);
                            }
                            PurchaseResultRunner.this.processor.manager.removeBuyContentsInfo(PurchaseResultRunner.this.contentId);
                            // Cancel also ends with -7 but makes no observer call.
                            MGPurchaseContentsManager.finishPurchase(-7, item, null, connectionNotifyListener);
                            String screen = ViewerUtil.isEpisodeContent(PurchaseResultRunner.this.contentId) ? "confirm_shortage_of_coin_for_episode" : "confirm_shortage_of_coin";
                            AnalyticsConfig.getAnalyticsAction().sendEvent(screen, "cancel", item.getContentsId(), item.getName(), null, null);
                        }
                    };
                    // Show the coin shortage dialog at most once per activity
                    if (activity != null && !this.processor.manager.coinLackDialogActivities.contains(activity)) {
                        MGDialogManager.showCoinLackDialog(activity, coinLackListener);
                        this.processor.manager.coinLackDialogActivities.add(activity);
                        return;
                    }
                    this.processor.manager.removeBuyContentsInfo(this.contentId);
                    MGPurchaseContentsManager.finishPurchase(-7, item, null, connectionNotifyListener);
                    return;
                }
                string = this.processor.manager.context.getString(R.string.contents_purchase_error_lack_of_coin);
                break;
            case -27:
                // For a single purchase the price-changed message is shown. For a bulk one the
                // pending list is cleared, the sync restarts and the bulk listener gets the list,
                // with no alert.
                if (this.processor.manager.bulkContentIds == null) {
                    string = this.processor.manager.context.getString(R.string.contents_purchase_error_coin_price_changed);
                    break;
                }
                CoinPurchaseProcessor.clearPendingList(this.processor.manager.bulkContentIds);
                this.processor.manager.contentsSyncTask.start(false);
                if (this.processor.manager.bulkPurchaseListener != null) {
                    this.processor.manager.bulkPurchaseListener.onNotify(0, this.resultCode, null, null, list);
                }
                return;
            case -26:
                // In a bulk purchase the sync restarts and the listener is told, but unlike -27
                // the code then breaks and the alert below is still shown.
                if (this.processor.manager.bulkContentIds == null) {
                    string = String.format(this.processor.manager.context.getString(R.string.content_already_purchased), item.getName());
                    break;
                }
                this.processor.manager.contentsSyncTask.start(false);
                if (this.processor.manager.bulkPurchaseListener != null) {
                    this.processor.manager.bulkPurchaseListener.onNotify(0, this.resultCode, null, null, list);
                }
                break;
            case -31:
            case 6:
                if (this.processor.manager.bulkContentIds != null) {
                    CoinPurchaseProcessor.clearPendingList(this.processor.manager.bulkContentIds);
                    this.processor.manager.contentsSyncTask.start(false);
                    if (this.processor.manager.bulkPurchaseListener != null) {
                        // Only code 6 passes the sub content list; -31 passes null.
                        this.processor.manager.bulkPurchaseListener.onNotify(0, this.resultCode, null, null, this.resultCode == 6 ? list : null);
                    }
                    return;
                }
                // fall through
            default:
                string = String.format(this.processor.manager.context.getString(R.string.content_fail_purchase), item.getName());
                // Generic failures in a bulk purchase also inform bulkPurchaseListener, with the
                // list.
                if (this.processor.manager.bulkContentIds != null && this.processor.manager.bulkPurchaseListener != null) {
                    this.processor.manager.bulkPurchaseListener.onNotify(0, this.resultCode, null, null, list);
                }
                break;
        }
        // Confirm and cancel both run onConfirm, so closing the alert either way ends the purchase
        // the same way.
        MGDialogManager.showSingleBtnAlertSimple((Context) MGPurchaseContentsManager.getActivity(this.processor.manager), string, this.processor.manager.context.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onConfirm() {
                int code = PurchaseResultRunner.this.resultCode;
                // For -26 the listener hears only in a bulk purchase; a single already-purchased
                // content gets no listener call here.
                if (code != -26) {
                    if (code != 0) {
                        if (PurchaseResultRunner.this.subItems == null || PurchaseResultRunner.this.subItems.size() == 0) {
                            MGPurchaseContentsManager.finishPurchase(PurchaseResultRunner.this.resultCode, item, null, connectionNotifyListener);
                            return;
                        }
                        if (PurchaseResultRunner.this.subItems.size() == 1 && PurchaseResultRunner.this.processor.manager.bulkContentIds == null) {
                            MGPurchaseContentsManager.finishPurchase(PurchaseResultRunner.this.resultCode, item, PurchaseResultRunner.this.subItems.get(0), connectionNotifyListener);
                            return;
                        }
                        // With several sub items or a bulk purchase, the pending list is cleared
                        // and the listener receives the list.
                        CoinPurchaseProcessor.clearPendingList(PurchaseResultRunner.this.processor.manager.bulkContentIds);
                        if (connectionNotifyListener != null) {
                            connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, null, list);
                        }
                    } else if (buyContentsInfo != null) {
                        if (buyContentsInfo.checkOrderListener == null || !buyContentsInfo.checkOrderListener.onCheckOrder(0, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING, null)) {
                            PurchaseResultRunner.this.processor.manager.downloadManager.requestDownload(item.contentId, false, buyContentsInfo.listener, new DownloadPlan(buyContentsInfo.planType, item.isFreeBundled(), buyContentsInfo.planOption, false), true);
                        }
                    } else if (connectionNotifyListener != null) {
                        if (PurchaseResultRunner.this.subItems != null && PurchaseResultRunner.this.subItems.size() != 0) {
                            if (PurchaseResultRunner.this.subItems.size() == 1 && PurchaseResultRunner.this.processor.manager.bulkContentIds == null) {
                                connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, PurchaseResultRunner.this.subItems.get(0), null);
                                return;
                            }
                            connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, null, list);
                            return;
                        }
                        connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, null, null);
                    }
                } else if (PurchaseResultRunner.this.processor.manager.bulkContentIds != null && connectionNotifyListener != null) {
                    connectionNotifyListener.onNotify(0, PurchaseResultRunner.this.resultCode, item.contentId, null, list);
                }
            }

            @Override
            public final void onCancel() {
                onConfirm();
            }
        });
    }

    /**
     * str is the content id, list the sub items and i the result code.
     */
    PurchaseResultRunner(CoinPurchaseProcessor processor, String str, List<MGLightContentsListItem> list, int i) {
        this.processor = processor;
        this.contentId = str;
        this.subItems = list;
        this.resultCode = i;
    }
}
