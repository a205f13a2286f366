/*
 * Holds one top-screen section as parsed data: its order, id, type, banner and link URLs, titles,
 * the contents and works it shows, the raw scroll speed text that ScrollBannerView reads, and a
 * visibility flag that defaults to shown.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;

import java.util.ArrayList;

public class SectionItem {

    public int displayOrder;

    public String sectionId;

    public String type;

    public String bannerUrl;

    //「すべて読む」リンクURL
    public String moreUrl;

    //題名
    public String title;

    //副題
    public String subtitle;

    //このセクションが表示すべきアイテム群
    public ArrayList<ContentItem> contents = new ArrayList<ContentItem>();
    public ArrayList<WorkItem> works = new ArrayList<WorkItem>();

    //スクロールバナーのスクロールスピード
    public String scrollSpeedText;

    //表示/非表示
    public boolean visible = true;

    public Context context;

    public SectionItem(Context context) {
        this.context = context;
    }

    /**
     * Turns missing, empty or non-numeric text into 0 and clamps negative values: "12" gives 12,
     * while "-5" and "abc" give 0.
     */
    public static int parseNonNegativeInt(String s) {
        if(s == null || s.isEmpty()) {
            return 0;
        }
        try {
            int i = Integer.parseInt(s);
            return i < 0 ? 0 : i;
        } catch(NumberFormatException e) {
            return 0;
        }
    }
}
