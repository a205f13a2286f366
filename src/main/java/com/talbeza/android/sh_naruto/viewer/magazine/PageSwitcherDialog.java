package com.talbeza.android.sh_naruto.viewer.magazine;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGFileManager;

import java.io.IOException;

/**
 * The image viewer's thumbnail strip: a tap on a thumbnail jumps to its page.
 */
class PageSwitcherDialog extends Dialog {
    final MGViewerActivity host;
    final ThumbnailAdapter adapter;
    /** Set while the strip still scrolls, so a fling that settles under the finger does not jump. */
    boolean clickLocked = false;

    PageSwitcherDialog(MGViewerActivity host) {
        super(host);
        this.host = host;
        this.adapter = new ThumbnailAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_switcher);
        Gallery gallery = (Gallery) findViewById(R.id.page_gallery);
        gallery.setAdapter(adapter);
        gallery.setSelection(adapter.getPosition(host.glSurfaceView.currentPage));
        gallery.setOnItemClickListener(new PageSwitcherItemClickListener(this));
        setCanceledOnTouchOutside(true);
    }

    /** Thumbnails in reading order: right-bound books list their pages from right to left. */
    final class ThumbnailAdapter extends BaseAdapter {
        private boolean isRightBound() {
            ContentsInfo info = host.contentsManager.getCurrentContentsInfo();
            return info != null && info.bindingType == 1;
        }

        @Override
        public int getCount() {
            ContentsInfo info = host.contentsManager.getCurrentContentsInfo();
            return info == null ? 0 : info.pageCount;
        }

        /** The seek bar position of the thumbnail at position; a two-page display jumps to the even page of the spread. */
        int getPageIndex(int position, int displayMode) {
            int page = getPosition(position);
            return host.glSurfaceView.convertPage(displayMode == 1 ? page & ~1 : page);
        }

        /** The position of page (0-based, from the front), and the page at a position. */
        int getPosition(int page) {
            return isRightBound() ? getCount() - 1 - page : page;
        }

        @Override
        public Object getItem(int position) {
            return getPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.page_swicher_item_epub_and_pdf, parent, false);
            }
            int page = getPosition(position);
            ((TextView) view.findViewById(R.id.page_swicher_pagenum)).setText(String.valueOf(page + 1));
            ImageView image = (ImageView) view.findViewById(R.id.page_swicher_image);
            Bitmap bitmap = null;
            String path = host.contentsManager.getContentsFilePath(page, 3);
            if (path != null && MGFileManager.existsFile(path)) {
                try {
                    byte[] data = MGFileManager.readFileBytes(path);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(R.drawable.viewer_loading_thumbnail);
            }
            return view;
        }
    }
}
