/*
 * Builds XML readers and parsers: an encoding-detecting Reader over a stream, and a pull parser
 * with namespace processing on.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {
    private XmlUtils() {
    }

    public static XmlReader createReader(InputStream in) throws IOException {
        return new XmlReader(in);
    }

    /** A namespace-aware pull parser over the reader. */
    public static XmlPullParser createParser(Reader reader) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Set before setInput, since the feature cannot change once parsing starts; without it
        // getNamespace is empty and OpfMeta's Dublin Core match fails.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(reader);
        return parser;
    }
}
