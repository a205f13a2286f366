package com.talbeza.android.sh_naruto.viewer.ibunko;

import static org.junit.Assert.assertEquals;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.bookreader.BookPageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's page-turn setting: the stored animation selects its toggle, the toggle
 * gives back the engine's animation, and a stored value the reader does not know turns the
 * animation off.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ReaderSettingsDlgTest {

    @After
    public void forget() {
        Config.getInstance().remove("pageanim");
    }

    @Test
    public void storedAnimationRoundTripsAndUnknownValuesMeanNone() {
        Config.getInstance().put("pageanim", Integer.valueOf(BookPageView.PageAnimationType.CURL.ordinal()));
        assertEquals(R.id.btn_set_oper_pa_curl, ReaderSettingsDlg.savedPageAnimationResId());
        assertEquals(BookPageView.PageAnimationType.CURL.ordinal(),
                ReaderSettingsDlg.pageAnimationFromResId(ReaderSettingsDlg.savedPageAnimationResId()));

        Config.getInstance().put("pageanim", Integer.valueOf(42));
        assertEquals(R.id.btn_set_oper_pa_none, ReaderSettingsDlg.savedPageAnimationResId());
        assertEquals(-1, ReaderSettingsDlg.pageAnimationFromResId(R.id.btn_set_oper_pa_none));
    }
}
