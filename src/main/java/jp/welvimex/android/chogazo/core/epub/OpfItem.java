/*
 * Represents one manifest entry of an EPUB package and finds the picture a page shows, along with
 * its clickable regions. Items are chained through next. getImagePath walks from this item onward,
 * streaming each XHTML or SVG document through an XmlPullParser, until one yields an image
 * reference or an entry is itself a raster image. Found references are resolved against the
 * document's own path and cached in imagePath. parseClickableMap turns svg anchors into a
 * ClickableMap, which callers store in clickableMap. Both parsers open the document through the
 * loader and close the reader in a finally block.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class OpfItem {
    private final AbstractBitmapLoader loader;

    /**
     * Built from href resolved against basePath at construction; document reads and relative image
     * references use this, not href.
     */
    final String path;
    private final String href;
    final String id;
    private final String mediaType;
    /**
     * Space-separated property tokens, or null when the attribute is absent; consecutive spaces
     * produce empty tokens that simply never match.
     */
    private final String[] properties;

    /**
     * Successor in the chain walked by getImagePath and by OpfSpineItem.getClickableMap; null ends
     * the walk.
     */
    OpfItem next;
    /**
     * Cached result; null means either not yet searched or nothing found, so an unsuccessful
     * lookup is repeated on every call.
     */
    private String imagePath;
    ClickableMap clickableMap;

    OpfItem(@NonNull AbstractBitmapLoader loader,
            @NonNull String basePath,
            @NonNull String id,
            @NonNull String href,
            @Nullable String mediaType,
            @Nullable String properties) {
        this.loader = loader;
        this.path = StringUtils.resolvePath(basePath, href);
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
        this.properties = properties != null ? properties.split(" ") : null;
    }

    @Nullable
    final String getImagePath() throws IOException {
        if (imagePath == null) {
            OpfItem current = this;
            try {
                while (current != null) {
                    // For XHTML the whole document is searched for an svg image first and only
                    // then for an img, so an svg image wins even if an img comes earlier; a page
                    // without one is parsed twice.
                    if (current.isXhtml()) {
                        imagePath = findImageInSvg(current);
                        if (imagePath != null) {
                            break;
                        }
                        imagePath = findImageInXhtml(current);
                        if (imagePath != null) {
                            break;
                        }
                    } else if (current.isSvg()) {
                        imagePath = findImageInSvg(current);
                        if (imagePath != null) {
                            break;
                        }
                    } else if (current.mediaType != null && current.mediaType.startsWith("image/") && current.mediaType.contains("svg") == false) {
                        imagePath = current.path;
                        break;
                    }
                    // Entries of other types, or documents yielding nothing, pass the search to
                    // the next item; at the chain's end imagePath stays null.
                    current = current.next;
                }
                CgvLog.debug();
            } catch (XmlPullParserException | CgvError e) {
                // cannot contain image path.
                CgvLog.error();
            }
        }
        // An IOException while reading reaches the caller; parse errors and CgvError end the
        // search with imagePath still null.
        return imagePath;
    }

    final boolean isXhtml() {
        return this.mediaType != null && this.mediaType.equals("application/xhtml+xml");
    }

    final boolean isSvg() {
        return this.mediaType != null && this.mediaType.equals("image/svg+xml");
    }

    /**
     * True only if some token equals "nav" exactly; null properties give false.
     */
    final boolean isNav() {
        if (this.properties != null) {
            for (String property : this.properties) {
                if ("nav".equals(property)) {
                    return true;
                }
            }
        }
        return false;
    }

    final boolean isCoverImage() {
        if (this.properties != null) {
            for (String property : this.properties) {
                if ("cover-image".equals(property)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws CgvError 3002 when the loader has no stream for the path; the callers treat this like
     * a parse failure.
     */
    private XmlReader openXmlReader(@NonNull String path) throws IOException, CgvError {
        InputStream stream = loader.getInputStream(path);
        if (stream == null) {
            throw new CgvError(3002);
        }
        return XmlUtils.createReader(stream);
    }

    private String findImageInSvg(@NonNull OpfItem item) throws XmlPullParserException, IOException, CgvError {
        XmlReader reader = null;
        // Set between svg start and end tags, so only image elements inside an svg count.
        boolean inSvg = false;
        try {
            reader = openXmlReader(item.path);
            XmlPullParser parser = XmlUtils.createParser(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    if (inSvg && parser.getName().equalsIgnoreCase("image")) {
                        // Only the xlink-namespaced href is read; an empty value is skipped and
                        // the scan continues to the next image.
                        String value = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                        if (value != null && value.length() > 0) {
                            return StringUtils.resolvePath(item.path, value);
                        }
                    } else if (parser.getName().equalsIgnoreCase("svg")) {
                        inSvg = true;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("svg")) {
                        inSvg = false;
                    }
                }
                type = parser.next();
            }
            return null;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Returns the first img with a non-empty unprefixed src, in document order, resolved against
     * the document path, or null.
     */
    private String findImageInXhtml(@NonNull OpfItem item) throws XmlPullParserException, IOException, CgvError {
        XmlReader reader = null;
        try {
            reader = openXmlReader(item.path);
            XmlPullParser parser = XmlUtils.createParser(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String tag = "img";
                    if (tag.equalsIgnoreCase(parser.getName())) {
                        String value = parser.getAttributeValue(null, "src");
                        if (value != null && value.length() > 0) {
                            return StringUtils.resolvePath(item.path, value);
                        }
                    }
                }
                type = parser.next();
            }
            return null;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    // Collects the rect, circle and polygon shapes inside the xlink anchors of an svg element.
    final ClickableMap parseClickableMap(@NonNull OpfItem item) {
        ClickableMap clickableMap = new ClickableMap();
        // The anchor currently being filled; shapes are recorded only while inAnchor is set by an
        // a start tag with an href.
        ClickableMap.Anchor anchor = null;
        XmlReader reader = null;
        boolean inSvg = false;
        boolean inAnchor = false;
        try {
            reader = openXmlReader(item.path);
            XmlPullParser parser = XmlUtils.createParser(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Tested before inSvg so shape tags nested in an anchor are collected rather
                    // than treated as new anchors.
                    if (inAnchor) {
                        try {
                            if (name.equalsIgnoreCase("rect")) {
                                String sx = parser.getAttributeValue(null, "x");
                                String sy = parser.getAttributeValue(null, "y");
                                String width = parser.getAttributeValue(null, "width");
                                String height = parser.getAttributeValue(null, "height");
                                // Width and height are required while x and y default to 0, so
                                // rect width="100" height="50" becomes a 100 by 50 rectangle at
                                // (0,0). Non-numeric text throws NumberFormatException, an
                                // IllegalArgumentException, caught below.
                                if (width != null && height != null) {
                                    float x = sx == null ? 0f : Float.parseFloat(sx);
                                    float y = sy == null ? 0f : Float.parseFloat(sy);
                                    float w = Float.parseFloat(width);
                                    float h = Float.parseFloat(height);
                                    anchor.addRect(x, y, w, h);
                                } else {
                                    throw new IllegalArgumentException("width=" + width + ", height=" + height);
                                }
                            } else if (name.equalsIgnoreCase("circle")) {
                                String sx = parser.getAttributeValue(null, "cx");
                                String sy = parser.getAttributeValue(null, "cy");
                                String sr = parser.getAttributeValue(null, "r");
                                if (sr != null) {
                                    float cx = sx == null ? 0f : Float.parseFloat(sx);
                                    float cy = sy == null ? 0f : Float.parseFloat(sy);
                                    float r = Float.parseFloat(sr);
                                    // A zero or negative radius is rejected the same way as a
                                    // missing one.
                                    if (r <= 0f) {
                                        throw new IllegalArgumentException("r=" + String.valueOf(r));
                                    }
                                    anchor.circles.add(new ClickableMap.Circle(cx, cy, r));
                                } else {
                                    throw new IllegalArgumentException("r=null");
                                }
                            } else if (name.equalsIgnoreCase("polygon")) {
                                // The points string is passed on unparsed; null is passed if the
                                // attribute is absent.
                                anchor.addPolygon(parser.getAttributeValue(null, "points"));
                            }
                        } catch (IllegalArgumentException e) {
                            CgvLog.error();
                        }
                    } else if (inSvg) {
                        if (name.equalsIgnoreCase("a")) {
                            String value = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                            // An a without a non-empty xlink:href starts no anchor, so its shapes
                            // are ignored. Relative targets are resolved against the document
                            // path, while absolute URIs are kept as a Uri.
                            if (value != null && value.length() > 0) {
                                Uri uri = Uri.parse(value);
                                if (uri.isRelative()) {
                                    anchor = new ClickableMap.Anchor(StringUtils.resolvePath(item.path, value));
                                } else {
                                    anchor = new ClickableMap.Anchor(uri);
                                }
                                inAnchor = true;
                            }
                        }
                    } else if (name.equalsIgnoreCase("svg")) {
                        inSvg = true;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("svg")) {
                        inSvg = false;
                    } else if (name.equalsIgnoreCase("a")) {
                        // Only anchors holding at least one shape are added; an empty one is
                        // simply replaced by the next anchor.
                        inAnchor = false;
                        if (anchor != null && anchor.getShapeCount() > 0) {
                            clickableMap.addAnchor(anchor);
                            anchor = null;
                        }
                    }
                }
                type = parser.next();
            }
        } catch (XmlPullParserException | IOException | CgvError e) {
            CgvLog.error();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        // Never null; a document without usable anchors gives an empty map.
        return clickableMap;
    }
}
