/*
 * Full-screen dialog that shows one image file, decoded with a power-of-two sample size so the
 * bitmap is not much larger than the screen; a touch outside closes it.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * フォルダー内で、画像ファイル選択時に表示するそのダイアログ
 */
class ImageDisplayDlg extends Dialog {
    ImageView iv_; // 表示するイメージ
    Bitmap bm_; // 表示するビットマップイメージ
    String imagePath_; // 表示するイメージファイルへの絶対パス

    public ImageDisplayDlg(Context context, String imagePath) {
        super(context);
        imagePath_ = imagePath;
        MGDialogManager.registerDialogContext(this, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.folder_activity_display_image);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        iv_ = (ImageView)findViewById(R.id.iv_folder_activity_display_image);
        // Decoded at a reduced size close to the screen size. A file that cannot be decoded gives
        // null, which leaves the view empty.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image size into opts without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath_, opts);
        int reqW = getContext().getResources().getDisplayMetrics().widthPixels;
        int reqH = getContext().getResources().getDisplayMetrics().heightPixels;
        int sample = 1;
        // Doubles while one more halving still covers the screen in both dimensions: a 4320x7680
        // image on a 1080x1920 screen gives 2, then 4 (1080x1920), and stops before 8.
        while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        bm_ = BitmapFactory.decodeFile(imagePath_, opts);
        iv_.setImageBitmap(bm_);
        setCanceledOnTouchOutside(true);
    }
}
