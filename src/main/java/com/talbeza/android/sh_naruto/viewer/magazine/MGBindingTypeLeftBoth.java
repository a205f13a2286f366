/*
 * Maps between view indices and page numbers for one binding layout, marks indices that cannot be
 * shown, and locates head, tail and cover pages, with every BindingInfo method depending on its
 * arguments. convertPage calls isHeadPage and convertRealPage calls isTailPage, and
 * getLookInsideHeadPage just delegates to convertRealPage, so changing the head or tail tests also
 * changes those conversions. Most methods branch on the small integer codes 1, 2 and 3 passed as
 * positionType, posType, bindType or type. The class is stateless.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

class MGBindingTypeLeftBoth implements MGPageManager.BindingInfo {
    public MGBindingTypeLeftBoth() {}

    /**
     * Index 1 is disabled for any positionType; index 0 is disabled only when positionType is 1,
     * so with positionType 2 only index 1 is rejected.
     */
    @Override
    public final boolean isDisablePage(int totalPage, int index, int positionType) {
        /* 見開き用 */
        if(1 == index) {
            return true;
        /* 前表紙 */
        } else if(1 == positionType && 0 == index) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isLookInsideDisablePage(int totalPage, int index, int positionType) {
        /* 見開き、本開き時、後ろ表紙 */
        if((totalPage - 2) == index) {
            return true;
        /* ページ送り中は1次元のみ */
        } else if(positionType == 1 && (totalPage - 2 + 1) == index) {
            return true;
        }
        return false;
    }

    public static boolean isLeftBothAt(int bindtype, int page) {
        if(3 != bindtype) {
            return false;
        }
        return (0 == page) ? true : false;
    }

    @Override
    public final int convertPage(int totalPage, int index, int type, int bindType) {
        if(1 == bindType) {     // 見開きのとき
            return (1 == type) ? index + 1 : index;

        } else if(2 == bindType) {      // 表紙
            return index + 1;

        } else if(3 == bindType) {       // 後表紙
            // bindType is passed as isHeadPage's positionType, so with bindType 3 an index is a
            // head page when it is 0 or totalPage+2; for example, index 0 with type 1 gives 1.
            return (1 == type && isHeadPage(totalPage, index, bindType)) ? index + 1 : index;
        }
        // Fallback for any other bindType, including 0: indexes above 0 gain one extra when type
        // is 1, then every result becomes one-based. Index 3 with type 1 gives 5, and index 0 with
        // type 1 gives 1.
        int number = index;
        if((1 == type) && (0 != number)) {
            number += 1;
        }
        number += 1;

        return (number);
    }

    @Override
    public final int getPageOffset(int totalPage) {
        return totalPage - 2;
    }

    /**
     * dataIndex 1 and 2 both map to totalPage-1 and 3 maps to totalPage-2; any other value,
     * including 0 or a negative, maps to totalPage.
     */
    @Override
    public final int getPageIndex(int totalPage, int dataIndex) {
        if(1 == dataIndex) {
            return (totalPage - 1);
        } else if(2 == dataIndex) {
            return (totalPage - 1);
        } else if(3 == dataIndex) {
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
     * posType 2 is tested first, so it wins even when direction equals totalPage-1. Even indexes
     * give 3; odd ones give 1 under posType 2 or 2 under the direction test; everything else gives
     * 0.
     */
    @Override
    public final int getRealPage(int totalPage, int index, int direction, int posType) {
        if(2 == posType) {
            return (0 == (index & 1)) ? 3 : 1;
        } else if((totalPage - 1) == direction){
            return (0 == (index & 1)) ? 3 : 2;
        } else {
            return 0;
        }
    }

    /**
     * posType 1 returns dataIndex unchanged, 3 adds bindType-2, and any other code adds
     * bindType-1; dataIndex 4 with bindType 3 gives 5 for posType 3 and 6 for posType 2.
     */
    @Override
    public final int convertLookInsidePage(int totalPage, int dataIndex, int type, int bindType, int posType) {
        if(1 == posType) {
            return dataIndex;
        } else if(3 == posType) {
            return (dataIndex + (bindType - 2));
        } else {
            return (dataIndex + (bindType - 1));
        }
    }

    /**
     * positionType 1 accepts only targetPage 0, 2 only movingPage+1, and 3 either 0 or
     * movingPage+2; any other code never reports a head page.
     */
    @Override
    public final boolean isHeadPage(int movingPage, int targetPage, int positionType) {
        if(1 == positionType) {
            if(0 == targetPage) {
                return true;
            }
        } else if(2 == positionType){
            if((movingPage + 1) == targetPage) {
                return true;
            }
        } else if(3 == positionType) {
            if (targetPage == 0 || (movingPage + 2) == targetPage){
                return  true;
            }
        }
        return false;
    }

    /**
     * convertRealPage passes totalPage as currentPage, so the tail indexes are 0 and totalPage.
     */
    @Override
    public final boolean isTailPage(int currentPage, int index) {
        return (index == 0 || index == currentPage) ? true : false;
    }

    /**
     * Only type 1 moves tail indexes one forward: with totalPage 10, index 10 gives 11, index 0
     * gives 1, and index 5 stays 5.
     */
    @Override
    public final int convertRealPage(int totalPage, int index, int type) {
        int lookinsidePage = index;
        // 裏表紙の見開きでは一つ前のページへスライド
        if(1 == type && isTailPage(totalPage, index)) {
            lookinsidePage++;
        }
        return lookinsidePage;
    }

    /**
     * positionType becomes convertRealPage's type, so only positionType 1 applies the tail shift.
     */
    @Override
    public final int getLookInsideHeadPage(int totalPage, int index, int positionType) {
        return convertRealPage(totalPage, index, positionType);
    }

    /**
     * In the shifting branches an even index advances by 2 and an odd one by 1, so the result is
     * the next even number above: 4 gives 6, 5 gives 6. Other bindTypes shift only when type
     * equals totalPage-1 and otherwise return index unchanged.
     */
    @Override
    public final int getLookInsideCoverPage(int totalPage, int index, int type, int bindType) {
        if(2 == bindType) {
            return  (0 == (index & 1)) ? (index + 2) : (index + 1);
        } else {
            return  (totalPage - 1) == type ? ((0 == (index & 1)) ? (index + 2) : (index + 1)) : index;
        }
    }
}
