/*
 * Shows a share picker dialog when a view is tapped, with a custom title and rows from the
 * default_share_sns array. The chosen row index selects a ShareUtils helper: 0 sends text and
 * image to Twitter, 1 shares the URL to Facebook, and 2 sends the text to LINE. Each recognised
 * choice is then tracked as an app_share event. After showing, the dialog's title divider is made
 * clear and 1 px tall, and the dialog gets a back-key listener and is registered with
 * MGDialogManager.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.util.ShareUtils;

/**
 * 共有(share)ボタンをタップ時に表示されるダイアログクリックイベント用
 */
class ShareDialogClickListener implements View.OnClickListener {
    /**
     * The share payload is fixed at construction; only Twitter reads image, only Facebook reads
     * url, and Twitter and LINE read text.
     */
    String text;
    Bitmap image;
    String url;
    StoreTopView storeTopView;

    ShareDialogClickListener(String text, Bitmap image, String url, StoreTopView storeTopView) {
        this.text = text;
        this.image = image;
        this.url = url;
        this.storeTopView = storeTopView;
    }

    @Override
    public void onClick(View view) {

        // The title view uses the application context, and its padding is in raw pixels: 50 on the
        // left and 30 above and below.
        AlertDialog.Builder builder= new AlertDialog.Builder(storeTopView.context);
        TextView titleTextView = new TextView(storeTopView.context.getApplicationContext());
        titleTextView.setText(storeTopView.context.getString(R.string.top_share_dialog_title_text));
        titleTextView.setTextColor(storeTopView.context.getResources().getColor(R.color.default_listview_divider));
        titleTextView.setPadding(50, 30, 0, 30);
        builder.setCustomTitle(titleTextView);
        builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String snsName = null;
                switch (which) {
                    // Twitter
                    case 0:
                        snsName = "Twitter";
                        ShareUtils.shareToTwitter(storeTopView.context, text, image);
                        break;
                    // Facebook
                    case 1:
                        snsName = "Facebook";
                        ShareUtils.shareToFacebook(storeTopView.context, url);
                        break;
                    // LINE
                    case 2:
                        snsName = "LINE";
                        ShareUtils.shareToLine(storeTopView.context, text);
                        break;
                }

                // snsName stays null for any index outside 0 to 2, for example if the array gained
                // a fourth row, and then no event is sent.
                if(snsName != null) {
                    MGAFInAppEventManager.getInstance((Context) storeTopView.context).trackEventWithParam(
                            "app_share", "share_media", snsName);
                }
            }
        });

        AlertDialog dialog = builder.show();
        // The divider is looked up by its framework id name at runtime; where the theme has none,
        // getIdentifier returns 0, findViewById finds nothing and the styling below is skipped.
        int dividerId = dialog.getContext().getResources().getIdentifier(
                "android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(storeTopView.context.getResources().getColor(R.color.clear)); // 色指定

            // The cast assumes the divider sits in a LinearLayout, and the height set below is in
            // pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            params.height = 1;
            divider.setLayoutParams(params); // 太さ指定
        }

        MGDialogManager.setBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(dialog, storeTopView.context.getApplicationContext());
    }
}
