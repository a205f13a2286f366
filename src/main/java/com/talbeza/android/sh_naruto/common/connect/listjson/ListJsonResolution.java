/*
 * List.json display resolution model holding four int values, which toString prints in fixed
 * order, e.g. "mHVGA:1, mVGA:2, mSVGA:3, mUXGA:4".
 */
package com.talbeza.android.sh_naruto.common.connect.listjson;

/**
 * list.jsonのディスプレイ解像度のデータモデル
 */
public class ListJsonResolution {

    private int hvga;

    private int vga;

    private int svga;

    private int uxga;

    @Override
    public String toString() {
        return "mHVGA:" + hvga +
                ", mVGA:" + vga +
                ", mSVGA:" + svga +
                ", mUXGA:" + uxga;
    }
}
