/*
 * Builds a title-less, full-width dialog telling the user they lack coins, with the cached total
 * balance and up to three buttons: purchase, free coins and cancel. Every button first forwards to
 * the optional clickListener and then dismisses the fragment. A touch outside or a back press
 * reaches onCancel, which reports the same cancel callback. The free-coin button appears only when
 * the database manager reports the CA reward switch on. Because clickListener is a plain field, a
 * dialog restored without one closes itself in onResume.
 */
package com.talbeza.android.sh_naruto.coin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

/**
 * コイン不足画面を表示するダイアログフラグメントです。
 */
public class CoinLackDialog extends DialogFragment {

    public CoinLackDialogClickListener clickListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // タイトルバーを出さないDialogを表示
        final Dialog dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.coin_lack_dialog);
        // This is set after the content so the window spans the screen width while its height
        // follows the layout.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 外側のタッチで消す
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.purchase_coin_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onPurchaseClicked();
                        }
                        CoinLackDialog.this.dismiss();
                    }
                });

        PBApplication pbApplication = (PBApplication) getActivity().getApplication();
        CoinManager coinManager = pbApplication.getCoinManager();

        // コインの合計値設定
        if (coinManager != null) {
            // The balance text becomes visible only when a CoinManager exists; otherwise the view
            // keeps whatever visibility the layout declares.
            CoinInfo coinInfo = CoinManager.CoinInfoCache.getCoinInfo(coinManager.coinInfoCache);
            int totalCoins = coinInfo.getTotalCoinsWithExtra();
            String totalCoinsStr = StringUtils.formatInteger(totalCoins);

            final TextView chakraBalanceText =
                    ((TextView) dialog.findViewById(R.id.chakra_balance_value));
            chakraBalanceText.setText(getString(R.string.coin_balance_format, totalCoinsStr));
            chakraBalanceText.setVisibility(View.VISIBLE);
        }

        final View freeCoinButton = dialog.findViewById(R.id.free_coin_button);
        MGDatabaseManager databaseManager = pbApplication.getDatabaseManager();
        if (databaseManager != null && databaseManager.isCaRewardOn()) {
            freeCoinButton.setVisibility(View.VISIBLE);
            freeCoinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onFreeCoinClicked();
                    }
                    CoinLackDialog.this.dismiss();
                }
            });
        } else {
            // 無料でコイン取得するボタンを非表示にする
            freeCoinButton.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onCancelClicked();
                // dismiss() does not trigger onCancel, so pressing this button reports
                // onCancelClicked once, not twice.
                CoinLackDialog.this.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (clickListener != null) {
            clickListener.onCancelClicked();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onResume() {
        // リスナーが設定されていない場合は閉じる
        super.onResume();
        // The listener is not saved in the Bundle, so after the fragment is recreated it is null
        // and the dialog closes itself instead of showing buttons that report to nobody.
        if (clickListener == null) {
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // The fragment is added with commitAllowingStateLoss, so showing it after
        // onSaveInstanceState does not throw; the cost is that such a dialog can be lost if the
        // activity is restored.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);

        // 状態保存後でもコミットできるようにする
        ft.commitAllowingStateLoss();
    }

    /**
     * One of these methods is called per button press, right before the dialog is dismissed.
     */
    public interface CoinLackDialogClickListener {
        /** 購入ボタンがクリックされた */
        public abstract void onPurchaseClicked();

        /** 無料でコインを取得ボタンがクリックされた */
        public abstract void onFreeCoinClicked();

        /** キャンセルされた */
        public abstract void onCancelClicked();
    }
}
