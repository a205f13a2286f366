/*
 * Data model for one content entry of list.json. It holds identifiers, versions, names and
 * readings, author, ISBN, description, price and currency, purchase state and date, genre, series,
 * sort code, delivery start, availability and image URLs. Price, the purchased flag and both dates
 * are kept as strings, not as numbers, booleans or dates. The class declares no constructor or
 * accessors, so within it the private fields are read only by toString.
 */
package com.talbeza.android.sh_naruto.common.connect.listjson;

import java.util.HashMap;

/**
 * list.jsonの各コンテンツのデータモデル
 */
public class ListJsonContents {

    /** 商品ID **/
    private String contentId;

    /** 「iT-ItunesComnect→(左サイドバーの)アプリ→(アプリ選択)→(左サイドバーの)App内課金→(内課金選択)→編集(同じ位置)」の参照名**/
    private String itunesProductId;

    private String androidProductId;

    private String contentVersion;

    /** バイナリバージョンだけ違うバージョン管理の参照 **/
    private HashMap<String, ListJsonResolution> latestVersions;

    /** 作品名 **/
    private String contentName;

    /** 作品名（読み仮名）**/
    private String contentName2;

    /** タイトル特定用 **/
    private String contentVolume;

    /** 作者名 **/
    private String contentAuthor;

    /** 作者名（読み仮名）**/
    private String contentAuthor2;

    /** ISBNコード（または登録ID）**/
    private String contentIsbn;

    /** 説明文 **/
    private String contentDescription;

    /** 説明文（読み仮名）**/
    private String contentDescription2;

    /** 価格 **/
    private String contentPrice;

    /** 通貨 **/
    private String contentCurrency;

    /** 購入済み（true or false）**/
    private String contentPurchased;

    /** 購入日（YYYY/MM/DDHH:MM:SS）**/
    private String contentPurchasedDate;

    /** ジャンル **/
    private String contentGenre;

    /** シリーズ **/
    private String contentSeries;

    /** ソート順の管理 **/
    private int contentSortCode;

    /** 配信開始日（YYYY/MM/DDHH:MM:SS）**/
    private String contentDeliverStartDate;

    /**
     * ダウンロード可否
     */
    private boolean available;

    /** カバー画像URL **/
    private String contentCoverUrl;

    /** カバー画像のバージョン **/
    private String contentCoverTimestamp;

    /** プレビュー画像URL **/
    private String contentPreview;

    /** 立ち読み画像URL **/
    private String contentLookInside;

    /**
     * Emits every field in declaration order as "label:value" pairs joined by ", ", with
     * m-prefixed labels. No separator follows the final mContentLookInside value. Null strings
     * print as "null", and only latestVersions is skipped entirely when it is null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mContentId:");
        builder.append(contentId);
        builder.append(", ");
        builder.append("mItunesProductId:");
        builder.append(itunesProductId);
        builder.append(", ");
        builder.append("mAndroidProductId:");
        builder.append(androidProductId);
        builder.append(", ");
        builder.append("mContentVersion:");
        builder.append(contentVersion);
        builder.append(", ");
        // HashMap.toString renders each entry as key=value through ListJsonResolution.toString,
        // e.g. "{v2=mHVGA:1, mVGA:0, mSVGA:0, mUXGA:0}". Entry order follows the hash map, not the
        // order of insertion.
        if (latestVersions != null) {
            builder.append("mLatestVersions:");
            builder.append(latestVersions.toString());
            builder.append(", ");
        }
        builder.append("mContentName:");
        builder.append(contentName);
        builder.append(", ");
        builder.append("mContentName2:");
        builder.append(contentName2);
        builder.append(", ");
        builder.append("mContentVolume:");
        builder.append(contentVolume);
        builder.append(", ");
        builder.append("mContentAuthor:");
        builder.append(contentAuthor);
        builder.append(", ");
        builder.append("mContentAuthor2:");
        builder.append(contentAuthor2);
        builder.append(", ");
        builder.append("mContentIsbn:");
        builder.append(contentIsbn);
        builder.append(", ");
        builder.append("mContentDescription:");
        builder.append(contentDescription);
        builder.append(", ");
        builder.append("mContentDescription2:");
        builder.append(contentDescription2);
        builder.append(", ");
        builder.append("mContentPrice:");
        builder.append(contentPrice);
        builder.append(", ");
        builder.append("mContentCurrency:");
        builder.append(contentCurrency);
        builder.append(", ");
        builder.append("mContentPurchased:");
        builder.append(contentPurchased);
        builder.append(", ");
        builder.append("mContentPurchasedDate:");
        builder.append(contentPurchasedDate);
        builder.append(", ");
        builder.append("mContentGenre:");
        builder.append(contentGenre);
        builder.append(", ");
        builder.append("mContentSeries:");
        builder.append(contentSeries);
        builder.append(", ");
        builder.append("mContentSortCode:");
        // contentSortCode and available are primitives, so they always print, showing 0 and false
        // when they were never set.
        builder.append(String.valueOf(contentSortCode));
        builder.append(", ");
        builder.append("mContentDeliverStartDate:");
        builder.append(contentDeliverStartDate);
        builder.append(", ");
        builder.append("mAvailable:");
        builder.append(String.valueOf(available));
        builder.append(", ");
        builder.append("mContentCoverUrl:");
        builder.append(contentCoverUrl);
        builder.append(", ");
        builder.append("mContentCoverTimestamp:");
        builder.append(contentCoverTimestamp);
        builder.append(", ");
        builder.append("mContentPreview:");
        builder.append(contentPreview);
        builder.append(", ");
        builder.append("mContentLookInside:");
        builder.append(contentLookInside);
        return builder.toString();
    }
}
