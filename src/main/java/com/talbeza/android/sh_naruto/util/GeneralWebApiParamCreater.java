package com.talbeza.android.sh_naruto.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the query strings of the web API: the common request parameters chosen by flag bits,
 * extra parameter strings, and tag filters made from a map.
 */
public class GeneralWebApiParamCreater {
    /** DID: the login key (createParams) or the account (createAuthParams). */
    public static final int PARAM_DID = 0x1;
    /** PVER: the platform version. */
    public static final int PARAM_PVER = 0x2;
    public static final int PARAM_AID = 0x4;
    public static final int PARAM_AVER = 0x8;
    /** PASSWORD (createParams) or LOGIN_IV (createAuthParams). */
    public static final int PARAM_PASSWORD = 0x10;
    /** USER_ID (createParams) or LOGIN_PASSWORD (createAuthParams). */
    public static final int PARAM_USER_ID = 0x20;
    /** SESSION_PASSWORD, for createAuthParams. */
    public static final int PARAM_SESSION_PASSWORD = 0x40;
    /** SESSION_IV, for createAuthParams. */
    public static final int PARAM_SESSION_IV = 0x80;
    /** MODEL: the device model. */
    public static final int PARAM_MODEL = 0x100;

    private static final String APP_ID = "SHXM04A";
    private static final String APP_VERSION = "2.1.6";

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static void append(StringBuilder builder, int flags, int bit, String name, String value) {
        if ((flags & bit) == 0 || value == null) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(name).append('=').append(encode(value));
    }

    /**
     * The common parameters whose bits are set in flags, as "NAME=value&..." (no leading '&').
     * Null values are left out.
     */
    public static String createParams(int flags, String aid, String aver, String loginKey, String password,
            String userId) {
        StringBuilder builder = new StringBuilder();
        append(builder, flags, PARAM_DID, "DID", loginKey);
        append(builder, flags, PARAM_PVER, "PVER", Build.VERSION.RELEASE);
        append(builder, flags, PARAM_AID, "AID", aid);
        append(builder, flags, PARAM_AVER, "AVER", aver);
        append(builder, flags, PARAM_PASSWORD, "PASSWORD", password);
        append(builder, flags, PARAM_USER_ID, "USER_ID", userId);
        append(builder, flags, PARAM_MODEL, "MODEL", Build.MODEL);
        return builder.toString();
    }

    /** The parameters of the user and session requests, chosen by flags as in createParams. */
    public static String createAuthParams(int flags, String encryptedSessionPassword, String sessionIv,
            String account, String loginIv, String encryptedLoginPassword) {
        StringBuilder builder = new StringBuilder();
        append(builder, flags, PARAM_DID, "DID", account);
        append(builder, flags, PARAM_PVER, "PVER", Build.VERSION.RELEASE);
        append(builder, flags, PARAM_AID, "AID", APP_ID);
        append(builder, flags, PARAM_AVER, "AVER", APP_VERSION);
        append(builder, flags, PARAM_PASSWORD, "LOGIN_IV", loginIv);
        append(builder, flags, PARAM_USER_ID, "LOGIN_PASSWORD", encryptedLoginPassword);
        append(builder, flags, PARAM_SESSION_PASSWORD, "SESSION_PASSWORD", encryptedSessionPassword);
        append(builder, flags, PARAM_SESSION_IV, "SESSION_IV", sessionIv);
        append(builder, flags, PARAM_MODEL, "MODEL", Build.MODEL);
        return builder.toString();
    }

    /**
     * A tag filter: each entry as "key:value" (or "key" when the value is empty), URL-encoded and
     * joined by commas, for the tags parameter.
     */
    public static String createParams(Map<String, String> tags) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            String value = entry.getValue();
            builder.append(encode(value == null || value.length() == 0
                    ? entry.getKey() : entry.getKey() + ":" + value));
        }
        return builder.toString();
    }

    /** Extra request parameters as "key=value&...", URL-encoded (no leading '&'). */
    public static String createParamString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(encode(entry.getKey())).append('=')
                    .append(entry.getValue() == null ? "" : encode(entry.getValue()));
        }
        return builder.toString();
    }
}
