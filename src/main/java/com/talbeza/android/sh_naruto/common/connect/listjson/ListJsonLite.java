/*
 * Compatibility model for list.json that carries content IDs as plain strings instead of full
 * ListJsonContents entries. Its other four fields match ListJson.
 */
package com.talbeza.android.sh_naruto.common.connect.listjson;

import java.util.List;

/**
 * list.jsonのJSON化用データモデル互換用
 * コンテンツ情報の代わりにコンテンツIDのみを持つ
 */
public class ListJsonLite {

    /** 最終更新  **/
    private String lastUpdate;

    /** リストのバージョン **/
    private String version;

    /** ユーザートークン **/
    private String userToken;

    /** ディスプレイ解像度 **/
    private ListJsonResolution resolutions;

    /** 各コンテンツID情報 **/
    private List<String> contentIds;

    /**
     * Same layout as ListJson.toString. The ID list prints through List.toString, so IDs a and b
     * become "mContentIds:[a, b]". A null list or null resolutions are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mLastUpdate:");
        builder.append(lastUpdate);
        builder.append(", ");
        builder.append("mVersion:");
        builder.append(version);
        builder.append(", ");
        builder.append("mUserToken:");
        builder.append(userToken);
        builder.append(", ");
        if (resolutions != null) {
            builder.append("mResolutions:");
            builder.append(resolutions.toString());
            builder.append(", ");
        }
        if (contentIds != null) {
            builder.append("mContentIds:");
            builder.append(contentIds.toString());
        }
        return builder.toString();
    }
}
