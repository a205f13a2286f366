/*
 * Receives the coin history list fetched for a subscription item and, if the context is a live
 * Activity and the fetch succeeded, shows a one-button alert about the coins earned. It finds the
 * history entry for the item's subscription by content id and short id. It then adds the
 * other-coin count of any entry linked to it by transaction id. Based on that total, it chooses
 * either a message showing the formatted amount or a no-coins message. A failed fetch or a missing
 * subscription entry is logged, and no dialog is shown.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.util.List;

/**
 * サブスクリプション契約・継続特典獲得結果ダイアログ表示用のコイン取引履歴取得リスナー
 */
class SubscriptionBonusHistoryListener implements CoinManager.GetCoinHistoriesListener {
    final CoinManager coinManager;
    final Context context;
    final MGOnlineContentsListItem item;

    SubscriptionBonusHistoryListener(CoinManager coinManager, Context context, MGOnlineContentsListItem item) {
        this.coinManager = coinManager;
        this.context = context;
        this.item = item;
    }

    @Override
    public final void onCoinHistories(CoinManager.CoinManagerResponse coinManagerResponse, List<CoinHistory> histories) {
        // The dialog is shown only through an Activity that is not finishing. Any other context
        // returns early without logging.
        if (! (context instanceof Activity)) { return; }
        if (((Activity) context).isFinishing()) { return; }
        CoinManager.CoinManagerResult coinManagerResult = coinManagerResponse.result;
        if (coinManagerResult != CoinManager.CoinManagerResult.RESULT_OK) {
            // 取得失敗
            Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog coinManagerResult = " + coinManagerResult);
            return;
        }
        // 該当する契約から得られたコイン取引か判定する
        CoinHistory targetHistory = CoinManager.findSubscriptionHistory(item.contentId, item.getShortId(), histories);
        if (targetHistory == null) {
            // 該当無し
            Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog subscription is not applied");
            return;
        }
        // ダイアログに表示する獲得ポイントの合計を求める
        int getCoinCount = targetHistory.toCoinInfo().getOtherCoins();
        // Example: a target entry with 100 other coins and a related entry with 50 gives 150. With
        // no related entry, the total stays 100.
        final CoinHistory relatedHistory = CoinManager.findRelatedHistory(targetHistory.transactionId, histories);
        if (relatedHistory != null) {
            getCoinCount += relatedHistory.toCoinInfo().getOtherCoins();
        }
        // ダイアログ表示
        String message;
        // A total of zero or less, for instance when both entries carry no other coins, falls
        // through to the no-coin message.
        if (getCoinCount > 0) {
            // 獲得コインがある場合のダイアログ
            message = context.getString(R.string.events_get_coin_apply_subscription_message, StringUtils.formatInteger(getCoinCount));
        } else {
            // 獲得コインが無い場合のダイアログ
            message = context.getString(R.string.events_get_coin_completion_non_get_coin_message);
        }
        String okButtonText = context.getString(R.string.MGV_DLG_LABEL_OK);
        // Passing a null listener means nothing runs when the OK button is pressed.
        MGDialogManager.showSingleBtnAlertSimple(context, message, okButtonText, (MGDialogManager.SingleBtnAlertDlgListener) null);
    }
}
