/*
 * Parses the tag list from the tag group API into name and count pairs. parseTagGroupJson streams
 * the top-level object with a JsonReader and returns total_pages. It reads the tags array in
 * batches of up to 20 elements; Gson turns each element into a map, which is then filtered.
 * TagGroupListRequest calls the parser after a successful request and passes the list on to
 * GetTagGroupListener. Each of the caught parsing errors makes the return value 0.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * タグ一覧取得 WebApi
 */
public class TagGroupListConnect {
    /**
     * One Gson instance and one map type token are reused for every tag element. With Map<String,
     * Object> as the target, Gson reads JSON numbers as Double, and the count cast below depends
     * on that.
     */
    private final Gson gson = new Gson();
    private final Type type = new TypeToken<Map<String, Object>>(){}.getType();

    public interface GetTagGroupListener {
        void onSuccess(List<TagGetItemInfo> list);
        void onError(int errorCode);
    }

    public static class TagGetItemInfo {
        public final String name;
        public final int contentCount;

        public TagGetItemInfo(String name, int contentCount) {
            this.name = name;
            this.contentCount = contentCount;
        }
    }

    /**
     * WebApi実行結果パーサー
     * 接続のレスポンスボディからタググループを構築します
     * @param gotTagsList 構築したタググループのリスト、パースに失敗した場合保証されません
     * @return 最大ページ数、パースに失敗した場合は0
     */
    final int parseTagGroupJson(byte[] resultBody, List<TagGetItemInfo> gotTagsList) {
        // Missing input returns 0 and leaves the list untouched.
        if (resultBody == null || gotTagsList == null) {
            Log.e("PUBLIS", "TagGroupListConnect::parseTagGroupJson() param error");
            return 0;
        }
        JsonReader jsonReader = null;
        int maxPages = 0;
        try {
            // The bytes are decoded with the default charset, because no charset is passed to
            // InputStreamReader.
            jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(resultBody)));
            jsonReader.beginObject();
            try {
                while (jsonReader.hasNext()) {
                    String key = jsonReader.nextName();
                    if (key.equals("total_entries")) {
                        jsonReader.skipValue(); // not use
                    } else if (key.equals("total_pages")) {
                        // total_pages becomes the return value, unless a later caught error resets
                        // it to 0.
                        maxPages = jsonReader.nextInt();
                    } else if (key.equals("tags")) {
                        jsonReader.beginArray();
                        try {
                            List<TagGetItemInfo> arrayTagsForWork = new ArrayList<TagGetItemInfo>();
                            while (jsonReader.hasNext()) {
                                // Reads up to 20 elements per batch. Example: 45 tags give batches
                                // of 20, 20 and 5, and the outer loop stops once the array has no
                                // more elements.
                                List<Map<String, Object>> gottenTags = new ArrayList<Map<String, Object>>();
                                for (int vc=0; vc < 20 && jsonReader.hasNext(); vc++) {
                                    Map<String, Object> mapT = gson.fromJson(jsonReader, type);
                                    gottenTags.add(mapT);
                                }
                                // The work list is cleared for each batch, and each batch is
                                // appended to gotTagsList after filtering. If a later batch
                                // throws, tags from earlier batches stay in the caller's list
                                // while the return value is 0.
                                arrayTagsForWork.clear();
                                for (Map<String, Object> map : gottenTags) {
                                    // A tag is kept only when it has a non-empty name and a
                                    // content_count other than zero; every other element is logged
                                    // and skipped. A name that is not a string, or a count that is
                                    // not a number, throws a ClassCastException, which is caught
                                    // below.
                                    if (map.containsKey("name")) {
                                        String name = (String)map.get("name");
                                        if (name == null || name.length() == 0) {
                                            Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() tagName lenght is 0");
                                            continue;
                                        }
                                        if (map.containsKey("content_count")) {
                                            // Gson stores the count as a Double and intValue
                                            // truncates it. So 3.7 becomes 3, and 0.5 becomes 0
                                            // and is dropped. Only zero is dropped, so a negative
                                            // count is kept.
                                            int contentCount = ((Double)map.get("content_count")).intValue();
                                            if (contentCount == 0) {
                                                Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() contentCount is 0");
                                                continue;
                                            } else {
                                                TagGetItemInfo item = new TagGetItemInfo(name, contentCount);
                                                arrayTagsForWork .add(item);
                                            }
                                        } else {
                                            Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() contentCount not found");
                                            continue;
                                        }
                                    } else {
                                        Log.w("PUBLIS", "TagGroupListConnect::parseTagGroupJson() tagName not found");
                                        continue;
                                    }
                                }
                                gotTagsList.addAll(arrayTagsForWork);
                            }
                        } finally {
                            jsonReader.endArray();
                        }
                    } else {
                        // Unknown top-level keys are skipped, whatever type their value has.
                        jsonReader.skipValue();
                    }
                }
            } finally {
                jsonReader.endObject();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            maxPages = 0;
        } catch (JsonIOException e) {
            e.printStackTrace();
            maxPages = 0;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            maxPages = 0;
        } catch (IOException e) {
            e.printStackTrace();
            maxPages = 0;
        } catch (ClassCastException e) {
            e.printStackTrace();
            maxPages = 0;
        } finally {
            // The reader is closed whether or not parsing succeeded; a failure while closing is
            // only printed.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return maxPages;
    }
}
