/*
 * Turns a paged serial-list JSON response, given as bytes, into SerialsGetItemInfo records.
 * parseSerialsJson streams the top-level object with a JsonReader and reads the "serials" array
 * element by element into Gson maps. It passes them in batches to parseSerialGetItemInfos, which
 * checks each serial's required fields and builds its latest and first content items through
 * parseContentsListItem. Tags are filtered by SLIM_CONFIG.searchTagGroups and expanded by the
 * purchase manager. Every item built shares this instance's CoverRenderer, database manager and
 * the MGContentsManager locks.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_naruto.util.CoverRenderer;
import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 連載API関連の機能をまとめたクラスです。
 */
public class SerialsConnectTools {

    /**
     * One Gson instance and one Map<String,Object> type token serve every element. With this
     * target type, Gson yields nested objects as maps, arrays as lists and every JSON number as
     * Double. That is why ids, volumes and sort codes are cast to Double before intValue().
     */
    private final Gson gson = new Gson();
    private final Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();

    /**
     * Used only to expand each matched tag group into TagGroupInfo entries.
     */
    private final MGPurchaseContentsManager purchaseManager;
    private final MGDatabaseManager databaseManager;

    /**
     * Created once in the constructor and handed to every MGOnlineContentsListItem this instance
     * builds.
     */
    private final CoverRenderer coverRenderer;

    /**
     * context, fileManager and taskManager are used only to build the CoverRenderer, and none of
     * them is kept as a field.
     */
    public SerialsConnectTools(Context context,
            MGPurchaseContentsManager purchaseManager,
            MGDatabaseManager databaseManager,
            MGFileManager fileManager,
            MGTaskManager taskManager) {
        this.purchaseManager = purchaseManager;
        this.databaseManager = databaseManager;

        coverRenderer = new CoverRenderer(context, fileManager, taskManager, databaseManager);
    }

    /**
     * 連載一覧のJSONを解析し、連載情報をresultに追加します。
     *
     * @param resultJson 解析するJSON
     * @param result 解析結果の追加先
     * @return 総ページ数。解析に失敗した場合は0
     */
    public int parseSerialsJson(byte[] resultJson, List<SerialsGetItemInfo> result) {
        // Stays 0 unless a "total_pages" member is read, so a valid response without it also
        // returns 0. Every caught error resets it to 0.
        int totalPages = 0; // 総ページ数

        // A null input returns 0 and leaves result untouched.
        if (resultJson == null) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() param error");
            return totalPages;
        }

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(
                        new ByteArrayInputStream(resultJson)));

            // The top level must be a JSON object; anything else throws IllegalStateException,
            // which is caught below.
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // total_entries is skipped explicitly, and any other unknown member falls to
                    // the final skipValue, so member order in the object does not matter.
                    if (name.equals("total_entries")) {
                        reader.skipValue();
                    } else if (name.equals("total_pages")) {
                        totalPages = reader.nextInt();
                    } else if (name.equals("serials")) {
                        // One date format is fetched per serials array and reused for every
                        // content item in it.
                        SimpleDateFormat isoDateFormat = DateUtils.getIsoDateFormat();
                        reader.beginArray();
                        try {
                            ArrayList<SerialsGetItemInfo> infoList = new ArrayList<SerialsGetItemInfo>();
                            while (reader.hasNext()) {
                                List<Object> jsonObjectList = new ArrayList<Object>();
                                // Reads at most 20 array elements per batch. For example, 45
                                // serials are converted in batches of 20, 20 and 5, and each batch
                                // is appended to result in array order before the next is read.
                                for (int i = 0; i < 20 && reader.hasNext(); i++) {
                                    @SuppressWarnings("unchecked")
                                        Map<String, Object> map = gson.fromJson(reader, mapType);
                                    jsonObjectList.add(map);
                                }
                                // infoList is reused across batches, so it is cleared first;
                                // otherwise earlier serials would be appended to result again.
                                infoList.clear();
                                // Conversion runs inside the try, so a ClassCastException from a
                                // wrongly typed field ends the whole parse and returns 0. Batches
                                // already added to result stay there.
                                parseSerialGetItemInfos(jsonObjectList, isoDateFormat, infoList);
                                result.addAll(infoList);
                            }

                        } finally {
                            // endArray and endObject consume the closing brackets so the reader is
                            // positioned for the next member.
                            reader.endArray();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } finally {
                reader.endObject();
            }
        } catch (JsonSyntaxException jse) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonSyntaxException parse error");
            jse.printStackTrace();
            totalPages = 0;
        } catch (JsonIOException jie) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() JsonIOException parse error");
            jie.printStackTrace();
            totalPages = 0;
        } catch (IllegalStateException ise) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IllegalStateException parse error");
            ise.printStackTrace();
            totalPages = 0;
        } catch (IOException ioe) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() IOException parse error");
            ioe.printStackTrace();
            totalPages = 0;
        } catch (ClassCastException cce) {
            Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() ClassCastException parse error");
            cce.printStackTrace();
            totalPages = 0;
        } finally {
            // Closing the JsonReader also closes the wrapped stream reader. A close failure is
            // only logged and does not change the return value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("PUBLIS", "SerialsConnectTools::parseSerialsJson() reader close error");
                    e.printStackTrace();
                }
            }
        }

        return totalPages;
    }

    /**
     * Converts each map into a SerialsGetItemInfo and appends it to infoList. A serial is skipped
     * with a warning at the first missing or empty required field, checked in this order: id,
     * name, name_abbreviation, name_pronunciation, latest_content, first_content. No partial
     * record is ever added. A field of the wrong JSON type throws ClassCastException to
     * parseSerialsJson.
     */
    private void parseSerialGetItemInfos(List<Object> list, SimpleDateFormat isoDateFormat,
            ArrayList<SerialsGetItemInfo> infoList) {
        for (Object o : list) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) o;
            if (!map.containsKey("id")) {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() id not found");
                continue;
            }
            // Gson numbers arrive as Double, and intValue() truncates, so 12.0 gives 12.
            int serialId = ((Double) map.get("id")).intValue();

            if (!map.containsKey("name")) {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() name not found");
                continue;
            }
            String serialName = (String) map.get("name");
            if (serialName.length() == 0) {
                Log.w("PUBLIS", "SerialsConnectTools::parseSerialGetItemInfo() serialName length is 0");
                continue;
            }

            if (!map.containsKey("name_abbreviation")) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() name_abbreviation not found");
                continue;
            }
            String serialNameAbbreviation = (String) map.get("name_abbreviation");
            if (serialNameAbbreviation.length() == 0) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() serialNameAbbreviation length is 0");
                continue;
            }

            if (!map.containsKey("name_pronunciation")) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() name_pronunciation not found");
                continue;
            }
            String serialNamePronunciation = (String) map.get("name_pronunciation");
            if (serialNamePronunciation.length() == 0) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() serialNamePronunciation length is 0");
                continue;
            }

            if (!map.containsKey("latest_content")) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() latest_content not found");
                continue;
            }

            // A null value here reaches parseContentsListItem as a null node, which returns null,
            // so the serial is skipped.
            Object contentObject = map.get("latest_content");

            @SuppressWarnings("unchecked")
            Map<String, Object> contentMap = (Map<String, Object>) contentObject;

            // The serial's own names are passed down, so the latest and first items of one serial
            // carry the same serial names.
            MGOnlineContentsListItem latestContent = parseContentsListItem(contentMap,
                    isoDateFormat,
                    serialName,
                    serialNamePronunciation,
                    serialNameAbbreviation);
            if (latestContent == null) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() fail to parse latest_content");
                continue;
            }

            if (!map.containsKey("first_content")) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() first_content not found");
                continue;
            }

            contentObject = map.get("first_content");

            @SuppressWarnings("unchecked")
            Map<String, Object> firstContentMap = (Map<String, Object>) contentObject;

            MGOnlineContentsListItem firstContent = parseContentsListItem(firstContentMap,
                    isoDateFormat,
                    serialName,
                    serialNamePronunciation,
                    serialNameAbbreviation);

            if (firstContent == null) {
                Log.w("PUBLIS",
                        "SerialsConnectTools::parseSerialGetItemInfo() fail to parse first_content");
                continue;
            }

            infoList.add(new SerialsGetItemInfo(serialId, serialName, serialNameAbbreviation, serialNamePronunciation, latestContent, firstContent));
        }
    }

    /**
     * Record of one parsed serial with final fields. The constructor dereferences latestContent,
     * so it must not be null. Its derived fields are copied from latestContent once, at
     * construction; firstContent is only stored.
     */
    public static class SerialsGetItemInfo {
        public final int serialId;
        public final String serialName;
        public final String serialNameAbbreviation;
        public final String serialNamePronunciation;
        public final String contentId;
        public final String contentTitle;
        public final long timestamp;
        public final String authorNames;
        public final String authorNamesKana;
        public final MGOnlineContentsListItem.ContentsType contentsType;
        public final MGOnlineContentsListItem latestContent;
        public final MGOnlineContentsListItem firstContent;

        public SerialsGetItemInfo(int serialId, String serialName, String serialNameAbbreviation,
                String serialNamePronunciation, MGOnlineContentsListItem latestContent, MGOnlineContentsListItem firstContent) {
            this.serialId = serialId;
            this.serialName = serialName;
            this.serialNameAbbreviation = serialNameAbbreviation;
            this.serialNamePronunciation = serialNamePronunciation;
            this.contentId = latestContent.contentId;
            this.contentTitle = latestContent.getCoverUrl();
            this.timestamp = latestContent.fileSize;
            this.authorNames = latestContent.getGenre();
            this.authorNamesKana = latestContent.getAuthor();
            this.contentsType = latestContent.getContentsType();
            this.latestContent = latestContent;
            this.firstContent = firstContent;
        }
    }

    /**
     * Builds one content item, or returns null when the node is null, content_id or cover_url is
     * missing or empty, authors is present but null, or any author entry is null. Optional fields
     * take defaults: serial_volume, sort_code and cover_timestamp become 0, and deliver_start_date
     * and the author strings become null.
     */
    private MGOnlineContentsListItem parseContentsListItem(Map<String, Object> node,
            SimpleDateFormat isoDateFormat, String serialName,
            String serialNamePronunciation, String serialNameAbbreviation) {

        ArrayList<MGOnlineContentsListItem.TagGroup> tagsList = new ArrayList<MGOnlineContentsListItem.TagGroup>();

        if (node == null) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() node is null");
            return null;
        }
        String contentId = null;
        String authors = null;
        String authorsKana = null;
        int sortCode = 0;
        int serialVolume = 0;
        String coverFileName;
        long coverTimestamp = 0;
        Date deliverStartDate = null;

        if (!node.containsKey("content_id")) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() content_id not found");
            return null;
        }

        contentId = (String) node.get("content_id");
        if (contentId.length() == 0) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() contents id lenght is 0");
            return null;
        }

        if (node.containsKey("serial_volume")) {
            Object serialVolumeObj = node.get("serial_volume");
            serialVolume = ((Double) serialVolumeObj).intValue();
        }

        // Names are joined with "/" and the trailing slash is removed. A missing name still leaves
        // its slot, so [{name:"A"},{}] builds "A//" and ends as "A/". Kana names go through
        // SearchUtils.toSearchKey and are joined the same way. An empty list leaves both strings
        // null.
        if (node.containsKey("authors")) {
            StringBuffer authorBuf = new StringBuffer();
            StringBuffer authorKanaBuf = new StringBuffer();
            Object authorsObj = node.get("authors");

            if (authorsObj == null) {
                Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() authors is null");
                return null;
            }

            @SuppressWarnings("unchecked")
                List<Map<String, Object>> authorList = (List<Map<String, Object>>) authorsObj;
            for (Map<String, Object> node2 : authorList) {
                if (node2 == null) {
                    return null;
                }
                if (node2.containsKey("name")) {
                    authorBuf.append((String) node2.get("name"));
                } else {
                    authorBuf.append("");
                }
                authorBuf.append("/");

                if (node2.containsKey("name_kana")) {
                    authorKanaBuf.append(SearchUtils
                            .toSearchKey((String) node2.get("name_kana")));
                } else {
                    authorKanaBuf.append(SearchUtils.toSearchKey(""));
                }
                authorKanaBuf.append("/");
            }

            if (authorBuf.length() > 0) {
                authors = authorBuf.deleteCharAt(authorBuf.length() - 1).toString();
            }

            if (authorKanaBuf.length() > 0) {
                authorsKana = authorKanaBuf.deleteCharAt(authorKanaBuf.length() - 1).toString();
            }
        }

        if (!node.containsKey("cover_url")) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() cover_url not found");
            return null;
        }

        coverFileName = (String) node.get("cover_url");
        if (coverFileName.length() == 0) {
            Log.w("PUBLIS", "SerialsConnectTools::parseContentsListItem() coverFileName lenght is 0");
            return null;
        }

        // If cover_timestamp is absent, the timestamp stays 0; otherwise DateUtils.parseTimestamp
        // converts the string.
        if (node.containsKey("cover_timestamp")) {
            String cover_timestamp = (String) node.get("cover_timestamp");
            coverTimestamp = DateUtils.parseTimestamp(cover_timestamp);
        }

        // Only groups listed in SLIM_CONFIG.searchTagGroups are kept, in that array's order rather
        // than the JSON order. A JSON key matches a group when it equals the constant name
        // ignoring case, so "store_front" or "STORE_FRONT" both match STORE_FRONT, and the first
        // matching key in keySet order wins. Keys for unlisted groups are ignored.
        if (node.containsKey("tags")) {
            // タグ種別毎のマップに変換する.
            Object tagsObj = node.get("tags");
            @SuppressWarnings("unchecked")
                Map<String, Object> tagsMap = (Map<String, Object>) tagsObj;
            List<String> tagKeyList = new ArrayList<String>(tagsMap.keySet());
            for (SLIM_CONFIG.TagGroupType currentKey : SLIM_CONFIG.searchTagGroups) {
                String currentTag = currentKey.toString();
                // タグ種別毎にキーを探す.
                String targetKey = null;
                for (String key : tagKeyList) {
                    if (currentTag.equalsIgnoreCase(key)) {
                        targetKey = key;
                        break;
                    }
                }

                if (targetKey != null) {
                    ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfoList =
                            new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
                    Object _tagUrlInfoVec = tagsMap.get(targetKey);
                    @SuppressWarnings("unchecked")
                        Map<String, Object> tagUrlInfoVec = (Map<String, Object>) _tagUrlInfoVec;

                    // If addTagGroups throws JSONException, the error is logged and the group is
                    // still added with whatever entries were collected, possibly none.
                    try {
                        purchaseManager.addTagGroups(tagUrlInfoVec, tagGroupInfoList);
                    } catch (JSONException e) {
                        Log.e("PUBLIS", "SerialsConnectTools::parseContentsListItem() JSONException");
                        e.printStackTrace();
                    }

                    MGOnlineContentsListItem.TagGroup tagGroup =
                            new MGOnlineContentsListItem.TagGroup(currentKey, tagGroupInfoList);
                    tagsList.add(tagGroup);
                }
            }
        }

        // sort_codeを取得
        if (node.containsKey("sort_code")) {
            Object sortCodeObj = node.get("sort_code");
            sortCode = ((Double) sortCodeObj).intValue();
        }

        // deliver_start_dateをパース
        if (node.containsKey("deliver_start_date")) {
            // An unparseable date is only printed; the item is still built with a null delivery
            // start date.
            String deliverStartDateStr  = (String) node.get("deliver_start_date");
            try {
                deliverStartDate = isoDateFormat.parse(deliverStartDateStr);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // The constructor is positional. Besides the values parsed above, it receives the parent
        // serial's names and volume, the shared renderer and database manager, and the static
        // MGContentsManager read and write locks. Every other slot is filled with null, false or
        // 0.
        MGOnlineContentsListItem item =
                new MGOnlineContentsListItem(contentId,
                        serialName, serialNamePronunciation,
                        coverFileName, coverTimestamp,
                        null, null, null,
                        null, 0, null, null, null, null,
                        authors, authorsKana, null, null,
                        sortCode,
                        deliverStartDate, null, null, null,
                        tagsList, false, false, 0, 0, coverRenderer, databaseManager,
                        null, null, null, null,
                        serialName, serialNamePronunciation, serialNameAbbreviation, serialVolume, false, null, false,
                        MGContentsManager.contentsReadLock, MGContentsManager.contentsWriteLock);

        return item;
    }
}
