package com.talbeza.android.sh_naruto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;

/** The account requests' parameters: flag bits pick the fields, values are URL-encoded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeneralWebApiParamCreaterTest {

    @Test
    public void flagsChooseTheFieldsAndNullValuesAreLeftOut() {
        // 0x0D as the password-reset request sends it: login key, app id and version only.
        String reset = GeneralWebApiParamCreater.createParams(0x0D, "SHXM04A", "2.1.6", "device 1", "pw", "user@example.com");
        assertEquals("DID=device+1&AID=SHXM04A&AVER=2.1.6", reset);
        // The account calls add 0x10 for a password and 0x20 for a user id.
        String signIn = GeneralWebApiParamCreater.createParams(0x0D | 0x10 | 0x20, "SHXM04A", "2.1.6", "d", "p&w", "user@example.com");
        assertTrue(signIn, signIn.endsWith("&PASSWORD=p%26w&USER_ID=user%40example.com"));
        String noPassword = GeneralWebApiParamCreater.createParams(0x0D | 0x10, "SHXM04A", "2.1.6", "d", null, null);
        assertFalse(noPassword, noPassword.contains("PASSWORD"));
        assertEquals("", GeneralWebApiParamCreater.createParams(0, "SHXM04A", "2.1.6", "d", "p", "u"));
    }

    @Test
    public void mapsBecomeTagFiltersOrQueryStrings() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("Work A", "Episode 1");
        map.put("genre", "");
        assertEquals("Work+A%3AEpisode+1,genre", GeneralWebApiParamCreater.createParams(map));
        assertEquals("Work+A=Episode+1&genre=", GeneralWebApiParamCreater.createParamString(map));
    }
}
