/*
 * Supplies binding rules for one layout through MGPageManager.BindingInfo. Its look-inside disable
 * check works on fixed indexes 0 and 1 regardless of totalPage, getPageOffset is the constant 1,
 * and its other BindingInfo methods return a fixed 0 or false. The static isRightBackAt tests a
 * binding type and page pair without an instance.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeRightBack implements MGPageManager.BindingInfo {
    public MGBindingTypeRightBack() {}

    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        return false;
    }

    /**
     * totalPage is ignored: index 1 is always disabled, and index 0 only when positionType is 1.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 後ろ表紙、本開き、前表紙 */
        if(1 == index) {
            return true;
        /* ページ送り中は1次元のみ */
        } else if(positionType == 1 && 0 == index) {
            return true;
        }
        return false;
    }

    /**
     * True only for bindtype 2 with page 1, the page-1 counterpart of isLeftBackAt for the same
     * bindtype.
     */
    public static boolean isRightBackAt(int bindtype, int page) {
        if(2 != bindtype) {
            return false;
        }
        return (1 == page) ? true : false;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return 0;
    }

    /**
     * Returns 1 whatever totalPage is, unlike the left layouts that derive the offset from
     * totalPage.
     */
    @Override
    public final int getPageOffset(int totalPage) {
        return 1;
    }

    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        return 0;
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return 0;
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
