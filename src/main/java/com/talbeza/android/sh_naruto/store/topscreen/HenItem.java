package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;

import com.talbeza.android.sh_naruto.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The product lists start empty and are public, so counts are 0 and the has-checks are false until
 * the lists are filled. The separate id lists are kept alongside them.
 */
public class HenItem implements Serializable {
    //作品名
    public String title;
    //副題
    public String subtitle;
    //リンク先URL
    public String linkUrl;
    //背景画像URL
    public String imageUrl;
    //カテゴリラベル
    public String label;

    //単行本白黒
    public List<ProductItem> monoProducts = new ArrayList<ProductItem>();
    public List<String> monoProductIds = new ArrayList<String>();

    //単行本カラー
    public List<ProductItem> colorProducts = new ArrayList<ProductItem>();
    public List<String> colorProductIds = new ArrayList<String>();

    public String[] henNames;



    /**
     * コンストラクタ
     */
    public HenItem(Context context){
        // Names come from the hen string array at construction, so a Context is needed even though
        // the item is Serializable.
        henNames = context.getResources().getStringArray(R.array.hen);
    }


    /**
     * 白黒／カラーの品数リストを取得します
     * @param isColor true:カラーのリスト、false:白黒のリスト
     * @return 品数リスト
     */
    public final List<ProductItem> getProducts(boolean isColor){
        return isColor ? colorProducts : monoProducts;
    }

    /**
     * 白黒／カラーの品数を取得します
     * @param isColor true:カラーの品数、false:白黒の品数
     * @return 品数
     */
    public final int getProductCount(boolean isColor){
        // Counts whichever list getProducts picks: true counts colour, false counts mono.
        return getProducts(isColor).size();
    }


    /**
     * 白黒単行本があればtrue, なければfalse
     * @return true:白黒単行本あり or false
     */
    public final boolean hasMonoProducts(){
        return !monoProducts.isEmpty();
    }

    /**
     * カラー単行本があればtrue, なければfalse
     * @return true:カラー単行本あり or false
     */
    public final boolean hasColorProducts(){
        return !colorProducts.isEmpty();
    }
}
