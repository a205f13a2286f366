package jp.welvimex.android.mars.core.selection;

import android.graphics.Rect;

import androidx.annotation.Nullable;

/**
 * The ends of the text selection as the renderer reports them.
 */
public class SelectionBounds {
    public enum Kind {
        NONE,
        COLLAPSED,
        RANGE
    }

    /** One end: the character box and the text direction there. */
    public static class Bound {
        public final Rect rect;
        public final SelectionHandleDirection direction;

        public Bound(Rect rect, SelectionHandleDirection direction) {
            this.rect = rect;
            this.direction = direction;
        }
    }

    public static class Range {
        public final Bound start;
        public final Bound end;
        /** True when the selection was made from its end towards its start. */
        public final boolean reversed;

        public Range(Bound start, Bound end, boolean reversed) {
            this.start = start;
            this.end = end;
            this.reversed = reversed;
        }
    }

    public final Kind kind;
    @Nullable
    private final Range range;

    public SelectionBounds(Kind kind, @Nullable Range range) {
        this.kind = kind;
        this.range = range;
    }

    @Nullable
    public Range getRange() {
        return range;
    }
}
