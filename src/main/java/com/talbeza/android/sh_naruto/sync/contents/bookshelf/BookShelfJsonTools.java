/*
 * Converts between the server's bookshelf JSON and BookShelfJsonData. parseShelfJson reads the
 * bytes with Gson into an untyped map; buildShelfData then takes the timestamp and interval and
 * turns each shelves entry into a BookshelfInfo through parseBookshelfInfo. serializeShelfJson
 * goes the other way, building nested maps for Gson to write. In both directions the MAIN shelf is
 * placed at the front of the list. Shelf IDs are lowercased on parse and uppercased on send, and
 * the MAIN shelf is always sent under one fixed ID.
 */
package com.talbeza.android.sh_naruto.sync.contents.bookshelf;

import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.ShelfConfig;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the single shared state is the Gson map type.
 */
public final class BookShelfJsonTools {
    /**
     * 本棚のjsonデータを保持するためのクラス
     */
    public static class BookShelfJsonData {
        public final Date timestamp;
        public final int syncInterval;
        public final List<BookshelfInfo> shelves;

        public BookShelfJsonData(Date timestamp, int syncInterval, List<BookshelfInfo> shelves) {
            this.timestamp = timestamp;
            this.syncInterval = syncInterval;
            // The list is wrapped read-only rather than copied, so the list passed in must not be
            // changed afterwards.
            this.shelves = Collections.unmodifiableList(shelves);
        }

        /**
         * serializeShelfJson compares against this exact object by reference, not by its time
         * value.
         */
        public static final Date EPOCH_DATE = new Date(0L);

        /**
         * 各本棚の情報
         */
        public static class BookshelfInfo {
            /**
             * Boxed, but serializeShelfJson unboxes it, so it must not be null there; parsing
             * always sets it to false.
             */
            public final Boolean changed;
            public final String id;
            public final String name;
            public final String description;
            public final ShelfType type;
            public final Bookshelf.SortType sortMode;
            public final List<String> contents;

            public BookshelfInfo(Boolean changed, String id, String name, String description
                    , ShelfType type, Bookshelf.SortType sortMode, List<String> contents){
                this.changed = changed;
                this.id = id;
                this.name = name;
                this.description = description;
                this.type = type;
                this.sortMode = sortMode;
                this.contents = Collections.unmodifiableList(contents);
            }

            public enum ShelfType {
                /** 大本棚 */
                MAIN,
                /** マイ本棚 */
                MY
            }

            /**
             * Two MAIN shelves match whatever their id, name and description; other shelves need
             * an equal id (case-sensitive) and null-tolerant equal name and description. After
             * that, type, sort mode and contents in the same order must match, and changed is
             * ignored. Example: MAIN shelves with contents [a, b] and [b, a] are not equal.
             */
            @Override
            public boolean equals(Object o) {
                if(!(o instanceof BookshelfInfo)){
                    return false;
                }
                BookshelfInfo other = (BookshelfInfo)o;
                if((type == ShelfType.MAIN && other.type == ShelfType.MAIN)
                        || (id.equals(other.id)
                            && TextUtils.equals(name, other.name)
                            && TextUtils.equals(description, other.description))){
                }else{
                    // 名前や説明が違うのでそもそもちがう
                    return false;
                }
                if(type != other.type
                        || sortMode != other.sortMode){
                    return false;
                }
                if(contents.size() != other.contents.size()){
                    return false;
                }
                // 双方ともに並び順が一致している必要あり
                for(int i=0; i<contents.size(); i++){
                    if(!contents.get(i).equals(other.contents.get(i))){
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Used both to read the top level as a generic map and to write the root map back out.
     */
    private final static Type mapType = new TypeToken<Map<String,Object>>(){}.getType();

    /**
     * 本棚Jsonをパースし、独自クラスに変換する
     * @param rawData 本棚Jsonデータ
     * @return 変換結果。rawDataがnullの場合はnull
     * @throws JsonSyntaxException
     * @throws JsonIOException
     * @throws IOException
     * @throws ParseException
     */
    public static BookShelfJsonData parseShelfJson(final byte[] rawData)
            throws JsonSyntaxException, JsonIOException, IOException, ParseException {
        if (rawData == null) {
            Log.w("PUBLIS", "BookShelfJsonTools:parseShelfJson() data == null");
            return null;
        }
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);
        final Gson gson = new Gson();
        final Map<String, Object> map = gson.fromJson(new InputStreamReader(inputStream), mapType);
        return buildShelfData(map);
    }

    /**
     * 解析済Jsonを独自クラスに変換する
     * @param map 解析済jsonデータ
     * @return 変換結果
     * @throws ParseException
     */
    private static BookShelfJsonData buildShelfData(
            final Map<String, Object> map) throws ParseException {
        // The timestamp must be present and in ISO format. A missing key fails on parse(null), and
        // a malformed value raises ParseException to the caller.
        final Date timestamp = DateUtils.getIsoDateFormat().parse((String) map.get("timestamp"));
        // Gson turns untyped JSON numbers into Double, so the value is cast to Double and
        // truncated; for example, 600 arrives as 600.0 and becomes 600.
        final int syncInterval = ((Double) map.get("sync_interval")).intValue();

        final ArrayList<BookShelfJsonData.BookshelfInfo> shelves = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final ArrayList<Map<String, Object>> shelvesList =
            (ArrayList<Map<String, Object>>) map.get("shelves");
        if(shelvesList == null){
            // 本棚要素が無い場合は空のままデータを作る
            return new BookShelfJsonData(timestamp, syncInterval, shelves);
        }

        for (int i = 0; i < shelvesList.size(); i++) {
            Map<String, Object> temp = shelvesList.get(i);
            BookShelfJsonData.BookshelfInfo shelf = parseBookshelfInfo(temp);
            // Example: entries [MY a, MAIN m, MY b] come out as [m, a, b]. If several MAIN entries
            // appear, the last one ends up first.
            if (shelf.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN) {
                // 大本棚は先頭に追加
                shelves.add(0, shelf);
            } else {
                shelves.add(shelf);
            }
        }

        BookShelfJsonData ret = new BookShelfJsonData(timestamp, syncInterval, shelves);
        return ret;
    }

    /**
     * 本棚のjsonから各本棚の要素を取り出す
     *
     * ex
     * <pre>
     * <code>
     * [
     *    "id":"11111111-2222-3333-4444-000000000001",  // 本棚ID（hex文字列＋ハイフン）
     *    "name":"本棚１",                              // 本棚名
     *    "description":"説明文１",                     // 本棚説明文
     *    "type":"main_shelf",                         // main_shelf|my_shelf
     *    "contents":["100001", "100002", "100003"],   // 本棚に含まれるコンテンツID（文字列）
     *    "sort_mode":"recent_buy"                     // series|recent_read|recent_buy
     * ]
     * </code>
     * </pre>
     *
     * @param data JSONから取得したデータ
     * @return 本棚の情報
     */
    private static BookShelfJsonData.BookshelfInfo parseBookshelfInfo(final Map<String, Object> data) {
        // id, type and sort_mode are required, since a missing one throws NullPointerException.
        // IDs are lowercased, so the uppercase IDs that serializeShelfJson sends come back in one
        // case.
        String id = ((String) data.get("id")).toLowerCase();
        String name = (String) data.get("name");
        String description = (String) data.get("description");
        String typeStr = (String) data.get("type");
        String sortMode = (String) data.get("sort_mode");
        Bookshelf.SortType sort;
        // Only recent_buy and series are mapped directly; recent_read and any other value fall
        // back to ShelfConfig.sortType.
        if (sortMode.equals("recent_buy")) {
            sort = Bookshelf.SortType.PURCHASED_DATE;
        } else if (sortMode.equals("series")) {
            sort = Bookshelf.SortType.SERIES;
        } else {
            sort = ShelfConfig.sortType;
        }
        BookShelfJsonData.BookshelfInfo.ShelfType type;
        // Any type other than main_shelf, including my_shelf or an unknown value, becomes MY.
        if (typeStr.equals("main_shelf")) {
            type = BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
        } else {
            type = BookShelfJsonData.BookshelfInfo.ShelfType.MY;
        }
        @SuppressWarnings("unchecked")
        final ArrayList<String> contentTemp = (ArrayList<String>)data.get("contents");
        // Copied into a fresh list, so a missing contents key gives an empty list rather than
        // null.
        final ArrayList<String> contents = new ArrayList<String>();
        if(contentTemp != null){

            for(int i=0; i < contentTemp.size(); i++){
                contents.add(contentTemp.get(i));
            }
        }

        BookShelfJsonData.BookshelfInfo info =
                new BookShelfJsonData.BookshelfInfo(false, id, name, description, type, sort, contents);
        return info;
    }

    /**
     * 本棚Jsonにシリアライズする
     * @param bookshelf 本棚データ
     * @return 本棚Json文字列
     * @throws IOException
     */
    public static String serializeShelfJson(final BookShelfJsonData bookshelf) throws IOException {
        final SimpleDateFormat sdf = DateUtils.getIsoDateFormat();
        Map<String,Object> rootData = new HashMap<String, Object>();
        // The check is by reference. Only the EPOCH_DATE object itself is sent as an empty
        // timestamp; any other Date, even one at time 0, is formatted.
        rootData.put("timestamp",
                // 初期値の日時の場合は空で送信する
                bookshelf.timestamp != BookShelfJsonData.EPOCH_DATE
                        ? sdf.format(bookshelf.timestamp)
                        : ""
        );
        // The interval sent is always 600, whatever bookshelf.syncInterval holds.
        rootData.put("sync_interval", 600);

        // 本棚セット
        final ArrayList<Map<String, Object>> shelves =
                new ArrayList<Map<String, Object>>();
        rootData.put("shelves", shelves);

        Map<String, Object> shelfData;
        final List<BookShelfJsonData.BookshelfInfo> bookshelfs = bookshelf.shelves;

        for (int i = 0; i < bookshelfs.size(); i++) {
            shelfData = new HashMap<String, Object>();
            BookShelfJsonData.BookshelfInfo info = bookshelfs.get(i);

            // 本棚IDは大文字で送信する
            String id;
            if(info.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN){
                // 大本棚は固定のIDを送信する
                id = "00000000-0000-0000-0000-000000000000";
            }else{
                id = info.id;
            }
            shelfData.put("id", id.toUpperCase());

            // changed is sent as 1 or 0. Only changed shelves carry name, description, type,
            // contents and sort mode; for the others those keys are set to null.
            shelfData.put("changed", info.changed ? 1 : 0);
            if(info.changed){
                if(info.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN){
                    // 大本棚の名前と説明は空
                    shelfData.put("name", "");
                    shelfData.put("description", "");
                }else{
                    shelfData.put("name", info.name);
                    shelfData.put("description", info.description);
                }
                String type;
                switch(info.type){
                case MAIN:
                    type = "main_shelf";
                    break;
                case MY:
                    type = "my_shelf";
                    break;
                default:
                    throw new IllegalStateException("can not found ShelfType type=" + info.type);
                }
                shelfData.put("type", type);
                // The read-only contents list is handed to Gson as is, in shelf order.
                shelfData.put("contents", info.contents);
                String sort;
                switch(info.sortMode){
                    case SERIES:
                        sort = "series";
                        break;
                    case PURCHASED_DATE:
                        sort = "recent_buy";
                        break;
                // SERIES、PURCHASED_DATE以外のときはすべて最終閲覧日順とする
                    default:
                        sort = "recent_read";
                        break;
                }
                shelfData.put("sort_mode", sort);
            }else{
                shelfData.put("name", null);
                shelfData.put("description", null);
                shelfData.put("type", null);
                shelfData.put("contents", null);
                shelfData.put("sort_mode", null);
            }

            // As in buildShelfData, the MAIN shelf is placed first in the outgoing array.
            if(info.type == BookShelfJsonData.BookshelfInfo.ShelfType.MAIN){
                shelves.add(0, shelfData);
            }else{
                shelves.add(shelfData);
            }
        }

        final Gson gson = new Gson();
        final String ret = gson.toJson(rootData, mapType);
        return ret;
    }
}
