/*
 * Supplies binding rules for a layout with no cover pages, counted from the end. Page numbers come
 * from totalPage-index, while getPageOffset is 0 and getPageIndex and getLogicalPage return their
 * input. getLookInsideHeadPage combines both disable checks to decide on one step back. The static
 * isRightNoneAt tests a binding type and page pair, and the class is stateless.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeRightNone implements MGPageManager.BindingInfo {
    public MGBindingTypeRightNone() {}

    /**
     * With totalPage 10, index 10 is always disabled and index 9 also when positionType is 1.
     */
    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        /* 後ろ表紙 */
        if(totalPage == index) {
            return true;
            /* ページ送り中は-1のみ */
        } else if(positionType == 1 && (totalPage - 1) == index) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 is always disabled, and index -1 also when positionType is 1.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 本開き、前表紙 */
        if(0 == index ) {
            return true;
            /* ページ送り中は2次元のみ */
        } else if(positionType == 1 && -1 == index) {
            return true;
        }
        return false;
    }

    public static boolean isRightNoneAt(int bindtype, int page) {
        if(0 != bindtype) {
            return false;
        }
        return (1 == page) ? true : false;
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return 0;
    }

    /**
     * Counts from the end: totalPage 10 with index 3 gives 7.
     */
    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return (totalPage - index);
    }

    /**
     * Subtracts the distance from the end from type: totalPage 10, dataIndex 7, type 5 gives 2.
     */
    @Override
    public final int convertLookInsidePage(int totalPage, int dataIndex, int type, int bindType, int posType) {
        return (type - (totalPage - dataIndex));
    }

    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        return totalPage;
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return realPage;
    }

    @Override
    public final int getRealPage(int totalPage, int index, int direction, int posType) {
        return 0;
    }

    @Override
    public final boolean isHeadPage(int totalPage, int index, int positionType) {
        return false;
    }

    @Override
    public final boolean isTailPage(int totalPage, int index) {
        return false;
    }

    @Override
    public final int convertRealPage(int totalPage, int index, int type) {
        return totalPage - index;
    }

    /**
     * Steps back one only when positionType is 1, the index is not look-inside disabled, and
     * isDisablePage holds. totalPage 10 with index 9 gives 1-1 = 0.
     */
    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        int num = (totalPage - index);
        if(1 ==  positionType && !isLookInsideDisablePage(totalPage, index, positionType)) {
            if(isDisablePage(totalPage, index, positionType)) {
                num -= 1;
            }
        }
        return num;
    }

    /**
     * Rounds odd indexes up to the next even value: 5 gives 6, and 4 stays 4.
     */
    @Override
    public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        return  (0 != (index & 1)) ? index + 1 :index;
    }
}
