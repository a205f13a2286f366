/*
 * Gson model of the web content JSON, mapped by the SerializedName keys. Gson runs each private
 * no-argument constructor and then sets the fields by reflection, final ones included. A key
 * missing from the JSON keeps the constructor's value: null for references, 0 for counts, -1 for a
 * link's target page. DataForBrowser holds the book's metadata, its navigation entries, and a map
 * of string keys to lists of clickable link rectangles.
 */
package jp.welvimex.android.chogazo.core.webcontent;

import java.util.List;
import java.util.Map;

import jp.welvimex.android.chogazo.core.UsedByNative;
import com.google.gson.annotations.SerializedName;

@UsedByNative
class WebContentData {

    @SerializedName("data_for_browser")
    private final DataForBrowser mDataForBrowser = null;

    @SerializedName("keys_for_browser")
    private final List<String> mKeysForBrowser = null;

    private WebContentData() {}

    @UsedByNative
    static class DataForBrowser {

        @SerializedName("s3_key")
        private final String mS3Key = null;

        @SerializedName("title")
        private final String mTitle = null;

        @SerializedName("author")
        private final String mAuthor = null;

        @SerializedName("page_count")
        private final int mPageCount;

        @SerializedName("page_arrangement")
        private final String mPageArrangement;

        @SerializedName("direction")
        private final String mDirection;

        @SerializedName("navigations")
        private final List<Navigation> mNavigations;

        @SerializedName("links")
        private final Map<String, List<Link>> mLinksMap;

        /**
         * These assignments only give the final fields a value. Gson overwrites any field present
         * in the JSON.
         */
        private DataForBrowser() {
            mPageCount = 0;
            mPageArrangement = null;
            mDirection = null;
            mNavigations = null;
            mLinksMap = null;
        }
    }

    @UsedByNative
    static class Navigation {

        @SerializedName("text")
        final String mText = null;

        /**
         * Integer rather than int, so a missing page stays null instead of becoming 0.
         */
        @SerializedName("page")
        final Integer mPage = null;

        private Navigation() {}
    }

    @UsedByNative
    static class Link {

        @SerializedName("shape")
        final String mShape = null;

        @SerializedName("x")
        final int mX;

        @SerializedName("y")
        final int mY;

        @SerializedName("width")
        final int mWidth;

        @SerializedName("height")
        final int mHeight;

        @SerializedName("target_page")
        final int mTargetPage;

        /**
         * A link whose JSON has no target_page keeps -1.
         */
        private Link() {
            mX = 0;
            mY = 0;
            mWidth = 0;
            mHeight = 0;
            mTargetPage = -1;
        }
    }
}
