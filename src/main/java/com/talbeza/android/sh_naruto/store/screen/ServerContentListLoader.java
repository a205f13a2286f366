/*
 * Base for loaders that fetch a page of lightweight content items from the server on a background
 * AsyncTask. A subclass supplies loadContents. startLoad runs it at low priority, brackets the
 * call with the optional ServerRequestListener, and removes items that are not visible. On the
 * main thread it then wraps the result with this loader's offset and passes it to the listener, or
 * passes null when loading failed. SortOrder and its enums turn key and direction pairs into the
 * order-by text given to the constructor.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGContentsManager.LightContentsList;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.util.Iterator;
import java.util.List;

/**
 * サーバーからコンテンツ一覧を取得し、コールバックを通して通知する機能の抽象クラスです。
 *
 * @see BaseContentListLoader
 * @see MGPurchaseContentsManager
 */
public abstract class ServerContentListLoader extends BaseContentListLoader {

    
    /**
     * <pre>並び順のキーと方向を保持するクラスです。</pre>
     */
    public static class SortOrder {

        /**
         * Each constant's toString returns the server column name, and buildSortOrderString relies
         * on that text rather than on the enum name.
         */
        public static enum SortKey {

            NAME2("name2"),
            DELIVER_START_DATE("deliver_start_date"),
            DELIVER_STOP_DATE("deliver_stop_date"),
            SORT_CODE("sort_code"),
            TAG_SORT_CODE("tag_sort_code"),
            SERIAL_VOLUME("serial_volume"),
            DOWNLOAD_COUNT("download_count");

            private final String value;
            SortKey(String value) {
                this.value = value;
            }

            @Override
            public final String toString() {
                return this.value;
            }
        }

        public static enum Direction {

            ASC("asc"),
            DESC("desc");

            private final String value;
            Direction(String value) {
                this.value = value;
            }

            @Override
            public final String toString() {
                return this.value;
            }
        }

        final SortKey  sortKey;
        final Direction direction;

        public SortOrder(SortKey sortKey, Direction direction) {
            this.sortKey = sortKey;
            this.direction = direction;
        }
    }

    /**
     * Both callbacks run on the task's background thread, not the UI thread.
     */
    public interface ServerRequestListener {
        void onRequestStart();
        void onRequestEnd();
    }
    
/////////////////////
//      Inner Class
////////////////////

    /**
     * 軽量コンテンツリスト（MGLightContentsListItem）が格納されたListとそのリストに含まれるアイテムの総数(totalCount)を格納します。<br>
     */
    public static class ItemBaseContentList implements ContentList {

        /**
         * items refers to the same list object as lightList.items, so the invisible items already
         * removed in doInBackground are also absent here.
         */
        private final LightContentsList             lightList;
        public final List<MGLightContentsListItem>  items;
        /**
         * offset is public and mutable, unlike the other fields, so a receiver can change it after
         * delivery.
         */
        public       int                            offset;
        public final int                            totalCount;

        public ItemBaseContentList(LightContentsList list, final int offset) {
            this.lightList = list;
            this.items = this.lightList.items;
            this.offset = offset;
            // totalCount comes from the server's totalEntries, counted before invisible items were
            // removed, so it can be larger than the number of items in this page.
            this.totalCount = this.lightList.totalEntries;
        }

    }

    /**
     * コンテンツ一覧をバックグラウンドで取得するタスク。<br>
     */
    public class LightContentsListLoadTask extends AsyncTask<Void, Void, LightContentsList> {
        private LightContentsListLoadTask() {
        }

        @Override
        protected LightContentsList doInBackground(Void... noparam) {
            // Lowering the priority keeps the network fetch from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            if (requestListener != null) {
                requestListener.onRequestStart();
            }
            // loadContents runs on the background thread; a null result means failure and is
            // passed through unchanged.
            LightContentsList lightList = ServerContentListLoader.this.loadContents();
            if (requestListener != null) {
                requestListener.onRequestEnd();
            }
            // 表示対象でないアイテムはリストから取り除く
            if (lightList != null) {
                // Items are removed through the iterator, because removing them directly from the
                // list inside a for-each loop would throw ConcurrentModificationException.
                for (Iterator<MGLightContentsListItem> itrList = lightList.items.iterator(); itrList.hasNext();) {
                    MGLightContentsListItem item = itrList.next();
                    if (!item.isVisible()) {
                        itrList.remove();
                    }
                }
            }
            return lightList;
        }

        @Override
        protected void onPostExecute(LightContentsList lightList) {
            // This guard drops the result of a task cancelled after its fetch completed, so a
            // superseded load cannot reach the listener.
            if (this.isCancelled())
                return;

            // The reference is cleared before the callback, so a listener that calls startLoad
            // from onLoad starts a new task instead of cancelling this one.
            ServerContentListLoader.this.loadTask = null;

            if (lightList != null) {
                // The offset is this loader's request start, which lets the receiver place the
                // page, for example at 50 for the second page of 50.
                ItemBaseContentList contentList =  new ItemBaseContentList(lightList, offset);
                listener.onLoad(contentList);
            } else {
                listener.onLoad(null);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

//////////////////////////
//      Member Field
/////////////////////////

    public ServerRequestListener requestListener = null;
    /*package*/ final String orderBy;
    /*package*/ final int count;
    /** 取得開始位置 */
    /*package*/ final int offset;
    /** 一覧を取得するタスク */
    public LightContentsListLoadTask loadTask;

///////////////////////////
//      Constructor
/////////////////////////
    
    public ServerContentListLoader(Context context, MGPurchaseContentsManager contentsManager,
            OnLoadContentListListener listener, String orderBy,
            int offset, int count) {
        super(context, contentsManager, listener);
        // A null orderBy, which buildSortOrderString returns for a null array, falls back to
        // newest delivery start date first.
        this.orderBy = (orderBy != null) ? orderBy : "deliver_start_date DESC";
        this.offset = offset;
        this.count = count;
    }
    
////////////////////////////
////     Application Method
////////////////////////////

    
    protected static String buildSortOrderString(SortOrder[] sortOrders) {
        // Example: [SORT_CODE ASC, DOWNLOAD_COUNT with null direction] gives "sort_code asc,
        // download_count". An empty array gives "".
        if (sortOrders == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (SortOrder sortOrder : sortOrders) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(", ");
            }
            String sortString;
            // An order with a null key still adds its ", " separator but contributes no text, so
            // [SORT_CODE ASC, null key] gives "sort_code asc, ".
            if (sortOrder.sortKey == null) {
                sortString = "";
            } else {
                StringBuilder sortStringBuilder = new StringBuilder(sortOrder.sortKey.toString());
                if (sortOrder.direction != null) {
                    sortStringBuilder.append(" ");
                    sortStringBuilder.append(sortOrder.direction.toString());
                }
                sortString = sortStringBuilder.toString();
            }
            builder.append(sortString);
        }
        return builder.toString();
    }


    /**
     * Any running task is cancelled first, so at most one task started by this loader delivers a
     * result. Each call starts a fresh task, because an AsyncTask can be executed only once.
     */
    public final boolean startLoad() {
        if (loadTask != null) {
            cancelLoad();
        }
        if (loadTask == null) {
            loadTask = new LightContentsListLoadTask();
            loadTask.execute();
            return true;
        } else {
            return false;
        }
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) may interrupt the background thread if loadContents is still running.
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    /**
     * コンテンツ一覧を取得するメソッド。バックグラウンドスレッドから呼ばれる。
     */
    protected abstract LightContentsList loadContents();

}
