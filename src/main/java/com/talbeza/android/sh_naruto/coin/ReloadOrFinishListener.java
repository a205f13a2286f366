/*
 * Handles the answer of a reload-or-finish dialog for CoinPurchaseActivity: reload rebuilds the
 * screen through initViews, while finish or cancel closes it.
 */
package com.talbeza.android.sh_naruto.coin;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 *
 * リロードまたは終了を選択するダイアログの結果を処理するクラス<br>
 * <br>
 */
class ReloadOrFinishListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    /**
     * Must be assigned before the dialog reports a result, since it is used without a null check.
     */
    CoinPurchaseActivity activity;

    @Override
    public final void onResult(final boolean reload) {
        if (reload) {
            // コイン商品一覧をリロード
            activity.initViews();

        } else {
            // 終了指定の場合は本画面を終了
            activity.finish();
        }
    }

    @Override
    public final void onCancel() {
        onResult(false);
    }
}
