package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.ContentsListStatus;

/**
 * Tables from enum ordinal to case numbers 1..n for switches over ButtonStatus and ScreenType; any
 * constant not listed keeps slot 0 and falls to a switch's default.
 */
class StoreCommon$7 {
    static final int[] $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus = new int[ContentsListStatus.ButtonStatus.values().length];
    static final int[] $SwitchMap$com$talbeza$android$sh_naruto$store$StoreUtils$ScreenType;

    static {
        // Each slot is filled in its own try, so a constant missing from the enum at run time
        // skips only that slot.
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.DOWNLOAD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.READ.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.NORMAL.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.DOWNLAODING.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.ALREADY_PURCHASED.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$common$ContentsListStatus$ButtonStatus[ContentsListStatus.ButtonStatus.WAITING.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        // Sized from values().length at class load, so added constants never index past the end.
        $SwitchMap$com$talbeza$android$sh_naruto$store$StoreUtils$ScreenType = new int[StoreUtils.ScreenType.values().length];
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$store$StoreUtils$ScreenType[StoreUtils.ScreenType.SCREEN_TYPE_DETAIL.ordinal()] = 1;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$com$talbeza$android$sh_naruto$store$StoreUtils$ScreenType[StoreUtils.ScreenType.SCREEN_TYPE_PRODUCTLIST.ordinal()] = 2;
        } catch (NoSuchFieldError e8) {
        }
    }
}
