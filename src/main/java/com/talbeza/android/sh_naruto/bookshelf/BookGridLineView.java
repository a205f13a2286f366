/*
 * One row of the bookshelf grid. The row owns a horizontal container of wrapper LinearLayouts, and
 * each wrapper holds one BookItemView and stores it as its tag. setItemCount adds cells to the row
 * or removes them. The index-based setters find the wrapper at that child index in itemContainer
 * and pass the call to the BookItemView in its tag. Each BookItemView reports a click on its cover
 * as its contents ID and keeps the bitmap it was given, so that clearImage can recycle it.
 * itemContainer, itemWidth and itemHeight must be set before setItemCount adds cells, because each
 * new cell reads them.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

public class BookGridLineView extends LinearLayout {
    /**
     * Pixel size given to each cell created in setItemCount, truncated to int; changing it later
     * does not resize cells that already exist.
     */
    float itemWidth;
    float itemHeight; // ビューの幅と高さ
    float spacing;
    
    private int line;
    /**
     * Number of wrapper cells currently held in itemContainer, as tracked by setItemCount; it
     * starts at 0, so the first call adds every cell.
     */
    private int itemCount = 0;
    LinearLayout itemContainer; // 本棚アイテムを乗せた横のリニアレイアウト
    View searchResultView; // 「検索結果もう無し」イメージ
    
    int columnCount; // 1行のセル数
    Display display;
    int selectedIndex = -1;
    public interface OnItemClickListener {
        public void onItemClick(String contentsId);
    }
    
    /** 1つ分の本を表すView。 */
    public static class BookItemView extends RelativeLayout {
        private final ImageView coverImage;
        private final ImageView checkIcon;
        private final ImageView tagIcon;
        private final TextView seriesText;
        private OnItemClickListener listener;
        private Bitmap bitmap; // nullとなる可能性があるので本棚離脱時に必ずnullチェックすること
        private String contentsId;
        
        BookItemView(Context context) {
            super(context);
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shelf_cover_grid, this); // thisに直接追加する

            coverImage = (ImageView)findViewById(R.id.cover);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click is passed on only when both a listener and a contents ID are set, so
                    // clicks before setContentsId, or after the listener is set to null, are
                    // ignored.
                    if (listener != null && contentsId != null) {
                        listener.onItemClick(contentsId);
                    }
                }
            });
            
            // タッチ中は半透明化させる
            coverImage.setOnTouchListener(new CoverImageViewOnTouchListener());
            
            checkIcon = (ImageView)findViewById(R.id.check_icon);
            tagIcon = (ImageView)findViewById(R.id.tag_icon);
            
            seriesText = (TextView)findViewById(R.id.cover_series_text);
        }
        
        /** シリーズを表示/非表示にする */
        public final void setSeriesTextVisible(final boolean vis) {
            // 非表示時はGONEではなくINVISIBLEとする
            if (!vis) {
                // INVISIBLE still takes part in layout, so the cell keeps the same height whether
                // or not the series text shows.
                seriesText.setVisibility(INVISIBLE);
                return;
            }
            seriesText.setVisibility(VISIBLE);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
        
        public void setImageBitmap(Bitmap b) {
            // The reference is kept so that clearImage recycles exactly this bitmap; null is
            // accepted and just clears the cover.
            bitmap = b;
            coverImage.setImageBitmap(b);
        }
        
        public void setImageResource(int id) {
            // A resource image is not stored in bitmap, so clearImage has nothing to recycle for
            // it.
            coverImage.setImageResource(id);
        }
        
        public void setContentsId(String id) {
            contentsId = id;
        }
        
        /** シリーズ名をセット */
        private String seriesTitle;  // 現在表示しているシリーズ名
        public void setSeriesTitle(String title) {
            seriesTitle = title;
            seriesText.setText(seriesTitle);
        }
        
        /** このViewにセットされたCoverImageを破棄し、bitmapをrecycleする。 */
        
        public final void clearImage() {
            // The drawable is detached before recycling, so the ImageView is not left drawing a
            // recycled bitmap.
            coverImage.setImageDrawable(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
    
    public BookGridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /** 指定位置の本のクリックリスナーを設定する。 */
    public void setOnItemClickListener(final int index, OnItemClickListener listener) {
        // Unlike setVisible, there is no null check here: index must lie within 0..itemCount-1, or
        // getChildAt returns null and the call throws.
        BookItemView itemView = (BookItemView)itemContainer.getChildAt(index).getTag(); 
        itemView.setOnItemClickListener(listener);
    }
    
	public final synchronized int getLine() {
		return line;
	}
	public synchronized void setLine(final int line) {
		this.line = line;
	}

    /** 1行ぶんのセルの数を変更する。 */
    final void setItemCount(final int count) {
        // Asking for the current count is a no-op, so nothing is rebuilt and no image is lost.
        if(itemCount == count) return;
        
        if (itemCount < count) {
            // Growing appends cells after the existing ones; for example, going from 2 to 5 adds
            // the cells at indices 2, 3 and 4.
            for (int i = itemCount; i < count; ++i) {
                LinearLayout layout = itemContainer; // 追加先
                
                // BookItemViewをラップする
                LinearLayout ll = new LinearLayout(getContext());
                LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every wrapper splits the row width equally, whatever the cell's own
                // fixed width.
                wrapLp.weight = 1;
                ll.setLayoutParams(wrapLp);
                ll.setGravity(Gravity.CENTER_HORIZONTAL); // 本体の縮小でできた端数スペースは均等に割り当てる
                
                BookItemView v = new BookItemView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)itemWidth, (int)itemHeight);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                v.setLayoutParams(lp);
                // Every index-based accessor relies on the wrapper's tag being its BookItemView.
                ll.setTag(v);
                ll.addView(v);
                
                // New cells start hidden and appear only after setVisible or setImageResource.
                ll.setVisibility(INVISIBLE);
                
                layout.addView(ll);
            }
        } else { // 逆順に消す
            // Removal goes from the last index down; for example, going from 5 to 3 removes index
            // 4 and then 3, so the index being read is always the current last child. Each cell's
            // bitmap is recycled before the cell is dropped.
            for (int i = itemCount - 1; i >= count; --i) {
                View wrapped = itemContainer.getChildAt(i);
                BookItemView v = (BookItemView)wrapped.getTag();
                v.clearImage();
                itemContainer.removeView(wrapped);
            }
        }
        
        itemCount = count;
    }

    /** 表示/非表示を設定する*/
    public void setVisible(final int index, final boolean vis) {
        View v = itemContainer.getChildAt(index);
        if (v==null) { // 対応する本が無いのに呼ばれた
            return;
        }
        // INVISIBLE rather than GONE keeps the cell's weighted slot, so the other books in the row
        // do not move.
        v.setVisibility(vis ? VISIBLE : INVISIBLE);
    }
    
    /** 中身のコンテンツを設定する。 */
    public void setImageBitmap(final int index, Bitmap b) {
        View v = itemContainer.getChildAt(index);
        // 対応する本が無いのに呼ばれた
        if (v==null) {
            return;
        }
        // Unlike setImageResource, this does not change the cell's visibility.
        BookItemView iv = (BookItemView)v.getTag();
        iv.setImageBitmap(b);
    }
    
    public void setImageResource(final int index, final int resid) {
        View v = itemContainer.getChildAt(index);
        if (v==null) { // 対応する本が無いのに呼ばれた
            return;
        }
        BookItemView iv = (BookItemView)v.getTag();
        iv.setImageResource(resid);
        // The cell becomes visible as soon as a resource image is set.
        v.setVisibility(VISIBLE); // 画像を設定したら表示も切り替える
    }
    
    /** 本の識別子としてコンテントIDをセットする。 */
    public void setContentsId(final int index, final String id) {
        BookItemView iv = (BookItemView)itemContainer.getChildAt(index).getTag();
        iv.setContentsId(id);
    }
    
    /** シリーズ名をセットする。 */
    public void setSeriesTitle(final int index, final String title) {
        BookItemView iv = (BookItemView)itemContainer.getChildAt(index).getTag();
        iv.setSeriesTitle(title);
    }
    
    /** UI処理で子そのものを用いたいときにこれを使ってGetChildAtを呼び出すようにすると見通しが良い。 */
    public final View getChildView(int index) {
        return itemContainer.getChildAt(index);
    }

    /**
     * Returns null instead of throwing when no cell exists at index.
     */
    public final BookItemView getItemView(int index) {
        View v = itemContainer.getChildAt(index);
        if (v == null) return null;
        return (BookItemView)v.getTag();
    }
    
    /** 「検索結果もう無し」を表示/非表示する */
    public void setSearchResultNone(final boolean none) {
        int vis;
        if(none) vis = View.VISIBLE;
        else    vis = View.GONE;
        searchResultView.setVisibility(vis);
    }
    
    /** 本棚のカバー画像のタッチ動作を定義したリスナー 
     *  状態に応じて半透明表示を切り替えるのみ */
    static class CoverImageViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final ImageView iv = (ImageView)v;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 常に半透明処理を実施
                final int opacity = v.getContext().getResources().getColor(R.color.opacity_image_cover);
                // setColorFilter with a color int tints the image over its opaque pixels until
                // ACTION_UP, CANCEL or OUTSIDE clears it.
                iv.setColorFilter(opacity);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                iv.clearColorFilter();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                break;
            }
           // Returning false leaves the event unconsumed, so the View's own touch handling still
           // runs and the cover's OnClickListener still fires.
           return false;
       }
   }
}
