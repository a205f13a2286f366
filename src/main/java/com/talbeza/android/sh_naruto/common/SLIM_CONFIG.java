/*
 * Holds static configuration values: app keys, the device-ID types chosen from the running SDK
 * level, content-format name lists, the server scheme and host names, and the tag group enums.
 * Every static field and the static block run once during class initialization, in textual order.
 * So the block sees the fields declared above it, and the system properties are read only at that
 * moment.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.Build;
import android.util.Pair;

import com.talbeza.android.sh_naruto.util.DidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// 店舗別の動作設定を扱うクラスです。
public final class SLIM_CONFIG {
    public static final String[] appKeys = new String[] {
            "com-example-app01",
            "com-example-app01a"
    };
    /**
     * Set only in the static block from Build.VERSION.SDK_INT: below 26 it is the UDID pass-filter
     * type, from 26 up the SSAID type. It is not final, so any code can reassign it after
     * initialization.
     */
    public static DidUtils.DidType primaryDidType;
    /**
     * Non-null only for SDK 26 to 28 inclusive. For example, SDK 27 gives SSAID as primary and the
     * UDID pass filter here, while SDK 29 leaves this null, so readers must handle null.
     */
    public static DidUtils.DidType secondaryDidType;
    public static final TagGroupType defaultTagGroup = TagGroupType.STORE_FRONT;
    public static final String[] sortedStrings = new String[0];

    static {
        // SDKバージョンに応じて使用するIDの種類を決める
        if (Build.VERSION.SDK_INT < 26) {
            primaryDidType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        } else {
            primaryDidType = DidUtils.DidType.DID_BASE_SSAID;
        }
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28) {
            secondaryDidType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        } else {
            secondaryDidType = null;
        }

        // 大文字小文字を区別せずにソートする
        Arrays.sort(SLIM_CONFIG.sortedStrings, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return first.compareToIgnoreCase(second);
            }
        });
    }

    /**
     * Built after the static block from SLIM.ContentFormat constants, taking each constant's
     * toString() result in the order listed.
     */
    public static final String[] epubFormats = new String[] {
            SLIM.ContentFormat.epub_jpeg_omf.toString(),
            SLIM.ContentFormat.epub_jpeg_fixedlayout.toString(),
            SLIM.ContentFormat.epub_secured.toString(),
            SLIM.ContentFormat.epub.toString(),
            SLIM.ContentFormat.epub_fixedlayout.toString(),
            SLIM.ContentFormat.epub_omf.toString(),
            SLIM.ContentFormat.epub_text_fixedlayout.toString(),
            SLIM.ContentFormat.epub3.toString(),
            SLIM.ContentFormat.jpg.toString(),
            SLIM.ContentFormat.wallpaper.toString(),
    };
    /**
     * Each of these three entries also appears in epubFormats.
     */
    public static final String[] downloadFormats = new String[] {
            SLIM.ContentFormat.epub_jpeg_omf.toString(),
            SLIM.ContentFormat.epub_omf.toString(),
            SLIM.ContentFormat.jpg.toString()
    };
    // A system property of the host's own name points it elsewhere (host[:port]); "sh_naruto.scheme" sets the
    // scheme. The start and the tests point both at the stand-in server on 127.0.0.1.
    public static final String scheme = System.getProperty("sh_naruto.scheme", "https");
    /**
     * Like scheme and cdnHost, this is read once at class initialization, so setting the property
     * later has no effect. The property key is the same string as the default host.
     */
    public static final String storeHost = System.getProperty("store.bookshop.example", "store.bookshop.example");
    public static final String cdnHost = System.getProperty("cdn.content.example", "cdn.content.example");
    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";
    public static final String firebaseAppId = "YOUR_FIREBASE_APP_ID";
    // 連載情報のタグを解析する際に対象とするタググループの一覧です。
    static final TagGroupType[] searchTagGroups = new TagGroupType[] {
            TagGroupType.STORE_FRONT,
            TagGroupType.CONTENT_TYPE,
            TagGroupType.SERIAL,
            TagGroupType.REQUIRED_CONTENTS,
            TagGroupType.SEARCH_LIST_ITEMS,
            TagGroupType.SERIES_SHELF,
            TagGroupType.HIDDEN_CONTENT,
            TagGroupType.AUTO_RENEWABLE,
            TagGroupType.BANNER_URL_IN_DETAILVIEW,
            TagGroupType.PAGE_ALIGNMENT_DIRECTION,
            TagGroupType.URL_LINK,
            TagGroupType.AD_URL_FRONT_VIEWER,
            TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER,
            TagGroupType.AD_URL_IN_VIEWER,
            TagGroupType.CONTENT_KOUKOKU,
            TagGroupType.ADVERTISEMENT,
            TagGroupType.AD_GDFP_PREROLL_NARUTO_ANDROID,
            TagGroupType.AD_GDFP_TOP_NARUTO_ANDROID,
    };
    public static final TagGroupType metadataTagGroup = TagGroupType.KEEP_METADATA;
    public static final String[] clientParams = new String[] {
            "client"
    };
    /**
     * Holds exactly one element, which is null, so code iterating it must cope with a null entry.
     */
    public static final String[] nullableStrings = new String[] {
            null
    };
    /**
     * Entries are uppercase and begin with a dot. Besides video containers, the list also holds
     * image extensions such as .JPG and .PNG.
     */
    public static final String[] movieExtensions = new String[] {
            ".MPEG", ".AVI", ".BMP", ".JPEG", ".JPG", ".GIF", ".PNG", ".MOV", ".FLV", ".MP4", ".3GP", ".WEBM", ".ASF", ".WMV"
    };

    /**
     * final fixes only the references. Both lists start empty, stay mutable, and are process-wide
     * state shared by every caller.
     */
    public static final List<String> ignoredStrings = new ArrayList<>();
    public static final List<String> allowedStrings = new ArrayList<>();

    /**
     * Tag group kinds. SerialsConnectTools finds a group in a tags JSON object by matching the
     * constant name (toString, which is not overridden) ignoring case, while toKey gives a
     * separate key form.
     */
    public enum TagGroupType {
        NONE, STORE_FRONT, CONTENT_TYPE, SERIAL, REQUIRED_CONTENTS,
        /**
         * This override returns the same string the default toKey would produce for this constant.
         */
        SEARCH_LIST_ITEMS {
            @Override
            public String toKey() { return "search_list_items"; }
        },
        /**
         * SERIES_SHELF is deprecated but still listed in searchTagGroups, so it is still parsed
         * from tags.
         */
        @Deprecated SERIES_SHELF, HIDDEN_CONTENT, AUTO_RENEWABLE,
        BANNER_URL_IN_DETAILVIEW, KEEP_METADATA,  PAGE_ALIGNMENT_DIRECTION, URL_LINK,
        AD_URL_FRONT_VIEWER, AD_URL_FIRST_PAGE_IN_VIEWER, AD_URL_IN_VIEWER, CONTENT_KOUKOKU, CONTENT_ATTRIBUTE,
        /**
         * FIRST and MAGAZINE override the default to keep a leading capital, giving "First" and
         * "Magazine" rather than "first" and "magazine".
         */
        FIRST {
            @Override
            public String toKey() { return "First"; }
        },
        MAGAZINE {
            @Override
            public String toKey() { return "Magazine"; }
        },
        FLICK_FRONT, FREE_STATUS, PLUS_RELEASE_DATE, PLUS_VOL, PLUS_ATTRIBUTE, PLUS_COMMENT, ADVERTISEMENT,
        AD_GDFP_PREROLL_NARUTO_ANDROID, AD_GDFP_TOP_NARUTO_ANDROID,
        ;

        /**
         * Lowercases the constant name with Locale.US so the result does not depend on the device
         * language; for example, URL_LINK gives "url_link".
         */
        public String toKey() { return super.toString().toLowerCase(Locale.US); }

        /**
         * Uppercases with Locale.US and looks the name up with valueOf, so "store_front" gives
         * STORE_FRONT and null gives NONE. Any unknown name makes valueOf throw
         * IllegalArgumentException. Lookup is by constant name, so FIRST's key "First" still
         * parses.
         */
        public static TagGroupType parseName(String name) {
            return (name != null) ? valueOf(name.toUpperCase(Locale.US)) : NONE;
        }
    }

    /**
     * Each constant carries its own string and returns it from toString(): HAS_NARUTO_PREROLL
     * prints as "has_naruto_preroll". name() still returns the constant name.
     */
    public enum TagType {
        HAS_NARUTO_PREROLL("has_naruto_preroll"),
        ;

        private TagType(String value) { this.value = value; }
        @Override public final String toString() { return value; }
        private String value;
    }

    public static final String unsetValue = null;
    /**
     * One shared zero-length array; it can be handed out freely because it has no elements to
     * change.
     */
    public static final String[] emptyStringArray = new String[0];
    public static final Pair<TagGroupType, String> defaultPair = null;

}
