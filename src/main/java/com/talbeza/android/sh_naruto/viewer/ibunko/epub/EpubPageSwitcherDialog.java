/*
 * Shows a bottom-anchored strip of page thumbnails over the reader; tapping one moves the
 * BookPageView to that page and closes the dialog. The gallery and its adapter are built only once
 * the page view reports its reading direction, and positions map to page numbers so that a
 * right-to-left book puts its last page at position 0. Thumbnails come from a soft-reference cache
 * keyed by 0-based page index. On a miss the adapter shows a shared placeholder, puts the view
 * holder in a small ring queue and, 500 ms after the latest miss, asks the page view to render
 * every queued page. Each selection change marks the strip as scrolling for 450 ms, and taps in
 * that window are ignored.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.epub;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.viewer.ibunko.PageSwitcherDialogInterface;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.ResultCallback;
import com.talbeza.bookreader.container.PageProgressionDirection;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class EpubPageSwitcherDialog extends Dialog implements
        Gallery.OnItemSelectedListener, ViewSwitcher.ViewFactory, PageSwitcherDialogInterface {
    /**
     * Set inside the direction callback in onCreate and null before that; toPageNumber treats any
     * value other than RIGHT_TO_LEFT as left-to-right.
     */
    PageProgressionDirection pageDirection;
    GalleryBitmapAdapter adapter;
    private Gallery gallery;
    private final Context context;
    final BookPageView pageView;
    /**
     * True for 450 ms after the latest selection change, and the item-click listener ignores taps
     * while it is set.
     */
    boolean scrolling           = false;
    /**
     * Set to 1 for any orientation other than portrait, otherwise 0.
     */
    private int     isLandscape         = 0;
    /**
     * Starts at Integer.MAX_VALUE so that Math.min over the visible pages yields the smallest; if
     * the visible array is empty it stays there and no thumbnail gets the border.
     */
    private int     currentPage         = Integer.MAX_VALUE;

    // Bitmap のキャッシュ及びキャッシュ取得後の ViewHolder 再利用のためのキューの保持
    private final ConcurrentHashMap<Integer, SoftReference<Bitmap>> bitmapCache    = new ConcurrentHashMap<>();
    /**
     * Filled by getView on each cache miss and drained by the adapter's loadRunnable.
     */
    private final ViewHolderQueue holderQueue = new ViewHolderQueue();

    private final int thumbnailWidth;               // サムネイルをリクエストする際の指定画像幅
    private final int thumbnailHeight;              // サムネイルをリクエストする際の指定画像高さ
    private final int totalPages;                   // 全ページ数
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that first
     * initialises this class, and it is shared by every instance.
     */
    private static final Handler mainHandler           = new Handler();
    /**
     * Decoded lazily the first time a thumbnail is missing or fails to render, then reused for
     * every later miss in this dialog.
     */
    private Bitmap placeholderBitmap                   = null;

    /**
     * スクロール終了を通知するための Runnable。
     * Gallery 内のスクロールの状態を管理する際に用いる。
     */
    private final Runnable scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
        }
    };

    public EpubPageSwitcherDialog(ReaderActivity activity, BookPageView pageView) {
        super(activity);
        this.context = activity;
        this.pageView = pageView;
        // Read once here; getCount returns this value, so a change in page count while the dialog
        // is open is not seen.
        this.totalPages = pageView.getTotalPageCount();

        MGDialogManager.registerDialogContext(this, activity);

        final int baseScale         = activity.getResources().getDimensionPixelSize(R.dimen.page_switcher_pdf_image_height);
        final Display display       = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int screenWidth       = display.getWidth();
        final int screenHeight      = display.getHeight();

        // 横長の場合
        if (screenWidth >= screenHeight) {
            // On a landscape or square screen the width gets the full base size.
            thumbnailWidth = baseScale;
        }

        // 縦長の場合
        else {
            // The width is scaled by the aspect ratio: with a base of 200 on a 1080x1920 screen,
            // 200 / (1920/1080) = 112.5, which rounds to 113.
            thumbnailWidth = (int) Math.round(baseScale / ((double) screenHeight / screenWidth));
        }
        // This mirrors the width rule: the shorter side is scaled down and the other gets
        // baseScale, so 1920x1080 gives 200x113, and a square screen gives 200x200.
        thumbnailHeight = screenHeight < screenWidth
                        ? (int) Math.round(baseScale / ((double) screenWidth / screenHeight))
                        : baseScale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 解析中はこの画面は出させない
        if (pageView.isAnalyzing()) {
            // The dismiss happens before any layout is set, so gallery stays null;
            // onDetachedFromWindow checks for that.
            dismiss();
            return;
        }

        // A two-page spread reports two numbers, and the loop keeps the smaller one; a null result
        // counts as page 0 and is clamped to 1 when the selection is set.
        int[] pages = pageView.getCurrentPageNumbers();
        if (pages == null) {
            currentPage = 0;
        } else {
            for (int p : pages) {
                currentPage = Math.min(p, currentPage);
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowUtil.setFullscreen(getWindow(), true);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity                    = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // A width of 0 here is replaced in show(), which sets the dialog width to the display
        // width.
        lp.width                      = 0;
        lp.horizontalWeight           = 1.0f;
        lp.verticalWeight             = 1.0f;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);

        // The layout, gallery and adapter exist only after this callback runs; until then the
        // dialog has no content and gallery is null.
        pageView.requestPageProgressionDirection(new ResultCallback() {
            @Override
            public void accept(@Nullable Object result) {
                pageDirection = (PageProgressionDirection) result;
                setContentView(R.layout.page_switcher);
                gallery = (Gallery) findViewById(R.id.page_gallery);

                // Gallery の上下に padding を加えた高さを最小の高さとする
                final float density = context.getResources().getDisplayMetrics().density;
                // 2dp of extra space on each side: at density 3.0 that is 6 px, so a 200 px
                // thumbnail with no gallery padding gives a minimum height of 212.
                final int padding = (int) (density * 2);
                final int galleryHeight
                        = thumbnailHeight
                        + (gallery.getPaddingTop() + padding)
                        + (gallery.getPaddingBottom() + padding);
                gallery.setMinimumHeight(galleryHeight);

                isLandscape = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
                adapter = new GalleryBitmapAdapter(context);
                gallery.setAdapter(adapter);
                // Converts currentPage to a 0-based index, maps it through toPageNumber and
                // subtracts 1 to get a position. Page 5 of a left-to-right book gives position 4.
                // Page 5 of a right-to-left book with 100 pages gives 100-4=96, so position 95,
                // and that position maps back to page 100-95=5.
                gallery.setSelection(adapter.toPageNumber(Math.max(currentPage, 1) - 1, pageDirection) - 1);
                gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        if (scrolling) {
                            return;
                        }
                        // The page number is clamped into 1..getCount() before the jump.
                        int pageNumber = Math.max(1, Math.min(adapter.getCount(), adapter.toPageNumber(index, pageDirection)));
                        pageView.goPageAtNumber(pageNumber, null);
                        dismiss();
                    }
                });
                gallery.setOnItemSelectedListener(EpubPageSwitcherDialog.this);
            }
        });
    }

    // ViewSwitcher.ViewFactory 実装
    @Override
    public View makeView() {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    @Override
    public void show() {
        super.show();
        // ダイアログの表示サイズの調整
        Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The window exists only after super.show(), so the width can be set only after that call.
        MGDialogManager.setDialogWidth(getWindow(), disp.getWidth());
    }

    // DetachedFromWindow 時に呼ばれる
    @Override
    public void onDetachedFromWindow() {
        // Skipped while the page view is analysing, and skipped when the gallery was never
        // created, either because onCreate dismissed early or because the direction callback has
        // not run.
        if (!pageView.isAnalyzing() && gallery != null) {
            ImageViewUtil.releaseImageViews(gallery);
        }
        super.onDetachedFromWindow();
    }

    // 以下 OnItemSelectedListener 実装

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Gallery 内のスクロール状態を管理
        mainHandler.removeCallbacks(scrollEndRunnable);
        scrolling = true;

        // postDelayed returns false when the looper is quitting; the flag is then cleared at once
        // so that taps are not blocked with no task left to clear it.
        if (!mainHandler.postDelayed(scrollEndRunnable, 450 /* milli-sec */)) {
            scrolling = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public class GalleryBitmapAdapter extends BaseAdapter {
        private final LayoutInflater inflater;              // XML から View を構築するためのファクトリ

        /**
         * 次に表示すべきサムネイルの処理をする Runnable。
         * holderQueue から ViewHolder を順に取得し、キャッシュまたはレンダリング要求からサムネイル画像を取得する。
         */
        private final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Drains the whole queue in one pass and asks for each holder's page, checking the
                // cache again first because an earlier request may have filled it.
                while (true) {
                    final ViewHolder holder = holderQueue.poll();
                    if (holder == null) {
                        return;
                    }

                    final ResultCallback callback = new ResultCallback() {
                        @Override
                        public void accept(@Nullable Object result) {
                            Bitmap bitmap = (Bitmap) result;
                            // A null result means rendering failed; the placeholder is then shown
                            // and also cached under this page's index, so isThumbnailCached
                            // reports true for it afterwards.
                            if (bitmap == null) {
                                // レンダリングに失敗したため、とりあえずはプレースホルダーを設定しておく
                                if (placeholderBitmap == null) {
                                    final BitmapFactory.Options options  = new BitmapFactory.Options();
                                    options.inScaled                     = false;
                                    options.inPreferredConfig            = Bitmap.Config.RGB_565;
                                    Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, options);
                                    placeholderBitmap = Bitmap.createScaledBitmap(tempBitmap, thumbnailWidth, thumbnailHeight, true);
                                }
                                bitmap = placeholderBitmap;
                            }
                            holder.image.setImageBitmap(bitmap);

                            final int index = holder.pageNumber - 1;
                            bitmapCache.put(index, new SoftReference<>(bitmap));
                        }
                    };

                    final int index = holder.pageNumber - 1;
                    if (isThumbnailCached(index)) {
                        // キャッシュがある場合は、キャッシュの Bitmap を利用する
                        callback.accept(bitmapCache.get(index).get());
                    } else {
                        // キャッシュにない場合は、レンダリングを要求
                        pageView.requestPageThumbnailAtNumber(holder.pageNumber, thumbnailHeight, thumbnailWidth, callback);
                    }
                }
            }
        };

        /**
         * GalleryBitmapAdapter のコンストラクタ
         * @param context 呼び出し元のコンテキスト
         */
        public GalleryBitmapAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // EpubPageSwitcherDialog が保持しているアダプタ実装
        @Override
        public synchronized int getCount() {
            return totalPages;
        }

        /**
         * 0-origin index から、現在読み込んでいるコンテンツの「読み方向」に応じた 1 origin の page number を返す。
         * @param index 0-origin index
         * @return 1 origin の page number
         */
        final int toPageNumber(int index, PageProgressionDirection d) {
            // With 10 pages, right-to-left gives index 0 → page 10 and index 9 → page 1, while
            // left-to-right gives index 0 → page 1.
            return d == PageProgressionDirection.RIGHT_TO_LEFT
                    ? getCount() - index
                    : index + 1;
        }

        @Override
        public synchronized Object getItem(final int index) {
            // Items are addressed only by position, so no item object is provided.
            return null;
        }

        @Override
        public long getItemId(final int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                // Inflated with no parent; a recycled view comes back with its ViewHolder as its
                // tag.
                view = inflater.inflate(R.layout.page_swicher_item_epub_and_pdf, null);
                holder = new ViewHolder();
                holder.frame = (FrameLayout)view.findViewById(R.id.page_swicher_frame);
                holder.image = (ImageView)view.findViewById(R.id.page_swicher_image);
                holder.image.setAdjustViewBounds(true);
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.pageNumberView = (TextView)view.findViewById(R.id.page_swicher_pagenum);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
                // 再利用される ViewHolder もあるので、一度 view から取り出し、対応する page number を付与し直す
            }

            // index を読み方向に応じた 1 origin の page number に変換する
            holder.pageNumber = toPageNumber(index, pageDirection);
            // The text set here is parsed back further down to decide whether this thumbnail gets
            // the current-page border.
            holder.pageNumberView.setText(String.valueOf(holder.pageNumber));

            final int index_from_0 = holder.pageNumber - 1;
            if (isThumbnailCached(index_from_0)) {
                // キャッシュがある場合は、キャッシュの Bitmap を利用する
                final ViewHolder holder_ = holder;
                // The soft reference can be cleared between the cache check and get(), so a null
                // bitmap here falls back to the placeholder instead of failing.
                final ResultCallback callback = new ResultCallback() {
                    @Override
                    public void accept(@Nullable Object result) {
                        Bitmap bitmap = (Bitmap) result;
                        if (bitmap == null) {
                            if (placeholderBitmap == null) {
                                final BitmapFactory.Options options  = new BitmapFactory.Options();
                                options.inScaled                     = false;
                                options.inPreferredConfig            = Bitmap.Config.RGB_565;
                                Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, options);
                                placeholderBitmap = Bitmap.createScaledBitmap(tempBitmap, thumbnailWidth, thumbnailHeight, true);
                            }
                            bitmap = placeholderBitmap;
                        }
                        // Tags the bitmap with the screen's density in dpi before the ImageView
                        // shows it.
                        bitmap.setDensity(ScreenUtils.getDensityDpi(context));
                        holder_.image.setImageBitmap(bitmap);
                        bitmapCache.put(index_from_0, new SoftReference<>(bitmap));
                    }
                };

                if (isThumbnailCached(index_from_0)) {
                    // キャッシュがある場合は、キャッシュの Bitmap を利用する
                    callback.accept(bitmapCache.get(index_from_0).get());
                } else {
                    // キャッシュにない場合は、レンダリングを要求
                    pageView.requestPageThumbnailAtNumber(holder.pageNumber, thumbnailHeight, thumbnailWidth, callback);
                }
            } else {
                // キャッシュが無いなら、キューに入れておく
                if (placeholderBitmap == null) {
                    final BitmapFactory.Options options  = new BitmapFactory.Options();
                    options.inScaled                     = false;
                    options.inPreferredConfig            = Bitmap.Config.RGB_565;
                    Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewer_loading_thumbnail, options);
                    placeholderBitmap = Bitmap.createScaledBitmap(tempBitmap, thumbnailWidth, thumbnailHeight, true);
                }
                // On a miss the placeholder is shown at once and the real thumbnail arrives later
                // through loadRunnable.
                Bitmap bitmap = placeholderBitmap;

                final ViewHolderQueue queue = holderQueue;
                {
                    // すでに同じページがキューにいる場合は追加しない
                    if (holder != null) {
                        boolean queued = false;
                        // Scans all slots, including empty ones, so that a page already waiting in
                        // the queue is not queued twice.
                        for (int i = 0; i < queue.holders.length; i++) {
                            if (queue.holders[i] == null) {
                                continue;
                            }
                            if (queue.holders[i].pageNumber == holder.pageNumber) {
                                queued = true;
                                break;
                            }
                        }

                        if (!queued) {
                            // The 21-slot ring keeps one slot empty so that equal indexes mean
                            // empty, which leaves 20 usable. For example, with readIndex 0 and
                            // writeIndex 20, nextIndex is 0, so the oldest holder is dropped
                            // before slot 20 is written and writeIndex wraps to 0.
                            final int nextIndex = (queue.writeIndex + 1) % queue.holders.length;
                            // writeIndex + 1 が readIndex に衝突している場合は最も古いものを取り出す
                            if (nextIndex == queue.readIndex) {
                                queue.poll();
                            }
                            queue.holders[queue.writeIndex++] = holder;
                            queue.writeIndex %= queue.holders.length;
                        }
                    }
                }

                // サムネイルの読み込みを遅延して実行する
                mainHandler.removeCallbacks(loadRunnable);
                // Each miss pushes rendering back to 500 ms after the latest one, so a fast fling
                // does not request thumbnails for every page it passes.
                mainHandler.postDelayed(loadRunnable, 500 /* milli-sec */);

                if (bitmap != null) {
                    bitmap.setDensity(ScreenUtils.getDensityDpi(context));
                }
                holder.image.setImageBitmap(bitmap);
            }

            // Only the thumbnail whose number equals currentPage gets the border; a recycled view
            // has its old border cleared.
            final int pageNumber = Integer.parseInt(holder.pageNumberView.getText().toString());
            if (currentPage == pageNumber) {
                holder.frame.setBackgroundResource(R.drawable.page_swicher_border);
            } else {
                holder.frame.setBackgroundDrawable(null);
            }

            return view;
        }
    }

    /**
     * 指定したページ番号のサムネイルがキャッシュされているかどうかを返す。
     * @param pageIndex_from_0 0-origin のページ番号
     * @return サムネイルがキャッシュされていれば true
     */
    private boolean isThumbnailCached(final int pageIndex_from_0) {
        // A cached entry counts only while its soft reference still holds a bitmap; one the GC has
        // cleared counts as a miss.
        return bitmapCache.containsKey(pageIndex_from_0) && bitmapCache.get(pageIndex_from_0).get() != null;
    }

    /**
     * 一つのサムネイルを表示するのに用いる Holder クラス。
     * ImageView, 枠を表す FrameLayout, ページ番号を表示する TextView の 3 つを保持している。
     */
    static class ViewHolder {
        FrameLayout frame;
        ImageView image;
        TextView pageNumberView;
        /**
         * The 1-based page this holder currently shows; getView rewrites it every time the view is
         * reused.
         */
        int pageNumber;
    }

    /**
     * ViewHolder のキューを表すクラス。
     * 循環キューの writeIndex ポインタから順次追加し、readIndex ポインタから順次取り出される。
     */
    static class ViewHolderQueue {
        final ViewHolder[] holders;
        int readIndex  = 0;
        int writeIndex = 0;

        ViewHolderQueue() {
            // One slot always stays empty, so at most 20 holders wait at once.
            holders = new ViewHolder[21];
        }

        /**
         * 先頭の要素を取り出す。
         * 要素が無い場合は null を返す。
         * @return 先頭の ViewHolder、無ければ null
         */
        final ViewHolder poll() {
            ViewHolder holder = null;
            // Equal read and write indexes mean the queue is empty, so null is returned.
            if (writeIndex != readIndex) {
                holder = holders[readIndex];
                holders[readIndex++] = null;
                readIndex %= holders.length;
            }
            return holder;
        }
    }
}
