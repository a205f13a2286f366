/*
 * Shows a full-screen, transparent-backed dialog asking the user to update, with a title, a
 * message, an optional background image and an OK button. The OK button only forwards to the
 * listener, and the back key exits the app instead of closing the dialog.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.util.WindowUtil;

// バージョンアップを促すダイアログ
public class VersionUpDialog extends AlertDialog {

    /**
     * Used to read string resources and passed to MGDialogManager.exitApp.
     */
    private Context context;
    /**
     * A value of zero or less leaves the image that the layout defines.
     */
    private int imageResId;
    private BtnAlertDlgListener listener;


    public VersionUpDialog(@NonNull Context context, int resId, BtnAlertDlgListener listener) {
        super(context);
        this.context = context;
        this.imageResId = resId;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setFullscreen(getWindow(), true);

        // 背景を透明にする
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ダイアログのベース(unable_dismiss_dialog)を表示する。
        setContentView(R.layout.unable_dismiss_dialog);

        // ダイアログ外をタッチするとダイアログを消す
        setCanceledOnTouchOutside(true);

        // タイトルを設定する。
        final TextView title = (TextView) findViewById(R.id.txt_dialog_title);
        // The texts come from resources at creation, so they follow the current locale.
        title.setText(context.getResources().getString(R.string.version_up_dialog_title));

        // メッセージを表示する。
        final TextView message = (TextView) findViewById(R.id.txt_dialog_message);
        message.setText(context.getResources().getString(R.string.version_up_dialog_meg));

        // 背景画像を設定する。
        final ImageView imageView = (ImageView) findViewById(R.id.img_backgroud);
        // Only positive ids are set, because a zero id means no resource.
        if (this.imageResId > 0) {
            imageView.setImageResource(this.imageResId);
        }

        // 「OK」ボタン
        final TextView okBtn = (TextView) findViewById(R.id.btn_finish);
        okBtn.setText(context.getResources().getString(R.string.version_up_dialog_button_ok_text));
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click does not dismiss the dialog; closing it or moving on is up to the
                // listener.
                listener.onConfirm();
            }
        });

    }

    @Override
    protected void onStart() {
        // The MATCH_PARENT size is applied on each start, after the content view exists, so the
        // window fills the screen.
        super.onStart();

        // ダイアログを全画面サイズにする。
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 「戻る」ボタン
            MGDialogManager.exitApp(context);
            // Returning true consumes the back key, so the default cancel never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public interface BtnAlertDlgListener {
        /**
         * ボタンが押下された場合に呼び出されます。
         */
        void onConfirm();
    }

}
