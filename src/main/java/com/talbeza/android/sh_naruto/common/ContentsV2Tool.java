/*
 * Streams a JSON listing of contents, reads its "contents" array a batch at a time into
 * string-keyed maps through Gson, and turns each valid map into a light list item appended to a
 * list the caller supplies. parseLightContentsJson walks the top-level object with a JsonReader,
 * records the total entry count, checks for cancellation between batches and hands each batch to
 * parseContents. parseContents checks the required fields and skips any entry that fails those
 * checks. Every item built shares the cover renderer, database manager and read and write locks
 * given to the constructor.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.common.base.Strings;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

class ContentsV2Tool {
    /**
     * Number of array elements deserialized before each cancellation check and conversion into
     * items.
     */
    private static final int batchSize = MGContentsManager.cacheLimit;
    public static int count = 0;
    private final MGContentsManager contentsManager;
    private final MGDatabaseManager databaseManager;
    private final Gson gson = new Gson();
    /**
     * Each array element is read as Map<String, Object>. With this target Gson yields Double for
     * JSON numbers, Map for objects and ArrayList for arrays, which is why numeric fields are
     * later cast to Double and list fields to ArrayList.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();
    private final MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * Keeps the collaborators and locks only so they can be passed on to every item that
     * parseContents builds.
     */
    ContentsV2Tool(MGContentsManager contentsManager, MGDatabaseManager databaseManager, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer) {
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.readLock = readLock;
        this.writeLock = writeLock;
        this.coverBitmapRenderer = coverBitmapRenderer;
    }

    /**
     * Appends parsed items to lightContentsList.items without clearing it, so items already in the
     * list remain. totalEntries changes only when the key is present. Keys other than the known
     * ones are skipped. A null buffer or any caught parse or cast error gives RESULT_NG.
     */
    final MGContentsManager.GetContentsResult parseLightContentsJson(byte[] data, MGTaskManager.Cancellable cancellable, MGContentsManager.LightContentsList lightContentsList) {
        if (data == null) {
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() dataSrc = " + data + ", outLightContentsList = " + lightContentsList);
            return MGContentsManager.GetContentsResult.RESULT_NG;
        }
        JsonReader jsonReader = null;
        try {
            MGContentsManager.GetContentsResult result = MGContentsManager.GetContentsResult.RESULT_OK;
            boolean cancelled = false;
            jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data)));
            // The top level must be a JSON object; anything else makes beginObject throw
            // IllegalStateException, which ends as RESULT_NG.
            jsonReader.beginObject();
            try {
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("version")) {
                        jsonReader.skipValue();
                    } else if (name.equals("total_entries")) {
                        // The value must be a JSON number that nextInt can read as an int.
                        lightContentsList.totalEntries = jsonReader.nextInt();
                    } else if (name.equals("total_pages")) {
                        // The page count is not kept.
                        jsonReader.skipValue();
                    } else if (name.equals("contents")) {
                        // The date format, version pattern and output buffer are created once per
                        // call and reused for every batch of this array.
                        SimpleDateFormat isoDateFormat = DateUtils.getIsoDateFormat();
                        ArrayList<MGLightContentsListItem> parsedItems = new ArrayList<>();
                        Pattern versionPattern = MGContentsManager.createVersionPattern();
                        jsonReader.beginArray();
                        // Stays true only when the array has no elements at all. Elements that
                        // parseContents later drops still count, so an array of only invalid
                        // entries returns RESULT_OK with no items added.
                        boolean isEmpty = true;
                        try {
                            while (jsonReader.hasNext()) {
                                // read the contents array in batches to limit memory use
                                ArrayList<Object> batch = new ArrayList<>();
                                int read = 0;
                                // For example, with a batch size of 50 and 120 elements the
                                // batches hold 50, 50 and 20 maps.
                                while (read < batchSize && jsonReader.hasNext()) {
                                    batch.add(this.gson.fromJson(jsonReader, this.mapType));
                                    read++;
                                    isEmpty = false;
                                }
                                System.gc();
                                // Cancellation is checked after a batch is read but before it is
                                // converted, so a cancelled run leaves items from earlier batches
                                // in lightContentsList.items.
                                if (cancellable != null && cancellable.checkCancelled()) {
                                    Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson cancelled return GetContentsResult.RESULT_CANCEL");
                                    // Set before returning so both finally blocks skip endArray
                                    // and endObject, which would throw because the reader is not
                                    // at the end of the array or object.
                                    cancelled = true;
                                    return MGContentsManager.GetContentsResult.RESULT_CANCEL;
                                }
                                // The buffer is cleared each time so every batch's items are
                                // appended exactly once.
                                parsedItems.clear();
                                parseContents(batch, isoDateFormat, versionPattern, parsedItems);
                                lightContentsList.items.addAll(parsedItems);
                            }
                        } finally {
                            if (!cancelled) {
                                jsonReader.endArray();
                            }
                        }
                        if (isEmpty) {
                            result = MGContentsManager.GetContentsResult.RESULT_CONTENT_EMPTY;
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                }
            } finally {
                if (!cancelled) {
                    jsonReader.endObject();
                }
            }
            // RESULT_CONTENT_EMPTY is returned only when a "contents" key is present with an empty
            // array; a response without that key returns RESULT_OK.
            return result;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonSyntaxException");
            return MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (JsonIOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonIOException");
            return MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IllegalStateException");
            return MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IOException");
            return MGContentsManager.GetContentsResult.RESULT_NG;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() ClassCastException");
            return MGContentsManager.GetContentsResult.RESULT_NG;
        } finally {
            // Runs on every path, including cancellation, so the reader is closed whether or not
            // the object was fully consumed.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w("PUBLIS", "ContentsV2Tool :  parseLightContentsJson() IOException when JsonReaer closes.");
                }
            }
        }
    }

    /**
     * Converts each map into an item and skips any entry that lacks a non-empty content_id, name,
     * cover_url or currency, or a price. Entries that have latest_versions and no sub_contents
     * must also yield a version. An episode must have a coin price for pay-per-view. Optional
     * fields fall back to the defaults set below.
     */
    private void parseContents(ArrayList<Object> jsonItems, SimpleDateFormat dateFormat, Pattern versionPattern, ArrayList<MGLightContentsListItem> outItems) {
        for (Object jsonItem : jsonItems) {
            ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();
            // Every element is assumed to be a JSON object; any other element throws
            // ClassCastException out to the caller.
            Map map = (Map) jsonItem;
            if (map.get("content_id") == null) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id not found");
                continue;
            }
            String contentId = (String) map.get("content_id");
            if (contentId.length() == 0) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() contents id length is 0");
                continue;
            }
            String contentVersion;
            int formatCode;
            // Only entries with latest_versions and no sub_contents take their version and format
            // from latest_versions; all others get version "1.0.0" and format code 1.
            if (map.get("sub_contents") == null && map.get("latest_versions") != null) {
                Map latestVersions = (Map) map.get("latest_versions");
                String format = null;
                // The first format in SLIM_CONFIG.epubFormats order that has a version wins, so
                // that list order sets the priority between formats.
                for (String candidate : SLIM_CONFIG.epubFormats) {
                    if (latestVersions.get(candidate) != null) {
                        format = candidate;
                    }
                    if (format != null) {
                        break;
                    }
                }
                if (format == null) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseContents() vformat == null cid=".concat(String.valueOf(contentId)));
                    continue;
                }
                if (latestVersions.get(format) == null) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseContents() version == null cid=".concat(String.valueOf(contentId)));
                    continue;
                }
                // The version number arrives as a Double, is truncated to int and then formatted
                // by formatVersion with the shared pattern. A null or empty result drops the
                // entry.
                contentVersion = MGContentsManager.formatVersion(((Double) latestVersions.get(format)).intValue(), versionPattern);
                if (contentVersion == null || contentVersion.length() == 0) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseContents() content_version == null or length is 0 cid=".concat(String.valueOf(contentId)));
                    continue;
                }
                formatCode = MGContentsManager.getContentFormatCode(format);
            } else {
                contentVersion = "1.0.0";
                formatCode = 1;
            }
            if (map.get("name") == null) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title not found cid=".concat(String.valueOf(contentId)));
                continue;
            }
            String title = (String) map.get("name");
            if (title.length() == 0) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() title length is 0 cid=".concat(String.valueOf(contentId)));
                continue;
            }
            String titleSearchKey;
            // The alternate name is turned into a search key; with no name2 the key stays null.
            if (map.get("name2") != null) {
                titleSearchKey = SearchUtils.toSearchKey((String) map.get("name2"));
            } else {
                titleSearchKey = null;
            }
            String authorNames;
            String authorKanas;
            // Author names and kana keys are joined with "/" in list order, and the trailing
            // separator is removed. For example, authors X and Y give "X/Y". A null element is
            // skipped, while an author with no name adds an empty segment, so [{name: X}, {}]
            // gives "X/". An empty list gives null.
            if (map.get("authors") != null) {
                StringBuffer nameBuffer = new StringBuffer();
                StringBuffer kanaBuffer = new StringBuffer();
                List authors = (List) map.get("authors");
                if (authors == null) {
                    Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() authors is null cid=".concat(String.valueOf(contentId)));
                    continue;
                }
                for (Map author : (List<Map>) authors) {
                    if (author != null) {
                        String authorName = (String) author.get("name");
                        if (authorName == null) {
                            authorName = "";
                        }
                        nameBuffer.append(authorName);
                        nameBuffer.append("/");
                        String authorKana = (String) author.get("name_kana");
                        if (authorKana == null) {
                            authorKana = "";
                        }
                        kanaBuffer.append(SearchUtils.toSearchKey(authorKana));
                        kanaBuffer.append("/");
                    }
                }
                if (nameBuffer.length() > 0) {
                    authorNames = nameBuffer.deleteCharAt(nameBuffer.length() - 1).toString();
                } else {
                    authorNames = null;
                }
                if (kanaBuffer.length() > 0) {
                    authorKanas = kanaBuffer.deleteCharAt(kanaBuffer.length() - 1).toString();
                } else {
                    authorKanas = null;
                }
            } else {
                authorNames = null;
                authorKanas = null;
            }
            if (map.get("cover_url") == null) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's not found cid=".concat(String.valueOf(contentId)));
                continue;
            }
            String coverUrl = (String) map.get("cover_url");
            if (coverUrl.length() == 0) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_cover_url's length is 0 cid=".concat(String.valueOf(contentId)));
                continue;
            }
            // Optional. The value is 0 when cover_timestamp is absent and otherwise the result of
            // DateUtils.parseTimestamp on its string.
            long coverTimestamp = map.get("cover_timestamp") != null ? DateUtils.parseTimestamp((String) map.get("cover_timestamp")) : 0L;
            if (map.get("price") == null) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() content_price not found cid=".concat(String.valueOf(contentId)));
                continue;
            }
            // The price is truncated to a whole number, so 500.0 becomes "500".
            String price = Integer.toString(((Double) map.get("price")).intValue());
            if (map.get("currency") == null) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency not found cid=".concat(String.valueOf(contentId)));
                continue;
            }
            String currency = (String) map.get("currency");
            if (currency.length() == 0) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() currency's length is 0 cid=".concat(String.valueOf(contentId)));
                continue;
            }
            // Gives 1 for any currency code other than exactly "JPY", so the comparison is
            // case-sensitive; "JPY" gives 0.
            int foreignCurrency = !currency.equals("JPY") ? 1 : 0;
            String priceInCoin;
            if (map.get("price_in_coin") != null) {
                priceInCoin = Integer.toString(((Double) map.get("price_in_coin")).intValue());
            } else {
                priceInCoin = null;
            }
            String rewardCoinOfReading;
            if (map.get("reward_coin_of_reading") != null) {
                rewardCoinOfReading = Integer.toString(((Double) map.get("reward_coin_of_reading")).intValue());
            } else {
                rewardCoinOfReading = null;
            }
            String priceInCoinForPpv;
            if (map.get("price_in_coin_for_ppv") != null) {
                priceInCoinForPpv = Integer.toString(((Double) map.get("price_in_coin_for_ppv")).intValue());
            } else {
                priceInCoinForPpv = null;
            }
            // For each group type in SLIM_CONFIG.searchTagGroups order, the first tag key that
            // matches its key ignoring case is expanded through contentsManager.addTagGroups.
            // Group types with no matching key are left out of tagGroups.
            if (map.get("tags") != null) {
                Map tags = (Map) map.get("tags");
                // The keys are copied into a list so each group type can scan them again from the
                // start.
                List tagKeys = new ArrayList<>(tags.keySet());
                for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.searchTagGroups) {
                    String key = tagGroupType.toKey();
                    Iterator iterator = tagKeys.iterator();
                    String matchedKey;
                    // Leaves matchedKey null when no key matches, so the group is skipped.
                    while (true) {
                        if (!iterator.hasNext()) {
                            matchedKey = null;
                            break;
                        }
                        matchedKey = (String) iterator.next();
                        if (key.equalsIgnoreCase(matchedKey)) {
                            break;
                        }
                    }
                    if (matchedKey != null) {
                        ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfos = new ArrayList<>();
                        Map tagGroupMap = (Map) tags.get(matchedKey);
                        try {
                            // If this throws JSONException the group is still added below, holding
                            // whatever infos were collected before the error.
                            this.contentsManager.addTagGroups(tagGroupMap, tagGroupInfos);
                        } catch (JSONException e) {
                            Log.e("PUBLIS", "ContentsV2Tool : parseContents() JSONException cid=".concat(String.valueOf(contentId)));
                            e.printStackTrace();
                        }
                        tagGroups.add(new MGOnlineContentsListItem.TagGroup(tagGroupType, tagGroupInfos));
                    }
                }
            }
            int sortCode;
            // The sort code defaults to 0 when absent; otherwise it is truncated to int.
            if (map.get("sort_code") != null) {
                sortCode = ((Double) map.get("sort_code")).intValue();
            } else {
                sortCode = 0;
            }
            Date deliverStartDate;
            // A date that fails to parse is logged and left null; the entry itself is kept.
            if (map.get("deliver_start_date") != null) {
                try {
                    deliverStartDate = dateFormat.parse((String) map.get("deliver_start_date"));
                } catch (ParseException e) {
                    Log.e("PUBLIS", "ContentsV2Tool : parseContents() ParseException cid=".concat(String.valueOf(contentId)));
                    e.printStackTrace();
                    deliverStartDate = null;
                }
            } else {
                deliverStartDate = null;
            }
            String itunesProductType;
            if (map.get("itunes_product_type") != null) {
                itunesProductType = (String) map.get("itunes_product_type");
            } else {
                itunesProductType = null;
            }
            // An entry counts as available unless the field is present and false.
            boolean available = map.get("available") != null ? ((Boolean) map.get("available")).booleanValue() : true;
            // True only when the number truncates to exactly 1. For example, 1.0 gives true, while
            // 2 or an absent field gives false.
            boolean lookInside = map.get("look_inside") != null && ((Double) map.get("look_inside")).intValue() == 1;
            ArrayList subContents;
            if (map.get("sub_contents") != null) {
                subContents = (ArrayList) map.get("sub_contents");
            } else {
                subContents = null;
            }
            String serialName = map.get("serial_name") != null ? (String) map.get("serial_name") : null;
            String serialNamePronunciation = map.get("serial_name_pronunciation") != null ? (String) map.get("serial_name_pronunciation") : null;
            String serialNameAbbreviation = map.get("serial_name_abbreviation") != null ? (String) map.get("serial_name_abbreviation") : null;
            int serialVolume;
            if (map.get("serial_volume") != null) {
                serialVolume = ((Double) map.get("serial_volume")).intValue();
            } else {
                // -1 marks an entry with no volume number.
                serialVolume = -1;
            }
            String workTitle;
            if (map.get("work") != null) {
                Map work = (Map) map.get("work");
                if (work.get("title") != null) {
                    workTitle = (String) work.get("title");
                } else {
                    workTitle = null;
                }
            } else {
                workTitle = null;
            }
            boolean isEpisode;
            if (map.get("is_episode") != null) {
                isEpisode = ((Boolean) map.get("is_episode")).booleanValue();
            } else {
                isEpisode = false;
            }
            boolean medalAvailable;
            if (map.get("medal_available") != null) {
                medalAvailable = ((Boolean) map.get("medal_available")).booleanValue();
            } else {
                medalAvailable = false;
            }
            // The episode check comes only after every other field is parsed, and a failing
            // episode entry is dropped without adding an item.
            if (isEpisode && Strings.isNullOrEmpty(priceInCoinForPpv)) {
                Log.w("PUBLIS", "ContentsV2Tool : parseLightContentsJson() price_in_coin_for_ppv is null cid=".concat(String.valueOf(contentId)));
            } else {
                // Unlike subContents, which stays null when absent, nextContents is an empty list
                // when the key is missing.
                ArrayList nextContents = new ArrayList<>();
                if (map.get("next_contents") != null) {
                    nextContents = (ArrayList) map.get("next_contents");
                }
                // Every item receives the same renderer, database manager and lock pair held by
                // this tool.
                MGLightContentsListItem item = new MGLightContentsListItem(contentId, title, titleSearchKey, authorNames, authorKanas, sortCode, deliverStartDate, itunesProductType, coverUrl, coverTimestamp, price, foreignCurrency, priceInCoin, rewardCoinOfReading, priceInCoinForPpv, available, lookInside, formatCode, tagGroups, subContents, serialName, serialNamePronunciation, serialNameAbbreviation, serialVolume, isEpisode, this.coverBitmapRenderer, this.databaseManager, this.readLock, this.writeLock, contentVersion, medalAvailable, nextContents, workTitle);
                outItems.add(item);
            }
        }
    }
}
