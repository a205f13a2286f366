/*
 * Supplies binding rules for a layout counted from the end with a front cover. The disabled
 * indexes sit at the last positions for normal viewing and at 0 and 1 for look-inside. Conversions
 * mirror the index with totalPage-index, and convertRealPage applies a one-page shift through
 * isTailPage; getLookInsideHeadPage delegates to it. The static isRightFrontAt tests a binding
 * type and page pair, and no state is held.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeRightFront implements MGPageManager.BindingInfo {
    public MGBindingTypeRightFront() {}

    /**
     * With totalPage 10, index 9 is always disabled and index 8 also when type is 1.
     */
    @Override
    public final boolean isDisablePage(int totalPage, int index, int type) {
        /* 本開き、後ろ表紙 */
        if((totalPage - 1) == index) {
            return true;
            /* ページ送り中は+1のみ */
        } else if(1 == type && (totalPage - 1) - 1 == index) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 is always disabled, and index 1 also when positionType is 1.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        if(0 == index )	{
            return true;
        } else if(positionType == 1 && 1 == index){
            return true;
        }
        return false;
    }

    public static boolean isRightFrontAt(int bindtype, int page) {
        if(1 != bindtype) {
            return false;
        }
        return (1 == page) ? true : false;
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return 0;
    }

    /**
     * Only dataIndex 1 maps to totalPage-1; every other value maps to totalPage.
     */
    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        return (1 == dataIndex) ? (totalPage - 1) : totalPage;
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return realPage-1;
    }

    /**
     * Returns 1 only when direction equals totalPage-1; index and posType are ignored.
     */
    @Override
    public final int getRealPage(int totalPage, int index, int direction, int posType) {
        return ((totalPage - 1) == direction) ? 1 : 0;
    }

    /**
     * totalPage 10 with index 3 gives 7, or 6 when bindType is 1.
     */
    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return ((totalPage - index) - ((1 == bindType) ? 1 : 0));
    }

    /**
     * Only posType 1 raises type by one before the distance from the end is subtracted: totalPage
     * 10, index 7, type 5, posType 1 gives 3.
     */
    @Override
    public final int convertLookInsidePage(int totalPage, int index, int type, int bindType, int posType) {
        return  ((1 == posType ? (type+1) : type ) - (totalPage - index));
    }

    /**
     * True only for positionType 1 with index totalPage+1.
     */
    @Override
    public final boolean isHeadPage(int totalPage, int index, int positionType) {
        return (1 == positionType && (totalPage + 1) == index) ? true : false;
    }

    @Override
    public final boolean isTailPage(int totalPage, int index) {
        return (index == totalPage) ? true : false;
    }

    /**
     * The extra step back applies only when type is 1 and index equals totalPage, because this
     * isTailPage does not treat index 0 as a tail.
     */
    @Override
    public final int convertRealPage(int totalPage, int index, int type) {
        int lookinsidePage =(totalPage - 1) - index;
        if(1 == type && isTailPage(totalPage, index)) {
            // 後ろ表紙の場合は1枚前のページに配置する
            lookinsidePage -= 1;
        }
        return lookinsidePage;
    }

    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        return convertRealPage(totalPage, index, positionType);
    }

    /**
     * When type equals totalPage-1, any index moves to the next even value above; otherwise odd
     * indexes round up to the next even value and even ones stay put.
     */
    @Override
    public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        if((totalPage - 1) == type) {
            return (0 == (index & 1)) ? (index + 2) : (index + 1);
        } else {
            return  (0 ==  (index & 1)) ? index :(index + 1);
        }
    }
}
