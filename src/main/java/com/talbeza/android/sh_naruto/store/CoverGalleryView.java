/*
 * Shows a horizontal row of fixed-size cover images for a contents list that
 * StoreContentsArrayListCreater builds. load asks the creator for the list the config describes;
 * the result comes back through listCreatedListener, is posted to the main thread, and rebuilds
 * the row only when its ids differ from those shown. Each cover's bitmap is fetched on AsyncTask's
 * pool and posted back to its ImageView through the same main-thread handler.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of covers made from one local contents list ({@link StoreConfig.CoverGalleryConfig}).
 */
public class CoverGalleryView extends HorizontalScrollView {

    /** Lists arrive here from the list creator's thread. */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The scroll view's only child; holds one ImageView per shown id.
     */
    private final LinearLayout row;
    /**
     * Ids of the covers now shown, in row order; read and written only on the main thread.
     */
    private final List<String> contentIds = new ArrayList<String>();
    /**
     * Created on the first load and reused by later loads.
     */
    private StoreContentsArrayListCreater creater;

    private final StoreContentsArrayListCreater.ContentsListCreatedListener listCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener() {
        @Override
        public final void onContentsListCreated(StoreContentsArrayListCreater.ListCreateType type, final List<StoreListViewAdapter.ContentIdWithIndex> list) {
            // The list is handed to the handler rather than handled on the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the rebuild when the new list has the same ids, so an unchanged list
                    // does not reload every bitmap.
                    if (isContentListChanged(list, contentIds)) {
                        showCovers(list);
                    }
                }
            });
        }
    };

    public CoverGalleryView(Context context) {
        this(context, null);
    }

    public CoverGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    /** Builds the gallery's list from the contents list. */
    void load(MGPurchaseContentsManager purchaseContentsManager, StoreConfig.CoverGalleryConfig config) {
        // The creator is bound to the purchase manager of the first load; later loads reuse it
        // even if they pass another manager.
        if (creater == null) {
            creater = new StoreContentsArrayListCreater(purchaseContentsManager, getContext());
        }
        creater.createList(config.listCreateType, 0, null, config.tagGroupType, config.tagName, null, listCreatedListener, null);
    }

    private void showCovers(List<StoreListViewAdapter.ContentIdWithIndex> list) {
        row.removeAllViews();
        contentIds.clear();
        // 90dp converted to pixels, with the height 4/3 of the width; for example density 2.0
        // gives 180 by 240 pixels.
        int width = (int) (90 * getResources().getDisplayMetrics().density);
        for (StoreListViewAdapter.ContentIdWithIndex index : list) {
            // Entries without an id get neither a cover nor a place in contentIds.
            if (index.contentId == null) {
                continue;
            }
            contentIds.add(index.contentId);
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(index.contentId);
            final ImageView cover = new ImageView(getContext());
            cover.setLayoutParams(new LinearLayout.LayoutParams(width, width * 4 / 3));
            row.addView(cover);
            // An item missing from the contents list keeps an empty placeholder cover.
            if (item == null) {
                continue;
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = item.getBitmap(false, true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cover.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }

    // 作成されたコンテンツ一覧がID一覧と異なるかどうかを返す
    static boolean isContentListChanged(List contents, List contentIds) {
        // Null ids are skipped; the other ids are compared with the ids at the same position.
        if (contents.size() != contentIds.size()) {
            // For example, 3 entries against 2 shown ids return true without comparing any id.
            return true;
        }
        int i = 0;
        for (StoreListViewAdapter.ContentIdWithIndex index : (List<StoreListViewAdapter.ContentIdWithIndex>) contents) {
            String contentId = index.contentId;
            // With [a, b] shown and a new list [a, c], position 1 differs, so the result is true.
            if (contentId != null && !contentId.equals(contentIds.get(i))) {
                return true;
            }
            i++;
        }
        return false;
    }
}
