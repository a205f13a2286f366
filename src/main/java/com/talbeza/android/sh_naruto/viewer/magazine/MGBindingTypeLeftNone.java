/*
 * Supplies binding rules for a layout with no shifted cover pages. Page numbers come from
 * one-based conversion of the index, while getPageOffset, getPageIndex and getLogicalPage pass
 * totalPage or realPage through unchanged. getLookInsideHeadPage combines both disable checks to
 * decide on one extra step. The static isLeftNoneAt tests a binding type and page pair, and the
 * class keeps no state.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeLeftNone implements MGPageManager.BindingInfo {
    public MGBindingTypeLeftNone() {}

    /**
     * Index 0 is always disabled, and index 1 is disabled too when positionType is 1.
     */
    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        /* 前表紙 */
        if(0 == index) {
            return true;
        /* 後ろ表紙 */
        } else if(positionType == 1 && 1 == index){
            return true;
        }
        return false;
    }

    /**
     * With totalPage 10, index 9 is always disabled and index 8 only when positionType is 1.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 本開き、後ろ表紙 */
        if((totalPage - 1) == index) {
            return true;
        /* ページ送り中は-1のみ */
        } else if(positionType == 1 && (totalPage - 1 - 1) == index) {
            return true;
        }
        return false;
    }

    public static boolean isLeftNoneAt(int bindType, int page) {
        if(0 != bindType) {
            return false;
        }
       return (0 == page) ? true : false;
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return totalPage;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return index + 1;
    }

    /**
     * Adds bindType-1 to the index: index 4 with bindType 3 gives 6.
     */
    @Override
    public final int convertLookInsidePage(int totalPage, int index, int type, int bindType, int posType) {
        return (index + (bindType - 1));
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
        return (index + 1);
    }

    /**
     * Converts to one-based and adds one more only when positionType is 1 and both disable checks
     * hold. That can happen only when totalPage is at most 3, because the look-inside check needs
     * totalPage-1 or totalPage-2 while isDisablePage needs 0 or 1. For example, totalPage 2 with
     * index 1 gives 3.
     */
    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        int num = (index + 1);
        if(1 == positionType && isLookInsideDisablePage(totalPage, index, positionType)) {
            if(isDisablePage(totalPage, index, positionType)) {
                num += 1;
            }
        }
        return num;
    }

    /**
     * Rounds odd indexes up to the next even value: 5 gives 6 and 4 stays 4.
     */
    @Override
        public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        return (0 != (index & 1)) ? index + 1 : index;
    }
}
