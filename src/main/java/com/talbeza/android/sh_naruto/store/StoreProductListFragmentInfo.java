/*
 * Product-list fragment info, passing null for both superclass constructor arguments.
 */
package com.talbeza.android.sh_naruto.store;

public class StoreProductListFragmentInfo extends StoreFragmentInfo {

    protected StoreProductListFragmentInfo() {
        super(null,null);
    }
}
