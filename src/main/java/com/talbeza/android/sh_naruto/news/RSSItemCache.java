/*
 * Keeps the RSS feed items and fetch state in static fields, and persists read GUIDs, the feed's
 * last-modified value and a list of notified GUIDs through the database manager. fetch runs an
 * RssParserTask over allItems, waiting for EULA acceptance first when a EULA must be shown. When
 * the task finishes, parseListener clears fetching, splits allItems into article and other lists,
 * marks the data loaded for ten minutes on status 200 or 304, and notifies the cache observers
 * with the status code. init must run first, since the database and the network connection come
 * only from it. reset cancels the task and drops the items, the observers and the loaded mark.
 */
package com.talbeza.android.sh_naruto.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.news.RSSTextView.RssItem;
import com.talbeza.android.sh_naruto.util.EulaTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * RSSアイテムと取得処理の状態を保持するstaticクラス
 *
 */
public class RSSItemCache {
    /**
     * Filled by the parser task or by reloadItems; null until first use and null again after
     * reset.
     */
    private static ArrayList<RssItem> allItems;
    /**
     * Items with category article or get_coin, rebuilt by splitItems; null until the first split.
     */
    private static ArrayList<RssItem> articleItems;
    private static ArrayList<RssItem> otherItems;

    private static ExtObservable observable = new ExtObservable();
    /**
     * True from fetch until parseListener runs, or until the EULA observer declines the run; it
     * blocks a second concurrent fetch.
     */
    private static boolean fetching;
    /**
     * Set on a 200 or 304 result and cleared by handler message 1 ten minutes later, or by reset.
     */
    private static boolean loaded;
    private static Observer networkObserver = null;
    /**
     * The most recent task; reset cancels it, and the EULA callback compares its own task against
     * it.
     */
    private static RssParserTask parserTask = null;
    /** The EULA that the fetch waits for, held here: EulaTools keeps its instance only weakly. */
    private static EulaTools eulaTools = null;

    private static MGDatabaseManager database;
    private static NetworkConnection networkConnection;
    /**
     * Cached read GUIDs. The list passed to saveSelectedGuids becomes this cache, so callers that
     * got it from getSelectedGuids share one list.
     */
    private static ArrayList<String> selectedGuids;

    private static String lastModified;

    interface NewsPvLoadedListener{
    }

    /**
     * Message 1 expires the loaded mark. A no-argument Handler binds to the Looper of the thread
     * that creates it, here the thread that first initializes this class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                loaded = false;
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
            }
        }
    };
    /** Feed取得完了時のリスナ */
    private final static RssParserTask.AsyncTaskListener<Integer> parseListener = new RssParserTask.AsyncTaskListener<Integer>() {
        @Override
        public void onResult(final Integer statusCode) {
            synchronized (RSSItemCache.class) {
                fetching = false;
                // Splitting runs on every result, so even a failed fetch re-splits whatever
                // allItems holds.
                splitItems(); // 表示用の分割処理を追加
                if (304 == statusCode ||200 == statusCode) {
                    // 取得済み状態は10分後に解除する
                    loaded = true;
                    // Any pending expiry is removed first, so the ten minutes (600000 ms) count
                    // from the latest success.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    handler.sendMessageDelayed(handler.obtainMessage(1), 10 * 60 * 1000);
                }
                // Other statuses leave loaded as it was; observers get the status code either way.
                notifyCacheObservers(statusCode);
            }
        }
    };

    /**
     * Feedの取得を開始する
     */
    public static synchronized void fetch(final String pk, final Context context) {
        // A call made while fetching is ignored; the running fetch will notify the observers.
        if (fetching) {
            return;
        }

        final String url = SLIM.feedRssUrl;
        if (allItems == null) {
            allItems = new ArrayList<RssItem>();
        }
        fetching = true;
        // The task is handed the shared allItems list, which is created here if needed.
        parserTask = new RssParserTask(url, pk, allItems);
        parserTask.listener.set(parseListener);
        // Captured so the EULA callback acts on this task even if parserTask is later replaced or
        // cleared.
        final RssParserTask task = parserTask;
        if (EulaTools.shouldShowEula(context, database)) {
            eulaTools = EulaTools.getInstance();
            eulaTools.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // The observer removes itself on its first notification. Its task runs only if
                    // that notification carries true and reset has not cancelled it.
                    EulaTools.getInstance().deleteObserver(this);
                    if ((Boolean) data && !task.isCancelled()) {
                        task.execute();
                    } else {
                        synchronized (RSSItemCache.class) {
                            // Only a fetch that is still current may clear the flag; after reset
                            // or a newer fetch the flag is left alone.
                            if (parserTask == task) {
                                fetching = false;
                            }
                        }
                    }
                }
            });
        } else {
            // Without a EULA to show, the task starts at once.
            parserTask.execute();
        }
    }

    /**
     * 現在Feed更新中かを取得
     */
    public static synchronized boolean isFetching() {
        return fetching;
    }

    /**
     * 更新完了イベントを監視する
     */
    public static synchronized void addCacheObserver(final Observer _observer) {
        // reset nulls observable, so the next registration creates a fresh one.
        if (observable == null) {
            observable = new ExtObservable();
        }
        observable.addObserver(_observer);
    }

    /**
     * 更新完了イベント監視の登録を解除する
     */
    public static synchronized void removeCacheObserver(final Observer _observer) {
        if (observable == null) {
            return;
        }
        observable.deleteObserver(_observer);
    }

    private static synchronized void notifyCacheObservers(final Object data) {
        if (observable == null) {
            return;
        }
        // java.util.Observable notifies only after the changed flag is set.
        observable.setChanged();
        observable.notifyObservers(data);
    }

    public static synchronized ArrayList<RssItem> getArticleItems() {
        return articleItems;
    }

    public static synchronized ArrayList<RssItem> getOtherItems() {
        return otherItems;
    }

    /**
     * Must run before observeNetwork and before any method that touches database.
     */
    public static synchronized void init(final NetworkConnection con, final MGDatabaseManager databaseManager) {
        // 状態をリセットする
        fetching = false;
        // static変数に結びつける
        networkConnection = con;
        database = databaseManager;
    }

    /**
     * ネット接続回復時や認証結果通知時にデータを再取得する
     */
    public static synchronized void observeNetwork(final String pk, final Context context) {
        // Refetches with the given page key when the connection returns or an auth result arrives;
        // every notification is cast to ObserverNotificationInfo. reset removes the observer held
        // here.
        networkObserver = new Observer() {
            @Override
            public void update(final Observable source, final Object data) {
                final ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                if (info.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                        && (info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED
                        || info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT)) {
                    fetch(pk, context);
                }
            }
        };
        networkConnection.addObserver(networkObserver);
    }

    /**
     * 取得した全データを表示用のデータ群に分割する
     */
    public static synchronized void splitItems() {
        // A null allItems clears both lists.
        if (allItems == null) {
            articleItems = null;
            otherItems = null;
            return;
        }
        // An empty allItems leaves the previous lists untouched.
        if (allItems.isEmpty()) {
            return;
        }
        articleItems = new ArrayList<RssItem>();
        otherItems = new ArrayList<RssItem>();
        // Example: categories article, other, get_coin put the first and third items in
        // articleItems and the second in otherItems. category must be non-null.
        for (RssItem item : allItems) {
            if (!item.category.equals("article") && !item.category.equals("get_coin")) {
            	otherItems.add(item);
            } else {
                articleItems.add(item);
            }
        }
    }

    /**
     * 全データを取得する<br>
     * このメソッドがnullを返すことはない。<br>
     */
    public static ArrayList<RssItem> getAllItems() {
        synchronized (RSSItemCache.class) {
            if (allItems == null) {
                allItems = new ArrayList<RssItem>();
                allItems.clear();

            }
            return allItems;
        }
    }

    public static ArrayList<RssItem> reloadItems() {
        synchronized (RSSItemCache.class) {
            if (allItems != null) {
                // Cleared in place, so anything holding the same list, such as a parser task, sees
                // the reloaded items.
                allItems.clear();

            } else {
                allItems = new ArrayList<RssItem>();
            }
            database.loadRssItems(allItems);
            return allItems;
        }
    }

    public static void saveItems(final ArrayList<RssItem> items) {
        synchronized (RSSItemCache.class) {
            database.saveRssItems(items);
            // Then the notified-GUID list is cut down to the items still present.
            pruneNotifiedGuids(items);
        }
    }
    /**
     * RSSが何も入っていない状態ならtrueが返る。
     */
    public static synchronized boolean isEmpty() {
        if (allItems == null || (allItems != null && allItems.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * 既読のGUIDリストを保持してDB保存する
     */
    public static synchronized void saveSelectedGuids(final ArrayList<String> guids) {
        selectedGuids = guids;
        database.saveReadRssGuids(guids);
    }

    /**
     * 既読のGUIDリストを返す。未読込ならDBから読み込む
     */
    public static synchronized ArrayList<String> getSelectedGuids() {
        if (selectedGuids == null) {
            selectedGuids = new ArrayList<String>();
            database.loadReadRssGuids(selectedGuids);
        }
        return selectedGuids;
    }

    /**
     * 未読RSSアイテム件数を数える<br>
     * 件数を数えるのと同時にselectedGuidsの古い情報を削除してDB保存する<br>
     */
    public static synchronized int countUnread() {
        // Counts the articles minus the read GUIDs that match one; read GUIDs that match no
        // article are dropped and the trimmed list is saved. Example: 5 articles and read GUIDs a,
        // b, z with only a and b present gives 3, and z is removed. A GUID stored twice would be
        // subtracted twice.
        if (!isEmpty()) {
            ArrayList<RssItem> items = getArticleItems();
            // articleItems is null until a split has run, which gives 0.
            if (items == null) {
                return 0;
            }
            ArrayList<String> readGuids = getSelectedGuids();
            int count = items.size();
            for (Iterator<String> iterator = readGuids.iterator(); iterator.hasNext();) {
                boolean notFound = true;
                String guid = iterator.next();
                for (RssItem item : items) {
                    if (guid.equals(item.itemKey)) {
                        count--;
                        notFound = false;
                        break;
                    }
                }
                if (notFound) {
                    iterator.remove();
                }
            }
            saveSelectedGuids(readGuids);
            return count;
        } else {
            return 0;
        }
    }

    public static synchronized String getLastNotifiedGuid() {
        return database.getStringPreference("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID");
    }

    public static synchronized void setLastNotifiedGuid(String guid) {
        database.putStringPreference("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID", guid);
    }

    /**
     * 最終更新日時を返す。未読込ならDBから読み込んでキャッシュする
     */
    public static synchronized String getLastModified() {
        // A null from the database is not cached, so it is read again on the next call.
        if (lastModified == null) {
            lastModified = database.getLastModified(SLIM.feedRssUrl, "RSSLMD");
        }
        return lastModified;
    }

    public static synchronized void setLastModified(String date) {
        lastModified = date;
        database.saveLastModified(SLIM.feedRssUrl, "RSSLMD", date);
    }

    /**
     * 状態をリセットし、取得中のタスクをキャンセルする。
     */
    public static synchronized void reset() {
        fetching = false;
        allItems = null;

        if (networkObserver != null) {
            networkConnection.deleteObserver(networkObserver);
            networkObserver = null;
        }

        // All cache observers are dropped, so views must register again through addCacheObserver.
        if (observable != null) {
            observable.deleteObservers();
            observable = null;
        }

        // The task gets both its abort flag and a cancel with interruption; the EULA callback also
        // sees isCancelled and will not run it.
        if (parserTask != null) {
            MGConnectionManager.resetStateOne();
            parserTask.abortRequested.set(true);
            parserTask.cancel(true);
            parserTask = null;
        }

        fetching = false;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        loaded = false;
    }

    /**
     * 取得済みかを返す
     */
    public static boolean isLoaded() {
        // Not synchronized; it reads the flag as set by parseListener, the handler or reset.
        return loaded;
    }

    public static synchronized boolean isNotifiedGuid(String guid) {
        // Parses the stored JSON on each call.
        ArrayList<String> guidList = loadNotifiedGuids();
        for (String g : guidList) {
            if (g.equals(guid)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized ArrayList<String> loadNotifiedGuids() {
        String json = database.getStringPreference("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN");
        ArrayList<String> list = new ArrayList<String>();
        // A missing preference or malformed JSON yields an empty list; the parse error is only
        // printed.
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                    list.add(jsonArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private static synchronized void pruneNotifiedGuids(List<RssItem> items) {
        ArrayList<String> guids = loadNotifiedGuids();
        // Used as a set of the keys still present in the given items.
        Map<String, RssItem> map = new HashMap<String, RssItem>();
        for (RssItem item : items) {
            map.put(item.itemKey, item);
        }
        JSONArray jsonArray = new JSONArray();
        for (String guid : guids) {
            if (map.containsKey(guid)) {
                // 渡されたアイテムにまだ残っているguidだけ残す
                jsonArray.put(guid);
            }
        }
        database.putStringPreference("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", jsonArray.toString());
    }

    /**
     * Appends without checking for an existing entry and rewrites the whole stored array.
     */
    public static synchronized void addNotifiedGuid(RssItem item) {
        ArrayList<String> guidList = loadNotifiedGuids();
        guidList.add(item.itemKey);
        JSONArray jsonArray = new JSONArray();
        for (String guid : guidList) {
            jsonArray.put(guid);
        }
        database.putStringPreference("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", jsonArray.toString());
    }
}
