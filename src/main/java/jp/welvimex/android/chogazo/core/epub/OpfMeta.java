package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The package metadata that the fixed-layout engine uses: title, author, publisher, the
 * rendition:spread and the access-company layout properties. {@link #parse} reads up to the end
 * of the metadata element and leaves the parser there.
 */
final class OpfMeta {
    static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";
    static final String ACCESS_PREFIX_IRI = "http://www.access-company.com/2012/layout#";

    @Nullable String title;
    @Nullable String author;
    @Nullable String publisher;
    /** The value of rendition:spread, e.g. "none", "auto". */
    @Nullable String renditionSpread;
    /** The value of access:scroll, e.g. "vertical". */
    @Nullable String accessScroll;
    /** The value of access:orientation, e.g. "portrait". */
    @Nullable String accessOrientation;
    /** Whether the package declares the "access" prefix. */
    boolean hasAccessPrefix;

    @NonNull
    static OpfMeta parse(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        OpfMeta meta = new OpfMeta();
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.END_TAG && "metadata".equals(parser.getName())) {
                break;
            }
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("package".equals(name)) {
                    String prefix = parser.getAttributeValue(null, "prefix");
                    meta.hasAccessPrefix = prefix != null && prefix.contains(ACCESS_PREFIX_IRI);
                } else if (DC_NAMESPACE.equals(parser.getNamespace())) {
                    if ("title".equals(name) && meta.title == null) {
                        meta.title = parser.nextText().trim();
                    } else if ("creator".equals(name) && meta.author == null) {
                        meta.author = parser.nextText().trim();
                    } else if ("publisher".equals(name) && meta.publisher == null) {
                        meta.publisher = parser.nextText().trim();
                    }
                } else if ("meta".equals(name)) {
                    String property = parser.getAttributeValue(null, "property");
                    if ("rendition:spread".equals(property)) {
                        meta.renditionSpread = parser.nextText().trim();
                    } else if ("access:scroll".equals(property)) {
                        meta.accessScroll = parser.nextText().trim();
                    } else if ("access:orientation".equals(property)) {
                        meta.accessOrientation = parser.nextText().trim();
                    }
                }
            }
            type = parser.next();
        }
        return meta;
    }
}
