/*
 * Gson target for one page of volume contents: the total page count and a list of entries with
 * name, ID, cover URL, coin price and serial volume.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;

/**
 * GSONのcontent(単行本単位)データ受取レイアウト
 */
public class WorkVolumeForGson {

    public int total_pages;
    public List<VolumeContents> contents;

    /**
     * GSONのresponse内部のcontents要素(配列)をworkVolume(本単位)に入れるためのクラス
     */
    public static class VolumeContents {
        public String name;
        public String content_id;
        public String cover_url;
        public int price_in_coin;
        public int serial_volume;
    }
}
