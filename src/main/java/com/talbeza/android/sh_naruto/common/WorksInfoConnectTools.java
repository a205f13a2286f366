/*
 * Converts raw UTF-8 byte responses from the works information API into the app's model objects.
 * Each public parse method follows the same path: reject null input with a log entry, decode the
 * bytes as UTF-8, hand the string to a private Gson helper, then copy fields from the Gson-bound
 * classes into WorksInfo or store model objects. Null input, a decoding failure and malformed JSON
 * all end in a null return rather than a thrown exception, so callers must tell null apart from an
 * empty list. The methods keep no shared state, and each helper builds its own Gson instance per
 * call, so calls may come in any order.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.connect.gson.RankingDataForGson;
import com.talbeza.android.sh_naruto.common.connect.gson.SeriesEndDataForGson;
import com.talbeza.android.sh_naruto.common.connect.gson.WorkDataForGson;
import com.talbeza.android.sh_naruto.common.connect.gson.WorkDataShowForGson;
import com.talbeza.android.sh_naruto.common.connect.gson.WorkEpisodeForGson;
import com.talbeza.android.sh_naruto.common.connect.gson.WorkVolumeForGson;
import com.talbeza.android.sh_naruto.store.model.RankingData;
import com.talbeza.android.sh_naruto.store.model.RankingItem;
import com.talbeza.android.sh_naruto.store.model.SeriesEndItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 作品情報取得APIのコネクトツール
 */
public class WorksInfoConnectTools {
    /**
     * Each constant carries a fixed integer code: 0 for not purchased, 1 for purchased and 2 for
     * free.
     */
    public enum PurchaseStatus {
        NOT_PURCHASED(0),
        PURCHASED(1),
        FREE(2),;

        private final int code;

        private PurchaseStatus(final int code) {
            this.code = code;
        }
    }

    /**
     * Builds one WorkData per entry of the works list response. It returns null for null input, a
     * decoding or parse failure, or an empty works array, so a successful call never yields an
     * empty list. Only the fields this response carries are filled; the other constructor slots
     * get null or 0.
     */
    public static List<WorksInfo.WorkData> parseWorkDataJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataJson() dataSrc is null.");
            return null;
        }

        String json;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch branch is not
            // expected to run, but it still ends the parse with null.
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        WorkDataForGson workDataForGson = toWorkDataForGson(json);
        // An empty works array is treated the same as a failed parse, so callers see null rather
        // than an empty result.
        if(workDataForGson == null || workDataForGson.works.size() <= 0) {
            return null;
        }

        List<WorkDataForGson.Works> worksList = workDataForGson.works;
        List<WorksInfo.WorkData> workDataList = new ArrayList<WorksInfo.WorkData>(worksList.size());

        for(WorkDataForGson.Works works : worksList) {
            // Empty strings are turned into null here and in the lines below, so downstream code
            // only has to test for null to know a value is absent.
            String title  = (works.title != null && ! works.title.isEmpty()) ? works.title : null;
            String title_pronunciation = (works.title_pronunciation != null && ! works.title_pronunciation.isEmpty()) ? works.title_pronunciation : null;
            String description = (works.description != null && ! works.description.isEmpty()) ? works.description : null;
            boolean concluded = works.concluded;
            // The nested image object is checked before its url, because the response may omit the
            // whole object and not just the url.
            String landscape_image_url = (works.landscape_image != null && works.landscape_image.url != null && ! works.landscape_image.url.isEmpty())
                    ? works.landscape_image.url : null;
            String colorWorkIdToken = (works.custom_fields.color_work_id_token != null && ! works.custom_fields.color_work_id_token.isEmpty())
                    ? works.custom_fields.color_work_id_token : null;
            String monochromeWorkIdToken = (works.custom_fields.monochrome_work_id_token != null && ! works.custom_fields.monochrome_work_id_token.isEmpty())
                    ? works.custom_fields.monochrome_work_id_token : null;
            String shareStringNaruto = (works.custom_fields.share_string != null && ! works.custom_fields.share_string.isEmpty())
                    ? works.custom_fields.share_string : null;
            String bottomBannerUrl = (works.custom_fields.bottom_banner_url != null && ! works.custom_fields.bottom_banner_url.isEmpty())
                    ? works.custom_fields.bottom_banner_url : null;
            // This response's flag comes from show_list_from_1st_for_hanadan, while the detail
            // parse fills the same constructor slot from show_list_from_1st.
            boolean hanadanCustomListFrom1st = works.custom_fields.show_list_from_1st_for_hanadan;
            String adGdfpPrerollNarutoAndroid = (works.custom_fields.ad_gdfp_preroll_naruto_android != null && ! works.custom_fields.ad_gdfp_preroll_naruto_android.isEmpty())
                    ? works.custom_fields.ad_gdfp_preroll_naruto_android : null;
            String adGdfpTopNarutoAndroid = (works.custom_fields.ad_gdfp_top_naruto_android != null && ! works.custom_fields.ad_gdfp_top_naruto_android.isEmpty()) 
                    ? works.custom_fields.ad_gdfp_top_naruto_android : null;
            
            // Arguments are positional: the leading null is the work id token, the two author
            // slots stay null, image3, catchphrase, overlay banner and image url are null, and the
            // episode count is 0, because this list response does not supply them.
            workDataList.add(new WorksInfo.WorkData(
                    null,
                    title,
                    title_pronunciation,
                    description,
                    concluded,
                    landscape_image_url,
                    null, //Authors
                    null, //Authors
                    colorWorkIdToken,
                    monochromeWorkIdToken,
                    shareStringNaruto,
                    bottomBannerUrl,
                    null, //image3_url
                    null, //catchphrase
                    null, //overlayBanner
                    null, //image_url
                    0, //episodeCount
                    hanadanCustomListFrom1st,
                    adGdfpPrerollNarutoAndroid,
                    adGdfpTopNarutoAndroid));
        }
        return workDataList;
    }

    /**
     * Builds a single WorkData from the work detail response, filling every constructor slot,
     * including the work id token, both author lists and the episode count. It returns null for
     * null input, a decoding failure or a parse failure.
     */
    public static WorksInfo.WorkData parseWorkDataShowJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataShowJson() dataSrc is null.");
            return null;
        }

        String json;
        try {
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        WorkDataShowForGson workDataShowForGson = toWorkDataShowForGson(json);

        if(workDataShowForGson == null) {
            return null;
        }

        String workIdToken  = (workDataShowForGson.work_id_token != null && ! workDataShowForGson.work_id_token.isEmpty()) ? workDataShowForGson.work_id_token : null;
        String title  = (workDataShowForGson.title != null && ! workDataShowForGson.title.isEmpty()) ? workDataShowForGson.title : null;
        String title_pronunciation = (workDataShowForGson.title_pronunciation != null && ! workDataShowForGson.title_pronunciation.isEmpty()) ? workDataShowForGson.title_pronunciation : null;
        String description = (workDataShowForGson.description != null && ! workDataShowForGson.description.isEmpty()) ? workDataShowForGson.description : null;
        boolean concluded = workDataShowForGson.concluded;
        String landscape_image_url = (workDataShowForGson.landscape_image != null && workDataShowForGson.landscape_image.url != null && ! workDataShowForGson.landscape_image.url.isEmpty())
                ? workDataShowForGson.landscape_image.url : null;
        // The two author lists are filled in step, so index i in both refers to the same author;
        // names are copied as-is, without the empty-to-null rule used for the other strings.
        List<String> authors = new ArrayList<String>();
        List<String> authors_kana = new ArrayList<String>();
        for(WorkDataShowForGson.Authors contents : workDataShowForGson.authors) {
            authors.add(contents.name);
            authors_kana.add(contents.name_kana);
        }
        String colorWorkIdToken = (workDataShowForGson.custom_fields.color_work_id_token != null && ! workDataShowForGson.custom_fields.color_work_id_token.isEmpty())
                ? workDataShowForGson.custom_fields.color_work_id_token : null;
        String monochromeWorkIdToken = (workDataShowForGson.custom_fields.monochrome_work_id_token != null && ! workDataShowForGson.custom_fields.monochrome_work_id_token.isEmpty())
                ? workDataShowForGson.custom_fields.monochrome_work_id_token : null;
        // The share string slot is filled from share_string_jumpplus here, while the list parse
        // fills the same slot from share_string.
        String shareStringJumpplus = (workDataShowForGson.custom_fields.share_string_jumpplus != null && ! workDataShowForGson.custom_fields.share_string_jumpplus.isEmpty())
                ? workDataShowForGson.custom_fields.share_string_jumpplus : null;
        String bottomBannerUrl = (workDataShowForGson.custom_fields.bottom_banner_url != null && ! workDataShowForGson.custom_fields.bottom_banner_url.isEmpty())
                ? workDataShowForGson.custom_fields.bottom_banner_url : null;
        String image3_url = (workDataShowForGson.image3 != null && workDataShowForGson.image3.url != null && ! workDataShowForGson.image3.url.isEmpty())
                ? workDataShowForGson.image3.url : null;
        String catchphrase = (workDataShowForGson.custom_fields.catchphrase != null && ! workDataShowForGson.custom_fields.catchphrase.isEmpty())
                ? workDataShowForGson.custom_fields.catchphrase : null;
        String overlayBanner = (workDataShowForGson.custom_fields.overlay_banner_url != null && ! workDataShowForGson.custom_fields.overlay_banner_url.isEmpty())
                ? workDataShowForGson.custom_fields.overlay_banner_url : null;
        // The episode count is copied straight from the parsed int, with no range check.
        int episodeCount = workDataShowForGson.episode_count;
        String image_url = (workDataShowForGson.image != null && workDataShowForGson.image.url != null && ! workDataShowForGson.image.url.isEmpty())
                ? workDataShowForGson.image.url : null;
        boolean showListFrom1st = workDataShowForGson.custom_fields.show_list_from_1st;
        String adGdfpPrerollNarutoAndroid = (workDataShowForGson.custom_fields.ad_gdfp_preroll_naruto_android != null && ! workDataShowForGson.custom_fields.ad_gdfp_preroll_naruto_android.isEmpty())
                ? workDataShowForGson.custom_fields.ad_gdfp_preroll_naruto_android : null;
        String adGdfpTopNarutoAndroid = (workDataShowForGson.custom_fields.ad_gdfp_top_naruto_android != null && ! workDataShowForGson.custom_fields.ad_gdfp_top_naruto_android.isEmpty())
                ? workDataShowForGson.custom_fields.ad_gdfp_top_naruto_android : null;

        return new WorksInfo.WorkData(
                workIdToken,
                title,
                title_pronunciation,
                description,
                concluded,
                landscape_image_url,
                authors,
                authors_kana,
                colorWorkIdToken,
                monochromeWorkIdToken,
                shareStringJumpplus,
                bottomBannerUrl,
                image3_url,
                catchphrase,
                overlayBanner,
                image_url,
                episodeCount,
                showListFrom1st,
                adGdfpPrerollNarutoAndroid,
                adGdfpTopNarutoAndroid);
    }

    /**
     * Parses the works list JSON with a fresh Gson instance. JsonSyntaxException is a subclass of
     * JsonParseException, so it is caught first, and both kinds of failure are printed and turned
     * into null.
     */
    private static WorkDataForGson toWorkDataForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, WorkDataForGson.class);
        } catch(JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same contract as the list helper, but the catch blocks fall through to the single null
     * return at the end instead of returning inside each catch.
     */
    private static WorkDataShowForGson toWorkDataShowForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, WorkDataShowForGson.class);
        } catch(JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds EpisodeData entries from the episode list response and skips any content whose
     * price_in_coin_for_ppv is missing. It returns null for null input or a decoding or parse
     * failure, and an empty list when no content passes the price filter.
     */
    public static List<WorksInfo.EpisodeData> parseWorksEpisodeListJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksEpisodeListJson() dataSrc is null.");
            return null;
        }

        // The list is created before decoding, so on a decoding or parse failure it is simply
        // discarded and null is returned instead.
        List<WorksInfo.EpisodeData> episodeList = new ArrayList<WorksInfo.EpisodeData>();

        String json;
        try {
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        WorkEpisodeForGson workEpisodeForGson = toWorkEpisodeForGson(json);
        if(workEpisodeForGson == null) {
            return null;
        }

        // The page totals belong to the whole response, but each EpisodeData built below gets its
        // own copy of them.
        int totalEntries = workEpisodeForGson.total_entries;
        int totalPages = workEpisodeForGson.total_pages;

        for(WorkEpisodeForGson.EpisodeContents contents : workEpisodeForGson.contents) {
            String contentId = contents.content_id;
            String coverUrl = contents.cover_url;
            int serialVolume = contents.serial_volume;
            String name = contents.name;
            // The price is kept boxed so that a missing value stays null and can be told apart
            // from a price of 0 in the filter below.
            Integer priceInCoin = contents.price_in_coin_for_ppv;
            boolean isNewItem = contents.is_new;
            boolean isFree = contents.is_free;
            String freeToPpvUntil = contents.free_to_ppv_until;
            String updateNotificationDate = contents.update_notification_date;
            int rewardCoinOfReading = contents.reward_coin_of_reading;
            WorkEpisodeForGson.Tags tags = contents.tags;
            // Only the first key of the ca_url_link map, in its iteration order, is used as the
            // URL; the map's values are ignored, and a missing or empty map gives null.
            String caUrl = (tags != null && tags.ca_url_link != null && tags.ca_url_link.size() != 0) ? (String)tags.ca_url_link.keySet().toArray()[0] : null;
            if (priceInCoin != null) {
                //priceInCoin == null のコンテンツは読み込まない
                int lBracketIndex = name.indexOf("[");
                int rBracketIndex = name.indexOf("]");
                String subTitle;
                String workTitle;
                // The name is split around its first "[" and first "]". For example, "Saga
                // [Ep1]Start" has "[" at 5 and "]" at 9, giving subTitle "Ep1" and workTitle
                // "Start", and any text before "[" is dropped. A name lacking either bracket keeps
                // subTitle null and uses the whole name as workTitle.
                if(lBracketIndex < 0 || rBracketIndex < 0) {
                    //[サブタイトル]の形式でなければ
                    subTitle = null;
                    workTitle = name;
                } else {
                    subTitle = name.substring(lBracketIndex + 1, rBracketIndex);
                    workTitle = name.substring(rBracketIndex + 1);
                }
                // The unsplit name is passed as well, alongside the derived subtitle and work
                // title, and the boxed price is unboxed here only after the null check above.
                episodeList.add(new WorksInfo.EpisodeData(
                        totalEntries,
                        totalPages,
                        serialVolume,
                        contentId,
                        coverUrl,
                        subTitle,
                        workTitle,
                        priceInCoin.intValue(),
                        isNewItem,
                        isFree,
                        freeToPpvUntil,
                        updateNotificationDate,
                        rewardCoinOfReading,
                        name,
                        caUrl));
            }
        }
        return episodeList;
    }

    /**
     * Parses the episode list JSON with a fresh Gson instance and returns null, after printing the
     * stack trace, on either JSON exception.
     */
    private static WorkEpisodeForGson toWorkEpisodeForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, WorkEpisodeForGson.class);
        } catch(JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one VolumeData per content entry with no filtering, so an empty contents array gives
     * an empty list. It returns null for null input or a decoding or parse failure. Unlike the
     * episode parse, it copies only the page total.
     */
    public static List<WorksInfo.VolumeData> parseWorksVolumeListJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksVolumeListJson() is null.");
            return null;
        }

        List<WorksInfo.VolumeData> volumeList = new ArrayList<WorksInfo.VolumeData>();

        String json;
        try {
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        WorkVolumeForGson workVolumeForGson = toWorkVolumeForGson(json);
        if(workVolumeForGson == null) {
            return null;
        }

        int totalPages = workVolumeForGson.total_pages;

        for(WorkVolumeForGson.VolumeContents contents : workVolumeForGson.contents) {
            String contentId = contents.content_id;
            String coverUrl = contents.cover_url;
            int serialVolume = contents.serial_volume;
            String name = contents.name;
            // The volume price is read as a primitive int, so there is no missing-price case to
            // filter here as there is for episodes.
            int priceInCoin = contents.price_in_coin;

            volumeList.add(new WorksInfo.VolumeData(totalPages, contentId, coverUrl, serialVolume, name, priceInCoin));
        }

        return volumeList;
    }

    /**
     * Parses the volume list JSON with a fresh Gson instance and returns null, after printing the
     * stack trace, on either JSON exception.
     */
    private static WorkVolumeForGson toWorkVolumeForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, WorkVolumeForGson.class);
        } catch(JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds RankingData from the ranking response. It returns null for null input, a decoding or
     * parse failure, or a missing works array. Each work becomes a RankingItem whose authors are
     * joined into one string.
     */
    public static RankingData parseRankingDataJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseRankingDataJson() dataSrc is null.");
            return null;
        }

        String json;
        try {
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        RankingDataForGson rankingDataForGson = toRankingDataForGson(json);
        if(rankingDataForGson == null) {
            return null;
        }
        List<RankingDataForGson.Works> worksList = rankingDataForGson.works;
        // Unlike the episode and volume parses, a missing works array is checked for and ends the
        // parse with null.
        if(worksList == null) {
            return null;
        }

        int totalEntries = rankingDataForGson.total_entries;
        int totalPages = rankingDataForGson.total_pages;

        List<RankingItem> rankingItemList = new ArrayList<RankingItem>();
        for(RankingDataForGson.Works works : worksList) {
            // The image URL is taken only when the image object is present; no empty-string check
            // is done for it, for the token or for the title.
            String imageUrl = works.image == null ? null : works.image.url;
            String workIdToken = works.work_id_token;
            String title = works.title;

            StringBuilder authorNameBuilder = new StringBuilder();
            for(RankingDataForGson.Authors authors : works.authors) {
                // A separator is added only once the builder already holds text, so names are
                // joined with "/" between them. For example, authors "A" and "B" give "A/B", and a
                // single author gives just "A".
                if(!authorNameBuilder.toString().isEmpty()) {
                    authorNameBuilder.append("/");
                }
                authorNameBuilder.append(authors.name);
            }
            String authorName = authorNameBuilder.toString();
            String catchphrase = works.custom_fields.catchphrase;
            // Only an empty catchphrase is turned into null; a missing one is already null.
            if(catchphrase != null && catchphrase.isEmpty()) {
                catchphrase = null;
            }
            RankingItem item = new RankingItem(workIdToken, imageUrl, title, authorName, catchphrase);
            rankingItemList.add(item);
        }
        // The paging totals are stored once on the RankingData container, not copied onto each
        // item as the episode parse does.
        return new RankingData(totalEntries, totalPages, rankingItemList);
    }

    /**
     * Parses the ranking JSON with a fresh Gson instance and returns null, after printing the
     * stack trace, on either JSON exception.
     */
    private static RankingDataForGson toRankingDataForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, RankingDataForGson.class);
        } catch(JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a SeriesEndItem list from the works array, joining author names with "/" as the
     * ranking parse does, but without a catchphrase or paging totals. It returns null for null
     * input or a decoding or parse failure, and an empty list when the works array is empty.
     */
    public static List<SeriesEndItem> parseSeriesEndDataJson(byte[] dataSrc) {
        if(dataSrc == null) {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseSeriesEndDataJson() dataSrc is null.");
            return null;
        }

        // The list is created before decoding, so a decoding or parse failure discards it and
        // returns null instead.
        List<SeriesEndItem> itemList = new ArrayList<SeriesEndItem>();
        String json;
        try {
            json = new String(dataSrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        SeriesEndDataForGson gsonData = toSeriesEndDataForGson(json);
        if(gsonData == null) {
            return null;
        }

        for(SeriesEndDataForGson.Works work : gsonData.works) {
            String title = work.title;
            String imageUrl = work.image == null ? null : work.image.url;

            StringBuilder authorNameBuilder = new StringBuilder();
            // Author names are joined with "/" between them, so authors "A" and "B" give "A/B".
            for(SeriesEndDataForGson.Authors authors : work.authors) {
                if(!authorNameBuilder.toString().isEmpty()) {
                    authorNameBuilder.append("/");
                }
                authorNameBuilder.append(authors.name);
            }
            String authorName = authorNameBuilder.toString();

            itemList.add(new SeriesEndItem(
                    work.work_id_token,
                    imageUrl,
                    title,
                    authorName));
        }

        return itemList;
    }

    /**
     * Parses the series end JSON with a fresh Gson instance and returns null, after printing the
     * stack trace, on either JSON exception.
     */
    private static SeriesEndDataForGson toSeriesEndDataForGson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, SeriesEndDataForGson.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
