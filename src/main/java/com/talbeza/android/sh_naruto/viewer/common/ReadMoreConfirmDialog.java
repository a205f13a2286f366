/*
 * A DialogFragment that asks the user to confirm reading more. It builds a titleless dialog that
 * fills the screen width. If arguments are supplied, the message shows a formatted price;
 * otherwise a simpler message is used. Both buttons, and cancelling by tapping outside, report
 * through buttonListener and then close the dialog.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.util.StringUtils;

/**
 * 「つづきを読む」ボタンのクリック確認ダイアログ
 */
public class ReadMoreConfirmDialog extends DialogFragment {

    /**
     * 「つづきを読む」ボタンのクリックボタン確認ダイアログの選択肢を示す。
     */
    public interface OnButtonClickListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    /**
     * May be null, in which case the buttons only dismiss the dialog.
     */
    public OnButtonClickListener buttonListener;

    /**
     * 価格情報をうけとるときに使うキー
     */
    public static String priceKey = "price";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_read_more_confirm);
        // Widens the window to match its parent while its height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An outside tap cancels the dialog, which ends up in onCancel and is reported as a
        // negative choice.
        dialog.setCanceledOnTouchOutside(true);

        // OKボタン
        dialog.findViewById(R.id.read_more_confirm_dialog_button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonListener != null) buttonListener.onPositiveClick();
                // dismiss does not go through onCancel, so each tap is reported only once.
                dismiss();
            }
        });

        // キャンセルボタン
        dialog.findViewById(R.id.read_more_confirm_dialog_button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonListener != null) buttonListener.onNegativeClick();
                dismiss();
            }
        });

        TextView dialogMessage = (TextView)dialog.findViewById(R.id.read_more_confirm_dialog_message);
        // 料金が判明している場合のメッセージ
        if(getArguments() != null) {
            // If arguments exist but the key is missing, getInt gives 0 and the message shows a
            // price of 0.
            int price = getArguments().getInt(priceKey);
            dialogMessage.setText(String.format(getString(R.string.coin_dialog_read_more_confirm), StringUtils.formatInteger(price)));
        }
        // 料金が判明していない場合のメッセージ
        else {
            dialogMessage.setText(getString(R.string.coin_dialog_read_more_confirm_simple));
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Makes cancelling (outside tap or back) report the same as the cancel button.
        if(buttonListener != null) buttonListener.onNegativeClick();
        super.onCancel(dialog);
    }
}
