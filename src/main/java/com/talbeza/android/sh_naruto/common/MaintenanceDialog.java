/*
 * Shows a full-screen maintenance notice on a transparent window, with its title and message
 * fetched from a JSON info URL when one is given and taken from string resources otherwise.
 * onCreate builds the view, wires the finish button and starts the request, and onStart stretches
 * the window to the screen. The back key is swallowed, and the finish button hands control to the
 * caller's listener without this code dismissing the dialog.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.connect.gson.MaintenanceInfoForGson;
import com.talbeza.android.sh_naruto.util.MaintenanceInfoLoader;
import com.talbeza.android.util.WindowUtil;

public class MaintenanceDialog extends AlertDialog {
    /**
     * Callback for the finish button; the dialog calls it and leaves dismissal and any follow-up
     * to the implementer.
     */
    public interface BtnAlertDlgListener {
        public void onButtonClick();
    }

    private Context context;
    /**
     * Drawable resource for the background image; a value of 0 or less keeps whatever image the
     * layout itself defines.
     */
    private int imageResId;
    private BtnAlertDlgListener listener;
    /**
     * Maintenance info endpoint; null or empty skips the network request and shows the default
     * texts at once.
     */
    private String infoUrl;

    public MaintenanceDialog(@NonNull Context context, int imageResId, String infoUrl, BtnAlertDlgListener listener) {
        super(context);
        this.context = context;
        this.imageResId = imageResId;
        this.listener = listener;
        this.infoUrl = infoUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen plus a transparent window background lets the layout's own image and frame
        // show edge to edge instead of the stock dialog panel.
        WindowUtil.setFullscreen(getWindow(), true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.unable_dismiss_dialog);
        setCanceledOnTouchOutside(true);

        final TextView titleView = (TextView) findViewById(R.id.txt_dialog_title);
        final TextView messageView = (TextView) findViewById(R.id.txt_dialog_message);
        ImageView backgroundView = (ImageView) findViewById(R.id.img_backgroud);
        if (imageResId > 0) {
            backgroundView.setImageResource(imageResId);
        }

        TextView finish = (TextView) findViewById(R.id.btn_finish);
        finish.setText(context.getResources().getString(R.string.maintenance_dialog_button_text_finish));
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener must be non-null; a null listener is accepted by the constructor and
                // only throws here, on the first click.
                listener.onButtonClick();
            }
        });

        // Until a callback fires, the title and message keep the layout's text; both callbacks and
        // the else branch set both views, so every path ends with text shown.
        if (infoUrl != null && !infoUrl.isEmpty()) {
            MaintenanceInfoLoader infoLoader = new MaintenanceInfoLoader();
            MaintenanceInfoLoader.RequestMaintenanceInfoListener requestMaintenanceInfoListener =
                    new MaintenanceInfoLoader.RequestMaintenanceInfoListener() {
                        @Override
                        public void onSuccess(MaintenanceInfoForGson response) {
                            String title;
                            String message;
                            // A missing body or missing maintenance object falls back to both
                            // defaults at once; otherwise title and message are checked
                            // separately, so a response with a title but an empty message shows
                            // that title with the default message.
                            if (response == null || response.maintenance == null) {
                                titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                                messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
                                return;
                            }

                            if (response.maintenance.title != null && !response.maintenance.title.isEmpty()) {
                                title = response.maintenance.title;
                            } else {
                                title = context.getResources().getString(R.string.maintenance_dialog_default_title);
                            }

                            if (response.maintenance.message != null && !response.maintenance.message.isEmpty()) {
                                // エスケープされた改行を改行文字に変換する
                                message = response.maintenance.message.replace("\\n", "\n");
                            } else {
                                message = context.getResources().getString(R.string.maintenance_dialog_default_meg);
                            }

                            titleView.setText(title);
                            messageView.setText(message);
                        }

                        @Override
                        public void onFailure() {
                            titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                            messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
                        }
                    };
            infoLoader.requestMaintenanceInfo(infoUrl, requestMaintenanceInfoListener);
        } else {
            titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
            messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied in onStart, once the window is shown, so the dialog window spans the whole
        // screen rather than the default dialog width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 戻るボタンでのダイアログの終了を許可しない
            MGDialogManager.handleBackKey(context, keyCode);
            // Returning true consumes the event, so AlertDialog's default back handling, which
            // would cancel the dialog, never runs; other keys go to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
