/*
 * Maps between view indices and page numbers for a layout counted from the end, so most
 * conversions start from totalPage-index or (totalPage-1)-index. Every BindingInfo method depends
 * on its arguments: convertPage consults isHeadPage, convertRealPage consults isTailPage, and
 * getLookInsideHeadPage delegates to convertRealPage. Compared with MGBindingTypeLeftBoth, the
 * disabled indexes move to the other end and several branches swap their codes. No state is held.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeRightBoth implements MGPageManager.BindingInfo {
    public MGBindingTypeRightBoth() {}

    /**
     * With totalPage 10, index 9 is always disabled and index 8 also when type is 1.
     */
    @Override
    public final boolean isDisablePage(int totalPage, int index, int type) {
        if ((totalPage - 1) == index) {
            return true;
        } else if (1 == type) {
            if ((totalPage - 1) - 1 == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 1 is always disabled, and index 0 also when positionType is 1; totalPage does not
     * matter.
     */
    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        if (1 == index) {
            return true;
            /* ページ送り中は1次元のみ */
        } else if (positionType == 1 && 0 == index) {
            return true;
        }
        return false;
    }

    public static boolean isRightBothAt(int bindtype, int page) {
        if (3 != bindtype) {
            return false;
        }
        return (1 == page) ? true : false;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        // Distance from the end: totalPage 10 with index 3 gives 7.
        int number = (totalPage - index);

        if (1 == bindType) {          // 見開きのとき
            return (number - 1);

        } else if (2 == bindType) {      // 表紙
            return (1 == type) ? (number - 1) : number;

        } else if (3 == bindType) {       // 後表紙
            // isHeadPage receives bindType 3 as its positionType, so index 0 or totalPage+2 counts
            // as a head page. With type 1 and a head index the result drops by 2, otherwise by 1:
            // totalPage 10, index 0, type 1 gives 8.
            return (((1 == type) && isHeadPage(totalPage, index, bindType)) ? (number - 1) : number) - 1;
        }
        // Any other bindType subtracts one only when type is 1 and index is totalPage-2: totalPage
        // 10 with index 8 gives 1 instead of 2.
        if (1 == type && (totalPage - 2) == index) {
            return (number - 1);
        } else {
            return number;
        }
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return 1;
    }

    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        if (1 == dataIndex) {
            return (totalPage - 1);
        } else if (2 == dataIndex) {
            return (totalPage - 1);
        } else if (3 == dataIndex) {
            return (totalPage - 2);
        } else {
            return totalPage;
        }
    }

    @Override
    public final int getLogicalPage(int realPage) {
        return realPage - 2;
    }

    /**
     * The direction test runs before posType here, and its pairings are swapped from
     * MGBindingTypeLeftBoth. When direction is totalPage-1, even indexes give 3 and odd ones give
     * 1; under posType 2 they give 3 or 2.
     */
    @Override
    public final int getRealPage(int totalPage, int index, int direction, int posType) {
        if ((totalPage - 1) == direction) {
            return (0 == (index & 1)) ? 3 : 1;
        } else if ((2 == posType)) {
            return (0 == (index & 1)) ? 3 : 2;
        } else {
            return 0;
        }
    }

    /**
     * type is raised by 1 for posType 1 or 3, lowered by 1 for 2, and otherwise left unchanged;
     * then the distance from the end is subtracted. totalPage 10, dataIndex 7, type 5, posType 2
     * gives 4-3 = 1.
     */
    @Override
    public final int convertLookInsidePage(int totalPage, int dataIndex, int type, int bindType, int posType) {

        if (1 == posType) {
            type += 1;
        } else if (3 == posType) {
            type += 1;
        } else if (2 == posType) {
            type -= 1;
        }
        return (type - (totalPage - dataIndex));
    }

    /**
     * Codes 1 and 2 are swapped relative to MGBindingTypeLeftBoth: 1 needs movingPage+1, 2 needs
     * 0, and 3 accepts either 0 or movingPage+2.
     */
    @Override
    public final boolean isHeadPage(int movingPage, int targetPage, int positionType) {
        if (1 == positionType) {
            if ((movingPage + 1) == targetPage) {
                return true;
            }
        } else if (2 == positionType) {
            if (0 == targetPage) {
                return true;
            }
        } else if (3 == positionType) {
            if ((movingPage + 2) == targetPage || 0 == targetPage) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isTailPage(int currentPage, int index) {
        return (index == 0 || index == currentPage) ? true : false;
    }

    /**
     * Mirrors the index from the end and subtracts one more for tail indexes when type is 1:
     * totalPage 10 with index 0 gives 9, or 8 with type 1.
     */
    @Override
    public final int convertRealPage(int totalPage, int index, int type) {
        int lookInsidePage = (totalPage - 1) - index;
        // 裏表紙の見開きでは一つ前のページへスライド
        if (1 == type && isTailPage(totalPage, index)) {
            lookInsidePage--;
        }
        return lookInsidePage;
    }

    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        return convertRealPage(totalPage, index, positionType);
    }

    /**
     * When type equals totalPage-1, or otherwise when bindType is 2, the index moves to the next
     * even value above (4 gives 6, 5 gives 6); every other case returns index unchanged.
     */
    @Override
    public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        if ((totalPage - 1) == type) {
            return (0 == (index & 1)) ? (index + 2) : (index + 1);
        } else {
            return (2 == bindType) ? ((0 == (index & 1)) ? (index + 2) : (index + 1)) : index;
        }
    }
}
