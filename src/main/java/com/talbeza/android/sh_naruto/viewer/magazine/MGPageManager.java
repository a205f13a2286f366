/*
 * Holds page-mapping state for the viewer and answers page questions by delegating to a
 * BindingInfo strategy chosen by createBindingInfo. Nearly every query fetches the current
 * ContentsInfo from the activity's contents manager. If it is null, the query logs and returns -1
 * or false; otherwise it passes pageCount as the strategy's first argument. Look-inside mode
 * remaps pages through specifiedPage, specifiedPageSub and coverType. setLookInsideDummyCover
 * fills those fields and builds the second binding used for look-inside tail checks. The fields
 * are volatile, so each read sees the latest write from any thread.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGContentsManager;

class MGPageManager {
    volatile int coverType = 0;
    volatile int bindingType = 0;
    /**
     * Last look-inside page; both specified fields must be non-negative or the look-inside
     * conversions give up.
     */
    volatile int specifiedPageSub = 0;
    /**
     * First look-inside page, taken from the contents manager by setLookInsideDummyCover.
     */
    volatile int specifiedPage = 0;
    volatile BindingInfo bindingInfo = null;
    /**
     * Built from coverType by setLookInsideDummyCover and read only by isLookInsideTailPage; it
     * stays null until that call succeeds.
     */
    private volatile BindingInfo lookInsideBindingInfo = null;

    volatile ContentsInfo contentsInfo = null;

    volatile boolean isLookInside = false;
    volatile MGContentsManager.LookInsideType lookInsideType = null;

    final MGViewerActivity activity;
    
    /**
     * Strategy for one binding layout. Every call from MGPageManager passes the content's
     * pageCount as the first argument.
     */
    public interface BindingInfo {
        boolean isLookInsideDisablePage(int bookType, int page, int cover);
        boolean isDisablePage(int bookType, int page, int type);
        int getLogicalPage(int bookType);
        int getPageOffset(int bookType);
        int getRealPage(int bookType, int logical, int specify, int specSub);
        int getPageIndex(int bookType, int real);
        int convertPage(int bookType, int real, int cover, int type);
        int convertLookInsidePage(int bookType, int page, int lookPage, int lookSub, int cover);
        int getLookInsideCoverPage(int bookType, int lookPage, int lookSub, int type);
        int convertRealPage(int bookType, int page, int type);
        int getLookInsideHeadPage(int bookType, int page, int cover);
        boolean isHeadPage(int bookType, int page, int type);
        boolean isTailPage(int bookType, int page);
    }
    
    public MGPageManager(Context context) {
        activity = (MGViewerActivity) context;
    }

    /**
     * Both flags are needed, so NO_PERMISSION_TYPE is treated as normal paging here.
     */
    final boolean isLookInsideMode() {
        return isLookInside && lookInsideType == MGContentsManager.LookInsideType.PERMISSION_TYPE;
    }

    /**
     * In look-inside mode the total is the page index of coverType; otherwise it is the binding's
     * logical page count. Returns -1 when no contents info exists.
     */
    final int getTotalPageNum() {
        if (isLookInsideMode()) {
                ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
                if(info == null) {
                    Log.e("PUBLIS", "MGPageManager#getLookInsideTotalPageNum ContentsInfo is null");
                    return -1;
                }
                return bindingInfo.getPageIndex(info.pageCount, coverType);
        } else {
            ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
            if(info == null) {
                Log.e("PUBLIS", "MGPageManager#getLogicalTotalPageNum ContentsInfo is null");
                return -1;
            }
            return bindingInfo.getLogicalPage(info.pageCount);
        }
    }

    /**
     * Display numbers are 1-based, so order 0 shows as 1. In look-inside mode the order is
     * remapped first, so a -1 failure from the conversion shows as 0.
     */
    final int getDisplayPageNum(int displayOrder) {
        if(isLookInsideMode()) {
            return convertLookInsideLoadPage(displayOrder) + 1;
        } else {
            return displayOrder + 1;
        }
    }

    /**
     * Returns false outside look-inside. Otherwise the first argument is passed on as the page to
     * test: PERMISSION_TYPE checks it against lookInsideBindingInfo and NO_PERMISSION_TYPE against
     * the main binding. lookInsideType must be non-null here, since switching on a null enum
     * throws.
     */
    final boolean isTailPage(int bookType, int cover) {
        if (!isLookInside) {
            return false;
        }
        switch (lookInsideType) {
            case PERMISSION_TYPE:
                activity.contentsManager.getLookInsideType();
                return isLookInsideTailPage(bookType, cover);
            case NO_PERMISSION_TYPE:
                return isLogicalTailPage(bookType, cover);
        }
        // Reached for any other enum constant.
        Log.w("PUBLIS", "MGPageManager#isLookInsideTailPage Unknown lookinside type");

        return false;
    }

    /**
     * Tests the eight layout predicates in a fixed order and takes the first that accepts
     * (pageIndex, mJoinBy), so the order is the priority. Returns null after logging if none
     * match.
     */
    static BindingInfo createBindingInfo(int pageIndex, int mJoinBy) {
        BindingInfo bindingInfo;
        if(MGBindingTypeRightBoth.isRightBothAt(pageIndex, mJoinBy)){
            bindingInfo = new MGBindingTypeRightBoth();
        } else if(MGBindingTypeLeftBoth.isLeftBothAt(pageIndex, mJoinBy)){
            bindingInfo = new MGBindingTypeLeftBoth();
        } else if(MGBindingTypeRightFront.isRightFrontAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeRightFront();
        } else if(MGBindingTypeLeftFront.isLeftFrontAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeLeftFront();
        } else if(MGBindingTypeRightNone.isRightNoneAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeRightNone();
        } else if(MGBindingTypeLeftNone.isLeftNoneAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeLeftNone();
        } else if(MGBindingTypeRightBack.isRightBackAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeRightBack();
        } else if(MGBindingTypeLeftBack.isLeftBackAt(pageIndex, mJoinBy)) {
            bindingInfo = new MGBindingTypeLeftBack();
        } else {
            Log.e("PUBLIS", "MGPageManager#setBindingInfo Unknown cover type ");
            bindingInfo = null;
        }
        return bindingInfo;
    }

    /**
     * Requires bindingInfo and the contentsInfo field to be set. The specified pages are stored
     * before validation, so a negative value stays in the field and later makes
     * convertLookInsideLoadPage return -1. Returns true only when a look-inside binding was
     * created.
     */
    final boolean setLookInsideDummyCover(int num) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType ContentsInfo is null");
            return false;
        }
        specifiedPage = activity.contentsManager.getLookInsideFirstPage();
        specifiedPageSub = activity.contentsManager.getLookInsideLastPage();
        if(specifiedPage < 0 || specifiedPageSub < 0) {
            Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType cannot specified page");
            return false;
        }
        // The main binding derives the cover page. getTotalPageNum, convertLookInsideLoadPage and
        // isDisablePage all use this value.
        coverType = bindingInfo.getRealPage(info.pageCount, num, specifiedPage, specifiedPageSub);
        lookInsideBindingInfo = createBindingInfo(coverType, contentsInfo.bindingType);
        return lookInsideBindingInfo != null;
    }

    /**
     * Maps a look-inside page to the page to load. Returns -1 if there is no contents info or
     * either specified page is negative.
     */
    final int convertLookInsideLoadPage(int pageNum) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage ContentsInfo is null");
            return -1;
        }
        if(specifiedPage < 0 || specifiedPageSub < 0) {
            Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage cannot specified page");
            return -1;
        }
        return bindingInfo.convertLookInsidePage(info.pageCount, pageNum, specifiedPage, specifiedPageSub, coverType);
    }

    /**
     * The type argument is not used; only the page is tested against the main binding.
     */
    final boolean isLogicalTailPage(int page, int type) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
            return false;
        }
        return bindingInfo.isTailPage(info.pageCount, page);
    }

    /**
     * Depends on a successful setLookInsideDummyCover, because it reads lookInsideBindingInfo.
     */
    private boolean isLookInsideTailPage(int page, int type) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
            return false;
        }
           return lookInsideBindingInfo.isTailPage(info.pageCount, page);
    }

    /**
     * Asks the binding for its page offset for the current page count, or returns -1 without
     * contents info.
     */
    final int getLogicalTailPage() {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#getLogicalTailPage ContentsInfo is null");
            return -1;
        }
        return bindingInfo.getPageOffset(info.pageCount);
    }

    final boolean isLogicalHeadPage(int page, int type) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#isLogicalHeadPage ContentsInfo is null");
            return false;
        }
        return bindingInfo.isHeadPage(info.pageCount, page, type);
    }

    /**
     * Returns -1 when no contents info is available; otherwise the binding converts the page for
     * the given type.
     */
    final int getConvertRealPage(int page, int type) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#getConvertRealPage ContentsInfo is null");
            return -1;
        }
        return bindingInfo.convertRealPage(info.pageCount, page, type);
    }

    /**
     * In look-inside mode the given type is ignored and coverType is used with the look-inside
     * rule instead.
     */
    final boolean isDisablePage(int page, int type) {
        ContentsInfo info = activity.contentsManager.getCurrentContentsInfo();
        if (info == null) {
            Log.e("PUBLIS", "MGPageManager#isDisablePage ContentsInfo is null");
            return false;
        }
        if(this.isLookInside && this.lookInsideType == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
            return this.bindingInfo.isLookInsideDisablePage(info.pageCount, page, this.coverType);
        }
        return this.bindingInfo.isDisablePage(info.pageCount, page, type);
    }

}
