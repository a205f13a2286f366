/*
 * Converts the contents-info sync document between JSON and the immutable ContentsInfoJsonData
 * model. Parsing goes through Gson into a generic Map<String, Object>, then reads the top-level
 * timestamp and the contents map keyed by content id. It builds one ContentsInfo per entry and one
 * BookmarkInfo per bookmark. Writing does the reverse: it turns the model into nested HashMaps and
 * lists, which Gson serializes with the same map type. Dates go through DateUtils.getIsoDateFormat
 * in both directions, and the format type is stored as its lower-case enum name.
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentsInfoJsonTools {
    /**
     * The same generic map type is used for reading and writing, so JSON objects come back as
     * maps, arrays as lists and numbers as Double.
     */
    private static final Type contentsMapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public static ContentsInfoJsonData parseContentsInfo(byte[] json) {
        return parseContentsInfo(new ByteArrayInputStream(json));
    }

    /**
     * Returns null instead of throwing when the JSON is malformed, cannot be read, or holds a date
     * that fails to parse. This includes an entry or bookmark date, because those ParseExceptions
     * propagate up to here.
     */
    public static ContentsInfoJsonData parseContentsInfo(InputStream jsonStream) {
        try {
            SimpleDateFormat format = DateUtils.getIsoDateFormat();
            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(new InputStreamReader(jsonStream), contentsMapType);
            Date timestamp = format.parse((String) map.get("timestamp"));
            Map<String, Object> contentsInfoMap = (Map<String, Object>) map.get("contents");
            ArrayList<ContentsInfoJsonData.ContentsInfo> contentsInfoList = new ArrayList<ContentsInfoJsonData.ContentsInfo>();
            convertMapToContentsInfoList(contentsInfoList, contentsInfoMap);
            return new ContentsInfoJsonData(timestamp, contentsInfoList);
        } catch (JsonSyntaxException exception) {
            Log.e("PUBLIS",  "JsonSyntaxException in parseContentsInfo");
            exception.printStackTrace();
        } catch (JsonIOException exception) {
            Log.e("PUBLIS",  "JsonIOException in parseContentsInfo");
            exception.printStackTrace();
        } catch (ParseException exception) {
            Log.e("PUBLIS",  "ParseException in parseContentsInfo");
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one ContentsInfo per key of the contents map, with the key as the content id and
     * changed always false. An entry whose fields have the wrong JSON types is logged and skipped
     * while the others are kept.
     */
    private static void convertMapToContentsInfoList(List<ContentsInfoJsonData.ContentsInfo> contentsInfoList, Map<String, Object> contentsInfoMap) throws ParseException {
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        for (String key : contentsInfoMap.keySet()) {
            try {
                Map<String, Object> currentMap = (Map<String, Object>) contentsInfoMap.get(key);
                Date date = format.parse((String) currentMap.get("date"));
                String position = (String) currentMap.get("position");
                // Gson reads JSON numbers as Double, so finished 1 arrives as 1.0, and any
                // non-zero value means true.
                boolean finished = ((Double) currentMap.get("finished")).intValue() != 0;
                ContentsInfoJsonData.ContentsInfo.FormatType type = ContentsInfoJsonData.ContentsInfo.FormatType.fromName(
                        (String) currentMap.get("type"));
                // Unrecognized type names map to UNKOWN, and such entries are left out without
                // logging.
                if (type == ContentsInfoJsonData.ContentsInfo.FormatType.UNKOWN) {
                    // 未知のtypeは処理しない
                    continue;
                }
                List<Map<String, Object>> bookmarks = (List<Map<String, Object>>) currentMap.get("bookmarks");
                ArrayList<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarkList = new
                        ArrayList<ContentsInfoJsonData.ContentsInfo.BookmarkInfo>();
                convertMapToBookmarkInfoList(bookmarkList, bookmarks);
                // bookmark_suffix_max also arrives as a Double and is truncated to int; for
                // example, 7.0 becomes 7.
                int suffixMax = ((Double) currentMap.get("bookmark_suffix_max")).intValue();
                ContentsInfoJsonData.ContentsInfo contentsInfo = new ContentsInfoJsonData.ContentsInfo(key, false, position, date, type,
                                                                                                       finished, suffixMax, bookmarkList);
                contentsInfoList.add(contentsInfo);
            } catch (final ClassCastException ex) {
                ex.printStackTrace();
                Log.e("PUBLIS", "ContentsInfoJsonTools:convertMapToContentsInfoList fail to cast class.");
            }
        }
    }

    /**
     * Appends one BookmarkInfo per bookmark object. An object missing label, position or date is
     * skipped, while a missing name is kept as null.
     */
    private static void convertMapToBookmarkInfoList(List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmark, List<Map<String, Object>> bookmarkMap) throws ParseException {
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        for (Map<String, Object> map : bookmarkMap) {
            String label = (String) map.get("label");
            String position = (String) map.get("position");
            String name = (String) map.get("name");
            String dateString = (String) map.get("date");
            if (label == null || position == null || dateString == null) {
                continue;
            }
            Date date = format.parse(dateString);
            ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmarkInfo = new ContentsInfoJsonData.ContentsInfo.BookmarkInfo(position, label, date, name);
            bookmark.add(bookmarkInfo);
        }
    }

    /**
     * Serializes the model into the same layout that parseContentsInfo reads.
     */
    public static String toJsonString(ContentsInfoJsonData contentsInfoData) {
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        Map<String, Object> map = new HashMap<String, Object>();
        String timestampString = "";
        // This is a reference comparison: only the shared epochDate instance produces an empty
        // timestamp string, while any other Date, even one equal to the epoch, is formatted.
        if (contentsInfoData.timestamp != ContentsInfoJsonData.epochDate) {
            timestampString = format.format(contentsInfoData.timestamp);
        }
        map.put("timestamp", timestampString);
        Map<String, Object> contentsInfoMap = new HashMap<String, Object>();
        convertContentsInfoListToMap(contentsInfoMap, contentsInfoData.contents);
        map.put("contents", contentsInfoMap);
        Gson gson = new Gson();
        return gson.toJson(map, contentsMapType);
    }

    /**
     * Each content is stored under its id. An unchanged entry is written as just changed 0, with
     * no date, position, type or bookmarks. A changed entry carries every field, with booleans
     * written as 1 or 0 and the type as its lower-case name, such as "epub".
     */
    private static void convertContentsInfoListToMap(Map<String, Object> contentsInfoMap, List<ContentsInfoJsonData.ContentsInfo> contentsInfoList) {
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        for (ContentsInfoJsonData.ContentsInfo info : contentsInfoList) {
            Map<String, Object> currentMap = new HashMap<String, Object>();
            currentMap.put("changed", info.changed ? 1 : 0);
            if (!info.changed) {
                contentsInfoMap.put(info.contentsId, currentMap);
                continue;
            }
            currentMap.put("date", format.format(info.date));
            currentMap.put("position", info.position);
            currentMap.put("type", info.type.toString());
            currentMap.put("finished", info.finished ? 1 : 0);
            currentMap.put("bookmark_suffix_max", info.bookmarkSuffixMax);
            // ブックマークを書き込む
            ArrayList<Object> bookmarkList = new ArrayList<Object>();
            convertBookmarkInfoListToList(bookmarkList, info.bookmarks);
            currentMap.put("bookmarks", bookmarkList);
            contentsInfoMap.put(info.contentsId, currentMap);
        }
    }

    /**
     * Writes each bookmark as a map with position, label, date and name, the same keys
     * convertMapToBookmarkInfoList expects.
     */
    private static void convertBookmarkInfoListToList(ArrayList<Object> bookmarkList, List<ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarks) {
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        for (ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmark : bookmarks) {
            Map<String, Object> bookmarkMap = new HashMap<String, Object>();
            bookmarkMap.put("position", bookmark.position);
            bookmarkMap.put("label", bookmark.label);
            bookmarkMap.put("date", format.format(bookmark.date));
            bookmarkMap.put("name", bookmark.name);
            bookmarkList.add(bookmarkMap);
        }
    }

    /**
     * Immutable payload holding the top-level timestamp plus one ContentsInfo per content; the
     * contents list is exposed only through a read-only wrapper.
     */
    public static class ContentsInfoJsonData {
        public final List<ContentsInfo> contents;
        public final Date timestamp;
        /**
         * Marks an unknown sync time; toJsonString recognizes it by reference, not by value.
         */
        public static final Date epochDate = new Date(0);

        public ContentsInfoJsonData(final Date timestamp, final List<ContentsInfo> list) {
            this.timestamp = timestamp;
            this.contents = Collections.unmodifiableList(list);
        }

        /**
         * Sync state of one content: resume position string, last-open date, format, finished
         * flag, bookmark suffix maximum and bookmarks. Entries parsed from JSON always have
         * changed set to false.
         */
        public static class ContentsInfo {
            public final String contentsId;
            public final boolean changed;
            public final String position;
            public final Date date;
            public final FormatType type;
            public final boolean finished;
            public final int bookmarkSuffixMax;
            public final List<BookmarkInfo> bookmarks;

            public ContentsInfo(String contentsId, boolean changed, String position, Date date, FormatType type, boolean finished,
                                int bookmarkSuffixMax, List<BookmarkInfo> bookmarks) {
                this.contentsId = contentsId;
                this.changed = changed;
                this.position = position;
                this.date = date;
                this.type = type;
                this.finished = finished;
                this.bookmarkSuffixMax = bookmarkSuffixMax;
                this.bookmarks = Collections.unmodifiableList(bookmarks);
            }

            /**
             * One bookmark. When built from the local database, label holds the page number as
             * text and date holds the bookmark's time.
             */
            public static class BookmarkInfo {
                public final String position;
                public final String label;
                public final Date date;
                public final String name;

                public BookmarkInfo(final String position, final String label, final Date date, final String name) {
                    this.position = position;
                    this.label = label;
                    this.date = date;
                    this.name = name;
                }
            }

            /**
             * Content formats named in the JSON type field. UNKOWN marks a name that matched none
             * of the others.
             */
            public enum FormatType {
                NOVEL,
                MAGAZINE,
                EPUB,
                XMDF,
                PDF,
                UNKOWN;

                /**
                 * Lower-cases with Locale.ROOT so the written name, such as "novel", does not
                 * depend on the device locale.
                 */
                @Override
                public final String toString() {
                    return super.toString().toLowerCase(Locale.ROOT);
                }

                /**
                 * Matches case-insensitively against the lower-case names, so "EPUB" and "epub"
                 * both give EPUB, while "comic" gives UNKOWN.
                 */
                public static FormatType fromName(final String name) {
                    if (name.equalsIgnoreCase(NOVEL.toString())) {
                        return NOVEL;
                    }
                    if (name.equalsIgnoreCase(MAGAZINE.toString())) {
                        return MAGAZINE;
                    }
                    if (name.equalsIgnoreCase(EPUB.toString())) {
                        return EPUB;
                    }
                    if (name.equalsIgnoreCase(XMDF.toString())) {
                        return XMDF;
                    }
                    if (name.equalsIgnoreCase(PDF.toString())) {
                        return PDF;
                    }
                    return UNKOWN;
                }
            }
        }
    }
}
