/*
 * Downloads one image by URL in the background and shows it in an ImageView on the UI thread. The
 * view's layout height is set to a fixed height, or to one derived from the width and the image's
 * aspect ratio. It is then tagged with the bitmap and its URL so SeriesEpisodeAdapter can later
 * recycle the bitmap.
 */
package com.talbeza.android.sh_naruto.series;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadImageTask extends AsyncTask {
    private ImageView imageView;
    /**
     * When null, the ImageView's current width is used.
     */
    private Integer width;
    /**
     * When null, the height is derived from the width and the bitmap's aspect ratio.
     */
    private Integer height;
    /**
     * Set on the background thread in loadBitmap and read in showBitmap, which AsyncTask runs
     * after doInBackground.
     */
    private String url;

    @Override
    protected Object doInBackground(Object[] params) {
        // A raw execute(url) passes an Object[], not a String[]: the URL is taken from it.
        return loadBitmap((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        showBitmap((Bitmap) o);
    }

    public LoadImageTask(ImageView imageView, Integer width, Integer height) {
        this.imageView = imageView;
        this.width = width;
        this.height = height;
    }


    /**
     * Uses only the first argument. It returns null when the URL is malformed or the connection or
     * read fails, and BitmapFactory also returns null when the data cannot be decoded. The stream
     * is closed in finally even if decoding throws.
     */
    private Bitmap loadBitmap(String... url){
        try {
            URL checkUrl = new URL(url[0]);
            this.url = url[0];
            //サーバーに繋がる
            URLConnection con = checkUrl.openConnection();
            InputStream in = con.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    protected void showBitmap(Bitmap bitmap){
        // A null bitmap leaves the view and its tags unchanged, including the URL tag that
        // SeriesEpisodeAdapter cleared before starting this task.
        if (bitmap == null){
            return;
        }

        // For example, with no width given, a view 300 wide and a 600x400 bitmap, the height
        // becomes 300 * 400 / 600 = 200. A view that has not been laid out reports width 0 and so
        // gets height 0.
        int actualWidth = width == null ? imageView.getWidth() : width;
        int actualHeight = height == null ? (int) ((float) actualWidth * bitmap.getHeight() / bitmap.getWidth()) : height;

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = actualHeight;
        imageView.setLayoutParams(layoutParams);

        imageView.setImageBitmap(bitmap);
        // These tags are what SeriesEpisodeAdapter reads to recycle the bitmap and to know the
        // view holds a loaded image.
        imageView.setTag(R.id.hadanan_image_data, bitmap);
        imageView.setTag(R.id.hadanan_image_url, url);
    }

}
