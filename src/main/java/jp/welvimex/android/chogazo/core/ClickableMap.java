/*
 * Hit-tests a point against clickable regions grouped into anchors, each anchor carrying a name or
 * a Uri. Callers build Anchor objects, add rectangles or polygons to them (circles go straight
 * into the public circles list), and register them with addAnchor. hitTest then walks the anchors
 * from the most recently added backwards and asks each shape whether it contains the point. The
 * first anchor that has a containing shape and a non-null name or Uri wins, and its name is
 * preferred over its Uri.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.welvimex.android.chogazo.core.util.ShapeUtils;

public class ClickableMap {

    /**
     * hitTest builds this only with a non-null name or a non-null Uri, never both, so exactly one
     * field is set in any result it returns.
     */
    public static class HitTestResult {
        public final String name;
        public final Uri uri;

        private HitTestResult(String n) {
            this(n, null);
        }

        private HitTestResult(Uri u) {
            this(null, u);
        }

        private HitTestResult(String n, Uri u) {
            name = n;
            uri = u;
        }
    }

    interface Shapes {
        boolean contains(PointF point);
    }

    static class Rect implements Shapes {
        final float left;
        final float top;
        final float width;
        final float height;

        Rect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public final boolean contains(PointF point) {
            // Edges are inclusive: a 10x10 rect at (0,0) contains (10,10) but not (10.01,5).
            return ((point.x >= left) && (point.x <= left + width)) &&
                   ((point.y >= top) && (point.y <= top + height));
        }
    }

    public static class Circle implements Shapes {
        final float centerX;
        final float centerY;
        final float radius;

        public Circle(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        @Override
        public final boolean contains(PointF point) {
            // Compares squared distances so no square root is needed; with centre (0,0) and radius
            // 5, the point (3,4) gives 9+16=25 <= 25 and counts as inside.
            float x = point.x - centerX;
            float y = point.y - centerY;
            return (x * x + y * y) <= (radius * radius);
        }
    }

    static class Polygon implements Shapes {
        private static final PointF farPoint = new PointF(100000f, 100000f);

        final ArrayList<PointF> vertices = new ArrayList<>();

        /**
         * Reads the flat list as x,y pairs, so an odd-length list makes points.get(i + 1) run past
         * the end; addPolygon requires an even count of at least six before calling this.
         */
        Polygon(List<Float> points) {
            final int length = points.size();
            for (int i = 0; i < length; i += 2) {
                Float x = points.get(i);
                Float y = points.get(i + 1);
                if (x == null || y == null) {
                    throw new IllegalArgumentException(
                            String.format(Locale.JAPAN, "points[%d] = (%s, %s)", i, x, y));
                }
                vertices.add(new PointF(x, y));
            }
        }

        @Override
        public final boolean contains(PointF point) {
            PointF previous;
            int crossingCount = 0;
            {
                int count = vertices.size();
                previous = vertices.get(count - 1);
            }
            // Ray-crossing test: counts the polygon edges crossed by the segment from the point to
            // farPoint; an odd count means inside, while 0 or 2 crossings mean outside.
            for (PointF vertex : vertices) {
                if (ShapeUtils.segmentsIntersect(farPoint, point, previous, vertex)) {
                    ++crossingCount;
                }
                previous = vertex;
            }
            return crossingCount % 2 == 1;
        }
    }

    public static class Anchor {
        private final String name;
        private final Uri uri;
        public final ArrayList<Shapes> circles;
        private final ArrayList<Shapes> rects;
        private final ArrayList<Shapes> polygons;
        /**
         * Holds the three shape lists in the order rects, circles, polygons, so hitTest and
         * getShapeCount reach every shape through one loop; shapes added later to any of the three
         * lists show up here because the same list objects are stored.
         */
        private final ArrayList<ArrayList<Shapes>> allShapes;

        public Anchor(String n) {
            this(n, null);
        }

        public Anchor(Uri u) {
            this(null, u);
        }

        private Anchor(String n, Uri u) {
            name = n;
            uri = u;
            rects = new ArrayList<>();
            circles = new ArrayList<>();
            polygons = new ArrayList<>();
            allShapes = new ArrayList<>();
            allShapes.add(rects);
            allShapes.add(circles);
            allShapes.add(polygons);
        }

        public final void addRect(float x, float y, float width, float height)
                throws IllegalArgumentException {
            if (width <= 0f || height <= 0f) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }
            rects.add(new ClickableMap.Rect(x, y, width, height));
        }

        public final void addPolygon(String points) throws IllegalArgumentException {
            if (points == null) {
                throw new IllegalArgumentException("points=null");
            }
            ArrayList<Float> p = new ArrayList<>();
            // Splits on single tabs, newlines, carriage returns, commas or spaces, so a run such
            // as ", " yields an empty token, which is skipped. A token that is not a number makes
            // Float.valueOf throw NumberFormatException, itself an IllegalArgumentException.
            String[] numbers = points.split("\t|\n|\r|,| ");
            for (String s : numbers) {
                if (s.length() > 0) {
                    p.add(Float.valueOf(s));
                }
            }
            // Needs at least three vertices and whole pairs: "0,0 10,0 10,10" gives six values and
            // is accepted, while "0,0 10,0" gives four and is rejected.
            if (p.size() < 6 || p.size() % 2 == 1) {
                throw new IllegalArgumentException(
                        "number of point is invalid(" + p.size() + ")");
            }
            polygons.add(new ClickableMap.Polygon(p));
        }

        public final int getShapeCount() {
            int result = 0;
            for (ArrayList<Shapes> shapes : allShapes) {
                result += shapes.size();
            }
            return result;
        }
    }

    private final ArrayList<Anchor> anchors = new ArrayList<>();

    public final void addAnchor(Anchor a) {
        anchors.add(a);
    }

    public final HitTestResult hitTest(PointF point) {
        // Runs from the last added anchor to the first, so later anchors take precedence where
        // shapes overlap.
        for (int i = (anchors.size() - 1); i >= 0; --i) {
            final Anchor a = anchors.get(i);
            boolean found = false;
            for (ArrayList<Shapes> shapes : a.allShapes) {
                for (Shapes shape : shapes) {
                    if (shape.contains(point)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // An anchor whose name and Uri are both null is passed over even when hit, and the
            // search goes on to earlier anchors.
            if (found) {
                if (a.name != null) {
                    return new HitTestResult(a.name);
                } else if (a.uri != null) {
                    return new HitTestResult(a.uri);
                }
            }
        }
        // Null means no anchor with a name or Uri contains the point, including when no anchors
        // were added.
        return null;
    }
}
