package com.talbeza.bookreader.container;

import android.net.Uri;

/**
 * Navigation entry with nesting depth, types and a hidden flag. getUri is relative to the
 * rootfile.
 */
public interface EpubNavigationItem extends NavigationItem {
    /**
     * @return 見出し文字列
     */
    @Override
    String getCaption();

    /**
     * @return rootfileからの相対参照
     */
    @Override
    Uri getUri();

    /**
     * @return ネストの深さ
     */
    int getNestLevel();

    /**
     * @return 属性types情報
     */
    String[] getTypes();

    /**
     * @return hidden属性が指定されているか
     */
    boolean isHidden();
}
