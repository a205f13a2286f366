/*
 * Maps the reader's page-animation radio buttons to the integer kept under the "pageanim" config
 * key (an animation ordinal, or -1 for none), and maps a stored value back to its button.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.bookreader.BookPageView;

public final class ReaderSettingsDlg {
    public static final int DEFAULT_PAGE_ANIMATION = BookPageView.PageAnimationType.SLIDE.ordinal();
    public static final int SLIDE_PAGE_ANIMATION = BookPageView.PageAnimationType.SLIDE.ordinal();
    public static int DEFAULT_DPI = 160;
    public static int DEFAULT_IMAGE_SIZE = 256;

    public static int pageAnimationFromResId(int resId) {
        if (resId == R.id.btn_set_oper_pa_curl) {
            return BookPageView.PageAnimationType.CURL.ordinal();
        } else if (resId == R.id.btn_set_oper_pa_slide) {
            return BookPageView.PageAnimationType.SLIDE.ordinal();
        } else if (resId == R.id.btn_set_oper_pa_none) {
            // アニメーションなし
            return -1;
        }
        // An id that matches none of the three buttons falls back to the slide ordinal rather than
        // -1.
        return DEFAULT_PAGE_ANIMATION;
    }

    public static int savedPageAnimationResId() {
        // A missing key yields the slide ordinal, so the slide button is the one checked.
        int pageanim = Config.getInstance().getInteger("pageanim", Integer.valueOf(DEFAULT_PAGE_ANIMATION));
        if (pageanim == BookPageView.PageAnimationType.CURL.ordinal()) {
            return R.id.btn_set_oper_pa_curl;
        } else if (pageanim == BookPageView.PageAnimationType.SLIDE.ordinal()) {
            return R.id.btn_set_oper_pa_slide;
        } else {
            return R.id.btn_set_oper_pa_none;
        }
    }
}
