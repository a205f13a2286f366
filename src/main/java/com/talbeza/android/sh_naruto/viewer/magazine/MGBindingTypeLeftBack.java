/*
 * Supplies page-position rules for one binding layout through MGPageManager.BindingInfo, the
 * interface its sibling binding classes also implement. Its look-inside disable check and its two
 * subtract-by-2 methods, getPageOffset and getLogicalPage, depend on their arguments, while its
 * other BindingInfo methods return a fixed 0 or false. The static isLeftBackAt lets callers test a
 * binding type and page pair without an instance. The class holds no fields, so one instance can
 * serve any number of calls.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeLeftBack implements MGPageManager.BindingInfo {
    public MGBindingTypeLeftBack() {}

    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        return false;
    }

    /**
     * With totalPage 10, index 8 is always disabled, and index 9 only when positionType is 1;
     * every other index falls through to false.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 左とじ、本開き、前表紙 */
        if((totalPage - 2) == index) {
            return true;
        /* ページ送り中は1次元のみ */
        } else if(positionType == 1 && (totalPage - 2 + 1) == index) {
            return true;
        }
        return false;
    }

    /**
     * Matches only bindtype 2 together with page 0; MGBindingTypeRightBack pairs the same bindtype
     * with page 1.
     */
    public static boolean isLeftBackAt(int bindtype, int page) {
        if(2 != bindtype) {
            return false;
        }
        return (0 == page) ?  true : false;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        return 0;
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return totalPage - 2;
    }

    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        return 0;
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return realPage - 2;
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
