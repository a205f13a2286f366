/*
 * Streams a contents JSON file into the online contents list and the local database in batches.
 * addContentsList reads the "contents" array with Gson, up to cacheLimit maps per batch.
 * saveContents turns each batch into list items and DB records through parseContents.
 * saveContentsAndDb then runs the supplied ContentsAdditionProcess twice: first in a list write
 * operation, then inside a database write transaction. Only the first batch is flagged isFirst, so
 * a process may clear existing rows once before the remaining batches are appended. The JSON file
 * is deleted once parsing has started, whatever the outcome.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.sh_naruto.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

class ContentsV1Tool {
    /**
     * Batch size: the number of content maps parsed and saved together before the next batch is
     * read from the file.
     */
    private final static int cacheLimit = MGContentsManager.cacheLimit;
    /**
     * The item cache and database manager are read by the process classes through their tool
     * field. The two locks and the renderer are only passed on to each item that is built; nothing
     * in this class locks them.
     */
    final OnlineContentsItemCache itemCache;
    final MGContentsManager contentsManager;
    final MGDatabaseManager databaseManager;
    final private ReentrantReadWriteLock.ReadLock readLock;
    final private ReentrantReadWriteLock.WriteLock writeLock;
    final private MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;

    /**
     * Parsing into Map<String, Object> makes Gson return JSON numbers as Double, objects as maps
     * and arrays as ArrayList. That is why parseContents casts numeric fields to Double and lists
     * to ArrayList.
     */
    private final Gson gson = new Gson();
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    ContentsV1Tool(MGContentsManager contentsManager,
                   MGDatabaseManager databaseManager,
                   OnlineContentsItemCache itemCache,
                   ReentrantReadWriteLock.ReadLock readLock,
                   ReentrantReadWriteLock.WriteLock writeLock,
                   MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer) {
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.itemCache = itemCache;
        this.readLock = readLock;
        this.writeLock = writeLock;
        this.coverBitmapRenderer = coverBitmapRenderer;
    }

    /**
     * JSON ファイルに記されたコンテント情報をコンテントリストに追加し、ローカルDBに保存します。
     * 読み込んだファイルは処理後に削除します。
     * @param jsonFilePath コンテント情報を記した JSON ファイルのパス
     * @param cancellable キャンセルされたかどうかを返すオブジェクト
     * @return 処理結果
     */
    final MGContentsManager.UpdateDbResult addContentsList(
            String jsonFilePath,
            MGTaskManager.Cancellable cancellable,
            boolean listPositionModifier,
            int listPositionIndex,
            ContentsAdditionProcess process,
            ArrayList<String> list) {

        // A null path returns before the try block below, so no file is deleted in this case.
        if (jsonFilePath == null) {
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        }

        // 空の場合で処理を分けます。
        if (jsonFilePath.equals("empty_v1_json")) {
            // The "empty_v1_json" marker is not a file. Only the list-database step runs, through
            // ContentsV1ToolRunner, with listPositionModifier passed as its overwrite flag.
            // Because this branch returns before the try block, no deletion is attempted.
            MGDatabaseManager.WriteTransactinableRunner erd = new ContentsV1ToolRunner(this,
                    process, listPositionIndex, listPositionModifier);

            MGContentsManager.UpdateDbResult result = contentsManager.runDbTransaction(erd);
            if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
                // 途中に失敗がある場合
                return result;
            }
            // On success this path reports RESULT_OK_RECEIVE_CONTENT_EMPTY instead of RESULT_OK,
            // so the caller can tell that no contents were received.
            return MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
        }

        // jsonファイルを読み込み解析し，DBに格納します．
        MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_OK;

        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new BufferedReader(new FileReader(jsonFilePath)));

            // The top-level value must be an object. Otherwise beginObject throws
            // IllegalStateException, which the catch below turns into RESULT_NG.
            jsonReader.beginObject();
            try {
                while(jsonReader.hasNext()) {
                    String name = jsonReader.nextName();

                    // The version and language keys are read past without being checked.
                    if (name.equals("json_version")) {
                        jsonReader.skipValue();
                        continue;
                    }

                    if (name.equals("languages")) {
                        jsonReader.skipValue();
                        continue;
                    }

                    // The "contents" key may appear at any position among the object's keys. Every
                    // other key is skipped after the check.
                    if (name.equals("contents")) {
                        boolean isCheckForEmpty = true;
                        boolean isFirst = true;

                        // cacheLimit 件ずつ読み込む
                        jsonReader.beginArray();
                        try {
                            ArrayList<Object> tmpContentList = null;
                            while(jsonReader.hasNext()){
                                // Each pass of the outer loop fills one batch. For example, if
                                // cacheLimit were 100 and the array held 250 entries, there would
                                // be batches of 100, 100 and 50, giving three saves. Only the
                                // first of them is made with isFirst true.
                                if (tmpContentList == null) tmpContentList = new ArrayList<>();
                                for (int count = 0; count < cacheLimit && jsonReader.hasNext(); count++) {
                                    // Each array element must be a JSON object. Any other element
                                    // makes Gson throw JsonSyntaxException, which ends the whole
                                    // call with RESULT_NG.
                                    tmpContentList.add(gson.fromJson(jsonReader, mapType));
                                    isCheckForEmpty = false;
                                }

                                // cacheLimit 件とった後に DB に保存する．
                                if (isFirst) {
                                    // isFirst を指定して，DB 内のデータを削除可能にする．
                                    result = saveContents(tmpContentList, cancellable, listPositionModifier, listPositionIndex, list, true, process);
                                    isFirst = false;
                                } else {
                                    result = saveContents(tmpContentList, cancellable, listPositionModifier, listPositionIndex, list, false, process);
                                }

                                // The first failing or cancelled batch ends the import. Earlier
                                // batches stay stored, because each one ran in its own
                                // transaction.
                                if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
                                    return result;
                                }

                                // The list is dropped so the next pass starts a fresh batch and
                                // the previous batch's maps can be collected.
                                tmpContentList = null;
                            }
                        }  finally {
                            // The closing bracket is consumed only when the array was read to its
                            // end. After an early return the reader is left inside the array and
                            // is simply closed below. An IOException from peek here reaches the
                            // outer catch.
                            if (jsonReader.peek() == JsonToken.END_ARRAY) {
                                jsonReader.endArray();
                            }
                        }

                        // コンテントが一件も無い場合
                        if (isCheckForEmpty) {
                            ArrayList<Object> tmpContentList = new ArrayList<>();
                            // isFirst を指定して，DB 内のデータを削除可能にする．
                            result = saveContentsAndDb(tmpContentList, listPositionModifier, listPositionIndex,
                                    list, true, new ArrayList<MGOnlineContentsListItem>(), new HashMap<String, MGOnlineContentsListItemForDBStore>(), process);
                        }
                        // The array has already been consumed, so the skipValue below must not run
                        // for this key.
                        continue;
                    }

                    // その他の値は読み飛ばす
                    jsonReader.skipValue();
                }

            } finally {
                if (jsonReader.peek() == JsonToken.END_OBJECT) {
                    jsonReader.endObject();
                }
            }

            // The result is the outcome of the last save. If the file has no "contents" key, it
            // stays RESULT_OK.
            return result;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        } catch (JsonIOException e) {
            e.printStackTrace();
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        } catch (IOException e) {
            e.printStackTrace();
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return MGContentsManager.UpdateDbResult.RESULT_NG;
        } finally {
            // This finally block runs on every exit after the try block is entered, including the
            // early returns inside the batch loop. The reader is closed before the file is
            // deleted.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w("PUBLIS", "ContentsV1Tool :  addV1ContentsListAndDeleteDbIfNecessary() IOException when JsonReaer closes.");
                }
            }

            MGFileManager.deleteRecursively(jsonFilePath); // ファイルの削除が成功するか否かは処理結果に影響しません。
        }
    }

    /**
     * 読み込んだコンテント情報を解析し、リスト及び DB に保存します。
     */
    private MGContentsManager.UpdateDbResult saveContents(
            ArrayList<Object> tmpContentList,
            MGTaskManager.Cancellable cancellable,
            boolean listPositionModifier,
            int listPositionIndex,
            ArrayList<String> list,
            boolean isFirst,
            ContentsAdditionProcess process) {

        // Runs once per batch, before the batch's collections are built.
        System.gc();

        contentsManager.logCheckpoint("1");

        // New formatter and pattern instances are made for each batch. SimpleDateFormat keeps
        // parse state, so these are never shared between calls.
        Pattern versionInDirFileNamePattern = MGContentsManager.createVersionPattern();
        SimpleDateFormat dateFormatOnlyAplhabet = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormatOnlyNumber = DateUtils.getIsoDateFormat();

        // コンテントリストの作成
        ArrayList<MGOnlineContentsListItem> contentsList = new ArrayList<MGOnlineContentsListItem>();
        HashMap<String, MGOnlineContentsListItemForDBStore> contentsStoreList = new HashMap<String, MGOnlineContentsListItemForDBStore>();

        // Cancellation is checked only here, once per batch and before parsing. RESULT_CANCEL
        // stops addContentsList's loop, and the batches already saved are kept.
        if (cancellable != null && cancellable.checkCancelled()) {
            Log.w("PUBLIS", "ContentsV1Tool : saveContents cancelled return UpdateDbResult.RESULT_CANCEL");
            return MGContentsManager.UpdateDbResult.RESULT_CANCEL;
        }

        // parseContents fills contentsList and contentsStoreList. Entries that fail validation
        // appear in neither.
        parseContents(tmpContentList, listPositionIndex, dateFormatOnlyNumber, versionInDirFileNamePattern, contentsList, contentsStoreList);

        // DB,List 追加処理
        return saveContentsAndDb(tmpContentList, listPositionModifier, listPositionIndex, list, isFirst, contentsList, contentsStoreList, process);
    }

    /**
     * The list step must run before the DB step. processItems copies cached purchase and download
     * state into the DB records in contentsStoreList, and only afterwards does onContentsDatabase
     * write those records.
     */
    private MGContentsManager.UpdateDbResult saveContentsAndDb(
            ArrayList<Object> tmpContentList,
            boolean listPositionModifier,
            int listPositionIndex,
            ArrayList<String> list,
            boolean isFirst,
            List<MGOnlineContentsListItem> contentsList,
            Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList,
            ContentsAdditionProcess process) {

        MGContentsManager.UpdateDbResult result;
        // The list step is always given false for listPositionModifier, whatever the caller
        // passed. The DB step below receives the caller's value.
        result = saveContentsToList(false, listPositionIndex, list, isFirst, contentsList, contentsStoreList, process);
        if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
            return result;
        }
        result = saveContentsToDb(listPositionModifier, isFirst, contentsStoreList, list, process);
        if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
            return result;
        }

        // Only a batch with no raw entries gives RESULT_OK_RECEIVE_CONTENT_EMPTY. A batch whose
        // entries were all rejected by parseContents still returns RESULT_OK.
        if (tmpContentList.isEmpty()) {
            return MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
        }
        return MGContentsManager.UpdateDbResult.RESULT_OK;
    }

    /**
     * contents を contentsList と contentsStoreList に変換します。
     * 必要な値が欠けているコンテントは読み飛ばします。
     */
    private void parseContents(
            ArrayList<Object> tmpContentList,
            int listPositionIndex,
            SimpleDateFormat dateFormatOnlyNumber,
            Pattern versionInDirFileNamePattern,
            ArrayList<MGOnlineContentsListItem> contentsList,
            HashMap<String, MGOnlineContentsListItemForDBStore> contentsStoreList
    ) {

        // An entry is skipped with continue when a required value is missing or empty. The
        // required values are content_id, name, a cover URL, price, currency, and a product id
        // unless the price text is "0". Episodes also need a PPV coin price, and a present
        // "images" object must be complete.
        for(Object contentObject: tmpContentList){
            Map<String, Object> contentMap = (Map<String, Object>)contentObject;

            // コンテントID
            String contentId = null;
            if(contentMap.get("content_id") != null) {
                contentId = (String)contentMap.get("content_id");
                if (contentId.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() contents id length is 0 cid=" + contentId);
                    continue;
                }
            } else {
                // content_id is absent here, so the log always shows cid=null.
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() contents id not found cid=" + contentId);
                continue;
            }

            // sub_contents を含まず latest_versions を含む場合はそこからバージョンとフォーマットを得る
            // それ以外はバージョン "1.0.0"、フォーマット 1 とする
            String vformat = null;
            String version = null;
            int format = 1;
            // Only entries without sub_contents take a version from latest_versions. The first
            // key, in SLIM_CONFIG.epubFormats order, that has a value is used. Its number is
            // truncated with intValue before formatting; for example, 3.0 gives 3. That key also
            // decides the format code.
            if (contentMap.get("sub_contents") == null && contentMap.get("latest_versions") != null) {
                Map<String, Object> latestVersions = (Map<String, Object>)contentMap.get("latest_versions");

                // 最初に見つかったフォーマットのキーを使う
                for (String key : SLIM_CONFIG.epubFormats) {
                    if (latestVersions.get(key) != null) {
                        vformat = key;
                        break;
                    }
                }

                if (vformat == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() vformat == null cid=" + contentId);
                    continue;
                }

                if (latestVersions.get(vformat) == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() version == null cid=" + contentId);
                    continue;
                }

                Double version_bed = (Double)latestVersions.get(vformat);
                version = MGContentsManager.formatVersion(version_bed.intValue(),
                        versionInDirFileNamePattern);
                if (version == null || version.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() content_version == null or length is 0 cid=" + contentId);
                    continue;
                }

                // version のキーからフォーマットを判断
                format = MGContentsManager.getContentFormatCode(vformat);
            } else {
                // Entries with sub_contents, or without latest_versions, get version "1.0.0" and
                // keep format 1.
                version = "1.0.0";
            }

            // タイトル
            String title = null;
            if(contentMap.get("name") != null) {
                title = (String)contentMap.get("name");
                if (title.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() title length is 0 cid=" + contentId);
                    continue;
                }
            }else {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() title not found cid=" + contentId);
                continue;
            }

            // 説明文 null許容
            String decriptionLong = null;
            if (contentMap.get("description") != null) {
                decriptionLong = (String) contentMap.get("description");
            }

            // 表紙画像URL
            String coverUrl = null;
            // cover_url takes priority, and thumbnail is used only when cover_url is absent. An
            // empty cover_url rejects the entry even if a thumbnail exists.
            if (contentMap.get("cover_url") != null) {
                coverUrl = (String)contentMap.get("cover_url");
                if (coverUrl.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() content_cover_url's length is 0 cid=" + contentId);
                    continue;
                }
            }
            else if (contentMap.get("thumbnail") != null) {
                coverUrl = (String)contentMap.get("thumbnail");
                if (coverUrl.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() content_thumbnail's length is 0 cid=" + contentId);
                    continue;
                }
            } else {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() thumbnail not found cid=" + contentId);
                continue;
            }

            //表紙更新日時
            long coverUrlUpdateDate = 0;
            // Without cover_timestamp the cover update time stays 0.
            if (contentMap.get("cover_timestamp") != null) {
                coverUrlUpdateDate = DateUtils.parseTimestamp((String) contentMap
                        .get("cover_timestamp"));
            }

            // カスタムイメージ
            MGOnlineContentsListItem.CustomImageInfo customImageInfo = null;
            if(contentMap.get("images") != null) {
                Map<String, Object> imageInfoMap = (Map<String, Object>) contentMap.get("images");
                if (imageInfoMap == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() imagesInfo is null");
                    continue;
                }

                String customImageBaseUrl = (String)imageInfoMap.get("base_url");
                List<Object> imageInfoList = (List<Object>)imageInfoMap.get("files");

                if (customImageBaseUrl == null || imageInfoList == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() custom image not exist: baseUrl=" + customImageBaseUrl + ", files=" + imageInfoList);
                    continue;
                }

                // カスタムイメージURLの作成
                StringBuilder customImageUrl = new StringBuilder();
                StringBuilder customImageForSelectUrl = new StringBuilder();
                // Only files named custom_image1.jpg or custom_image2.jpg are used, matched
                // without regard to case. Each URL is built as base_url + "/" + name.
                for (Map<String, Object> object : (List<Map<String, Object>>)(List)imageInfoList) {
                    String fileName = (String)object.get("name");

                    // カスタムイメージ1
                    if ("custom_image1.jpg".equalsIgnoreCase(fileName)) {

                        customImageUrl.append(customImageBaseUrl);
                        customImageUrl.append("/");
                        customImageUrl.append(fileName);
                        continue;
                    }

                    // カスタムイメージ2
                    if ("custom_image2.jpg".equalsIgnoreCase(fileName)) {

                        customImageForSelectUrl.append(customImageBaseUrl);
                        customImageForSelectUrl.append("/");
                        customImageForSelectUrl.append(fileName);
                        continue;
                    }
                }

                // 片方しか存在しない場合は、存在する方を両方に使う
                if (customImageUrl.length() == 0) {
                    customImageUrl = customImageForSelectUrl;
                } else if (customImageForSelectUrl.length() == 0) {
                    customImageForSelectUrl = customImageUrl;
                }

                // カスタムイメージの更新日時
                Date customImageUpdateDate = null;
                try {
                    // The images timestamp is parsed with DateUtils' ISO format. A parse failure
                    // rejects the whole entry, unlike deliver_start_date below.
                    customImageUpdateDate = dateFormatOnlyNumber.parse((String)imageInfoMap.get("timestamp"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV1Tool : parseContents() CustomImage timestamp ParseException: " + e);
                    continue;
                }

                // This rejects entries whose files list contains neither custom image name.
                if (customImageUrl.length() == 0 || customImageForSelectUrl.length() == 0 || customImageUpdateDate == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() CustomImage1 not exist");
                    continue;
                }

                customImageInfo = new MGOnlineContentsListItem.CustomImageInfo(customImageUrl.toString(), customImageForSelectUrl.toString(), customImageUpdateDate);
            }

            // 価格
            String contentPrice = null;
            if (contentMap.get("price") != null) {
                // The price is stored as integer text, truncated; for example, 120.0 becomes
                // "120". This text is compared with "0" later to decide whether a product id is
                // required.
                contentPrice = Integer.toString(((Double) contentMap.get("price")).intValue());
            } else {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() content_price not found cid=" + contentId);
                continue;
            }

            // 通貨
            String currency = null;
            if(contentMap.get("currency") != null) {
                currency = (String)contentMap.get("currency");
            }else {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() currency not found cid=" + contentId);
                continue;
            }

            // JPY 以外の場合は 1
            int foreignCurrency = 0;
            // foreignCurrency becomes 1 for any non-empty code other than "JPY", such as "USD". An
            // empty code rejects the entry.
            if (currency.length() != 0) {
                if (!currency.equals("JPY")) {
                    foreignCurrency = 1;
                }
            } else {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() currency's length is 0 cid=" + contentId);
                continue;
            }

            // コイン価格 null許容
            String contentPriceInCoin = null;
            if (contentMap.get("price_in_coin") != null) {
                contentPriceInCoin = Integer.toString(((Double) contentMap.get("price_in_coin")).intValue());
            }

            // 読了報酬コイン null許容
            String contentRewardCoinOfReading = null;
            if (contentMap.get("reward_coin_of_reading") != null) {
                contentRewardCoinOfReading = Integer.toString(
                        ((Double) contentMap.get("reward_coin_of_reading")).intValue());
            }

            // PPV 用コイン価格 null許容
            String contentPriceInCoinForPpv = null;
            if (contentMap.get("price_in_coin_for_ppv") != null) {
                contentPriceInCoinForPpv = Integer.toString(((Double) contentMap.get("price_in_coin_for_ppv")).intValue());
            }

            // タグ
            ArrayList<MGOnlineContentsListItem.TagGroup> tagGroupList = new ArrayList<MGOnlineContentsListItem.TagGroup>();

            if (contentMap.get("tags") != null) {
                // キーは大文字小文字を区別せずに TagGroupType のキーと照合する
                Map<String, Object> tags = (Map<String, Object>)contentMap.get("tags");
                ArrayList<String> tagsKey = new ArrayList<String>(tags.keySet());

                // Groups are tried in SLIM_CONFIG.searchTagGroups order, so tagGroupList follows
                // that order rather than the JSON's. The first JSON key matching without regard to
                // case is used. A JSONException from addTagGroups is only printed, and the group
                // is still added with whatever was filled in.
                for (SLIM_CONFIG.TagGroupType tgt : SLIM_CONFIG.searchTagGroups) {
                    String targetKey = tgt.toKey();
                    String findKey = null;
                    for (String key : tagsKey) {
                        if (targetKey.equalsIgnoreCase(key)) {
                            findKey = key;
                            break;
                        }
                    }

                    if (findKey != null) {
                        ArrayList<MGOnlineContentsListItem.TagGroupInfo> tgilist = new ArrayList<MGOnlineContentsListItem.TagGroupInfo>();
                        Map tagMap = (Map) tags.get(findKey);
                        try {
                            contentsManager.addTagGroups(tagMap, tgilist);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MGOnlineContentsListItem.TagGroup tagGroupType = new MGOnlineContentsListItem.TagGroup(tgt,tgilist);

                        tagGroupList.add(tagGroupType);
                    }
                }
            }

            // 作者 (空文字は null とする)
            String author = null;
            // An empty author is stored as null rather than as "".
            if (contentMap.get("author") != null) {
                author = (String)contentMap.get("author");
                if (author.length() == 0) {
                    author = null;
                }
            }

            // author2 (検索用に変換)
            String author2 = null;
            if (contentMap.get("author2") != null) {
                author2 = (String)contentMap.get("author2");
                // author2 and name2 are stored in the form SearchUtils.toSearchKey returns, not as
                // received.
                author2 = SearchUtils.toSearchKey(author2);
            }

            // name2 (検索用に変換)
            String titleKana = null;
            if (contentMap.get("name2") != null) {
                titleKana = (String)contentMap.get("name2");
                titleKana = SearchUtils.toSearchKey(titleKana);
            }

            // ジャンル
            String contentAttribute = null;
            if (contentMap.get("content_genre") != null) {
                contentAttribute = (String)contentMap.get("content_genre");
            }

            // プレビュー閲覧用URL
            String readingPreviewUrl = null;
            if (contentMap.get("preview_url") != null) {
                readingPreviewUrl = (String)contentMap.get("preview_url");
            }

            // 長い説明文
            String contentDecriptionLong = null;
            if (contentMap.get("description2") != null) {
                contentDecriptionLong = (String)contentMap.get("description2");
            }

            // 並び順
            int contentSortCode = 0;
            // A missing sort_code gives 0.
            if (contentMap.get("sort_code") != null) {
                Double sort_code_bed = (Double)contentMap.get("sort_code");
                contentSortCode = sort_code_bed.intValue();
            }

            //配信開始日時
            Date deliverStartDate = null;
            // An unparsable deliver_start_date leaves the date null but keeps the entry.
            if (contentMap.get("deliver_start_date") != null) {
                try {
                    deliverStartDate = dateFormatOnlyNumber
                            .parse((String)contentMap.get("deliver_start_date"));
                } catch (ParseException e) {
                    // date取得失敗はnullとする
                    e.printStackTrace();
                }
            }

            // ProductID (無料の場合のみ省略可)
            String productId = null;

            // An empty product id always rejects the entry. A missing one is allowed only when the
            // price text is exactly "0".
            if (contentMap.get("android_product_id") != null) {
                productId = (String)contentMap.get("android_product_id");

                if (productId.length() == 0) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() product_id's length is 0 cid=" + contentId);
                    continue;
                }
            } else if (!contentPrice.equals("0")) {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() price isn't 0 but product_id not found cid=" + contentId);
                continue;
            }

            // ProductType
            String productType = null;
            if (contentMap.get("itunes_product_type") != null) {
                productType = (String)contentMap.get("itunes_product_type");
            }

            //可視状態
            boolean isEnabled = true;
            // A missing "available" counts as visible.
            if (contentMap.get("available") != null) {
                isEnabled = (Boolean)contentMap.get("available");
            }

            boolean isLookInside = false;
            // Only the value 1 enables look-inside. For example, 1.0 gives true, while 0 or 2
            // gives false.
            if (contentMap.get("look_inside") != null) {
                Double l_bed = (Double)contentMap.get("look_inside");
                isLookInside = l_bed.intValue() == 1 ? true : false;
            }

            // サブ作品一覧
            ArrayList<String> subContents = null;
            if(contentMap.get("sub_contents") != null) {
                subContents = (ArrayList<String>)contentMap.get("sub_contents");
            }

            // v2 形式のサブ作品一覧
            List<MGOnlineContentsListItem.V2StyleSubContents> subContentsV2Style = null;
            if(contentMap.get("sub_contents_in_v2_style") != null) {
                subContentsV2Style = convertV2SubContents(
                        (List<Map<String, Object>>) contentMap.get("sub_contents_in_v2_style")
                );
            }

            // Entries without parent_id get the fixed marker "PARENT_ID_NONE" instead of null.
            String parentContentID = "PARENT_ID_NONE";
            if(contentMap.get("parent_id") != null) {
                parentContentID = (String)contentMap.get("parent_id");
            }

            // 前の巻
            ArrayList<String> previousContents = null;
            if(contentMap.get("previous_contents") != null) {
                previousContents = (ArrayList<String>)contentMap.get("previous_contents");
            }

            // 次の巻
            ArrayList<String> nextContents = null;
            if(contentMap.get("next_contents") != null) {
                nextContents = (ArrayList<String>)contentMap.get("next_contents");
            }

            // シリーズ名
            String serialName = null;
            if(contentMap.get("serial_name") != null) {
                serialName = (String)contentMap.get("serial_name");
            }

            // Pronunciation
            String serialNamePronunction = null;
            if(contentMap.get("serial_name_pronunciation") != null) {
                serialNamePronunction = (String)contentMap.get("serial_name_pronunciation");
            }

            // Abbreviation
            String serialNameAbbreviation = null;
            if(contentMap.get("serial_name_abbreviation") != null) {
                serialNameAbbreviation = (String)contentMap.get("serial_name_abbreviation");
            }

            // 巻番号
            int serialVolume = -1;
            // A missing serial_volume gives -1 here, but 0 in convertV2SubContents.
            if(contentMap.get("serial_volume") != null) {
                Double serialVolume_bed = (Double)contentMap.get("serial_volume");
                serialVolume = serialVolume_bed.intValue();
            }

            // work
            String workIDToken = null;
            if(contentMap.get("work") != null) {
                Map<String, Object> work = (Map<String, Object>) contentMap.get("work");
                if (work.get("work_id_token") != null) {
                    workIDToken = (String) work.get("work_id_token");
                }
            }

            boolean isEpisode = false;
            if(contentMap.get("is_episode") != null) {
                isEpisode = (Boolean)contentMap.get("is_episode");
            }

            boolean isMedal = false;
            if(contentMap.get("medal_available") != null) {
                isMedal = (Boolean)contentMap.get("medal_available");
            }

            // エピソードは PPV 用コイン価格が必須
            if (isEpisode && Strings.isNullOrEmpty(contentPriceInCoinForPpv)) {
                Log.w("PUBLIS", "ContentsV1Tool : parseContents() price_in_coin_for_ppv is null cid=" + contentId);
                continue;
            }

            // リストに追加
            contentsList.add(new MGOnlineContentsListItem(contentId, title, titleKana,
                    coverUrl, coverUrlUpdateDate, customImageInfo, decriptionLong, contentDecriptionLong, contentPrice, foreignCurrency,contentPriceInCoin,contentRewardCoinOfReading,contentPriceInCoinForPpv, version,
                    author, author2, contentAttribute, readingPreviewUrl, contentSortCode, deliverStartDate,
                    productId, productType, parentContentID, tagGroupList, isEnabled, isLookInside,
                    format, listPositionIndex, coverBitmapRenderer , this.databaseManager, subContents, subContentsV2Style, previousContents, nextContents, serialName, serialNamePronunction, serialNameAbbreviation, serialVolume, isEpisode, workIDToken, isMedal, readLock, writeLock));

            // DB格納用データの作成
            MGOnlineContentsListItemForDBStore tmpContent = new MGOnlineContentsListItemForDBStore();

            // The DB record repeats the parsed values in the fields copyFrom uses for them. Purchase
            // and download flags start false and repurchaseInfo null, and the process step
            // overwrites them from any cached item.
            tmpContent.contentsId = contentId;
            tmpContent.title = productId;
            tmpContent.path = productType;
            tmpContent.subTitle = parentContentID;
            tmpContent.thumbnailPath = title;
            tmpContent.thumbnailUrl = titleKana;
            tmpContent.key = coverUrl;
            tmpContent.timestamp = coverUrlUpdateDate;
            tmpContent.customImage = customImageInfo;
            tmpContent.coverUrl = decriptionLong;
            tmpContent.coverText = contentDecriptionLong;
            tmpContent.sourceUrl = contentPrice;
            tmpContent.fileSize = foreignCurrency;
            tmpContent.language = contentPriceInCoin;
            tmpContent.category = contentRewardCoinOfReading;
            tmpContent.status = contentPriceInCoinForPpv;
            tmpContent.isRead = false;
            tmpContent.sortKey = version;
            tmpContent.seriesName = author;
            tmpContent.publisherName = author2;
            tmpContent.imprint = contentAttribute;
            tmpContent.summary = readingPreviewUrl;
            tmpContent.repurchaseInfo = null;
            tmpContent.isEncrypted = isLookInside;
            tmpContent.pageCount = contentSortCode;
            tmpContent.lastOpenedDate = deliverStartDate;
            tmpContent.tagGroups = tagGroupList.toArray(new MGOnlineContentsListItem.TagGroup[0]);
            tmpContent.isFavorite = isEnabled;
            tmpContent.volume = format;
            tmpContent.chapter = listPositionIndex;
            tmpContent.categories = subContents == null ? null : subContents.toArray(new String[0]);
            tmpContent.isIndividualDownload = false;
            tmpContent.isPriorityDownload = false;
            tmpContent.authors = previousContents == null ? null : previousContents.toArray(new String[0]);
            tmpContent.artists = nextContents == null ? null : nextContents.toArray(new String[0]);
            tmpContent.thumbnailText = serialName;
            tmpContent.series = serialNamePronunction;
            tmpContent.edition = serialNameAbbreviation;
            tmpContent.rating = serialVolume;
            tmpContent.isDownloaded = isEpisode;
            tmpContent.copyright = workIDToken;
            tmpContent.isNew = isMedal;
            // Records are keyed by content id. A duplicate id within one batch replaces the
            // earlier record here, while contentsList keeps both items, so both then look up the
            // same later record.
            contentsStoreList.put(tmpContent.contentsId, tmpContent);
        }
    }

    /**
     * No field is required here. Missing strings are passed to the constructor as null, and a
     * missing serial_volume becomes 0.
     */
    private static List<MGOnlineContentsListItem.V2StyleSubContents> convertV2SubContents(List<Map<String, Object>> subContentsInV2Style) {
        List<MGOnlineContentsListItem.V2StyleSubContents> subContentsListV2Style = new ArrayList<>();
        for (Map<String, Object> map: subContentsInV2Style) {
            // 巻番号
            int serialVolume = 0;
            if(map.get("serial_volume") != null) {
                Double serialVolume_bed = (Double)map.get("serial_volume");
                serialVolume = serialVolume_bed.intValue();
            }

            // 表紙更新日時
            Long coverTimestamp = DateUtils.parseTimestamp((String) map.get("cover_timestamp"));
            subContentsListV2Style.add(new MGOnlineContentsListItem.V2StyleSubContents((String) map.get("content_id"), (String) map.get("name"), (String) map.get("name2"), serialVolume, (String) map.get("cover_url"), coverTimestamp));
        }
        return subContentsListV2Style;
    }

    /**
     * process を使ってコンテントをリストに反映します。
     * @return リストへの反映に成功したか否か
     */
    private MGContentsManager.UpdateDbResult saveContentsToList(boolean listPositionModifier, int listPositionIndex
            , ArrayList<String> list, boolean isFirst
            , List<MGOnlineContentsListItem> contentsList, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, ContentsAdditionProcess process
    ) {

        MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_OK;

        // The operation runs through MGContentsManager's static write runner, and the returned int
        // is converted back with fromInt.
        MGContentsManager.ContentsListOperationRunner erd = createContentsListOperation(false, listPositionIndex, list, isFirst, contentsList, contentsStoreList, process);

        result = MGContentsManager.UpdateDbResult.fromInt(MGContentsManager.runContentsListOperationWrite(erd));

        return result;
    }

    /**
     * Listへのデータの登録処理のoperationを作成して返却する
     */
    private MGContentsManager.ContentsListOperationRunner createContentsListOperation(final boolean listPositionModifier, final int listPositionIndex
            , final ArrayList<String> list, final boolean isFirst
            , final List<MGOnlineContentsListItem> contentsList, final Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, final ContentsAdditionProcess process) {
        // Any exception from processItems is caught and reported as RESULT_NG, so a failure in the
        // list step becomes a result code instead of propagating.
        return new MGContentsManager.ContentsListOperationRunner() {

            @Override
            public final int run(final List<MGOnlineContentsListItem> map) {
                boolean result = true;
                /* エラー処理 */
                try {
                    result = process.processItems(listPositionModifier, contentsList, contentsStoreList, list);
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV1Tool : addContentToListOperation exception received" + e);
                    result = false;
                }
                return MGContentsManager.UpdateDbResult.toInt(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);

            }
        };

    }

    /**
     * ローカルDBの更新処理を行います。
     */
    private MGContentsManager.UpdateDbResult saveContentsToDb(boolean listPositionModifier, boolean isFirst, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, ArrayList<String> list, ContentsAdditionProcess process) {
        // The process's onContentsDatabase runs inside a write transaction started by
        // contentsManager, and its outcome becomes this method's result.
        MGDatabaseManager.WriteTransactinableRunner erd = createContentsDbTransaction(listPositionModifier, isFirst, contentsStoreList, list, process);

        return contentsManager.runDbTransaction(erd);
    }
    /**
     * DB更新処理を行うためのDB transactionを作成して返却する
     */
    private MGDatabaseManager.WriteTransactinableRunner createContentsDbTransaction(final boolean listPositionModifier
            , final boolean isFirst, final Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, final ArrayList<String> list, final ContentsAdditionProcess process) {
        // Only SQLException is caught here, so other exceptions propagate out of run. The process
        // itself must call setTransactionSuccessful, as the add and lookup processes do.
        return new MGDatabaseManager.WriteTransactinableRunner() {
            @Override
            public final int run(SQLiteDatabase db) {
                boolean result = true;
                try {
                    result = process.onContentsDatabase(db, listPositionModifier, isFirst, contentsStoreList);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation SQLException received" + e);
                    result = false;
                }
                return MGContentsManager.UpdateDbResult.toInt(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);
            }
        };

    }

    /**
     * Stores parsed items as temp contents.
     */
    class TempContentsAdditionProcess extends ContentsAdditionBaseProcess {

        private TempContentsAdditionProcess(){};

        @Override
        protected final void applyItem(MGOnlineContentsListItem item) {
            MGContentsManager.putPendingItem(item.contentId, item);
        }
    }

    /**
     * Same as the temp process, except that each item goes into the downloading items.
     */
    class DownloadingContentsAdditionProcess extends ContentsAdditionBaseProcess {
        private DownloadingContentsAdditionProcess(){};

        @Override
        protected final void applyItem(MGOnlineContentsListItem item) {
            MGContentsManager.putDownloadingItem(item.contentId, item);
        }
    }

    /**
     * Same as the temp process, except that each item is cached through cacheItemIfAbsent.
     */
    class AdvanceGetContentsAdditionProcess extends ContentsAdditionBaseProcess {
        private AdvanceGetContentsAdditionProcess(){};

        @Override
        protected final void applyItem(MGOnlineContentsListItem item) {
            MGContentsManager.cacheItemIfAbsent(item.contentId, item);
        }
    }

    /**
     * Strategy used by ContentsV1Tool. processItems runs in the list operation and
     * onContentsDatabase in the DB transaction, once per batch. onListDatabase runs only on the
     * empty-file path, through ContentsV1ToolRunner. A false return becomes RESULT_NG.
     */
    protected static interface ContentsAdditionProcess {
        boolean processItems(boolean listPositionModifier, List<MGOnlineContentsListItem> contentsList, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, ArrayList<String> list);
        boolean onListDatabase(SQLiteDatabase db, int listPositionIndex, boolean isDatabaseOverwrite);
        boolean onContentsDatabase(SQLiteDatabase db, boolean listPositionModifier, boolean isDatabaseOverwrite, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList);
    }

    /**
     * Both database callbacks return true without using db. Subclasses therefore store nothing and
     * do not mark the transaction successful.
     */
    abstract class ContentsAdditionBaseProcess implements ContentsAdditionProcess {

        protected abstract void applyItem(MGOnlineContentsListItem item);


        /**
         * 同じコンテントが既に保持されていれば、その状態を引き継いでから applyItem を呼びます。
         */
        @Override
        public final boolean processItems(boolean listPositionModifier, List<MGOnlineContentsListItem> contentsList, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList, ArrayList<String> list) {
            for(MGOnlineContentsListItem item: contentsList) {
                // Lookup order is cached, then downloading, then saved items. The first hit is
                // used and is not removed from its store.
                MGOnlineContentsListItem oldCachedContent = MGContentsManager.getCachedItem(item.contentId);

                if (oldCachedContent == null) {
                    oldCachedContent = MGContentsManager.getDownloadingItem(item.contentId);
                }

                if (oldCachedContent == null) {
                    oldCachedContent = MGContentsManager.getSavedItem(item.contentId);
                }

                if (oldCachedContent != null) {
                    item.subscribed = oldCachedContent.subscribed;
                    item.repurchaseInfo = oldCachedContent.repurchaseInfo;
                    item.isPriorityDownload = oldCachedContent.isPriorityDownload;
                    item.isIndividualDownload = oldCachedContent.isIndividualDownload;
                    item.extraCoinUsable = oldCachedContent.extraCoinUsable;
                    // The purchase date, kind and parent come from the cached item and override
                    // the freshly parsed values.
                    item.lastUpdated = oldCachedContent.lastUpdated;
                    item.kind = oldCachedContent.kind;
                    item.setParentId(oldCachedContent.getParentIdText());
                    item.setCoverRenderer(oldCachedContent.getCoverRenderer());
                    item.count = oldCachedContent.count;
                    item.aggregated = oldCachedContent.aggregated;
                    item.multiPart = oldCachedContent.multiPart;
                    item.setPriceText(oldCachedContent.getPriceText());
                    item.setCodeText(oldCachedContent.getCodeText());
                    item.progress = oldCachedContent.progress;
                    item.downloadCount = oldCachedContent.downloadCount;
                }

                // applyItem runs for every item, whether or not a previous copy was found.
                applyItem(item);
            }
            return true;
        }

        @Override
        public final boolean onListDatabase(SQLiteDatabase db, int listPositionIndex, boolean isDatabaseOverwrite) {
            return true;
        }

        @Override
        public final boolean onContentsDatabase(SQLiteDatabase db, boolean listPositionModifier, boolean isDatabaseOverwrite, Map<String, MGOnlineContentsListItemForDBStore> contentsStoreList) {
            return true;
        }
    }
}
