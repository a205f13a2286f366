/*
 * Holds one work's title, a mono label, a color label and its list of HenItem entries, and answers
 * queries for either edition chosen by a boolean: true selects the color data, false the mono
 * data. It is Serializable, and building one needs a Context because the constructor loads the
 * work string array from resources.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.content.res.Resources;

import com.talbeza.android.sh_naruto.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 作品コーナーのアイテム情報クラス
 */
public class WorkItem implements Serializable {

    /** タイトル */
    public String title;
    /** モノクロ版のラベル */
    public String label;
    /** カラー版のラベル */
    public String altLabel;
    /** 編のアイテムリスト */
    public ArrayList<HenItem> henItems = new ArrayList<>();
    /** 作品の文字列リソース一覧 */
    public String[] workNames;

    public WorkItem(Context context) {
        Resources res = context.getResources();
        workNames = res.getStringArray(R.array.work);
    }

    /**
     * カラー版かモノクロ版かに対応するラベルを返す
     */
    public final String getLabel(boolean isAlternative) {
        return isAlternative ? altLabel : label;
    }

    /**
     * カラー版かモノクロ版の商品を持つ編のみを抽出して取得する
     */
    public final List<HenItem> getFilteredHenItems(boolean isAlternative) {
        List<HenItem> result = new ArrayList<>();
        for (HenItem hen : henItems) {
            // A hen is kept when it has products of the chosen edition, and the hens keep their
            // original order.
            if ((isAlternative && hen.hasColorProducts()) || (!isAlternative && hen.hasMonoProducts())) {
                result.add(hen);
            }
        }
        return result;
    }

    /**
     * カラー版かモノクロ版の商品数の合計を返す
     */
    public final int countItems(boolean isAlternative) {
        int result = 0;
        for (HenItem henItem : henItems) {
            // Counts over every hen without filtering, so a hen with no products of the edition
            // adds 0: hens with 2 and 0 color products give 2.
            result += isAlternative ? henItem.colorProducts.size() : henItem.monoProducts.size();
        }
        return result;
    }

    /**
     * カラー版かモノクロ版の中から、最初の商品のproduct_idを返す
     */
    public final String getFirstProductName(boolean isAlternative) {
        List<HenItem> filteredHenItems = getFilteredHenItems(isAlternative);
        // Returns null when no hen has products of the edition; otherwise it returns the first
        // product of the first matching hen.
        if (filteredHenItems.isEmpty()) return null;

        List<ProductItem> products = filteredHenItems.get(0).getProducts(isAlternative);
        return products.get(0).productId;
    }

    /**
     * 有効なデータ項目かを返す
     */
    public final boolean isValid(boolean isAlternative) {
        // タイトルのチェック
        if (!isNotBlank(title)) {
            // A valid item needs a non-blank title and also a non-blank label for the requested
            // edition.
            return false;
        }

        // カラー版かモノクロ版かに対応するラベルのチェック
        return isNotBlank(isAlternative ? altLabel : label);
    }

    public static boolean isNotBlank(String value) {
        // Whitespace-only text counts as blank, so a value of two spaces returns false, as does
        // null.
        return value != null && !value.trim().isEmpty();
    }
}
