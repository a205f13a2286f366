/*
 * Holds one product's id and name, and loads the product string array from resources when
 * constructed; the Context is read only there and not kept.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;

import com.talbeza.android.sh_naruto.R;

import java.io.Serializable;

public class ProductItem implements Serializable {
    // 製品ID
    public String productId;

    // 製品名
    public String productName;

    public String[] productValues;

    public ProductItem(Context context){
        productValues = context.getResources().getStringArray(R.array.product);
    }
}
