/*
 * Data model for the list.json document: last update, list version, user token, display
 * resolutions and a list of content entries. The class declares no constructor or accessors, so
 * within it the private fields are read only by toString.
 */
package com.talbeza.android.sh_naruto.common.connect.listjson;

import java.util.List;

/**
 * list.jsonのJSON化用データモデル
 */
public class ListJson {

    /** 最終更新  **/
    private String lastUpdate;

    /** リストのバージョン **/
    private String version;

    /** ユーザートークン **/
    private String userToken;

    /** ディスプレイ解像度 **/
    private ListJsonResolution resolutions;

    /** 各コンテンツ情報 **/
    private List<ListJsonContents> contents;

    /**
     * Null resolutions or contents are left out instead of printed as "null", while null strings
     * print as "null". When contents is absent, the text ends with the ", " written after the last
     * field that was present.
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
        if (contents != null) {
            builder.append("mContents:");
            builder.append(contents.toString());
        }
        return builder.toString();
    }
}
