/*
 * Supplies binding rules for one layout through MGPageManager.BindingInfo. Only the look-inside
 * disable check and the subtract-by-1 getPageOffset and getLogicalPage depend on their arguments;
 * its other BindingInfo methods return a fixed 0 or false. The static isLeftFrontAt tests a
 * binding type and page pair without an instance. No fields are kept.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeLeftFront implements MGPageManager.BindingInfo {
    public MGBindingTypeLeftFront() {}

    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        return false;
    }

    /**
     * With totalPage 10, index 9 is always disabled and index 8 only when positionType is 1; all
     * other indexes give false.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 前表紙、本開き、後ろ表紙 */
        if((totalPage - 1) == index) {
            return true;
        /* ページ送り中は1次元のみ */
        } else if(positionType == 1 && (totalPage - 1 - 1) == index) {
            return true;
        }
        return false;
    }

    /**
     * True only for bindtype 1 with page 0; MGBindingTypeRightFront uses page 1 for the same
     * bindtype.
     */
    public static boolean isLeftFrontAt(int bindtype, int page) {
        if(1 != bindtype) {
            return false;
        }
        return (0 == page) ? true : false;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return 0;
    }

    /**
     * This offset and getLogicalPage both shift by 1, where MGBindingTypeLeftBack shifts by 2.
     */
    @Override
    public final int getPageOffset(int totalPage) {
        return totalPage - 1;
    }

    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        return 0;
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return realPage - 1;
    }

    @Override
    public final int getRealPage(int totalPage, int index, int direction, int posType) {
        return 0;
    }

    @Override
    public final int convertLookInsidePage(int totalPage, int index, int type, int bindType, int posType) {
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
        return 0;
    }

    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        return 0;
    }

    @Override
    public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        return 0;
    }
}
