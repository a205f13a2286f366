package com.talbeza.android.sh_naruto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs one coin checkout request on the calling thread and reports the outcome to the
 * listener, which may be null.
 */
class MGPurchaseContentsManager$24 implements Runnable {
    final  MGPurchaseContentsManager manager;
    final  String contentId;
    final  String price;
    final  MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener;
    final  int retryCount;

    MGPurchaseContentsManager$24(MGPurchaseContentsManager manager, String contentId, String price, MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener, int retryCount) {
        super();
        this.manager = manager;
        this.contentId = contentId;
        this.price = price;
        this.listener = listener;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        int errorCode;
        List items;
        List subContents;
        MGConnectionManager.MGResponse result = MGConnectionManager.connectCoinCheckout("SHXM04A", "2.1.6", this.manager.getUserId(), this.contentId, this.price);
        // A null response becomes an empty one so its error code can still be mapped.
        if(result == null) {
            result = new MGConnectionManager.MGResponse();
        }
        switch(errorCode = MGConnectionManager.mapErrorStringToCode(result.errorCode)) {
            // Only in bulk mode does -31 end here. Otherwise it joins case 6 after the switch.
            case -31: {
                if(this.manager.bulkContentIds != null) {
                    if(this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, null);
                    }
                    return;
                }
                break;
            }
            case 6: {
                break;
            }
            case -27: {
                List checkoutItems = this.manager.getLightContentsList(result.body, null).items;
                // A list that fails to parse is reported as an empty response with no items.
                if(checkoutItems == null) {
                    if(this.listener != null) {
                        this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                    }
                    return;
                }

                if(this.manager.bulkContentIds != null) {
                    for(Object it : checkoutItems) {
                        this.manager.storeCheckoutPrice(this.contentId, ((MGLightContentsListItem)it).getPrice());
                    }
                    if(this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, checkoutItems);
                    }
                    return;
                }
                else {
                    // Single mode forwards only the item whose id matches, as a one-element list.
                    // No match is reported like a parse failure.
                    for(Object it : checkoutItems) {
                        if(((MGLightContentsListItem)it).contentId.equals(this.contentId)) {
                            this.manager.storeCheckoutPrice(this.contentId, ((MGLightContentsListItem)it).getPrice());
                            if(this.listener != null) {
                                subContents = new ArrayList();
                                subContents.add(it);
                                this.listener.onCoinCheckoutResult(result, subContents);
                            }
                            return;
                        }
                    }

                    if(this.listener != null) {
                        this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                    }
                    return;
                }
            }
            case -26: {
                if(this.manager.bulkContentIds != null) {
                    items = this.manager.getLightContentsList(result.body, null).items;
                    if(items != null) {
                        if(this.listener != null) {
                            this.listener.onCoinCheckoutResult(result, items);
                        }
                    }
                }
                if(this.listener != null) {
                    this.listener.onCoinCheckoutResult(result, null);
                }
                return;
            }
            case -28:
            case 0: {
                if(this.listener != null) {
                    this.listener.onCoinCheckoutResult(result, null);
                }
                return;
            }
            case -5: {
                // Callers in these files start retryCount at 0, so up to four re-authentications
                // are tried. The call with retryCount 4 reports the error instead.
                if(this.retryCount > 3) {
                    if(this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, null);
                    }
                    return;
                }

                this.manager.accountManager.enqueueAuth(this.manager.accountManager.getAccount(), this.manager.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public final boolean shouldRetryAuth(int statusCode, String errorCode) {
                        return false;
                    }

                    @Override
                    public final void onAuthResult(boolean success, int statusCode, String errorCode) {
                        if(success) {
                            MGPurchaseContentsManager.requestCoinCheckouts(manager, retryCount + 1, contentId, price, listener);
                            return;
                        }

                        // An auth failure is reported as a new response carrying the auth status
                        // and error code.
                        if(listener != null) {
                            MGConnectionManager.MGResponse fail = new MGConnectionManager.MGResponse();
                            fail.statusCode = statusCode;
                            fail.errorCode = errorCode;
                            listener.onCoinCheckoutResult(fail, null);
                        }
                    }
                });
                return;
            }
            default: {
                if(this.listener != null) {
                    this.listener.onCoinCheckoutResult(result, null);
                }
                return;
            }
        }

        // Bulk mode turns parsed sub contents into light items. Ids with no online item are
        // dropped.
        if(this.manager.bulkContentIds != null) {
            List storeContentList = this.manager.downloadManager.parseSubContents(result.body);
            if(storeContentList == null) {
                if(this.listener != null) {
                    this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                }
                return;
            }

            List targetItems = new ArrayList();
            for(Object o : storeContentList) {
                MGOnlineContentsListItem target = MGContentsManager.getOnlineItem(((MGTaskManager.ConnectionNotifyListener.SubContent)o).contentId);
                if(target != null) {
                    targetItems.add(new MGLightContentsListItem(target));
                }
            }

            if(this.listener != null) {
                this.listener.onCoinCheckoutResult(result, targetItems);
            }
        }
        else {
            if(this.listener != null) {
                this.listener.onCoinCheckoutResult(result, null);
            }
        }
    }
}
