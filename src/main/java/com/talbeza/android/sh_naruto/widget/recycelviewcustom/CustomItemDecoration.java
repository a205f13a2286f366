/*
 * Draws group labels and row shading over a RecyclerView of chapter rows. On each draw pass it
 * groups visible rows by their item's sortOrder and draws the label bitmap for each group along
 * the left edge: the label follows the group's top, pins to the list's vertical centre, and is
 * clamped near the group's start and end. It then tints rows that are checked or locked. Callers
 * supply the bitmaps and per-group episode counts through addDataBitmap and addProductCount, keyed
 * by the group index as a string. A scroll listener attached on the first draw stores the latest
 * dy, which sets the slide direction for labels taller than the list.
 */
package com.talbeza.android.sh_naruto.widget.recycelviewcustom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.viewer.magazine.MGChapterAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Compared with a strict greater-than, so a group of exactly five episodes gets no label.
     */
    private static final int MIN_HEN_COUNT_TO_SHOW_HEN_NAME = 5;   // 編名表示をする最小の編話数(これより大きい数なら編名表示)
    /**
     * Null until the first onDrawOver call, so the scroll listener is attached only once.
     */
    private RecyclerView mRecyclerView;
    /**
     * Applied to mPaint in init; onDrawOver itself draws only rectangles, bitmaps and lines.
     */
    private float mTextSize;
    private Context mContext;
    /**
     * Shared by every drawing call; each call sets its colour first, and the 2.25 stroke width
     * stays set after the first label is drawn.
     */
    private Paint mPaint = new Paint();
    private float widthRectText;
    /**
     * Keyed by String.valueOf(henIndex), for example "3"; the missing-key case yields no label.
     */
    private HashMap<String, Bitmap> mDataBitmap = new HashMap<>();
    /**
     * Episode count per group, keyed the same way as mDataBitmap.
     */
    private HashMap<String, Integer> mProductCountList = new HashMap<>();
    private WorkItem mWorkItem;
    private boolean mIsMono;

    /**
     * Last dy from onScrolled; positive while the list scrolls toward later items, zero or
     * negative otherwise.
     */
    public int mDy = 0;
    /**
     * Slide offsets that grow by 5 px per draw for an oversized label; each resets to 0 when the
     * scroll direction flips to the other one.
     */
    private int mCurrentUp = 0;
    private int mCurrentDown = 0;

    public CustomItemDecoration(Context context, float textSize, WorkItem workItem, boolean isMono) {
        this.mTextSize = textSize;
        this.mContext = context;
        this.mWorkItem = workItem;
        this.mIsMono = isMono;
        init();
    }

    /**
     * 編名表示用の初期化
     */
    private void init() {
        mPaint.setColor(Color.argb(255, 238, 238, 238));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mTextSize);
    }

    /**
     * Makes two passes over the visible children: first it builds a GroupDraw for each distinct
     * group index in layout order, then it positions and draws each label, and finally it shades
     * checked or locked rows on top.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // 初期化
        if (mRecyclerView == null) {
            mRecyclerView = parent;
            onScrollRecyclerView();
        }

        int count = parent.getChildCount();
        ArrayList<GroupDraw> listDraw = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            int itemHeight = view.getHeight();
            int lastPosition = parent.getChildAdapterPosition(view);
            int henIndex = 0;
            // Defaults to group 0 when the adapter is not an MGChapterAdapter or the row has no
            // item object.
            if (parent.getAdapter() instanceof MGChapterAdapter && ((MGChapterAdapter) parent.getAdapter()).getItemObject(lastPosition) != null) {
                henIndex = ((MGChapterAdapter) parent.getAdapter()).getItemObject(lastPosition).sortOrder;
            }
            GroupDraw groupDraw = null;
            // Linear search; only one entry per henIndex is ever added, so at most one match
            // exists.
            for (GroupDraw item : listDraw) {
                if (item.henIndex == henIndex) {
                    groupDraw = item;
                }
            }
            if (groupDraw == null) {

                // 編名を取得できるパターンの場合のみ
                int checkHenIndex = 0;
                if (parent.getAdapter() instanceof MGChapterAdapter && ((MGChapterAdapter) parent.getAdapter()).getItemObject(lastPosition) != null) {
                    checkHenIndex = ((MGChapterAdapter) parent.getAdapter()).getItemObject(lastPosition).sortOrder;
                }
                // A group is created only for indices within the filtered hen list, so rows with
                // an out-of-range index get no entry.
                if (checkHenIndex >= 0 && checkHenIndex < mWorkItem.getFilteredHenItems(mIsMono).size()) {
                    // bottom starts at 0 and is set only when a later row of the same group
                    // arrives, so a one-row group keeps bottom 0.
                    GroupDraw draw = new GroupDraw(henIndex, view.getTop(), itemHeight, lastPosition);
                    listDraw.add(draw);
                }
            } else {
                // Extends the group down to the bottom of this row and records the row's position
                // as the group's last visible one.
                groupDraw.bottom = view.getTop() + itemHeight;
                groupDraw.lastPosition = lastPosition;
            }

        }

        // 描画
        for (GroupDraw item : listDraw) {
            // Groups with no registered bitmap are skipped entirely.
            Bitmap bitmapName = getListBitmap(item.henIndex);
            if (bitmapName != null) {
                if (getEpisodeCountOfHen(item.henIndex) > MIN_HEN_COUNT_TO_SHOW_HEN_NAME) {
                    float minTop = item.top;
                    // The centre line is parent height / 2 − bitmap height / 2 in integer pixels;
                    // with a 1000 px list and a 300 px label it is 350, so a group whose top is at
                    // or below 350 keeps its label at the group top.
                    if (item.top >= (parent.getHeight() / 2 - bitmapName.getHeight() / 2) && parent.getHeight() / 2 - bitmapName.getHeight() / 2 >= 0) {
                        minTop = item.top;
                        // getTotalEpisodeCount(henIndex − 1) − 1 is the last position of all
                        // earlier groups; for earlier counts 10 and 12 that is 21. Once the group
                        // reaches it, the label moves down two rows.
                        if (item.henIndex > 0 && item.lastPosition >= (getTotalEpisodeCount(item.henIndex - 1) - 1) && (item.top + item.itemHeight * 2) >= (parent.getHeight() / 2 - bitmapName.getHeight() / 2)) {
                            // 近づいたらBOTTOM收める
                            minTop = item.top + (item.itemHeight * 2);
                        }
                    } else {
                        // 編の先頭(前話数・幕の終わりに近いときの判定とアニメーションするかどうかのパラメータ取得)
                        minTop = parent.getHeight() / 2 - bitmapName.getHeight() / 2;
                        // When the group top has scrolled above the centre, the label pins to the
                        // centre. It drops two rows below the top near the group's first rows,
                        // clamps above the bottom when the group's last episode is visible, or
                        // otherwise stays within the group bottom.
                        if (item.henIndex > 0 && item.lastPosition > (getTotalEpisodeCount(item.henIndex - 1) - 1)
                            && item.lastPosition <= getTotalEpisodeCount(item.henIndex - 1) - 1 + count && (item.top + item.itemHeight * 2) >= (parent.getHeight() / 2 - bitmapName.getHeight() / 2)) {
                            // 近づいたらBOTTOM收める
                            minTop = (item.top + item.itemHeight * 2);
                        } else if (item.lastPosition == (getTotalEpisodeCount(item.henIndex) - 1)) {
                            // 編の終わり
                            if (minTop >= (item.bottom - bitmapName.getHeight() - item.itemHeight * 2) && (getEpisodeCountOfHen(item.henIndex) - 4) * item.itemHeight >= bitmapName.getHeight()) {
                                // Keeps the label two rows above the group bottom so it leaves
                                // with the group, but only if the group minus four rows is at
                                // least as tall as the label.
                                minTop = (item.bottom - bitmapName.getHeight() - item.itemHeight * 2);
                            }
                        } else if (minTop >= (item.bottom - bitmapName.getHeight()) && (item.bottom - bitmapName.getHeight()) > 0) {
                            minTop = item.bottom - bitmapName.getHeight();
                        }
                        // 小さい編 or リストの高さより低いとき
                        if (((getEpisodeCountOfHen(item.henIndex) - 4) * item.itemHeight) < bitmapName.getHeight() && (getEpisodeCountOfHen(item.henIndex) * item.itemHeight) < parent.getHeight()) {
                            // For a group too short for the label, or shorter than the list, the
                            // label is kept one row above the group bottom.
                            if (minTop >= (item.bottom - bitmapName.getHeight() - item.itemHeight)) {
                                minTop = item.bottom - bitmapName.getHeight() - item.itemHeight;
                            }
                        }
                    }

                    // アニメーションをさせる
                    if (bitmapName.getHeight() > parent.getHeight() && minTop == (parent.getHeight() / 2 - bitmapName.getHeight() / 2)) {
                        if (mDy <= 0) {
                            mCurrentDown = 0;
                            if (mCurrentUp < (bitmapName.getHeight() - parent.getHeight()) / 2) {
                                mCurrentUp += 5;
                                minTop += mCurrentUp;
                            } else {
                                minTop += (bitmapName.getHeight() - parent.getHeight()) / 2;
                            }
                        } else {
                            mCurrentUp = 0;
                            if (mCurrentDown < (bitmapName.getHeight() - parent.getHeight()) / 2) {
                                mCurrentDown += 5;
                                minTop -= mCurrentDown;
                            } else {
                                minTop -= (bitmapName.getHeight() - parent.getHeight()) / 2;
                            }
                        }
                    }

                    // A 16 dp left margin converted to pixels; the background and bitmap are drawn
                    // 8 px left of it.
                    float left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
                    if (item.henIndex >= 0 && item.henIndex < mWorkItem.getFilteredHenItems(mIsMono).size()) {
                        if (bitmapName == null) {
                            // No-Operate
                        } else {
                            widthRectText = bitmapName.getWidth();
                            mPaint.setColor(Color.argb(255, 238, 238, 239));
                            // 編名のバックグラウンド色を表示
                            c.drawRect(left - 8, minTop, left + widthRectText - 8, minTop + bitmapName.getHeight(), mPaint);
                            // bitmapをカンバスに書き込む
                            mPaint.setColor(Color.argb(255, 179, 139, 11));
                            c.drawBitmap(bitmapName, left - 8, minTop, mPaint);
                            // 編名の上下に線を描画
                            mPaint.setColor(Color.argb(255, 179, 139, 11));
                            mPaint.setStrokeWidth(2.25f);
                            // The rules span the middle half of the label width; for an 80 px
                            // label they run from left − 6 + 20 to left − 6 + 60.
                            c.drawLine(left - 6 + widthRectText / 4, minTop, left - 6 + (widthRectText / 4) + (widthRectText / 2), minTop, mPaint);
                            c.drawLine(left - 6 + widthRectText / 4, minTop + bitmapName.getHeight(), left - 6 + (widthRectText / 4) + (widthRectText / 2), minTop + bitmapName.getHeight(), mPaint);
                        }
                    }
                }
            }
        }

        // 対象の行に薄い網掛けを描画
        int itemCount = parent.getAdapter().getItemCount();
        // Runs after the labels, so shaded rows also tint any label that overlaps them.
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (isDraw(parent, view, itemCount)) {
                mPaint.setColor(Color.argb(22, 37, 37, 37));
                c.drawRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), mPaint);
            }
        }
    }

    /**
     * Returns false for adapters with at most one item or positions past the end. Otherwise a row
     * is shaded when its item is checked or locked.
     */
    private boolean isDraw(RecyclerView parent, View view, int itemCount) {
        int position = parent.getChildAdapterPosition(view);
        if (itemCount <= 1 || position >= itemCount) {
            return false;
        }
        return parent.getAdapter() instanceof MGChapterAdapter &&
                (((MGChapterAdapter) parent.getAdapter()).getItemObject(position) != null &&
                        (((MGChapterAdapter) parent.getAdapter()).getItemObject(position).isChecked ||
                                ((MGChapterAdapter) parent.getAdapter()).getItemObject(position).locked));
    }

    /**
     * Returns null when no bitmap was added for this index.
     */
    private Bitmap getListBitmap(int henIndex) {
        if (mDataBitmap.containsKey(String.valueOf(henIndex))) {
            return mDataBitmap.get(String.valueOf(henIndex));
        } else {
            return null;
        }
    }

    /**
     * setOnScrollListener replaces any listener previously set through the same setter on this
     * RecyclerView.
     */
    private void onScrollRecyclerView() {
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mDy = dy;
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * The key should be String.valueOf(henIndex) for getListBitmap to find the bitmap.
     */
    public void addDataBitmap(String key, Bitmap bitmap) {
        mDataBitmap.put(key, bitmap);
    }

    /**
     * Returns the live map, so changes made by callers affect later draws.
     */
    public HashMap<String, Bitmap> getDataBitmap() {
        return mDataBitmap;
    }

    public void addProductCount(String key, int productCount) {
        mProductCountList.put(key, productCount);
    }

    /**
     * Returns 0 for an unregistered group, which also keeps its label hidden because 0 is not
     * greater than 5.
     */
    private int getEpisodeCountOfHen(int henIndex) {
        // 指定编的话数を取得
        int episode = 0;
        if (mProductCountList.containsKey(String.valueOf(henIndex))) {
            episode = mProductCountList.get(String.valueOf(henIndex));
        }
        return episode;
    }

    /**
     * 指定編番号まで含む全編の話数を取得
     *
     * @param lastHenIndex -1の場合は、戻り値は 0
     * @return 指定編番号まで含む全編の話数
     */
    private int getTotalEpisodeCount(int lastHenIndex) {
        int episodeCount = 0;
        // Sums groups 0 through lastHenIndex; counts 10 and 12 give getTotalEpisodeCount(1) = 22,
        // so position 21 is group 1's last row.
        for (int henIndex = 0; henIndex <= lastHenIndex; henIndex++) {
            episodeCount += getEpisodeCountOfHen(henIndex);
        }
        return episodeCount;
    }
}
