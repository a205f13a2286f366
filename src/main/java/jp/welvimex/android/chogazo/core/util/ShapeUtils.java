/*
 * Tests whether two segments meet, using the signs of 2D cross products.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.PointF;

public final class ShapeUtils {
    private ShapeUtils() {
    }

    /** Whether segment a1-a2 crosses segment b1-b2 (touching counts). */
    public static boolean segmentsIntersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d1 = cross(b1, b2, a1);
        float d2 = cross(b1, b2, a2);
        float d3 = cross(a1, a2, b1);
        float d4 = cross(a1, a2, b2);
        // A proper crossing: each segment's endpoints lie strictly on opposite sides of the other
        // segment's line.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // Otherwise they meet only if an endpoint is collinear with the other segment and within
        // its bounding box, e.g. (0,0)-(2,0) and (1,0)-(1,5) touch at (1,0).
        return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
                || (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
    }

    private static float cross(PointF o, PointF a, PointF b) {
        // The sign tells which side of line o-a point b lies on; zero means collinear.
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static boolean onSegment(PointF p, PointF q, PointF r) {
        return Math.min(p.x, q.x) <= r.x && r.x <= Math.max(p.x, q.x)
                && Math.min(p.y, q.y) <= r.y && r.y <= Math.max(p.y, q.y);
    }
}
